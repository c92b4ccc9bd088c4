/*
 * Maps one AJ_FixedAssetProcessLine row onto the ADempiere PO persistence base. Each column has a
 * string constant and a typed getter and setter, and these read and write the PO value store
 * through get_Value and set_Value. Column metadata comes from POInfo for the table ID resolved
 * when the class loads. One constructor creates or fetches a record by ID, and the other loads it
 * from a ResultSet row. ID getters turn null into 0 and amount getters turn null into zero, so an
 * unset column reads the same as a zero one.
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

/** Generated Model for AJ_FixedAssetProcessLine
 */
public class X_AJ_FixedAssetProcessLine extends PO implements I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** TableName=AJ_FixedAssetProcessLine */
    public static final String Table_Name = "AJ_FixedAssetProcessLine";

    /** AD_Table_ID resolved from the table name */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /** AccessLevel = 3 */
    protected static final java.math.BigDecimal accessLevel = java.math.BigDecimal.valueOf(3);

    /** Column name AJ_FixedAssetProcessLine_ID */
    public static final String COLUMNNAME_AJ_FixedAssetProcessLine_ID = "AJ_FixedAssetProcessLine_ID";
    /** Column name AJ_FixedAssetProcess_ID */
    public static final String COLUMNNAME_AJ_FixedAssetProcess_ID = "AJ_FixedAssetProcess_ID";
    /** Column name A_Asset_ID */
    public static final String COLUMNNAME_A_Asset_ID = "A_Asset_ID";
    /** Column name C_Period_ID */
    public static final String COLUMNNAME_C_Period_ID = "C_Period_ID";
    /** Column name A_Expense_SL */
    public static final String COLUMNNAME_A_Expense_SL = "A_Expense_SL";
    /** Column name A_Accumulated_Depr */
    public static final String COLUMNNAME_A_Accumulated_Depr = "A_Accumulated_Depr";
    /** Column name A_Accumulated_Depr_Before */
    public static final String COLUMNNAME_A_Accumulated_Depr_Before = "A_Accumulated_Depr_Before";
    /** Column name AJ_MonetaryCorrectionAmt */
    public static final String COLUMNNAME_AJ_MonetaryCorrectionAmt = "AJ_MonetaryCorrectionAmt";
    /** Column name A_Asset_Cost */
    public static final String COLUMNNAME_A_Asset_Cost = "A_Asset_Cost";
    /** Column name A_Asset_Cost_Before */
    public static final String COLUMNNAME_A_Asset_Cost_Before = "A_Asset_Cost_Before";
    /** Column name A_Current_Period_Before */
    public static final String COLUMNNAME_A_Current_Period_Before = "A_Current_Period_Before";
    /** Column name Processed */
    public static final String COLUMNNAME_Processed = "Processed";
    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";

    /** Standard Constructor */
    public X_AJ_FixedAssetProcessLine (Properties ctx, int AJ_FixedAssetProcessLine_ID, String trxName)
    {
      // By ADempiere convention an ID of 0 starts a new, unsaved record, while a positive ID loads
      // that row in the given transaction.
      super (ctx, AJ_FixedAssetProcessLine_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_FixedAssetProcessLine (Properties ctx, ResultSet rs, String trxName)
    {
      // Fills the fields from the current row of rs, so the caller must have the cursor positioned
      // on the wanted row and remains responsible for closing it.
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return access level
      */
    protected int get_AccessLevel()
    {
      // Converts the class-wide accessLevel constant into the int form the PO base asks for.
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      // Column metadata is read by Table_ID, which was resolved from Table_Name once at class
      // load, within this object's transaction.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      // Shows only the record ID, e.g. X_AJ_FixedAssetProcessLine[1001] for ID 1001.
      StringBuffer sb = new StringBuffer ("X_AJ_FixedAssetProcessLine[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAJ_FixedAssetProcessLine_ID (int AJ_FixedAssetProcessLine_ID)
	{
		// The primary key goes through set_ValueNoCheck, which skips the updatable-column check
		// that set_Value applies; any ID below 1 clears the column to null.
		if (AJ_FixedAssetProcessLine_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJ_FixedAssetProcessLine_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJ_FixedAssetProcessLine_ID, Integer.valueOf(AJ_FixedAssetProcessLine_ID));
	}

	public int getAJ_FixedAssetProcessLine_ID () 
	{
		// A null key reads as 0, so callers cannot tell an unset key from ID 0.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_FixedAssetProcessLine_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setAJ_FixedAssetProcess_ID (int AJ_FixedAssetProcess_ID)
	{
		// Values below 1 store null, so setAJ_FixedAssetProcess_ID(0) clears the reference and the
		// getter then reads 0.
		if (AJ_FixedAssetProcess_ID < 1) 
			set_Value (COLUMNNAME_AJ_FixedAssetProcess_ID, null);
		else 
			set_Value (COLUMNNAME_AJ_FixedAssetProcess_ID, Integer.valueOf(AJ_FixedAssetProcess_ID));
	}

	public int getAJ_FixedAssetProcess_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_FixedAssetProcess_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setA_Asset_ID (int A_Asset_ID)
	{
		// Same rule as the other IDs: 0 or a negative asset ID stores null rather than the number.
		if (A_Asset_ID < 1) 
			set_Value (COLUMNNAME_A_Asset_ID, null);
		else 
			set_Value (COLUMNNAME_A_Asset_ID, Integer.valueOf(A_Asset_ID));
	}

	public int getA_Asset_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_A_Asset_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setC_Period_ID (int C_Period_ID)
	{
		// A period ID of -5 is stored as null and later read back as 0, not -5.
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

	public void setA_Expense_SL (BigDecimal A_Expense_SL)
	{
		// The amount is stored as given, null included; no rounding or scale change happens here.
		set_Value (COLUMNNAME_A_Expense_SL, A_Expense_SL);
	}

	public BigDecimal getA_Expense_SL () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Expense_SL);
		// Null reads as Env.ZERO, so an amount never set and one set to zero look alike to
		// callers.
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setA_Accumulated_Depr (BigDecimal A_Accumulated_Depr)
	{
		set_Value (COLUMNNAME_A_Accumulated_Depr, A_Accumulated_Depr);
	}

	public BigDecimal getA_Accumulated_Depr () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Accumulated_Depr);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setA_Accumulated_Depr_Before (BigDecimal A_Accumulated_Depr_Before)
	{
		set_Value (COLUMNNAME_A_Accumulated_Depr_Before, A_Accumulated_Depr_Before);
	}

	public BigDecimal getA_Accumulated_Depr_Before () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Accumulated_Depr_Before);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setAJ_MonetaryCorrectionAmt (BigDecimal AJ_MonetaryCorrectionAmt)
	{
		// Stored unchanged with its sign, so a negative correction stays negative.
		set_Value (COLUMNNAME_AJ_MonetaryCorrectionAmt, AJ_MonetaryCorrectionAmt);
	}

	public BigDecimal getAJ_MonetaryCorrectionAmt () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_AJ_MonetaryCorrectionAmt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setA_Asset_Cost (BigDecimal A_Asset_Cost)
	{
		set_Value (COLUMNNAME_A_Asset_Cost, A_Asset_Cost);
	}

	public BigDecimal getA_Asset_Cost () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Asset_Cost);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setA_Asset_Cost_Before (BigDecimal A_Asset_Cost_Before)
	{
		set_Value (COLUMNNAME_A_Asset_Cost_Before, A_Asset_Cost_Before);
	}

	public BigDecimal getA_Asset_Cost_Before () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Asset_Cost_Before);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setA_Current_Period_Before (BigDecimal A_Current_Period_Before)
	{
		set_Value (COLUMNNAME_A_Current_Period_Before, A_Current_Period_Before);
	}

	public BigDecimal getA_Current_Period_Before () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_A_Current_Period_Before);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setProcessed (boolean Processed)
	{
		// Stored as a Boolean object; the getter also accepts the string form the column may hold.
		set_Value (COLUMNNAME_Processed, Boolean.valueOf(Processed));
	}

	public boolean isProcessed () 
	{
		// Accepts a Boolean or a string. "Y" gives true, while "N", any other string, another type
		// or null all give false.
		Object oo = get_Value(COLUMNNAME_Processed);
		if (oo != null) 
		{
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
		// Has no null guard, so an unset UUID returns null, unlike the numeric getters.
		return (String)get_Value(COLUMNNAME_UUID);
	}

}
