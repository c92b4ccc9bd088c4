/*
 * Generated model for AJ_BankTransaction, written from its interface I_AJ_BankTransaction (the generated class was missing).
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.adempiere.core.domains.models.I_C_Bank;
import org.adempiere.core.domains.models.I_C_BankAccount;
import org.adempiere.core.domains.models.I_C_Currency;
import org.adempiere.core.domains.models.I_C_Invoice;
import org.adempiere.core.domains.models.I_C_Payment;
import org.compiere.util.Env;

/** Generated Model for AJ_BankTransaction */
@SuppressWarnings("all")
public class X_AJ_BankTransaction extends PO implements I_AJ_BankTransaction {

	private static final long serialVersionUID = 1L;

	/** Standard Constructor */
	public X_AJ_BankTransaction (Properties ctx, int AJ_BankTransaction_ID, String trxName) {
		// Hands the context, key and transaction to PO, which keeps the column values that the
		// accessors below read and write.
		super (ctx, AJ_BankTransaction_ID, trxName);
	}

	/** Load Constructor */
	public X_AJ_BankTransaction (Properties ctx, ResultSet rs, String trxName) {
		// Fills the object from the current row of a ResultSet the caller has already positioned,
		// and keeps the given transaction name.
		super (ctx, rs, trxName);
	}

	/** AccessLevel */
	protected int get_AccessLevel() {
		return accessLevel.intValue();
	}

	/** Load Meta Data */
	protected POInfo initPO (Properties ctx) {
		// Table metadata is looked up by Table_ID in this record's transaction name.
		return POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
	}

	public String toString() {
		// For key 42 this gives X_AJ_BankTransaction[42].
		return "X_AJ_BankTransaction[" + get_ID() + "]";
	}

	public void setAccount (String Account) {
		// No string setter in this class trims, checks or converts its argument before passing it
		// to set_Value.
		set_Value (COLUMNNAME_Account, Account);
	}

	public String getAccount() {
		// String getters cast the stored value and return null when the column is unset.
		return (String)get_Value(COLUMNNAME_Account);
	}

	public void setAccountName (String AccountName) {
		set_Value (COLUMNNAME_AccountName, AccountName);
	}

	public String getAccountName() {
		return (String)get_Value(COLUMNNAME_AccountName);
	}

	public void setAJ_BankTransaction_ID (int AJ_BankTransaction_ID) {
		// Unlike the reference setters, this one passes the number through set_ValueNoCheck
		// without turning values below 1 into null, so 0 is stored as the integer 0.
		set_ValueNoCheck (COLUMNNAME_AJ_BankTransaction_ID, Integer.valueOf(AJ_BankTransaction_ID));
	}

	public int getAJ_BankTransaction_ID() {
		// An unset key reads as 0, and a stored 0 also reads as 0, so the two cannot be told
		// apart.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_BankTransaction_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setAJ_Country (String AJ_Country) {
		set_Value (COLUMNNAME_AJ_Country, AJ_Country);
	}

	public String getAJ_Country() {
		return (String)get_Value(COLUMNNAME_AJ_Country);
	}

	public void setAJ_DocNo (String AJ_DocNo) {
		set_Value (COLUMNNAME_AJ_DocNo, AJ_DocNo);
	}

	public String getAJ_DocNo() {
		return (String)get_Value(COLUMNNAME_AJ_DocNo);
	}

	public void setAJ_FintocID (String AJ_FintocID) {
		set_Value (COLUMNNAME_AJ_FintocID, AJ_FintocID);
	}

	public String getAJ_FintocID() {
		return (String)get_Value(COLUMNNAME_AJ_FintocID);
	}

	public void setAJ_HolderName (String AJ_HolderName) {
		set_Value (COLUMNNAME_AJ_HolderName, AJ_HolderName);
	}

	public String getAJ_HolderName() {
		return (String)get_Value(COLUMNNAME_AJ_HolderName);
	}

	public void setAJ_MatchType (String AJ_MatchType) {
		set_Value (COLUMNNAME_AJ_MatchType, AJ_MatchType);
	}

	public String getAJ_MatchType() {
		return (String)get_Value(COLUMNNAME_AJ_MatchType);
	}

	public void setAmt (BigDecimal Amt) {
		set_Value (COLUMNNAME_Amt, Amt);
	}

