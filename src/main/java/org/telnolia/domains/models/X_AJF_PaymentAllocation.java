/*
 * Generated persistence class for AJF_PaymentAllocation, which ties an amount to a payment and to
 * a referenced payment. Each accessor maps one column through PO's get_Value and set_Value by its
 * COLUMNNAME constant. IDs below 1 are stored as null and read back as 0. Both payment getters
 * resolve their rows through MTable as I_C_Payment in the record's own transaction.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_Payment;
import org.compiere.model.I_Persistent;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.Env;

/** Model for AJF_PaymentAllocation */
public class X_AJF_PaymentAllocation extends PO implements I_AJF_PaymentAllocation, I_Persistent 
{

	private static final long serialVersionUID = 20250530L;

    /** Standard Constructor */
    public X_AJF_PaymentAllocation (Properties ctx, int AJF_PaymentAllocation_ID, String trxName)
    {
      super (ctx, AJF_PaymentAllocation_ID, trxName);
    }

    /** Load Constructor */
    public X_AJF_PaymentAllocation (Properties ctx, ResultSet rs, String trxName)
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
      StringBuffer sb = new StringBuffer ("X_AJF_PaymentAllocation[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

    /** Set AJF_PaymentAllocation_ID.
		@param AJF_PaymentAllocation_ID AJF_PaymentAllocation_ID	  */
	@Override
	public void setAJF_PaymentAllocation_ID (int AJF_PaymentAllocation_ID)
	{
		// IDs below 1 clear the key, and set_ValueNoCheck skips the updatable-column check that
		// set_Value applies.
		if (AJF_PaymentAllocation_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJF_PaymentAllocation_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJF_PaymentAllocation_ID, Integer.valueOf(AJF_PaymentAllocation_ID));
	}

	/** Get AJF_PaymentAllocation_ID.
		@return AJF_PaymentAllocation_ID	  */
	@Override
	public int getAJF_PaymentAllocation_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_AJF_PaymentAllocation_ID);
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
		// A null amount reads as Env.ZERO, so this getter never returns null and sums over
		// allocations need no null handling.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	@Override
	public I_C_Payment getC_Payment() throws RuntimeException
    {
		return (I_C_Payment)MTable.get(getCtx(), I_C_Payment.Table_Name)
			.getPO(getC_Payment_ID(), get_TrxName());	}

	/** Set Payment.
		@param C_Payment_ID 
		Payment identifier
	  */
	@Override
	public void setC_Payment_ID (int C_Payment_ID)
	{
		// C_Payment_ID is written with set_ValueNoCheck, like the key, while Ref_Payment_ID goes
		// through set_Value. Keep this split in mind when editing either setter.
		if (C_Payment_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_C_Payment_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_C_Payment_ID, Integer.valueOf(C_Payment_ID));
	}

	/** Get Payment.
		@return Payment identifier
	  */
	@Override
	public int getC_Payment_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_Payment_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	@Override
	public I_C_Payment getRef_Payment() throws RuntimeException
    {
		// Works like getC_Payment but is keyed by Ref_Payment_ID. Both return I_C_Payment, so only
		// the getter called tells the two links apart.
		return (I_C_Payment)MTable.get(getCtx(), I_C_Payment.Table_Name)
			.getPO(getRef_Payment_ID(), get_TrxName());	}

	/** Set Referenced Payment.
		@param Ref_Payment_ID 
		Reference Payment
	  */
	@Override
	public void setRef_Payment_ID (int Ref_Payment_ID)
	{
		if (Ref_Payment_ID < 1) 
			set_Value (COLUMNNAME_Ref_Payment_ID, null);
		else 
			set_Value (COLUMNNAME_Ref_Payment_ID, Integer.valueOf(Ref_Payment_ID));
	}

	/** Get Referenced Payment.
		@return Reference Payment
	  */
	@Override
	public int getRef_Payment_ID () 
	{
		// An unset reference reads as 0, the same value setRef_Payment_ID clears for IDs below 1.
		Integer ii = (Integer)get_Value(COLUMNNAME_Ref_Payment_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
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
}
