/*
 * Builds a customer, its location and an in-progress sales order by plain SQL, plus a pending
 * credit approval of kind O and amount 500 for that order. It then saves the order through the
 * host as voided and processed, with no document action run. The check expects this plain record
 * save alone to set the pending row's Status to C.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

class CustomerCreditPendingValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	/** A sales order waiting for credit approval leaves the approval inbox once it is voided. */
	@Test
	void closesThePendingApprovalOfAVoidedOrder() {
		int partnerId = DB.getNextID(Host.AD_CLIENT_ID, "C_BPartner", null);
		DB.executeUpdateEx("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,C_BP_Group_ID,"
				+ "SOCreditStatus) VALUES (?,11,0,?,'Customer','Y',(SELECT MIN(C_BP_Group_ID) FROM C_BP_Group WHERE AD_Client_ID=11),'O')",
				new Object[] { partnerId, "CU" + partnerId }, null);
		int locationId = DB.getNextID(Host.AD_CLIENT_ID, "C_BPartner_Location", null);
		DB.executeUpdateEx("INSERT INTO C_BPartner_Location (C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,"
				+ "C_Location_ID,Name,IsShipTo,IsBillTo,IsPayFrom,IsRemitTo) VALUES (?,11,0,?,100,'Main','Y','Y','Y','Y')",
				new Object[] { locationId, partnerId }, null);
		int orderId = DB.getNextID(Host.AD_CLIENT_ID, "C_Order", null);
		Timestamp date = Timestamp.valueOf("2025-03-10 00:00:00");
		// DocStatus IP with DocAction CO and Processed N models an order held midway through
		// completion.
		DB.executeUpdateEx("INSERT INTO C_Order (C_Order_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,C_DocTypeTarget_ID,"
				+ "DocStatus,DocAction,Processed,IsSOTrx,DateOrdered,DateAcct,M_Warehouse_ID,C_Currency_ID,M_PriceList_ID,C_BPartner_ID,"
				+ "C_BPartner_Location_ID,Bill_BPartner_ID,Bill_Location_ID) VALUES (?,11,11,?,100,100,'IP','CO','N','Y',?,?,100,228,100,?,?,?,?)",
				new Object[] { orderId, "SO-" + orderId, date, date, partnerId, locationId, partnerId, locationId }, null);
		// No id and no Status are given, so both come from the table's defaults; the test only
		// reads Status after the save.
		DB.executeUpdateEx("INSERT INTO AJ_CreditPending (AD_Client_ID,AD_Org_ID,Kind,C_BPartner_ID,C_Order_ID,Amount) "
				+ "VALUES (11,11,'O',?,?,500)", new Object[] { partnerId, orderId }, null);

		// Only DocStatus and Processed change here, so whatever closes the pending row must react
		// to a record save rather than to a completed void action.
		Host.save("C_Order", orderId, Map.of("DocStatus", "VO", "Processed", true));

		assertEquals("C", DB.getSQLValueStringEx(null, "SELECT Status FROM AJ_CreditPending WHERE C_Order_ID=?", orderId));
	}
}
