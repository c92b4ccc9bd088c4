/*
 * Each test saves a source record and its lines through the host. It then builds an empty record
 * of the same table holding the fields a user would enter, and passes it to DocumentClone.save
 * along with the source id, a tab and a window id. copy() reads back the copy's status and counts
 * its lines, giving for example DR 2, while document() merges two value maps and saves one record.
 * The tests cover sales, purchase, stock, production and import-format records, new lots on copied
 * lines, and the refusal of a purchase order through the sales tab.
 */
package org.compiere.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** A saved document copied into a new one from its window, as the ERP's copy action does. */
class DocumentCloneTest {

	@BeforeAll
	static void host() {
		// Loads the fixture whose product, tax, tax category, term and location ids the tests read
		// from its static fields.
		ModelsFixture.load();
	}

	/** A sales order copied from the Sales Order window (tab 186) gets its line, as a new draft. */
	@Test
	void aSalesOrderIsCopiedWithItsLines() throws Exception {
		// The partner value ends with nanoTime mod 100000, a number from 0 to 99999, so repeated
		// runs seldom reuse a search key.
		ModelsFixture.partner("COPY" + System.nanoTime() % 100000);
		MOrder original = new MOrder(Env.getCtx(), ModelsFixture.order(BigDecimal.ONE, new BigDecimal("1000"), ModelsFixture.product), null);
		// The copy is a new, unsaved order that holds only what the user would type before saving;
		// both of its dates take the login date from the context.
		MOrder copy = new MOrder(Env.getCtx(), 0, null);
		copy.setAD_Org_ID(original.getAD_Org_ID());
		copy.setIsSOTrx(true);
		copy.setDateOrdered(Env.getContextAsDate(Env.getCtx(), "#Date"));
		copy.setDatePromised(Env.getContextAsDate(Env.getCtx(), "#Date"));
		copy.setC_BPartner_ID(original.getC_BPartner_ID());
		copy.setC_BPartner_Location_ID(original.getC_BPartner_Location_ID());
		copy.setM_PriceList_ID(original.getM_PriceList_ID());
		copy.setC_Currency_ID(original.getC_Currency_ID());
		copy.setM_Warehouse_ID(original.getM_Warehouse_ID());

		assertTrue(DocumentClone.save(copy, original.get_ID(), 186, 143));

		// The inner join with GROUP BY gives one row such as DR 1. A copy saved without lines
		// would produce no row at all, not DR 0.
		assertEquals("DR 1", DB.getSQLValueStringEx(null, "SELECT o.DocStatus||' '||COUNT(l.C_OrderLine_ID) FROM C_Order o"
				+ " JOIN C_OrderLine l ON l.C_Order_ID=o.C_Order_ID WHERE o.C_Order_ID=? GROUP BY o.DocStatus", copy.get_ID()));
	}

