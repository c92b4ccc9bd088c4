/*
 * Checks that a payment selection of a purchase type refuses a line for a sales invoice. The test
 * builds every record itself: an APS document type with IsSOTrx 'N', a customer with a location, a
 * saved sales invoice, a bank account in currency 100 and an empty selection of the new type.
 * Saving the line must then raise an AdempiereException that carries the validator's message.
 */
package org.telnolia.payment;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Payment selections keep purchase and sales documents apart (validator on C_PaySelectionLine). */
class PaySelectionTypeValidatorTest {

	@BeforeAll
	static void host() {
		Host.start();
	}

	@Test
	void aSupplierPaymentSelectionRefusesASalesInvoice() {
		int docType = DB.getNextID(Host.AD_CLIENT_ID, "C_DocType", null);
		// Inserted by SQL with every flag given. The type is a payment selection (APS) on the
		// purchase side, with IsSOTrx 'N', which is the side the sales invoice must not match.
		DB.executeUpdateEx("INSERT INTO C_DocType (C_DocType_ID,AD_Client_ID,AD_Org_ID,Name,PrintName,DocBaseType,IsSOTrx,"
				+ "IsDocNoControlled,DocumentCopies,HasCharges,HasProforma,IsDefault,IsCreateCounter,IsDefaultCounterDoc,"
				+ "IsIndexed,IsInTransit,IsPickQAConfirm,IsShipConfirm,IsSplitWhenDifference,IsOverwriteDateOnComplete,"
				+ "IsOverwriteSeqOnComplete,IsPrepareSplitDocument,IsAllocateImmediate) "
				+ "VALUES (?,?,0,'Nómina de pagos','Nómina de pagos','APS','N','N',1,'N','N','N','N','N','N','N','N','N','N','N','N','N','N')",
				new Object[] { docType, Host.AD_CLIENT_ID }, null);
		// A customer with a single location, which the sales invoice below is saved against.
		PO partner = Host.save("C_BPartner", 0, Map.of("Value", "PSV-" + docType, "Name", "Cliente nómina", "IsCustomer", true));
		PO location = Host.save("C_Location", 0, Map.of("C_Country_ID", 100, "Address1", "Calle 1", "City", "Santiago"));
		Host.save("C_BPartner_Location", 0, Map.of("C_BPartner_ID", partner.get_ID(), "C_Location_ID", location.get_ID(), "Name", "Casa matriz"));
		// Document type 102 with IsSOTrx true makes this a sales invoice. It is only saved and
		// never completed.
		PO sale = Host.save("C_Invoice", 0, Map.of("C_DocTypeTarget_ID", 102, "C_DocType_ID", 102, "IsSOTrx", true,
				"C_BPartner_ID", partner.get_ID(), "DateInvoiced", LocalDate.now(), "DateAcct", LocalDate.now(), "M_PriceList_ID", 100, "C_Currency_ID", 100));
		int bank = DB.getNextID(Host.AD_CLIENT_ID, "C_Bank", null), account = DB.getNextID(Host.AD_CLIENT_ID, "C_BankAccount", null);
		DB.executeUpdateEx("INSERT INTO C_Bank (C_Bank_ID,AD_Client_ID,AD_Org_ID,Name,RoutingNo,IsOwnBank) VALUES (?,11,0,'Banco','001','Y')",
				new Object[] { bank }, null);
		DB.executeUpdateEx("INSERT INTO C_BankAccount (C_BankAccount_ID,AD_Client_ID,AD_Org_ID,C_Bank_ID,C_Currency_ID,AccountNo,"
				+ "BankAccountType,CurrentBalance,CreditLimit,IsDefault) VALUES (?,11,11,?,100,?,'C',0,0,'N')",
				new Object[] { account, bank, "CTA" + account }, null);
		// An empty selection of the purchase type, with a total of 0, that receives the line
		// below.
		PO selection = Host.save("C_PaySelection", 0, Map.of("Name", "Proveedores " + docType, "C_DocType_ID", docType,
				"C_BankAccount_ID", account, "PayDate", LocalDate.now(), "TotalAmt", 0));

		// A full line with equal open and pay amounts, so the assertion ties the failure to the
		// document-type message alone.
		AdempiereException refused = assertThrows(AdempiereException.class, () -> Host.save("C_PaySelectionLine", 0,
				Map.of("C_PaySelection_ID", selection.get_ID(), "C_Invoice_ID", sale.get_ID(), "Line", 10, "PaymentRule", "S",
						"OpenAmt", 100, "PayAmt", 100, "DiscountAmt", 0, "DifferenceAmt", 0)));
		assertTrue(refused.getMessage().contains("La factura no corresponde al tipo de documento de la nómina."), refused.getMessage());
	}
}
