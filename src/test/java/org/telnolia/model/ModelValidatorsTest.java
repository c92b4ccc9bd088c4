/*
 * Checks record rules that run when records are saved. Each test saves through Host.save and reads
 * the outcome back with SQL. The tests cover the planning total, the default price lists of a new
 * partner, invoice line net amounts with an adjustment, the cost a flagged product needs on an
 * order line, and the draft and void rules of bank statements. Only Host is started in setup;
 * tests that need master data call ModelsFixture.partner, which loads the fixture first.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Record validators of this area, through saves as the ERP makes them. */
class ModelValidatorsTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void planningTotalFollowsQuantityWithFactorOnlyWhenPositive() {
		// The planning line starts with amount 10, quantity 1 and factor 2.
		PO line = Host.save("AJP_ProjectPlanning", 0, Map.of("Name", "Excavacion", "Amt", new BigDecimal("10"),
				"Qty", BigDecimal.ONE, "Factor", new BigDecimal("2")));
		// Changing the quantity to 3 recomputes the total as 10 × 3 × 2 = 60.
		Host.save("AJP_ProjectPlanning", line.get_ID(), Map.of("Qty", new BigDecimal("3")));
		assertEquals(0, new BigDecimal("60").compareTo(total(line.get_ID())));

		// A factor of 0 drops out of the formula, so quantity 4 gives 10 × 4 = 40 rather than 0.
		Host.save("AJP_ProjectPlanning", line.get_ID(), Map.of("Factor", BigDecimal.ZERO, "Qty", new BigDecimal("4")));
		assertEquals(0, new BigDecimal("40").compareTo(total(line.get_ID())));
	}

	private static BigDecimal total(int id) {
		return DB.getSQLValueBD(null, "SELECT TotalAmt FROM AJP_ProjectPlanning WHERE AJP_ProjectPlanning_ID=?", id);
	}

	@Test
	void newPartnerGetsTheStandardSalesAndPurchaseLists() {
		// The two standard lists are created only when the sales list is missing. The purchase
		// list takes the next id after the sales list.
		int sales = DB.getSQLValueEx(null, "SELECT MIN(M_PriceList_ID) FROM M_PriceList WHERE Name='Ventas Estandar' AND AD_Client_ID=11");
		if (sales <= 0) {
			sales = DB.getNextID(Host.AD_CLIENT_ID, "M_PriceList", null);
			DB.executeUpdateEx("INSERT INTO M_PriceList (M_PriceList_ID,AD_Client_ID,AD_Org_ID,Name,C_Currency_ID,IsSOPriceList,IsDefault,IsTaxIncluded,EnforcePriceLimit,PricePrecision,IsMandatory)"
					+ " VALUES (?,11,0,'Ventas Estandar',228,'Y','N','N','N',0,'N'),(?,11,0,'Compras Estandar CLP',228,'N','N','N','N',0,'N')",
					new Object[] { sales, DB.getNextID(Host.AD_CLIENT_ID, "M_PriceList", null) }, null);
		}
		// The nanoTime suffix varies the partner value between runs.
		PO partner = Host.save("C_BPartner", 0, Map.of("Value", "PL" + System.nanoTime() % 100000, "Name", "Con listas"));
		// The new partner must receive the 'Ventas Estandar' list for sales and 'Compras Estandar
		// CLP' for purchases.
		assertEquals(sales, DB.getSQLValueEx(null, "SELECT M_PriceList_ID FROM C_BPartner WHERE C_BPartner_ID=?", partner.get_ID()));
		assertEquals("Compras Estandar CLP", DB.getSQLValueStringEx(null, "SELECT pl.Name FROM C_BPartner bp JOIN M_PriceList pl"
				+ " ON pl.M_PriceList_ID=bp.PO_PriceList_ID WHERE bp.C_BPartner_ID=?", partner.get_ID()));
	}

	@Test
	void invoiceLineNetAmountCarriesItsAdjustment() {
		ModelsFixture.partner("ADJ1");
		// The invoice's first line is 2 × 1000 = 2000, with no adjustment.
		int invoice = ModelsFixture.invoice(ModelsFixture.docARI, ModelsFixture.product, new BigDecimal("2"),
				new BigDecimal("1000"), Map.of());
		// The second line is 1 × 1000 with an adjustment of -150, so its net amount should be 850.
		PO line = Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", invoice, "M_Product_ID", ModelsFixture.product,
				"QtyEntered", BigDecimal.ONE, "QtyInvoiced", BigDecimal.ONE, "PriceEntered", new BigDecimal("1000"),
				"PriceActual", new BigDecimal("1000"), "PriceList", new BigDecimal("1000"), "C_Tax_ID", ModelsFixture.tax,
				"AJ_AdjustmentAmt", new BigDecimal("-150")));
		assertEquals(0, new BigDecimal("850").compareTo(DB.getSQLValueBD(null,
				"SELECT LineNetAmt FROM C_InvoiceLine WHERE C_InvoiceLine_ID=?", line.get_ID())));
		// MAX over both lines is 2000, from the unadjusted first line.
		assertEquals(0, new BigDecimal("2000").compareTo(DB.getSQLValueBD(null,
				"SELECT MAX(LineNetAmt) FROM C_InvoiceLine WHERE C_Invoice_ID=?", invoice)), "lines without adjustment keep price x qty");
	}

	@Test
	void salesLineOfAProductRequiringCostNeedsTheCost() {
		ModelsFixture.partner("VAR1");
		// The 'VAR00' service product is created once, with UPC 'Requiere_Costo'. It copies the
		// fixture product's category and tax category and is sold but not stocked.
		int product = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(M_Product_ID),0) FROM M_Product WHERE Value='VAR00'");
		if (product <= 0) {
			product = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
			DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,UPC,M_Product_Category_ID,"
					+ "C_TaxCategory_ID,C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased) SELECT ?,11,0,'VAR00','Comision variable',"
					+ "'Requiere_Costo',M_Product_Category_ID,C_TaxCategory_ID,100,'S','N','Y','N' FROM M_Product WHERE M_Product_ID=?",
					new Object[] { product, ModelsFixture.product }, null);
		}
		// The product gets a price in every version where the fixture product has one. NOT EXISTS
		// skips versions already priced, so reruns add no duplicates.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
				+ "PriceList,PriceStd,PriceLimit) SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,1000,1000,0"
				+ " FROM M_ProductPrice p WHERE M_Product_ID=? AND NOT EXISTS (SELECT 1 FROM M_ProductPrice x"
				+ " WHERE x.M_Product_ID=? AND x.M_PriceList_Version_ID=p.M_PriceList_Version_ID)",
				new Object[] { product, ModelsFixture.product, product }, null);
		// No product ids are passed, so the order is a header without lines.
		int order = ModelsFixture.order(BigDecimal.ONE, new BigDecimal("1000"));
		// A HashMap is used so CurrentCostPrice can be added before the second save.
		Map<String, Object> line = new java.util.HashMap<>(Map.of("C_Order_ID", order, "M_Product_ID", product, "QtyEntered",
				BigDecimal.ONE, "QtyOrdered", BigDecimal.ONE, "PriceEntered", new BigDecimal("1000"), "PriceActual",
				new BigDecimal("1000"), "PriceList", new BigDecimal("1000"), "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100));
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("C_OrderLine", 0, line));
		assertTrue(refused.getMessage().contains("debe tener un costo"), refused.getMessage());

		// With a cost of 400 on the line, the same line saves.
		line.put("CurrentCostPrice", new BigDecimal("400"));
		assertTrue(Host.save("C_OrderLine", 0, line).get_ID() > 0);
	}

	@Test
	void oneDraftStatementPerBankAccountAndNoLinesOnAVoidedOne() {
		// A new bank and account on each run, so no earlier statement of this account exists. The
		// account number carries the id to stay distinct.
		int bank = DB.getNextID(Host.AD_CLIENT_ID, "C_Bank", null);
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,IsOwnBank) VALUES (?,11,0,'Banco','001','Y')",
				new Object[] { bank }, null);
		int account = DB.getNextID(Host.AD_CLIENT_ID, "C_BankAccount", null);
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,"
				+ "BankAccountType,CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,11,?,228,?,'C',0,0,'N')",
				new Object[] { account, bank, "CTA" + account }, null);
		Map<String, Object> statement = Map.of("C_BankAccount_ID", account, "Name", "Cartola",
				"StatementDate", java.sql.Timestamp.valueOf(java.time.LocalDate.now().atStartOfDay()));
		int first = Host.save("C_BankStatement", 0, statement).get_ID();

		// A second draft statement on the same account is refused.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("C_BankStatement", 0, statement));
		assertTrue(refused.getMessage().contains("borrador"), refused.getMessage());

		// The first statement is voided directly in SQL, without running a document action.
		DB.executeUpdateEx("UPDATE C_BankStatement SET DocStatus='VO' WHERE C_BankStatement_ID=?", new Object[] { first }, null);
		// Adding a line to the voided statement is refused.
		refused = assertThrows(AdempiereException.class, () -> Host.save("C_BankStatementLine", 0, Map.of("C_BankStatement_ID", first,
				"StmtAmt", new BigDecimal("100"), "TrxAmt", new BigDecimal("100"), "C_Currency_ID", 228)));
		assertTrue(refused.getMessage().contains("Anulado"), refused.getMessage());
		// Once the only draft is voided, a new statement saves and gets a higher id.
		assertTrue(Host.save("C_BankStatement", 0, statement).get_ID() > first, "with the draft voided a new one is allowed");
	}
}
