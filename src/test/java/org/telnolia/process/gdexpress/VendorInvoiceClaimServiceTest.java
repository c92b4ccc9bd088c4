/*
 * Runs the vendor invoice claim and state services against a supplier invoice that the vendor
 * invoice import process has just brought in. Each test imports a fresh invoice with its own folio
 * and supplier, previews it as a claim document for the match form, and rejects it. The first test
 * then synchronizes the invoice's state and checks that a second claim is refused.
 */
package org.telnolia.process.gdexpress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;
import java.util.Properties;

import org.compiere.process.ProcessInfo;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Commercial claim and state of an imported vendor invoice, as the vendor invoice match form calls them. */
class VendorInvoiceClaimServiceTest {

	/**
	 * AD_Form ID of the vendor invoice match form, looked up once by class name and passed to
	 * every service call as the calling form.
	 */
	static int form;

	@BeforeAll
	static void host() {
		// Starts the host through the import test's own setup, so this class works on the same
		// prepared data.
		EKProcessGDExpressVendorInvoiceTest.host();
		form = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM AD_Form WHERE Classname='org.telnolia.apps.form.WVendorInvoiceMatch'");
	}

	/**
	 * Registers a supplier invoice for the given supplier and folio and runs the import process
	 * over today only, in organization 11. It returns the import row's ID, found by a code
	 * composed of the folio and the supplier.
	 */
	static int imported(String supplier, long folio) {
		EKProcessGDExpressVendorInvoiceTest.supplierInvoice(supplier, folio, "59500");
		ProcessInfo pi = Host.runProcess("EKProcessGDExpressVendorInvoice", 0, 0,
				Map.of("DateFrom", LocalDate.now(), "DateTo", LocalDate.now(), "AD_Org_ID", 11));
		assertFalse(pi.isError(), pi.getSummary());
		return DB.getSQLValueEx(null, "SELECT AJC_VendorInvoiceImport_ID FROM AJC_VendorInvoiceImport WHERE AJ_GDExpressCode=?",
				"T33F" + folio + "E" + supplier);
	}

	@Test
	void claimIsConfirmedByTheProviderAndTheStateReportsTheRejection() throws Exception {
		Properties ctx = Env.getCtx();
		int importId = imported("77222333-4", 901);
		VendorInvoiceClaimService.Document document = VendorInvoiceClaimService.preview(ctx, form, importId);
		// Rejects the previewed document with code 1, a contact and a reason. If the claim row is
		// not CONFIRMED, the message returned by reject becomes the failure text.
		String message = VendorInvoiceClaimService.reject(ctx, form, document, 1, "Ana", "ana@example.cl", "Precio errado");
		assertEquals("CONFIRMED", DB.getSQLValueStringEx(null,
				"SELECT Status FROM AJ_VendorInvoiceClaim WHERE AJC_VendorInvoiceImport_ID=?", importId), message);

		// Synchronizing reads the invoice's state back, after which the recorded claim action is
		// checked.
		VendorInvoiceStateService.SyncResult result = VendorInvoiceStateService.synchronize(ctx, form, importId);
		assertTrue(result.success(), result.message());
		assertEquals("RCD", DB.getSQLValueStringEx(null,
				"SELECT ClaimAction FROM AJ_VendorInvoiceState WHERE AJC_VendorInvoiceImport_ID=?", importId));
		// a rejected document can no longer be claimed
		assertThrows(AdempiereUserError.class, () -> VendorInvoiceClaimService.reject(ctx, form,
				VendorInvoiceClaimService.preview(ctx, form, importId), 3, "", "", ""));
	}

	@Test
	void refusesAClaimWithoutAReason() throws Exception {
		int importId = imported("77333444-5", 902);
		VendorInvoiceClaimService.Document document = VendorInvoiceClaimService.preview(Env.getCtx(), form, importId);
		// The preview has already succeeded, so the refusal comes from reject itself, which here
		// gets empty contact and reason fields.
		assertThrows(AdempiereUserError.class, () -> VendorInvoiceClaimService.reject(Env.getCtx(), form, document, 2, "", "", ""));
	}
}
