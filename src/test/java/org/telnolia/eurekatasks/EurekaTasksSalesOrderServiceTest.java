package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;

import standin.Host;

/**
 * The sales client 1000057 the service is pinned to, made from client 11's seed rows: an
 * organization with a warehouse, a sales role of user 100 with the order window, the standard order
 * type, a price list, a taxed charge and the customer whose Value is the RUT of client 11's org.
 */
class EurekaTasksSalesOrderServiceTest {

	private static final int SALES = 1000057;
	private static int org, warehouse, priceList, charge, partner;

	/** Copies the rows of a table matching where, with the columns given in changes replaced. */
	private static void copy(String table, String where, String changes) {
		DB.executeUpdateEx("INSERT INTO adempiere." + table + " SELECT (jsonb_populate_record(NULL::adempiere." + table
				+ ", to_jsonb(t) || ?::jsonb)).* FROM adempiere." + table + " t WHERE " + where, new Object[] { changes }, null);
	}

	private static int id(String table) {
		return DB.getNextID(0, table, null);
	}

	@BeforeAll
	static void salesClient() {
		Host.start();
		DB.executeUpdateEx("UPDATE adempiere.AD_Org SET EK_Value='76.543.210-K' WHERE AD_Org_ID=11", null);
		copy("AD_Client", "AD_Client_ID=11", "{\"ad_client_id\":" + SALES + ",\"value\":\"Norvale\",\"name\":\"Norvale\"}");
		copy("AD_ClientInfo", "AD_Client_ID=11", "{\"ad_client_id\":" + SALES + ",\"c_acctschema1_id\":null}");
		org = id("AD_Org");
		copy("AD_Org", "AD_Org_ID=11", "{\"ad_client_id\":" + SALES + ",\"ad_org_id\":" + org + ",\"value\":\"NV\",\"ek_value\":null}");
		copy("AD_OrgInfo", "AD_Org_ID=11", "{\"ad_client_id\":" + SALES + ",\"ad_org_id\":" + org + "}");
		int role = id("AD_Role");
		copy("AD_Role", "AD_Role_ID=102", "{\"ad_client_id\":" + SALES + ",\"ad_role_id\":" + role + ",\"name\":\"Ventas Norvale\"}");
		copy("AD_Role_OrgAccess", "AD_Role_ID=102 AND AD_Org_ID=11", "{\"ad_client_id\":" + SALES + ",\"ad_role_id\":" + role
				+ ",\"ad_org_id\":" + org + "}");
		DB.executeUpdateEx("INSERT INTO adempiere.AD_User_Roles(AD_User_ID,AD_Role_ID,AD_Client_ID,AD_Org_ID) VALUES(100,?,?,0)",
				new Object[] { role, SALES }, null);
		for (String table : new String[] { "C_Order", "AD_Org", "C_BPartner", "C_BPartner_Location", "M_PriceList", "M_Warehouse",
				"C_Charge", "C_DocType" })
			DB.getSQLValueEx(null, "SELECT adempiere.ad_register_window(?,'Y')", table);
		copy("AD_Window_Access", "AD_Role_ID=102", "{\"ad_client_id\":" + SALES + ",\"ad_role_id\":" + role + "}");
		copy("C_DocType", "C_DocType_ID=100", "{\"ad_client_id\":" + SALES + ",\"c_doctype_id\":" + id("C_DocType") + "}");
		warehouse = id("M_Warehouse");
		copy("M_Warehouse", "AD_Client_ID=11 AND M_Warehouse_ID=(SELECT MIN(M_Warehouse_ID) FROM adempiere.M_Warehouse WHERE AD_Client_ID=11)",
				"{\"ad_client_id\":" + SALES + ",\"ad_org_id\":" + org + ",\"m_warehouse_id\":" + warehouse + "}");
		copy("M_Locator", "M_Locator_ID=(SELECT MIN(M_Locator_ID) FROM adempiere.M_Locator WHERE AD_Client_ID=11)",
				"{\"ad_client_id\":" + SALES + ",\"ad_org_id\":" + org + ",\"m_warehouse_id\":" + warehouse
						+ ",\"m_locator_id\":" + id("M_Locator") + "}");
		priceList = id("M_PriceList");
		copy("M_PriceList", "M_PriceList_ID=(SELECT MIN(M_PriceList_ID) FROM adempiere.M_PriceList WHERE AD_Client_ID=11 AND IsSOPriceList='Y')",
				"{\"ad_client_id\":" + SALES + ",\"ad_org_id\":0,\"m_pricelist_id\":" + priceList + "}");
		int category = id("C_TaxCategory");
		DB.executeUpdateEx("INSERT INTO adempiere.C_TaxCategory(C_TaxCategory_ID,AD_Client_ID,AD_Org_ID,Name,IsDefault) VALUES(?,?,0,'Afecto','Y')",
				new Object[] { category, SALES }, null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_Tax(C_Tax_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,Rate,ValidFrom,SOPOType,IsSummary,"
				+ "IsDocumentLevel,IsTaxExempt,IsSalesTax,IsDefault,RequiresTaxCertificate) VALUES(?,?,0,'IVA',?,19,'2020-01-01','B','N','Y','N','Y',"
				+ "'Y','N')", new Object[] { id("C_Tax"), SALES, category }, null);
		charge = id("C_Charge");
		DB.executeUpdateEx("INSERT INTO adempiere.C_Charge(C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,ChargeAmt,C_TaxCategory_ID,IsSameTax,"
				+ "IsSameCurrency,IsTaxIncluded) VALUES(?,?,0,'Soporte',0,?,'N','N','N')", new Object[] { charge, SALES, category }, null);
		partner = id("C_BPartner");
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner(C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,C_BP_Group_ID,"
				+ "IsActive) SELECT ?,?,0,'76543210K','Acme Cliente','Y',C_BP_Group_ID,'Y' FROM adempiere.C_BP_Group WHERE AD_Client_ID=11 "
				+ "ORDER BY C_BP_Group_ID LIMIT 1", new Object[] { partner, SALES }, null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner_Location(C_BPartner_Location_ID,AD_Client_ID,AD_Org_ID,C_BPartner_ID,Name,"
				+ "C_Location_ID,IsShipTo,IsBillTo) SELECT ?,?,0,?,'Casa matriz',MIN(C_Location_ID),'Y','Y' FROM adempiere.C_Location",
				new Object[] { id("C_BPartner_Location"), SALES, partner }, null);
		CacheMgt.get().reset();
	}

	@Test
	void aFinishedTasksSalesOrderIsBuiltInTheSalesClientAndRolledBackWhenCompletingIsRefused() {
		Principal admin = EurekaTasksTestData.admin();
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		ticket.boardId = DB.getSQLValue(null, "SELECT EKT_Board_ID FROM adempiere.EKT_Board WHERE Value='CLIENT'");
		ticket.sourceClientId = 11;
		ticket.title = "Visita técnica";
		ticket.description = "Revisión del servidor";
		int ticketId = new EurekaTasksService().createTicket(admin, ticket).id;
		DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET ResolutionState='FINISHED' WHERE EKT_Ticket_ID=?", new Object[] { ticketId }, null);

		EurekaTasksSalesOrderService service = new EurekaTasksSalesOrderService();
		EurekaTasksSalesOrderService.Request request = new EurekaTasksSalesOrderService.Request();
		request.businessPartnerId = partner;
		request.priceListId = priceList;
		request.organizationId = org;
		request.warehouseId = warehouse;
		request.chargeId = charge;
		request.date = LocalDate.now();
		request.quantity = BigDecimal.ONE;
		request.price = new BigDecimal("25000");
		request.description = "Visita";
		// The order is built and saved in the sales client and completing it runs the order
		// validator, which refuses an order not marked ready for approval: the whole creation rolls
		// back and the task keeps no order.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> service.create(admin, ticketId, request));
		assertTrue(refused.getMessage().contains("Listo para aprobar"), refused.getMessage());
		assertEquals(0, service.state(admin, ticketId).orderId);
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.C_Order WHERE AD_Client_ID=?", SALES));
	}
}
