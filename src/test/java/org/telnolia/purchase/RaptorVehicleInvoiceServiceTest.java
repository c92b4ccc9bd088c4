/*
 * Creates an imported vendor invoice row by plain SQL in a pinned client and turns it into a
 * purchase invoice through RaptorVehicleInvoiceService.create. Setup inserts a vendor with a
 * location and logs the shared session into that client, and teardown logs it back into the host.
 * One test checks the completed invoice, the stocked product built from the folio, the completed
 * purchase order and the receipt, and that the import is matched. The other checks that an import
 * whose tax disagrees with its net is refused and leaves no invoice or product behind.
 */
package org.telnolia.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MRole;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * The client 1000053 the service is pinned to (Northwind, shipped in processes.sql with its organization,
 * warehouse, purchase role of user 100, document types, purchase list, IVA, payment term, vendors' group
 * and vehicle defaults), with a vendor made for the run; the session is logged into that client as the web client does.
 */
class RaptorVehicleInvoiceServiceTest {

	/**
	 * Client ID the service works in; every lookup in the setup filters by it.
	 */
	private static final int RAPTOR = 1000053;
	private static int org, partner, invoiceType, warehouse;
	private static Properties ctx;

	/**
	 * Takes the next key from the table's ID sequence, so the raw inserts below get fresh primary
	 * keys.
	 */
	private static int id(String table) {
		return DB.getNextID(0, table, null);
	}

