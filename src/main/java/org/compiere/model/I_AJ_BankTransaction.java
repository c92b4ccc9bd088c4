package org.compiere.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.adempiere.core.domains.models.I_C_Bank;
import org.adempiere.core.domains.models.I_C_BankAccount;
import org.adempiere.core.domains.models.I_C_Currency;
import org.adempiere.core.domains.models.I_C_Invoice;
import org.adempiere.core.domains.models.I_C_Payment;
import org.compiere.util.KeyNamePair;

/** Generated Interface for AJ_BankTransaction */
@SuppressWarnings("all")
public interface I_AJ_BankTransaction 
{

    /** TableName=AJ_BankTransaction */
    public static final String Table_Name = "AJ_BankTransaction";

    /**
     * Resolved once, when the interface is first initialized, by looking up the table name in the
     * application dictionary through MTable. Any code that reads this constant before the
     * dictionary can be queried would trigger that lookup early, so the value depends on the
     * dictionary being reachable at class-load time.
     */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Pairs the resolved table ID with the table name. Because it is built from Table_ID, it
     * carries whatever that lookup returned at initialization, and it does not change if the
     * dictionary is edited later.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 - Client - Org 
     */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /** Column name Account */
    public static final String COLUMNNAME_Account = "Account";

	/** Set Account	  */
	public void setAccount (String Account);

	/** Get Account	  */
	public String getAccount();

    /** Column name AccountName */
    public static final String COLUMNNAME_AccountName = "AccountName";

	/** Set AccountName	  */
	public void setAccountName (String AccountName);

	/** Get AccountName	  */
	public String getAccountName();

    /** Column name AD_Client_ID */
    public static final String COLUMNNAME_AD_Client_ID = "AD_Client_ID";

	/** Get Client.
	  * Client/Tenant for this installation.
	  */
	public int getAD_Client_ID();

    /** Column name AD_Org_ID */
    public static final String COLUMNNAME_AD_Org_ID = "AD_Org_ID";

	/** Set Organization.
	  * Organizational entity within client
	  */
	public void setAD_Org_ID (int AD_Org_ID);

	/** Get Organization.
	  * Organizational entity within client
	  */
	public int getAD_Org_ID();

    /** Column name AJ_BankTransaction_ID */
    public static final String COLUMNNAME_AJ_BankTransaction_ID = "AJ_BankTransaction_ID";

	/** Set AJ_BankTransaction	  */
	public void setAJ_BankTransaction_ID (int AJ_BankTransaction_ID);

	/** Get AJ_BankTransaction	  */
	public int getAJ_BankTransaction_ID();

    /** Column name AJ_Country */
    public static final String COLUMNNAME_AJ_Country = "AJ_Country";

	/** Set AJ_Country	  */
	public void setAJ_Country (String AJ_Country);

	/** Get AJ_Country	  */
	public String getAJ_Country();

    /** Column name AJ_DocNo */
    public static final String COLUMNNAME_AJ_DocNo = "AJ_DocNo";

	/** Set AJ_DocNo	  */
	public void setAJ_DocNo (String AJ_DocNo);

	/** Get AJ_DocNo	  */
	public String getAJ_DocNo();

    /** Column name AJ_FintocID */
    public static final String COLUMNNAME_AJ_FintocID = "AJ_FintocID";

	/** Set AJ_FintocID	  */
	public void setAJ_FintocID (String AJ_FintocID);

	/** Get AJ_FintocID	  */
	public String getAJ_FintocID();

    /** Column name AJ_HolderName */
    public static final String COLUMNNAME_AJ_HolderName = "AJ_HolderName";

	/** Set AJ_HolderName	  */
	public void setAJ_HolderName (String AJ_HolderName);

	/** Get AJ_HolderName	  */
	public String getAJ_HolderName();

    /** Column name AJ_MatchType */
    public static final String COLUMNNAME_AJ_MatchType = "AJ_MatchType";

	/** Set AJ_MatchType	  */
	public void setAJ_MatchType (String AJ_MatchType);

	/** Get AJ_MatchType	  */
	public String getAJ_MatchType();

    /** Column name Amt */
    public static final String COLUMNNAME_Amt = "Amt";

	/** Set Amount.
	  * Amount
	  */
	public void setAmt (BigDecimal Amt);

	/** Get Amount.
	  * Amount
	  */
	public BigDecimal getAmt();

    /** Column name BankName */
    public static final String COLUMNNAME_BankName = "BankName";

