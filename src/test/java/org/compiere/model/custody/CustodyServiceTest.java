/*
 * Covers custody of third-party goods: receiving an owner's piece into a custody warehouse, then
 * selling it through a shipment and an invoice. The one-time setup writes every master record by
 * SQL, including custody and charge accounts for each active accounting schema, and then resets
 * caches. Teardown deactivates the warehouse and the term. Each test takes a fresh piece from
 * receive(), which runs CustodyService.receive inside inTransaction. The sale test then inserts an
 * already-completed shipment and invoice by SQL and calls the service's after-shipment and
 * after-invoice hooks together in one transaction.
 */
package org.compiere.model.custody;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CustodyServiceTest {

	/**
	 * IDs created in host() and reused by receive(), the tests and the teardown. They are assigned
	 * only during setup.
	 */
	private static int warehouseId, locatorId, productId, ownerId, receiptTypeId, invoiceTypeId, chargeId,
			taxId, termId;

	/**
	 * Draws the next ID from the client's sequence with no transaction.
	 */
	private static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/**
	 * Runs with no transaction name, so each statement stands alone rather than joining a test's
	 * transaction.
	 */
	private static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	/**
	 * A custody warehouse with its owner-liability account, the custody receipt and obligation
	 * document types with their charge, a zero tax, a term, an owner and a product.
	 */
	@BeforeAll
	static void host() {
		Host.start();
		warehouseId = id("M_Warehouse");
		// AJ_IsCustody 'Y' marks this as the custody warehouse. Its Value carries the new ID, so
		// each run gets a distinct value.
		sql("INSERT INTO M_Warehouse (M_Warehouse_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_Location_ID,Separator,AJ_IsCustody) "
				+ "VALUES (?,11,11,?,'Third party goods',100,'*','Y')", warehouseId, "TP" + warehouseId);
		locatorId = id("M_Locator");
		// The warehouse's single locator is marked default, and receive() also names it
		// explicitly.
		sql("INSERT INTO M_Locator (M_Locator_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,Value,X,Y,Z,PriorityNo,IsDefault) "
				+ "VALUES (?,11,11,?,?,'0','0','0',50,'Y')", locatorId, warehouseId, "TP" + locatorId);
		int category = id("C_TaxCategory");
		// A tax category of its own, which the zero tax and the obligation charge both point to.
		sql("INSERT INTO C_TaxCategory (C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES (?,11,0,'Custody','N')", category);
		taxId = id("C_Tax");
		// A rate of 0 means the obligation invoice carries no tax amount.
		sql("INSERT INTO C_Tax (C_Tax_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,IsSummary,IsDocumentLevel,"
				+ "IsTaxExempt,IsSalesTax,IsDefault,RequiresTaxCertificate) VALUES (?,11,0,'Zero',?,0,'2020-01-01','B','N','Y','N','N','N','N')",
				taxId, category);
		chargeId = id("C_Charge");
		sql("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,ChargeAmt,C_TaxCategory_ID,IsSameTax,IsSameCurrency,"
				+ "IsTaxIncluded) VALUES (?,11,0,'Owner obligation',0,?,'N','N','N')", chargeId, category);
		// Every active accounting schema of the company carries the owners' account of the warehouse
		// and the obligation charge's account.
		for (int schema : DB.getIDsEx(null, "SELECT C_AcctSchema_ID FROM C_AcctSchema WHERE AD_Client_ID=11 AND IsActive='Y'")) {
			// One combination per schema serves as the liability, asset and offset custody
			// accounts and as the charge's expense account, so every active schema has an account
			// for each.
			int combination = id("C_ValidCombination");
			sql("INSERT INTO C_ValidCombination (C_ValidCombination_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,Account_ID,Combination,"
					+ "IsFullyQualified) VALUES (?,11,0,?,0,'Owners','Y')", combination, schema);
			sql("INSERT INTO AJ_CustodyAcct (AJ_CustodyAcct_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,M_Warehouse_ID,CustodyLiability_Acct,"
					+ "CustodyAsset_Acct,CustodyOffset_Acct) VALUES (?,11,0,?,?,?,?,?)", id("AJ_CustodyAcct"), schema, warehouseId,
					combination, combination, combination);
			sql("INSERT INTO C_Charge_Acct (C_Charge_ID,C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,Ch_Expense_Acct) VALUES (?,?,11,0,?)",
					chargeId, schema, combination);
		}
		// The receipt type is a material receipt (MMR) with AJ_CustodyType 'C'. The obligation
		// type below is an AP invoice that names the charge through AJ_CustodyCharge_ID.
		receiptTypeId = id("C_DocType");
		sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,Name,PrintName,DocBaseType,IsSOTrx,IsDocNoControlled,DocumentCopies,"
				+ "AJ_CustodyType) VALUES (?,11,'Custody receipt','Custody receipt','MMR','N','N',1,'C')", receiptTypeId);
		invoiceTypeId = id("C_DocType");
		sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,Name,PrintName,DocBaseType,IsSOTrx,IsDocNoControlled,DocumentCopies,"
				+ "AJ_CustodyType,AJ_CustodyCharge_ID) VALUES (?,11,'Custody obligation','Custody obligation','API','N','N',1,'C',?)",
				invoiceTypeId, chargeId);
		// A plain net-30 term with no grace days or discounts.
		termId = id("C_PaymentTerm");
		sql("INSERT INTO C_PaymentTerm (C_PaymentTerm_ID,AD_Client_ID,AD_Org_ID,Value,Name,NetDays,GraceDays,DiscountDays,Discount,"
				+ "DiscountDays2,Discount2,IsDueFixed,IsValid,AfterDelivery,IsNextBusinessDay) "
				+ "VALUES (?,11,0,?,'30 days',30,0,0,0,0,0,'N','Y','N','N')", termId, "T" + termId);
		ownerId = id("C_BPartner");
		// The owner joins the client's lowest-numbered partner group. Its location below has
		// ship-to, bill-to, pay-from and remit-to all set.
		sql("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsVendor,C_BP_Group_ID) "
				+ "VALUES (?,11,0,?,'Owner','Y',(SELECT MIN(C_BP_Group_ID) FROM C_BP_Group WHERE AD_Client_ID=11))", ownerId, "OW" + ownerId);
		sql("INSERT INTO C_BPartner_Location (C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,C_Location_ID,Name,"
				+ "IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) VALUES (?,11,0,?,100,'Main','Y','Y','Y','Y')", id("C_BPartner_Location"), ownerId);
		productId = id("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Painting',100,'I','Y')", productId, "PA" + productId);
		// The company's internal custody obligations carry no project.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_SysConfig WHERE AD_Client_ID=11 "
				+ "AND Name='EKModelValidInvoice2.ValidOrderProject'") == 0)
			sql("INSERT INTO AD_SysConfig (AD_SysConfig_ID,AD_Client_ID,AD_Org_ID,Name,Value,ConfigurationLevel,EntityType) "
					+ "VALUES (?,11,0,'EKModelValidInvoice2.ValidOrderProject','N','C','U')", DB.getNextID(0, "AD_SysConfig", null));
		// The rows above were written by SQL behind the model layer, so caches are reset for the
		// service to read them fresh.
		CacheMgt.get().reset();
	}

	@AfterAll
	static void restore() {
		// The custody warehouse leaves the organization and the term is retired, so later documents
		// there never pick them.
		sql("UPDATE M_Warehouse SET IsActive='N',AD_Org_ID=0 WHERE M_Warehouse_ID=?", warehouseId);
		// The term is deactivated, and the cache reset below makes later reads see both
		// deactivations.
		sql("UPDATE C_PaymentTerm SET IsActive='N' WHERE C_PaymentTerm_ID=?", termId);
		CacheMgt.get().reset();
	}

	/** Runs the work in one transaction, committed when it succeeds. */
	private static <T> T inTransaction(java.util.function.Function<String, T> work) {
		// Each call gets a new transaction. It commits on success, rolls back and rethrows any
		// failure wrapped as a RuntimeException, and always closes.
		Trx trx = Trx.get(Trx.createTrxName("Custody"), true);
		try {
			T result = work.apply(trx.getTrxName());
			trx.commit(true);
			return result;
		} catch (Exception e) {
			trx.rollback();
			throw new RuntimeException(e);
		} finally {
			trx.close();
		}
	}

	/** Receives one painting of the owner, declared at 250000 pesos. */
	private static CustodyService.ReceiptResult receive() {
		// Quantity 1 at a declared 250000, dated 2025-03-10, against the setup's warehouse
		// locator, document types, term and zero tax.
		CustodyService.ReceiptRequest request = new CustodyService.ReceiptRequest();
		request.orgId = Host.AD_ORG_ID;
		request.ownerId = ownerId;
		request.productId = productId;
		request.locatorId = locatorId;
		request.receiptDocTypeId = receiptTypeId;
		request.invoiceDocTypeId = invoiceTypeId;
		request.currencyId = 228;
		request.priceListId = 101;
		request.paymentTermId = termId;
		request.taxId = taxId;
		request.type = "C";
		// nanoTime makes the request key differ on each call.
		request.requestKey = "RECEIVE-" + System.nanoTime();
		request.quantity = BigDecimal.ONE;
		request.declaredValue = new BigDecimal("250000");
		request.date = Timestamp.valueOf("2025-03-10 00:00:00");
		// The receipt commits in its own transaction before the caller reads its result.
		return inTransaction(trx -> CustodyService.receive(Env.getCtx(), request, trx));
	}

	@Test
	void receivesAThirdPartyPieceIntoCustody() {
		CustodyService.ReceiptResult result = receive();

		// Both the custody receipt and its obligation invoice must end completed. The new lot must
		// hold 1, with exactly one 'R' movement.
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM M_InOut WHERE M_InOut_ID=?", result.inOutId));
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", result.invoiceId));
		assertEquals(0, BigDecimal.ONE.compareTo(DB.getSQLValueBDEx(null,
				"SELECT QtyBalance FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=?", result.lotId)));
		assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AJ_CustodyMovement WHERE AJ_CustodyLot_ID=? AND MovementType='R'",
				result.lotId) == 1);
	}

	/**
	 * The piece leaves on a completed customer shipment and is invoiced: the shipment hook takes it
	 * off the balance and the invoice records the sale, once per invoice line.
	 */
	@Test
	void sellsAReceivedPieceShippedAndInvoicedToACustomer() {
		// A new lot from receive() starts this test with a balance of 1.
		int lotId = receive().lotId;
		int customerId = id("C_BPartner");
		sql("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,C_BP_Group_ID) "
				+ "VALUES (?,11,0,?,'Buyer','Y',(SELECT MIN(C_BP_Group_ID) FROM C_BP_Group WHERE AD_Client_ID=11))", customerId,
				"BU" + customerId);
		Timestamp date = Timestamp.valueOf("2025-03-20 00:00:00");
		int shipmentId = id("M_InOut");
		// Inserted already completed, closed and processed, as a C- shipment from the custody
		// warehouse, so no document action runs. Only the hook below moves the lot.
		sql("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,DocStatus,DocAction,Processed,IsSOTrx,"
				+ "MovementType,MovementDate,DateAcct,M_Warehouse_ID,C_BPartner_ID) VALUES (?,11,11,?,106,'CO','CL','Y','Y','C-',?,?,?,?)",
				shipmentId, "CS-" + shipmentId, date, date, warehouseId, customerId);
		int shipmentLineId = id("M_InOutLine");
		// The line names the lot through AJ_CustodyLot_ID, for a quantity of 1.
		sql("INSERT INTO M_InOutLine (M_InOutLine_ID,AD_Client_ID,AD_Org_ID,M_InOut_ID,Line,M_Product_ID,M_Locator_ID,C_UOM_ID,"
				+ "MovementQty,QtyEntered,AJ_CustodyLot_ID,Processed) VALUES (?,11,11,?,10,?,?,100,1,1,?,'Y')",
				shipmentLineId, shipmentId, productId, locatorId, lotId);
		int invoiceId = id("C_Invoice");
		// A completed customer invoice of 300000, also written directly by SQL.
		sql("INSERT INTO C_Invoice (C_Invoice_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,C_DocTypeTarget_ID,DocStatus,DocAction,"
				+ "Processed,IsSOTrx,DateInvoiced,DateAcct,C_BPartner_ID,C_Currency_ID,M_PriceList_ID,GrandTotal,TotalLines) "
				+ "VALUES (?,11,11,?,102,102,'CO','CL','Y','Y',?,?,?,228,100,300000,300000)", invoiceId, "CI-" + invoiceId, date, date,
				customerId);
		int invoiceLineId = id("C_InvoiceLine");
		// The invoice line points both to the shipment line and to the same lot.
		sql("INSERT INTO C_InvoiceLine (C_InvoiceLine_ID,AD_Client_ID,AD_Org_ID,C_Invoice_ID,Line,M_Product_ID,M_InOutLine_ID,"
				+ "QtyInvoiced,QtyEntered,PriceActual,PriceEntered,LineNetAmt,C_UOM_ID,AJ_CustodyLot_ID,Processed) "
				+ "VALUES (?,11,11,?,10,?,?,1,1,300000,300000,300000,100,?,'Y')", invoiceLineId, invoiceId, productId, shipmentLineId,
				lotId);

		// Both hooks share one transaction, so they commit together or neither does.
		inTransaction(trx -> {
			CustodyService.afterShipment(new org.compiere.model.MInOut(Env.getCtx(), shipmentId, trx));
			CustodyService.afterInvoice(new org.compiere.model.MInvoice(Env.getCtx(), invoiceId, trx));
			return null;
		});

		// After both hooks, the balance must be 0 and QtySold 1, with exactly one 'S' movement for
		// the single invoice line.
		assertEquals(0, BigDecimal.ZERO.compareTo(DB.getSQLValueBDEx(null,
				"SELECT QtyBalance FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=?", lotId)));
		assertEquals(0, BigDecimal.ONE.compareTo(DB.getSQLValueBDEx(null,
				"SELECT QtySold FROM AJ_CustodyLot WHERE AJ_CustodyLot_ID=?", lotId)));
		assertEquals(1, DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM AJ_CustodyMovement WHERE AJ_CustodyLot_ID=? AND MovementType='S'", lotId));
	}
}
