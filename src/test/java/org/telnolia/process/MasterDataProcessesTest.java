/*
 * Checks import and bulk-update processes by writing input rows straight into the database,
 * running each process through Host and reading the affected tables back. The fixture loaded once
 * before the tests supplies the shared product, partner, location and document types. Keys for
 * inserted rows come from nextId, and names built from those ids keep each run's rows apart. Tests
 * that must change shared data either restore it afterwards (product status) or work under a
 * client of their own (credit limit), so the order the tests run in does not matter.
 */
package org.telnolia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

/** Imports and bulk updates of master data: forecast, products, credit. */
class MasterDataProcessesTest {

	@BeforeAll
	static void host() {
		// Runs once for the whole class; ModelsFixture.product, flaggedProduct and the document
		// types read later are only set up after this.
		ModelsFixture.load();
	}

	static int nextId(String table) {
		// Asks the database function ad_next_id for the next key of the named table; each inserted
		// row takes one such value as its primary key.
		return DB.getSQLValueEx(null, "SELECT ad_next_id(?)", table);
	}

	@Test
	void forecastImportInsertsThenUpdatesTheSameMonth() {
		int row = nextId("I_AJ_Forecast");
		// Articulo is "ART" plus the row's own key, so no earlier run's forecast shares this
		// article; forecast 12 for month 3 of 2026 and customer 'Cliente Uno'.
		DB.executeUpdateEx("INSERT INTO I_AJ_Forecast (I_AJ_Forecast_ID,AD_Client_ID,AD_Org_ID,Articulo,Codigo_DJ,Producto,Forecast,Mes,Anio,BPName)"
				+ " VALUES (?,11,11,?,'DJ1','Rueda',12,3,2026,'Cliente Uno')", new Object[] { row, "ART" + row }, null);
		// Client and org 11 match the values of the inserted row, so the process takes it up.
		ProcessInfo pi = Host.runProcess("ImportAJForecast", 0, 0, Map.of("AD_Client_ID", 11, "AD_Org_ID", 11));
		assertFalse(pi.isError(), pi.getSummary());
		// A successful import marks the staging row I_IsImported='Y' and stores the forecast it
		// created, which later steps read by that id.
		int forecast = DB.getSQLValueEx(null, "SELECT AJ_Forecast_ID FROM I_AJ_Forecast WHERE I_AJ_Forecast_ID=? AND I_IsImported='Y'", row);
		// compareTo ignores scale, so 12 and 12.00 both count as equal.
		assertEquals(0, new BigDecimal("12").compareTo(DB.getSQLValueBD(null, "SELECT Forecast FROM AJ_Forecast WHERE AJ_Forecast_ID=?", forecast)));
		// a second row of the same article, month and customer updates that forecast
		int again = nextId("I_AJ_Forecast");
		// Same article, month and year, but the customer is written in lower case and the quantity
		// is 20, so the match must ignore case for the second import to hit the first forecast.
		DB.executeUpdateEx("INSERT INTO I_AJ_Forecast (I_AJ_Forecast_ID,AD_Client_ID,AD_Org_ID,Articulo,Codigo_DJ,Producto,Forecast,Mes,Anio,BPName)"
				+ " VALUES (?,11,11,?,'DJ1','Rueda',20,3,2026,'cliente uno')", new Object[] { again, "ART" + row }, null);
		Host.runProcess("ImportAJForecast", 0, 0, Map.of("AD_Client_ID", 11, "AD_Org_ID", 11));
		// The same forecast id now holds 20, showing the row was updated rather than a second
		// forecast added.
		assertEquals(0, new BigDecimal("20").compareTo(DB.getSQLValueBD(null, "SELECT Forecast FROM AJ_Forecast WHERE AJ_Forecast_ID=?", forecast)));
	}

