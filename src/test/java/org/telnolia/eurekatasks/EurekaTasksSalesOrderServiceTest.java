/*
 * Checks the sales-order service against the Norvale sales client. For a finished ticket, options
 * returns the six choice lists in a fixed order, and create produces a completed order in that
 * client that state later reports. salesClient() resolves the lowest id of each master record in
 * the sales client and creates the RUT customer and its location only if they are missing.
 * finishedTicket() opens a ticket through the tasks service and forces it to FINISHED directly in
 * the database.
 */
package org.telnolia.eurekatasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;

import standin.Host;

/**
 * The sales client 1000057 the service is pinned to (Norvale, shipped in tasks.sql with its sales role of
 * user 100, order type, price list, tax and charge), and its customer whose Value is the RUT of client
 * 11's organization.
 */
class EurekaTasksSalesOrderServiceTest {

	/**
	 * Client id bound as the only parameter of every id() query.
	 */
	private static final int SALES = 1000057;
	private static int org, warehouse, priceList, charge, partner;

	private static int id(String sql) {
		return DB.getSQLValueEx(null, sql, SALES);
	}

	@BeforeAll
	static void salesClient() {
		Host.start();
		// Organization 11 gets the RUT in its dotted form; the customer's Value below is the same
		// RUT without dots or hyphen.
		Host.save("AD_Org", 11, Map.of("EK_Value", "76.543.210-K"));
		// MIN picks the lowest id, so these values match the first entry of the service's option
		// lists; the price list assertion relies on that.
		org = id("SELECT MIN(AD_Org_ID) FROM adempiere.AD_Org WHERE AD_Client_ID=?");
		warehouse = id("SELECT MIN(M_Warehouse_ID) FROM adempiere.M_Warehouse WHERE AD_Client_ID=?");
		priceList = id("SELECT MIN(M_PriceList_ID) FROM adempiere.M_PriceList WHERE AD_Client_ID=?");
		charge = id("SELECT MIN(C_Charge_ID) FROM adempiere.C_Charge WHERE AD_Client_ID=?");
		// COALESCE returns 0 when the customer is missing, so it is created on the first run and
		// reused on later ones.
		partner = id("SELECT COALESCE(MIN(C_BPartner_ID),0) FROM adempiere.C_BPartner WHERE AD_Client_ID=? AND Value='76543210K'");
		if (partner <= 0) {
			partner = Host.save("C_BPartner", 0, Map.of("AD_Client_ID", SALES, "AD_Org_ID", 0, "Value", "76543210K", "Name",
					"Acme Cliente", "IsCustomer", true, "C_BP_Group_ID",
					id("SELECT MIN(C_BP_Group_ID) FROM adempiere.C_BP_Group WHERE AD_Client_ID=?"))).get_ID();
			// The location is created only together with a new customer.
			Host.save("C_BPartner_Location", 0, Map.of("AD_Client_ID", SALES, "AD_Org_ID", 0, "C_BPartner_ID", partner,
					"Name", "Casa matriz", "C_Location_ID", 100, "IsShipTo", true, "IsBillTo", true));
		}
	}

	private static int finishedTicket(Principal admin) {
		EurekaTasksDtos.TicketRequest ticket = new EurekaTasksDtos.TicketRequest();
		ticket.boardId = DB.getSQLValue(null, "SELECT EKT_Board_ID FROM adempiere.EKT_Board WHERE Value='CLIENT'");
		ticket.sourceClientId = 11;
		ticket.title = "Visita técnica";
		ticket.description = "Revisión del servidor";
		int ticketId = new EurekaTasksService().createTicket(admin, ticket).id;
		// The state is forced directly in the database, bypassing the service.
		DB.executeUpdateEx("UPDATE adempiere.EKT_Ticket SET ResolutionState='FINISHED' WHERE EKT_Ticket_ID=?", new Object[] { ticketId }, null);
		return ticketId;
	}

	@Test
	void aFinishedTaskOffersTheSalesClientsChoices() {
		Principal admin = EurekaTasksTestData.admin();
		Map<String, List<Map<String, Object>>> options = new EurekaTasksSalesOrderService().options(admin, finishedTicket(admin));
		// List.copyOf keeps the map's iteration order, so the keys must come back in exactly this
		// order.
		assertEquals(List.of("partners", "organizations", "warehouses", "pricelists", "products", "charges"), List.copyOf(options.keySet()));
		assertEquals(priceList, ((Number) options.get("pricelists").get(0).get("id")).intValue());
	}

	@Test
	void aFinishedTaskBecomesACompletedSalesOrderInTheSalesClient() {
		Principal admin = EurekaTasksTestData.admin();
		int ticketId = finishedTicket(admin);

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
		EurekaTasksSalesOrderService.Result order = service.create(admin, ticketId, request);
		// state() must report the order that create() returned for the same ticket.
		assertEquals(order.orderId, service.state(admin, ticketId).orderId);
		// The AD_Client_ID filter checks that the order was made in the sales client and not in
		// client 11.
		assertEquals("CO", DB.getSQLValueString(null, "SELECT DocStatus FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?",
				order.orderId, SALES));
	}
}
