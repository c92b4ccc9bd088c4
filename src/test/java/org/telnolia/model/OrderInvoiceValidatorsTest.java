/*
 * Runs the order and invoice validators end to end: each test builds orders, invoices, shipments
 * and their lines through ModelsFixture and Host saves, patches some rows with direct SQL, then
 * runs document actions and checks either the refusal message or columns read back with SQL. The
 * helpers value and firstLine read single results, refusal captures an AdempiereException message,
 * and product, stock and asi insert rows directly under client 11. Host.start and
 * ModelsFixture.load run once for the class. Each test then calls ModelsFixture.partner with its
 * own code before reading shared fixture fields such as partner and location. Changes to shared
 * rows, like the sales rep's cost centre, are undone in a finally block.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** The order and invoice validators of this area, through saves and document actions as the ERP runs them. */
class OrderInvoiceValidatorsTest {

	/**
	 * Unit price for every order and invoice line here; with a quantity of one it is also the
	 * line's net amount.
	 */
	private static final BigDecimal PRICE = new BigDecimal("1000");

	/**
	 * Runs once before any test: the host is started before the fixture is loaded, and every test
	 * relies on both.
	 */
	@BeforeAll
	static void host() {
		Host.start();
		ModelsFixture.load();
	}

	/**
	 * Reads one value as text with no transaction; tests concatenate several columns in the SQL so
	 * one assertion covers them, e.g. "CO P".
	 */
	private static String value(String sql, Object... params) {
		return DB.getSQLValueStringEx(null, sql, params);
	}

	/**
	 * The lowest ID under the parent stands for its first line. Table and column names are
	 * concatenated into the SQL and only the id is bound, so callers pass names from test code.
	 */
	private static int firstLine(String table, String parent, int id) {
		return DB.getSQLValueEx(null, "SELECT MIN(" + table + "_ID) FROM " + table + " WHERE " + parent + "=?", id);
	}

	/**
	 * Fails the test if the action throws nothing or throws another type; otherwise returns the
	 * message so callers can check its text.
	 */
	private static String refusal(Runnable action) {
		return assertThrows(AdempiereException.class, action::run).getMessage();
	}

