package org.compiere.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.adempiere.core.domains.models.I_C_DocType;
import org.adempiere.core.domains.models.I_C_Invoice;
import org.compiere.util.KeyNamePair;

/** Generated Interface for AJC_VendorInvoiceImport
 */
public interface I_AJC_VendorInvoiceImport 
{

    /** TableName=AJC_VendorInvoiceImport */
    public static final String Table_Name = "AJC_VendorInvoiceImport";

    /**
     * Resolved once, when the interface is first loaded, from the table name through MTable.
     */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Pairs the table id with its name for lookups that need both together.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 - Client - Org 
     */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /** Column name AD_Client_ID */
    public static final String COLUMNNAME_AD_Client_ID = "AD_Client_ID";

	/** Get Tenant.
	  * Tenant for this installation.
	  */
	public int getAD_Client_ID();

    /** Column name Address1 */
    public static final String COLUMNNAME_Address1 = "Address1";

	/** Set Address 1.
	  * Address line 1 for this location
	  */
	public void setAddress1 (String Address1);

	/** Get Address 1.
	  * Address line 1 for this location
	  */
	public String getAddress1();

    /** Column name AD_Org_ID */
    public static final String COLUMNNAME_AD_Org_ID = "AD_Org_ID";

	/** Set Organization.
	  * Organizational entity within tenant
	  */
	public void setAD_Org_ID (int AD_Org_ID);

	/** Get Organization.
	  * Organizational entity within tenant
	  */
	public int getAD_Org_ID();

    /** Column name AJC_VendorInvoiceImport_ID */
    public static final String COLUMNNAME_AJC_VendorInvoiceImport_ID = "AJC_VendorInvoiceImport_ID";

	/** Set AJC_VendorInvoiceImport	  */
	public void setAJC_VendorInvoiceImport_ID (int AJC_VendorInvoiceImport_ID);

	/** Get AJC_VendorInvoiceImport	  */
	public int getAJC_VendorInvoiceImport_ID();

    /** Column name AJ_DocNo */
    public static final String COLUMNNAME_AJ_DocNo = "AJ_DocNo";

	/** Set Nro. Documento	  */
	public void setAJ_DocNo (String AJ_DocNo);

	/** Get Nro. Documento	  */
	public String getAJ_DocNo();

    /** Column name AJ_GDExpressCode */
    public static final String COLUMNNAME_AJ_GDExpressCode = "AJ_GDExpressCode";

	/** Set Código Interno	  */
	public void setAJ_GDExpressCode (String AJ_GDExpressCode);

	/** Get Código Interno	  */
	public String getAJ_GDExpressCode();

    /** Column name AJ_IsMatched */
    public static final String COLUMNNAME_AJ_IsMatched = "AJ_IsMatched";

	/** Set Matched.
	  * Indica si la fila ya fue ligada a una línea de la transacción
	  */
	public void setAJ_IsMatched (boolean AJ_IsMatched);

	/** Get Matched.
	  * Indica si la fila ya fue ligada a una línea de la transacción
	  */
	public boolean isAJ_IsMatched();

    /** Column name AJ_MatchType */
    public static final String COLUMNNAME_AJ_MatchType = "AJ_MatchType";

	/** Set Tipo de Emparejamiento	  */
	public void setAJ_MatchType (String AJ_MatchType);

	/** Get Tipo de Emparejamiento	  */
	public String getAJ_MatchType();

    /** Column name C_BPartner_ID */
    public static final String COLUMNNAME_C_BPartner_ID = "C_BPartner_ID";

	/** Set Business Partner.
	  * Identifies a Business Partner
	  */
	public void setC_BPartner_ID (int C_BPartner_ID);

	/** Get Business Partner.
	  * Identifies a Business Partner
	  */
	public int getC_BPartner_ID();

	/**
	 * Loads the referenced business partner; the throws clause allows a runtime failure on lookup.
	 */
	public I_C_BPartner getC_BPartner() throws RuntimeException;

