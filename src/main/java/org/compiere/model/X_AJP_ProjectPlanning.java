/*
 * Typed accessors for one AJP_ProjectPlanning row, whose column values the PO base class holds:
 * each setter writes a column through set_Value, or set_ValueNoCheck for the key, and each getter
 * reads it back with get_Value and a cast to the column's Java type. Reference IDs below 1 are
 * stored as null and read back as 0, and numeric columns read back as zero when unset, so callers
 * cannot tell an unset value from zero. The object getters turn a stored ID into its record
 * through MTable in this record's transaction name, and the parent link points back into this same
 * table.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_Cycle;
import org.adempiere.core.domains.models.I_C_Project;
import org.adempiere.core.domains.models.I_C_UOM;
import org.adempiere.core.domains.models.I_M_Product;
import org.adempiere.core.domains.models.I_M_RequisitionLine;
import org.compiere.util.Env;

/** Generated Model for AJP_ProjectPlanning
 */
public class X_AJP_ProjectPlanning extends PO implements I_AJP_ProjectPlanning, I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** Standard Constructor */
    public X_AJP_ProjectPlanning (Properties ctx, int AJP_ProjectPlanning_ID, String trxName)
    {
      // Hands the context, key and transaction to PO, which keeps the column values that every
      // accessor below reads and writes.
      super (ctx, AJP_ProjectPlanning_ID, trxName);
    }

    /** Load Constructor */
    public X_AJP_ProjectPlanning (Properties ctx, ResultSet rs, String trxName)
    {
      // Builds the object from the current row of a ResultSet the caller has already positioned,
      // instead of from a key, and keeps the given transaction name.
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
      // Table metadata is looked up by Table_ID in this record's transaction name.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      // For key 1000000 this yields X_AJP_ProjectPlanning[1000000].
      StringBuffer sb = new StringBuffer ("X_AJP_ProjectPlanning[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAJP_ProjectPlanning_ID (int AJP_ProjectPlanning_ID)
	{
		// Any key below 1, such as 0 or -3, is stored as null rather than as a number; the key is
		// written with set_ValueNoCheck, while the other columns here use set_Value.
		if (AJP_ProjectPlanning_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJP_ProjectPlanning_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJP_ProjectPlanning_ID, Integer.valueOf(AJP_ProjectPlanning_ID));
	}

	public int getAJP_ProjectPlanning_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_AJP_ProjectPlanning_ID);
		// An unset key reads back as 0, so setting 0 or -3 and then reading gives 0 in both cases.
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setAmt (BigDecimal Amt)
	{
		set_Value (COLUMNNAME_Amt, Amt);
	}

	public BigDecimal getAmt () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		// Null becomes Env.ZERO, so an unset amount and an amount of zero read alike; Factor, Qty
		// and TotalAmt follow the same rule.
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public I_C_Cycle getC_Cycle() throws RuntimeException
    {
		// Resolves the stored cycle ID to its record through MTable, passing this record's
		// transaction name; the project, UOM, product and requisition line getters take the same
		// path.
		return (I_C_Cycle)MTable.get(getCtx(), I_C_Cycle.Table_Name)
			.getPO(getC_Cycle_ID(), get_TrxName());	}

	public void setC_Cycle_ID (int C_Cycle_ID)
	{
		// IDs below 1 clear the reference to null; every other reference setter in this class
		// applies the same rule.
		if (C_Cycle_ID < 1) 
			set_Value (COLUMNNAME_C_Cycle_ID, null);
		else 
			set_Value (COLUMNNAME_C_Cycle_ID, Integer.valueOf(C_Cycle_ID));
	}

	public int getC_Cycle_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Cycle_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_Project getC_Project() throws RuntimeException
    {
		return (I_C_Project)MTable.get(getCtx(), I_C_Project.Table_Name)
			.getPO(getC_Project_ID(), get_TrxName());	}

	public void setC_Project_ID (int C_Project_ID)
	{
		if (C_Project_ID < 1) 
			set_Value (COLUMNNAME_C_Project_ID, null);
		else 
			set_Value (COLUMNNAME_C_Project_ID, Integer.valueOf(C_Project_ID));
	}

	public int getC_Project_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Project_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_C_UOM getC_UOM() throws RuntimeException
    {
		return (I_C_UOM)MTable.get(getCtx(), I_C_UOM.Table_Name)
			.getPO(getC_UOM_ID(), get_TrxName());	}

	public void setC_UOM_ID (int C_UOM_ID)
	{
		if (C_UOM_ID < 1) 
			set_Value (COLUMNNAME_C_UOM_ID, null);
		else 
			set_Value (COLUMNNAME_C_UOM_ID, Integer.valueOf(C_UOM_ID));
	}

	public int getC_UOM_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_UOM_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setDateAcct (Timestamp DateAcct)
	{
		set_Value (COLUMNNAME_DateAcct, DateAcct);
	}

	public Timestamp getDateAcct () 
	{
		// An unset date returns null, with no default, unlike the numeric getters.
		return (Timestamp)get_Value(COLUMNNAME_DateAcct);
	}

	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	public String getDescription () 
	{
		return (String)get_Value(COLUMNNAME_Description);
	}

	public void setFactor (BigDecimal Factor)
	{
		set_Value (COLUMNNAME_Factor, Factor);
	}

	public BigDecimal getFactor () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Factor);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setIsSummary (boolean IsSummary)
	{
		set_Value (COLUMNNAME_IsSummary, Boolean.valueOf(IsSummary));
	}

	public boolean isSummary () 
	{
		// Accepts either a Boolean or the string Y; null or any other value, such as N, reads as
		// false.
		Object oo = get_Value(COLUMNNAME_IsSummary);
		if (oo != null) 
		{
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public I_M_Product getM_Product() throws RuntimeException
    {
		return (I_M_Product)MTable.get(getCtx(), I_M_Product.Table_Name)
			.getPO(getM_Product_ID(), get_TrxName());	}

	public void setM_Product_ID (int M_Product_ID)
	{
		if (M_Product_ID < 1) 
			set_Value (COLUMNNAME_M_Product_ID, null);
		else 
			set_Value (COLUMNNAME_M_Product_ID, Integer.valueOf(M_Product_ID));
	}

	public int getM_Product_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_Product_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_RequisitionLine getM_RequisitionLine() throws RuntimeException
    {
		return (I_M_RequisitionLine)MTable.get(getCtx(), I_M_RequisitionLine.Table_Name)
			.getPO(getM_RequisitionLine_ID(), get_TrxName());	}

	public void setM_RequisitionLine_ID (int M_RequisitionLine_ID)
	{
		if (M_RequisitionLine_ID < 1) 
			set_Value (COLUMNNAME_M_RequisitionLine_ID, null);
		else 
			set_Value (COLUMNNAME_M_RequisitionLine_ID, Integer.valueOf(M_RequisitionLine_ID));
	}

	public int getM_RequisitionLine_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_RequisitionLine_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setName (String Name)
	{
		set_Value (COLUMNNAME_Name, Name);
	}

	public String getName () 
	{
		return (String)get_Value(COLUMNNAME_Name);
	}

	public I_AJP_ProjectPlanning getparentprojectplanning() throws RuntimeException
    {
		// The parent link resolves into AJP_ProjectPlanning itself, so rows can be nested; the ID
		// comes from getparentprojectplanning_id, which gives 0 when no parent is set.
		return (I_AJP_ProjectPlanning)MTable.get(getCtx(), I_AJP_ProjectPlanning.Table_Name)
			.getPO(getparentprojectplanning_id(), get_TrxName());	}

	public void setparentprojectplanning_id (int parentprojectplanning_id)
	{
		// A value below 1 leaves the row without a parent, stored as null.
		if (parentprojectplanning_id < 1) 
			set_Value (COLUMNNAME_parentprojectplanning_id, null);
		else 
			set_Value (COLUMNNAME_parentprojectplanning_id, Integer.valueOf(parentprojectplanning_id));
	}

	public int getparentprojectplanning_id () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_parentprojectplanning_id);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setQty (BigDecimal Qty)
	{
		set_Value (COLUMNNAME_Qty, Qty);
	}

	public BigDecimal getQty () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Qty);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public void setTotalAmt (BigDecimal TotalAmt)
	{
		set_Value (COLUMNNAME_TotalAmt, TotalAmt);
	}

	public BigDecimal getTotalAmt () 
	{
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_TotalAmt);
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
		set_Value (COLUMNNAME_Value, Value);
	}

	public String getValue () 
	{
		return (String)get_Value(COLUMNNAME_Value);
	}

}