	@Test
	void transactionsGetTheirProductByValue() {
		int row = nextId("AJ_Transaction");
		// A transaction carrying only the product value 'P1' and no M_Product_ID.
		DB.executeUpdateEx("INSERT INTO AJ_Transaction (AJ_Transaction_ID,AD_Client_ID,AD_Org_ID,Value) VALUES (?,11,0,'P1')", new Object[] { row }, null);
		ProcessInfo pi = Host.runProcess("UpdateProductFromAJTransaction", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// The process must fill in the fixture's product, which the test expects to be the one
		// whose value is 'P1'.
		assertEquals(ModelsFixture.product, DB.getSQLValueEx(null, "SELECT M_Product_ID FROM AJ_Transaction WHERE AJ_Transaction_ID=?", row));
	}

	@Test
	void productStatusFollowsTheImportedProducts() {
		// One second before now, so the window covers both this test's own changes and the staging
		// row inserted next.
		Timestamp from = new Timestamp(System.currentTimeMillis() - 1000);
		// The product is switched off first, so a 'Y' afterwards can only come from the process.
		DB.executeUpdateEx("UPDATE M_Product SET IsActive='N' WHERE M_Product_ID=?", new Object[] { ModelsFixture.product }, null);
		DB.executeUpdateEx("INSERT INTO I_Product (I_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,I_IsImported) VALUES (ad_next_id('I_Product'),11,0,'P1','Producto','Y')", null);
		try {
			// DateTo is tomorrow so rows stamped today fall inside the window.
			ProcessInfo pi = Host.runProcess("SyncProductActiveStatus", 0, 0, Map.of("DateFrom", from, "DateTo", LocalDate.now().plusDays(1)));
			assertFalse(pi.isError(), pi.getSummary());
			assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT IsActive FROM M_Product WHERE M_Product_ID=?", ModelsFixture.product));
			// A product with no imported row in the window is expected to be turned off.
			assertEquals("N", DB.getSQLValueStringEx(null, "SELECT IsActive FROM M_Product WHERE M_Product_ID=?", ModelsFixture.flaggedProduct));
		} finally {
			// the products this run turned off serve the other tests
			DB.executeUpdateEx("UPDATE M_Product SET IsActive='Y' WHERE AD_Client_ID=11 AND IsActive='N' AND Updated>=?", new Object[] { from }, null);
		}
	}

	@Test
	void creditLimitResetZeroesTheCustomersOfTheConfiguredClient() {
		// a client of its own, so the customers of the other tests keep their limits
		int client = 1000000 + nextId("C_BPartner") % 100000, partner = nextId("C_BPartner");
		DB.executeUpdateEx("INSERT INTO C_BPartner (C_BPartner_ID,AD_Client_ID,AD_Org_ID,Value,Name,IsCustomer,SO_CreditLimit,SOCreditStatus,C_BP_Group_ID)"
				+ " SELECT ?,?,0,'CL1','Credito',IsDefault,500000,'O',C_BP_Group_ID FROM C_BP_Group WHERE IsDefault='Y' LIMIT 1", new Object[] { partner, client }, null);
		// The setting is written through a query; its result, cast to text, is read and dropped.
		DB.getSQLValueStringEx(null, "SELECT CAST(ad_set_sysconfig('EK_RESET_CREDITLIMIT_CLIENT_ID', ?) AS varchar)", String.valueOf(client));
		// Caches are cleared so the process sees the new setting instead of an earlier cached
		// value.
		CacheMgt.get().reset();
		ProcessInfo pi = Host.runProcess("EKProcessResetCreditLimit", 0, 0, Map.of());
		// Only one partner belongs to the new client, so the summary must report exactly one.
		assertTrue(pi.getSummary().contains("Socios actualizados: 1"), pi.getSummary());
		assertEquals("X", DB.getSQLValueStringEx(null, "SELECT SOCreditStatus FROM C_BPartner WHERE C_BPartner_ID=?", partner));
	}

	@Test
	void creditUsedTakesThePendingInvoicesOfThePartner() {
		int partner = ModelsFixture.partner("CRUSED");
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, BigDecimal.ONE, new BigDecimal("1000"), Map.of());
		// Marked completed and processed directly in SQL, without running the document's
		// completion.
		DB.executeUpdateEx("UPDATE C_Invoice SET DocStatus='CO', Processed='Y' WHERE C_Invoice_ID=?", new Object[] { invoice }, null);
		// 999 is a stale value, so the check below shows the process recomputed it.
		DB.executeUpdateEx("UPDATE C_BPartner SET SO_CreditUsed=999 WHERE C_BPartner_ID=?", new Object[] { partner }, null);
		ProcessInfo pi = Host.runProcess("EKProcessCreditUsedUpdate", 0, 0, Map.of("C_BPartner_ID", partner));
		assertFalse(pi.isError(), pi.getSummary());
		// The stored credit used must equal the pending-invoices figure of the rjc_creditused view
		// for this partner.
		assertEquals(0, DB.getSQLValueBD(null, "SELECT facturas_pendientes FROM rjc_creditused WHERE c_bpartner_id=?", partner)
				.compareTo(DB.getSQLValueBD(null, "SELECT SO_CreditUsed FROM C_BPartner WHERE C_BPartner_ID=?", partner)));
		assertTrue(DB.getSQLValueBD(null, "SELECT SO_CreditUsed FROM C_BPartner WHERE C_BPartner_ID=?", partner).signum() > 0);
	}

