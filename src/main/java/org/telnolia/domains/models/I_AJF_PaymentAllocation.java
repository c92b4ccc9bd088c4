/*
 * Declares the columns and accessors of AJF_PaymentAllocation, a row that ties an amount to two
 * payments. C_Payment_ID and Ref_Payment_ID both reference C_Payment, and each has a getter that
 * returns the payment model.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_Payment;
import org.compiere.model.MTable;
import org.compiere.util.KeyNamePair;

/** Generated Interface for AJF_PaymentAllocation
 */
public interface I_AJF_PaymentAllocation 
{

    /** TableName=AJF_PaymentAllocation */
    public static final String Table_Name = "AJF_PaymentAllocation";

    /** AD_Table_ID resolved from the table name */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /** Column name AJF_PaymentAllocation_ID */
    public static final String COLUMNNAME_AJF_PaymentAllocation_ID = "AJF_PaymentAllocation_ID";

    /** Column name Amt */
    public static final String COLUMNNAME_Amt = "Amt";

    /** Column name C_Payment_ID */
    public static final String COLUMNNAME_C_Payment_ID = "C_Payment_ID";

    /** Column name Ref_Payment_ID */
    public static final String COLUMNNAME_Ref_Payment_ID = "Ref_Payment_ID";

    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";

	public void setAJF_PaymentAllocation_ID(int AJF_PaymentAllocation_ID);

	public int getAJF_PaymentAllocation_ID();

	public void setAmt(BigDecimal Amt);

	public BigDecimal getAmt();

	/**
	 * The payment that C_Payment_ID points to.
	 */
	public I_C_Payment getC_Payment() throws RuntimeException;

	public void setC_Payment_ID(int C_Payment_ID);

	public int getC_Payment_ID();

	/**
	 * The second payment, referenced through Ref_Payment_ID into the same C_Payment table.
	 */
	public I_C_Payment getRef_Payment() throws RuntimeException;

	public void setRef_Payment_ID(int Ref_Payment_ID);

	public int getRef_Payment_ID();

	public void setUUID(String UUID);

	public String getUUID();

}
