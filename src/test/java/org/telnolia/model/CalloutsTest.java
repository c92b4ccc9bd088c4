/*
 * Tests the project's callouts by opening a window tab with Host.openTab, setting one field with
 * Host.setField, and reading what the callout wrote back into the tab or the database. setField
 * returns the callout's message: the tests treat an empty string as success and any other text as
 * the refusal or warning shown to the user. Rows the callouts read are written straight to the
 * database, mostly through insert, which gives each row the next id and client 11. provider and
 * journalPostedInMarch build the API providers and posted journals that pairs of tests share.
 * System configuration values are set through SQL, followed by a cache reset so the callouts read
 * the new value.
 */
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
import org.compiere.model.MSysConfig;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The project's callouts, run as the client runs them: a field of a record in a window tab changes. */
class CalloutsTest {

	@BeforeAll
	static void host() {
		// Runs once before any test here, so the tabs and database calls below have a running
		// host.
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
		// The partner is chosen before the delivery rule, so slot 4711 is available when "H" is
		// set; switching to "P" must then empty the field.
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
		// The warning arrives as a data status event, not as setField's return value, so a
		// listener collects the message keys and the last one is checked.
		line.addDataStatusListener(e -> status.add(e.getAD_Message()));

		Host.setField(line, "MovementQty", new BigDecimal("5"));

		assertEquals("Debe ser <0", status.getLast());
	}

