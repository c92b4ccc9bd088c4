/*
 * Runs the workshop service from intake to billing on data built once for all tests: a default 19
 * % tax, a labour service, a stocked part with 10 units on hand, a customer, a charge, consumption
 * and invoice document types, and the workshop configuration that ties them together. The tests
 * receive vehicles and apply jobs whose tasks become activities, then add materials and consume
 * them into internal-use inventories. They also move orders through their stages, invoice and
 * print them, and request, approve and consolidate materials into purchase orders. Vehicle brand
 * and model catalog entries are created and searched too.
 */
package org.telnolia.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** A vehicle received, worked on, its material consumed, billed and printed, as the workshop form does. */
class WorkshopServiceTest {
	private static Properties ctx;
	/**
	 * IDs shared from setup: the labour service, the stocked part and the customer used by every
	 * order.
	 */
	private static int labour, part, partner;

	@BeforeAll
	static void host() {
		ctx = Host.start();
		// The tax category and its 19 % tax are both marked default, and they serve every product
		// and the charge created here.
		int taxCategory = save("C_TaxCategory", "Name", "IVA taller", "IsDefault", true);
		save("C_Tax", "Name", "IVA 19", "C_TaxCategory_ID", taxCategory, "Rate", new BigDecimal("19"), "IsDefault", true,
				"SOPOType", "B", "ValidFrom", "2020-01-01", "C_Country_ID", 152, "To_Country_ID", 152);
		int category = save("M_Product_Category", "Value", "Taller", "Name", "Taller", "IsDefault", true,
				"PlannedMargin", BigDecimal.ZERO);
		// Labour is a non-stocked service and is also the configuration's product; the part is a
		// stocked item.
		labour = save("M_Product", "Value", "MO-TALLER", "Name", "Mano de obra", "ProductType", "S", "C_UOM_ID", 100,
				"M_Product_Category_ID", category, "C_TaxCategory_ID", taxCategory, "IsStocked", false);
		part = save("M_Product", "Value", "FILTRO-TALLER", "Name", "Filtro de aceite", "ProductType", "I",
				"C_UOM_ID", 100, "M_Product_Category_ID", category, "C_TaxCategory_ID", taxCategory, "IsStocked", true);
		int version = save("M_PriceList_Version", "M_PriceList_ID", 100, "Name", "Taller", "ValidFrom", "2020-01-01",
				"M_DiscountSchema_ID", 0);
		// Both products get the same list, standard and limit price of 8000 on a new version of
		// price list 100.
		for (int product : new int[] { labour, part })
			DB.executeUpdateEx("INSERT INTO adempiere.M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,"
					+ "M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit) VALUES "
					+ "(adempiere.ad_next_id('M_ProductPrice'),11,0,?,?,8000,8000,8000)", new Object[] { version, product }, null);
		// Puts ten units of the part on hand at locator 100, backed by an I+ movement of the same
		// 10 units dated a day earlier.
		DB.executeUpdateEx("INSERT INTO adempiere.M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Locator_ID,M_Product_ID,"
				+ "M_AttributeSetInstance_ID,QtyOnHand,QtyReserved,QtyOrdered,DateLastInventory) VALUES "
				+ "(adempiere.ad_next_id('M_Storage'),11,11,100,?,0,10,0,0,now())", new Object[] { part }, null);
		DB.executeUpdateEx("INSERT INTO adempiere.M_Transaction (M_Transaction_ID,AD_Client_ID,AD_Org_ID,MovementType,"
				+ "M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID,MovementDate,MovementQty) VALUES "
				+ "(adempiere.ad_next_id('M_Transaction'),11,11,'I+',100,?,0,now()-interval '1 day',10)",
				new Object[] { part }, null);
		// A cash term with no days and no discounts, given to the customer below.
		int paymentTerm = save("C_PaymentTerm", "Value", "Contado", "Name", "Contado", "IsDefault", false, "NetDays", 0, "GraceDays", 0,
				"DiscountDays", 0, "Discount", BigDecimal.ZERO, "DiscountDays2", 0, "Discount2", BigDecimal.ZERO,
				"FixMonthCutoff", 0, "FixMonthDay", 0, "FixMonthOffset", 0, "IsValid", true);
		partner = DB.getSQLValue(null, "SELECT adempiere.ad_next_id('C_BPartner')");
		DB.executeUpdateEx("INSERT INTO adempiere.C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,TaxID,"
				+ "IsCustomer,C_BP_Group_ID,C_PaymentTerm_ID) VALUES (?,11,0,'CLI-TALLER','Cliente Taller','11111111-1','Y',100,?)",
				new Object[] { partner, paymentTerm }, null);
		save("C_BPartner_Location", "C_BPartner_ID", partner, "C_Location_ID", 100, "Name", "Santiago",
				"IsBillTo", true, "IsShipTo", true);
		int charge = save("C_Charge", "Name", "Consumo taller", "C_TaxCategory_ID", taxCategory, "ChargeAmt", BigDecimal.ZERO);
		// An internal use (MMI) type for consumption and a customer invoice (ARI) type for
		// billing, both referenced by the workshop configuration.
		int consumption = save("C_DocType", "Name", "Uso interno taller", "PrintName", "Uso interno", "Description",
				"Consumo interno del taller", "DocBaseType", "MMI", "GL_Category_ID", 0, "IsSOTrx", false);
		int invoice = save("C_DocType", "Name", "Factura taller", "PrintName", "Factura", "DocBaseType", "ARI",
				"GL_Category_ID", 0, "IsSOTrx", true, "EK_SiiCode", "33");
		// Ties warehouse 100, price list 100, the charge, the labour product and both document
		// types together for the service.
		save("AJ_WorkshopConfig", "AD_Org_ID", 0, "Name", "Taller", "ConsumptionDocType_ID", consumption,
				"SalesInvoiceDocType_ID", invoice, "M_Warehouse_ID", 100, "M_PriceList_ID", 100, "C_Charge_ID", charge,
				"SalesCharge_ID", charge, "C_UOM_ID", 100, "M_Product_ID", labour);
		// Stage setup shared with the stage validator test; the stage loop in the first test walks
		// through these stages.
		WorkshopStageValidatorTest.conventionalStages();
	}

