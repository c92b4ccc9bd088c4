/*
 * Runs the stock validators end to end: tests create new products, receive them through a
 * completed vendor receipt into locator 100, then drive shipments, customer returns, internal-use
 * inventories, movements and productions, checking the refusal text or the resulting storage,
 * transactions and statuses. stocked chains product and inOut and returns the product with its
 * received instance; shipment builds lines from the order's lines through inOut; production builds
 * a bill of materials and a drafted production. The BeforeAll step only sets a partner, for tests
 * that do not make their own. Configuration changed through sysConfig is restored in a finally
 * block.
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
import org.junit.jupiter.api.function.Executable;

import standin.Host;

/** The stock validators of this area, through saves and document actions as the ERP runs them. */
class StockValidatorsTest {

	/**
	 * Midnight of the current day, used as movement and accounting date so stock counted at the
	 * document's date includes today's receipts.
	 */
	private static final Timestamp TODAY = Timestamp.valueOf(LocalDate.now().atStartOfDay());

	@BeforeAll
	static void host() {
		ModelsFixture.partner("STK0");
	}

	private static String value(String sql, Object... params) {
		return DB.getSQLValueStringEx(null, sql, params);
	}

	/**
	 * Checks both the exception type and that its message contains the text; on failure the full
	 * message is shown.
	 */
	private static void refused(String text, Executable action) {
		AdempiereException e = assertThrows(AdempiereException.class, action);
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}

	private static int product(String value) {
		// Value gets a suffix from nanoTime so repeated calls and runs get distinct values;
		// category comes from the fixture product.
		return Host.save("M_Product", 0, Map.of("Value", value + System.nanoTime() % 100000, "Name", value,
				"M_Product_Category_ID", DB.getSQLValueEx(null, "SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?", ModelsFixture.product),
				"C_TaxCategory_ID", ModelsFixture.taxCategory, "C_UOM_ID", 100, "ProductType", "I", "IsStocked", true)).get_ID();
	}

