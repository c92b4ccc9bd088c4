/*
 * Tests drive ProductionAuthorService, which records the business partner who made a production
 * and carries that author onto the production's outputs. One test assigns an author to a
 * production that has none. The others build lot-controlled products, lots and one-piece
 * productions, then run captureOutputs in its own committed transaction. The assertions check that
 * the author reaches the end-product line and its lot, that a draft invoice line selling the lot
 * receives it through CustodyTaxService.snapshotDraft, and that a completed production stocks the
 * piece under its lot. Captures without a lot, or with a lot already stamped for another author,
 * must fail and stamp nothing.
 */
package org.compiere.model.production;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MProduction;
import org.compiere.model.custody.CustodyTaxService;
import org.compiere.util.DB;
import org.compiere.util.Trx;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;

import standin.Host;

class ProductionAuthorServiceTest {

	/** The author assigned to a pending production (as the custody forms do) is kept on the production. */
	@Test
	void assignsTheAuthorOfAPendingProduction() throws Exception {
		// The product is inserted with plain SQL under an id from DB.getNextID, and that id is
		// appended to its Value so every run inserts a distinct one.
		Properties ctx = Host.start();
		int product = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked) "
				+ "VALUES (?,11,0,?,'Vase',100,'I','Y')", new Object[] { product, "VA" + product }, null);
		// The production is saved without Author_BPartner_ID, so the final assertion can only pass
		// if assign writes it.
		int production = Host.save("M_Production", 0, Map.of("AD_Org_ID", 11, "M_Product_ID", product, "M_Locator_ID", 100,
				"ProductionQty", 1, "MovementDate", "2025-03-12", "C_DocType_ID", 110)).get_ID();
		int author = Host.save("C_BPartner", 0, Map.of("Value", "ART" + product, "Name", "Artisan", "IsVendor", true)).get_ID();
		// A new named transaction is opened and assign writes inside it. commit(true) asks for a
		// failing commit to throw, so the test stops rather than reading uncommitted data.
		Trx trx = Trx.get(Trx.createTrxName("Author"), true);
		try {
			ProductionAuthorService.assign(ctx, production, author, trx.getTrxName());
			trx.commit(true);
		} finally {
			// The transaction is closed in finally, so it is released even when assign throws.
			trx.close();
		}

		// The read uses no transaction, after the commit, so it sees only what assign persisted.
		assertEquals(author, DB.getSQLValueEx(null, "SELECT Author_BPartner_ID FROM M_Production WHERE M_Production_ID=?", production));
	}

	/** A lot-controlled product of client 11 (taxed as the document tests' fixture taxes). */
	private static int lotProduct(String value) {
		// The shared fixture is loaded first because its taxCategory goes onto the product row
		// below.
		ModelsFixture.load();
		// IsLot and IsInstanceAttribute are true, so each lot is its own attribute set instance.
		// The name carries the product value, so each product gets a separate set.
		int set = Host.save("M_AttributeSet", 0, Map.of("Name", "Lotes " + value, "IsLot", true, "IsSerNo", false,
				"IsGuaranteeDate", false, "IsInstanceAttribute", true, "MandatoryType", "N")).get_ID();
		int product = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
		// The caller's value is used as the product Value unchanged, so callers pass a unique,
		// nanoTime-based string.
		DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,C_UOM_ID,ProductType,IsStocked,"
				+ "M_AttributeSet_ID,C_TaxCategory_ID) VALUES (?,11,0,?,'Jarra',100,'I','Y',?,?)",
				new Object[] { product, value, set, ModelsFixture.taxCategory }, null);
		return product;
	}

	/** A lot of the product's attribute set; returns its instance id. */
	private static int lot(int product, String lot) {
		// The attribute set is read back from the product row, so the new instance belongs to the
		// same set the product uses.
		return Host.save("M_AttributeSetInstance", 0, Map.of("AD_Org_ID", 11, "M_AttributeSet_ID",
				DB.getSQLValueEx(null, "SELECT M_AttributeSet_ID FROM M_Product WHERE M_Product_ID=?", product), "Lot", lot)).get_ID();
	}

	/** A production of one piece by the author, its end-product line saved with the lot (0: none); returns its id. */
	private static int production(int product, int author, int lot) {
		// The author is stored on the production header, and capture copies it from there to the
		// line and lot.
		int production = Host.save("M_Production", 0, Map.of("AD_Org_ID", 11, "M_Product_ID", product, "M_Locator_ID", 100,
				"ProductionQty", 1, "MovementDate", "2025-03-12", "C_DocType_ID", 110, "Author_BPartner_ID", author)).get_ID();
		// A lot of 0 saves the line without an instance; the refusal test relies on this to build
		// an output with no lot.
		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", production, "Line", 10, "M_Product_ID", product, "M_Locator_ID", 100,
				"MovementQty", 1, "PlannedQty", 1, "M_AttributeSetInstance_ID", lot));
		return production;
	}

	/** Captures the outputs of the production in its transaction, as the production forms do before completing it. */
	private static void capture(int production) throws Exception {
		// Each capture runs in a fresh transaction, and the MProduction is loaded under that
		// transaction's name so captureOutputs writes inside it. If captureOutputs throws, commit
		// is never reached, so nothing from a refused capture is committed.
		Trx trx = Trx.get(Trx.createTrxName("Outputs"), true);
		try {
			ProductionAuthorService.captureOutputs(new MProduction(Host.start(), production, trx.getTrxName()));
			trx.commit(true);
		} finally {
			trx.close();
		}
	}

	/**
	 * Two productions' end-product lines are saved with their lots; capturing their outputs stamps each
	 * author on its line and lot, and the draft sale of one lot carries its author to the invoice line.
	 */
	@Test
	void authorsOfTwoProductionsReachTheirLotsAndTheInvoiceLineSellingOne() throws Exception {
		// nanoTime modulo 100000 keeps at most five digits, so a nanoTime ending in ...123456789
		// gives "JA56789".
		int product = lotProduct("JA" + System.nanoTime() % 100000);
		int first = Host.save("C_BPartner", 0, Map.of("Value", "AR1" + product, "Name", "Ceramista", "IsVendor", true)).get_ID();
		int second = Host.save("C_BPartner", 0, Map.of("Value", "AR2" + product, "Name", "Alfarero", "IsVendor", true)).get_ID();
		// The second lot is kept in a variable because the invoice line later sells it. The first
		// lot is only passed to its production.
		int secondLot = lot(product, "L2");
		int firstProduction = production(product, first, lot(product, "L1"));
		int secondProduction = production(product, second, secondLot);
		// Each production is captured in its own transaction, in turn, so the second capture sees
		// the first one's lot already stamped with the first author.
		capture(firstProduction);
		capture(secondProduction);

		// The join also requires the lot's author to equal the line's author. One returned value
		// therefore proves both carry it, and a mismatch returns no row, which fails the equality.
		String stamped = "SELECT l.Author_BPartner_ID FROM M_ProductionLine l JOIN M_AttributeSetInstance a "
				+ "ON a.M_AttributeSetInstance_ID=l.M_AttributeSetInstance_ID AND a.Author_BPartner_ID=l.Author_BPartner_ID "
				+ "WHERE l.M_Production_ID=? AND l.IsEndProduct='Y'";
		assertEquals(first, DB.getSQLValueEx(null, stamped, firstProduction));
		assertEquals(second, DB.getSQLValueEx(null, stamped, secondProduction));

		// This creates the customer the invoice is addressed to; the partner and location ids are
		// then read from ModelsFixture's fields.
		ModelsFixture.partner("AC" + product);
		int invoice = Host.save("C_Invoice", 0, Map.of("C_DocTypeTarget_ID", ModelsFixture.docARI, "C_DocType_ID", ModelsFixture.docARI,
				"IsSOTrx", true, "C_BPartner_ID", ModelsFixture.partner, "C_BPartner_Location_ID", ModelsFixture.location,
				"M_PriceList_ID", 100, "C_Currency_ID", 228, "C_PaymentTerm_ID", ModelsFixture.term, "PaymentRule", "P")).get_ID();
		// The line sells secondLot, so the author expected on it is second, not first.
		int line = Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "M_Product_ID", product, "M_AttributeSetInstance_ID", secondLot,
				"QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE, "PriceEntered", new BigDecimal("50000"),
				"PriceActual", new BigDecimal("50000"), "PriceList", new BigDecimal("50000"), "C_Tax_ID", ModelsFixture.tax)).get_ID();
		// The author reaches the invoice line only through snapshotDraft, since the line is saved
		// without Author_BPartner_ID.
		CustodyTaxService.snapshotDraft(new MInvoice(Host.start(), invoice, null));

		assertEquals(second, DB.getSQLValueEx(null, "SELECT Author_BPartner_ID FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", line));
	}

	/**
	 * A production of a lot-controlled product (a BOM, in a completed production order) whose end-product line
	 * carries a lot completes: the piece is stocked under its lot, and the captured author stays on line and lot.
	 */
	@Test
	void completesAProductionWhoseEndProductCarriesALot() throws Exception {
		// The same value names both the product and its BOM.
		String value = "JC" + System.nanoTime() % 100000;
		int product = lotProduct(value);
		int author = Host.save("C_BPartner", 0, Map.of("Value", "AR5" + product, "Name", "Vidriera", "IsVendor", true)).get_ID();
		int lot = lot(product, "L-001");
		// The product is marked as a BOM after its lot exists and before its BOM row is saved.
		Host.save("M_Product", product, Map.of("IsBOM", true));
		int bom = Host.save("PP_Product_BOM", 0, Map.of("Value", value, "Name", "Receta", "M_Product_ID", product, "BOMType", "A",
				"BOMUse", "M", "ValidFrom", "2020-01-01", "IsDefault", true)).get_ID();
		// The batch is dated today, not at a fixed date like the other productions.
		int batch = Host.save("M_ProductionBatch", 0, Map.of("AD_Org_ID", 11, "C_DocType_ID", 110, "M_Product_ID", product,
				"PP_Product_BOM_ID", bom, "M_Locator_ID", 100, "TargetQty", 1, "MovementDate", LocalDate.now().toString())).get_ID();
		// The batch is completed ("CO") before the production that belongs to it is saved.
		Host.docAction("M_ProductionBatch", batch, "CO");
		int production = Host.save("M_Production", 0, Map.of("M_ProductionBatch_ID", batch, "C_DocType_ID", 110, "Author_BPartner_ID", author)).get_ID();
		Host.save("M_ProductionLine", 0, Map.of("M_Production_ID", production, "Line", 10, "M_Product_ID", product, "M_Locator_ID", 100,
				"MovementQty", 1, "PlannedQty", 1, "M_AttributeSetInstance_ID", lot));
		// IsCreated is set only after the lot-carrying end-product line exists. The capture then
		// runs before completion.
		Host.save("M_Production", production, Map.of("IsCreated", true));
		capture(production);
		Host.docAction("M_Production", production, "CO");

		// The piece must be on hand under that exact lot: the quantity summed over every storage
		// row for the product and lot is 1.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT SUM(QtyOnHand) FROM M_Storage WHERE M_Product_ID=? AND M_AttributeSetInstance_ID=?", product, lot));
		// USING joins on both the instance id and the author, so this is the same line-and-lot
		// check as the stamped query.
		assertEquals(author, DB.getSQLValueEx(null, "SELECT l.Author_BPartner_ID FROM M_ProductionLine l JOIN M_AttributeSetInstance "
				+ "USING (M_AttributeSetInstance_ID, Author_BPartner_ID) WHERE l.M_Production_ID=?", production));
	}

	/** A finished piece without a lot, or with a lot another author made, keeps no author. */
	@Test
	void refusesOutputsWithoutALotOrWithAnotherAuthorsLot() throws Exception {
		int product = lotProduct("JB" + System.nanoTime() % 100000);
		int first = Host.save("C_BPartner", 0, Map.of("Value", "AR3" + product, "Name", "Tornera", "IsVendor", true)).get_ID();
		int second = Host.save("C_BPartner", 0, Map.of("Value", "AR4" + product, "Name", "Esmaltador", "IsVendor", true)).get_ID();
		int firstLot = lot(product, "L1");
		// The first author's capture stamps firstLot, so that lot now belongs to the first author.
		capture(production(product, first, firstLot));

		// Both productions belong to the second author. One has no lot; the other reuses firstLot.
		int withoutLot = production(product, second, 0);
		int othersLot = production(product, second, firstLot);

		// Each refusal is checked by its exact Spanish message, so changing the text breaks these
		// assertions.
		assertEquals("Asigne lote o serie al producto terminado para conservar su autor en el stock y las ventas.",
				assertThrows(AdempiereException.class, () -> capture(withoutLot)).getMessage());
		assertEquals("El lote o serie ya pertenece a otro autor. Seleccione una identidad distinta.",
				assertThrows(AdempiereException.class, () -> capture(othersLot)).getMessage());
		// No line of either refused production may have an author: the throw skipped the commit in
		// capture.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM M_ProductionLine WHERE M_Production_ID IN (?,?) "
				+ "AND Author_BPartner_ID IS NOT NULL", withoutLot, othersLot));
	}
}