	/** Set BankName	  */
	public void setBankName (String BankName);

	/** Get BankName	  */
	public String getBankName();

    /** Column name C_BankAccount_ID */
    public static final String COLUMNNAME_C_BankAccount_ID = "C_BankAccount_ID";

	/** Set Bank Account.
	  * Account at the Bank
	  */
	public void setC_BankAccount_ID (int C_BankAccount_ID);

	/** Get Bank Account.
	  * Account at the Bank
	  */
	public int getC_BankAccount_ID();

	/**
	 * Loads the bank account record referenced by C_BankAccount_ID. The declared RuntimeException
	 * means callers should expect an unchecked failure from the lookup rather than a checked
	 * exception; the getter for the plain ID is the lighter choice when only the key is needed.
	 */
	public I_C_BankAccount getC_BankAccount() throws RuntimeException;

    /** Column name C_Bank_ID */
    public static final String COLUMNNAME_C_Bank_ID = "C_Bank_ID";

	/** Set Bank	  */
	public void setC_Bank_ID (int C_Bank_ID);

	/** Get Bank	  */
	public int getC_Bank_ID();

	/**
	 * Loads the bank record referenced by C_Bank_ID. This follows the same pattern as the other
	 * reference getters: it resolves a full model object from the stored key and may throw an
	 * unchecked exception instead of returning a result.
	 */
	public I_C_Bank getC_Bank() throws RuntimeException;

    /** Column name C_BPartner_ID */
    public static final String COLUMNNAME_C_BPartner_ID = "C_BPartner_ID";

	/** Set Business Partner .
	  * Identifies a Business Partner
	  */
	public void setC_BPartner_ID (int C_BPartner_ID);

	/** Get Business Partner .
	  * Identifies a Business Partner
	  */
	public int getC_BPartner_ID();

	/**
	 * Loads the business partner referenced by C_BPartner_ID. Callers that only compare or copy
	 * the partner should use getC_BPartner_ID, which avoids the extra record load.
	 */
	public I_C_BPartner getC_BPartner() throws RuntimeException;

    /** Column name C_Currency_ID */
    public static final String COLUMNNAME_C_Currency_ID = "C_Currency_ID";

	/** Set Currency.
	  * The Currency for this record
	  */
	public void setC_Currency_ID (int C_Currency_ID);

	/** Get Currency.
	  * The Currency for this record
	  */
	public int getC_Currency_ID();

	/**
	 * Loads the currency record referenced by C_Currency_ID. Note that ISO_Code is a separate text
	 * column on this table, and nothing in this interface keeps it in step with the referenced
	 * currency, so the two can disagree.
	 */
	public I_C_Currency getC_Currency() throws RuntimeException;

    /** Column name C_Invoice_ID */
    public static final String COLUMNNAME_C_Invoice_ID = "C_Invoice_ID";

	/** Set Invoice.
	  * Invoice Identifier
	  */
	public void setC_Invoice_ID (int C_Invoice_ID);

	/** Get Invoice.
	  * Invoice Identifier
	  */
	public int getC_Invoice_ID();

	/**
	 * Loads the invoice referenced by C_Invoice_ID. Like the other reference getters, it may throw
	 * an unchecked exception when the referenced record cannot be resolved.
	 */
	public I_C_Invoice getC_Invoice() throws RuntimeException;

    /** Column name Comments */
    public static final String COLUMNNAME_Comments = "Comments";

	/** Set Comment/Help.
	  * Comment or Hint
	  */
	public void setComments (String Comments);

	/** Get Comment/Help.
	  * Comment or Hint
	  */
	public String getComments();

    /** Column name C_Payment_ID */
    public static final String COLUMNNAME_C_Payment_ID = "C_Payment_ID";

	/** Set Payment.
	  * Payment identifier
	  */
	public void setC_Payment_ID (int C_Payment_ID);

	/** Get Payment.
	  * Payment identifier
	  */
	public int getC_Payment_ID();

	/**
	 * Loads the payment referenced by C_Payment_ID. Together with C_Invoice_ID and IsReconciled,
	 * this links the bank transaction to the documents it settles; the interface itself enforces
	 * no rule between these columns.
	 */
	public I_C_Payment getC_Payment() throws RuntimeException;

    /** Column name Created */
    public static final String COLUMNNAME_Created = "Created";

	/** Get Created.
	  * Date this record was created
	  */
	public Timestamp getCreated();

