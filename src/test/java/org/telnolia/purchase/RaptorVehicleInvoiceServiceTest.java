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
 * The client 1000053 the service is pinned to, made from client 11's seed rows: an organization
 * with a warehouse and locator, a role, a CLP accounting schema, the purchase invoice, order,
 * receipt and matching types, the default CLP purchase list and version, the IVA tax, a default
 * payment term, a vehicle category, the purchase defaults row and a vendor; the session is logged
 * into that client as the web client does.
 */
class RaptorVehicleInvoiceServiceTest {

	private static final int RAPTOR = 1000053;
	private static int org, partner, invoiceType, warehouse;
	private static Properties ctx;

	/** Copies the rows of a table matching where, with the columns given in changes replaced. */
	private static void copy(String table, String where, String changes) {
		DB.executeUpdateEx("INSERT INTO adempiere." + table + " SELECT (jsonb_populate_record(NULL::adempiere." + table
				+ ", to_jsonb(t) || ?::jsonb)).* FROM adempiere." + table + " t WHERE " + where, new Object[] { changes }, null);
	}

	private static int id(String table) {
		return DB.getNextID(0, table, null);
	}

	private static void insert(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	@BeforeAll
	static void raptorClient() {
		Host.start();
		// MenuCopyProcessesTest may have made the client already (as its template).
		copy("AD_Client", "AD_Client_ID=11 AND NOT EXISTS (SELECT 1 FROM adempiere.AD_Client WHERE AD_Client_ID=" + RAPTOR + ")", "{\"ad_client_id\":" + RAPTOR + ",\"value\":\"Northwind\",\"name\":\"Northwind\"}");
		int costType = id("M_CostType"), schema = id("C_AcctSchema");
		insert("INSERT INTO adempiere.M_CostType(M_CostType_ID,AD_Client_ID,AD_Org_ID,Name) VALUES(?,?,0,'Estándar')", costType, RAPTOR);
		insert("INSERT INTO adempiere.C_AcctSchema(C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,GAAP,CostingMethod,"
				+ "CostingLevel,M_CostType_ID,CommitmentType,TaxCorrectionType,Separator,AutoPeriodControl,HasAlias,HasCombination,IsAccrual,"
				+ "IsAdjustCOGS,IsAllowNegativePosting,IsDiscountCorrectsTax,IsExplicitCostAdjustment,IsPostIfClearingEqual,IsPostServices,"
				+ "IsTradeDiscountPosted) VALUES(?,?,0,'CLP',228,'LO','S','C',?,'N','N','-','N','N','N','Y','N','N','N','N','N','N','N')",
				schema, RAPTOR, costType);
		copy("AD_ClientInfo", "AD_Client_ID=11", "{\"ad_client_id\":" + RAPTOR + ",\"c_acctschema1_id\":" + schema + "}");
		org = id("AD_Org");
		copy("AD_Org", "AD_Org_ID=11", "{\"ad_client_id\":" + RAPTOR + ",\"ad_org_id\":" + org + ",\"value\":\"NW\",\"ek_value\":null}");
		copy("AD_OrgInfo", "AD_Org_ID=11", "{\"ad_client_id\":" + RAPTOR + ",\"ad_org_id\":" + org + "}");
		int role = id("AD_Role");
		copy("AD_Role", "AD_Role_ID=102", "{\"ad_client_id\":" + RAPTOR + ",\"ad_role_id\":" + role + ",\"name\":\"Compras Northwind\"}");
		copy("AD_Role_OrgAccess", "AD_Role_ID=102 AND AD_Org_ID=11", "{\"ad_client_id\":" + RAPTOR + ",\"ad_role_id\":" + role
				+ ",\"ad_org_id\":" + org + "}");
		invoiceType = id("C_DocType");
		copy("C_DocType", "C_DocType_ID=103", "{\"ad_client_id\":" + RAPTOR + ",\"c_doctype_id\":" + invoiceType + "}");
		copy("C_DocType", "C_DocType_ID=107", "{\"ad_client_id\":" + RAPTOR + ",\"c_doctype_id\":" + id("C_DocType") + "}");
		for (String matching : new String[] { "MXI", "MXP" })
			copy("C_DocType", "C_DocType_ID=103", "{\"ad_client_id\":" + RAPTOR + ",\"c_doctype_id\":" + id("C_DocType")
					+ ",\"docbasetype\":\"" + matching + "\",\"name\":\"" + matching + "\"}");
		int sequence = id("AD_Sequence");
		insert("INSERT INTO adempiere.AD_Sequence(AD_Sequence_ID,AD_Client_ID,AD_Org_ID,Name,IsTableID,IsAutoSequence,IncrementNo,"
				+ "StartNo,CurrentNext,CurrentNextSys) VALUES(?,?,0,'Orden de compra','N','Y',1,1000,1000,1000)", sequence, RAPTOR);
		copy("C_DocType", "C_DocType_ID=101", "{\"ad_client_id\":" + RAPTOR + ",\"c_doctype_id\":" + id("C_DocType")
				+ ",\"docnosequence_id\":" + sequence + "}");
		warehouse = id("M_Warehouse");
		copy("M_Warehouse", "M_Warehouse_ID=100", "{\"ad_client_id\":" + RAPTOR + ",\"ad_org_id\":" + org + ",\"m_warehouse_id\":" + warehouse + "}");
		copy("M_Locator", "M_Locator_ID=100", "{\"ad_client_id\":" + RAPTOR + ",\"ad_org_id\":" + org + ",\"m_warehouse_id\":" + warehouse
				+ ",\"m_locator_id\":" + id("M_Locator") + "}");
		int priceList = id("M_PriceList");
		copy("M_PriceList", "M_PriceList_ID=101", "{\"ad_client_id\":" + RAPTOR + ",\"m_pricelist_id\":" + priceList + ",\"isdefault\":\"Y\"}");
		insert("INSERT INTO adempiere.M_PriceList_Version(M_PriceList_Version_ID,AD_Client_ID,AD_Org_ID,M_PriceList_ID,Name,ValidFrom)"
				+ " VALUES(?,?,0,?,'2020','2020-01-01')", id("M_PriceList_Version"), RAPTOR, priceList);
		int taxCategory = id("C_TaxCategory");
		insert("INSERT INTO adempiere.C_TaxCategory(C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES(?,?,0,'Afecto','Y')",
				taxCategory, RAPTOR);
		insert("INSERT INTO adempiere.C_Tax(C_Tax_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,IsSummary,"
				+ "IsDocumentLevel,IsTaxExempt,IsSalesTax,IsDefault,RequiresTaxCertificate,TaxIndicator) VALUES(?,?,0,'IVA',?,19,'2020-01-01',"
				+ "'B','N','N','N','N','Y','N','IVA')", id("C_Tax"), RAPTOR, taxCategory);
		insert("INSERT INTO adempiere.C_PaymentTerm(C_PaymentTerm_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsDefault,NetDays,GraceDays,"
				+ "DiscountDays,DiscountDays2,Discount,Discount2,IsDueFixed,IsValid,AfterDelivery,IsNextBusinessDay)"
				+ " VALUES(?,?,0,'30','30 días','Y',30,0,0,0,0,0,'N','Y','N','N')", id("C_PaymentTerm"), RAPTOR);
		int category = id("M_Product_Category");
		insert("INSERT INTO adempiere.M_Product_Category(M_Product_Category_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsDefault,PlannedMargin,"
				+ "MMPolicy) VALUES(?,?,0,'VEH','Vehículos','N',0,'F')", category, RAPTOR);
		insert("INSERT INTO adempiere.AJ_VehConsumptionDefault(AJ_VehConsumptionDefault_ID,AD_Client_ID,AD_Org_ID,ViewKey,Category_ID,"
				+ "M_Warehouse_ID) VALUES(?,?,0,'purchase',?,?)", id("AJ_VehConsumptionDefault"), RAPTOR, category, warehouse);
		partner = id("C_BPartner");
		insert("INSERT INTO adempiere.C_BPartner(C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsVendor,C_BP_Group_ID,IsActive)"
				+ " VALUES(?,?,0,'96123456K','Automotora Sur','Y',100,'Y')", partner, RAPTOR);
		insert("INSERT INTO adempiere.C_BPartner_Location(C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,Name,"
				+ "C_Location_ID,IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) SELECT ?,?,0,?,'Casa matriz',MIN(C_Location_ID),'Y','Y','Y','Y'"
				+ " FROM adempiere.C_Location", id("C_BPartner_Location"), RAPTOR, partner);
		// Vehicle purchases carry no project: the client switches that invoice check off.
		insert("INSERT INTO adempiere.AD_SysConfig(AD_SysConfig_ID,AD_Client_ID,AD_Org_ID,Name,Value,ConfigurationLevel,EntityType)"
				+ " VALUES(?,?,0,'EKModelValidInvoice2.ValidOrderProject','N','C','U')", id("AD_SysConfig"), RAPTOR);
		CacheMgt.get().reset();
		// The web client's login into that client, org and role: its session is the context the
		// core reads too (the matching document types are looked up through Env.getCtx()).
		login(RAPTOR, org, role);
	}

	private static void login(int client, int organization, int role) {
		ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", client);
		Env.setContext(ctx, "#AD_Org_ID", organization);
		Env.setContext(ctx, "#AD_Role_ID", role);
		MRole.getDefault(ctx, true);
	}

	@AfterAll
	static void backToHost() {
		CacheMgt.get().reset();
		login(Host.AD_CLIENT_ID, Host.AD_ORG_ID, Host.AD_ROLE_ID);
	}

	/** An imported vendor invoice 33 of the vendor with one vehicle line. */
	private static int imported(String folio, String net, String tax) {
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
		assertEquals(invoice, DB.getSQLValueEx(null, "SELECT C_Invoice_ID FROM adempiere.AJC_VendorInvoiceImport"
				+ " WHERE AJC_VendorInvoiceImport_ID=? AND AJ_IsMatched='Y'", source));
	}

	@Test
	void anImportWhoseTaxDoesNotMatchItsNetIsRefusedAndNothingIsKept() {
		int source = imported("4522", "10000000", "1800000");
		AdempiereUserError refused = assertThrows(AdempiereUserError.class,
				() -> RaptorVehicleInvoiceService.create(ctx, source, hilux("10000000"), 0, true, null));
		assertTrue(refused.getMessage().contains("no coinciden"), refused.getMessage());
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.C_Invoice WHERE AJC_VendorInvoiceImport_ID=?", source));
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.M_Product WHERE AD_Client_ID=? AND Value='4522'", RAPTOR));
	}
}
