/*
 * Builds the master data a sales order line needs: tax, category, product, price, partner,
 * location and order. It then runs IlwaCommercialConversation's steps in order. propose matches a
 * search text to candidates, select fills the chosen candidate into the proposal, confirm turns it
 * into an approval under a new key, and apply writes the line. The assertions read the order back
 * through MOrder.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaCommercialConversationTest {

	/**
	 * Start of validity for the tax and the price list version; it lies before the order's dates,
	 * which are set to now.
	 */
	private static final Timestamp SINCE = Timestamp.valueOf("2020-01-01 00:00:00");

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void proposedOrderLineIsConfirmedIntoTheOrder() {
		// The product is given this tax category, which holds a tax with rate 19.
		int taxCategory = Host.save("C_TaxCategory", 0, Map.of("Name", "IVA Ilwa", "IsDefault", true)).get_ID();
		Host.save("C_Tax", 0, Map.of("Name", "IVA 19", "C_TaxCategory_ID", taxCategory, "Rate", new BigDecimal("19"),
				"ValidFrom", SINCE, "SOPOType", "B", "IsDefault", true));
		// The client's taxes may already be cached by earlier tests of the run.
		org.compiere.util.CacheMgt.get().reset();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "ILWA", "Name", "Ferretería Ilwa")).get_ID();
		int product = Host.save("M_Product", 0, Map.of("Value", "TORN-ILWA", "Name", "Tornillo hexagonal Ilwa",
				"M_Product_Category_ID", category, "C_TaxCategory_ID", taxCategory, "C_UOM_ID", 100, "ProductType", "I",
				"IsSold", true, "IsStocked", false)).get_ID();
		// A new version of price list 100, the list the order uses, carries the product's price of
		// 1500 with limit 1000.
		int version = Host.save("M_PriceList_Version", 0, Map.of("M_PriceList_ID", 100, "Name", "Ilwa 2020",
				"ValidFrom", SINCE)).get_ID();
		Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", version, "M_Product_ID", product,
				"PriceList", new BigDecimal("1500"), "PriceStd", new BigDecimal("1500"), "PriceLimit", new BigDecimal("1000")));
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "ILWA-C1", "Name", "Cliente Ilwa", "IsCustomer", true)).get_ID();
		// The location row is inserted with plain SQL, using an ID drawn from DB.getNextID for the
		// client.
		int location = DB.getNextID(Host.AD_CLIENT_ID, "C_Location", null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_Location (C_Location_ID,AD_Client_ID,AD_Org_ID,C_Country_ID,City,Address1) "
				+ "VALUES (?,?,0,152,'Santiago','Alameda 100')", new Object[] {location, Host.AD_CLIENT_ID}, null);
		int partnerLocation = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", partner, "C_Location_ID", location,
				"Name", "Casa matriz", "IsShipTo", true, "IsBillTo", true)).get_ID();
		// Both order dates are now, which falls inside the validity that starts at SINCE.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int orderId = Host.save("C_Order", 0, Map.of("C_DocTypeTarget_ID", 100, "C_DocType_ID", 100, "IsSOTrx", true,
				"C_BPartner_ID", partner, "C_BPartner_Location_ID", partnerLocation, "M_Warehouse_ID", 100,
				"M_PriceList_ID", 100, "DateOrdered", now, "DatePromised", now)).get_ID();

		// The search text "tornillo" must rank the new product first among the candidates, for 2
		// units at 1500.
		IlwaCommercialConversation.Proposal proposal = IlwaCommercialConversation.propose(Env.getCtx(), orderId,
				"tornillo", new BigDecimal("2"), new BigDecimal("1500"));
		assertEquals(product, proposal.candidates.get(0).productId);
		// Picks candidate 0; isReady must hold before confirm, and when it fails the pending
		// question is printed.
		proposal = IlwaCommercialConversation.select(Env.getCtx(), proposal, 0, 1, 0, "Pedido por chat");
		assertTrue(proposal.isReady(), String.valueOf(proposal.question));
		// A random key keeps this approval from replaying any approval made earlier under another
		// key.
		IlwaCommercialApprovals.Approval approval = IlwaCommercialConversation.confirm(Env.getCtx(), UUID.randomUUID(), proposal, null);
		IlwaCommercialConversation.apply(Env.getCtx(), approval, proposal);

		// getLines(true, null) queries the lines again from the database, so the line written by
		// apply is seen.
		MOrderLine[] lines = new MOrder(Env.getCtx(), orderId, null).getLines(true, null);
		assertEquals(1, lines.length);
		assertEquals(product, lines[0].getM_Product_ID());
		// compareTo is used instead of equals because the stored scale may differ.
		assertEquals(0, new BigDecimal("2").compareTo(lines[0].getQtyEntered()));
		assertEquals(0, new BigDecimal("1500").compareTo(lines[0].getPriceActual()));
	}
}