	/** A new stocked product with a completed vendor receipt of qty into locator 100; returns {product, ASI}. */
	private static int[] stocked(String value, int qty) {
		int product = product(value);
		// Gives the new product the fixture product's prices so it can be ordered.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
				+ " SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,1000,1000,0 FROM M_ProductPrice WHERE M_Product_ID=?",
				new Object[] { product, ModelsFixture.product }, null);
		// A vendor receipt, not a sales transaction, with no order.
		int receipt = inOut(107, "V+", false, 0);
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", receipt, "M_Product_ID", product, "M_Locator_ID", 100,
				"MovementQty", new BigDecimal(qty), "QtyEntered", new BigDecimal(qty), "C_UOM_ID", 100));
		Host.docAction("M_InOut", receipt, "CO");
		// The receipt line was saved with no instance, so the instance is read back from the
		// transactions its completion wrote; a new product has only the receipt's.
		return new int[] { product, DB.getSQLValueEx(null, "SELECT MAX(M_AttributeSetInstance_ID) FROM M_Transaction WHERE M_Product_ID=?", product) };
	}

	private static int inOut(int docType, String movementType, boolean so, int order) {
		Map<String, Object> head = new HashMap<>(Map.of("C_DocType_ID", docType, "M_Warehouse_ID", 100,
				"C_BPartner_ID", ModelsFixture.partner, "C_BPartner_Location_ID", ModelsFixture.location, "MovementType", movementType,
				"IsSOTrx", so, "MovementDate", TODAY, "DateAcct", TODAY));
		// An order of 0 leaves the header without an order, as for vendor receipts.
		if (order > 0)
			head.put("C_Order_ID", order);
		return Host.save("M_InOut", 0, head).get_ID();
	}

	/** A drafted customer shipment of the order's lines, each with the given qty of the received lot. */
	private static int shipment(int order, int asi, int... qty) {
		int id = inOut(106, "C-", true, order);
		// i walks qty in the order lines' Line order; qty needs at least one entry per line.
		// Map.of evaluates its arguments left to right, so MovementQty and QtyEntered read the
		// same element before i++ takes effect.
		int i = 0;
		for (int[] line : ModelsFixture.lines("SELECT C_OrderLine_ID, M_Product_ID FROM C_OrderLine WHERE C_Order_ID=? ORDER BY Line", order))
			Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", id, "C_OrderLine_ID", line[0], "M_Product_ID", line[1],
					"M_Locator_ID", 100, "MovementQty", new BigDecimal(qty[i]), "QtyEntered", new BigDecimal(qty[i++]),
					"C_UOM_ID", 100, "M_AttributeSetInstance_ID", asi));
		return id;
	}

	@Test
	void shipmentOverTheStockOrTheOrderIsRefused() {
		ModelsFixture.partner("STK1");
		int[] stock = stocked("ENT", 5);
		int order = ModelsFixture.order(new BigDecimal("3"), new BigDecimal("1000"), stock[0]);

		// 6 exceeds the 5 on hand, so completion must be refused as negative stock.
		int tooMuch = shipment(order, stock[1], 6);
		refused("stock negativo", () -> Host.docAction("M_InOut", tooMuch, "CO"));
		// 4 fits the stock but exceeds the 3 ordered, and is refused for that reason.
		int overOrder = shipment(order, stock[1], 4);
		refused("más cantidad que la Nota de Venta", () -> Host.docAction("M_InOut", overOrder, "CO"));

		// The refused drafts stay uncompleted, so this shipment of 3 still sees all 5 units.
		int ok = shipment(order, stock[1], 3);
		Host.docAction("M_InOut", ok, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM M_InOut WHERE M_InOut_ID=?", ok));
	}

	@Test
	void shipmentLineWithNoInstanceCompletesFromTheReceivedInstance() {
		ModelsFixture.partner("NOI1");
		int[] stock = stocked("NOI", 3);
		// Instance 0 leaves the shipment line without an instance; completion must record the
		// received instance in its material allocation.
		int shipment = shipment(ModelsFixture.order(new BigDecimal("2"), new BigDecimal("1000"), stock[0]), 0, 2);
		Host.docAction("M_InOut", shipment, "CO");
		assertEquals(stock[1], DB.getSQLValueEx(null, "SELECT MAX(ma.M_AttributeSetInstance_ID) FROM M_InOutLineMA ma"
				+ " JOIN M_InOutLine l ON l.M_InOutLine_ID=ma.M_InOutLine_ID WHERE l.M_InOut_ID=?", shipment));
	}

	@Test
	void invoiceIsLinkedOnlyToTheDeliveryLineOfTheSameOrderLineAndQty() {
		ModelsFixture.partner("LNK1");
		int[] stock = stocked("LNK", 10);
		int order = ModelsFixture.order(new BigDecimal("2"), new BigDecimal("1000"), stock[0], stock[0]);
		// Two order lines of 2 units: the first is shipped in full, the second only 1.
		int shipment = shipment(order, stock[1], 2, 1);
		Host.docAction("M_InOut", shipment, "CO");
		int invoice = ModelsFixture.invoiceOf(order, ModelsFixture.docARI, Map.of());

		Host.docAction("C_Invoice", invoice, "CO");

		assertEquals("10:Y 20:N", value("SELECT string_agg(il.Line||':'||CASE WHEN il.M_InOutLine_ID=sl.M_InOutLine_ID"
				+ " AND sl.C_InvoiceLine_ID=il.C_InvoiceLine_ID AND sl.IsInvoiced='Y' THEN 'Y' ELSE 'N' END, ' ' ORDER BY il.Line)"
				+ " FROM C_InvoiceLine il JOIN M_InOutLine sl ON sl.C_OrderLine_ID=il.C_OrderLine_ID AND sl.M_InOut_ID=?"
				+ " WHERE il.C_Invoice_ID=?", shipment, invoice));
	}

	@Test
	void voidOfACustomerReturnWhoseStockIsGoneIsRefused() {
		ModelsFixture.partner("VNS1");
		int[] stock = stocked("VNS", 4);
		int order = ModelsFixture.order(new BigDecimal("3"), new BigDecimal("1000"), stock[0]);
		// Shipping 3 of the 4 received leaves 1.
		Host.docAction("M_InOut", shipment(order, stock[1], 3), "CO");
		int ret = inOut(ModelsFixture.docMMR, "C+", true, order);
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", ret, "M_Product_ID", stock[0], "M_Locator_ID", 100, "C_OrderLine_ID",
				DB.getSQLValueEx(null, "SELECT MAX(C_OrderLine_ID) FROM C_OrderLine WHERE C_Order_ID=?", order),
				"MovementQty", new BigDecimal("3"), "QtyEntered", new BigDecimal("3"), "C_UOM_ID", 100, "M_AttributeSetInstance_ID", stock[1]));
		// Returning 3 raises stock to 4, then the next shipment of 3 brings it back to 1.
		Host.docAction("M_InOut", ret, "CO");
		Host.docAction("M_InOut", shipment(order, stock[1], 3), "CO");
		// 1 left: reversing the return of 3 would leave -2
		refused("dejaría stock negativo", () -> Host.docAction("M_InOut", ret, "VO"));
		// The refused void leaves the return completed.
		assertEquals("CO", value("SELECT DocStatus FROM M_InOut WHERE M_InOut_ID=?", ret));
	}

	@Test
	void consumptionOverTheStockAtItsDateIsRefusedAndItsVoidGivesTheStockBack() {
		int[] stock = stocked("CON", 5);
		int inventory = Host.save("M_Inventory", 0, Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100, "MovementDate", TODAY)).get_ID();
		int line = Host.save("M_InventoryLine", 0, Map.of("M_Inventory_ID", inventory, "M_Product_ID", stock[0], "M_Locator_ID", 100,
				"M_AttributeSetInstance_ID", stock[1], "QtyInternalUse", new BigDecimal("7"), "C_Charge_ID",
				DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE AD_Client_ID=11"))).get_ID();
		// Saving the line must fill book quantity with the 5 on hand.
		assertEquals(0, new BigDecimal("5").compareTo(DB.getSQLValueBD(null, "SELECT QtyBook FROM M_InventoryLine WHERE M_InventoryLine_ID=?", line)));
		// Using 7 of 5 must be refused on completion.
		refused("dejaría el stock negativo", () -> Host.docAction("M_Inventory", inventory, "CO"));

		Host.save("M_InventoryLine", line, Map.of("QtyInternalUse", new BigDecimal("3")));
		Host.docAction("M_Inventory", inventory, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
		// Voiding the completed use of 3 gives the stock back and must leave the document voided.
		Host.docAction("M_Inventory", inventory, "VO");
		assertEquals("VO", value("SELECT DocStatus FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
	}

	/** What is left of two receipts' stock under the instances they were received with, e.g. "8 5". */
	private static String receivedLeft(int[] first, int[] second) {
		// TRIM_SCALE drops trailing zeros so amounts read like "8"; ordered by product id, with
		// the first argument's product created first in both callers.
		return value("SELECT string_agg(TRIM_SCALE(QtyOnHand)::text, ' ' ORDER BY M_Product_ID) FROM M_Storage"
				+ " WHERE (M_Product_ID=? AND M_AttributeSetInstance_ID=?) OR (M_Product_ID=? AND M_AttributeSetInstance_ID=?)",
				first[0], first[1], second[0], second[1]);
	}

	@Test
	void internalUseOfReceivedStockOnLinesWithNoInstanceDrawsFromTheReceivedInstances() {
		int[] first = stocked("IUA", 10), second = stocked("IUB", 6);
		int charge = DB.getSQLValueEx(null, "SELECT MIN(C_Charge_ID) FROM C_Charge WHERE AD_Client_ID=11");
		int inventory = Host.save("M_Inventory", 0, Map.of("C_DocType_ID", 109, "M_Warehouse_ID", 100, "MovementDate", TODAY)).get_ID();
		int line = Host.save("M_InventoryLine", 0, Map.of("M_Inventory_ID", inventory, "M_Product_ID", first[0], "M_Locator_ID", 100,
				"QtyInternalUse", new BigDecimal("11"), "C_Charge_ID", charge)).get_ID();
		Host.save("M_InventoryLine", 0, Map.of("M_Inventory_ID", inventory, "M_Product_ID", second[0], "M_Locator_ID", 100,
				"QtyInternalUse", BigDecimal.ONE, "C_Charge_ID", charge));
		// 11 of the first product exceeds its 10 received, and the message shows the 10 available
		// at the document's date.
		refused("Disponible a la fecha del documento: 10", () -> Host.docAction("M_Inventory", inventory, "CO"));

		Host.save("M_InventoryLine", line, Map.of("QtyInternalUse", new BigDecimal("2")));
		Host.docAction("M_Inventory", inventory, "CO");
		// 10 − 2 = 8 and 6 − 1 = 5 remain under the received instances.
		assertEquals("8 5", receivedLeft(first, second));
	}

	@Test
	void movementDateOfACompletedShipmentIsFrozenOnlyWhenConfigured() {
		ModelsFixture.partner("BMD1");
		int[] stock = stocked("BMD", 2);
		int order = ModelsFixture.order(new BigDecimal("2"), new BigDecimal("1000"), stock[0]);
		int shipment = shipment(order, stock[1], 2);
		Host.docAction("M_InOut", shipment, "CO");
		Timestamp yesterday = Timestamp.valueOf(LocalDate.now().minusDays(1).atStartOfDay());
		// With the setting at Y, changing a completed shipment's movement date must be refused.
		sysConfig("MOVEMENTDATE_CHANGE_COMPLETED", "Y");
		try {
			refused("ya está finalizado", () -> Host.save("M_InOut", shipment, Map.of("MovementDate", yesterday)));
		} finally {
			// Restored in finally so a failed assertion still leaves the setting at N.
			sysConfig("MOVEMENTDATE_CHANGE_COMPLETED", "N");
		}
		Host.save("M_InOut", shipment, Map.of("MovementDate", yesterday));
		// With the setting at N the change is allowed and the shipment's transactions must follow
		// the new date.
		assertEquals(yesterday, DB.getSQLValueTSEx(null, "SELECT MAX(t.MovementDate) FROM M_Transaction t JOIN M_InOutLine l"
				+ " ON l.M_InOutLine_ID=t.M_InOutLine_ID WHERE l.M_InOut_ID=?", shipment));
	}

	@Test
	void movementOverTheSourceLocatorStockIsRefused() {
		int[] stock = stocked("MOV", 5);
		// A non-default locator in the same warehouse as the source locator 100.
		int to = locator(100, "N");
		int movement = Host.save("M_Movement", 0, Map.of("C_DocType_ID", 108, "MovementDate", TODAY)).get_ID();
		int line = Host.save("M_MovementLine", 0, Map.of("M_Movement_ID", movement, "M_Product_ID", stock[0], "M_Locator_ID", 100,
				"M_LocatorTo_ID", to, "M_AttributeSetInstance_ID", stock[1], "MovementQty", new BigDecimal("8"))).get_ID();
		// Moving 8 of 5 on the source locator must be refused.
		refused("no existe stock suficiente", () -> Host.docAction("M_Movement", movement, "CO"));

		Host.save("M_MovementLine", line, Map.of("MovementQty", new BigDecimal("5")));
		Host.docAction("M_Movement", movement, "CO");
		// After moving 5 the new locator holds exactly 5.
		assertEquals(0, new BigDecimal("5").compareTo(DB.getSQLValueBD(null, "SELECT SUM(QtyOnHand) FROM M_Storage WHERE M_Locator_ID=?", to)));
	}

	/** A new locator of the warehouse (of its organisation). */
	private static int locator(int warehouse, String isDefault) {
		// The id comes from the client's sequence; the organisation is copied from the warehouse,
		// so the locator belongs to it.
		int id = DB.getNextID(Host.AD_CLIENT_ID, "M_Locator", null);
		DB.executeUpdateEx("INSERT INTO M_Locator (M_Locator_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,Value,X,Y,Z,PriorityNo,IsDefault)"
				+ " SELECT ?,11,AD_Org_ID,M_Warehouse_ID,?,'L','0','0',50,? FROM M_Warehouse WHERE M_Warehouse_ID=?",
				new Object[] { id, "L" + id, isDefault, warehouse }, null);
		return id;
	}

	/** A drafted production (MustBeStocked) of 1 end product from qty of the component's lot; returns its id. */
	private static int production(int component, int asi, String componentQty) {
		int end = product("FIN");
		// The end product is marked as a verified bill of materials so a production can use it.
		DB.executeUpdateEx("UPDATE M_Product SET IsBOM='Y', IsVerified='Y' WHERE M_Product_ID=?", new Object[] { end }, null);
		DB.executeUpdateEx("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_ID,BOMType,BOMUse,ValidFrom)"
				+ " SELECT ?,11,0,Value,'Receta',M_Product_ID,'A','M','2020-01-01' FROM M_Product WHERE M_Product_ID=?",
				new Object[] { DB.getNextID(11, "PP_Product_BOM", null), end }, null);
		// Cache reset so the new BOM row inserted by SQL is seen.
		CacheMgt.get().reset();
		int id = Host.save("M_Production", 0, Map.of("C_DocType_ID", 110, "M_Product_ID", end, "ProductionQty", BigDecimal.ONE,
				"M_Locator_ID", 100, "MovementDate", TODAY, "MustBeStocked", true)).get_ID();
		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", id, "Line", 10, "M_Product_ID", end, "M_Locator_ID", 100,
				"MovementQty", BigDecimal.ONE, "IsEndProduct", true));
		// componentQty carries the sign: negative means consumption; a positive value must be
		// refused on this save.
		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", id, "Line", 20, "M_Product_ID", component, "M_Locator_ID", 100,
				"MovementQty", new BigDecimal(componentQty), "IsEndProduct", false, "M_AttributeSetInstance_ID", asi));
		// IsCreated is set only after both lines exist.
		Host.save("M_Production", id, Map.of("IsCreated", true));
		return id;
	}

	@Test
	void productionLinesKeepTheirSignAndAProductionNeedsItsComponentsInStock() {
		int[] stock = stocked("CMP", 5);
		refused("Solo el 'Producto final' puede tener cantidad positiva", () -> production(stock[0], stock[1], "2"));
		// Consuming 7 of 5 is accepted as a draft but refused on completion.
		int production = production(stock[0], stock[1], "-7");
		refused("no tiene stock suficiente", () -> Host.docAction("M_Production", production, "CO"));

		int enough = production(stock[0], stock[1], "-2");
		Host.docAction("M_Production", enough, "CO");
		assertEquals("CO", value("SELECT DocStatus FROM M_Production WHERE M_Production_ID=?", enough));
	}

	@Test
	void refusedVoidOfAProductionLeavesTheSignOfLaterLinesChecked() {
		int[] stock = stocked("VOI", 5);
		int production = production(stock[0], stock[1], "-2");
		Host.docAction("M_Production", production, "CO");
		// The date is moved back by SQL so the void sees a production older than 7 days.
		DB.executeUpdateEx("UPDATE M_Production SET MovementDate=MovementDate-INTERVAL '10 days' WHERE M_Production_ID=?",
				new Object[] { production }, null);
		refused("más de 7 días", () -> Host.docAction("M_Production", production, "VO"));
		// After the refused void, a positive component quantity on a new production must still be
		// refused.
		refused("Solo el 'Producto final' puede tener cantidad positiva", () -> production(stock[0], stock[1], "2"));
	}

	@Test
	void productionOfReceivedComponentsOnLinesWithNoInstanceDrawsFromTheReceivedInstances() {
		int[] first = stocked("PCA", 10), second = stocked("PCB", 6);
		int end = product("KIT");
		Host.save("M_Product", end, Map.of("IsBOM", true));
		int bom = Host.save("PP_Product_BOM", 0, Map.of("Value", value("SELECT Value FROM M_Product WHERE M_Product_ID=?", end), "Name", "Receta",
				"M_Product_ID", end, "BOMType", "A", "BOMUse", "M", "ValidFrom", "2020-01-01", "IsDefault", true)).get_ID();
		// Each row holds product, Line and QtyBOM: two of the first product and one of the second
		// per kit.
		for (int[] component : new int[][] { { first[0], 10, 2 }, { second[0], 20, 1 } })
			Host.save("PP_Product_BOMLine", 0, Map.of("PP_Product_BOM_ID", bom, "Line", component[1], "M_Product_ID", component[0],
					"QtyBOM", component[2], "C_UOM_ID", 100, "ValidFrom", "2020-01-01", "ComponentType", "CO"));
		int batch = Host.save("M_ProductionBatch", 0, Map.of("AD_Org_ID", 11, "C_DocType_ID", 110, "M_Product_ID", end,
				"PP_Product_BOM_ID", bom, "M_Locator_ID", 100, "TargetQty", 1, "MovementDate", TODAY)).get_ID();
		Host.docAction("M_ProductionBatch", batch, "CO");
		// The production is created from the batch with no lines given, and its components carry
		// no instance.
		int production = Host.save("M_Production", 0, Map.of("M_ProductionBatch_ID", batch, "C_DocType_ID", 110, "MustBeStocked", true)).get_ID();

		Host.docAction("M_Production", production, "CO");
		// Completing one kit consumes 2 and 1: 10 − 2 = 8 and 6 − 1 = 5 under the received
		// instances.
		assertEquals("8 5", receivedLeft(first, second));
	}

	@Test
	void productionMovedToAnotherOrganisationTakesItsDefaultLocator() {
		int production = production(stocked("ORG", 5)[0], 0, "-1");
		// Organisation 0 has no default locator, so the change is refused and the production stays
		// in organisation 11.
		refused("No se encontró ubicación predeterminada", () -> Host.save("M_Production", production, Map.of("AD_Org_ID", 0)));
		assertEquals(11, DB.getSQLValueEx(null, "SELECT AD_Org_ID FROM M_Production WHERE M_Production_ID=?", production));

		// The SUC organisation, its warehouse and default locator are created only when missing,
		// so later runs reuse them.
		int org = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(AD_Org_ID),0) FROM AD_Org WHERE Value='SUC'");
		if (org <= 0) {
			org = DB.getNextID(Host.AD_CLIENT_ID, "AD_Org", null);
			DB.executeUpdateEx("INSERT INTO AD_Org (AD_Org_ID,AD_Client_ID,Value,Name) VALUES (?,11,'SUC','Sucursal')", new Object[] { org }, null);
			DB.executeUpdateEx("INSERT INTO AD_OrgInfo (AD_Org_ID,AD_Client_ID,C_Location_ID) VALUES (?,11,100)", new Object[] { org }, null);
			int warehouse = DB.getNextID(Host.AD_CLIENT_ID, "M_Warehouse", null);
			DB.executeUpdateEx("INSERT INTO M_Warehouse (M_Warehouse_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_Location_ID,Separator)"
					+ " VALUES (?,11,?,'SUC','Sucursal',100,'*')", new Object[] { warehouse, org }, null);
			locator(warehouse, "Y");
		}
		Host.save("M_Production", production, Map.of("AD_Org_ID", org));
		int locator = DB.getSQLValueEx(null, "SELECT M_Locator_ID FROM M_Locator WHERE AD_Org_ID=? AND IsDefault='Y'", org);
		assertEquals(locator, DB.getSQLValueEx(null, "SELECT M_Locator_ID FROM M_Production WHERE M_Production_ID=?", production));
		// Header and every line must take the new organisation and its default locator, so the
		// distinct aggregate yields one pair.
		assertEquals(org + " " + locator, value("SELECT string_agg(DISTINCT AD_Org_ID||' '||M_Locator_ID, ',') FROM M_ProductionLine"
				+ " WHERE M_Production_ID=?", production));
	}

	@Test
	void consumptionOfASalesProductionSetsTheUnitCostOfItsOrderLine() {
		int component = product("CST");
		// The component's current cost is 10.
		DB.executeUpdateEx("INSERT INTO M_Cost (AD_Client_ID,AD_Org_ID,M_Product_ID,M_CostType_ID,C_AcctSchema_ID,M_CostElement_ID,"
				+ "M_AttributeSetInstance_ID,M_Warehouse_ID,CurrentCostPrice,IsActive) VALUES (11,0,?,0,0,0,0,0,10,'Y')", new Object[] { component }, null);
		int order = ModelsFixture.order(new BigDecimal("2"), BigDecimal.TEN, ModelsFixture.product);
		int orderLine = DB.getSQLValueEx(null, "SELECT MIN(C_OrderLine_ID) FROM C_OrderLine WHERE C_Order_ID=?", order);
		// A production of 2 end units tied to the sales order line.
		int production = Host.save("M_Production", 0, Map.of("C_DocType_ID", 110, "M_Product_ID", product("FIN"), "ProductionQty",
				new BigDecimal("2"), "M_Locator_ID", 100, "MovementDate", TODAY, "C_OrderLine_ID", orderLine)).get_ID();

		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", production, "Line", 20, "M_Product_ID", component, "M_Locator_ID", 100,
				"MovementQty", new BigDecimal("-6"), "IsEndProduct", false));
		// Consuming 6 at cost 10 is 60, spread over 2 end units: unit cost 30 on the order line.
		assertEquals(0, new BigDecimal("30").compareTo(DB.getSQLValueBDEx(null, "SELECT CostAmt FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLine)));
	}

	private static void sysConfig(String name, String value) {
		// Sets the value through the database function, then resets the cache so validators read
		// it rather than a cached value.
		DB.getSQLValueEx(null, "SELECT ad_set_sysconfig(?,?)", name, value);
		CacheMgt.get().reset();
	}
}
