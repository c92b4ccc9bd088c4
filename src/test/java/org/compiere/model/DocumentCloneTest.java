package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

/** A saved document copied into a new one from its window, as the ERP's copy action does. */
class DocumentCloneTest {

	@BeforeAll
	static void host() {
		ModelsFixture.load();
	}

	/** A sales order copied from the Sales Order window (tab 186) gets its line, as a new draft. */
	@Test
	void aSalesOrderIsCopiedWithItsLines() throws Exception {
		ModelsFixture.partner("COPY" + System.nanoTime() % 100000);
		MOrder original = new MOrder(Env.getCtx(), ModelsFixture.order(BigDecimal.ONE, new BigDecimal("1000"), ModelsFixture.product), null);
		MOrder copy = new MOrder(Env.getCtx(), 0, null);
		copy.setAD_Org_ID(original.getAD_Org_ID());
		copy.setIsSOTrx(true);
		copy.setDateOrdered(Env.getContextAsDate(Env.getCtx(), "#Date"));
		copy.setDatePromised(Env.getContextAsDate(Env.getCtx(), "#Date"));
		copy.setC_BPartner_ID(original.getC_BPartner_ID());
		copy.setC_BPartner_Location_ID(original.getC_BPartner_Location_ID());
		copy.setM_PriceList_ID(original.getM_PriceList_ID());
		copy.setC_Currency_ID(original.getC_Currency_ID());
		copy.setM_Warehouse_ID(original.getM_Warehouse_ID());

		assertTrue(DocumentClone.save(copy, original.get_ID(), 186, 143));

		assertEquals("DR 1", DB.getSQLValueStringEx(null, "SELECT o.DocStatus||' '||COUNT(l.C_OrderLine_ID) FROM C_Order o"
				+ " JOIN C_OrderLine l ON l.C_Order_ID=o.C_Order_ID WHERE o.C_Order_ID=? GROUP BY o.DocStatus", copy.get_ID()));
	}
}