    /** Column name C_DocType_ID */
    public static final String COLUMNNAME_C_DocType_ID = "C_DocType_ID";

	/** Set Document Type.
	  * Document type or rules
	  */
	public void setC_DocType_ID (int C_DocType_ID);

	/** Get Document Type.
	  * Document type or rules
	  */
	public int getC_DocType_ID();

	/**
	 * Loads the referenced document type; the throws clause allows a runtime failure on lookup.
	 */
	public I_C_DocType getC_DocType() throws RuntimeException;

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
	 * Loads the linked invoice; the throws clause allows a runtime failure on lookup.
	 */
	public I_C_Invoice getC_Invoice() throws RuntimeException;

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

    /** Column name DateInvoiced */
    public static final String COLUMNNAME_DateInvoiced = "DateInvoiced";

	/** Set Invoice Date.
	  * Date printed on Invoice
	  */
	public void setDateInvoiced (Timestamp DateInvoiced);

	/** Get Invoice Date.
	  * Date printed on Invoice
	  */
	public Timestamp getDateInvoiced();

    /** Column name DueDate */
    public static final String COLUMNNAME_DueDate = "DueDate";

	/** Set Vencimiento	  */
	public void setDueDate (Timestamp DueDate);

	/** Get Vencimiento	  */
	public Timestamp getDueDate();

    /** Column name EK_SIICode */
    public static final String COLUMNNAME_EK_SIICode = "EK_SIICode";

	/** Set Tipo de Impuesto	  */
	public void setEK_SIICode (String EK_SIICode);

	/** Get Tipo de Impuesto	  */
	public String getEK_SIICode();

    /** Column name ExemptAmt */
    public static final String COLUMNNAME_ExemptAmt = "ExemptAmt";

	/** Set Monto Exento	  */
	public void setExemptAmt (BigDecimal ExemptAmt);

	/** Get Monto Exento	  */
	public BigDecimal getExemptAmt();

    /** Column name GrandTotal */
    public static final String COLUMNNAME_GrandTotal = "GrandTotal";

	/** Set Grand Total.
	  * Total amount of document
	  */
	public void setGrandTotal (BigDecimal GrandTotal);

	/** Get Grand Total.
	  * Total amount of document
	  */
	public BigDecimal getGrandTotal();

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

    /** Column name Name */
    public static final String COLUMNNAME_Name = "Name";

	/** Set Name.
	  * Alphanumeric identifier of the entity
	  */
	public void setName (String Name);

	/** Get Name.
	  * Alphanumeric identifier of the entity
	  */
	public String getName();

    /** Column name PaymentTerm */
    public static final String COLUMNNAME_PaymentTerm = "PaymentTerm";

	/** Set Payment Term	  */
	public void setPaymentTerm (String PaymentTerm);

	/** Get Payment Term	  */
	public String getPaymentTerm();

    /** Column name TaxAmt */
    public static final String COLUMNNAME_TaxAmt = "TaxAmt";

	/** Set Tax Amount.
	  * Tax Amount for a document
	  */
	public void setTaxAmt (BigDecimal TaxAmt);

	/** Get Tax Amount.
	  * Tax Amount for a document
	  */
	public BigDecimal getTaxAmt();

    /** Column name TotalLines */
    public static final String COLUMNNAME_TotalLines = "TotalLines";

	/** Set Total Lines.
	  * Total of all document lines
	  */
	public void setTotalLines (BigDecimal TotalLines);

	/** Get Total Lines.
	  * Total of all document lines
	  */
	public BigDecimal getTotalLines();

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

    /** Column name Value */
    public static final String COLUMNNAME_Value = "Value";

	/** Set Search Key.
	  * Search key for the record in the format required - must be unique
	  */
	public void setValue (String Value);

	/** Get Search Key.
	  * Search key for the record in the format required - must be unique
	  */
	public String getValue();
}
