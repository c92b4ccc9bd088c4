package org.telnolia.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.model.MInvoice;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class InvoiceExtensionServiceTest {

	@BeforeAll
	static void host() {
		// A session, as the client's login opens one: the extension records its history against it.
		org.compiere.model.MSession.get(Host.start(), true);
		ModelsFixture.load();
		// The customer invoice window, which the extension checks the role's write access to.
		if (DB.getSQLValueEx(null, "SELECT COALESCE(AD_Window_ID,0) FROM AD_Table WHERE TableName='C_Invoice'") <= 0) {
			int window = DB.getNextID(0, "AD_Window", null);
			DB.executeUpdateEx("INSERT INTO AD_Window (AD_Window_ID,AD_Client_ID,AD_Org_ID,Name,WindowType,IsSOTrx,EntityType)"
					+ " VALUES (?,0,0,'Invoice (Customer)','T','Y','D')", new Object[] { window }, null);
			DB.executeUpdateEx("INSERT INTO AD_Window_Access (AD_Window_ID,AD_Role_ID,AD_Client_ID,AD_Org_ID,IsReadWrite)"
					+ " VALUES (?,?,11,0,'Y')", new Object[] { window, Host.AD_ROLE_ID }, null);
			DB.executeUpdateEx("UPDATE AD_Table SET AD_Window_ID=? WHERE TableName='C_Invoice'", new Object[] { window }, null);
			CacheMgt.get().reset();
		}
	}

	@Test
	void extendsTheDueDateOfACompletedSalesInvoice() {
		ModelsFixture.partner("EXT1");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE,
				new BigDecimal("1000"), Map.of());
		Host.docAction("C_Invoice", invoice, "CO");

		ProcessInfo pi = Host.runProcess("InvoiceExtension", MInvoice.Table_ID, invoice, Map.of("AdditionalDays", 10));

		assertFalse(pi.isError(), pi.getSummary());
		// Due 30 days after the invoice date by its term, now 10 days later.
		java.sql.Timestamp invoiced = DB.getSQLValueTSEx(null, "SELECT DateInvoiced FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
		java.sql.Timestamp due = DB.getSQLValueTSEx(null, "SELECT DueDate FROM C_InvoicePaySchedule WHERE C_Invoice_ID=?", invoice);
		assertEquals(invoiced.toLocalDateTime().toLocalDate().plusDays(40), due.toLocalDateTime().toLocalDate(), pi.getSummary());
	}
}
