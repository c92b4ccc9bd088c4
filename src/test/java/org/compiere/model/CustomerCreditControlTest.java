/*
 * Creates its own tax category, a 19 % tax and a charge once. Each test then inserts a customer
 * and its sales orders by plain SQL and asks the host to complete a draft. The inserts skip model
 * validation, so only the completion passes through the credit control. customer() must run before
 * order(), because order() takes the partner's highest location id. One test expects a refusal
 * whose message carries no @BPartner token and a status other than CO. The other expects CO, with
 * an already completed order of the same customer in place.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CustomerCreditControlTest {

	/**
	 * Set once by host() and read by every order line that order() inserts, so host() must have
	 * run before any order is built.
	 */
	private static int chargeId, taxId;

	/** A 19 % tax and a charge to sell, so an order needs no stock. */
	@BeforeAll
	static void host() {
		Host.start();
		int categoryId = DB.getNextID(Host.AD_CLIENT_ID, "C_TaxCategory", null);
		DB.executeUpdateEx("INSERT INTO C_TaxCategory (C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES (?,11,0,'Taxed','N')",
				new Object[] { categoryId }, null);
		taxId = DB.getNextID(Host.AD_CLIENT_ID, "C_Tax", null);
		// SOPOType B and a ValidFrom earlier than the orders' date let the sales order lines use
		// this tax.
		DB.executeUpdateEx("INSERT INTO C_Tax (C_Tax_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,"
				+ "IsSummary,IsDocumentLevel,IsTaxExempt,IsSalesTax,IsDefault,RequiresTaxCertificate) "
				+ "VALUES (?,11,0,'IVA',?,19,'2020-01-01','B','N','Y','N','Y','N','N')", new Object[] { taxId, categoryId }, null);
		chargeId = DB.getNextID(Host.AD_CLIENT_ID, "C_Charge", null);
		// ChargeAmt is 0, so the line's price comes only from the amount that order() writes.
		DB.executeUpdateEx("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,ChargeAmt,C_TaxCategory_ID,IsSameTax,IsSameCurrency,"
				+ "IsTaxIncluded) VALUES (?,11,0,'Service',0,?,'N','N','N')", new Object[] { chargeId, categoryId }, null);
	}

	/** A customer with the credit limit given. */
	private static int customer(BigDecimal limit) {
		int partnerId = DB.getNextID(Host.AD_CLIENT_ID, "C_BPartner", null);
		// SOCreditStatus O and the limit come straight from the arguments. The Value is CR plus
		// the new id, which keeps search keys distinct, and the group is the client's lowest
		// C_BP_Group_ID.
		DB.executeUpdateEx("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,C_BP_Group_ID,"
				+ "SOCreditStatus,SO_CreditLimit) VALUES (?,11,0,?,'Customer','Y',(SELECT MIN(C_BP_Group_ID) FROM C_BP_Group "
				+ "WHERE AD_Client_ID=11),'O',?)", new Object[] { partnerId, "CR" + partnerId, limit }, null);
		// Exactly one location is inserted per customer; order() later finds it again with MAX.
		DB.executeUpdateEx("INSERT INTO C_BPartner_Location (C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,"
				+ "C_Location_ID,Name,IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) VALUES (?,11,0,?,100,'Main','Y','Y','Y','Y')",
				new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "C_BPartner_Location", null), partnerId }, null);
		return partnerId;
	}

	/** A sales order of the customer with one service line of the amount, in the status given. */
	private static int order(int partnerId, BigDecimal amount, String status) {
		// With one location per customer from customer(), MAX returns that location.
		int locationId = DB.getSQLValueEx(null, "SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?",
				partnerId);
		int orderId = DB.getNextID(Host.AD_CLIENT_ID, "C_Order", null);
		Timestamp date = Timestamp.valueOf("2025-03-10 00:00:00");
		// Status CO gives doc type 100 and Processed true; any other status gives doc type 0 and
		// Processed false, so a draft carries only its target type 100. TotalLines and GrandTotal
		// are both the bare amount, with no tax.
		DB.executeUpdateEx("INSERT INTO C_Order (C_Order_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,C_DocTypeTarget_ID,"
				+ "DocStatus,DocAction,Processed,IsSOTrx,DateOrdered,DatePromised,DateAcct,M_Warehouse_ID,C_Currency_ID,M_PriceList_ID,"
				+ "C_BPartner_ID,C_BPartner_Location_ID,Bill_BPartner_ID,Bill_Location_ID,DeliveryRule,InvoiceRule,PaymentRule,"
				+ "PriorityRule,FreightCostRule,DeliveryViaRule,TotalLines,GrandTotal,IsReadyforApproval) "
				+ "VALUES (?,11,11,?,?,100,?,'CO',?,'Y',?,?,?,100,228,100,?,?,?,?,'A','D','P','5','I','P',?,?,'Y')",
				new Object[] { orderId, "CR-" + orderId, "CO".equals(status) ? 100 : 0, status, "CO".equals(status), date, date,
						date, partnerId, locationId, partnerId, locationId, amount, amount }, null);
		// One line of quantity 1 priced at the amount, naming the charge and tax created in
		// host(), so no product or stock is involved.
		DB.executeUpdateEx("INSERT INTO C_OrderLine (C_OrderLine_ID,AD_Client_ID,AD_Org_ID,C_Order_ID,Line,C_Charge_ID,C_UOM_ID,"
				+ "QtyEntered,QtyOrdered,PriceEntered,PriceActual,PriceList,LineNetAmt,C_Tax_ID,C_Currency_ID,M_Warehouse_ID,"
				+ "DateOrdered,DatePromised,C_BPartner_ID,C_BPartner_Location_ID) VALUES (?,11,11,?,10,?,100,1,1,?,?,?,?,?,228,100,?,?,?,?)",
				new Object[] { DB.getNextID(Host.AD_CLIENT_ID, "C_OrderLine", null), orderId, chargeId, amount, amount, amount,
						amount, taxId, date, date, partnerId, locationId }, null);
		return orderId;
	}

	/**
	 * A customer granted no credit (limit 0, which the host's own check reads as "no check"): the
	 * credit control refuses its order of 200 plus tax.
	 */
	@Test
	void refusesCompletingASalesOrderOverTheCreditLimit() {
		int orderId = order(customer(BigDecimal.ZERO), new BigDecimal("200"), "DR");

		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Order", orderId, "CO"));

		// The message is passed as the failure text, so a wrong refusal shows what was thrown.
		assertFalse(refused.getMessage().contains("@BPartner"), refused.getMessage());
		// The status must not have become CO, so the refusal left the order uncompleted.
		assertFalse("CO".equals(DB.getSQLValueStringEx(null, "SELECT DocStatus FROM C_Order WHERE C_Order_ID=?", orderId)));
	}

	/** With a limit of 5000, an open order of 1000 and a new one of 200 fit. */
	@Test
	void completesASalesOrderUnderTheCreditLimit() {
		int partnerId = customer(new BigDecimal("5000"));
		// Inserted directly as CO, so it already counts against the customer. 1000 plus 200, plus
		// 38 of tax at 19 %, gives 1238, which is under the limit of 5000.
		order(partnerId, new BigDecimal("1000"), "CO");
		int orderId = order(partnerId, new BigDecimal("200"), "DR");

		assertTrue(Host.docAction("C_Order", orderId, "CO"));

		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM C_Order WHERE C_Order_ID=?", orderId));
	}
}
