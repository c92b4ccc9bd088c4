/*
 * Generated persistence class for the AJC_Designs table. Each getter and setter reads or writes
 * one column through PO's get_Value and set_Value, keyed by its COLUMNNAME constant. The
 * constructors either load a row by ID or take the current row of a ResultSet, and initPO fetches
 * column metadata for Table_ID. Getters treat nulls differently: integer and amount columns fall
 * back to 0 and Env.ZERO, while dates and text return null.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.compiere.model.I_Persistent;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.Env;

/** Model for AJC_Designs */
public class X_AJC_Designs extends PO implements I_AJC_Designs, I_Persistent 
{

	private static final long serialVersionUID = 20250730L;

    /** Standard Constructor */
    public X_AJC_Designs (Properties ctx, int AJC_Designs_ID, String trxName)
    {
      super (ctx, AJC_Designs_ID, trxName);
    }

    /** Load Constructor */
    public X_AJC_Designs (Properties ctx, ResultSet rs, String trxName)
    {
      super (ctx, rs, trxName);
    }

    /** AccessLevel */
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

    /** String representation */
    @Override
    public String toString()
    {
      // Prints only the class name and key, for example X_AJC_Designs[105].
      StringBuffer sb = new StringBuffer ("X_AJC_Designs[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

    /** Set AJC_Designs_ID.
		@param AJC_Designs_ID AJC_Designs_ID	  */
	@Override
	public void setAJC_Designs_ID (int AJC_Designs_ID)
	{
		// Any ID below 1 clears the key to null instead of storing 0 or a negative.
		// set_ValueNoCheck writes without the updatable-column check that set_Value applies.
		if (AJC_Designs_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJC_Designs_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJC_Designs_ID, Integer.valueOf(AJC_Designs_ID));
	}

	/** Get AJC_Designs_ID.
		@return AJC_Designs_ID	  */
	@Override
	public int getAJC_Designs_ID () 
	{
		// A null column reads as 0, the same value the setter clears for IDs below 1, so callers
		// test for 0 rather than null.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJC_Designs_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Set Amount.
		@param Amt 
		Amount
	  */
	@Override
	public void setAmt (BigDecimal Amt)
	{
		set_Value (COLUMNNAME_Amt, Amt);
	}

	/** Get Amount.
		@return Amount
	  */
	@Override
	public BigDecimal getAmt () 
	{
		// A missing amount reads as Env.ZERO, so callers can do BigDecimal arithmetic without null
		// checks.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	@Override
	public I_C_BPartner getC_BPartner() throws RuntimeException
    {
		// Resolves the partner through MTable with the record's context and transaction. Nothing
		// here caches the result, so each call asks MTable again, and a changed C_BPartner_ID
		// takes effect on the next call.
		return (I_C_BPartner)MTable.get(getCtx(), I_C_BPartner.Table_Name)
			.getPO(getC_BPartner_ID(), get_TrxName());	}

	/** Set Business Partner .
		@param C_BPartner_ID 
		Identifies a Business Partner
	  */
	@Override
	public void setC_BPartner_ID (int C_BPartner_ID)
	{
		// Unlike the key, the partner reference goes through set_Value, so normal column checks
		// apply. IDs below 1 clear it to null.
		if (C_BPartner_ID < 1) 
			set_Value (COLUMNNAME_C_BPartner_ID, null);
		else 
			set_Value (COLUMNNAME_C_BPartner_ID, Integer.valueOf(C_BPartner_ID));
	}

	/** Get Business Partner .
		@return Identifies a Business Partner
	  */
	@Override
	public int getC_BPartner_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_BPartner_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	/** Set Date.
		@param DateDoc 
		Date of the Document
	  */
	@Override
	public void setDateDoc (Timestamp DateDoc)
	{
		set_Value (COLUMNNAME_DateDoc, DateDoc);
	}

	/** Get Date.
		@return Date of the Document
	  */
	@Override
	public Timestamp getDateDoc () 
	{
		// There is no fallback here: an unset date returns null, so callers must check it before
		// comparing.
		return (Timestamp)get_Value(COLUMNNAME_DateDoc);
	}

	/** Set Description.
		@param Description 
		Optional short description of the record
	  */
	@Override
	public void setDescription (String Description)
	{
		set_Value (COLUMNNAME_Description, Description);
	}

	/** Get Description.
		@return Optional short description of the record
	  */
	@Override
	public String getDescription () 
	{
		return (String)get_Value(COLUMNNAME_Description);
	}

	/** Set Comment/Help.
		@param Help 
		Comment or Hint
	  */
	@Override
	public void setHelp (String Help)
	{
		set_Value (COLUMNNAME_Help, Help);
	}

	/** Get Comment/Help.
		@return Comment or Hint
	  */
	@Override
	public String getHelp () 
	{
		return (String)get_Value(COLUMNNAME_Help);
	}

	/** Set Name.
		@param Name 
		Alphanumeric identifier of the entity
	  */
	@Override
	public void setName (String Name)
	{
		set_Value (COLUMNNAME_Name, Name);
	}

	/** Get Name.
		@return Alphanumeric identifier of the entity
	  */
	@Override
	public String getName () 
	{
		return (String)get_Value(COLUMNNAME_Name);
	}

	/** Set Note.
		@param Note 
		Optional additional user defined information
	  */
	@Override
	public void setNote (String Note)
	{
		set_Value (COLUMNNAME_Note, Note);
	}

	/** Get Note.
		@return Optional additional user defined information
	  */
	@Override
	public String getNote () 
	{
		return (String)get_Value(COLUMNNAME_Note);
	}

	/** Set UUID.
		@param UUID UUID	  */
	@Override
	public void setUUID (String UUID)
	{
		set_Value (COLUMNNAME_UUID, UUID);
	}

	/** Get UUID.
		@return UUID	  */
	@Override
	public String getUUID () 
	{
		return (String)get_Value(COLUMNNAME_UUID);
	}

	/** Set Search Key.
		@param Value 
		Search key for the record in the format required - must be unique
	  */
	@Override
	public void setValue (String Value)
	{
		// Stored exactly as passed, and this class neither trims it nor checks whether it is
		// unique.
		set_Value (COLUMNNAME_Value, Value);
	}

	/** Get Search Key.
		@return Search key for the record in the format required - must be unique
	  */
	@Override
	public String getValue () 
	{
		return (String)get_Value(COLUMNNAME_Value);
	}
}
