package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.compiere.model.GridTab;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The project's callouts, run as the client runs them: a field of a record in a window tab changes. */
class CalloutsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void partnerPutsItsSalesDocumentTypeOnTheOrder() {
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "CO-" + System.nanoTime(), "Name", "Callout partner",
				"C_DocType_ID", 100, "C_DocTypePO", 101)).get_ID();
		GridTab order = Host.openTab("C_Order", 0);

		assertEquals("", Host.setField(order, "C_BPartner_ID", partner));
		assertEquals(100, order.getValue("C_DocTypeTarget_ID"));
	}

	/** EKCallout: home delivery brings the partner's delivery slot onto the sales order; pickup clears it. */
	@Test
	void homeDeliveryTakesThePartnersSlot() {
		int partner = Host.save("C_BPartner", 0, Map.of("Value", "CO-" + System.nanoTime(), "Name", "Callout partner",
				"AJC_ScheduleSlots_ID", 4711)).get_ID();
		GridTab order = Host.openTab("C_Order", 0);
		Host.setField(order, "C_BPartner_ID", partner);

		Host.setField(order, "DeliveryViaRule", "H");
		assertEquals(4711, order.getValue("AJC_ScheduleSlots_ID"));
		Host.setField(order, "DeliveryViaRule", "P");
		assertNull(order.getValue("AJC_ScheduleSlots_ID"));
	}

	/** EKCallout: an end product's attribute instance brings its lot and guarantee date onto the production line. */
	@Test
	void endProductTakesTheLotOfItsAttributeInstance() {
		int asi = insert("M_AttributeSetInstance", "Lot, GuaranteeDate", "L-9", Timestamp.valueOf("2026-06-30 00:00:00"));
		GridTab line = Host.openTab("M_ProductionLine", 0);
		Host.setField(line, "IsEndProduct", true);

		Host.setField(line, "M_AttributeSetInstance_ID", asi);

		assertEquals("L-9", line.getValue("Lot"));
		assertEquals(Timestamp.valueOf("2026-06-30 00:00:00"), line.getValue("GuaranteeDate"));
	}

	@Test
	void positiveProductionQuantityIsWarnedOnTheStatusLine() {
		GridTab line = Host.openTab("M_ProductionLine", 0);
		List<String> status = new ArrayList<>();
		line.addDataStatusListener(e -> status.add(e.getAD_Message()));

		Host.setField(line, "MovementQty", new BigDecimal("5"));

		assertEquals("Debe ser <0", status.getLast());
	}

	@Test
	void globalProviderFillsTheConnectionDefaultsAndAClientOneClearsThem() {
		int global = provider(0);
		int ofClient = provider(11);
		GridTab auth = Host.openTab("AJ_APIAuthentication", 0);

		assertEquals("", Host.setField(auth, "AJ_APIProvider_ID", global));
		assertEquals("https://api.example.test", auth.getValue("BaseURL"));
		assertEquals(45, auth.getValue("Timeout"));
		assertEquals("REST", auth.getValue("ConnectionType"));

		assertEquals("El proveedor de API seleccionado no es global o está inactivo",
				Host.setField(auth, "AJ_APIProvider_ID", ofClient));
		assertNull(auth.getValue("BaseURL"));
		assertNull(auth.getValue("Timeout"));
	}

	private static int provider(int clientId) {
		int id = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('AJ_APIProvider')");
		DB.executeUpdateEx("INSERT INTO AJ_APIProvider (AJ_APIProvider_ID, AD_Client_ID, Value, Name, ConnectionType, AuthType,"
				+ " DefaultBaseURL, DefaultAPIKeyName, DefaultAPIKeyLocation, DefaultContentType, DefaultTimeout)"
				+ " VALUES (?, ?, ?, ?, 'REST', 'APIKEY', 'https://api.example.test', 'X-Api-Key', 'HEADER', 'application/json', 45)",
				new Object[] { id, clientId, "CO" + id, "Provider " + id }, null);
		return id;
	}

	/** EKCallout: an order line's weight and volume follow its quantity; an adjustment adds to its net amount. */
	@Test
	void orderLineQuantityAndAdjustmentSetItsWeightAndNetAmount() {
		int product = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('M_Product')");
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID, AD_Client_ID, Value, Name, C_UOM_ID, ProductType, Weight, Volume)"
				+ " VALUES (?, 11, ?, 'Callout product', 100, 'I', 2.5, 0.1)", new Object[] { product, "CO" + product }, null);
		GridTab line = Host.openTab("C_OrderLine", 0);
		Host.setField(line, "M_Product_ID", product);

		Host.setField(line, "QtyEntered", new BigDecimal("3"));
		assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) line.getValue("Weight")));
		assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) line.getValue("Volume")));

		Host.setField(line, "LineNetAmt", new BigDecimal("100"));
		Host.setField(line, "AJ_AdjustmentAmt", new BigDecimal("2.345"));
		assertEquals(new BigDecimal("102.35"), line.getValue("LineNetAmt"));
	}

	/** EKCallout: an order or invoice line's attribute instance is written out in its description (serial, lot, attributes). */
	@Test
	void attributeInstanceIsDescribedOnTheOrderLine() {
		int set = insert("M_AttributeSet", "Name, IsSerNo, IsLot, IsGuaranteeDate, IsInstanceAttribute, MandatoryType", "Color set", "Y", "Y", "N", "Y", "N");
		int color = insert("M_Attribute", "Name, AttributeValueType, IsInstanceAttribute, IsMandatory", "Color", "S", "Y", "N");
		DB.executeUpdateEx("INSERT INTO M_AttributeUse (M_AttributeSet_ID, M_Attribute_ID, AD_Client_ID, SeqNo) VALUES (?, ?, 11, 10)",
				new Object[] { set, color }, null);
		int asi = insert("M_AttributeSetInstance", "M_AttributeSet_ID, SerNo, Lot", set, "S1", "L7");
		DB.executeUpdateEx("INSERT INTO M_AttributeInstance (M_AttributeSetInstance_ID, M_Attribute_ID, AD_Client_ID, Value) VALUES (?, ?, 11, 'Rojo')",
				new Object[] { asi, color }, null);
		GridTab line = Host.openTab("C_OrderLine", 0);

		Host.setField(line, "M_AttributeSetInstance_ID", asi);

		assertEquals("N°Serie:S1  |  Lote:L7  |  Color:Rojo  |  ", line.getValue("Description"));

		GridTab invoiceLine = Host.openTab("C_InvoiceLine", 0);
		Host.setField(invoiceLine, "Description", "Pintura | ASI:[Lote:old]");
		Host.setField(invoiceLine, "M_AttributeSetInstance_ID", asi);
		assertEquals("Pintura | ASI:[Lote:L7 | N°Serie:S1 | Color:Rojo]", invoiceLine.getValue("Description"));
	}

	private static int insert(String table, String columns, Object... values) {
		int id = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id(?)", table);
		Object[] params = new Object[values.length + 1];
		params[0] = id;
		System.arraycopy(values, 0, params, 1, values.length);
		DB.executeUpdateEx("INSERT INTO " + table + " (" + table + "_ID, AD_Client_ID, " + columns + ") VALUES (?, 11"
				+ ", ?".repeat(values.length) + ")", params, null);
		return id;
	}

	/** EKCallout: an item product is stocked; a new cash journal opens with its cash book's balance. */
	@Test
	void itemIsStockedAndCashJournalOpensWithTheBookBalance() {
		GridTab product = Host.openTab("M_Product", 0);
		Host.setField(product, "IsStocked", false);
		Host.setField(product, "ProductType", "I");
		assertEquals("Y", product.getValue("IsStocked"));

		int book = insert("C_CashBook", "Name, C_Currency_ID, BalanceAmount, IsDefault", "Caja callout", 228, new BigDecimal("5000"), "N");
		GridTab cash = Host.openTab("C_Cash", 0);
		Host.setField(cash, "C_CashBook_ID", book);
		assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) cash.getValue("BeginningBalance")));
	}

	/** EKCallout: a saved order marked ready for approval gets its processing date once. */
	@Test
	void readyForApprovalDatesTheSavedOrderOnce() {
		ModelsFixture.partner("CO-" + System.nanoTime());
		GridTab order = Host.openTab("C_Order", ModelsFixture.order(BigDecimal.ONE, BigDecimal.TEN));

		Host.setField(order, "IsReadyforApproval", true);
		Timestamp dated = (Timestamp) order.getValue("DateProcessed");
		Host.setField(order, "IsReadyforApproval", false);
		Host.setField(order, "IsReadyforApproval", true);

		assertEquals(dated, order.getValue("DateProcessed"));
		assertNotNull(dated);
	}

	/** EKCallout: a request's type follows its urgency and impact; its number previews its category's sequence. */
	@Test
	void requestTypeFollowsPriorityAndNumberFollowsCategory() {
		int type = DB.getSQLValueEx(null, "SELECT COALESCE(MIN(R_RequestType_ID), 0) FROM R_RequestType WHERE Name='P2 - Alto'");
		if (type <= 0) {
			type = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('R_RequestType')");
			DB.executeUpdateEx("INSERT INTO R_RequestType (R_RequestType_ID, AD_Client_ID, Name) VALUES (?, 11, 'P2 - Alto')",
					new Object[] { type }, null);
		}
		int sequence = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('AD_Sequence')");
		DB.executeUpdateEx("INSERT INTO AD_Sequence (AD_Sequence_ID, AD_Client_ID, Name, Prefix, CurrentNext, DecimalPattern,"
				+ " IsAutoSequence, IsTableID, IncrementNo, StartNo) VALUES (?, 11, ?, 'SOP-', 42, '0000', 'Y', 'N', 1, 1)",
				new Object[] { sequence, "Request " + sequence }, null);
		int category = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('R_Category')");
		DB.executeUpdateEx("INSERT INTO R_Category (R_Category_ID, AD_Client_ID, Name, AD_Sequence_ID) VALUES (?, 11, 'Soporte', ?)",
				new Object[] { category, sequence }, null);
		GridTab request = Host.openTab("R_Request", 0);

		Host.setField(request, "Priority", "M");
		Host.setField(request, "PriorityUser", "A");
		assertEquals(type, request.getValue("R_RequestType_ID"));

		Host.setField(request, "R_Category_ID", category);
		assertEquals("SOP-0042", request.getValue("DocumentNo"));
	}

	/** EKCallout: a card payment through a provider picks the bank account named after that provider. */
	@Test
	void cardPaymentTakesTheProvidersBankAccount() {
		DB.executeUpdateEx("UPDATE C_BankAccount SET IsDefault='N' WHERE AccountNo LIKE 'Transbank-%'", null);
		int bank = insert("C_Bank", "Name, RoutingNo, IsOwnBank", "Banco tarjetas", "002", "Y");
		int transbank = insert("C_BankAccount", "C_Bank_ID, C_Currency_ID, AccountNo, BankAccountType, IsDefault",
				bank, 228, "Transbank-" + bank, "C", "Y");
		GridTab payment = Host.openTab("C_Payment", 0);

		Host.setField(payment, "TenderType", "C");
		Host.setField(payment, "AJ_TenderTypeRef", "TR");

		assertEquals(transbank, payment.getValue("C_BankAccount_ID"));
	}

	/** EKCallout: a percentage on an invoice line sets its quantities to that share of the entered quantity. */
	@Test
	void percentageSetsTheInvoiceLineQuantities() {
		ModelsFixture.load();
		GridTab line = Host.openTab("C_InvoiceLine", 0);
		Host.setField(line, "M_Product_ID", ModelsFixture.product);
		Host.setField(line, "QtyEntered", new BigDecimal("40"));

		Host.setField(line, "aj_percentagefrom", new BigDecimal("25"));

		assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) line.getValue("QtyEntered")));
		assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) line.getValue("QtyInvoiced")));
		assertEquals("El porcentaje no puede ser negativo.", Host.setField(line, "aj_percentagefrom", new BigDecimal("-5")));
	}

	/** EKCallout: the accounting date follows the document date (purchase invoice, payment) and back (sales invoice). */
	@Test
	void accountingDateFollowsTheDocumentDate() {
		Timestamp day = Timestamp.valueOf("2025-03-10 00:00:00");
		GridTab invoice = Host.openTab("C_Invoice", 0);
		Host.setField(invoice, "IsSOTrx", false);
		Host.setField(invoice, "DateInvoiced", day);
		assertEquals(day, invoice.getValue("DateAcct"));

		Host.setField(invoice, "IsSOTrx", true);
		Host.setField(invoice, "DateAcct", Timestamp.valueOf("2025-03-12 00:00:00"));
		assertEquals(Timestamp.valueOf("2025-03-12 00:00:00"), invoice.getValue("DateInvoiced"));

		GridTab payment = Host.openTab("C_Payment", 0);
		Host.setField(payment, "DateTrx", day);
		assertEquals(day, payment.getValue("DateAcct"));
	}
}