	/**
	 * With the client's preference for new instances (AJ_OrderCloneASIAction=C), a sales order of a lot-tracked product
	 * (not stocked: 3.9.4 refuses a sales line naming a lot without stock) is copied with a new lot on each line.
	 */
	@Test
	void aSalesOrderIsCopiedWithNewLots() throws Exception {
		ModelsFixture.partner("LCOPY" + System.nanoTime() % 100000);
		// A lot control that starts at 1, steps by 1 and uses the prefix NV- names new lots NV-1
		// and then NV-2, which the last assertion expects.
		int control = document("M_LotCtl", Map.of("Name", "Copias", "StartNo", 1, "IncrementNo", 1, "CurrentNext", 1, "Prefix", "NV-"), Map.of());
		int set = document("M_AttributeSet", Map.of("Name", "Lotes " + control, "IsLot", true, "IsInstanceAttribute", true,
				"M_LotCtl_ID", control, "MandatoryType", "N"), Map.of());
		int product = document("M_Product", Map.of("Value", "LOT" + control, "Name", "Con lote", "M_Product_Category_ID",
				DB.getSQLValueEx(null, "SELECT M_Product_Category_ID FROM M_Product_Category WHERE Value='Std' AND AD_Client_ID=11"),
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", false, "M_AttributeSet_ID", set), Map.of());
		document("M_ProductPrice", Map.of("M_PriceList_Version_ID", DB.getSQLValueEx(null, "SELECT MAX(M_PriceList_Version_ID) FROM M_PriceList_Version"
				+ " WHERE M_PriceList_ID=100"), "M_Product_ID", product, "PriceList", BigDecimal.TEN, "PriceStd", BigDecimal.TEN, "PriceLimit", BigDecimal.ZERO), Map.of());
		// Both source lines share this single lot, L-A, so differing lot names on the copy can
		// only come from the clone.
		int lot = document("M_Lot", Map.of("M_LotCtl_ID", control, "M_Product_ID", product, "Name", "L-A"), Map.of());
		int asi = document("M_AttributeSetInstance", Map.of("M_AttributeSet_ID", set, "M_Lot_ID", lot, "Lot", "L-A"), Map.of());
		int order = ModelsFixture.order(BigDecimal.ONE, BigDecimal.TEN);
		// Two lines, with quantities 1 and 2, both carry the same instance; the warehouse is
		// passed in the second map, which document() merges in.
		for (int qty = 1; qty <= 2; qty++)
			document("C_OrderLine", Map.of("C_Order_ID", order, "M_Product_ID", product, "M_AttributeSetInstance_ID", asi, "QtyEntered", qty,
					"QtyOrdered", qty, "PriceEntered", BigDecimal.TEN, "PriceActual", BigDecimal.TEN, "PriceList", BigDecimal.TEN,
					"C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100), Map.of("M_Warehouse_ID", 100));
		// The preference is saved only after the source lines exist, so it acts on the copy alone.
		document("AJ_ClientPreference", Map.of("AD_Org_ID", 0, "AJ_OrderCloneASIAction", "C"), Map.of());

		// The field list leaves out the dates, so the copy gets only the organization and these
		// six columns from the source.
		assertEquals("DR 2", copy("C_Order", order, 186, 143, "IsSOTrx C_BPartner_ID C_BPartner_Location_ID M_PriceList_ID C_Currency_ID M_Warehouse_ID", "C_OrderLine"));
		// The copy is taken to be the highest C_Order_ID, so no other order may be saved between
		// the clone and this query. The lots are listed in line order.
		assertEquals("NV-1 NV-2", DB.getSQLValueStringEx(null, "SELECT STRING_AGG(m.Name, ' ' ORDER BY l.Line) FROM C_OrderLine l"
				+ " JOIN M_AttributeSetInstance a ON a.M_AttributeSetInstance_ID=l.M_AttributeSetInstance_ID JOIN M_Lot m ON m.M_Lot_ID=a.M_Lot_ID"
				+ " WHERE l.C_Order_ID=(SELECT MAX(C_Order_ID) FROM C_Order)"));
	}

	/**
	 * A purchase order (Purchase Order, tab 294) and a vendor invoice (Invoice (Vendor), tab 290) get both lines; the
	 * purchase order is refused from the Sales Order window.
	 */
	@Test
	void purchaseDocumentsAreCopiedWithTheirLines() throws Exception {
		ModelsFixture.partner("PCOPY" + System.nanoTime() % 100000);
		// IsSOPriceList false makes this a purchase list, which both purchase sources use through
		// the shared header.
		int list = document("M_PriceList", Map.of("Name", "Compras " + ModelsFixture.partner, "C_Currency_ID", 228,
				"IsSOPriceList", false, "PricePrecision", 0), Map.of());
		// The same header values serve the order and the invoice; document() adds the doc types,
		// plus the warehouse and dates for the order.
		Map<String, Object> head = Map.of("IsSOTrx", false, "C_BPartner_ID", ModelsFixture.partner,
				"C_BPartner_Location_ID", ModelsFixture.location, "M_PriceList_ID", list, "C_Currency_ID", 228,
				"C_PaymentTerm_ID", ModelsFixture.term, "PaymentRule", "P");
		int order = document("C_Order", head, Map.of("C_DocTypeTarget_ID", 101, "C_DocType_ID", 101, "M_Warehouse_ID", 100,
				"DateOrdered", LocalDate.now(), "DatePromised", LocalDate.now()));
		int invoice = document("C_Invoice", head, Map.of("C_DocTypeTarget_ID", 103, "C_DocType_ID", 103));
		// The version is valid from the day before, so its prices apply to documents dated today.
		int version = document("M_PriceList_Version", Map.of("M_PriceList_ID", list, "Name", "Compras",
				"ValidFrom", LocalDate.now().minusDays(1)), Map.of());
		// Two products give each source two lines, so each copy below must report 2.
		for (int product : new int[] { ModelsFixture.product, ModelsFixture.flaggedProduct }) {
			document("M_ProductPrice", Map.of("M_PriceList_Version_ID", version, "M_Product_ID", product, "PriceList",
					BigDecimal.TEN, "PriceStd", BigDecimal.TEN, "PriceLimit", BigDecimal.ZERO), Map.of());
			Map<String, Object> line = Map.of("M_Product_ID", product, "PriceEntered", BigDecimal.TEN, "PriceActual",
					BigDecimal.TEN, "PriceList", BigDecimal.TEN, "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100);
			document("C_OrderLine", line, Map.of("C_Order_ID", order, "QtyEntered", BigDecimal.ONE, "QtyOrdered", BigDecimal.ONE));
			document("C_InvoiceLine", line, Map.of("C_Invoice_ID", invoice, "QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE));
		}

		assertEquals("DR 2", copy("C_Order", order, 294, 181, "IsSOTrx C_BPartner_ID C_BPartner_Location_ID M_PriceList_ID C_Currency_ID M_Warehouse_ID", "C_OrderLine"));
		// Only the exception is checked, using a shorter field list that has no location.
		assertThrows(AdempiereException.class, () -> copy("C_Order", order, 186, 143, "IsSOTrx C_BPartner_ID M_PriceList_ID", "C_OrderLine"));
		// The invoice field list has no M_Warehouse_ID, unlike the order's.
		assertEquals("DR 2", copy("C_Invoice", invoice, 290, 183, "IsSOTrx C_BPartner_ID C_BPartner_Location_ID M_PriceList_ID C_Currency_ID", "C_InvoiceLine"));
	}

	/**
	 * A receipt (Material Receipt, tab 296, whose lines are generated), a movement (Inventory Move, 259), a physical
	 * inventory (Physical Inventory, 255) and an internal use (Internal Use Inventory, 682) get both lines.
	 */
	@Test
	void stockDocumentsAreCopiedWithTheirLines() throws Exception {
		ModelsFixture.partner("SCOPY" + System.nanoTime() % 100000);
		// The internal-use lines need a charge; both products take this one, looked up by name.
		int charge = DB.getSQLValueEx(null, "SELECT C_Charge_ID FROM C_Charge WHERE Name='Garantia' AND AD_Client_ID=11");
		int receipt = document("M_InOut", Map.of("IsSOTrx", false, "MovementType", "V+", "C_DocType_ID", 107,
				"C_BPartner_ID", ModelsFixture.partner, "C_BPartner_Location_ID", ModelsFixture.location), Map.of("M_Warehouse_ID", 100));
		// A second locator in warehouse 100 serves as the move's target, so each movement line
		// goes from locator 100 to this one.
		int bin = document("M_Locator", Map.of("M_Warehouse_ID", 100, "Value", "BIN" + System.nanoTime() % 100000,
				"X", "1", "Y", "1", "Z", "1", "PriorityNo", 50), Map.of());
		int movement = document("M_Movement", Map.of("C_DocType_ID", 108), Map.of());
		int count = document("M_Inventory", Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100), Map.of());
		// The count and the internal use share doc type 109. They differ only in their lines and
		// in the tab they are copied from: 255 for the count, 682 for the internal use.
		int use = document("M_Inventory", Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100), Map.of());
		for (int product : new int[] { ModelsFixture.product, ModelsFixture.flaggedProduct }) {
			// These values are shared by every line; each document adds its parent id and the
			// quantity column it uses.
			Map<String, Object> line = Map.of("M_Product_ID", product, "M_Locator_ID", 100);
			document("M_InOutLine", line, Map.of("M_InOut_ID", receipt, "C_UOM_ID", 100, "QtyEntered", BigDecimal.ONE, "MovementQty", BigDecimal.ONE));
			document("M_MovementLine", line, Map.of("M_Movement_ID", movement, "M_LocatorTo_ID", bin, "MovementQty", BigDecimal.ONE));
			document("M_InventoryLine", line, Map.of("M_Inventory_ID", count, "QtyCount", BigDecimal.ONE));
			document("M_InventoryLine", line, Map.of("M_Inventory_ID", use, "QtyInternalUse", BigDecimal.ONE, "C_Charge_ID", charge));
		}

		assertEquals("DR 2", copy("M_InOut", receipt, 296, 184, "IsSOTrx MovementType C_BPartner_ID C_BPartner_Location_ID M_Warehouse_ID", "M_InOutLine"));
		// An empty field list gives the copy only its organization; copy() skips the single empty
		// name that the split yields.
		assertEquals("DR 2", copy("M_Movement", movement, 259, 170, "", "M_MovementLine"));
		assertEquals("DR 2", copy("M_Inventory", count, 255, 168, "M_Warehouse_ID", "M_InventoryLine"));
		assertEquals("DR 2", copy("M_Inventory", use, 682, 341, "M_Warehouse_ID", "M_InventoryLine"));
	}

	/** A production with a plan (Production, tab 319) and one without (the company's window, tab 2000022) get both lines. */
	@Test
	void productionsAreCopiedWithTheirLines() throws Exception {
		ModelsFixture.load();
		Map<String, Object> head = Map.of("M_Product_ID", ModelsFixture.product, "M_Locator_ID", 100,
				"ProductionQty", BigDecimal.ONE, "C_DocType_ID", 110);
		int planned = document("M_Production", head, Map.of());
		int plan = document("M_ProductionPlan", Map.of("M_Production_ID", planned, "Line", 10, "M_Product_ID",
				ModelsFixture.product, "M_Locator_ID", 100, "ProductionQty", BigDecimal.ONE), Map.of());
		int single = document("M_Production", head, Map.of());
		for (int product : new int[] { ModelsFixture.product, ModelsFixture.flaggedProduct }) {
			Map<String, Object> line = Map.of("M_Product_ID", product, "M_Locator_ID", 100, "MovementQty", BigDecimal.ONE,
					"PlannedQty", BigDecimal.ONE, "IsEndProduct", product == ModelsFixture.product);
			document("M_ProductionLine", line, Map.of("M_Production_ID", planned, "M_ProductionPlan_ID", plan));
			// The second production's lines name no plan, unlike those of the first.
			document("M_ProductionLine", line, Map.of("M_Production_ID", single));
		}

		// The window id of tab 2000022 is read from AD_Tab rather than written out.
		int window = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM AD_Tab WHERE AD_Tab_ID=2000022");
		assertEquals("DR 2", copy("M_Production", planned, 319, 191, "M_Product_ID M_Locator_ID ProductionQty", "M_ProductionLine"));
		assertEquals("DR 2", copy("M_Production", single, 2000022, window, "M_Product_ID M_Locator_ID ProductionQty", "M_ProductionLine"));
	}

	/** An import format (Import Loader Format, tab 315) gets both of its fields. */
	@Test
	void anImportFormatIsCopiedWithItsFields() throws Exception {
		ModelsFixture.load();
		int table = MTable.getTable_ID("C_BPartner");
		int format = document("AD_ImpFormat", Map.of("Name", "Partners " + System.nanoTime(), "AD_Table_ID", table,
				"FormatType", "C"), Map.of());
		for (String column : new String[] { "Value", "Name" })
			document("AD_ImpFormat_Row", Map.of("AD_ImpFormat_ID", format, "Name", column, "SeqNo", column.length(),
					"AD_Column_ID", MColumn.getColumn_ID("C_BPartner", column), "DataType", "S"), Map.of());

		// AD_ImpFormat has no DocStatus, so copy() returns an empty status and the result is a
		// space followed by the row count.
		assertEquals(" 2", copy("AD_ImpFormat", format, 315, 189, "Name AD_Table_ID FormatType", "AD_ImpFormat_Row"));
	}

	/** Saves a record of the table with the values given, as a user does from the start; returns its id. */
	private static int document(String table, Map<String, Object> values, Map<String, Object> more) {
		// putAll runs second, so a key present in both maps takes its value from more.
		Map<String, Object> all = new HashMap<>(values);
		all.putAll(more);
		return Host.save(table, 0, all).get_ID();
	}

	/**
	 * Copies the saved record from its window's tab into a new one holding the record's organization and the fields
	 * named (what the user enters before saving); returns the copy's status and its number of lines.
	 */
	private static String copy(String table, int sourceId, int tab, int window, String fields, String lineTable)
			throws Exception {
		PO source = MTable.get(Env.getCtx(), table).getPO(sourceId, null);
		// getPO with id 0 gives a new, unsaved record of the table, which the clone saves.
		PO copy = MTable.get(Env.getCtx(), table).getPO(0, null);
		copy.setAD_Org_ID(source.getAD_Org_ID());
		// Splitting an empty string on a space yields one empty element, and isEmpty skips it, so
		// an empty list sets no field.
		for (String field : fields.split(" "))
			if (!field.isEmpty())
				copy.set_ValueOfColumn(field, source.get_Value(field));

		assertTrue(DocumentClone.save(copy, sourceId, tab, window));

		// A get_ColumnIndex below 0 means the table has no DocStatus column. The line count relies
		// on the line table keying its parent by the table name plus _ID, as C_Order_ID does in
		// C_OrderLine.
		return (copy.get_ColumnIndex("DocStatus") < 0 ? "" : DB.getSQLValueStringEx(null, "SELECT DocStatus FROM " + table
				+ " WHERE " + table + "_ID=?", copy.get_ID())) + " " + DB.getSQLValueEx(null, "SELECT COUNT(*) FROM "
				+ lineTable + " WHERE " + table + "_ID=?", copy.get_ID());
	}
}
