/*
 * Gives typed access to the columns of one AJC_VendorInvoiceImport record, storing each value in
 * PO's column store through set_Value and reading it with get_Value under its COLUMNNAME constant.
 * Getters turn a missing value into a neutral one: 0 for IDs, Env.ZERO for amounts and false for
 * flags, while strings and dates come back as null. The three reference getters load the related
 * business partner, document type or invoice through MTable from the stored ID, in this record's
 * transaction.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.adempiere.core.domains.models.I_C_DocType;
import org.adempiere.core.domains.models.I_C_Invoice;
import org.compiere.util.Env;

/** Generated Model for AJC_VendorInvoiceImport
 */
public class X_AJC_VendorInvoiceImport extends PO implements I_AJC_VendorInvoiceImport, I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** Standard Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, int AJC_VendorInvoiceImport_ID, String trxName)
    {
      super (ctx, AJC_VendorInvoiceImport_ID, trxName);
    }

    /** Load Constructor */
    public X_AJC_VendorInvoiceImport (Properties ctx, ResultSet rs, String trxName)
    {
      // Builds the object from the current row of rs instead of querying by ID.
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return access level
      */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      // Column metadata is looked up by Table_ID within the record's own transaction.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer ("X_AJC_VendorInvoiceImport[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAddress1 (String Address1)
	{
		set_Value (COLUMNNAME_Address1, Address1);
	}

	public String getAddress1 () 
	{
		return (String)get_Value(COLUMNNAME_Address1);
	}

	public void setAJC_VendorInvoiceImport_ID (int AJC_VendorInvoiceImport_ID)
	{
		// IDs below 1 are stored as null rather than 0; this key column is the only one here
		// written with set_ValueNoCheck instead of set_Value.
		if (AJC_VendorInvoiceImport_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJC_VendorInvoiceImport_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJC_VendorInvoiceImport_ID, Integer.valueOf(AJC_VendorInvoiceImport_ID));
	}

	public int getAJC_VendorInvoiceImport_ID () 
	{
		// A null key, as before any ID is set, reads as 0.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJC_VendorInvoiceImport_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setAJ_DocNo (String AJ_DocNo)
	{
		set_Value (COLUMNNAME_AJ_DocNo, AJ_DocNo);
	}

	public String getAJ_DocNo () 
	{
		return (String)get_Value(COLUMNNAME_AJ_DocNo);
	}

	public void setAJ_GDExpressCode (String AJ_GDExpressCode)
	{
		set_Value (COLUMNNAME_AJ_GDExpressCode, AJ_GDExpressCode);
	}

	public String getAJ_GDExpressCode () 
	{
		return (String)get_Value(COLUMNNAME_AJ_GDExpressCode);
	}

	public void setAJ_IsMatched (boolean AJ_IsMatched)
	{
		set_Value (COLUMNNAME_AJ_IsMatched, Boolean.valueOf(AJ_IsMatched));
	}

	public boolean isAJ_IsMatched () 
	{
		// The stored flag may be a Boolean or a string; only Boolean true or the string "Y" gives
		// true, and a missing value gives false.
		Object oo = get_Value(COLUMNNAME_AJ_IsMatched);
		if (oo != null) 
		{
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setAJ_MatchType (String AJ_MatchType)
	{
		set_Value (COLUMNNAME_AJ_MatchType, AJ_MatchType);
	}

	public String getAJ_MatchType () 
	{
		return (String)get_Value(COLUMNNAME_AJ_MatchType);
	}

	public I_C_BPartner getC_BPartner() throws RuntimeException
    {
		// The partner is looked up from getC_BPartner_ID at the time of the call, so it follows
		// whatever ID is stored then.
		return (I_C_BPartner)MTable.get(getCtx(), I_C_BPartner.Table_Name)
			.getPO(getC_BPartner_ID(), get_TrxName());	}

	public void setC_BPartner_ID (int C_BPartner_ID)
	{
		if (C_BPartner_ID < 1) 
			set_Value (COLUMNNAME_C_BPartner_ID, null);
		else 
			set_Value (COLUMNNAME_C_BPartner_ID, Integer.valueOf(C_BPartner_ID));
	}

	public int getC_BPartner_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_BPartner_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_DocType getC_DocType() throws RuntimeException
    {
		return (I_C_DocType)MTable.get(getCtx(), I_C_DocType.Table_Name)
			.getPO(getC_DocType_ID(), get_TrxName());	}

	public void setC_DocType_ID (int C_DocType_ID)
	{
		// As with every ID setter here, 0 or a negative ID clears the column to null, and the
		// getter then returns 0.
		if (C_DocType_ID < 1) 
			set_Value (COLUMNNAME_C_DocType_ID, null);
		else 
			set_Value (COLUMNNAME_C_DocType_ID, Integer.valueOf(C_DocType_ID));
	}

	public int getC_DocType_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_DocType_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Invoice getC_Invoice() throws RuntimeException
    {
		return (I_C_Invoice)MTable.get(getCtx(), I_C_Invoice.Table_Name)
			.getPO(getC_Invoice_ID(), get_TrxName());	}

	public void setC_Invoice_ID (int C_Invoice_ID)
	{
		if (C_Invoice_ID < 1) 
			set_Value (COLUMNNAME_C_Invoice_ID, null);
		else 
			set_Value (COLUMNNAME_C_Invoice_ID, Integer.valueOf(C_Invoice_ID));
	}

	public int getC_Invoice_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Invoice_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setDateAcct (Timestamp DateAcct)
	{
		// Dates are stored as given; null clears the column, and getDateAcct then returns null
		// with no default.
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	public Timestamp getDateAcct () 
	{
		return (Timestamp)get_Value(COLUMNNAME_DateAcct);
	}

	public void setDateInvoiced (Timestamp DateInvoiced)
	{
		set_Value (COLUMNNAME_DateInvoiced, DateInvoiced);
	}

	public Timestamp getDateInvoiced () 
	{
		return (Timestamp)get_Value(COLUMNNAME_DateInvoiced);
	}

	public void setDueDate (Timestamp DueDate)
	{
		set_Value (COLUMNNAME_DueDate, DueDate);
	}

	public Timestamp getDueDate () 
	{
		return (Timestamp)get_Value(COLUMNNAME_DueDate);
	}

	public void setEK_SIICode (String EK_SIICode)
	{
		set_Value (COLUMNNAME_EK_SIICode, EK_SIICode);
	}

	public String getEK_SIICode () 
	{
		return (String)get_Value(COLUMNNAME_EK_SIICode);
	}

	public void setExemptAmt (BigDecimal ExemptAmt)
	{
		set_Value (COLUMNNAME_ExemptAmt, ExemptAmt);
	}

	public BigDecimal getExemptAmt () 
	{
		// A missing amount reads as Env.ZERO, so sums need no null check: an unset ExemptAmt plus
		// a TaxAmt of 19 gives 19.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_ExemptAmt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setGrandTotal (BigDecimal GrandTotal)
	{
		set_Value (COLUMNNAME_GrandTotal, GrandTotal);
	}

	public BigDecimal getGrandTotal () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_GrandTotal);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setIsDisplayed (boolean IsDisplayed)
	{
		set_Value (COLUMNNAME_IsDisplayed, Boolean.valueOf(IsDisplayed));
	}

	public boolean isDisplayed () 
	{
		// Same Boolean-or-"Y" rule as isAJ_IsMatched; an unset flag reads as false.
		Object oo = get_Value(COLUMNNAME_IsDisplayed);
		if (oo != null) 
		{
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setIsReconciled (boolean IsReconciled)
	{
		set_Value (COLUMNNAME_IsReconciled, Boolean.valueOf(IsReconciled));
	}

	public boolean isReconciled () 
	{
		Object oo = get_Value(COLUMNNAME_IsReconciled);
		if (oo != null) 
		{
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setName (String Name)
	{
		set_Value (COLUMNNAME_Name, Name);
	}

	public String getName () 
	{
		return (String)get_Value(COLUMNNAME_Name);
	}

	public void setPaymentTerm (String PaymentTerm)
	{
		set_Value (COLUMNNAME_PaymentTerm, PaymentTerm);
	}

	public String getPaymentTerm () 
	{
		return (String)get_Value(COLUMNNAME_PaymentTerm);
	}

	public void setTaxAmt (BigDecimal TaxAmt)
	{
		set_Value (COLUMNNAME_TaxAmt, TaxAmt);
	}

	public BigDecimal getTaxAmt () 
	{
		// Like the other amount getters, an unset TaxAmt gives Env.ZERO, never null.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_TaxAmt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setTotalLines (BigDecimal TotalLines)
	{
		set_Value (COLUMNNAME_TotalLines, TotalLines);
	}

	public BigDecimal getTotalLines () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_TotalLines);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setUUID (String UUID)
	{
		set_Value (COLUMNNAME_UUID, UUID);
	}

	public String getUUID () 
	{
		return (String)get_Value(COLUMNNAME_UUID);
	}

	public void setValue (String Value)
	{
		// Writes this record's Value column; it is distinct from set_Value, which writes any
		// column by name.
		set_Value (COLUMNNAME_Value, Value);
	}

	public String getValue () 
	{
		return (String)get_Value(COLUMNNAME_Value);
	}

	public void setDescription (String Description)
	{
		// Unlike every other accessor here, Description is addressed by its literal column name
		// rather than a COLUMNNAME constant, so a renamed column has to be changed in both methods
		// by hand.
		set_Value ("Description", Description);
	}

	public String getDescription () 
	{
		return (String)get_Value("Description");
	}

}
