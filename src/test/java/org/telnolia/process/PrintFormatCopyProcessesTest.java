/*
 * Runs three print-format processes through Host and checks the results by counting print format
 * items per client and description. printFormat builds a table-based invoice format with one item
 * per column, and items counts those items back. Each test gives its format a description made
 * unique with System.nanoTime, so rows left by earlier runs on the same database never mix into
 * the counts. The tests cover copying a format out from client 11, copying it to a named target
 * client and then running the copy again, and refreshing a format from the client held in the
 * TEMPLATE_CLIENT_ID setting.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.compiere.print.MPrintFormat;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Print formats copied to other clients and refreshed from a template client. */
class PrintFormatCopyProcessesTest {

	/**
	 * Runs once for the class; every helper below goes through DB, so the host must be up before
	 * any test.
	 */
	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A print format of the invoice table in that client with one item per column name; returns its id. */
	static int printFormat(int client, String description, String... columns) {
		// The id is drawn from ad_next_id first so it can be returned and bound as the parent of
		// each item row.
		int id = DB.getSQLValueEx(null, "SELECT ad_next_id('AD_PrintFormat')");
		// AD_Table_ID comes from the C_Invoice row of AD_Table through INSERT ... SELECT, and the
		// new format is flagged IsEkCopy='Y'.
		DB.executeUpdateEx("INSERT INTO AD_PrintFormat (AD_PrintFormat_ID,AD_Client_ID,AD_Org_ID,Name,Description,AD_Table_ID,IsTableBased,"
				+ "IsForm,IsDefault,IsStandardHeaderFooter,IsEkCopy) SELECT ?,?,0,'Factura',?,AD_Table_ID,'Y','N','N','Y','Y'"
				+ " FROM AD_Table WHERE TableName='C_Invoice'", new Object[] { id, client, description }, null);
		// seq += 10 is evaluated before binding, so the first item gets SeqNo 20, the second 30,
		// and so on.
		int seq = 10;
		// A column name that is not found on C_Invoice matches no row, so no item is inserted for
		// it and the count comes out short.
		for (String column : columns)
			DB.executeUpdateEx("INSERT INTO AD_PrintFormatItem (AD_PrintFormatItem_ID,AD_Client_ID,AD_Org_ID,AD_PrintFormat_ID,Name,PrintName,"
					+ "SeqNo,PrintFormatType,IsPrinted,AD_Column_ID) SELECT ad_next_id('AD_PrintFormatItem'),?,0,?,?,?,?,'F','Y',c.AD_Column_ID"
					+ " FROM AD_Column c JOIN AD_Table t ON t.AD_Table_ID=c.AD_Table_ID WHERE t.TableName='C_Invoice' AND c.ColumnName=?",
					new Object[] { client, id, column, column, seq += 10, column }, null);
		return id;
	}

	/**
	 * Sums items over every format of the client with that description, so two formats sharing a
	 * description add up.
	 */
	static int items(int client, String description) {
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_PrintFormatItem i JOIN AD_PrintFormat f ON f.AD_PrintFormat_ID=i.AD_PrintFormat_ID"
				+ " WHERE f.AD_Client_ID=? AND f.Description=?", client, description);
	}

	@Test
	void printFormatIsCopiedToTheOtherClients() {
		String description = "Factura " + System.nanoTime();
		int format = printFormat(11, description, "DocumentNo", "DateInvoiced");
		// The new format is the record id, and the process gets no parameters.
		ProcessInfo pi = Host.runProcess("EKProcess_CopyPrintFormat", MPrintFormat.Table_ID, format, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// Client 0 must now hold both items of the source format under the same description.
		assertEquals(2, items(0, description));
	}

	@Test
	void printFormatIsCopiedToTheTargetClientThenRefreshed() {
		String description = "Factura " + System.nanoTime();
		// Adding a fresh sequence value makes the target client id differ on every run, so no
		// earlier copy exists under it.
		int target = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_PrintFormat')");
		int format = printFormat(11, description, "DocumentNo");
		// The outcome of the first run is checked only through the item count that follows.
		Host.runProcess("EKProcess__CopyAllPrintFormatsBetweenClients", MPrintFormat.Table_ID, format, Map.of("AD_Client_ID_Target", target));
		assertEquals(1, items(target, description));
		// The first copy is flagged IsEkCopy='Y' before the second run.
		DB.executeUpdateEx("UPDATE AD_PrintFormat SET IsEkCopy='Y' WHERE AD_Client_ID=? AND Description=?", new Object[] { target, description }, null);
		// A throwaway format described 'otro' supplies a DateInvoiced item, which is then moved
		// onto the source format so that it has two items; MAX picks the 'otro' format just made
		// when earlier runs left others.
		printFormat(11, "otro", "DateInvoiced");
		DB.executeUpdateEx("UPDATE AD_PrintFormatItem SET AD_PrintFormat_ID=? WHERE AD_PrintFormat_ID=(SELECT MAX(AD_PrintFormat_ID) FROM AD_PrintFormat WHERE Description='otro')",
				new Object[] { format }, null);
		ProcessInfo pi = Host.runProcess("EKProcess__CopyAllPrintFormatsBetweenClients", MPrintFormat.Table_ID, format, Map.of("AD_Client_ID_Target", target));
		assertFalse(pi.isError(), pi.getSummary());
		// The target copy goes from 1 item to 2, so the second run must carry the added item over
		// to it.
		assertEquals(2, items(target, description));
	}

	@Test
	void printFormatIsRefreshedFromTheTemplateClient() {
		String description = "Factura " + System.nanoTime();
		// The template client id is made unique per run in the same way as the target client
		// above.
		int template = 2000000 + DB.getSQLValueEx(null, "SELECT ad_next_id('AD_PrintFormat')");
		printFormat(template, description, "DocumentNo", "DateInvoiced", "GrandTotal");
		int format = printFormat(11, description, "DocumentNo");
		// ad_set_sysconfig stores TEMPLATE_CLIENT_ID, and the CAST lets its result be read through
		// getSQLValueStringEx; the cache reset after it makes the process read the new value and
		// not a cached one.
		DB.getSQLValueStringEx(null, "SELECT CAST(ad_set_sysconfig('TEMPLATE_CLIENT_ID', ?) AS varchar)", String.valueOf(template));
		CacheMgt.get().reset();
		ProcessInfo pi = Host.runProcess("EKProcessRefreshPrintFormats", MPrintFormat.Table_ID, format, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The client 11 format started with one item and must end with the template's three.
		assertEquals(3, items(11, description));
	}

	@Test
	void refreshRunInTheTemplateClientKeepsTheItemsOfTheFormat() {
		String description = "Factura " + System.nanoTime();
		int format = printFormat(11, description, "DocumentNo", "DateInvoiced");
		// The template is client 11 itself, so the format is its own template.
		DB.getSQLValueStringEx(null, "SELECT CAST(ad_set_sysconfig('TEMPLATE_CLIENT_ID', ?) AS varchar)", "11");
		CacheMgt.get().reset();
		ProcessInfo pi = Host.runProcess("EKProcessRefreshPrintFormats", MPrintFormat.Table_ID, format, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// Refreshing a format from its own client must leave its two items as they are, neither
		// dropped nor doubled.
		assertEquals(2, items(11, description));
	}
}
