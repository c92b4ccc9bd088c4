/*
 * Inserts a vehicle product and a charge with raw SQL and saves a one-line recipe. It previews the
 * recipe for the vehicle and generates from the preview's token. The test then checks for a draft
 * M_Inventory whose product is the vehicle and whose line uses 4 units internally. Generate takes
 * only the token, so the preview must come first.
 */
package org.telnolia.consumption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Properties;

import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class VehicleConsumptionServiceTest {

	/** A recipe previewed for a vehicle and generated: one draft internal use of the vehicle with the recipe's components. */
	@Test
	void recipeGeneratesADraftConsumptionPerVehicle() {
		Properties ctx = Host.start();
		ModelsFixture.load();
		int vehicle = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		// The vehicle copies its category and tax category from the fixture product, and its Value
		// is CAM plus its new ID, so it is distinct on every run.
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_Category_ID,C_TaxCategory_ID,"
				+ "C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased) SELECT ?,11,0,?,'Camion',M_Product_Category_ID,C_TaxCategory_ID,100,"
				+ "'I','Y','Y','Y' FROM M_Product WHERE M_Product_ID=?", new Object[] { vehicle, "CAM" + vehicle, ModelsFixture.product }, null);
		int charge = DB.getNextID(Host.AD_CLIENT_ID, "C_Charge", null);
		DB.executeUpdateEx("INSERT INTO C_Charge (C_Charge_ID,AD_Client_ID,AD_Org_ID,Name,C_TaxCategory_ID,ChargeAmt,IsSameTax,IsSameCurrency,"
				+ "IsTaxIncluded) VALUES (?,11,0,?,?,0,'N','N','N')", new Object[] { charge, "Consumo " + charge, ModelsFixture.taxCategory }, null);
		// The role completes internal uses (document type 109) through the shipped Document Action access.
		VehicleConsumptionService service = new VehicleConsumptionService(ctx);
		// The recipe is saved with 0 as its first argument, and its returned ID feeds the preview.
		// Its one line uses the fixture product, and 4 is the quantity checked at the end.
		int recipe = service.saveRecipe(0, "Kit " + vehicle, null, List.of(new VehicleConsumptionService.Line(0, ModelsFixture.product,
				null, 100, null, new BigDecimal("4"), 0, 0)));
		VehicleConsumptionService.Header header = new VehicleConsumptionService.Header(Timestamp.valueOf("2025-03-12 00:00:00"), 11, 100,
				100, 109, charge);

		VehicleConsumptionService.Preview preview = service.preview(recipe, List.of(new VehicleConsumptionService.Selection(vehicle, 0)), header);
		// Generation needs only the preview's token, with false as the second argument; only the
		// first result is checked.
		List<VehicleConsumptionService.Result> results = service.generate(preview.token(), false);

		assertTrue(results.get(0).success(), results.get(0).message());
		int inventory = results.get(0).inventoryId();
		// The inventory header carries the vehicle as its M_Product_ID and stays in DR status.
		assertEquals(vehicle, DB.getSQLValueEx(null, "SELECT M_Product_ID FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
		assertEquals("DR", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM M_Inventory WHERE M_Inventory_ID=?", inventory));
		// compareTo ignores scale, so a stored value such as 4.00 still matches 4.
		assertEquals(0, new BigDecimal("4").compareTo(DB.getSQLValueBD(null, "SELECT QtyInternalUse FROM M_InventoryLine"
				+ " WHERE M_Inventory_ID=? AND M_Product_ID=?", inventory, ModelsFixture.product)));
	}
}
