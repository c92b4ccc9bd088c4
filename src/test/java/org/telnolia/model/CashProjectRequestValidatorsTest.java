/*
 * Drives the cash book, bank statement, GL journal, project and request validators through
 * Host.save and Host.docAction, then reads the resulting rows back with DB queries to check what
 * each validator wrote or refused. ModelsFixture.load runs once before any test, and the helpers
 * rely on its partner, location, term, tax and product fields. Each test creates its own books,
 * projects and partners with names varied by nanoTime or new IDs. The helpers service,
 * purchaseVersion and purchasePrice look for an existing row first, so a later test reuses the
 * 'OBRA' product, the purchase list version and its price instead of inserting them again.
 */
package org.telnolia.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Cash, bank, project and request validators of this area, through saves and document actions as the ERP makes them. */
class CashProjectRequestValidatorsTest {

	/**
	 * Single date used as statement, accounting and document date by every test; the journal test
	 * also looks up the C_Period whose range contains it.
	 */
	private static final Timestamp DAY = Timestamp.valueOf("2025-03-12 00:00:00");

	@BeforeAll
	static void host() {
		// Must run before any test, because the helpers read ModelsFixture.location, term, tax and
		// product and call its partner and order factories.
		ModelsFixture.load();
	}

	/** ProjectLinePctValidator: the project's percentages reach its lines that have none of their own. */
	@Test
	void projectPercentagesReachLinesWithoutTheirOwn() {
		// The value suffix, nanoTime % 100000, keeps the project Value different between runs.
		// Both lines are saved before the project gets its percentages: 'open' has no advance of
		// its own, and 'own' carries 5.
		int project = Host.save("C_Project", 0, Map.of("Value", "PCT" + System.nanoTime() % 100000, "Name", "Obra",
				"C_Currency_ID", 228)).get_ID();
		int open = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "PlannedQty", BigDecimal.ONE)).get_ID();
		int own = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 20, "PlannedQty", BigDecimal.ONE,
				"AJ_PctAdvance", new BigDecimal("5"))).get_ID();

		// Saving the project after its lines exist is what pushes the percentages down, so the
		// lines must already be there.
		Host.save("C_Project", project, Map.of("AJ_PctAdvance", new BigDecimal("30"), "AJ_PctRetention", BigDecimal.TEN));

		// Compared with compareTo rather than assertEquals on BigDecimal, because equals also
		// compares scale and 30 would differ from 30.00.
		assertEquals(0, new BigDecimal("30").compareTo(pct("AJ_PctAdvance", open)));
		assertEquals(0, new BigDecimal("5").compareTo(pct("AJ_PctAdvance", own)), "a line's own advance is kept");
		// Retention 10 still reaches 'own': only the advance it set itself is kept, and it had no
		// retention of its own.
		assertEquals(0, BigDecimal.TEN.compareTo(pct("AJ_PctRetention", own)));
	}

	private static BigDecimal pct(String column, int line) {
		// The column name is concatenated into the SQL, so callers pass only fixed column names;
		// the line ID is bound as a parameter.
		return DB.getSQLValueBD(null, "SELECT " + column + " FROM C_ProjectLine WHERE C_ProjectLine_ID=?", line);
	}

	/**
	 * ModelUpdateCashBookOnCashComplete: one open journal per cash book, and the next one begins at the
	 * ending balance of the last completed journal.
	 */
	@Test
	void oneOpenCashJournalPerBookStartingAtTheLastEndingBalance() {
		// The book opens with EndingBalance 1000, which the first journal must copy as its
		// BeginningBalance.
		int book = Host.save("C_CashBook", 0, Map.of("Name", "Caja " + System.nanoTime() % 100000, "C_Currency_ID", 228,
				"EndingBalance", new BigDecimal("1000"))).get_ID();
		int first = cash(book, "R1");
		assertEquals(0, new BigDecimal("1000").compareTo(DB.getSQLValueBD(null, "SELECT BeginningBalance FROM C_Cash WHERE C_Cash_ID=?", first)));

		// While R1 is still open, a second journal on the same book is refused on save.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> cash(book, "R2"));
		assertTrue(refused.getMessage().contains("Ya existe una caja"), refused.getMessage());

		// An expense line of -200 is added; completing R1 should set the book's ending balance to
		// 1000 + (-200) = 800.
		Host.save("C_CashLine", 0, Map.of("C_Cash_ID", first, "Line", 10, "CashType", "E", "Amount", new BigDecimal("-200"),
				"Description", "Gasto"));
		Host.docAction("C_Cash", first, "CO");
		assertEquals(0, new BigDecimal("800").compareTo(DB.getSQLValueBD(null, "SELECT EndingBalance FROM C_CashBook WHERE C_CashBook_ID=?", book)));
		// With R1 completed, a new journal is accepted and begins at that 800.
		int second = cash(book, "R2");
		assertEquals(0, new BigDecimal("800").compareTo(DB.getSQLValueBD(null, "SELECT BeginningBalance FROM C_Cash WHERE C_Cash_ID=?", second)));
	}

	private static int cash(int book, String name) {
		// Saves a cash journal with no lines, using DAY for both statement and accounting date.
		return Host.save("C_Cash", 0, Map.of("C_CashBook_ID", book, "Name", name, "StatementDate", DAY, "DateAcct", DAY)).get_ID();
	}

	/**
	 * ValidateCash: a journal whose transfer payment sits on a completed bank statement is not voided; with
	 * the statement still a draft it is.
	 */
	@Test
	void cashJournalOnACompletedStatementIsNotVoided() {
		// Builds a journal with one transfer line of -300 to a bank account. Completing it creates
		// a payment, which the test reads back from C_CashLine.C_Payment_ID.
		int account = bankAccount();
		int book = Host.save("C_CashBook", 0, Map.of("Name", "Caja T" + System.nanoTime() % 100000, "C_Currency_ID", 228)).get_ID();
		int cash = cash(book, "Transferencia");
		Host.save("C_CashLine", 0, Map.of("C_Cash_ID", cash, "Line", 10, "CashType", "T", "Amount", new BigDecimal("-300"),
				"C_BankAccount_ID", account));
		Host.docAction("C_Cash", cash, "CO");
		int payment = DB.getSQLValueEx(null, "SELECT C_Payment_ID FROM C_CashLine WHERE C_Cash_ID=?", cash);
		int statement = Host.save("C_BankStatement", 0, Map.of("C_BankAccount_ID", account, "Name", "Cartola", "StatementDate", DAY)).get_ID();
		// The statement line ties that payment, at the same -300, to a statement of the same
		// account, and completing the statement is what arms the refusal below.
		Host.save("C_BankStatementLine", 0, Map.of("C_BankStatement_ID", statement, "C_Payment_ID", payment, "StmtAmt",
				new BigDecimal("-300"), "TrxAmt", new BigDecimal("-300"), "C_Currency_ID", 228, "StatementLineDate", DAY,
				"DateAcct", DAY, "ValutaDate", DAY));
		Host.docAction("C_BankStatement", statement, "CO");

		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.docAction("C_Cash", cash, "VO"));
		assertTrue(refused.getMessage().contains("Estado de Cuenta Bancario completado"), refused.getMessage());

		// The status is reset straight in SQL, outside any document action, so the validator then
		// sees a draft statement and the void goes through to VO.
		DB.executeUpdateEx("UPDATE C_BankStatement SET DocStatus='DR' WHERE C_BankStatement_ID=?", new Object[] { statement }, null);
		Host.docAction("C_Cash", cash, "VO");
		assertEquals("VO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM C_Cash WHERE C_Cash_ID=?", cash));
	}

	/** A bank account (its accounting rows are not in the stand-in, so it is inserted). */
	private static int bankAccount() {
		// The bank goes through a normal save; the account row is inserted directly for client and
		// org 11, with AccountNo built from its new ID so each call gets a distinct number.
		int bank = Host.save("C_Bank", 0, Map.of("Name", "Banco", "RoutingNo", "001", "IsOwnBank", true, "BankType", "B")).get_ID();
		int account = DB.getNextID(Host.AD_CLIENT_ID, "C_BankAccount", null);
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,"
				+ "BankAccountType,CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,11,?,228,?,'C',0,0,'N')",
				new Object[] { account, bank, "CTA" + account }, null);
		return account;
	}

	/** EKModelGLToBankStmtValidator: a completed journal moves its bank account lines to a draft statement of that account. */
	@Test
	void completedJournalFillsAStatementOfItsBankAccount() {
		int account = bankAccount();
		// The accounting schema comes from client 11's info row and the category is the client's
		// one named 'Manual'.
		int schema = DB.getSQLValueEx(null, "SELECT C_AcctSchema1_ID FROM AD_ClientInfo WHERE AD_Client_ID=11");
		int category = DB.getSQLValueEx(null, "SELECT GL_Category_ID FROM GL_Category WHERE AD_Client_ID=11 AND Name='Manual'");
		// A new element (chart) per run keeps the element values of combination from clashing with
		// earlier runs.
		int element = DB.getNextID(Host.AD_CLIENT_ID, "C_Element", null);
		DB.executeUpdateEx("INSERT INTO C_Element (C_Element_ID,AD_Client_ID,AD_Org_ID,Name,VFormat,ElementType,IsBalancing,"
				+ "IsNaturalAccount) VALUES (?,11,0,?,'','A','N','Y')", new Object[] { element, "Plan " + element }, null);
		// Only the bank combination is linked to the account; passing 0 for the expense one leaves
		// IsBankAccount 'N' and no bank account.
		int bankCombination = combination(schema, element, "1102", account);
		int expenseCombination = combination(schema, element, "4101", 0);
		// The period is looked up as the one whose StartDate..EndDate holds DAY, so a period
		// covering DAY must exist.
		int journal = Host.save("GL_Journal", 0, Map.of("C_AcctSchema_ID", schema, "C_DocType_ID", 111, "GL_Category_ID", category,
				"C_Currency_ID", 228, "DateDoc", DAY, "DateAcct", DAY, "PostingType", "A", "Description", "Deposito",
				"C_Period_ID", DB.getSQLValueEx(null, "SELECT C_Period_ID FROM C_Period WHERE ? BETWEEN StartDate AND EndDate", DAY))).get_ID();
		// A balanced journal: 150 debited on the bank line and 150 credited on the expense line.
		int bankLine = Host.save("GL_JournalLine", 0, Map.of("GL_Journal_ID", journal, "Line", 10, "C_ValidCombination_ID", bankCombination,
				"AmtSourceDr", new BigDecimal("150"), "AmtSourceCr", BigDecimal.ZERO)).get_ID();
		Host.save("GL_JournalLine", 0, Map.of("GL_Journal_ID", journal, "Line", 20, "C_ValidCombination_ID", expenseCombination,
				"AmtSourceDr", BigDecimal.ZERO, "AmtSourceCr", new BigDecimal("150")));

		Host.docAction("GL_Journal", journal, "CO");

		// After completion the bank line carries the statement it was moved to. That statement's
		// account must equal the account, and its lines must sum to the 150 debit. The count of 1
		// shows the expense line was not moved, and IsECBGenerated marks the journal as done.
		int statement = DB.getSQLValueEx(null, "SELECT C_BankStatement_ID FROM GL_JournalLine WHERE GL_JournalLine_ID=?", bankLine);
		assertEquals(account, DB.getSQLValueEx(null, "SELECT C_BankAccount_ID FROM C_BankStatement WHERE C_BankStatement_ID=?", statement));
		assertEquals(0, new BigDecimal("150").compareTo(DB.getSQLValueBD(null, "SELECT SUM(StmtAmt) FROM C_BankStatementLine"
				+ " WHERE C_BankStatement_ID=? AND GL_JournalLine_ID=?", statement, bankLine)));
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_BankStatementLine WHERE C_BankStatement_ID=?", statement));
		assertEquals("Y", DB.getSQLValueStringEx(null, "SELECT IsECBGenerated FROM GL_Journal WHERE GL_Journal_ID=?", journal));
	}

	private static int combination(int schema, int element, String value, int bankAccount) {
		// Inserts an element value, then a valid combination over it. A positive bankAccount makes
		// the value a bank account value linked to it, and 0 gives 'N' with a null link. The
		// combination text is '11-' plus the value.
		int account = DB.getNextID(Host.AD_CLIENT_ID, "C_ElementValue", null);
		DB.executeUpdateEx("INSERT INTO C_ElementValue (C_ElementValue_ID,AD_Client_ID,AD_Org_ID,C_Element_ID,Value,Name,AccountType,"
				+ "AccountSign,IsSummary,PostActual,PostBudget,PostEncumbrance,PostStatistical,IsDocControlled,IsBankAccount,"
				+ "IsForeignCurrency,C_BankAccount_ID) VALUES (?,11,0,?,?,?,'A','N','N','Y','Y','Y','Y','N',?,'N',?)",
				new Object[] { account, element, value, value, bankAccount > 0 ? "Y" : "N", bankAccount > 0 ? bankAccount : null }, null);
		int id = DB.getNextID(Host.AD_CLIENT_ID, "C_ValidCombination", null);
		DB.executeUpdateEx("INSERT INTO C_ValidCombination (C_ValidCombination_ID,AD_Client_ID,AD_Org_ID,C_AcctSchema_ID,Account_ID,"
				+ "Combination,IsFullyQualified) VALUES (?,11,11,?,?,?,'Y')", new Object[] { id, schema, account, "11-" + value }, null);
		return id;
	}

	/**
	 * EKModelProyectOrderGenerate: a completed sales order of a partner whose group is project-based
	 * opens its project with the order's lines. MVProjectBudgetByCategory: the project's completed
	 * purchase order and purchase invoice give its phase per product category their amounts.
	 */
	@Test
	void projectOrderOpensItsProjectAndPurchasesFillItsCategoryPhase() {
		// The partner group is inserted directly, then assigned to a fresh partner, so completing
		// this partner's sales order triggers project creation.
		int group = DB.getNextID(Host.AD_CLIENT_ID, "C_BP_Group", null);
		DB.executeUpdateEx("INSERT INTO C_BP_Group (C_BP_Group_ID,AD_Client_ID,AD_Org_ID,Value,Name,PriorityBase,IsDefault)"
				+ " VALUES (?,11,0,?,'Obras','H','N')", new Object[] { group, "OB" + group }, null);
		int partner = ModelsFixture.partner("OB" + System.nanoTime() % 100000);
		// Along with the group, the partner gets credit status 'O' and a limit of 10000000 before
		// any order is completed.
		Host.save("C_BPartner", partner, Map.of("C_BP_Group_ID", group, "SOCreditStatus", "O", "SO_CreditLimit", new BigDecimal("10000000")));
		int product = service();
		// The sales order holds 3 of the service at 100; the project line must then plan 3 × 100 =
		// 300 at a price of 100.
		int order = ModelsFixture.order(new BigDecimal("3"), new BigDecimal("100"), product);
		Host.save("C_Order", order, Map.of("DocAction", "CO", "IsReadyforApproval", true, "Description", "Obra Norte"));

		Host.docAction("C_Order", order, "CO");

		// The validator writes the new project back onto the order, and MAX(C_ProjectLine_ID)
		// picks the newest line of that project.
		int project = DB.getSQLValueEx(null, "SELECT C_Project_ID FROM C_Order WHERE C_Order_ID=?", order);
		assertEquals(partner, DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM C_Project WHERE C_Project_ID=?", project));
		int projectLine = DB.getSQLValueEx(null, "SELECT MAX(C_ProjectLine_ID) FROM C_ProjectLine WHERE C_Project_ID=?", project);
		assertEquals(0, new BigDecimal("300").compareTo(DB.getSQLValueBD(null, "SELECT PlannedAmt FROM C_ProjectLine WHERE C_ProjectLine_ID=?", projectLine)));
		assertEquals(0, new BigDecimal("100").compareTo(DB.getSQLValueBD(null, "SELECT PlannedPrice FROM C_ProjectLine WHERE C_ProjectLine_ID=?", projectLine)));

		purchasePrice(product);
		// Map.of accepts at most ten pairs and is immutable, so the shared header is copied into a
		// HashMap and each document adds its own keys with putAll.
		Map<String, Object> head = new HashMap<>(Map.of("IsSOTrx", false, "C_BPartner_ID", partner, "C_BPartner_Location_ID",
				ModelsFixture.location, "M_PriceList_ID", 101, "C_Currency_ID", 228, "C_PaymentTerm_ID", ModelsFixture.term,
				"PaymentRule", "P", "DocAction", "CO", "C_Project_ID", project));
		Map<String, Object> purchaseOrder = new HashMap<>(head);
		purchaseOrder.putAll(Map.of("C_DocTypeTarget_ID", 101, "C_DocType_ID", 101, "M_Warehouse_ID", 100, "IsReadyforApproval", true));
		// The purchase order holds 2 at 80, so completing it should set CommittedAmt 2 × 80 = 160
		// on the phase for the product's category.
		int po = Host.save("C_Order", 0, purchaseOrder).get_ID();
		Host.save("C_OrderLine", 0, Map.of("C_Order_ID", po, "M_Product_ID", product, "QtyEntered", new BigDecimal("2"),
				"QtyOrdered", new BigDecimal("2"), "PriceEntered", new BigDecimal("80"), "PriceActual", new BigDecimal("80"),
				"PriceList", new BigDecimal("80"), "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100));
		Host.docAction("C_Order", po, "CO");
		// Phase query template; %s is replaced with the amount column through formatted, and the
		// category is taken from the product.
		String phase = "SELECT %s FROM C_ProjectPhase WHERE C_Project_ID=? AND M_Product_Category_ID=(SELECT M_Product_Category_ID"
				+ " FROM M_Product WHERE M_Product_ID=?)";
		assertEquals(0, new BigDecimal("160").compareTo(DB.getSQLValueBD(null, phase.formatted("CommittedAmt"), project, product)));

		Map<String, Object> invoice = new HashMap<>(head);
		// The invoice uses target and type 103 and points at the project line; 1 × 80 should give
		// InvoicedAmt 80.
		invoice.putAll(Map.of("C_DocTypeTarget_ID", 103, "C_DocType_ID", 103, "C_ProjectLine_ID", projectLine));
		int ap = Host.save("C_Invoice", 0, invoice).get_ID();
		Host.save("C_InvoiceLine", 0, Map.of("C_Invoice_ID", ap, "M_Product_ID", product, "QtyEntered", BigDecimal.ONE,
				"QtyInvoiced", BigDecimal.ONE, "PriceEntered", new BigDecimal("80"), "PriceActual", new BigDecimal("80"),
				"PriceList", new BigDecimal("80"), "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100));
		Host.docAction("C_Invoice", ap, "CO");
		assertEquals(0, new BigDecimal("80").compareTo(DB.getSQLValueBD(null, phase.formatted("InvoicedAmt"), project, product)));
		// One phase in total shows the order and the invoice updated the same category phase
		// instead of each adding one.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_ProjectPhase WHERE C_Project_ID=?", project));
	}

	/**
	 * MVProjectBudgetByCategory: a purchase order leaves a phase without a category as it was, and a
	 * vendor credit memo, saved with its target type only as its window does, lowers its category's
	 * invoiced amount.
	 */
	@Test
	void purchasesKeepAPhaseWithoutCategoryAndAVendorCreditMemoLowersTheInvoicedAmount() {
		// The project gets one line of the fixture product, and a phase with no category and
		// CommittedAmt 500 is inserted directly with ad_next_id.
		int partner = ModelsFixture.partner("PB" + System.nanoTime() % 100000);
		int project = Host.save("C_Project", 0, Map.of("Value", "PB" + partner, "Name", "Obra", "C_Currency_ID", 228, "C_BPartner_ID", partner)).get_ID();
		int projectLine = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "M_Product_ID", ModelsFixture.product, "PlannedQty", 1)).get_ID();
		DB.executeUpdateEx("INSERT INTO C_ProjectPhase (C_ProjectPhase_ID,AD_Client_ID,AD_Org_ID,C_Project_ID,Name,SeqNo,CommittedAmt)"
				+ " VALUES (ad_next_id('C_ProjectPhase'),11,11,?,'Manual',10,500)", new Object[] { project }, null);
		// The service product carries the fixture product's category, so its purchase order should
		// update a category phase and leave the null-category phase at 500.
		int product = service();
		purchasePrice(product);
		Map<String, Object> head = new HashMap<>(Map.of("IsSOTrx", false, "C_BPartner_ID", partner, "C_BPartner_Location_ID",
				ModelsFixture.location, "M_PriceList_ID", 101, "C_Currency_ID", 228, "C_PaymentTerm_ID", ModelsFixture.term,
				"PaymentRule", "P", "C_Project_ID", project));
		// Line fields shared by the order line and the credit memo line: 1 unit at 30.
		Map<String, Object> line = Map.of("M_Product_ID", product, "QtyEntered", BigDecimal.ONE, "PriceEntered", new BigDecimal("30"),
				"PriceActual", new BigDecimal("30"), "PriceList", new BigDecimal("30"), "C_Tax_ID", ModelsFixture.tax, "C_UOM_ID", 100);
		Map<String, Object> purchaseOrder = new HashMap<>(head);
		purchaseOrder.putAll(Map.of("C_DocTypeTarget_ID", 101, "C_DocType_ID", 101, "M_Warehouse_ID", 100, "IsReadyforApproval", true));
		int po = Host.save("C_Order", 0, purchaseOrder).get_ID();
		Map<String, Object> orderLine = new HashMap<>(line);
		orderLine.putAll(Map.of("C_Order_ID", po, "QtyOrdered", BigDecimal.ONE));
		Host.save("C_OrderLine", 0, orderLine);
		Host.docAction("C_Order", po, "CO");
		assertEquals(0, new BigDecimal("500").compareTo(DB.getSQLValueBD(null,
				"SELECT CommittedAmt FROM C_ProjectPhase WHERE C_Project_ID=? AND M_Product_Category_ID IS NULL", project)));

		Map<String, Object> creditMemo = new HashMap<>(head);
		// Only C_DocTypeTarget_ID is set, with no C_DocType_ID, so the validator has to work from
		// the target type. The category phase then starts from nothing and should end at -30, 1 ×
		// 30 negated.
		creditMemo.putAll(Map.of("C_DocTypeTarget_ID", 105, "C_ProjectLine_ID", projectLine));
		int memo = Host.save("C_Invoice", 0, creditMemo).get_ID();
		Map<String, Object> memoLine = new HashMap<>(line);
		memoLine.putAll(Map.of("C_Invoice_ID", memo, "QtyInvoiced", BigDecimal.ONE));
		Host.save("C_InvoiceLine", 0, memoLine);
		Host.docAction("C_Invoice", memo, "CO");
		assertEquals(0, new BigDecimal("-30").compareTo(DB.getSQLValueBD(null, "SELECT InvoicedAmt FROM C_ProjectPhase WHERE C_Project_ID=?"
				+ " AND M_Product_Category_ID=(SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?)", project, product)));
	}

	/** Puts the product on the purchase list at 80, unless it is there already. */
	private static void purchasePrice(int product) {
		// INSERT ... SELECT ... WHERE NOT EXISTS makes a repeat call for the same product insert
		// nothing. Both purchaseVersion calls are evaluated before the insert, and if the first
		// creates the version, the second finds it through MAX.
		DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
				+ "PriceList,PriceStd,PriceLimit) SELECT ad_next_id('M_ProductPrice'),11,0,?,?,80,80,0 WHERE NOT EXISTS (SELECT 1"
				+ " FROM M_ProductPrice WHERE M_PriceList_Version_ID=? AND M_Product_ID=?)",
				new Object[] { purchaseVersion(), product, purchaseVersion(), product }, null);
	}

	/** A service (no stock to check) of the fixture's category, on the fixture's sales list. */
	private static int service() {
		// COALESCE turns a missing product into 0, which sends the code into the branch that
		// creates it.
		int product = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(M_Product_ID),0) FROM M_Product WHERE Value='OBRA'");
		if (product <= 0) {
			product = DB.getNextID(Host.AD_CLIENT_ID, "M_Product", null);
			// Category and tax category are copied from the fixture product. Type 'S' with
			// IsStocked 'N' means no stock is involved in the order tests.
			DB.executeUpdateEx("INSERT INTO M_Product (M_Product_ID,AD_Client_ID,AD_Org_ID,Value,Name,M_Product_Category_ID,C_TaxCategory_ID,"
					+ "C_UOM_ID,ProductType,IsStocked,IsSold,IsPurchased) SELECT ?,11,0,'OBRA','Obra gruesa',M_Product_Category_ID,"
					+ "C_TaxCategory_ID,100,'S','N','Y','Y' FROM M_Product WHERE M_Product_ID=?", new Object[] { product, ModelsFixture.product }, null);
			// The service gets price 100 in every list version where the fixture product has a
			// price, which matches the planned price of 100 in the project test.
			DB.executeUpdateEx("INSERT INTO M_ProductPrice (M_ProductPrice_ID,AD_Client_ID,AD_Org_ID,M_PriceList_Version_ID,M_Product_ID,"
					+ "PriceList,PriceStd,PriceLimit) SELECT ad_next_id('M_ProductPrice'),11,0,M_PriceList_Version_ID,?,100,100,0"
					+ " FROM M_ProductPrice WHERE M_Product_ID=?", new Object[] { product, ModelsFixture.product }, null);
		}
		return product;
	}

	private static int purchaseVersion() {
		// Reuses the highest version of price list 101, or creates one whose ValidFrom lies before
		// DAY so its prices apply to the test documents.
		int version = DB.getSQLValueEx(null, "SELECT COALESCE(MAX(M_PriceList_Version_ID),0) FROM M_PriceList_Version WHERE M_PriceList_ID=101");
		if (version <= 0) {
			version = DB.getNextID(Host.AD_CLIENT_ID, "M_PriceList_Version", null);
			DB.executeUpdateEx("INSERT INTO M_PriceList_Version (M_PriceList_Version_ID,AD_Client_ID,AD_Org_ID,M_PriceList_ID,Name,ValidFrom)"
					+ " VALUES (?,11,0,101,'Compras',?)", new Object[] { version, Timestamp.valueOf("2000-01-01 00:00:00") }, null);
		}
		return version;
	}

	/**
	 * EKModelValidRequest: a new request takes its standard response, its category's number and its
	 * history rows; a customer request completes only with its partner tab, and then creates the partner.
	 */
	@Test
	void requestTakesItsResponseAndNumberAndCompletesOnlyWithItsPartnerTab() {
		int type = DB.getNextID(Host.AD_CLIENT_ID, "R_RequestType", null);
		DB.executeUpdateEx("INSERT INTO R_RequestType (R_RequestType_ID, AD_Client_ID, Name) VALUES (?, 11, 'Soporte')", new Object[] { type }, null);
		int sequence = DB.getNextID(Host.AD_CLIENT_ID, "AD_Sequence", null);
		// The sequence has prefix 'SOP-', CurrentNext 42 and pattern '0000', so the first number
		// it gives out is 'SOP-0042'.
		DB.executeUpdateEx("INSERT INTO AD_Sequence (AD_Sequence_ID, AD_Client_ID, Name, Prefix, CurrentNext, DecimalPattern,"
				+ " IsAutoSequence, IsTableID, IncrementNo, StartNo) VALUES (?, 11, ?, 'SOP-', 42, '0000', 'Y', 'N', 1, 1)",
				new Object[] { sequence, "Solicitud " + sequence }, null);
		int category = DB.getNextID(Host.AD_CLIENT_ID, "R_Category", null);
		DB.executeUpdateEx("INSERT INTO R_Category (R_Category_ID, AD_Client_ID, Name, AD_Sequence_ID) VALUES (?, 11, 'Soporte', ?)",
				new Object[] { category, sequence }, null);
		int response = DB.getNextID(Host.AD_CLIENT_ID, "R_StandardResponse", null);
		// The standard response's ResponseText is what the request must copy on its first save.
		DB.executeUpdateEx("INSERT INTO R_StandardResponse (R_StandardResponse_ID,AD_Client_ID,AD_Org_ID,Name,ResponseText,"
				+ "AJ_AssociatedArticle,AJ_CustomerSatisfaction) VALUES (?,11,0,'Reinicio','Reinicie el equipo','KB-12','S')",
				new Object[] { response }, null);
		Map<String, Object> request = new HashMap<>(Map.of("R_RequestType_ID", type, "Summary", "Falla", "SalesRep_ID", 100,
				"DueType", "5", "Priority", "5", "ConfidentialType", "A", "ConfidentialTypeEntry", "A"));
		// Added apart from the other fields so it can be removed again before the second request
		// is saved from the same map.
		request.put("R_StandardResponse_ID", response);
		int answered = Host.save("R_Request", 0, request).get_ID();
		assertEquals("Reinicie el equipo", DB.getSQLValueStringEx(null, "SELECT ResponseText FROM R_Request WHERE R_Request_ID=?", answered));
		// Saving the request also writes exactly one R_IssueUser row for sales rep 100.
		assertEquals(1, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM R_IssueUser WHERE R_Request_ID=? AND SalesRep_ID=100", answered));
		// The number is assigned on a later save, once the request gets a category whose sequence
		// it draws from.
		Host.save("R_Request", answered, Map.of("R_Category_ID", category));
		assertEquals("SOP-0042", DB.getSQLValueStringEx(null, "SELECT DocumentNo FROM R_Request WHERE R_Request_ID=?", answered));

		// A 'POR' base type is inserted at client 0 only when none exists, so repeated runs do not
		// add duplicates.
		if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_DocBaseType WHERE DocBaseType='POR'") == 0)
			DB.executeUpdateEx("INSERT INTO C_DocBaseType (C_DocBaseType_ID,AD_Client_ID,AD_Org_ID,DocBaseType,Name) VALUES (?,0,0,'POR',"
					+ "'Purchase Requisition')", new Object[] { DB.getNextID(0, "C_DocBaseType", null) }, null);
		// A request with this 'POR' document type is the one treated as a customer request and
		// held back until its partner tab exists.
		int docType = DB.getNextID(Host.AD_CLIENT_ID, "C_DocType", null);
		DB.executeUpdateEx("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,IsSOTrx,IsDefault,"
				+ "IsDocNoControlled,DocumentCopies) VALUES (?,11,0,'Solicitud Cliente','Solicitud Cliente','POR','N','N','N',1)",
				new Object[] { docType }, null);
		request.remove("R_StandardResponse_ID");
		request.putAll(Map.of("C_DocType_ID", docType, "Summary", "Alta de cliente"));
		int customer = Host.save("R_Request", 0, request).get_ID();

		// Completion is asked for by saving DocAction 'CO', not through docAction, and is refused
		// while no partner tab row exists.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("R_Request", customer, Map.of("DocAction", "CO")));
		assertTrue(refused.getMessage().contains("pestaña Socio de Negocio"), refused.getMessage());

		// The tax ID varies with nanoTime % 1000000 so each run creates a partner with a new tax
		// ID.
		String taxId = "76" + System.nanoTime() % 1000000 + "-7";
		// The partner tab row takes the lowest group of client 11 and the address that the created
		// partner's location must carry.
		Host.save("AJ_RequestBPartner", 0, Map.of("R_Request_ID", customer, "Name", "Cliente Nuevo", "TaxID", taxId, "C_BP_Group_ID",
				DB.getSQLValueEx(null, "SELECT MIN(C_BP_Group_ID) FROM C_BP_Group WHERE AD_Client_ID=11"), "Address1", "Alameda 100",
				"City", "Santiago", "C_Country_ID", 152, "Phone", "22223333"));
		// With the tab in place the same save succeeds. The request is linked to a new partner
		// that has the tab's tax ID and address, and its status becomes 'CO'.
		Host.save("R_Request", customer, Map.of("DocAction", "CO"));
		int partner = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM R_Request WHERE R_Request_ID=?", customer);
		assertEquals(taxId, DB.getSQLValueStringEx(null, "SELECT TaxID FROM C_BPartner WHERE C_BPartner_ID=?", partner));
		assertEquals("Alameda 100", DB.getSQLValueStringEx(null, "SELECT l.Address1 FROM C_BPartner_Location bl JOIN C_Location l"
				+ " ON l.C_Location_ID=bl.C_Location_ID WHERE bl.C_BPartner_ID=?", partner));
		assertEquals("CO", DB.getSQLValueStringEx(null, "SELECT DocStatus FROM R_Request WHERE R_Request_ID=?", customer));
	}
}