	private static void insert(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	@BeforeAll
	static void raptorClient() {
		Host.start();
		// Each lookup reads one value from the pinned client's shipped setup: its organization,
		// its warehouse and its vendor invoice (API) document type.
		org = DB.getSQLValueEx(null, "SELECT AD_Org_ID FROM adempiere.AD_Org WHERE AD_Client_ID=?", RAPTOR);
		warehouse = DB.getSQLValueEx(null, "SELECT M_Warehouse_ID FROM adempiere.M_Warehouse WHERE AD_Client_ID=?", RAPTOR);
		invoiceType = DB.getSQLValueEx(null, "SELECT C_DocType_ID FROM adempiere.C_DocType WHERE AD_Client_ID=? AND DocBaseType='API'", RAPTOR);
		partner = id("C_BPartner");
		// The vendor takes its business partner group from the select over the client's groups.
		insert("INSERT INTO adempiere.C_BPartner(C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsVendor,C_BP_Group_ID,IsActive)"
				+ " SELECT ?,?,0,'96123456K','Automotora Sur','Y',C_BP_Group_ID,'Y' FROM adempiere.C_BP_Group WHERE AD_Client_ID=?", partner, RAPTOR, RAPTOR);
		// MIN over all addresses yields one row, so exactly one location is inserted, on the
		// lowest existing address.
		insert("INSERT INTO adempiere.C_BPartner_Location(C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,Name,"
				+ "C_Location_ID,IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) SELECT ?,?,0,?,'Casa matriz',MIN(C_Location_ID),'Y','Y','Y','Y'"
				+ " FROM adempiere.C_Location", id("C_BPartner_Location"), RAPTOR, partner);
		// Clears cached model data so the rows just inserted by plain SQL are read fresh.
		CacheMgt.get().reset();
		// The web client's login into that client, org and role: its session is the context the
		// core reads too (the matching document types are looked up through Env.getCtx()).
		login(RAPTOR, org, DB.getSQLValueEx(null, "SELECT AD_Role_ID FROM adempiere.AD_Role WHERE AD_Client_ID=?", RAPTOR));
	}

	/**
	 * Sets client, organization and role in the shared context and reloads the role for it, so
	 * permission checks follow the new login.
	 */
	private static void login(int client, int organization, int role) {
		ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", client);
		Env.setContext(ctx, "#AD_Org_ID", organization);
		Env.setContext(ctx, "#AD_Role_ID", role);
		MRole.getDefault(ctx, true);
	}

	/**
	 * Undoes the login so later test classes sharing the same context run as the host again.
	 */
	@AfterAll
	static void backToHost() {
		CacheMgt.get().reset();
		login(Host.AD_CLIENT_ID, Host.AD_ORG_ID, Host.AD_ROLE_ID);
	}

	/** An imported vendor invoice 33 of the vendor with one vehicle line. */
	private static int imported(String folio, String net, String tax) {
		// Grand total is net plus tax; for example, 10,000,000 + 1,900,000 = 11,900,000, the
		// figure the first test expects on the invoice.
		int id = id("AJC_VendorInvoiceImport");
		BigDecimal lines = new BigDecimal(net), taxAmt = new BigDecimal(tax);
		insert("INSERT INTO adempiere.AJC_VendorInvoiceImport(AJC_VendorInvoiceImport_ID,AD_Client_ID,AD_Org_ID,EK_SIICode,Value,"
				+ "AJ_DocNo,DateInvoiced,DateAcct,TotalLines,ExemptAmt,TaxAmt,GrandTotal,C_BPartner_ID,C_DocType_ID,Description)"
				+ " VALUES(?,?,?,'33','96123456-K',?,?,?,?,0,?,?,?,?,'Chasis 9BWZZZ377VT004251 color blanco')", id, RAPTOR, org, folio,
				today(), today(), lines, taxAmt, lines.add(taxAmt), partner, invoiceType);
		return id;
	}

	private static Timestamp today() {
		return Timestamp.valueOf(LocalDate.now().atStartOfDay());
	}

	/**
	 * One vehicle whose description matches the one stored on the import.
	 */
	private static List<ImportedVehicle> hilux(String net) {
		return List.of(new ImportedVehicle("Toyota", "Hilux", "Chasis 9BWZZZ377VT004251 color blanco", new BigDecimal(net), false));
	}

	@Test
	void aCompletedVehicleInvoiceGetsItsProductPurchaseOrderAndCompletedReceipt() throws Exception {
		int source = imported("4521", "10000000", "1900000");
		int invoice = RaptorVehicleInvoiceService.create(ctx, source, hilux("10000000"), 0, true, "Compra Hilux");

		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM adempiere.C_Invoice WHERE C_Invoice_ID=?", invoice));
		assertEquals(0, new BigDecimal("11900000").compareTo(DB.getSQLValueBDEx(null,
				"SELECT GrandTotal FROM adempiere.C_Invoice WHERE C_Invoice_ID=?", invoice)));
		// The created product takes the folio as its value and brand plus model as its name, and
		// it is stocked.
		int product = DB.getSQLValueEx(null, "SELECT l.M_Product_ID FROM adempiere.C_InvoiceLine l JOIN adempiere.M_Product p"
				+ " USING (M_Product_ID) WHERE l.C_Invoice_ID=? AND p.Value='4521' AND p.Name='Toyota Hilux' AND p.IsStocked='Y'", invoice);
		assertTrue(product > 0);
		// The order the completion built, completed, carries the vehicle; the receipt puts one unit
		// of it in the configured warehouse.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.C_Order o JOIN adempiere.C_OrderLine l USING (C_Order_ID)"
				+ " JOIN adempiere.C_Invoice i ON i.C_Order_ID=o.C_Order_ID WHERE i.C_Invoice_ID=? AND o.DocStatus='CO' AND o.IsSOTrx='N'"
				+ " AND l.M_Product_ID=? AND l.QtyOrdered=1", invoice, product));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_InOut r JOIN adempiere.M_InOutLine l USING (M_InOut_ID)"
				+ " WHERE r.C_Invoice_ID=? AND r.DocStatus='CO' AND r.M_Warehouse_ID=? AND l.M_Product_ID=? AND l.MovementQty=1",
				invoice, warehouse, product));
		// The import is marked matched and points at the invoice created from it.
		assertEquals(invoice, DB.getSQLValueEx(null, "SELECT C_Invoice_ID FROM adempiere.AJC_VendorInvoiceImport"
				+ " WHERE AJC_VendorInvoiceImport_ID=? AND AJ_IsMatched='Y'", source));
	}

	@Test
	void anImportWhoseTaxDoesNotMatchItsNetIsRefusedAndNothingIsKept() {
		// A tax of 1,800,000 is 18 % of the net, whereas the accepted case uses 1,900,000, which
		// is 19 %.
		int source = imported("4522", "10000000", "1800000");
		AdempiereUserError refused = assertThrows(AdempiereUserError.class,
				() -> RaptorVehicleInvoiceService.create(ctx, source, hilux("10000000"), 0, true, null));
		assertTrue(refused.getMessage().contains("no coinciden"), refused.getMessage());
		// Neither an invoice for the import nor a product with the folio as its value is left
		// behind.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.C_Invoice WHERE AJC_VendorInvoiceImport_ID=?", source));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Product WHERE AD_Client_ID=? AND Value='4522'", RAPTOR));
	}
}
