/*
 * Drives IlwaCommercialDocuments and related services through complete chat flows, using sales
 * data that customerAndProduct and order create for each test. Every state change follows the same
 * sequence: read a DocumentView, build a request from its updated time and documentHash, get an
 * approval under a new UUID, then execute with that approval. The transition helper wraps this
 * sequence for status changes. A view becomes stale after a change, so tests read it again before
 * the next step. Other tests cover a draft created once per key, field edits, revision catalogs,
 * supervisor PIN checks, product creation and lot choices.
 */
package org.telnolia.ai.ilwa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.compiere.model.MOrder;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.ai.AssistantTestData;

import standin.Host;

class IlwaCommercialDocumentsTest {

	/**
	 * Start of validity for the taxes and price list versions that the helpers create.
	 */
	private static final Timestamp SINCE = Timestamp.valueOf("2020-01-01 00:00:00");

	@BeforeAll
	static void host() {
		Host.start();
		AssistantTestData.companyConfigured(11);
	}

	@Test
	void salesOrderIsViewedPreviewedPreparedAndCompletedFromChat() {
		int orderId = order(customerAndProduct("D1"));
		// order adds exactly one line, so the view shows one.
		IlwaCommercialDocuments.DocumentView view = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		assertEquals(1, view.lines.size());
		// Preparing passes no preview, and the status comes back as IP.
		IlwaCommercialDocuments.Result prepared = transition(view, IlwaCommercialDocuments.Transition.PREPARE, null);
		assertEquals("IP", prepared.status);

		// The view is read again because preparing changed updated and documentHash, and the next
		// request must carry the new values.
		view = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		// The completion request carries this preview's key and SHA-256.
		IlwaCommercialDocuments.Preview preview = IlwaCommercialDocuments.preview(Env.getCtx(), IlwaCommercialDocuments.Kind.ORDER, orderId);
		assertTrue(preview.file.length() > 0);
		IlwaCommercialDocuments.Result completed = transition(view, IlwaCommercialDocuments.Transition.COMPLETE, preview);
		assertEquals("CO", completed.status);
		// A fresh MOrder checks that the status was stored and not only reported.
		assertEquals("CO", new MOrder(Env.getCtx(), orderId, null).getDocStatus());
	}

	@Test
	void salesDraftFromChatIsCreatedOnceForItsKey() {
		int[] sale = customerAndProduct("D2");
		// Arguments are positional: sale[1] fills two location slots, and the single line is 2
		// units at 800.
		IlwaSalesOrderService.Request request = new IlwaSalesOrderService.Request(Host.AD_CLIENT_ID, sale[0], sale[1], sale[1],
				100, Host.AD_ORG_ID, 100, 100, null, new Timestamp(System.currentTimeMillis()),
				List.of(new IlwaSalesOrderService.Line(sale[2], 100, new BigDecimal("2"), new BigDecimal("800"), false, false)));
		UUID key = UUID.randomUUID();
		// The first create under the key makes a draft with status DR.
		IlwaSalesDocuments.Receipt draft = IlwaSalesDocuments.create(Env.getCtx(), key, request);
		assertEquals("DR", draft.status);
		assertFalse(draft.replayed);
		// The same key and request again set replayed and return the same orderId.
		IlwaSalesDocuments.Receipt replay = IlwaSalesDocuments.create(Env.getCtx(), key, request);
		assertTrue(replay.replayed);
		assertEquals(draft.orderId, replay.orderId);
	}