    /** Column name CreatedBy */
    public static final String COLUMNNAME_CreatedBy = "CreatedBy";

	/** Get Created By.
	  * User who created this records
	  */
	public int getCreatedBy();

    /** Column name DateAcct */
    public static final String COLUMNNAME_DateAcct = "DateAcct";

	/** Set Account Date.
	  * Accounting Date
	  */
	public void setDateAcct (Timestamp DateAcct);

	/** Get Account Date.
	  * Accounting Date
	  */
	public Timestamp getDateAcct();

    /** Column name DateTrx */
    public static final String COLUMNNAME_DateTrx = "DateTrx";

	/** Set Transaction Date.
	  * Transaction Date
	  */
	public void setDateTrx (Timestamp DateTrx);

	/** Get Transaction Date.
	  * Transaction Date
	  */
	public Timestamp getDateTrx();

    /** Column name Description */
    public static final String COLUMNNAME_Description = "Description";

	/** Set Description.
	  * Optional short description of the record
	  */
	public void setDescription (String Description);

	/** Get Description.
	  * Optional short description of the record
	  */
	public String getDescription();

    /** Column name IsActive */
    public static final String COLUMNNAME_IsActive = "IsActive";

	/** Set Active.
	  * The record is active in the system
	  */
	public void setIsActive (boolean IsActive);

	/** Get Active.
	  * The record is active in the system
	  */
	public boolean isActive();

    /** Column name IsDisplayed */
    public static final String COLUMNNAME_IsDisplayed = "IsDisplayed";

	/** Set Displayed.
	  * Determines, if this field is displayed
	  */
	public void setIsDisplayed (boolean IsDisplayed);

	/** Get Displayed.
	  * Determines, if this field is displayed
	  */
	public boolean isDisplayed();

    /** Column name ISO_Code */
    public static final String COLUMNNAME_ISO_Code = "ISO_Code";

	/** Set ISO Currency Code.
	  * Three letter ISO 4217 Code of the Currency
	  */
	public void setISO_Code (String ISO_Code);

	/** Get ISO Currency Code.
	  * Three letter ISO 4217 Code of the Currency
	  */
	public String getISO_Code();

    /** Column name IsReceipt */
    public static final String COLUMNNAME_IsReceipt = "IsReceipt";

	/** Set Sales Transaction.
	  * This is a Sales Transaction
	  */
	public void setIsReceipt (boolean IsReceipt);

	/** Get Sales Transaction.
	  * This is a Sales Transaction
	  */
	public boolean isReceipt();

    /** Column name IsReconciled */
    public static final String COLUMNNAME_IsReconciled = "IsReconciled";

	/** Set Reconciled.
	  * Payment is reconciled with bank statement
	  */
	public void setIsReconciled (boolean IsReconciled);

	/** Get Reconciled.
	  * Payment is reconciled with bank statement
	  */
	public boolean isReconciled();

    /** Column name MatchStatement */
    public static final String COLUMNNAME_MatchStatement = "MatchStatement";

	/** Set Match Statement.
	  * Match Statement
	  */
	public void setMatchStatement (boolean MatchStatement);

	/** Get Match Statement.
	  * Match Statement
	  */
	public boolean isMatchStatement();

    /** Column name ReferenceNo */
    public static final String COLUMNNAME_ReferenceNo = "ReferenceNo";

	/** Set Reference No.
	  * Your customer or vendor number at the Business Partner's site
	  */
	public void setReferenceNo (String ReferenceNo);

	/** Get Reference No.
	  * Your customer or vendor number at the Business Partner's site
	  */
	public String getReferenceNo();

    /** Column name Type */
    public static final String COLUMNNAME_Type = "Type";

	/** Set Type	  */
	public void setType (String Type);

	/** Get Type	  */
	public String getType();

    /** Column name Updated */
    public static final String COLUMNNAME_Updated = "Updated";

	/** Get Updated.
	  * Date this record was updated
	  */
	public Timestamp getUpdated();

    /** Column name UpdatedBy */
    public static final String COLUMNNAME_UpdatedBy = "UpdatedBy";

	/** Get Updated By.
	  * User who updated this records
	  */
	public int getUpdatedBy();

    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";

	/** Set Immutable Universally Unique Identifier.
	  * Immutable Universally Unique Identifier
	  */
	public void setUUID (String UUID);

	/** Get Immutable Universally Unique Identifier.
	  * Immutable Universally Unique Identifier
	  */
	public String getUUID();
}
