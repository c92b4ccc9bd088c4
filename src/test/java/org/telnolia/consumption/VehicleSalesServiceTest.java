/*
 * Inserts a vehicle category, a vehicle product, its prices and one unit on hand with raw SQL. The
 * test then checks that VehicleSalesService.create makes one sales order for the partner, with the
 * vehicle at 9000000. Once stock on hand is zero, a second create is refused. The sales service is
 * built on a VehicleConsumptionService over the same context.
 */
package org.telnolia.consumption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class VehicleSalesServiceTest {

	/** A stocked vehicle is sold on one new sales order at its list price; a second unit it does not have is refused. */
	@Test
	void stockedVehicleGetsItsSalesOrder() {
		Properties ctx = Host.start();
		ModelsFixture.load();
		// nanoTime modulo 100000 gives a short suffix, so the partner key differs between runs.
		int partner = ModelsFixture.partner("VS" + System.nanoTime() % 100000);
		int category = DB.getNextID(Host.AD_CLIENT_ID, "M_Product_Category", null);
		DB.executeUpdateEx("INSERT INTO M_Product_Category (M_Product_Category_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsDefault,PlannedMargin,"
				+ "MMPolicy,IsSelfService) VALUES (?,11,0,?,'Vehiculos','N',0,'F','N')", new Object[] { category, "VEH" + category }, null);
		int vehicle = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_Category_ID,C_TaxCategory_ID,"
				+ "C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased) VALUES (?,11,0,?,'Camioneta',?,?,100,'I','Y','Y','Y')",
				new Object[] { vehicle, "VIN" + vehicle, category, ModelsFixture.taxCategory }, null);
		// The price rows are copied from every price list version that holds the fixture product,
		// each with 9000000 as list and standard price and 0 as limit.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
				+ "PriceList,PriceStd,PriceLimit) SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,9000000,9000000,0"
				+ " FROM M_ProductPrice WHERE M_Product_ID=?", new Object[] { vehicle, ModelsFixture.product }, null);
		// A QtyOnHand of 1 with nothing reserved or ordered is the single unit the first sale can
		// use.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID,AD_Client_ID,AD_Org_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,"
				+ "QtyOnHand,QtyReserved,QtyOrdered) VALUES (ad_next_id('M_Storage'),11,11,?,100,0,1,0,0)", new Object[] { vehicle }, null);
		VehicleSalesService sales = new VehicleSalesService(ctx, new VehicleConsumptionService(ctx));
		VehicleSalesService.Header header = new VehicleSalesService.Header(Timestamp.valueOf("2025-03-12 00:00:00"), 11, 100,
				category, partner, 100, ModelsFixture.docSOO, "Venta camioneta", true);

		// One line for the vehicle, with Unidad 1 as its third field, must yield exactly one
		// order.
		List<VehicleSalesService.Note> notes = sales.create(header, List.of(new VehicleSalesService.Line(vehicle, null, "Unidad 1")));

		assertEquals(1, notes.size());
		// PriceActual is compared with compareTo, so a scale such as 9000000.00 still matches.
		assertEquals(0, new BigDecimal("9000000").compareTo(DB.getSQLValueBD(null,
				"SELECT PriceActual FROM C_OrderLine WHERE C_Order_ID=? AND M_Product_ID=?", notes.get(0).id(), vehicle)));
		assertEquals(partner, DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM C_Order WHERE C_Order_ID=?", notes.get(0).id()));
		// Setting QtyOnHand to 0 directly leaves no stock. The second create with the same header
		// must then throw, with No hay stock suficiente in its message.
		DB.executeUpdateEx("UPDATE M_Storage SET QtyOnHand=0 WHERE M_Product_ID=?", new Object[] { vehicle }, null);
		AdempiereException refused = assertThrows(AdempiereException.class,
				() -> sales.create(header, List.of(new VehicleSalesService.Line(vehicle, null, null))));
		assertTrue(refused.getMessage().contains("No hay stock suficiente"), refused.getMessage());
	}
}
