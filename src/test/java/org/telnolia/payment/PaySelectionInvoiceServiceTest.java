/*
 * Checks PaySelectionInvoiceService against the database, seeded once per class with a supplier
 * payment selection document type, an own bank and account, and a partner with the project and
 * project line that each vendor invoice needs. Each test completes fresh vendor invoices for that
 * shared partner, builds a draft service and lists the partner's open items through find before
 * saving them with saveDraft. The first test reads the saved selection back through the other
 * constructor and forPayment. The second shows that an amount above the limit is refused before
 * any selection header is written.
 */
package org.telnolia.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.model.ModelsFixture;
import org.telnolia.payment.PaySelectionInvoiceService.CashRow;
import org.telnolia.payment.PaySelectionInvoiceService.DraftHeader;
import org.telnolia.payment.PaySelectionInvoiceService.Filter;
import org.telnolia.payment.PaySelectionInvoiceService.Row;

import standin.Host;

/** A supplier payment selection built from open vendor invoices and a cash journal, as the selector form does. */
class PaySelectionInvoiceServiceTest {

	/**
	 * Set once in data() and shared by both tests, so each test creates its own invoices for the
	 * same partner.
	 */
	static int account, paySelectionType, partner, project, projectLine;
	static final Timestamp today = Timestamp.valueOf(LocalDate.now().atStartOfDay());

