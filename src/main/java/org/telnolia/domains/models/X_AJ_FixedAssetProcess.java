/*
 * Persistent model of the AJ_FixedAssetProcess table: a document with a number, an accounting
 * date, a document type, a range of periods, an asset group, a posting type, a correction factor,
 * totals and status flags. Each typed getter and setter maps to PO's get_Value and set_Value by
 * column name, using the POInfo metadata for Table_ID. Id setters store null for values below 1,
 * decimal and id getters read null as zero, and flag getters read null as false, so reading an
 * unset column never throws.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.compiere.model.I_Persistent;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.Env;

/** Generated Model for AJ_FixedAssetProcess
 */
public class X_AJ_FixedAssetProcess extends PO implements I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** TableName=AJ_FixedAssetProcess */
    public static final String Table_Name = "AJ_FixedAssetProcess";

    /** AD_Table_ID resolved from the table name */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /** AccessLevel = 3 */
    protected static final java.math.BigDecimal accessLevel = java.math.BigDecimal.valueOf(3);

    /** Column name AJ_FixedAssetProcess_ID */
    public static final String COLUMNNAME_AJ_FixedAssetProcess_ID = "AJ_FixedAssetProcess_ID";
    /** Column name DocumentNo */
    public static final String COLUMNNAME_DocumentNo = "DocumentNo";
    /** Column name DateAcct */
    public static final String COLUMNNAME_DateAcct = "DateAcct";
    /** Column name C_DocType_ID */
    public static final String COLUMNNAME_C_DocType_ID = "C_DocType_ID";
    /** Column name Description */
    public static final String COLUMNNAME_Description = "Description";
    /** Column name C_Period_ID */
    public static final String COLUMNNAME_C_Period_ID = "C_Period_ID";
    /** Column name C_PeriodTo_ID */
    public static final String COLUMNNAME_C_PeriodTo_ID = "C_PeriodTo_ID";
    /** Column name A_Asset_Group_ID */
    public static final String COLUMNNAME_A_Asset_Group_ID = "A_Asset_Group_ID";
    /** Column name PostingType */
    public static final String COLUMNNAME_PostingType = "PostingType";
    /** Column name AJ_MonetaryCorrectionFactor */
    public static final String COLUMNNAME_AJ_MonetaryCorrectionFactor = "AJ_MonetaryCorrectionFactor";
    /** Column name GrandTotal */
    public static final String COLUMNNAME_GrandTotal = "GrandTotal";
    /** Column name AJ_TotalAccumulatedDepr */
    public static final String COLUMNNAME_AJ_TotalAccumulatedDepr = "AJ_TotalAccumulatedDepr";
    /** Column name AJ_TotalMonetaryCorr */
    public static final String COLUMNNAME_AJ_TotalMonetaryCorr = "AJ_TotalMonetaryCorr";
    /** Column name DocStatus */
    public static final String COLUMNNAME_DocStatus = "DocStatus";
    /** Column name DocAction */
    public static final String COLUMNNAME_DocAction = "DocAction";
    /** Column name Processed */
    public static final String COLUMNNAME_Processed = "Processed";
    /** Column name Processing */
    public static final String COLUMNNAME_Processing = "Processing";
    /** Column name Posted */
    public static final String COLUMNNAME_Posted = "Posted";
    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";

    /** Standard Constructor */
    public X_AJ_FixedAssetProcess (Properties ctx, int AJ_FixedAssetProcess_ID, String trxName)
    {
      // An id of 0 creates a new record; a positive id loads that row in the given transaction.
      super (ctx, AJ_FixedAssetProcess_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_FixedAssetProcess (Properties ctx, ResultSet rs, String trxName)
    {
      // Fills the record from the result set's current row, which the caller positions.
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return access level
      */
    protected int get_AccessLevel()
    {
      // The access level of 3 comes from the accessLevel constant.
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      // Column metadata for this table, looked up within the record's transaction.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      // Prints the class name with the record id, such as X_AJ_FixedAssetProcess[42].
      StringBuffer sb = new StringBuffer ("X_AJ_FixedAssetProcess[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAJ_FixedAssetProcess_ID (int AJ_FixedAssetProcess_ID)
	{
		// The key column is the only one here written with set_ValueNoCheck. A value below 1, such
		// as 0, stores null.
		if (AJ_FixedAssetProcess_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJ_FixedAssetProcess_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJ_FixedAssetProcess_ID, Integer.valueOf(AJ_FixedAssetProcess_ID));
	}

	public int getAJ_FixedAssetProcess_ID () 
	{
		// A null key, as on a new record or after clearing, reads as 0.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_FixedAssetProcess_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setDocumentNo (String DocumentNo)
	{
		set_Value (COLUMNNAME_DocumentNo, DocumentNo);
	}

	public String getDocumentNo () 
	{
		return (String)get_Value(COLUMNNAME_DocumentNo);
	}

	public void setDateAcct (Timestamp DateAcct)
	{
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	public Timestamp getDateAcct () 
	{
		return (Timestamp)get_Value(COLUMNNAME_DateAcct);
	}

	public void setC_DocType_ID (int C_DocType_ID)
	{
		// Any value below 1 stores null, so 0 and negative ids clear the reference, and the getter
		// then returns 0.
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

	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	public String getDescription () 
	{
		return (String)get_Value(COLUMNNAME_Description);
	}

	public void setC_Period_ID (int C_Period_ID)
	{
		// Start of the period range; a value below 1 clears it.
		if (C_Period_ID < 1) 
			set_Value (COLUMNNAME_C_Period_ID, null);
		else 
			set_Value (COLUMNNAME_C_Period_ID, Integer.valueOf(C_Period_ID));
	}

	public int getC_Period_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Period_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setC_PeriodTo_ID (int C_PeriodTo_ID)
	{
		// End of the period range, with the same clearing rule as the start.
		if (C_PeriodTo_ID < 1) 
			set_Value (COLUMNNAME_C_PeriodTo_ID, null);
		else 
			set_Value (COLUMNNAME_C_PeriodTo_ID, Integer.valueOf(C_PeriodTo_ID));
	}

	public int getC_PeriodTo_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_PeriodTo_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setA_Asset_Group_ID (int A_Asset_Group_ID)
	{
		// A value below 1 clears the asset group.
		if (A_Asset_Group_ID < 1) 
			set_Value (COLUMNNAME_A_Asset_Group_ID, null);
		else 
			set_Value (COLUMNNAME_A_Asset_Group_ID, Integer.valueOf(A_Asset_Group_ID));
	}

	public int getA_Asset_Group_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_A_Asset_Group_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setPostingType (String PostingType)
	{
		set_Value (COLUMNNAME_PostingType, PostingType);
	}

	public String getPostingType () 
	{
		return (String)get_Value(COLUMNNAME_PostingType);
	}

	public void setAJ_MonetaryCorrectionFactor (BigDecimal AJ_MonetaryCorrectionFactor)
	{
		// Stored as given, null included; the getter reads null as zero.
		set_Value (COLUMNNAME_AJ_MonetaryCorrectionFactor, AJ_MonetaryCorrectionFactor);
	}

	public BigDecimal getAJ_MonetaryCorrectionFactor () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_AJ_MonetaryCorrectionFactor);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setGrandTotal (BigDecimal GrandTotal)
	{
		// Stored as given; the getter reads null as zero.
		set_Value (COLUMNNAME_GrandTotal, GrandTotal);
	}

	public BigDecimal getGrandTotal () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_GrandTotal);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setAJ_TotalAccumulatedDepr (BigDecimal AJ_TotalAccumulatedDepr)
	{
		// Stored as given; the getter reads null as zero.
		set_Value (COLUMNNAME_AJ_TotalAccumulatedDepr, AJ_TotalAccumulatedDepr);
	}

	public BigDecimal getAJ_TotalAccumulatedDepr () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_AJ_TotalAccumulatedDepr);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setAJ_TotalMonetaryCorr (BigDecimal AJ_TotalMonetaryCorr)
	{
		// Stored as given; the getter reads null as zero.
		set_Value (COLUMNNAME_AJ_TotalMonetaryCorr, AJ_TotalMonetaryCorr);
	}

	public BigDecimal getAJ_TotalMonetaryCorr () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_AJ_TotalMonetaryCorr);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setDocStatus (String DocStatus)
	{
		set_Value (COLUMNNAME_DocStatus, DocStatus);
	}

	public String getDocStatus () 
	{
		return (String)get_Value(COLUMNNAME_DocStatus);
	}

	public void setDocAction (String DocAction)
	{
		set_Value (COLUMNNAME_DocAction, DocAction);
	}

	public String getDocAction () 
	{
		return (String)get_Value(COLUMNNAME_DocAction);
	}

	public void setProcessed (boolean Processed)
	{
		// Stored as a Boolean; the getter also reads the 'Y' string form.
		set_Value (COLUMNNAME_Processed, Boolean.valueOf(Processed));
	}

	public boolean isProcessed () 
	{
		Object oo = get_Value(COLUMNNAME_Processed);
		if (oo != null) 
		{
			 // Accepts either a Boolean or a string, where only "Y" is true; any other value, such
			 // as "N", reads as false.
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setProcessing (boolean Processing)
	{
		set_Value (COLUMNNAME_Processing, Boolean.valueOf(Processing));
	}

	public boolean isProcessing () 
	{
		Object oo = get_Value(COLUMNNAME_Processing);
		if (oo != null) 
		{
			 // Same reading as isProcessed: a Boolean, or "Y" for true.
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setPosted (boolean Posted)
	{
		set_Value (COLUMNNAME_Posted, Boolean.valueOf(Posted));
	}

	public boolean isPosted () 
	{
		Object oo = get_Value(COLUMNNAME_Posted);
		if (oo != null) 
		{
			 // Same reading as isProcessed: a Boolean, or "Y" for true.
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setUUID (String UUID)
	{
		set_Value (COLUMNNAME_UUID, UUID);
	}

	public String getUUID () 
	{
		return (String)get_Value(COLUMNNAME_UUID);
	}

}