	public BigDecimal getAmt() {
		// Null becomes Env.ZERO, so an unset amount and a zero amount both read as 0; otherwise
		// the value is returned as stored, with no rounding or scaling here.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setBankName (String BankName) {
		set_Value (COLUMNNAME_BankName, BankName);
	}

	public String getBankName() {
		return (String)get_Value(COLUMNNAME_BankName);
	}

	public void setC_BankAccount_ID (int C_BankAccount_ID) {
		// IDs below 1 store null, so setC_BankAccount_ID(0) clears the link and
		// getC_BankAccount_ID then returns 0; every reference setter below follows this rule.
		if (C_BankAccount_ID < 1)
			set_Value (COLUMNNAME_C_BankAccount_ID, null);
		else
			set_Value (COLUMNNAME_C_BankAccount_ID, Integer.valueOf(C_BankAccount_ID));
	}

	public int getC_BankAccount_ID() {
		// A null link reads as 0, which is also what a caller gets after setting any value below
		// 1.
		Integer ii = (Integer)get_Value(COLUMNNAME_C_BankAccount_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_BankAccount getC_BankAccount() throws RuntimeException {
		// Loads the bank account named by the stored ID through MTable, passing this record's
		// transaction name; the bank, partner, currency, invoice and payment getters work the same
		// way.
		return (I_C_BankAccount)MTable.get(getCtx(), I_C_BankAccount.Table_Name).getPO(getC_BankAccount_ID(), get_TrxName());
	}

	public void setC_Bank_ID (int C_Bank_ID) {
		if (C_Bank_ID < 1)
			set_Value (COLUMNNAME_C_Bank_ID, null);
		else
			set_Value (COLUMNNAME_C_Bank_ID, Integer.valueOf(C_Bank_ID));
	}

	public int getC_Bank_ID() {
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Bank_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Bank getC_Bank() throws RuntimeException {
		// The bank ID is a separate column from the bank account, and nothing in this class keeps
		// the two consistent.
		return (I_C_Bank)MTable.get(getCtx(), I_C_Bank.Table_Name).getPO(getC_Bank_ID(), get_TrxName());
	}

	public void setC_BPartner_ID (int C_BPartner_ID) {
		if (C_BPartner_ID < 1)
			set_Value (COLUMNNAME_C_BPartner_ID, null);
		else
			set_Value (COLUMNNAME_C_BPartner_ID, Integer.valueOf(C_BPartner_ID));
	}

	public int getC_BPartner_ID() {
		Integer ii = (Integer)get_Value(COLUMNNAME_C_BPartner_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_BPartner getC_BPartner() throws RuntimeException {
		// Each call makes a new lookup from the current ID and keeps no loaded object, so a later
		// ID change shows up on the next call.
		return (I_C_BPartner)MTable.get(getCtx(), I_C_BPartner.Table_Name).getPO(getC_BPartner_ID(), get_TrxName());
	}

	public void setC_Currency_ID (int C_Currency_ID) {
		if (C_Currency_ID < 1)
			set_Value (COLUMNNAME_C_Currency_ID, null);
		else
			set_Value (COLUMNNAME_C_Currency_ID, Integer.valueOf(C_Currency_ID));
	}

	public int getC_Currency_ID() {
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Currency_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Currency getC_Currency() throws RuntimeException {
		// The currency reference and the ISO_Code string are separate columns, and setting one
		// does not update the other.
		return (I_C_Currency)MTable.get(getCtx(), I_C_Currency.Table_Name).getPO(getC_Currency_ID(), get_TrxName());
	}

	public void setC_Invoice_ID (int C_Invoice_ID) {
		if (C_Invoice_ID < 1)
			set_Value (COLUMNNAME_C_Invoice_ID, null);
		else
			set_Value (COLUMNNAME_C_Invoice_ID, Integer.valueOf(C_Invoice_ID));
	}

	public int getC_Invoice_ID() {
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Invoice_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Invoice getC_Invoice() throws RuntimeException {
		// Invoice and payment links are independent columns; this class requires neither of them,
		// nor both.
		return (I_C_Invoice)MTable.get(getCtx(), I_C_Invoice.Table_Name).getPO(getC_Invoice_ID(), get_TrxName());
	}

	public void setComments (String Comments) {
		set_Value (COLUMNNAME_Comments, Comments);
	}

	public String getComments() {
		return (String)get_Value(COLUMNNAME_Comments);
	}

	public void setC_Payment_ID (int C_Payment_ID) {
		if (C_Payment_ID < 1)
			set_Value (COLUMNNAME_C_Payment_ID, null);
		else
			set_Value (COLUMNNAME_C_Payment_ID, Integer.valueOf(C_Payment_ID));
	}

	public int getC_Payment_ID() {
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Payment_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Payment getC_Payment() throws RuntimeException {
		// Like the other object getters, this makes a new MTable lookup on each call and caches
		// nothing.
		return (I_C_Payment)MTable.get(getCtx(), I_C_Payment.Table_Name).getPO(getC_Payment_ID(), get_TrxName());
	}

	public void setDateAcct (Timestamp DateAcct) {
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	public Timestamp getDateAcct() {
		// Dates have no default: an unset DateAcct or DateTrx returns null, unlike the numeric
		// getters.
		return (Timestamp)get_Value(COLUMNNAME_DateAcct);
	}

	public void setDateTrx (Timestamp DateTrx) {
		set_Value (COLUMNNAME_DateTrx, DateTrx);
	}

	public Timestamp getDateTrx() {
		return (Timestamp)get_Value(COLUMNNAME_DateTrx);
	}

	public void setDescription (String Description) {
		set_Value (COLUMNNAME_Description, Description);
	}

	public String getDescription() {
		return (String)get_Value(COLUMNNAME_Description);
	}

	public void setIsDisplayed (boolean IsDisplayed) {
		// Booleans are stored boxed through Boolean.valueOf, and the matching getters also accept
		// the string Y.
		set_Value (COLUMNNAME_IsDisplayed, Boolean.valueOf(IsDisplayed));
	}

	public boolean isDisplayed() {
		// Returns the stored Boolean when there is one, true for the string Y, and false for null
		// or any other value such as N; isReceipt, isReconciled and isMatchStatement decode the
		// same way.
		Object oo = get_Value(COLUMNNAME_IsDisplayed);
		if (oo != null) {
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	public void setISO_Code (String ISO_Code) {
		set_Value (COLUMNNAME_ISO_Code, ISO_Code);
	}

	public String getISO_Code() {
		return (String)get_Value(COLUMNNAME_ISO_Code);
	}

	public void setIsReceipt (boolean IsReceipt) {
		set_Value (COLUMNNAME_IsReceipt, Boolean.valueOf(IsReceipt));
	}

	public boolean isReceipt() {
		Object oo = get_Value(COLUMNNAME_IsReceipt);
		if (oo != null) {
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	public void setIsReconciled (boolean IsReconciled) {
		set_Value (COLUMNNAME_IsReconciled, Boolean.valueOf(IsReconciled));
	}

	public boolean isReconciled() {
		Object oo = get_Value(COLUMNNAME_IsReconciled);
		if (oo != null) {
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	public void setMatchStatement (boolean MatchStatement) {
		// The setter name has no Is prefix while the getter is isMatchStatement; both use the
		// MatchStatement column.
		set_Value (COLUMNNAME_MatchStatement, Boolean.valueOf(MatchStatement));
	}

	public boolean isMatchStatement() {
		Object oo = get_Value(COLUMNNAME_MatchStatement);
		if (oo != null) {
			 if (oo instanceof Boolean)
				 return ((Boolean)oo).booleanValue();
			return "Y".equals(oo);
		}
		return false;
	}

	public void setReferenceNo (String ReferenceNo) {
		set_Value (COLUMNNAME_ReferenceNo, ReferenceNo);
	}

	public String getReferenceNo() {
		return (String)get_Value(COLUMNNAME_ReferenceNo);
	}

	public void setType (String Type) {
		// Type is free text here, and this class checks it against no allowed values.
		set_Value (COLUMNNAME_Type, Type);
	}

	public String getType() {
		return (String)get_Value(COLUMNNAME_Type);
	}

	public void setUUID (String UUID) {
		set_Value (COLUMNNAME_UUID, UUID);
	}

	public String getUUID() {
		// UUID is returned as stored and stays null until something sets it.
		return (String)get_Value(COLUMNNAME_UUID);
	}
}