	@Test
	void globalProviderFillsTheConnectionDefaultsAndAClientOneClearsThem() {
		// Provider 0 belongs to client 0 and counts as global; the one for client 11 is refused
		// with the message below, and choosing it empties the BaseURL and Timeout the global one
		// had filled.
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
		// Inserts a provider for the given client with fixed REST/APIKEY defaults; Value and Name
		// include the new id, so each call gives a distinct row.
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

		// Quantity 3 of a product weighing 2.5 with volume 0.1 must give 7.5 and 0.3; compareTo
		// ignores scale, so 7.50 would pass as well.
		Host.setField(line, "QtyEntered", new BigDecimal("3"));
		assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) line.getValue("Weight")));
		assertEquals(0, new BigDecimal("0.3").compareTo((BigDecimal) line.getValue("Volume")));

		Host.setField(line, "LineNetAmt", new BigDecimal("100"));
		Host.setField(line, "AJ_AdjustmentAmt", new BigDecimal("2.345"));
		// 100 plus the adjustment 2.345 is 102.345; the exact match with 102.35 requires a scale
		// of two with the final 5 rounded up.
		assertEquals(new BigDecimal("102.35"), line.getValue("LineNetAmt"));
	}

	/** EKCallout: a second adjustment on the line replaces the first one in its net amount. */
	@Test
	void secondAdjustmentReplacesTheFirst() {
		GridTab line = Host.openTab("C_OrderLine", 0);
		Host.setField(line, "LineNetAmt", new BigDecimal("100"));
		Host.setField(line, "AJ_AdjustmentAmt", new BigDecimal("2.345"));
		Host.setField(line, "AJ_AdjustmentAmt", new BigDecimal("5"));
		// 105.00 is 100 plus only the latest adjustment of 5, not 107.345, so the earlier 2.345 no
		// longer counts in the amount.
		assertEquals(new BigDecimal("105.00"), line.getValue("LineNetAmt"));
	}

	/** EKCallout: an order or invoice line's attribute instance is written out in its description (serial, lot, attributes). */
	@Test
	void attributeInstanceIsDescribedOnTheOrderLine() {
		// A set with serial and lot switched on and one instance attribute, Color, whose instance
		// value Rojo must follow serial and lot in the description.
		int set = insert("M_AttributeSet", "Name, IsSerNo, IsLot, IsGuaranteeDate, IsInstanceAttribute, MandatoryType", "Color set", "Y", "Y", "N", "Y", "N");
		int color = insert("M_Attribute", "Name, AttributeValueType, IsInstanceAttribute, IsMandatory", "Color", "S", "Y", "N");
		DB.executeUpdateEx("INSERT INTO M_AttributeUse (M_AttributeSet_ID, M_Attribute_ID, AD_Client_ID, SeqNo) VALUES (?, ?, 11, 10)",
				new Object[] { set, color }, null);
		int asi = insert("M_AttributeSetInstance", "M_AttributeSet_ID, SerNo, Lot", set, "S1", "L7");
		DB.executeUpdateEx("INSERT INTO M_AttributeInstance (M_AttributeSetInstance_ID, M_Attribute_ID, AD_Client_ID, Value) VALUES (?, ?, 11, 'Rojo')",
				new Object[] { asi, color }, null);
		GridTab line = Host.openTab("C_OrderLine", 0);

		Host.setField(line, "M_AttributeSetInstance_ID", asi);

		// With no prior description, the order line lists serial, lot and each attribute, each
		// followed by two spaces, a bar and two spaces, including after the last one.
		assertEquals("N°Serie:S1  |  Lote:L7  |  Color:Rojo  |  ", line.getValue("Description"));

		GridTab invoiceLine = Host.openTab("C_InvoiceLine", 0);
		// When the invoice line already holds an "ASI:[...]" part, only that part is replaced:
		// lot, serial and attributes joined by single-spaced bars, with the text before it kept.
		Host.setField(invoiceLine, "Description", "Pintura | ASI:[Lote:old]");
		Host.setField(invoiceLine, "M_AttributeSetInstance_ID", asi);
		assertEquals("Pintura | ASI:[Lote:L7 | N°Serie:S1 | Color:Rojo]", invoiceLine.getValue("Description"));
	}

	/**
	 * Inserts a row with the next ad_next_id value and AD_Client_ID 11, then the given columns,
	 * and returns the id. The key column is always named table + "_ID". columns must name exactly
	 * values.length columns, because one ", ?" is added per value: three values give VALUES (?,
	 * 11, ?, ?, ?), with the id as the first parameter.
	 */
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
		// Making the product an item stocks it, even though IsStocked was cleared just before.
		assertEquals("Y", product.getValue("IsStocked"));

		int book = insert("C_CashBook", "Name, C_Currency_ID, EndingBalance, IsDefault", "Caja callout", 228, new BigDecimal("5000"), "N");
		GridTab cash = Host.openTab("C_Cash", 0);
		Host.setField(cash, "C_CashBook_ID", book);
		// The cash book's EndingBalance of 5000 must become the new journal's BeginningBalance.
		assertEquals(0, new BigDecimal("5000").compareTo((BigDecimal) cash.getValue("BeginningBalance")));
	}

	/** EKCallout: a saved order marked ready for approval gets its processing date once. */
	@Test
	void readyForApprovalDatesTheSavedOrderOnce() {
		ModelsFixture.partner("CO-" + System.nanoTime());
		// A saved order is opened because the rule applies to saved orders; the date set on the
		// first check must survive an uncheck and a recheck.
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
		// Reuses the request type named 'P2 - Alto' if one exists and creates it otherwise, so
		// repeated runs add no copies; Priority M with PriorityUser A must then select it.
		int type = DB.getSQLValueEx(null, "SELECT COALESCE(MIN(R_RequestType_ID), 0) FROM R_RequestType WHERE Name='P2 - Alto'");
		if (type <= 0) {
			type = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('R_RequestType')");
			DB.executeUpdateEx("INSERT INTO R_RequestType (R_RequestType_ID, AD_Client_ID, Name) VALUES (?, 11, 'P2 - Alto')",
					new Object[] { type }, null);
		}
		int sequence = DB.getSQLValueEx(null, "SELECT adempiere.ad_next_id('AD_Sequence')");
		// Prefix SOP-, next number 42 and pattern 0000 make the category's number read SOP-0042.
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
		// Clears the default flag on earlier accounts with this AccountNo prefix, so the account
		// inserted next is the only default one and the expected id is unambiguous.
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

		// 25 percent of the entered 40 is 10, written into both QtyEntered and QtyInvoiced; a
		// negative percentage returns the message instead.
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
		// On a purchase invoice the invoice date is copied to the accounting date. On a sales
		// invoice the direction reverses, from accounting date to invoice date. A payment copies
		// its transaction date to its accounting date.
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

	/** EKCallout: checking MustBeStocked on a batch checks it on all its productions; unchecking clears one. */
	@Test
	void batchMustBeStockedReachesItsProductions() {
		ModelsFixture.load();
		// A draft batch with two draft productions, none of them marked. Checking the batch must
		// mark both (count 2); unchecking it must leave one marked (count 1).
		int batch = insert("M_ProductionBatch", "AD_Org_ID, DocumentNo, DocStatus, MovementDate, MustBeStocked", 11, "PB-CO", "DR",
				Timestamp.valueOf("2025-03-10 00:00:00"), "N");
		for (int i = 0; i < 2; i++)
			insert("M_Production", "AD_Org_ID, DocumentNo, DocStatus, DocAction, Processed, M_Product_ID, ProductionQty, M_Locator_ID,"
					+ " MovementDate, IsCreated, M_ProductionBatch_ID, MustBeStocked", 11, "PR-CO" + i, "DR", "CO", "N",
					ModelsFixture.product, BigDecimal.ONE, 100, Timestamp.valueOf("2025-03-10 00:00:00"), "N", batch, "N");
		String stocked = "SELECT COUNT(*) FROM M_Production WHERE M_ProductionBatch_ID=? AND MustBeStocked='Y'";
		GridTab tab = Host.openTab("M_ProductionBatch", batch);

		Host.setField(tab, "MustBeStocked", true);
		assertEquals(2, DB.getSQLValueEx(null, stocked, batch));
		Host.setField(tab, "MustBeStocked", false);
		assertEquals(1, DB.getSQLValueEx(null, stocked, batch));
	}

	/** EKCallout: an end product's lot and guarantee date find its stocked attribute instance; a wrong date names the right one. */
	@Test
	void lotAndGuaranteeDateFindTheStockedInstance() {
		ModelsFixture.load();
		int asi = insert("M_AttributeSetInstance", "Lot, GuaranteeDate", "LG-" + System.nanoTime(), Timestamp.valueOf("2026-08-31 00:00:00"));
		// The stored lot is read back and then entered in lower case with spaces around it, so the
		// lookup must ignore case and surrounding blanks. The five units on hand at locator 100
		// make this a stocked instance.
		String lot = DB.getSQLValueStringEx(null, "SELECT Lot FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?", asi);
		insert("M_Storage", "AD_Org_ID, M_Product_ID, M_Locator_ID, M_AttributeSetInstance_ID, QtyOnHand, QtyReserved, QtyOrdered", 11,
				ModelsFixture.product, 100, asi, new BigDecimal("5"), BigDecimal.ZERO, BigDecimal.ZERO);
		GridTab line = Host.openTab("M_ProductionLine", 0);
		Host.setField(line, "IsEndProduct", true);
		Host.setField(line, "M_Product_ID", ModelsFixture.product);

		Host.setField(line, "Lot", " " + lot.toLowerCase() + " ");
		Host.setField(line, "GuaranteeDate", Timestamp.valueOf("2026-08-31 00:00:00"));
		assertEquals(asi, line.getValue("M_AttributeSetInstance_ID"));
		assertEquals(asi, line.getValue("AJ_AttributeSetInstance_ID"));

		// A guarantee date other than the stored one returns a message with the lot as entered but
		// trimmed and the stored date as day/month/year, and clears the instance.
		assertEquals("La fecha de vencimiento ingresada no es válida para el lote " + lot.toLowerCase()
				+ ". La fecha correcta para ese lote es 31/08/2026.", Host.setField(line, "GuaranteeDate", Timestamp.valueOf("2026-09-30 00:00:00")));
		assertNull(line.getValue("M_AttributeSetInstance_ID"));
	}

	/** EKCallout: a production's hours run from start to end (across midnight); its document type picks the product's recipe. */
	@Test
	void productionHoursAndRecipeOfItsDocumentType() {
		ModelsFixture.load();
		int docType = insert("C_DocType", "Name, PrintName, DocBaseType, IsSOTrx", "Produccion CO", "Produccion", "MMP", "N");
		int otherType = insert("C_DocType", "Name, PrintName, DocBaseType, IsSOTrx", "Desempaque CO", "Desempaque", "MMP", "N");
		int product = insert("M_Product", "Value, Name, C_UOM_ID, ProductType", "BOM" + docType, "Pan", 100, "I");
		int recipe = insert("PP_Product_BOM", "Value, Name, M_Product_ID, BOMType, BOMUse, ValidFrom, C_DocType_ID, IsDefault",
				"R" + docType, "Receta", product, "A", "M", Timestamp.valueOf("2020-01-01 00:00:00"), docType, "N");
		int standard = insert("PP_Product_BOM", "Value, Name, M_Product_ID, BOMType, BOMUse, ValidFrom, IsDefault",
				"S" + docType, "Receta base", product, "A", "M", Timestamp.valueOf("2020-01-01 00:00:00"), "Y");
		GridTab production = Host.openTab("M_Production", 0);

		// An end of 01:30 after a start of 22:00 on the same date counts as crossing midnight: 2
		// hours before midnight plus 1.5 after gives 3.50.
		Host.setField(production, "StartTime", Timestamp.valueOf("2025-03-10 22:00:00"));
		Host.setField(production, "EndTime", Timestamp.valueOf("2025-03-10 01:30:00"));
		assertEquals(new BigDecimal("3.50"), production.getValue("AJ_QtyHours"));

		// Choosing a document type before the product is refused. After that, the recipe tied to
		// the chosen type is picked, and a type with no recipe of its own falls back to the
		// product's default recipe.
		assertEquals("Primero debe seleccionar el producto a producir", Host.setField(production, "C_DocType_ID", docType));
		Host.setField(production, "M_Product_ID", product);
		Host.setField(production, "C_DocType_ID", docType);
		assertEquals(recipe, production.getValue("PP_Product_BOM_ID"));
		Host.setField(production, "C_DocType_ID", otherType);
		assertEquals(standard, production.getValue("PP_Product_BOM_ID"));
	}

	/** EKCallout: a payment chosen for an allocation brings its open amount; one with nothing open is refused. */
	@Test
	void allocationTakesThePaymentsOpenAmount() {
		// A payment of 50000 with 32000 still open, and one with nothing open; the allocation's
		// Amt must take the 32000.
		int open = insert("C_Payment", "DocumentNo, C_Currency_ID, PayAmt, OpenAmt", "PAY-CO1", 228, new BigDecimal("50000"), new BigDecimal("32000"));
		int paid = insert("C_Payment", "DocumentNo, C_Currency_ID, PayAmt, OpenAmt", "PAY-CO2", 228, new BigDecimal("50000"), BigDecimal.ZERO);
		GridTab allocation = Host.openTab("AJF_PaymentAllocation", 0);

		Host.setField(allocation, "Ref_Payment_ID", open);
		assertEquals(0, new BigDecimal("32000").compareTo((BigDecimal) allocation.getValue("Amt")));
		assertEquals("Pago no tiene saldo pendiente.", Host.setField(allocation, "Ref_Payment_ID", paid));
	}

	/** EKCallout: a new accounting date on a journal moves its postings to that date and period. */
	@Test
	void journalDateMovesItsPostings() {
		// The April period is found by date, so the assertions do not depend on its id. Moving the
		// journal must update its own period and its posting's date and period.
		int april = DB.getSQLValueEx(null, "SELECT C_Period_ID FROM C_Period WHERE ? BETWEEN StartDate AND EndDate", Timestamp.valueOf("2025-04-15 00:00:00"));
		int[] posted = journalPostedInMarch("GL-CO");
		int fact = posted[1];
		GridTab tab = Host.openTab("GL_Journal", posted[0]);

		Host.setField(tab, "DateAcct", Timestamp.valueOf("2025-04-15 00:00:00"));

		assertEquals(april, tab.getValue("C_Period_ID"));
		assertEquals(april, DB.getSQLValueEx(null, "SELECT C_Period_ID FROM Fact_Acct WHERE Fact_Acct_ID=? AND DateAcct=?", fact,
				Timestamp.valueOf("2025-04-15 00:00:00")));
	}

	/** EKCallout: a journal's postings are not moved into a closed period. */
	@Test
	void journalDateKeepsItsPostingsOutOfAClosedPeriod() {
		int may = DB.getSQLValueEx(null, "SELECT C_Period_ID FROM C_Period WHERE ? BETWEEN StartDate AND EndDate", Timestamp.valueOf("2025-05-15 00:00:00"));
		int[] posted = journalPostedInMarch("GL-CL");
		int journal = posted[0], fact = posted[1];
		// May is closed for GL journals only around this call, and the finally block reopens it so
		// later tests find it open; the posting must keep its March date.
		DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='C' WHERE C_Period_ID=? AND DocBaseType='GLJ'", new Object[] { may }, null);
		try {
			Host.setField(Host.openTab("GL_Journal", journal), "DateAcct", Timestamp.valueOf("2025-05-15 00:00:00"));
		} finally {
			DB.executeUpdateEx("UPDATE C_PeriodControl SET PeriodStatus='O' WHERE C_Period_ID=? AND DocBaseType='GLJ'", new Object[] { may }, null);
		}

		assertEquals(Timestamp.valueOf("2025-03-10 00:00:00"), DB.getSQLValueTSEx(null, "SELECT DateAcct FROM Fact_Acct WHERE Fact_Acct_ID=?", fact));
	}

	/** A completed GL journal of 2025-03-10 with one posting: its id and the posting's. */
	private static int[] journalPostedInMarch(String documentNo) {
		// Inserts a completed GL journal in March's period with document type 111 and one debit
		// posting of 100, linked by table id and record id, and returns {journal id, posting id}.
		int march = DB.getSQLValueEx(null, "SELECT C_Period_ID FROM C_Period WHERE ? BETWEEN StartDate AND EndDate", Timestamp.valueOf("2025-03-10 00:00:00"));
		int journal = insert("GL_Journal", "DocumentNo, DateAcct, DateDoc, C_Period_ID, C_DocType_ID, DocStatus, PostingType, C_Currency_ID", documentNo,
				Timestamp.valueOf("2025-03-10 00:00:00"), Timestamp.valueOf("2025-03-10 00:00:00"), march, 111, "CO", "A", 228);
		return new int[] { journal, insert("Fact_Acct", "AD_Table_ID, Record_ID, DateAcct, C_Period_ID, C_AcctSchema_ID, Account_ID, PostingType, AmtAcctDr",
				DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName='GL_Journal'"), journal,
				Timestamp.valueOf("2025-03-10 00:00:00"), march, 1, 4711, "A", new BigDecimal("100")) };
	}

	/** EKCallout: a charge on a journal line brings its expense account and that combination's dimensions. */
	@Test
	void journalLineChargeBringsItsExpenseAccount() {
		// A combination with account 4711, project 4712 and user field 4713 but no activity. The
		// charge's expense account points at it, so the line takes those three values and leaves
		// activity empty.
		int combination = insert("C_ValidCombination", "AD_Org_ID, C_AcctSchema_ID, Account_ID, C_Project_ID, User1_ID, Combination, IsFullyQualified",
				11, 1, 4711, 4712, 4713, "11-4711", "Y");
		int charge = insert("C_Charge", "Name, ChargeAmt, IsSameTax, IsSameCurrency, IsTaxIncluded", "Gasto CO", BigDecimal.ZERO, "N", "N", "N");
		DB.executeUpdateEx("INSERT INTO C_Charge_Acct (AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, C_Charge_ID, Ch_Expense_Acct) VALUES (11, 0, 1, ?, ?)",
				new Object[] { charge, combination }, null);
		GridTab line = Host.openTab("GL_JournalLine", 0);

		Host.setField(line, "C_Charge_ID", charge);

		assertEquals(combination, line.getValue("C_ValidCombination_ID"));
		assertEquals(4711, line.getValue("Account_ID"));
		assertEquals(4712, line.getValue("C_Project_ID"));
		assertEquals(4713, line.getValue("User1_ID"));
		assertNull(line.getValue("C_Activity_ID"));
	}

	/** EKCallout: a sales rep brings their project onto the order, the project its price list; a delivery slot is named in the description. */
	@Test
	void orderTakesTheRepsProjectItsPriceListAndTheSlotName() {
		int project = insert("C_Project", "Value, Name, M_PriceList_ID, C_Currency_ID", "PJ-" + System.nanoTime(), "Obra", 101, 228);
		int rep = insert("AD_User", "Name, C_Project_ID", "Vendedor CO", project);
		int slot = insert("AJC_ScheduleSlots", "Name", "09:00-13:00");
		GridTab order = Host.openTab("C_Order", 0);

		// Each value chains into the next callout: the rep brings project, the project brings
		// price list 101.
		Host.setField(order, "SalesRep_ID", rep);
		assertEquals(project, order.getValue("C_Project_ID"));
		Host.setField(order, "C_Project_ID", project);
		assertEquals(101, order.getValue("M_PriceList_ID"));

		Host.setField(order, "Description", "Urgente");
		Host.setField(order, "AJC_ScheduleSlots_ID", slot);
		// The slot's name is appended to the existing description after " - ".
		assertEquals("Urgente - 09:00-13:00", order.getValue("Description"));
	}

	/** EKCallout: an order line's design replaces the one in its description; its percentage gives its commission. */
	@Test
	void orderLineDesignAndCommission() {
		int design = insert("AJC_Designs", "Value, Name", "D" + System.nanoTime() % 100000, "Flores");
		// The stored Value is read back because the expected text joins Value and Name with an
		// underscore; clearing the design must remove the whole " | Diseño: ..." part.
		String value = DB.getSQLValueStringEx(null, "SELECT Value FROM AJC_Designs WHERE AJC_Designs_ID=?", design);
		GridTab line = Host.openTab("C_OrderLine", 0);
		Host.setField(line, "Description", "Caja | Diseño: Viejo");

		Host.setField(line, "AJC_Designs_ID", design);
		assertEquals("Caja | Diseño: " + value + "_Flores", line.getValue("Description"));
		Host.setField(line, "AJC_Designs_ID", null);
		assertEquals("Caja", line.getValue("Description"));

		Host.setField(line, "LineNetAmt", new BigDecimal("1000"));
		Host.setField(line, "aj_percentagefrom", new BigDecimal("12.345"));
		// 1000 at 12.345 percent would be 123.45; the expected 123.50 equals 12.35 percent of
		// 1000.
		assertEquals(new BigDecimal("123.50"), line.getValue("comision"));
	}

	/** EKCallout: an order or invoice line whose net amount passes ALERT_NET_AMOUNT_LINE is warned; one below it is not. */
	@Test
	void largeLineAmountIsWarnedOnOrderAndInvoice() {
		// The threshold becomes 1000000, and the cache is reset so the callouts read it.
		DB.getSQLValueEx(null, "SELECT adempiere.ad_set_sysconfig('ALERT_NET_AMOUNT_LINE', '1000000')");
		CacheMgt.get().reset(MSysConfig.Table_Name);
		int order = insert("C_Order", "DocumentNo, C_Currency_ID, DateOrdered", "O-CO", 228, Timestamp.valueOf("2025-03-10 00:00:00"));
		int invoice = insert("C_Invoice", "DocumentNo, C_Currency_ID, DateAcct", "I-CO", 228, Timestamp.valueOf("2025-03-10 00:00:00"));
		String warning = "Usted está a punto de generar un documento con un producto con valor neto de $1.500.000";
		for (GridTab line : List.of(Host.openTab("C_OrderLine", 0), Host.openTab("C_InvoiceLine", 0))) {
			// Each line is tied to its header first: C_Order_ID for order lines, C_Invoice_ID for
			// invoice lines.
			Host.setField(line, line.getTableName().equals("C_OrderLine") ? "C_Order_ID" : "C_Invoice_ID",
					line.getTableName().equals("C_OrderLine") ? order : invoice);
			Host.setField(line, "QtyEntered", new BigDecimal("3"));
			Host.setField(line, "PriceActual", new BigDecimal("500000"));
			// 3 × 500000 = 1500000 passes the threshold and returns the warning with the amount in
			// dotted thousands; 3 × 300000 = 900000 stays below it and returns an empty string.
			assertEquals(warning, Host.setField(line, "PriceEntered", new BigDecimal("500000")), line.getTableName());
			Host.setField(line, "PriceActual", new BigDecimal("300000"));
			assertEquals("", Host.setField(line, "PriceEntered", new BigDecimal("300000")), line.getTableName());
		}
	}

	/** EKCallout: a request's product category and class give its group (by default 108); its document type names its number. */
	@Test
	void requestGroupAndNumberFollowCategoryAndDocumentType() {
		GridTab request = Host.openTab("R_Request", 0);

		Host.setField(request, "M_Product_Group_ID", 1000493);
		Host.setField(request, "M_Product_Class_ID", 1000470);
		// Group 1000493 with class 1000470 gives group 109; with class 1000471 the default 108 is
		// set.
		assertEquals(109, request.getValue("R_Group_ID"));
		Host.setField(request, "M_Product_Class_ID", 1000471);
		assertEquals(108, request.getValue("R_Group_ID"));

		Host.setField(request, "C_DocType_ID", 100);
		// Document type 100 makes the request's number that type's name.
		assertEquals(DB.getSQLValueStringEx(null, "SELECT Name FROM C_DocType WHERE C_DocType_ID=100"), request.getValue("DocumentNo"));
	}

	/** EKCallout: a partner chosen on a request's partner tab fills in its data, address and contact. */
	@Test
	void requestPartnerTabLoadsThePartner() {
		ModelsFixture.load();
		int partner = ModelsFixture.partner("RB-" + System.nanoTime());
		// A tax id and credit limit are set and a contact with email and phone is added, so each
		// group of fields loaded has a value to compare: partner data, payment term, the address
		// of location 100 and the contact.
		DB.executeUpdateEx("UPDATE C_BPartner SET TaxID='76.123.456-7', SO_CreditLimit=500000 WHERE C_BPartner_ID=?", new Object[] { partner }, null);
		insert("AD_User", "Name, C_BPartner_ID, EMail, Phone", "Contacto", partner, "c@example.test", "+5621234");
		GridTab tab = Host.openTab("AJ_RequestBPartner", 0);

		Host.setField(tab, "C_BPartner_ID", partner);

		assertEquals(DB.getSQLValueStringEx(null, "SELECT Name FROM C_BPartner WHERE C_BPartner_ID=?", partner), tab.getValue("Name"));
		assertEquals("76.123.456-7", tab.getValue("TaxID"));
		assertEquals(0, new BigDecimal("500000").compareTo((BigDecimal) tab.getValue("SO_CreditLimit")));
		assertEquals(ModelsFixture.term, tab.getValue("C_PaymentTerm_ID"));
		assertEquals(DB.getSQLValueStringEx(null, "SELECT Address1 FROM C_Location WHERE C_Location_ID=100"), tab.getValue("Address1"));
		assertEquals("c@example.test", tab.getValue("EMail"));
		assertEquals("+5621234", tab.getValue("Phone"));
	}

	/** EKCallout: with INVLINE_SET_COST_FROM_PRODUCT on, an inventory line takes its product's current cost. */
	@Test
	void inventoryLineTakesTheProductsCost() {
		// The setting is switched on and the cache reset before the product is chosen, so the
		// callout sees it; the product's CurrentCostPrice of 1234.5 must appear on the line.
		DB.getSQLValueEx(null, "SELECT adempiere.ad_set_sysconfig('INVLINE_SET_COST_FROM_PRODUCT', 'Y')");
		CacheMgt.get().reset(MSysConfig.Table_Name);
		int product = insert("M_Product", "Value, Name, C_UOM_ID, ProductType, CurrentCostPrice", "COST" + System.nanoTime() % 100000, "Costeado",
				100, "I", new BigDecimal("1234.5"));
		GridTab line = Host.openTab("M_InventoryLine", 0);

		Host.setField(line, "M_Product_ID", product);

		assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) line.getValue("CurrentCostPrice")));
	}
}