	@BeforeAll
	static void data() {
		ModelsFixture.load();
		paySelectionType = DB.getNextID(Host.AD_CLIENT_ID, "C_DocType", null);
		// Copies every column of document type 113 through jsonb and replaces only the id, the
		// name and the base type APS, so the new type needs no column list.
		DB.executeUpdateEx("INSERT INTO C_DocType SELECT (jsonb_populate_record(NULL::C_DocType, to_jsonb(d)"
				+ " || jsonb_build_object('c_doctype_id', ?::int, 'name', 'Nomina proveedores', 'docbasetype', 'APS'))).* FROM C_DocType d"
				+ " WHERE C_DocType_ID=113", new Object[] { paySelectionType }, null);
		int bank = DB.getNextID(Host.AD_CLIENT_ID, "C_Bank", null);
		account = DB.getNextID(Host.AD_CLIENT_ID, "C_BankAccount", null);
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,IsOwnBank) VALUES (?,11,0,'Banco','001','Y')",
				new Object[] { bank }, null);
		// The account uses currency 228, the same currency as the draft header and the project.
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,"
				+ "BankAccountType,CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,11,?,228,?,'C',0,0,'N')",
				new Object[] { account, bank, "CTA" + account }, null);
		partner = ModelsFixture.partner("PSI" + account);
		// vendor invoices complete only with a project and a subproject (EKModelValidInvoice2)
		project = Host.save("C_Project", 0, Map.of("Value", "PSI" + account, "Name", "Obra", "C_Currency_ID", 228, "C_BPartner_ID", partner)).get_ID();
		projectLine = Host.save("C_ProjectLine", 0, Map.of("C_Project_ID", project, "Line", 10, "M_Product_ID", ModelsFixture.product, "PlannedQty", 1)).get_ID();
	}

	/** A completed vendor invoice of the partner for one unit at that price. */
	static int vendorInvoice(String price) {
		// A purchase invoice (IsSOTrx false) that carries the project and project line, completed
		// before it is returned.
		int invoice = ModelsFixture.invoice(103, ModelsFixture.product, BigDecimal.ONE, new BigDecimal(price), Map.of("IsSOTrx", false,
				"M_PriceList_ID", 101, "C_Project_ID", project, "C_ProjectLine_ID", projectLine));
		Host.docAction("C_Invoice", invoice, "CO");
		return invoice;
	}

	/**
	 * Each call gives a new service over the same header, with the shared account, currency 228,
	 * the copied APS type and today.
	 */
	static PaySelectionInvoiceService draft() {
		return new PaySelectionInvoiceService(Env.getCtx(), new DraftHeader(11, account, 228, paySelectionType, today), false);
	}

	/**
	 * Searches only the shared partner for the first 100 rows and keys each row by its own key, so
	 * callers pick rows as "invoiceId:0". The LinkedHashMap keeps the order that find returns.
	 */
	static Map<String, Row> found(PaySelectionInvoiceService service) {
		Filter filter = new Filter();
		filter.partner = partner;
		Map<String, Row> rows = new LinkedHashMap<>();
		service.find(filter, 0, 100).forEach(row -> rows.put(row.key(), row));
		return rows;
	}

	@Test
	void openInvoicesAndACashJournalAreSavedAsADraftSelectionAndLoadedBack() {
		int first = vendorInvoice("1000"), second = vendorInvoice("500");
		int book = Host.save("C_CashBook", 0, Map.of("Name", "Caja " + account, "C_Currency_ID", 228, "C_BPartner_ID", partner)).get_ID();
		int cash = Host.save("C_Cash", 0, Map.of("C_CashBook_ID", book, "Name", "Rendicion " + account, "StatementDate", LocalDate.now(),
				"DateAcct", LocalDate.now(), "StatementDifference", "-3500", "EndingBalance", "-3500")).get_ID();
		// The status is set directly in the table rather than by a document action, and the test
		// expects findCash to list the journal in that state.
		DB.executeUpdateEx("UPDATE C_Cash SET DocStatus='IP' WHERE C_Cash_ID=?", new Object[] { cash }, null);
		PaySelectionInvoiceService service = draft();
		Map<String, Row> rows = found(service);
		// Both tests use the same partner, so find may also return the other test's open invoices.
		// Only the two created here are kept, and the size check proves that both were listed.
		rows.keySet().retainAll(Set.of(first + ":0", second + ":0"));
		assertEquals(2, rows.size(), rows.keySet().toString());
		// The lower-case search text still has to match the capitalised journal name, and exactly
		// once.
		List<CashRow> journals = service.findCash("rendicion " + account, 0, 10);
		assertEquals(1, journals.size());
		// Pays 1190 of the first invoice and 300 of the second. The cash journal goes in a
		// separate map keyed by its id.
		int selection = service.saveDraft(partner, "Pago proveedores", rows,
				Map.of(first + ":0", new BigDecimal("1190"), second + ":0", new BigDecimal("300")), Map.of(cash, journals.get(0)));

		// The header total is 1190 + 300 + 3500 = 4990, where 3500 is the journal's -3500 ending
		// balance as a positive amount. Lines are numbered 10, 20 and 30, with the invoices before
		// the cash journal.
		assertEquals("4990 10 " + first + " 1190|20 " + second + " 300|30 " + cash + " 3500", DB.getSQLValueStringEx(null,
				"SELECT TRIM_SCALE(MAX(p.TotalAmt))||' '||string_agg(l.Line||' '||COALESCE(l.C_Invoice_ID,l.C_Cash_ID)||' '||TRIM_SCALE(l.PayAmt),'|'"
						+ " ORDER BY l.Line) FROM C_PaySelection p JOIN C_PaySelectionLine l ON l.C_PaySelection_ID=p.C_PaySelection_ID"
						+ " WHERE p.C_PaySelection_ID=?", selection));
		// The selection is reopened with the id of the C_PaySelection_CreateFrom process, and
		// validateForPayment must return that same selection.
		int createFrom = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value='C_PaySelection_CreateFrom'");
		assertEquals(selection, new PaySelectionInvoiceService(Env.getCtx(), selection, createFrom).validateForPayment(null).get_ID());
		// Loaded under document type 113 rather than the copy. The amounts come back keyed as they
		// were saved, the journal is the only cash entry, and nothing is counted as skipped.
		PaySelectionInvoiceService.SavedItems saved = PaySelectionInvoiceService.forPayment(Env.getCtx(),
				new DraftHeader(11, account, 228, 113, today), false).loadSavedPayroll(selection);
		assertEquals(Map.of(first + ":0", new BigDecimal("1190"), second + ":0", new BigDecimal("300")), Map.copyOf(saved.amounts()));
		assertEquals(List.of(cash), List.copyOf(saved.cash().keySet()));
		assertEquals(0, saved.skipped());
	}

	@Test
	void anAmountAboveTheOpenAmountSavesNothing() {
		int invoice = vendorInvoice("200");
		PaySelectionInvoiceService service = draft();
		String key = invoice + ":0";
		Map<String, Row> rows = Map.of(key, found(service).get(key));
		// 238.01 is one cent above 200 × 1.19 = 238, and saveDraft must refuse it with the Spanish
		// review message.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> service.saveDraft(partner, "Pago excedido " + invoice,
				rows, Map.of(key, new BigDecimal("238.01")), Map.of()));
		assertTrue(refused.getMessage().startsWith("Revise el importe a pagar"), refused.getMessage());
		// The description contains the invoice id, so a count of zero shows that no header was
		// written for this attempt.
		assertEquals(0, DB.getSQLValueEx(null, "SELECT COUNT(*) FROM C_PaySelection WHERE Description=?", "Pago excedido " + invoice));
	}
}