	/** A Honda received for the customer, with one mechanics job applied to its order; returns the order. */
	private static int receivedWithJob(WorkshopService workshop, String plate, String vin, String job, String task) {
		int order = workshop.receive(ctx, 0,
				new LinkedHashMap<>(Map.of("Value", plate, "VIN", vin, "Brand", "Honda",
						"Model", "Civic", "ModelYear", 2018, "Color", "Gris")),
				new LinkedHashMap<>(Map.of("C_BPartner_ID", partner, "KmReading", 80000, "Description", job)));
		// The job's single task uses labour at 1 standard hour and a price of 20000.
		workshop.createAndApplyJob(ctx, order, job, labour, "Mecánica", List.of(Map.of("Name", task,
				"Area", "Mecánica", "StandardHours", "1", "PriceActual", "20000", "M_Product_ID", String.valueOf(labour))));
		return order;
	}

	/**
	 * Turns alternating column names and values into an ordered map, saves a new row and returns
	 * its ID. For example, save("C_Charge", "Name", "Consumo taller", "ChargeAmt", 0) builds
	 * {Name=Consumo taller, ChargeAmt=0}. An odd number of arguments fails on the missing last
	 * value.
	 */
	static int save(String table, Object... columns) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < columns.length; i += 2)
			values.put((String) columns[i], columns[i + 1]);
		return Host.save(table, 0, values).get_ID();
	}

	@Test
	void vehicleReceivedWorkedConsumedInvoicedAndPrinted() {
		WorkshopService workshop = new WorkshopService();
		int order = workshop.receive(ctx, 0,
				new LinkedHashMap<>(Map.of("Value", "ab-cd12", "VIN", "1HGCM82633A004352", "Brand", "Toyota",
						"Model", "Corolla", "ModelYear", 2020, "Color", "Rojo")),
				new LinkedHashMap<>(Map.of("C_BPartner_ID", partner, "KmReading", 45000, "Description", "Mantención")));
		// Two tasks in one job give the order two activities, which is checked below.
		workshop.createAndApplyJob(ctx, order, "Mantención 10.000", labour, "Mecánica", List.of(
				Map.of("Name", "Cambio de aceite", "Area", "Mecánica", "StandardHours", "1", "PriceActual", "20000",
						"M_Product_ID", String.valueOf(labour)),
				Map.of("Name", "Revisión de frenos", "Area", "Mecánica", "StandardHours", "2", "PriceActual", "15000",
						"M_Product_ID", String.valueOf(labour))));
		List<WorkshopService.Row> activities = workshop.activities(ctx, order);
		assertEquals(2, activities.size());
		// Two filters are added to the first activity, and the 10 in stock cover them, so the
		// consumption below completes.
		workshop.addMaterial(ctx, order, activities.get(0).id("AJ_WorkshopActivity_ID"), part, "Filtro",
				new BigDecimal("2"), 0);
		int material = workshop.materials(ctx, activities.get(0).id("AJ_WorkshopActivity_ID")).get(0)
				.id("AJ_WorkshopMaterial_ID");

		// Consuming 2 from locator 100 builds an internal-use inventory that completes with a
		// QtyInternalUse of 2.
		int inventory = workshop.consume(ctx, order, material, new BigDecimal("2"), 100, 0);
		assertEquals("CO", DB.getSQLValueString(null,
				"SELECT DocStatus FROM adempiere.M_Inventory WHERE M_Inventory_ID=?", inventory));
		assertEquals(0, new BigDecimal("2").compareTo(DB.getSQLValueBD(null,
				"SELECT QtyInternalUse FROM adempiere.M_InventoryLine WHERE M_Inventory_ID=?", inventory)));

		// The order is advanced before its activities are finished.
		workshop.advance(ctx, order);
		for (WorkshopService.Row activity : activities)
			workshop.finish(ctx, order, activity.id("AJ_WorkshopActivity_ID"));
		// through any stage configured between in process and finished
		for (String stage; !"L".equals(stage = DB.getSQLValueString(null,
				"SELECT WorkshopStatus FROM adempiere.AJ_WorkshopOrder WHERE AJ_WorkshopOrder_ID=?", order));)
			workshop.finishStage(ctx, order, stage);
		// The invoice stays a draft and has three lines for this order of two activities and one
		// consumed material.
		int invoice = workshop.invoice(ctx, order);
		assertEquals("DR", DB.getSQLValueString(null, "SELECT DocStatus FROM adempiere.C_Invoice WHERE C_Invoice_ID=?", invoice));
		assertEquals(3, DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere.C_InvoiceLine WHERE C_Invoice_ID=?", invoice));

		byte[] pdf = WorkshopOrderPdf.create(ctx, order);
		// Read as ISO-8859-1, one character per byte, the first five bytes must begin with the PDF
		// signature.
		assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void activityFinishesWhenItsMaterialsWereConsumedSeparatelyShortOfStock() {
		WorkshopService workshop = new WorkshopService();
		int order = workshop.receive(ctx, 0,
				new LinkedHashMap<>(Map.of("Value", "ij-kl56", "VIN", "1M8GDM9AXKP042788", "Brand", "Nissan",
						"Model", "Versa", "ModelYear", 2019, "Color", "Azul")),
				new LinkedHashMap<>(Map.of("C_BPartner_ID", partner, "KmReading", 60000, "Description", "Filtros")));
		workshop.createAndApplyJob(ctx, order, "Filtros", labour, "Mecánica", List.of(Map.of("Name", "Cambio de filtros",
				"Area", "Mecánica", "StandardHours", "1", "PriceActual", "20000", "M_Product_ID", String.valueOf(labour))));
		int activity = workshop.activities(ctx, order).get(0).id("AJ_WorkshopActivity_ID");
		// each consumption asks more than the 10 in stock, so each stays a draft of its own
		for (String name : new String[] { "Filtro aire", "Filtro polen" })
			workshop.addMaterial(ctx, order, activity, part, name, new BigDecimal("20"), 0);
		for (WorkshopService.Row material : workshop.materials(ctx, activity))
			workshop.consume(ctx, order, material.id("AJ_WorkshopMaterial_ID"), new BigDecimal("20"), 100, 0);
		// The two distinct draft inventories are found through the materials' inventory lines.
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(DISTINCT i.M_Inventory_ID) FROM adempiere.AJ_WorkshopMaterial m JOIN "
				+ "adempiere.M_InventoryLine il ON il.M_InventoryLine_ID=m.M_InventoryLine_ID JOIN adempiere.M_Inventory i ON "
				+ "i.M_Inventory_ID=il.M_Inventory_ID WHERE m.AJ_WorkshopActivity_ID=? AND i.DocStatus='DR'", activity));

		workshop.advance(ctx, order);
		// Finishing marks the activity done even though its consumptions are still drafts.
		workshop.finish(ctx, order, activity);
		assertEquals("Y", DB.getSQLValueString(null, "SELECT IsDone FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopActivity_ID=?", activity));
	}

	@Test
	void approvedRequisitionConsolidatedIntoAPurchaseOrder() {
		// a vendor on the purchase price list, a part without stock and the workshop's normal purchase order type
		int vendor = save("C_BPartner", "Value", "PROV-TALLER", "Name", "Repuestos del Sur", "IsVendor", true,
				"C_BP_Group_ID", 100);
		// Gives the vendor purchase price list 101, on which the new part gets a price below.
		Host.save("C_BPartner", vendor, Map.of("PO_PriceList_ID", 101));
		save("C_BPartner_Location", "C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Bodega", "IsRemitTo", true,
				"IsShipTo", true, "IsBillTo", true, "IsPayFrom", true);
		// The new part copies the stocked part's product category and tax category, read from the
		// database.
		int pads = save("M_Product", "Value", "PASTILLAS-TALLER", "Name", "Pastillas de freno", "ProductType", "I",
				"C_UOM_ID", 100, "M_Product_Category_ID", DB.getSQLValue(null, "SELECT M_Product_Category_ID FROM "
						+ "adempiere.M_Product WHERE M_Product_ID=?", part), "C_TaxCategory_ID", DB.getSQLValue(null,
						"SELECT C_TaxCategory_ID FROM adempiere.M_Product WHERE M_Product_ID=?", part), "IsStocked", true);
		int version = save("M_PriceList_Version", "M_PriceList_ID", 101, "Name", "Compras taller", "ValidFrom", "2020-01-01",
				"M_DiscountSchema_ID", 0);
		DB.executeUpdateEx("INSERT INTO adempiere.M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,"
				+ "M_PriceList_Version_ID,M_Product_ID,PriceList,PriceStd,PriceLimit) VALUES "
				+ "(adempiere.ad_next_id('M_ProductPrice'),11,0,?,?,5000,5000,5000)", new Object[] { version, pads }, null);
		save("C_DocType", "Name", "OC taller", "PrintName", "Orden de compra", "DocBaseType", "POO", "DocSubTypeSO", "SO",
				"GL_Category_ID", 0, "IsSOTrx", false);

		WorkshopService workshop = new WorkshopService();
		int order = receivedWithJob(workshop, "ef-gh34", "JH4KA8260MC000000", "Frenos", "Cambio de pastillas");
		int activity = workshop.activities(ctx, order).get(0).id("AJ_WorkshopActivity_ID");
		// Four units are added with the vendor as supplier, then requested as a requisition line
		// whose requisition is approved.
		workshop.addMaterial(ctx, order, activity, pads, "Pastillas", new BigDecimal("4"), vendor);
		int line = workshop.request(ctx, order, workshop.materials(ctx, activity).get(0).id("AJ_WorkshopMaterial_ID"));
		int requisition = DB.getSQLValue(null, "SELECT M_Requisition_ID FROM adempiere.M_RequisitionLine WHERE M_RequisitionLine_ID=?", line);
		workshop.approveRequest(ctx, requisition);

		// Consolidating the approved requisition gives exactly one draft purchase order. It is for
		// the vendor, and its line is the one the requisition line points to, ordering 4.
		List<Integer> orders = workshop.consolidate(ctx, List.of(requisition));
		assertEquals(1, orders.size());
		assertEquals(vendor, DB.getSQLValue(null, "SELECT C_BPartner_ID FROM adempiere.C_Order WHERE C_Order_ID=? AND IsSOTrx='N' "
				+ "AND DocStatus='DR'", orders.get(0)));
		assertEquals(0, new BigDecimal("4").compareTo(DB.getSQLValueBD(null, "SELECT ol.QtyOrdered FROM adempiere.C_OrderLine ol "
				+ "JOIN adempiere.M_RequisitionLine rl ON rl.C_OrderLine_ID=ol.C_OrderLine_ID WHERE rl.M_RequisitionLine_ID=?", line)));
	}

	/** A material keeps its approved requisition line when more of its product is requested, so nothing is asked twice. */
	@Test
	void approvedRequisitionStaysCountedWhenMoreOfItsProductIsRequested() {
		// A second vendor and product on list 101; no price is set for this product here.
		int vendor = save("C_BPartner", "Value", "PROV-BUJIAS", "Name", "Bujías del Norte", "IsVendor", true, "C_BP_Group_ID", 100);
		Host.save("C_BPartner", vendor, Map.of("PO_PriceList_ID", 101));
		save("C_BPartner_Location", "C_BPartner_ID", vendor, "C_Location_ID", 100, "Name", "Bodega", "IsRemitTo", true);
		int plugs = save("M_Product", "Value", "BUJIA-TALLER", "Name", "Bujía", "ProductType", "I", "C_UOM_ID", 100,
				"M_Product_Category_ID", DB.getSQLValue(null, "SELECT M_Product_Category_ID FROM adempiere.M_Product "
						+ "WHERE M_Product_ID=?", part), "C_TaxCategory_ID", DB.getSQLValue(null,
						"SELECT C_TaxCategory_ID FROM adempiere.M_Product WHERE M_Product_ID=?", part), "IsStocked", true);
		WorkshopService workshop = new WorkshopService();
		int order = receivedWithJob(workshop, "mn-op78", "11111111111111111", "Encendido", "Cambio de bujías");
		int activity = workshop.activities(ctx, order).get(0).id("AJ_WorkshopActivity_ID");
		workshop.addMaterial(ctx, order, activity, plugs, "Bujías", new BigDecimal("4"), vendor);
		int first = workshop.materials(ctx, activity).get(0).id("AJ_WorkshopMaterial_ID");
		int line = workshop.request(ctx, order, first);
		workshop.approveRequest(ctx, DB.getSQLValue(null,
				"SELECT M_Requisition_ID FROM adempiere.M_RequisitionLine WHERE M_RequisitionLine_ID=?", line));
		// A second material of the same product, 2 units, added after the first material's
		// requisition is approved.
		workshop.addMaterial(ctx, order, activity, plugs, "Bujías extra", new BigDecimal("2"), vendor);

		// Requesting the first material again keeps its approved line, and the second material
		// gets a line of its own. So the product totals 4 + 2 = 6 instead of 10, which it would be
		// if the first 4 were asked for twice.
		workshop.request(ctx, order, first);
		workshop.request(ctx, order, workshop.materials(ctx, activity).get(1).id("AJ_WorkshopMaterial_ID"));
		assertEquals(line, DB.getSQLValue(null, "SELECT M_RequisitionLine_ID FROM adempiere.AJ_WorkshopMaterial "
				+ "WHERE AJ_WorkshopMaterial_ID=?", first));
		assertEquals(0, new BigDecimal("6").compareTo(DB.getSQLValueBD(null,
				"SELECT SUM(Qty) FROM adempiere.M_RequisitionLine WHERE M_Product_ID=?", plugs)));
	}

	@Test
	void brandAndModelCreatedFromTheIntake() {
		// Organization the catalog entries are created and searched in.
		int org = WorkshopService.operatingOrganization(ctx);
		WorkshopVehicleCatalog.Entry brand = WorkshopVehicleCatalog.BRAND.create(ctx, org, "KIA-CAT", "Kia", "Marca de prueba");
		WorkshopVehicleCatalog.Entry model = WorkshopVehicleCatalog.MODEL.create(ctx, org, "RIO5-CAT", "Rio 5", null);
		// The display joins name and value with a middle dot.
		assertEquals("Kia · KIA-CAT", brand.display());
		// The search finds the model by its value in lower case, so matching ignores case.
		assertEquals(model.id(), WorkshopVehicleCatalog.MODEL.search(ctx, org, "rio5-cat", 0).get(0).id());
	}
}