	@Test
	void productClassesAndGroupsAreCreatedOnceByName() {
		// A class name unique to this run, since nextId never returns the same value twice.
		String name = "Clase " + nextId("I_Product");
		DB.executeUpdateEx("INSERT INTO I_Product (I_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,I_IsImported,ProductClass_Name,ProductGroup_Name)"
				+ " VALUES (ad_next_id('I_Product'),11,0,'X1','X','N',?,?), (ad_next_id('I_Product'),11,0,'X2','X','N',?,?)",
				new Object[] { name, name, " " + name.toUpperCase() + " ", name }, null);
		ProcessInfo pi = Host.runProcess("EKProcessImportProductClasses", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// Groups are imported after classes in the same test, from the same staging rows.
		pi = Host.runProcess("EKProcessImportProductGroups", 0, 0, Map.of());
		assertFalse(pi.isError(), pi.getSummary());
		// Exactly one class and one group may exist for the name under a case-insensitive
		// comparison, so the padded upper-case spelling must not add a second class.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_Product_Class WHERE AD_Client_ID=11 AND UPPER(Name)=UPPER(?)", name));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_Product_Group WHERE AD_Client_ID=11 AND UPPER(Name)=UPPER(?)", name));
	}

	@Test
	void oldAttributeInstancesWithoutStockAreDeactivated() {
		int idle = nextId("M_AttributeSetInstance"), stocked = nextId("M_AttributeSetInstance");
		// Both instances are last updated 100 days ago, older than the 30-day limit, so only stock
		// separates them.
		for (int asi : new int[] { idle, stocked })
			DB.executeUpdateEx("INSERT INTO M_AttributeSetInstance (M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,M_AttributeSet_ID,Lot,Updated)"
					+ " VALUES (?,11,0,0,?,now()-interval '100 days')", new Object[] { asi, "L" + asi }, null);
		// Five units on hand at locator 100 attached to the stocked instance only.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID,M_Product_ID,M_Locator_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID,QtyOnHand,"
				+ "QtyReserved,QtyOrdered) VALUES (ad_next_id('M_Storage'),?,100,?,11,11,5,0,0)", new Object[] { ModelsFixture.product, stocked }, null);
		ProcessInfo pi = Host.runProcess("EKDeactivateOldAsiNoStock", 0, 0, Map.of("DaysOld", 30, "AD_Client_ID", 11));
		assertFalse(pi.isError(), pi.getSummary());
		// The instance with no storage row is deactivated; the stocked one stays active.
		assertEquals("N", DB.getSQLValueStringEx(null, "SELECT IsActive FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?", idle));
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT IsActive FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?", stocked));
	}
}
