/*
 * Exercises the production processes and document actions end to end through Host, building each
 * case with raw SQL in client 11 and reading the outcome back with SQL. Shared builders make a
 * drafted one-unit production in a completed batch, a BOM product whose default recipe takes 2 of
 * the fixture product, and a box plus a line locator of type 'w'. Several tests take orders from
 * InvoicingProcessesTest. Settings are inserted as AD_SysConfig rows with a cache reset, then
 * removed in finally blocks. PRODUCED separates a production that moved stock from one that only
 * changed status.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.compiere.model.MInOut;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduction;
import org.compiere.model.MTable;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/**
 * Productions: made from sales order lines, shipments and moved boxes, completed in bulk, switched by width and
 * moved to the order's warehouse; the inventory, attribute instances and reservations they draw on.
 */
class ProductionProcessesTest {

	/**
	 * Loads ModelsFixture, whose ids (product, tax category, partner, location and document types)
	 * the builders and tests reuse.
	 */
	@BeforeAll
	static void host() {
		ModelsFixture.load();
	}

	/** The stock a completed production moved for a product (its M_Transaction rows). */
	static final String PRODUCED = "SELECT COALESCE(SUM(t.MovementQty),0) FROM M_Transaction t JOIN M_ProductionLine pl ON pl.M_ProductionLine_ID=t.M_ProductionLine_ID"
			+ " WHERE pl.M_Production_ID=? AND t.M_Product_ID=?";

	/**
	 * Next key from the table's sequence for Host.AD_CLIENT_ID, outside any transaction; every row
	 * built here takes its key this way.
	 */
	static int id(String table) {
		return DB.getNextID(Host.AD_CLIENT_ID, table, null);
	}