	@Test
	void deliveryAndItsInvoiceAreMadeFromChatAndTheDeliveryDteEndsAtTheLicenceRefusal() {
		int orderId = order(customerAndProduct("D3"));
		IlwaCommercialDocuments.DocumentView order = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		// The order is completed with its own preview before a delivery is made from it.
		transition(order, IlwaCommercialDocuments.Transition.COMPLETE,
				IlwaCommercialDocuments.preview(Env.getCtx(), IlwaCommercialDocuments.Kind.ORDER, orderId));
		// Read again so that the delivery request carries the completed order's hash and updated
		// time.
		order = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		IlwaCommercialDocuments.DeliveryRequest deliveryRequest = new IlwaCommercialDocuments.DeliveryRequest(orderId, 100, 1,
				new BigDecimal("100"), order.documentHash, order.updated, order.updated);
		// approveDelivery and createDelivery receive the same request object, so the created
		// delivery matches what was approved.
		int deliveryId = IlwaCommercialDocuments.createDelivery(Env.getCtx(),
				IlwaCommercialDocuments.approveDelivery(Env.getCtx(), UUID.randomUUID(), deliveryRequest), deliveryRequest).documentId;
		IlwaCommercialDocuments.DocumentView delivery = IlwaCommercialDocuments.viewDocument(Env.getCtx(),
				IlwaCommercialDocuments.Kind.DELIVERY, deliveryId);
		// The delivery is completed with a preview of its own, made with Kind.DELIVERY.
		assertEquals("CO", transition(delivery, IlwaCommercialDocuments.Transition.COMPLETE, IlwaCommercialDocuments.preview(
				Env.getCtx(), IlwaCommercialDocuments.Kind.DELIVERY, deliveryId)).status);

		// Read again after completion so that the invoice request and the external approval use
		// the completed delivery's hash and time.
		delivery = IlwaCommercialDocuments.viewDocument(Env.getCtx(), IlwaCommercialDocuments.Kind.DELIVERY, deliveryId);
		IlwaCommercialDocuments.InvoiceRequest invoiceRequest = new IlwaCommercialDocuments.InvoiceRequest(
				IlwaCommercialDocuments.InvoiceSource.DELIVERY, deliveryId, 1, delivery.documentHash, delivery.updated, delivery.updated);
		int invoiceId = IlwaCommercialDocuments.createInvoice(Env.getCtx(),
				IlwaCommercialDocuments.approveInvoice(Env.getCtx(), UUID.randomUUID(), invoiceRequest), invoiceRequest).documentId;
		// The invoice is built from the delivery through InvoiceSource.DELIVERY and shows its one
		// line.
		assertEquals(1, IlwaCommercialDocuments.viewDocument(Env.getCtx(), IlwaCommercialDocuments.Kind.INVOICE, invoiceId).lines.size());

		// The external action on the delivery is approved, then dispatched with the same
		// arguments.
		IlwaCommercialApprovals.Approval approval = IlwaCommercialDocuments.approveExternal(Env.getCtx(), UUID.randomUUID(),
				IlwaCommercialDocuments.Kind.DELIVERY, deliveryId, 1, delivery.updated, delivery.documentHash, false);
		IlwaCommercialExternalActions.Result dte = IlwaCommercialDocuments.dispatchExternal(Env.getCtx(), approval,
				IlwaCommercialDocuments.Kind.DELIVERY, deliveryId, 1, delivery.updated, delivery.documentHash, false);
		// The dispatch returns a result in state UNCERTAIN instead of throwing, and keeps the
		// failure text in lastError.
		assertEquals("UNCERTAIN", dte.state);
		// the first use of a DTE binding fails its initialiser; later uses cannot initialise the class
		assertTrue(dte.lastError.contains("ExceptionInInitializerError")
				|| dte.lastError.contains("Could not initialize class TelraNia."), dte.lastError);
	}

