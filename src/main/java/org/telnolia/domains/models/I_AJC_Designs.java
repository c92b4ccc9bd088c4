/*
 * Declares the column names and accessor contract of the AJC_Designs table: a record with a code,
 * a name, free texts, a document date, an amount and a link to a business partner. Table_ID is
 * resolved by name when the interface is first loaded, and the value is then fixed.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_BPartner;
import org.compiere.model.MTable;
import org.compiere.util.KeyNamePair;

/** Generated Interface for AJC_Designs
 */
public interface I_AJC_Designs 
{

    /** TableName=AJC_Designs */
    public static final String Table_Name = "AJC_Designs";

    /** AD_Table_ID resolved from the table name */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Pairs the resolved table id with the table name.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    /** AccessLevel = 3 */
    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /** Column name AJC_Designs_ID */
    public static final String COLUMNNAME_AJC_Designs_ID = "AJC_Designs_ID";

    /** Column name Amt */
    public static final String COLUMNNAME_Amt = "Amt";

    /** Column name C_BPartner_ID */
    public static final String COLUMNNAME_C_BPartner_ID = "C_BPartner_ID";

    /** Column name DateDoc */
    public static final String COLUMNNAME_DateDoc = "DateDoc";

    /** Column name Description */
    public static final String COLUMNNAME_Description = "Description";

    /** Column name Help */
    public static final String COLUMNNAME_Help = "Help";

    /** Column name Name */
    public static final String COLUMNNAME_Name = "Name";

    /** Column name Note */
    public static final String COLUMNNAME_Note = "Note";

    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";

    /** Column name Value */
    public static final String COLUMNNAME_Value = "Value";

	public void setAJC_Designs_ID(int AJC_Designs_ID);

	public int getAJC_Designs_ID();

	public void setAmt(BigDecimal Amt);

	public BigDecimal getAmt();

	/**
	 * Returns the business partner record that C_BPartner_ID points to.
	 */
	public I_C_BPartner getC_BPartner() throws RuntimeException;

	public void setC_BPartner_ID(int C_BPartner_ID);

	public int getC_BPartner_ID();

	public void setDateDoc(Timestamp DateDoc);

	public Timestamp getDateDoc();

	public void setDescription(String Description);

	public String getDescription();

	public void setHelp(String Help);

	public String getHelp();

	public void setName(String Name);

	public String getName();

	public void setNote(String Note);

	public String getNote();

	/**
	 * UUID is a plain string column with no format imposed by this interface.
	 */
	public void setUUID(String UUID);

	public String getUUID();

	public void setValue(String Value);

	public String getValue();

}