	/**
	 * Runs the statement outside any transaction, so the row is already in place when the next
	 * process runs.
	 */
	static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
	}

	/** A drafted production of 1 unit of a new BOM product in that locator, in a new completed batch; returns its id. */
	static int production(int locator, int header) {
		// Category and tax category are copied from the fixture product; the Value gets the new id
		// appended, so it differs on every run.
		int product = id("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked,IsBOM,IsVerified,"
				+ "M_Product_Category_ID,C_TaxCategory_ID) SELECT ?,11,0,?,'Pan',100,'I','Y','Y','Y',M_Product_Category_ID,C_TaxCategory_ID"
				+ " FROM M_Product WHERE M_Product_ID=?", product, "PAN" + product, ModelsFixture.product);
		// This recipe row has no lines; the production below is given its end-product line
		// directly.
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_ID,BOMType,BOMUse,ValidFrom) "
				+ "VALUES (?,11,0,?,'Receta',?,'A','M','2020-01-01')", id("PP_Product_BOM"), "PAN" + product, product);
		int batch = id("M_ProductionBatch");
		// The batch goes in already completed and processed, and a header of 0 or less is stored
		// as NULL, so the batch then belongs to no header.
		sql("INSERT INTO M_ProductionBatch (M_ProductionBatch_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,DocStatus,DocAction,"
				+ "M_Product_ID,M_Locator_ID,MovementDate,TargetQty,M_ProductionBatchHeader_ID,Processed) VALUES (?,11,11,?,110,'CO','CL',?,?,now(),1,?,'Y')",
				batch, "PB-" + batch, product, locator, header > 0 ? header : null);
		// One end-product batch line with nothing reserved.
		sql("INSERT INTO M_ProductionBatchLine (M_ProductionBatchLine_ID,AD_Client_ID,AD_Org_ID,M_ProductionBatch_ID,M_Product_ID,IsEndProduct,"
				+ "QtyReserved) VALUES (?,11,11,?,?,'Y',0)", id("M_ProductionBatchLine"), batch, product);
		int production = id("M_Production");
		// A draft production (DocStatus DR, DocAction CO, IsCreated 'Y') of quantity 1, tied to
		// the batch.
		sql("INSERT INTO M_Production (M_Production_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,DocStatus,DocAction,Processed,"
				+ "M_Product_ID,ProductionQty,M_Locator_ID,MovementDate,DatePromised,IsCreated,M_ProductionBatch_ID) "
				+ "VALUES (?,11,11,?,110,'DR','CO','N',?,1,?,now(),now(),'Y',?)", production, "PR-" + production, product,
				locator, batch);
		// A single end-product line of +1 at the given locator, with attribute set instance 0.
		sql("INSERT INTO M_ProductionLine (M_ProductionLine_ID,AD_Client_ID,AD_Org_ID,M_Production_ID,Line,M_Product_ID,"
				+ "M_Locator_ID,MovementQty,PlannedQty,QtyUsed,IsEndProduct,M_AttributeSetInstance_ID) VALUES (?,11,11,?,10,?,?,1,1,0,'Y',0)",
				id("M_ProductionLine"), production, product, locator);
		return production;
	}

	@Test
	void outputOfAProductionIsMovedToTheWarehouseOfItsOrder() {
		// The production is placed in a new warehouse with its own default locator, so that a move
		// into warehouse 100 shows up as a real change of warehouse.
		int warehouse = id("M_Warehouse");
		sql("INSERT INTO M_Warehouse (M_Warehouse_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_Location_ID,Separator) VALUES (?,11,11,?,'Planta',100,'*')",
				warehouse, "PL" + warehouse);
		int locator = id("M_Locator");
		sql("INSERT INTO M_Locator (M_Locator_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,Value,X,Y,Z,PriorityNo,IsDefault) "
				+ "VALUES (?,11,11,?,?,'P','0','0',50,'Y')", locator, warehouse, "PL" + locator);
		int production = production(locator, 0);
		int order = InvoicingProcessesTest.order("MOVPROD", BigDecimal.ONE, new BigDecimal("1000"));
		// Links the order's lines to the production's batch, the link the process follows from the
		// production to its order.
		sql("UPDATE C_OrderLine SET M_ProductionBatch_ID=(SELECT M_ProductionBatch_ID FROM M_Production WHERE M_Production_ID=?) WHERE C_Order_ID=?",
				production, order);
		ProcessInfo pi = Host.runProcess("EKProcessInventoryMoveFromProduction", MProduction.Table_ID, production, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The movement is found by the description the process writes, which holds the
		// production's document number, together with its source locator; its destination locator
		// must belong to warehouse 100.
		assertEquals(100, DB.getSQLValueEx(null, "SELECT l.M_Warehouse_ID FROM M_MovementLine ml JOIN M_Locator l ON l.M_Locator_ID=ml.M_LocatorTo_ID"
				+ " JOIN M_Movement m ON m.M_Movement_ID=ml.M_Movement_ID WHERE m.Description=? AND ml.M_Locator_ID=?",
				"Creado desde Produccion N°PR-" + production, locator));
	}

	@Test
	void productionsOfABatchHeaderAreCompletedTogether() {
		// A batch header for the production's batch; the process gets the header id as its record
		// id with table 0.
		int header = id("M_ProductionBatchHeader");
		sql("INSERT INTO M_ProductionBatchHeader (M_ProductionBatchHeader_ID,AD_Client_ID,AD_Org_ID,DateTrx) VALUES (?,11,11,now())", header);
		// Uses the lowest locator of warehouse 100.
		int production = production(DB.getSQLValueEx(null, "SELECT MIN(M_Locator_ID) FROM M_Locator WHERE M_Warehouse_ID=100"), header);
		ProcessInfo pi = Host.runProcess("EKProcessCompleteMasiveProduction", 0, header, Map.of());
		// The summary must report one completed production; after that the header must be
		// processed and the production moved from DR to CO.
		assertTrue(pi.getSummary().contains("Se completan 1"), pi.getSummary());
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT Processed FROM M_ProductionBatchHeader WHERE M_ProductionBatchHeader_ID=?", header));
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM M_Production WHERE M_Production_ID=?", production));
	}

	/** A new stocked BOM product whose recipe takes 2 of the fixture product; returns its id. */
	static int bomProduct(String value) {
		// The Value gets the new id appended, so it differs on every run, while the Name is the
		// given value alone.
		int product = id("M_Product");
		sql("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked,IsBOM,IsVerified,"
				+ "M_Product_Category_ID,C_TaxCategory_ID) SELECT ?,11,0,?,?,101,'I','Y','Y','Y',M_Product_Category_ID,C_TaxCategory_ID"
				+ " FROM M_Product WHERE M_Product_ID=?", product, value + product, value, ModelsFixture.product);
		int bom = id("PP_Product_BOM");
		// The recipe is the default one, valid from 2020-01-01 with no end date.
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,DocumentNo,M_Product_ID,BOMType,BOMUse,ValidFrom,IsDefault) "
				+ "VALUES (?,11,0,?,'Receta',?,?,'A','M','2020-01-01','Y')", bom, value + product, value + product, product);
		// One component line, QtyBOM 2 of the fixture product and not a percentage, so n units of
		// the product call for 2n of the component.
		sql("INSERT INTO PP_Product_BOMLine (PP_Product_BOMLine_ID,AD_Client_ID,AD_Org_ID,PP_Product_BOM_ID,Line,M_Product_ID,C_UOM_ID,QtyBOM,"
				+ "ComponentType,IssueMethod,IsQtyPercentage,ValidFrom) VALUES (?,11,0,?,10,?,100,2,'CO','0','N','2020-01-01')",
				id("PP_Product_BOMLine"), bom, ModelsFixture.product);
		return product;
	}

	@Test
	void internalUseInventoryTakesTheRecipeOfAnOrderLine() {
		// The 'Consumo' document type and the 'Consumo Interno' charge are created once per
		// database, keyed on the type's name.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocType WHERE Name='Consumo' AND AD_Client_ID=11") == 0) {
			sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,GL_Category_ID,IsSOTrx,"
					+ "IsDocNoControlled) VALUES (?,11,0,'Consumo','Consumo','MMI',0,'N','N')", id("C_DocType"));
			sql("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,ChargeAmt,IsSameTax,IsSameCurrency,IsTaxIncluded)"
					+ " VALUES (?,11,0,'Consumo Interno',?,0,'N','N','N')", id("C_Charge"), ModelsFixture.taxCategory);
		}
		// An order of 3 whose line is switched to a new BOM product, so the consumption should
		// come to 3 × 2 = 6 of the fixture product.
		int order = InvoicingProcessesTest.order("CONSUMO", new BigDecimal("3"), new BigDecimal("1000"));
		int line = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		sql("UPDATE C_OrderLine SET M_Product_ID=? WHERE C_OrderLine_ID=?", bomProduct("MESA"), line);
		// The company's inventory validator refuses a consumption without a project and sub-project,
		// which the order line does not give; a client that uses the process switches that check off.
		assertTrue(Host.runProcess("EKProcessCreateInventoryFromOrderline", 0, 0, Map.of("C_OrderLine_ID", line)).isError());
		// The failed run must not leave an inventory linked to the order line.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COALESCE(M_Inventory_ID,0) FROM C_OrderLine WHERE C_OrderLine_ID=?", line));
		// The setting is added at client level and removed in finally, with cache resets on both
		// sides, so neither this run nor later tests read a stale value.
		int setting = id("AD_SysConfig");
		sql("INSERT INTO AD_SysConfig (AD_SysConfig_ID,AD_Client_ID,AD_Org_ID,Name,Value,ConfigurationLevel,EntityType) "
				+ "VALUES (?,11,0,'EKModelValidInventory.ValidProject','N','C','U')", setting);
		CacheMgt.get().reset();
		ProcessInfo pi;
		try {
			pi = Host.runProcess("EKProcessCreateInventoryFromOrderline", 0, 0, Map.of("C_OrderLine_ID", line));
		} finally {
			sql("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID=?", setting);
			CacheMgt.get().reset();
		}
		assertFalse(pi.isError(), pi.getSummary());
		// The process stores the inventory it creates on the order line, and its lines are reached
		// through that id.
		int inventory = DB.getSQLValueEx(null, "SELECT M_Inventory_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", line);
		// 3 ordered × QtyBOM 2 = 6 units of internal use for the component.
		assertEquals(0, new BigDecimal("6").compareTo(DB.getSQLValueBDEx(null, "SELECT QtyInternalUse FROM M_InventoryLine WHERE M_Inventory_ID=? AND M_Product_ID=?",
				inventory, ModelsFixture.product)));
	}

	@Test
	void aSalesOrderLineBecomesADraftProductionQueuedOnTheLeastBusyMachine() {
		// Creates the unaccented 'Orden de Produccion' type (base MMP) only when it is absent.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocType WHERE Name='Orden de Produccion' AND AD_Client_ID=11") == 0)
			sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,GL_Category_ID,IsSOTrx,IsDocNoControlled) "
					+ "VALUES (?,11,0,'Orden de Produccion','Orden de Produccion','MMP',0,'N','N')", id("C_DocType"));
		// An order of 4; with QtyBOM 2 the component line must come to 4 × 2 = 8 consumed, stored
		// as -8.
		int order = InvoicingProcessesTest.order("PRODNV", new BigDecimal("4"), new BigDecimal("1000"));
		int line = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		int product = bomProduct("SILLA");
		sql("UPDATE C_OrderLine SET M_Product_ID=? WHERE C_OrderLine_ID=?", product, line);
		// A new asset tied to the new product's category; the assertions require the production to
		// land on it, in draft, at PriorityNo 1.
		int asset = id("A_Asset");
		sql("INSERT INTO A_Asset (A_Asset_ID,AD_Client_ID,AD_Org_ID,Value,Name) VALUES (?,11,0,?,'Prensa')", asset, "PR" + asset);
		sql("INSERT INTO A_Asset_Product (A_Asset_Product_ID,AD_Client_ID,AD_Org_ID,A_Asset_ID,M_Product_Category_ID) "
				+ "SELECT ?,11,0,?,M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?", id("A_Asset_Product"), asset, product);
		// The order line is the record, and locator 100 is passed as a parameter.
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionOrder", MOrderLine.Table_ID, line, Map.of("M_Locator_ID", 100));
		assertTrue(pi.getSummary().startsWith("Se genera Produccion"), pi.getSummary());
		int production = DB.getSQLValueEx(null, "SELECT M_Production_ID FROM M_Production WHERE C_OrderLine_ID=?", line);
		// The production is found through its C_OrderLine_ID link.
		assertEquals(asset, DB.getSQLValueEx(null, "SELECT A_Asset_ID FROM M_Production WHERE M_Production_ID=? AND PriorityNo=1 AND DocStatus='DR'", production));
		assertEquals(0, new BigDecimal("-8").compareTo(DB.getSQLValueBDEx(null, "SELECT MovementQty FROM M_ProductionLine WHERE M_Production_ID=? AND M_Product_ID=?",
				production, ModelsFixture.product)));
	}

	@Test
	void anOrderLineProductionTakesTheRecipeInForceToday() {
		// This test uses the accented name 'Orden de Producción', while the other order-line tests
		// use the unaccented one; each is created only if missing.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocType WHERE Name='Orden de Producción' AND AD_Client_ID=11") == 0)
			sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,GL_Category_ID,IsSOTrx,IsDocNoControlled) "
					+ "VALUES (?,11,0,'Orden de Producción','Orden de Producción','MMP',0,'N','N')", id("C_DocType"));
		int order = InvoicingProcessesTest.order("VIGENCIA", new BigDecimal("2"), new BigDecimal("1000"));
		int line = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		int product = bomProduct("BANCA");
		java.time.LocalDate today = java.time.LocalDate.now();
		// Captures the recipe made by bomProduct before a second one is added.
		int inForce = DB.getSQLValueEx(null, "SELECT PP_Product_BOM_ID FROM PP_Product_BOM WHERE M_Product_ID=?", product);
		// The captured recipe now ends at the start of today.
		sql("UPDATE PP_Product_BOM SET ValidTo=? WHERE PP_Product_BOM_ID=?", java.sql.Timestamp.valueOf(today.atStartOfDay()), inForce);
		// A second recipe for the same product that ended yesterday and is not flagged default;
		// the assertion requires the production to keep the recipe whose range reaches today.
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,DocumentNo,M_Product_ID,BOMType,BOMUse,ValidFrom,ValidTo) "
				+ "VALUES (?,11,0,'BANCA','Vencida','BANCA',?,'A','M','2020-01-01',?)", id("PP_Product_BOM"), product,
				java.sql.Timestamp.valueOf(today.minusDays(1).atStartOfDay()));
		sql("UPDATE C_OrderLine SET M_Product_ID=? WHERE C_OrderLine_ID=?", product, line);
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionOrder", MOrderLine.Table_ID, line, Map.of("M_Locator_ID", 100));
		assertTrue(pi.getSummary().startsWith("Se genera Produccion"), pi.getSummary());
		// The production records the recipe it was built from in PP_Product_BOM_ID.
		assertEquals(inForce, DB.getSQLValueEx(null, "SELECT PP_Product_BOM_ID FROM M_Production WHERE C_OrderLine_ID=?", line));
	}

	@Test
	void batchesOfAHeaderAreCompletedTogether() {
		int header = id("M_ProductionBatchHeader");
		sql("INSERT INTO M_ProductionBatchHeader (M_ProductionBatchHeader_ID,AD_Client_ID,AD_Org_ID,DateTrx) VALUES (?,11,11,now())", header);
		// Locator 100 is used directly, and the batch is then reopened as a draft so the process
		// has a batch to complete.
		int production = production(100, header);
		sql("UPDATE M_ProductionBatch SET DocStatus='DR',DocAction='CO',Processed='N' WHERE M_ProductionBatch_ID="
				+ "(SELECT M_ProductionBatch_ID FROM M_Production WHERE M_Production_ID=?)", production);
		ProcessInfo pi = Host.runProcess("EKProcessCompleteMasiveProductionOrder", 0, header, Map.of());
		// The summary is compared word for word, so any change of wording in the process breaks
		// this assertion.
		assertEquals("Se generan 1 producciones.", pi.getSummary());
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT b.DocStatus FROM M_ProductionBatch b WHERE M_ProductionBatchHeader_ID=?", header));
	}

	@Test
	void salesReservationIsRebuiltFromTheOpenOrderLines() {
		// An order of 2 on a new product with nothing reserved, set to DocStatus 'IP' so that its
		// line is open.
		int order = InvoicingProcessesTest.order("RESERVA", new BigDecimal("2"), new BigDecimal("1000"));
		int line = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		int product = bomProduct("RESERVA");
		sql("UPDATE C_OrderLine SET M_Product_ID=?,QtyReserved=0 WHERE C_OrderLine_ID=?", product, line);
		sql("UPDATE C_Order SET DocStatus='IP' WHERE C_Order_ID=?", order);
		// Run with IsPreview 'N'; the assertions below require the values to be written.
		ProcessInfo pi = Host.runProcess("EKProcessUpdateQtyReserved", 0, 0, Map.of("IsPreview", "N"));
		assertTrue(pi.getSummary().startsWith("Conciliación de ventas"), pi.getSummary());
		// Both the order line and the product's storage must end at the 2 ordered; the product is
		// new, so no other reservation adds to the storage sum.
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBDEx(null, "SELECT QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=?", line)));
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBDEx(null, "SELECT SUM(QtyReserved) FROM M_Storage WHERE M_Product_ID=?", product)));
	}

	@Test
	void shipmentLinesTakeTheInstanceWithEnoughHistoricStock() {
		// A lot-tracked set with instance attributes, given to a new product.
		int set = id("M_AttributeSet");
		sql("INSERT INTO M_AttributeSet (M_AttributeSet_ID,AD_Client_ID,AD_Org_ID,Name,IsInstanceAttribute,IsLot,IsSerNo,IsGuaranteeDate,MandatoryType) "
				+ "VALUES (?,11,0,'Lotes','Y','Y','N','N','N')", set);
		int product = bomProduct("LOTE");
		sql("UPDATE M_Product SET M_AttributeSet_ID=? WHERE M_Product_ID=?", set, product);
		// Two instances with receipts of 5 and 8 dated before the shipment, recorded only as
		// M_Transaction rows.
		int small = id("M_AttributeSetInstance"), large = id("M_AttributeSetInstance");
		for (int[] stock : new int[][] { { small, 5 }, { large, 8 } }) {
			sql("INSERT INTO M_AttributeSetInstance (M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,M_AttributeSet_ID,Lot) VALUES (?,11,0,?,?)",
					stock[0], set, "L" + stock[0]);
			sql("INSERT INTO M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,M_Locator_ID,M_Product_ID,MovementDate,MovementQty,"
					+ "M_AttributeSetInstance_ID) VALUES (?,11,11,'V+',100,?,'2025-01-10',?,?)", id("M_Transaction"), product, stock[1], stock[0]);
		}
		int order = InvoicingProcessesTest.order("LOTES", BigDecimal.TEN, new BigDecimal("1000"));
		int orderLine = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		sql("UPDATE C_OrderLine SET M_Product_ID=? WHERE C_OrderLine_ID=?", product, orderLine);
		// Shipment dated 2025-02-01, after those receipts, from warehouse 100 against the order.
		int shipment = Host.save("M_InOut", 0, Map.ofEntries(Map.entry("C_DocType_ID", ModelsFixture.docMMS), Map.entry("MovementType", "C-"),
				Map.entry("IsSOTrx", true), Map.entry("C_Order_ID", order), Map.entry("C_BPartner_ID", ModelsFixture.partner), Map.entry("C_BPartner_Location_ID", ModelsFixture.location),
				Map.entry("M_Warehouse_ID", 100), Map.entry("MovementDate", java.sql.Timestamp.valueOf("2025-02-01 00:00:00")))).get_ID();
		for (int qty : new int[] { 6, 4 })
			Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", shipment, "C_OrderLine_ID", orderLine, "Line", qty == 6 ? 10 : 20, "M_Product_ID", product, "M_Locator_ID", 100,
					"MovementQty", new BigDecimal(qty), "QtyEntered", new BigDecimal(qty), "C_UOM_ID", 101));
		ProcessInfo pi = Host.runProcess("EKProcessAssignASIToInOutLines", MInOut.Table_ID, shipment, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		String asi = "SELECT M_AttributeSetInstance_ID FROM M_InOutLine WHERE M_InOut_ID=? AND MovementQty=?";
		// The 6 can only be served by the lot of 8, leaving 2; the 4 then fits the lot of 5,
		// leaving 1.
		assertEquals(large, DB.getSQLValueEx(null, asi, shipment, 6));
		assertEquals(small, DB.getSQLValueEx(null, asi, shipment, 4));
		// One instance must hold the whole line: 3 more cannot come from the 2 and 1 left.
		Host.save("M_InOutLine", 0, Map.of("M_InOut_ID", shipment, "C_OrderLine_ID", orderLine, "Line", 30, "M_Product_ID", product, "M_Locator_ID", 100,
				"MovementQty", new BigDecimal(3), "QtyEntered", new BigDecimal(3), "C_UOM_ID", 101));
		pi = Host.runProcess("EKProcessAssignASIToInOutLines", MInOut.Table_ID, shipment, Map.of());
		assertTrue(pi.isError() && pi.getSummary().contains("No existe un ASI con stock"), pi.getSummary());
	}

	@Test
	void aConeLineIsSwitchedToTheProductOfTheOrderedWidth() {
		// A numeric instance attribute for width; the instance placed on the order line gives it
		// the value 100.
		int width = id("M_Attribute");
		sql("INSERT INTO M_Attribute (M_Attribute_ID,AD_Client_ID,AD_Org_ID,Name,AttributeValueType,IsInstanceAttribute,IsMandatory) "
				+ "VALUES (?,11,0,'Ancho (mm)','N','Y','N')", width);
		int asi = id("M_AttributeSetInstance");
		sql("INSERT INTO M_AttributeSetInstance (M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,M_AttributeSet_ID) VALUES (?,11,0,0)", asi);
		sql("INSERT INTO M_AttributeInstance (M_Attribute_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,Value) VALUES (?,?,11,0,'100')", width, asi);
		int order = InvoicingProcessesTest.order("ANCHO", BigDecimal.ONE, new BigDecimal("1000"));
		int orderLine = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		sql("UPDATE C_OrderLine SET M_AttributeSetInstance_ID=? WHERE C_OrderLine_ID=?", asi, orderLine);
		// Two BOM products carrying the document note the process is given as a token, with
		// ShelfWidth 90 and 100.
		int narrow = bomProduct("CONO90"), wide = bomProduct("CONO100");
		sql("UPDATE M_Product SET DocumentNote='Cambiar Cono', ShelfWidth=CASE WHEN M_Product_ID=? THEN 90 ELSE 100 END WHERE M_Product_ID IN (?,?)",
				narrow, narrow, wide);
		int production = production(100, 0);
		sql("UPDATE M_Production SET C_OrderLine_ID=? WHERE M_Production_ID=?", orderLine, production);
		sql("INSERT INTO M_ProductionLine (M_ProductionLine_ID,AD_Client_ID,AD_Org_ID,M_Production_ID,Line,M_Product_ID,M_Locator_ID,MovementQty,"
				+ "PlannedQty,QtyUsed,IsEndProduct,M_AttributeSetInstance_ID) VALUES (?,11,11,?,20,?,100,-1,-1,0,'N',0)", id("M_ProductionLine"),
				production, narrow);
		ProcessInfo pi = Host.runProcess("EKProcessSwitchProductionProductByWidth", MProduction.Table_ID, production,
				Map.of("WidthAttribute_ID", width, "TokenDocumentNote", "Cambiar Cono"));
		assertTrue(pi.getSummary().contains("reemplazadas=1"), pi.getSummary());
		assertEquals(wide, DB.getSQLValueEx(null, "SELECT M_Product_ID FROM M_ProductionLine WHERE M_Production_ID=? AND Line=20", production));
	}

	/** A box with an unpacking recipe (2 of the fixture product each) and a new line locator ('w'); returns both ids. */
	static int[] boxAndLineLocator() {
		// Created only when missing, as with the other document types here.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocType WHERE Name='Desempaque' AND AD_Client_ID=11") == 0)
			sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,GL_Category_ID,IsSOTrx,IsDocNoControlled) "
					+ "VALUES (?,11,0,'Desempaque','Desempaque','MMP',0,'N','N')", id("C_DocType"));
		int box = bomProduct("CAJA");
		// Each call makes a new box whose recipe DocumentNo is 'Desempaque caja', with 2 of the
		// fixture product per box.
		sql("UPDATE PP_Product_BOM SET DocumentNo='Desempaque caja' WHERE M_Product_ID=?", box);
		// A new, non-default locator in warehouse 100 with AJ_LocatorType 'w'.
		int line = id("M_Locator");
		sql("INSERT INTO M_Locator (M_Locator_ID,AD_Client_ID,AD_Org_ID,M_Warehouse_ID,Value,X,Y,Z,PriorityNo,IsDefault,AJ_LocatorType) "
				+ "VALUES (?,11,11,100,?,'L','0','0',50,'N','w')", line, "LINEA" + line);
		return new int[] { box, line };
	}

	@Test
	void aMovedBoxIsUnpackedIntoItsComponentsAtTheLineLocator() {
		int[] unpack = boxAndLineLocator();
		int box = unpack[0], line = unpack[1];
		// A completed movement of 3 boxes from locator 100 to the line locator, inserted directly
		// as processed.
		int movement = id("M_Movement");
		sql("INSERT INTO M_Movement (M_Movement_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,MovementDate,DocStatus,DocAction,Processed) "
				+ "VALUES (?,11,11,?,108,now(),'CO','CL','Y')", movement, "MV" + movement);
		int movementLine = id("M_MovementLine");
		sql("INSERT INTO M_MovementLine (M_MovementLine_ID,AD_Client_ID,AD_Org_ID,M_Movement_ID,Line,M_Product_ID,M_Locator_ID,M_LocatorTo_ID,"
				+ "MovementQty,Processed) VALUES (?,11,11,?,10,?,100,?,3,'Y')", movementLine, movement, box, line);
		// AutoComplete 'Y' also completes the productions the process creates, which is why
		// PRODUCED finds stock moves for them.
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionMovement", MTable.getTable_ID("M_Movement"), movement, Map.of("AutoComplete", "Y"));
		assertTrue(pi.getSummary().startsWith("Producciones creadas: 1"), pi.getSummary());
		// The process writes the production it made back onto the movement line.
		int production = DB.getSQLValueEx(null, "SELECT M_Production_ID FROM M_MovementLine WHERE M_MovementLine_ID=?", movementLine);
		// 3 boxes × 2 = 6 components, both on the production line at the line locator and in the
		// production's transactions.
		assertEquals(0, new BigDecimal("6").compareTo(DB.getSQLValueBDEx(null, "SELECT MovementQty FROM M_ProductionLine WHERE M_Production_ID=?"
				+ " AND M_Product_ID=? AND M_Locator_ID=?", production, ModelsFixture.product, line)));
		assertEquals(0, new BigDecimal("6").compareTo(DB.getSQLValueBDEx(null, PRODUCED, production, ModelsFixture.product)), pi.getSummary());
	}

	@Test
	void completingAMovementUnpacksItsBoxesWhenTheClientAsksForIt() {
		int[] unpack = boxAndLineLocator();
		// The movement and its line are saved through the model layer as drafts, so that
		// completing them runs the full document action.
		int movement = Host.save("M_Movement", 0, Map.of("C_DocType_ID", 108)).get_ID();
		int movementLine = Host.save("M_MovementLine", 0, Map.of("M_Movement_ID", movement, "Line", 10, "M_Product_ID", unpack[0],
				"M_Locator_ID", 100, "M_LocatorTo_ID", unpack[1], "MovementQty", new BigDecimal("2"))).get_ID();
		// 5 boxes on hand at locator 100, so the move of 2 has stock to draw on.
		sql("INSERT INTO M_Storage (M_Storage_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,QtyOnHand,QtyReserved,QtyOrdered)"
				+ " VALUES (?,?,100,0,11,11,5,0,0)", id("M_Storage"), unpack[0]);
		// Two client settings switch on both creating and completing the production when the
		// movement completes; both are removed in finally, with a cache reset after each change.
		int setting = id("AD_SysConfig");
		sql("INSERT INTO AD_SysConfig (AD_SysConfig_ID,AD_Client_ID,AD_Org_ID,Name,Value,ConfigurationLevel,EntityType) "
				+ "VALUES (?,11,0,'EK_AUTO_CREATE_PRODUCTION_WEB','Y','C','U')", setting);
		int complete = id("AD_SysConfig");
		sql("INSERT INTO AD_SysConfig (AD_SysConfig_ID,AD_Client_ID,AD_Org_ID,Name,Value,ConfigurationLevel,EntityType) "
				+ "VALUES (?,11,0,'EK_AUTO_COMPLETE_PRODUCTION_WEB','Y','C','U')", complete);
		CacheMgt.get().reset();
		try {
			assertTrue(Host.docAction("M_Movement", movement, "CO"));
		} finally {
			sql("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID IN (?,?)", setting, complete);
			CacheMgt.get().reset();
		}
		// 2 boxes × 2 = 4 components, both on the production line and in its transactions.
		assertEquals(0, new BigDecimal("4").compareTo(DB.getSQLValueBDEx(null, "SELECT pl.MovementQty FROM M_ProductionLine pl JOIN M_MovementLine ml"
				+ " ON ml.M_Production_ID=pl.M_Production_ID WHERE ml.M_MovementLine_ID=? AND pl.M_Product_ID=?", movementLine, ModelsFixture.product)));
		assertEquals(0, new BigDecimal("4").compareTo(DB.getSQLValueBDEx(null, PRODUCED, DB.getSQLValueEx(null,
				"SELECT M_Production_ID FROM M_MovementLine WHERE M_MovementLine_ID=?", movementLine), ModelsFixture.product)));
	}

	@Test
	void shippedAndSentBomProductsAreProducedAfterwards() {
		// Only the line locator is kept, and 100 units of the component are placed there before
		// the run.
		int line = boxAndLineLocator()[1];
		int product = bomProduct("ROLLO");
		sql("INSERT INTO M_Storage (M_Storage_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,QtyOnHand,QtyReserved,QtyOrdered)"
				+ " VALUES (?,?,?,0,11,11,100,0,0)", id("M_Storage"), ModelsFixture.product, line);
		// A completed shipment of 3 on 2024-06-15 whose invoice was sent to the tax service.
		int shipment = id("M_InOut"), shipmentLine = id("M_InOutLine"), invoice = id("C_Invoice");
		sql("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,MovementType,M_Warehouse_ID,MovementDate,"
				+ "DocStatus,Processed) VALUES (?,11,11,?,?,'Y','C-',100,'2024-06-15','CO','Y')", shipment, "NV" + shipment, ModelsFixture.docMMS);
		sql("INSERT INTO M_InOutLine (M_InOutLine_ID,AD_Client_ID,AD_Org_ID,M_InOut_ID,Line,M_Product_ID,M_Locator_ID,MovementQty,QtyEntered,C_UOM_ID)"
				+ " VALUES (?,11,11,?,10,?,100,3,3,101)", shipmentLine, shipment, product);
		// The shipment's stock move of -3 is tied to its line through M_InOutLine_ID.
		sql("INSERT INTO M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,M_Locator_ID,M_Product_ID,MovementDate,MovementQty,"
				+ "M_AttributeSetInstance_ID,M_InOutLine_ID) VALUES (?,11,11,'C-',100,?,'2024-06-15',-3,0,?)", id("M_Transaction"), product, shipmentLine);
		sql("INSERT INTO C_Invoice (C_Invoice_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,DocStatus,Processed,EK_DescriptionFEL) "
				+ "VALUES (?,11,11,?,?,'Y','CO','Y','DTE ENVIADO')", invoice, "F" + invoice, ModelsFixture.docARI);
		sql("INSERT INTO C_InvoiceLine (C_InvoiceLine_ID,AD_Client_ID,AD_Org_ID,C_Invoice_ID,Line,M_Product_ID,M_InOutLine_ID,QtyInvoiced) "
				+ "VALUES (?,11,11,?,10,?,?,3)", id("C_InvoiceLine"), invoice, product, shipmentLine);
		// The date range covers only the shipment's day, and IsComplete 'Y' completes the
		// production so that PRODUCED counts its output.
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionBatchFromNV", 0, 0, Map.of("DateFrom", "2024-06-15", "DateTo", "2024-06-15",
				"MovementDate", java.time.LocalDate.now(), "M_Warehouse_ID", 100, "IsComplete", "Y"));
		assertTrue(pi.getSummary().startsWith("OK. Producciones creadas=1"), pi.getSummary());
		// The production is found through the M_Production_ID the process writes on the shipment
		// line, and it must be for the 3 units shipped.
		int production = DB.getSQLValueEx(null, "SELECT M_Production_ID FROM M_InOutLine WHERE M_InOutLine_ID=?", shipmentLine);
		assertEquals(0, new BigDecimal("3").compareTo(DB.getSQLValueBDEx(null, "SELECT ProductionQty FROM M_Production WHERE M_Production_ID=? AND M_Product_ID=?",
				production, product)));
		assertEquals(0, new BigDecimal("3").compareTo(DB.getSQLValueBDEx(null, PRODUCED, production, product)), pi.getSummary());
	}

	@Test
	void withoutDatesTheShipmentsOfTodayAreProduced() {
		// Called only for what it creates: the document type and a line locator.
		boxAndLineLocator();
		int product = bomProduct("HOY");
		// The shipment is dated at today's midnight, which a run given no DateFrom or DateTo must
		// still pick up.
		java.sql.Timestamp today = java.sql.Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay());
		int shipment = id("M_InOut"), shipmentLine = id("M_InOutLine"), invoice = id("C_Invoice");
		sql("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,MovementType,M_Warehouse_ID,MovementDate,"
				+ "DocStatus,Processed) VALUES (?,11,11,?,?,'Y','C-',100,?,'CO','Y')", shipment, "NV" + shipment, ModelsFixture.docMMS, today);
		sql("INSERT INTO M_InOutLine (M_InOutLine_ID,AD_Client_ID,AD_Org_ID,M_InOut_ID,Line,M_Product_ID,M_Locator_ID,MovementQty,QtyEntered,C_UOM_ID)"
				+ " VALUES (?,11,11,?,10,?,100,2,2,101)", shipmentLine, shipment, product);
		sql("INSERT INTO M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,M_Locator_ID,M_Product_ID,MovementDate,MovementQty,"
				+ "M_AttributeSetInstance_ID,M_InOutLine_ID) VALUES (?,11,11,'C-',100,?,?,-2,0,?)", id("M_Transaction"), product, today, shipmentLine);
		sql("INSERT INTO C_Invoice (C_Invoice_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,DocStatus,Processed,EK_DescriptionFEL) "
				+ "VALUES (?,11,11,?,?,'Y','CO','Y','DTE ENVIADO')", invoice, "F" + invoice, ModelsFixture.docARI);
		sql("INSERT INTO C_InvoiceLine (C_InvoiceLine_ID,AD_Client_ID,AD_Org_ID,C_Invoice_ID,Line,M_Product_ID,M_InOutLine_ID,QtyInvoiced) "
				+ "VALUES (?,11,11,?,10,?,?,2)", id("C_InvoiceLine"), invoice, product, shipmentLine);
		// Only the warehouse is passed; a production id on the shipment line shows that the
		// shipment was picked up.
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionBatchFromNV", 0, 0, Map.of("M_Warehouse_ID", 100));
		assertTrue(pi.getSummary().startsWith("OK."), pi.getSummary());
		assertTrue(DB.getSQLValueEx(null, "SELECT M_Production_ID FROM M_InOutLine WHERE M_InOutLine_ID=?", shipmentLine) > 0);
	}

	@Test
	void shippedBomProductsAreProducedWithTheRecipeInForce() {
		boxAndLineLocator();
		int product = bomProduct("VIGOR");
		// The old recipe ends on 2025-01-01 and a new default recipe starts the next day with the
		// same component line.
		sql("UPDATE PP_Product_BOM SET ValidTo='2025-01-01' WHERE M_Product_ID=?", product);
		int inForce = id("PP_Product_BOM");
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID,AD_Client_ID,AD_Org_ID,Value,Name,DocumentNo,M_Product_ID,BOMType,BOMUse,ValidFrom,IsDefault) "
				+ "VALUES (?,11,0,?,'Receta nueva',?,?,'A','M','2025-01-02','Y')", inForce, "VIGOR" + product, "VIGOR" + product, product);
		sql("INSERT INTO PP_Product_BOMLine (PP_Product_BOMLine_ID,AD_Client_ID,AD_Org_ID,PP_Product_BOM_ID,Line,M_Product_ID,C_UOM_ID,QtyBOM,"
				+ "ComponentType,IssueMethod,IsQtyPercentage,ValidFrom) VALUES (?,11,0,?,10,?,100,2,'CO','0','N','2025-01-02')",
				id("PP_Product_BOMLine"), inForce, ModelsFixture.product);
		int shipment = id("M_InOut"), shipmentLine = id("M_InOutLine"), invoice = id("C_Invoice");
		sql("INSERT INTO M_InOut (M_InOut_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,MovementType,M_Warehouse_ID,MovementDate,"
				+ "DocStatus,Processed) VALUES (?,11,11,?,?,'Y','C-',100,'2024-05-20','CO','Y')", shipment, "NV" + shipment, ModelsFixture.docMMS);
		sql("INSERT INTO M_InOutLine (M_InOutLine_ID,AD_Client_ID,AD_Org_ID,M_InOut_ID,Line,M_Product_ID,M_Locator_ID,MovementQty,QtyEntered,C_UOM_ID)"
				+ " VALUES (?,11,11,?,10,?,100,1,1,101)", shipmentLine, shipment, product);
		sql("INSERT INTO M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,M_Locator_ID,M_Product_ID,MovementDate,MovementQty,"
				+ "M_AttributeSetInstance_ID,M_InOutLine_ID) VALUES (?,11,11,'C-',100,?,'2024-05-20',-1,0,?)", id("M_Transaction"), product, shipmentLine);
		sql("INSERT INTO C_Invoice (C_Invoice_ID,AD_Client_ID,AD_Org_ID,DocumentNo,C_DocType_ID,IsSOTrx,DocStatus,Processed,EK_DescriptionFEL) "
				+ "VALUES (?,11,11,?,?,'Y','CO','Y','DTE ENVIADO')", invoice, "F" + invoice, ModelsFixture.docARI);
		sql("INSERT INTO C_InvoiceLine (C_InvoiceLine_ID,AD_Client_ID,AD_Org_ID,C_Invoice_ID,Line,M_Product_ID,M_InOutLine_ID,QtyInvoiced) "
				+ "VALUES (?,11,11,?,10,?,?,1)", id("C_InvoiceLine"), invoice, product, shipmentLine);
		ProcessInfo pi = Host.runProcess("EKProcessCreateProductionBatchFromNV", 0, 0, Map.of("DateFrom", "2024-05-20", "DateTo", "2024-05-20",
				"MovementDate", java.time.LocalDate.now(), "M_Warehouse_ID", 100));
		// The shipment dates from 2024-05-20, when only the old recipe was valid, while the
		// production's MovementDate is today; the assertion requires the new recipe, so the choice
		// follows the production date and not the shipment date.
		assertTrue(pi.getSummary().startsWith("OK. Producciones creadas=1"), pi.getSummary());
		assertEquals(inForce, DB.getSQLValueEx(null, "SELECT PP_Product_BOM_ID FROM M_Production WHERE M_Product_ID=?", product), pi.getSummary());
	}

	@Test
	void preparingAProductionMakesTheSubproductionOfItsRecipeLineWhichProducesTheComponent() {
		// The mixture is itself a BOM product (2 of the fixture product per unit), so its
		// subproduction has a recipe to follow.
		int mixture = bomProduct("MEZCLA");
		int production = production(100, 0);
		// the production's recipe (its default one) takes 3 of the mixture, made by a subproduction
		int bom = DB.getSQLValueEx(null, "SELECT b.PP_Product_BOM_ID FROM PP_Product_BOM b JOIN M_Production p ON p.M_Product_ID=b.M_Product_ID"
				+ " WHERE p.M_Production_ID=?", production), bomLine = id("PP_Product_BOMLine");
		// The production's recipe becomes the default, and its new line takes QtyBOM 3 of the
		// mixture with AJ_SubproductionMode 'A'.
		sql("UPDATE PP_Product_BOM SET IsDefault='Y' WHERE PP_Product_BOM_ID=?", bom);
		sql("INSERT INTO PP_Product_BOMLine (PP_Product_BOMLine_ID,AD_Client_ID,AD_Org_ID,PP_Product_BOM_ID,Line,M_Product_ID,C_UOM_ID,QtyBOM,"
				+ "ComponentType,IssueMethod,IsQtyPercentage,ValidFrom,AJ_SubproductionMode) VALUES (?,11,0,?,10,?,101,3,'CO','0','N','2020-01-01','A')",
				bomLine, bom, mixture);
		// The production is pointed at that recipe explicitly.
		sql("UPDATE M_Production SET PP_Product_BOM_ID=? WHERE M_Production_ID=?", bom, production);
		// 3.9.4 builds production lines without their recipe line (AJ_BOMLine_ID), so the line is given here
		sql("INSERT INTO M_ProductionLine (M_ProductionLine_ID,AD_Client_ID,AD_Org_ID,M_Production_ID,Line,M_Product_ID,M_Locator_ID,MovementQty,"
				+ "PlannedQty,QtyUsed,IsEndProduct,M_AttributeSetInstance_ID,AJ_BOMLine_ID) VALUES (?,11,11,?,20,?,100,-3,-3,0,'N',0,?)",
				id("M_ProductionLine"), production, mixture, bomLine);
		// Preparing the parent (PR) must record an AJ_ProductionRequirement row naming the
		// subproduction.
		assertTrue(Host.docAction("M_Production", production, "PR"));
		int child = DB.getSQLValueEx(null, "SELECT SubProduction_ID FROM AJ_ProductionRequirement WHERE M_Production_ID=?", production);
		assertTrue(Host.docAction("M_Production", child, "CO"));
		// The completed child moved 3 of the mixture, the amount the parent's line consumes.
		assertEquals(0, new BigDecimal("3").compareTo(DB.getSQLValueBDEx(null, PRODUCED, child, mixture)));
		// the parent, whose batch also lists the mixture it consumes, completes on its completed subproduction
		sql("INSERT INTO M_ProductionBatchLine (M_ProductionBatchLine_ID,AD_Client_ID,AD_Org_ID,M_ProductionBatch_ID,M_Product_ID,IsEndProduct,"
				+ "QtyReserved) SELECT ?,11,11,M_ProductionBatch_ID,?,'N',0 FROM M_Production WHERE M_Production_ID=?",
				id("M_ProductionBatchLine"), mixture, production);
		assertTrue(Host.docAction("M_Production", production, "CO"));
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM M_Production WHERE M_Production_ID=?", production));
	}

	@Test
	void aProductionMadeFromAnOrderLineFollowsTheLineQuantity() {
		// The same unaccented document type as the other order-line production test, created only
		// if missing.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocType WHERE Name='Orden de Produccion' AND AD_Client_ID=11") == 0)
			sql("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,GL_Category_ID,IsSOTrx,IsDocNoControlled) "
					+ "VALUES (?,11,0,'Orden de Produccion','Orden de Produccion','MMP',0,'N','N')", id("C_DocType"));
		int order = InvoicingProcessesTest.order("PRODSYNC", new BigDecimal("3"), new BigDecimal("1000"));
		int line = InvoicingProcessesTest.firstLine("C_OrderLine", "C_Order_ID", order);
		int product = bomProduct("MUEBLE");
		sql("UPDATE C_OrderLine SET M_Product_ID=? WHERE C_OrderLine_ID=?", product, line);
		// A price for the new product on the lowest price list version that already prices the
		// fixture product.
		sql("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit)"
				+ " SELECT ?,11,0,MIN(M_PriceList_Version_ID),?,1000,1000,0 FROM M_ProductPrice WHERE M_Product_ID=?", id("M_ProductPrice"), product, ModelsFixture.product);
		// Sets IsReadyforApproval through the model layer; this is the only step before the query
		// that could have made the draft production for the line.
		Host.save("C_Order", order, Map.of("IsReadyforApproval", true));
		int production = DB.getSQLValueEx(null, "SELECT M_Production_ID FROM M_Production WHERE C_OrderLine_ID=? AND DocStatus='DR'", line);
		// Raising the line from 3 to 5 must carry over: end product 5, and component 5 × 2 = 10
		// consumed, stored as -10.
		Host.save("C_OrderLine", line, Map.of("QtyEntered", new BigDecimal("5"), "QtyOrdered", new BigDecimal("5")));
		// The three quantities are rounded and joined into one string so that a single assertion
		// checks them together; the joins expect exactly one end line and one component line.
		assertEquals("5 5 -10", DB.getSQLValueStringEx(null, "SELECT ROUND(p.ProductionQty)||' '||ROUND(e.MovementQty)||' '||ROUND(m.MovementQty)"
				+ " FROM M_Production p JOIN M_ProductionLine e ON e.M_Production_ID=p.M_Production_ID AND e.IsEndProduct='Y'"
				+ " JOIN M_ProductionLine m ON m.M_Production_ID=p.M_Production_ID AND m.IsEndProduct='N' WHERE p.M_Production_ID=?", production));
		assertTrue(Host.docAction("M_Production", production, "CO"));
		// Once the production is complete, the new product's transactions sum to the 5 produced.
		assertEquals(0, new BigDecimal("5").compareTo(DB.getSQLValueBDEx(null, "SELECT SUM(MovementQty) FROM M_Transaction WHERE M_Product_ID=?", product)));
	}
}