	@Test
	void aUsersRecordAndPartnerAreEditedFieldByFieldFromChat() {
		// A user linked to a new partner lets one proposal change both records.
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "ILWA-F1", "Name", "Cliente Campos", "IsCustomer", true)).get_ID();
		int user = Host.save("AD_User", 0, Map.of("Name", "Contacto Campos", "C_BPartner_ID", partner)).get_ID();
		// The partner's field catalog must list Name2, the column the proposal below edits.
		IlwaRecordFields.Catalog catalog = IlwaRecordFields.catalog(Env.getCtx(), IlwaRecordFields.Entity.PARTNER, partner, 123, 220);
		assertTrue(catalog.fields.stream().anyMatch(field -> "Name2".equals(field.column)));
		// One preview made from the user holds a USER change and a PARTNER change, which gives two
		// revisions.
		IlwaRecordFields.Proposal proposal = IlwaRecordFields.preview(Env.getCtx(), user, List.of(
				new IlwaRecordFields.Change(IlwaRecordFields.Entity.USER, "Title", "Jefa de compras", 108, 118),
				new IlwaRecordFields.Change(IlwaRecordFields.Entity.PARTNER, "Name2", "Campos SpA", 123, 220)));
		assertEquals(2, proposal.revisions.size());
		IlwaRecordFields.confirm(Env.getCtx(), proposal);
		// confirm writes both changes; the join on C_BPartner_ID reads them back in a single
		// query.
		assertEquals("Jefa de compras|Campos SpA", DB.getSQLValueStringEx(null, "SELECT u.Title||'|'||b.Name2 FROM adempiere.AD_User u "
				+ "JOIN adempiere.C_BPartner b ON b.C_BPartner_ID=u.C_BPartner_ID WHERE u.AD_User_ID=?", user));
	}

	@Test
	void anOrderRevisionOffersTheDiscountProductsAndPointsOfSale() {
		int[] sale = customerAndProduct("D4");
		int orderId = order(sale);
		// The order's product is renamed to "Descuento D4" and made ProductType S, and the catalog
		// for "D4" must then list exactly one discount product.
		DB.executeUpdateEx("UPDATE adempiere.M_Product SET Name='Descuento D4',ProductType='S' WHERE M_Product_ID=?",
				new Object[] {sale[2]}, null);
		// A POS on price list 100 whose ID must appear among the catalog's points of sale.
		int pos = Host.save("C_POS", 0, Map.of("Name", "Caja Ilwa", "M_PriceList_ID", 100, "M_Warehouse_ID", 100,
				"SalesRep_ID", Host.AD_USER_ID, "PINEntryTimeout", 30)).get_ID();
		IlwaCommercialOrderRevision.Catalog catalog = IlwaCommercialOrderRevision.catalog(Env.getCtx(), orderId, "D4");
		assertEquals(1, catalog.discountProducts.size());
		assertTrue(catalog.pointsOfSale.stream().anyMatch(choice -> choice.posId == pos));
	}

	@Test
	void aDiscountIsAuthorizedByTheSupervisorPinNotByThePinEntryTimeout() {
		int orderId = order(customerAndProduct("D6"));
		// pinTerminal returns a POS with PINEntryTimeout 30 whose sales rep has a supervisor with
		// UserPIN 4821.
		int pos = pinTerminal("D6");
		IlwaCommercialDocuments.DocumentView view = IlwaCommercialDocuments.viewOrder(Env.getCtx(), orderId);
		IlwaCommercialDocuments.LineView line = view.lines.get(0);
		// One LineChange on the order's only line, tied to the view's updated time and hash.
		IlwaCommercialOrderRevision.Request request = new IlwaCommercialOrderRevision.Request(orderId, 1, pos, view.updated,
				view.documentHash, List.of(new IlwaCommercialOrderRevision.LineChange(line.sourceLineId, line.productId,
						line.uomId, new BigDecimal("3"), new BigDecimal("720"), new BigDecimal("10"), false, "10%")));
		// Passing 30, the terminal's PINEntryTimeout value, as the PIN is refused with
		// SecurityException.
		assertThrows(SecurityException.class,
				() -> IlwaCommercialDocuments.approveOrderRevision(Env.getCtx(), UUID.randomUUID(), request, "30"));
		// The supervisor's PIN 4821 passes; the check here is that the call returns without an
		// exception.
		IlwaCommercialDocuments.approveOrderRevision(Env.getCtx(), UUID.randomUUID(), request, "4821");
	}

	@Test
	void aProductIsCreatedFromChat() {
		int taxCategory = Host.save("C_TaxCategory", 0, Map.of("Name", "IVA Maestros", "IsDefault", false)).get_ID();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "ILWA-M1", "Name", "Maestros Ilwa")).get_ID();
		// The request is built once and passed to both approveProduct and createProduct.
		IlwaCommercialMasters.ProductRequest request = new IlwaCommercialMasters.ProductRequest(Host.AD_ORG_ID, "PERNO-ILWA",
				"Perno Ilwa", null, 100, category, taxCategory, false, 1);
		IlwaCommercialMasters.Result created = IlwaCommercialMasters.createProduct(Env.getCtx(),
				IlwaCommercialMasters.approveProduct(Env.getCtx(), UUID.randomUUID(), request), request);
		// The result's recordId is the new M_Product_ID, used here to read the stored name.
		assertEquals("Perno Ilwa", DB.getSQLValueStringEx(null, "SELECT Name FROM adempiere.M_Product WHERE M_Product_ID=?",
				created.recordId));
	}

	@Test
	void theLotsOfAProductInTheWarehouseAreOfferedForAnOrderLine() {
		// An attribute set with lots only and instance attributes, so that each instance can carry
		// a Lot.
		int set = Host.save("M_AttributeSet", 0, Map.of("Name", "Lotes Ilwa", "IsLot", true, "IsSerNo", false,
				"IsGuaranteeDate", false, "IsInstanceAttribute", true, "MandatoryType", "N")).get_ID();
		int[] sale = customerAndProduct("D5");
		// The set is attached to the product with SQL after customerAndProduct has created the
		// product.
		DB.executeUpdateEx("UPDATE adempiere.M_Product SET M_AttributeSet_ID=? WHERE M_Product_ID=?", new Object[] {set, sale[2]}, null);
		int lot = Host.save("M_AttributeSetInstance", 0, Map.of("M_AttributeSet_ID", set, "Lot", "L-0425")).get_ID();
		// 10 units of the lot on hand at locator 100, with nothing reserved or ordered.
		DB.executeUpdateEx("INSERT INTO adempiere.M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,QtyOnHand,QtyReserved,QtyOrdered) VALUES (?,?,?,100,?,?,10,0,0)", new Object[] {
				DB.getNextID(Host.AD_CLIENT_ID, "M_Storage", null), Host.AD_CLIENT_ID, Host.AD_ORG_ID, sale[2], lot}, null);
		// Asks for lot choices for an ORDER line of the product for 4 units; the lot holding 10
		// must be the single choice.
		List<IlwaOperations.LotChoice> lots = IlwaOperations.lotChoices(Env.getCtx(), new IlwaOperations.Context(IlwaOperations.ORDER,
				"Nota de venta", 0, 0, sale[2], 100, 100, new BigDecimal("4"), null, null, null, Map.of()));
		assertEquals(1, lots.size());
		assertEquals(lot, lots.get(0).attributeSetInstanceId);
	}

	/** A taxed product priced 800, and a customer with its location: {partner, location, product}. */
	static int[] customerAndProduct(String key) {
		// Each key gets its own tax category, tax, category, product, price list version and
		// partner, so Values never collide between tests.
		int taxCategory = Host.save("C_TaxCategory", 0, Map.of("Name", "IVA " + key, "IsDefault", false)).get_ID();
		Host.save("C_Tax", 0, Map.of("Name", "IVA 19 " + key, "C_TaxCategory_ID", taxCategory, "Rate", new BigDecimal("19"),
				"ValidFrom", SINCE, "SOPOType", "B", "IsDefault", true));
		// Caches are cleared so the new tax is seen even if taxes were cached earlier in the run.
		CacheMgt.get().reset();
		int category = Host.save("M_Product_Category", 0, Map.of("Value", "ILWA-" + key, "Name", "Documentos " + key)).get_ID();
		int product = Host.save("M_Product", 0, Map.of("Value", "TUERCA-" + key, "Name", "Tuerca " + key,
				"M_Product_Category_ID", category, "C_TaxCategory_ID", taxCategory, "C_UOM_ID", 100, "ProductType", "I",
				"IsSold", true, "IsStocked", false)).get_ID();
		// A new version of price list 100 carries the 800 price with limit 500.
		int version = Host.save("M_PriceList_Version", 0, Map.of("M_PriceList_ID", 100, "Name", "Documentos " + key,
				"ValidFrom", SINCE)).get_ID();
		Host.save("M_ProductPrice", 0, Map.of("M_PriceList_Version_ID", version, "M_Product_ID", product,
				"PriceList", new BigDecimal("800"), "PriceStd", new BigDecimal("800"), "PriceLimit", new BigDecimal("500")));
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "ILWA-" + key, "Name", "Cliente " + key, "IsCustomer", true)).get_ID();
		int location = DB.getNextID(Host.AD_CLIENT_ID, "C_Location", null);
		DB.executeUpdateEx("INSERT INTO adempiere.C_Location (C_Location_ID,AD_Client_ID,AD_Org_ID,C_Country_ID,City,Address1) "
				+ "VALUES (?,?,0,152,'Santiago','Alameda 200')", new Object[] {location, Host.AD_CLIENT_ID}, null);
		int partnerLocation = Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", partner, "C_Location_ID", location,
				"Name", "Casa matriz", "IsShipTo", true, "IsBillTo", true)).get_ID();
		return new int[] {partner, partnerLocation, product};
	}

	/** A terminal with PINEntryTimeout 30 whose sales rep's supervisor has the UserPIN 4821: its C_POS_ID. */
	static int pinTerminal(String key) {
		// The supervisor holds the PIN, and the cashier points to the supervisor and becomes the
		// POS sales rep.
		int supervisor = Host.save("AD_User", 0, Map.of("Name", "Supervisora " + key, "UserPIN", "4821")).get_ID();
		int cashier = Host.save("AD_User", 0, Map.of("Name", "Cajero " + key, "Supervisor_ID", supervisor)).get_ID();
		return Host.save("C_POS", 0, Map.of("Name", "Caja " + key, "M_PriceList_ID", 100, "M_Warehouse_ID", 100,
				"SalesRep_ID", cashier, "PINEntryTimeout", 30)).get_ID();
	}

	/** A sales order of 3 of the product for the customer. */
	private static int order(int[] sale) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int orderId = Host.save("C_Order", 0, Map.of("C_DocTypeTarget_ID", 100, "C_DocType_ID", 100, "IsSOTrx", true,
				"C_BPartner_ID", sale[0], "C_BPartner_Location_ID", sale[1], "M_Warehouse_ID", 100,
				"M_PriceList_ID", 100, "DateOrdered", now, "DatePromised", now, "IsReadyforApproval", true)).get_ID();
		// One line of 3 units at 800, matching the product's price.
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", orderId, "M_Product_ID", sale[2], "C_UOM_ID", 100,
				"QtyEntered", new BigDecimal("3"), "QtyOrdered", new BigDecimal("3"), "PriceEntered", new BigDecimal("800"),
				"PriceActual", new BigDecimal("800"), "PriceList", new BigDecimal("800")));
		return orderId;
	}

	private static IlwaCommercialDocuments.Result transition(IlwaCommercialDocuments.DocumentView view,
			IlwaCommercialDocuments.Transition transition, IlwaCommercialDocuments.Preview preview) {
		// Revision is fixed at 1; the preview fields stay null when no preview is given, as for
		// PREPARE.
		IlwaCommercialDocuments.TransitionRequest request = new IlwaCommercialDocuments.TransitionRequest(view.kind, transition,
				view.id, 1, view.updated, view.documentHash, preview == null ? null : preview.previewKey,
				preview == null ? null : preview.sha256);
		// A new random key each time gives a fresh approval rather than a replay of an earlier
		// one.
		IlwaCommercialApprovals.Approval approval = IlwaCommercialDocuments.approveTransition(Env.getCtx(), UUID.randomUUID(), request);
		// executeTransition receives the same request that the approval was granted for.
		return IlwaCommercialDocuments.executeTransition(Env.getCtx(), approval, request);
	}
}