	/** A stocked product of the test's own, like the fixture's, with its price; of an attribute set when one is given. */
	private static int product(String value, int attributeSet) {
		// The id is taken from the sequence first so the same value can be inserted and returned.
		int id = DB.getSQLValueEx(null, "SELECT ad_next_id('M_Product')");
		// Category and tax category are copied from the fixture product; Value gets the id
		// appended so each call is unique, and an attributeSet of zero or less stores no attribute
		// set.
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_Category_ID,C_TaxCategory_ID,"
				+ "C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased,IsBOM,M_AttributeSet_ID) SELECT ?,11,0,?,?,M_Product_Category_ID,"
				+ "C_TaxCategory_ID,100,'I','Y','Y','Y','N',? FROM M_Product WHERE M_Product_ID=?",
				new Object[] { id, value + id, value, attributeSet > 0 ? attributeSet : null, ModelsFixture.product }, null);
		// Adds a row with list and standard price 1000 in each price list version that prices the
		// fixture product, so the new product can be ordered wherever it can.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
				+ "PriceList,PriceStd,PriceLimit) SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,1000,1000,0"
				+ " FROM M_ProductPrice WHERE M_Product_ID=?", new Object[] { id, ModelsFixture.product }, null);
		return id;
	}

	/** Stock of a product (of an attribute set instance) on the warehouse's default locator. */
	private static void stock(int product, int asi, BigDecimal qty) {
		// Deleting first makes stock set the on-hand quantity rather than add to it: the call with
		// 2 after one with 1 leaves 2, not 3.
		DB.executeUpdateEx("DELETE FROM M_Storage WHERE M_Product_ID=? AND M_Locator_ID=100 AND M_AttributeSetInstance_ID=?",
				new Object[] { product, asi }, null);
		// Reserved and ordered are zero, so only on-hand quantity counts toward availability.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (ad_next_id('M_Storage'),11,11,?,100,?,?,0,0)",
				new Object[] { product, asi, qty }, null);
	}

	/**
	 * Adds an instance with the given description; tests pass set 0 when they only need distinct
	 * instance ids.
	 */
	private static int asi(int attributeSet, String description) {
		int id = DB.getSQLValueEx(null, "SELECT ad_next_id('M_AttributeSetInstance')");
		DB.executeUpdateEx("INSERT INTO M_AttributeSetInstance (M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,M_AttributeSet_ID,Description)"
				+ " VALUES (?,11,0,?,?)", new Object[] { id, attributeSet, description }, null);
		return id;
	}

	@Test
	void invoiceLineOfASalesOrderLineGetsItsDesign() {
		ModelsFixture.partner("DIS1");
		int design = Host.save("AJC_Designs", 0, Map.of("Value", "D12", "Name", "Azul")).get_ID();
		int order = ModelsFixture.order(BigDecimal.ONE, PRICE, ModelsFixture.product, ModelsFixture.product);
		int designed = firstLine("C_OrderLine", "C_Order_ID", order);
		// Only the first line gets the design; the second line has the same product but no design.
		Host.save("C_OrderLine", designed, Map.of("AJC_Designs_ID", design));

		// The invoice is built from the order, so each invoice line points to its order line.
		int invoice = ModelsFixture.invoiceOf(order, ModelsFixture.docARI, Map.of());

		// Description is built from the design's Value and Name: "D12" and "Azul" give "Diseño: [
		// D12 Azul]".
		assertEquals("Diseño: [ D12 Azul]", value("SELECT Description FROM C_InvoiceLine WHERE C_OrderLine_ID=?", designed));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND Description IS NULL", invoice),
				"the line without a design keeps its description");
	}

	@Test
	void salesInvoiceLineCopiesAttributesFromTheShipmentFirstThenTheOrder() {
		ModelsFixture.partner("ATR1");
		int order = ModelsFixture.order(BigDecimal.ONE, PRICE, ModelsFixture.product, ModelsFixture.product);
		int ordered = firstLine("C_OrderLine", "C_Order_ID", order);
		// Both order lines get this instance and description, so an invoice line that copies from
		// the order shows "Pedido rojo".
		int orderAsi = asi(0, "Rojo");
		DB.executeUpdateEx("UPDATE C_OrderLine SET M_AttributeSetInstance_ID=?, Description='Pedido rojo' WHERE C_Order_ID=?",
				new Object[] { orderAsi, order }, null);
		int shipment = Host.save("M_InOut", 0, Map.ofEntries(Map.entry("C_DocType_ID", ModelsFixture.docMMS),
				Map.entry("C_BPartner_ID", ModelsFixture.partner), Map.entry("C_BPartner_Location_ID", ModelsFixture.location),
				Map.entry("M_Warehouse_ID", 100), Map.entry("MovementType", "C-"), Map.entry("IsSOTrx", true),
				Map.entry("C_Order_ID", order))).get_ID();
		int shipAsi = asi(0, "Azul");
		// The shipment line carries a different instance and description, so the assertions can
		// tell which source was copied.
		int shipped = Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", shipment, "C_OrderLine_ID", ordered, "M_Product_ID",
				ModelsFixture.product, "M_Locator_ID", 100, "MovementQty", BigDecimal.ONE, "QtyEntered", BigDecimal.ONE,
				"C_UOM_ID", 100, "M_AttributeSetInstance_ID", shipAsi, "Description", "Despacho azul")).get_ID();
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, PRICE, Map.of());
		// Both extra invoice lines start from this map, which references the order line but no
		// shipment line.
		Map<String, Object> line = new HashMap<>(Map.of("C_Invoice_ID", invoice, "M_Product_ID", ModelsFixture.product,
				"QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE, "PriceEntered", PRICE, "PriceActual", PRICE,
				"PriceList", PRICE, "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100, "C_OrderLine_ID", ordered));
		int fromOrder = Host.save("C_InvoiceLine", 0, line).get_ID();
		// Adding the shipment line to the same map makes the second invoice line differ only in
		// that reference, so the shipment's values must win over the order's.
		line.put("M_InOutLine_ID", shipped);
		int fromShipment = Host.save("C_InvoiceLine", 0, line).get_ID();

		// Instance id and description are joined so one comparison checks both copied fields.
		String sql = "SELECT M_AttributeSetInstance_ID||' '||Description FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?";
		assertEquals(orderAsi + " Pedido rojo", value(sql, fromOrder));
		assertEquals(shipAsi + " Despacho azul", value(sql, fromShipment));
	}

	@Test
	void costCentreComesFromSalesRepOnTheOrderAndFromPartnerOrProductOnTheInvoice() {
		// Distinct values only, so each assertion shows which source the cost centre came from.
		int repCentre = 900001, partnerCentre = 900002, productCentre = 900003;
		// The cache is reset after the direct update so the validator reads the new cost centre of
		// user 100 instead of a cached one.
		DB.executeUpdateEx("UPDATE AD_User SET User1_ID=? WHERE AD_User_ID=100", new Object[] { repCentre }, null);
		CacheMgt.get().reset();
		ModelsFixture.partner("CC1");
		// Saving the order with sales rep 100 must set its cost centre to that rep's, 900001.
		int order = Host.save("C_Order", ModelsFixture.order(BigDecimal.ONE, PRICE), Map.of("SalesRep_ID", 100)).get_ID();
		assertEquals(repCentre, DB.getSQLValueEx(null, "SELECT User1_ID FROM C_Order WHERE C_Order_ID=?", order));

		DB.executeUpdateEx("UPDATE C_BPartner SET User1_ID=? WHERE C_BPartner_ID=?", new Object[] { partnerCentre, ModelsFixture.partner }, null);
		int product = product("CC", 0);
		// Product accounting row for the client's primary accounting schema, carrying the
		// product's cost centre.
		DB.executeUpdateEx("INSERT INTO M_Product_Acct (M_Product_ID,C_AcctSchema_ID,AD_Client_ID,AD_Org_ID,User1_ID) SELECT ?,"
				+ "C_AcctSchema1_ID,11,0,? FROM AD_ClientInfo WHERE AD_Client_ID=11", new Object[] { product, productCentre }, null);
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, product, BigDecimal.ONE, PRICE, Map.of());
		// A charge line has no product, so its cost centre must come from the partner.
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "C_Charge_ID", charge(), "QtyEntered", BigDecimal.ONE,
				"QtyInvoiced", BigDecimal.ONE, "PriceEntered", PRICE, "PriceActual", PRICE, "C_Tax_ID", ModelsFixture.tax));
		// The finally block clears user 100's cost centre even if completion fails, so later tests
		// do not inherit it.
		try {
			Host.docAction("C_Invoice", invoice, "CO");
		} finally {
			DB.executeUpdateEx("UPDATE AD_User SET User1_ID=NULL WHERE AD_User_ID=100", null);
			CacheMgt.get().reset();
		}

		// On the invoice the header takes the partner's centre, not the sales rep's set earlier.
		assertEquals(partnerCentre, DB.getSQLValueEx(null, "SELECT User1_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
		assertEquals(productCentre + " " + partnerCentre, value("SELECT string_agg(User1_ID::text, ' ' ORDER BY Line) FROM C_InvoiceLine"
				+ " WHERE C_Invoice_ID=?", invoice), "product line from its accounting, charge line from the partner");
	}

	private static int charge() {
		// Lowest-id charge named Garantia for client 11; charge lines here use it instead of a
		// product.
		return DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE Name='Garantia' AND AD_Client_ID=11");
	}

	/** A completed invoice of a new partner's order for one unit of the product. */
	private static int completedInvoice(String partner) {
		// A fresh partner keeps this invoice's balance and allocations apart from other tests.
		ModelsFixture.partner(partner);
		int invoice = ModelsFixture.invoiceOf(ModelsFixture.order(BigDecimal.ONE, PRICE, ModelsFixture.product), ModelsFixture.docARI, Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		return invoice;
	}

	@Test
	void creditMemoIsCompletedWithPaymentRuleOnCredit() {
		int invoice = completedInvoice("NCP1");
		// The memo is saved with PaymentRule S so the test can see it replaced.
		int memo = memo(invoice, Map.of("PaymentRule", "S"));
		Host.docAction("C_Invoice", memo, "CO");
		// After completion the memo must be completed with PaymentRule P, whatever rule it was
		// saved with.
		assertEquals("CO P", value("SELECT DocStatus||' '||PaymentRule FROM C_Invoice WHERE C_Invoice_ID=?", memo));
	}

	/** A credit memo for the one unit of the invoice, with its reference. */
	private static int memo(int invoice, Map<String, Object> extra) {
		// Reference fields link the memo to the original invoice; entries in extra are added
		// afterwards and override them.
		Map<String, Object> head = new HashMap<>(Map.of("AJ_RefDoc_ID", invoice, "AJ_CodRef", "1", "AJ_ReasonRef", "Devolucion"));
		head.putAll(extra);
		int memo = ModelsFixture.invoice(ModelsFixture.docARC, ModelsFixture.product, BigDecimal.ONE, PRICE, head);
		// The invoice id fills the subquery and the memo id the WHERE, so each memo line points to
		// the original's first line, with return disposition D.
		DB.executeUpdateEx("UPDATE C_InvoiceLine SET EK_ReturnDisposition='D', Ref_InvoiceLine_ID=(SELECT MIN(C_InvoiceLine_ID)"
				+ " FROM C_InvoiceLine WHERE C_Invoice_ID=?) WHERE C_Invoice_ID=?", new Object[] { invoice, memo }, null);
		return memo;
	}

	@Test
	void salesInvoiceNeedsASalesPriceListQuantitiesAndAPlainReferenceAndIsBookedToday() {
		ModelsFixture.partner("VI1");
		// Price list 101 is a purchase list, so creating a sales invoice with it must be refused.
		String refused = refusal(() -> ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, PRICE,
				Map.of("M_PriceList_ID", 101)));
		assertTrue(refused.contains("Lista de Compra"), refused);

		// The slash in POReference and the fixed past dates are set on purpose: the first is
		// refused later, the second is replaced on completion.
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, PRICE,
				Map.of("POReference", "OC-1/2", "DateAcct", Timestamp.valueOf("2025-03-10 00:00:00"),
						"DateInvoiced", Timestamp.valueOf("2025-03-10 00:00:00")));
		int line = firstLine("C_InvoiceLine", "C_Invoice_ID", invoice);
		Host.save("C_InvoiceLine", line, Map.of("C_Tax_ID", ModelsFixture.exemptTax));
		// Both the exempt tax in a taxed document and the slash in the reference must be reported
		// in one refusal.
		refused = refusal(() -> Host.docAction("C_Invoice", invoice, "CO"));
		assertTrue(refused.contains("exenta en documento afecto") && refused.contains("caracter /"), refused);

		// Restoring the taxed rate and fixing the reference leaves zero quantity as the only
		// fault.
		Host.save("C_InvoiceLine", line, Map.of("C_Tax_ID", ModelsFixture.tax, "QtyEntered", BigDecimal.ZERO, "QtyInvoiced", BigDecimal.ZERO));
		Host.save("C_Invoice", invoice, Map.of("POReference", "OC-1-2"));
		refused = refusal(() -> Host.docAction("C_Invoice", invoice, "CO"));
		assertTrue(refused.contains("cantidad 0"), refused);

		Host.save("C_InvoiceLine", line, Map.of("QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE));
		// With quantities back at one, completion succeeds and DateAcct moves from 2025-03-10 to
		// today.
		Host.docAction("C_Invoice", invoice, "CO");
		assertEquals("CO " + LocalDate.now(), value("SELECT DocStatus||' '||to_char(DateAcct,'YYYY-MM-DD') FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}

	@Test
	void mixedDocumentNeedsATaxedAndAnExemptLine() {
		ModelsFixture.partner("VI2");
		// Type M marks the document type as mixed; the rest are the fields a sales invoice type
		// needs.
		int mixed = Host.save("C_DocType", 0, Map.of("Name", "Factura Mixta", "PrintName", "Factura Mixta", "DocBaseType", "ARI",
				"IsSOTrx", true, "GL_Category_ID", 0, "DocumentCopies", 1, "Type", "M")).get_ID();
		int invoice = ModelsFixture.invoice(mixed, ModelsFixture.product, BigDecimal.ONE, PRICE, Map.of());
		// With only the fixture's taxed line, completing the mixed invoice must be refused.
		String refused = refusal(() -> Host.docAction("C_Invoice", invoice, "CO"));
		assertTrue(refused.contains("documento mixto"), refused);

		// An exempt line next to the taxed one meets the rule, so the next completion succeeds.
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "M_Product_ID", ModelsFixture.product, "QtyEntered",
				BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE, "PriceEntered", PRICE, "PriceActual", PRICE, "PriceList", PRICE,
				"C_Tax_ID", ModelsFixture.exemptTax, "C_UOM_ID", 100));
		Host.docAction("C_Invoice", invoice, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}

	@Test
	void salesOrderNeedsValidDatesApprovalAndStockToComplete() {
		ModelsFixture.partner("VO2");
		int product = product("VO", 0);
		// Two units of a new product with no stock yet, so the stock check is controlled by
		// stock() alone.
		int order = ModelsFixture.order(new BigDecimal("2"), PRICE, product);
		// A promised date a day before the order date must be refused on save.
		String refused = refusal(() -> Host.save("C_Order", order, Map.of("DateOrdered", Timestamp.valueOf("2025-03-10 00:00:00"),
				"DatePromised", Timestamp.valueOf("2025-03-09 00:00:00"))));
		assertTrue(refused.contains("Fecha Prometida"), refused);
		refused = refusal(() -> Host.save("C_Order", order, Map.of("M_PriceList_ID", 101)));
		assertTrue(refused.contains("Lista de Precios de Compra"), refused);
		// Saving as a purchase is not refused: the order must come back as a sales order on price
		// list 100, with one AD_Issue naming its DocumentNo.
		Host.save("C_Order", order, Map.of("IsSOTrx", false));
		assertEquals("Y 100", value("SELECT IsSOTrx||' '||M_PriceList_ID FROM C_Order WHERE C_Order_ID=?", order),
				"a sales order saved as a purchase is put back");
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM AD_Issue WHERE IssueSummary LIKE ?", "%(Order:"
				+ value("SELECT DocumentNo FROM C_Order WHERE C_Order_ID=?", order) + ")%"));

		// One unit on hand for two ordered fails the stock check first.
		stock(product, 0, BigDecimal.ONE);
		refused = refusal(() -> Host.docAction("C_Order", order, "CO"));
		assertTrue(refused.contains("No hay stock suficiente"), refused);
		// Two on hand passes stock, so the next refusal comes from the missing approval flag.
		stock(product, 0, new BigDecimal("2"));
		refused = refusal(() -> Host.docAction("C_Order", order, "CO"));
		assertTrue(refused.contains("Listo para aprobar"), refused);

		Host.save("C_Order", order, Map.of("IsReadyforApproval", true, "DocAction", "PR")); // saved to prepare, completed by CO
		// Setting the ready-for-approval flag must stamp DateProcessed on save.
		assertTrue(DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_Order WHERE C_Order_ID=? AND DateProcessed IS NOT NULL", order) == 1,
				"ready for approval stamps the processing date");
		Host.docAction("C_Order", order, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM C_Order WHERE C_Order_ID=?", order));
	}

	@Test
	void salesOrderLineChecksAttributesCommissionAndChargeDelivery() {
		ModelsFixture.partner("OL1");
		int order = ModelsFixture.order(BigDecimal.ONE, PRICE);
		// An attribute set with instance attributes, so lines of its product need an instance.
		int set = DB.getSQLValueEx(null, "SELECT ad_next_id('M_AttributeSet')");
		DB.executeUpdateEx("INSERT INTO M_AttributeSet (M_AttributeSet_ID,AD_Client_ID,AD_Org_ID,Name,IsInstanceAttribute) VALUES (?,11,0,?,'Y')",
				new Object[] { set, "Talla " + set }, null);
		int product = product("OL", set);
		Map<String, Object> line = new HashMap<>(Map.of("C_Order_ID", order, "M_Product_ID", product, "QtyEntered",
				new BigDecimal("2"), "QtyOrdered", new BigDecimal("2"), "PriceEntered", PRICE, "PriceActual", PRICE, "PriceList",
				PRICE, "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100, "M_Warehouse_ID", 100));
		// The first save has no instance and must be refused.
		String refused = refusal(() -> Host.save("C_OrderLine", 0, line));
		assertTrue(refused.contains("requiere un conjunto de atributos"), refused);
		int size = asi(set, "M");
		stock(product, size, new BigDecimal("2"));
		line.put("M_AttributeSetInstance_ID", size);
		// Commission is quantity × price × percentage: 2 × 1000 × 12.5% = 250.
		line.put("aj_percentagefrom", new BigDecimal("12.5"));
		int saved = Host.save("C_OrderLine", 0, line).get_ID();
		assertEquals(0, new BigDecimal("250").compareTo(DB.getSQLValueBD(null, "SELECT comision FROM C_OrderLine WHERE C_OrderLine_ID=?", saved)));
		// A completed production tied to the line; while it exists the line's quantity may not be
		// lowered.
		DB.executeUpdateEx("INSERT INTO M_Production (M_Production_ID,AD_Client_ID,AD_Org_ID,DocumentNo,Name,M_Product_ID,M_Locator_ID,"
				+ "ProductionQty,MovementDate,DocStatus,C_OrderLine_ID) VALUES (ad_next_id('M_Production'),11,11,'PR-OL1','NV',?,100,2,now(),'CO',?)",
				new Object[] { product, saved }, null);
		// Lowering the quantity from 2 to 1 must be refused, naming the production, and the stored
		// quantity stays 2.
		refused = refusal(() -> Host.save("C_OrderLine", saved, Map.of("QtyEntered", BigDecimal.ONE, "QtyOrdered", BigDecimal.ONE)));
		assertTrue(refused.contains("PR-OL1 completada"), refused);
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBD(null, "SELECT QtyOrdered FROM C_OrderLine WHERE C_OrderLine_ID=?", saved)));

		int charged = Host.save("C_OrderLine", 0, Map.of("C_Order_ID", order, "C_Charge_ID", charge(), "QtyEntered", BigDecimal.ONE,
				"QtyOrdered", BigDecimal.ONE, "PriceEntered", PRICE, "PriceActual", PRICE, "C_Tax_ID", ModelsFixture.tax,
				"C_UOM_ID", 100)).get_ID();
		// Only the charge line is left, so completion handles just that line.
		DB.executeUpdateEx("DELETE FROM C_OrderLine WHERE C_Order_ID=? AND C_OrderLine_ID<>?", new Object[] { order, charged }, null);
		Host.save("C_Order", order, Map.of("IsReadyforApproval", true, "DocAction", "CO"));
		Host.docAction("C_Order", order, "CO");
		// On completion the charge line counts as delivered (1) and reserves nothing.
		assertEquals("1 0", value("SELECT QtyDelivered||' '||QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=?", charged));
	}

	@Test
	void paidFlagOfAFullyAllocatedInvoiceStaysAndFollowsAVoidedAllocation() {
		int invoice = completedInvoice("PAID1");
		int memo = memo(invoice, Map.of());
		// The memo covers the invoice's full unit, so completing it must mark the invoice paid.
		Host.docAction("C_Invoice", memo, "CO");
		assertEquals("Y", value("SELECT IsPaid FROM C_Invoice WHERE C_Invoice_ID=?", invoice));

		// Clearing IsPaid by hand on a fully allocated invoice must be refused.
		String refused = refusal(() -> Host.save("C_Invoice", invoice, Map.of("IsPaid", false)));
		assertTrue(refused.contains("totalmente pagada"), refused);

		int allocation = DB.getSQLValueEx(null, "SELECT MIN(C_AllocationHdr_ID) FROM C_AllocationLine WHERE C_Invoice_ID=?", invoice);
		// Voiding the allocation that paid it must turn IsPaid back to N.
		Host.docAction("C_AllocationHdr", allocation, "VO");
		assertEquals("N", value("SELECT IsPaid FROM C_Invoice WHERE C_Invoice_ID=?", invoice));
	}

	@Test
	void preparingAnOrderOfACreditCustomerRefreshesItsCreditUsed() {
		ModelsFixture.partner("CR1");
		Host.save("C_BPartner", ModelsFixture.partner, Map.of("SO_CreditLimit", new BigDecimal("1000000")));
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, PRICE, Map.of());
		Host.docAction("C_Invoice", invoice, "CO");
		// Credit used is zeroed directly so a later recalculation shows in the result.
		DB.executeUpdateEx("UPDATE C_BPartner SET SO_CreditUsed=0 WHERE C_BPartner_ID=?", new Object[] { ModelsFixture.partner }, null);
		int order = ModelsFixture.order(BigDecimal.ONE, PRICE);
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", order, "C_Charge_ID", charge(), "QtyEntered", BigDecimal.ONE,
				"QtyOrdered", BigDecimal.ONE, "PriceEntered", PRICE, "PriceActual", PRICE, "C_Tax_ID", ModelsFixture.tax,
				"C_UOM_ID", 100));
		// Preparing alone must recompute credit used, giving 1190 for both credit used and open
		// balance.
		Host.docAction("C_Order", order, "PR");
		String credit = "SELECT SO_CreditUsed||' '||TotalOpenBalance FROM C_BPartner WHERE C_BPartner_ID=?";
		assertEquals("1190 1190", value(credit, ModelsFixture.partner));

		// Reactivating the completed order takes its total (1190) back from the open balance.
		Host.save("C_Order", order, Map.of("IsReadyforApproval", true, "DocAction", "CO"));
		Host.docAction("C_Order", order, "CO");
		Host.docAction("C_Order", order, "RE");
		// After reactivation credit used stays 1190 while the open balance drops to 0.
		assertEquals("1190 0", value(credit, ModelsFixture.partner));
	}
}
