/*
 * Typed accessors for one M_ProductionBatchHeader row, whose column values the PO base class
 * holds: setters write through set_Value, or set_ValueNoCheck for the key, and getters read back
 * with get_Value and a cast. A key below 1 is stored as null and reads back as 0, while the string
 * and date getters return null when unset.
 */
package org.compiere.model;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

/** Generated Model for M_ProductionBatchHeader
 */
public class X_M_ProductionBatchHeader extends PO implements I_M_ProductionBatchHeader, I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** Standard Constructor */
    public X_M_ProductionBatchHeader (Properties ctx, int M_ProductionBatchHeader_ID, String trxName)
    {
      // Passes the context, key and transaction to PO, which holds the column values the accessors
      // share.
      super (ctx, M_ProductionBatchHeader_ID, trxName);
    }

    /** Load Constructor */
    public X_M_ProductionBatchHeader (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return 6 - System - Client 
      */
    protected int get_AccessLevel()
    {
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      // For key 7 this yields X_M_ProductionBatchHeader[7].
      StringBuffer sb = new StringBuffer ("X_M_ProductionBatchHeader[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAJ_Button (String AJ_Button)
	{
		// Both button columns hold plain strings, stored and returned as given, with null when
		// unset.
		set_Value (COLUMNNAME_AJ_Button, AJ_Button);
	}

	public String getAJ_Button () 
	{
		return (String)get_Value(COLUMNNAME_AJ_Button);
	}

	public void setAJ_Button2 (String AJ_Button2)
	{
		set_Value (COLUMNNAME_AJ_Button2, AJ_Button2);
	}

	public String getAJ_Button2 () 
	{
		return (String)get_Value(COLUMNNAME_AJ_Button2);
	}

	public void setDateTrx (Timestamp DateTrx)
	{
		set_Value (COLUMNNAME_DateTrx, DateTrx);
	}

	public Timestamp getDateTrx () 
	{
		// An unset DateTrx returns null, with no default date.
		return (Timestamp)get_Value(COLUMNNAME_DateTrx);
	}

	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	public String getDescription () 
	{
		return (String)get_Value(COLUMNNAME_Description);
	}

	public void setM_ProductionBatchHeader_ID (int M_ProductionBatchHeader_ID)
	{
		// Keys below 1, such as 0, are stored as null, and getM_ProductionBatchHeader_ID then
		// returns 0.
		if (M_ProductionBatchHeader_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_M_ProductionBatchHeader_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_M_ProductionBatchHeader_ID, Integer.valueOf(M_ProductionBatchHeader_ID));
	}

	public int getM_ProductionBatchHeader_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_ProductionBatchHeader_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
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
