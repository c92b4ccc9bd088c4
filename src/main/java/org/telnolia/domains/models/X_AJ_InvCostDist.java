/*
 * Persists one AJ_InvCostDist row through the ADempiere PO base. The row holds an amount and a
 * quantity plus references to an accounting schema, cost element, cost type, inventory document
 * and line, product and attribute set instance. Each reference has an int ID accessor pair and a
 * getter that loads the referenced record through MTable, in this object's context and
 * transaction. Table_Name, Table_ID, accessLevel and the COLUMNNAME_ constants are not declared in
 * this class and resolve through its supertypes, which include I_AJ_InvCostDist. ID getters map
 * null to 0, and the Amt and Qty getters map null to zero.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.core.domains.models.I_C_AcctSchema;
import org.adempiere.core.domains.models.I_M_AttributeSetInstance;
import org.adempiere.core.domains.models.I_M_CostElement;
import org.adempiere.core.domains.models.I_M_CostType;
import org.adempiere.core.domains.models.I_M_Inventory;
import org.adempiere.core.domains.models.I_M_InventoryLine;
import org.adempiere.core.domains.models.I_M_Product;
import org.compiere.model.I_Persistent;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.POInfo;
import org.compiere.util.Env;

/** Generated Model for AJ_InvCostDist
 */
public class X_AJ_InvCostDist extends PO implements I_AJ_InvCostDist, I_Persistent 
{

	private static final long serialVersionUID = 20261218L;

    /** Standard Constructor */
    public X_AJ_InvCostDist (Properties ctx, int AJ_InvCostDist_ID, String trxName)
    {
      // An ID of 0 starts a new record by ADempiere convention; a positive ID loads that row in
      // trxName.
      super (ctx, AJ_InvCostDist_ID, trxName);
    }

    /** Load Constructor */
    public X_AJ_InvCostDist (Properties ctx, ResultSet rs, String trxName)
    {
      // Reads the fields from the current row of rs; the caller positions and closes the cursor.
      super (ctx, rs, trxName);
    }

    /** AccessLevel
      * @return access level
      */
    protected int get_AccessLevel()
    {
      // accessLevel is inherited, not declared here, and is returned as an int.
      return accessLevel.intValue();
    }

    /** Load Meta Data */
    protected POInfo initPO (Properties ctx)
    {
      // Metadata is looked up by the inherited Table_ID in this object's transaction.
      POInfo poi = POInfo.getPOInfo (ctx, Table_ID, get_TrxName());
      return poi;
    }

    public String toString()
    {
      // Prints only the record ID, e.g. X_AJ_InvCostDist[57].
      StringBuffer sb = new StringBuffer ("X_AJ_InvCostDist[")
        .append(get_ID()).append("]");
      return sb.toString();
    }

	public void setAJ_InvCostDist_ID (int AJ_InvCostDist_ID)
	{
		// The key bypasses the updatable-column check through set_ValueNoCheck; IDs below 1 clear
		// it to null.
		if (AJ_InvCostDist_ID < 1) 
			set_ValueNoCheck (COLUMNNAME_AJ_InvCostDist_ID, null);
		else 
			set_ValueNoCheck (COLUMNNAME_AJ_InvCostDist_ID, Integer.valueOf(AJ_InvCostDist_ID));
	}

	public int getAJ_InvCostDist_ID () 
	{
		// A null key reads as 0.
		Integer ii = (Integer)get_Value(COLUMNNAME_AJ_InvCostDist_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public void setAmt (BigDecimal Amt)
	{
		// Stored as passed, null included; nothing is rounded or rescaled.
		set_Value (COLUMNNAME_Amt, Amt);
	}

	public BigDecimal getAmt () 
	{
		// Null reads as Env.ZERO, so a missing amount and a zero amount look the same.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Amt);
		if (bd == null)
			 return Env.ZERO;
		return bd;
	}

	public I_C_AcctSchema getC_AcctSchema() throws RuntimeException
    {
		// Resolves the MTable for the schema table by its name and asks it for the PO with the
		// stored ID in this object's transaction. Nothing is cached, so every call repeats the
		// lookup, and an unset ID is passed as 0.
		return (I_C_AcctSchema)MTable.get(getCtx(), I_C_AcctSchema.Table_Name)
			.getPO(getC_AcctSchema_ID(), get_TrxName());	}

	public void setC_AcctSchema_ID (int C_AcctSchema_ID)
	{
		// 0 or a negative schema ID stores null; the getter then reads 0.
		if (C_AcctSchema_ID < 1) 
			set_Value (COLUMNNAME_C_AcctSchema_ID, null);
		else 
			set_Value (COLUMNNAME_C_AcctSchema_ID, Integer.valueOf(C_AcctSchema_ID));
	}

	public int getC_AcctSchema_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_C_AcctSchema_ID);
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
		// Returns null when no description is set, unlike the numeric getters.
		return (String)get_Value(COLUMNNAME_Description);
	}

	public I_M_AttributeSetInstance getM_AttributeSetInstance() throws RuntimeException
    {
		// Same lookup pattern as getC_AcctSchema, keyed by the attribute set instance ID.
		return (I_M_AttributeSetInstance)MTable.get(getCtx(), I_M_AttributeSetInstance.Table_Name)
			.getPO(getM_AttributeSetInstance_ID(), get_TrxName());	}

	public void setM_AttributeSetInstance_ID (int M_AttributeSetInstance_ID)
	{
		// An attribute set instance ID of 0 stores null, so the getter reads 0 again.
		if (M_AttributeSetInstance_ID < 1) 
			set_Value (COLUMNNAME_M_AttributeSetInstance_ID, null);
		else 
			set_Value (COLUMNNAME_M_AttributeSetInstance_ID, Integer.valueOf(M_AttributeSetInstance_ID));
	}

	public int getM_AttributeSetInstance_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_AttributeSetInstance_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_CostElement getM_CostElement() throws RuntimeException
    {
		// Loads the cost element by its stored ID each time it is called.
		return (I_M_CostElement)MTable.get(getCtx(), I_M_CostElement.Table_Name)
			.getPO(getM_CostElement_ID(), get_TrxName());	}

	public void setM_CostElement_ID (int M_CostElement_ID)
	{
		if (M_CostElement_ID < 1) 
			set_Value (COLUMNNAME_M_CostElement_ID, null);
		else 
			set_Value (COLUMNNAME_M_CostElement_ID, Integer.valueOf(M_CostElement_ID));
	}

	public int getM_CostElement_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_CostElement_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_CostType getM_CostType() throws RuntimeException
    {
		return (I_M_CostType)MTable.get(getCtx(), I_M_CostType.Table_Name)
			.getPO(getM_CostType_ID(), get_TrxName());	}

	public void setM_CostType_ID (int M_CostType_ID)
	{
		if (M_CostType_ID < 1) 
			set_Value (COLUMNNAME_M_CostType_ID, null);
		else 
			set_Value (COLUMNNAME_M_CostType_ID, Integer.valueOf(M_CostType_ID));
	}

	public int getM_CostType_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_CostType_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_Inventory getM_Inventory() throws RuntimeException
    {
		// Loads the inventory document in this object's transaction, so uncommitted changes in
		// that transaction are visible.
		return (I_M_Inventory)MTable.get(getCtx(), I_M_Inventory.Table_Name)
			.getPO(getM_Inventory_ID(), get_TrxName());	}

	public void setM_Inventory_ID (int M_Inventory_ID)
	{
		if (M_Inventory_ID < 1) 
			set_Value (COLUMNNAME_M_Inventory_ID, null);
		else 
			set_Value (COLUMNNAME_M_Inventory_ID, Integer.valueOf(M_Inventory_ID));
	}

	public int getM_Inventory_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_Inventory_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_InventoryLine getM_InventoryLine() throws RuntimeException
    {
		// Loads the inventory line by the stored ID; there is no check that it belongs to the
		// referenced inventory document.
		return (I_M_InventoryLine)MTable.get(getCtx(), I_M_InventoryLine.Table_Name)
			.getPO(getM_InventoryLine_ID(), get_TrxName());	}

	public void setM_InventoryLine_ID (int M_InventoryLine_ID)
	{
		if (M_InventoryLine_ID < 1) 
			set_Value (COLUMNNAME_M_InventoryLine_ID, null);
		else 
			set_Value (COLUMNNAME_M_InventoryLine_ID, Integer.valueOf(M_InventoryLine_ID));
	}

	public int getM_InventoryLine_ID () 
	{
		Integer ii = (Integer)get_Value(COLUMNNAME_M_InventoryLine_ID);
		if (ii == null)
			 return 0;
		return ii.intValue();
	}

	public I_M_Product getM_Product() throws RuntimeException
    {
		// Loads the product fresh on each call; callers that need it often should keep the result.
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

	public void setProcessed (boolean Processed)
	{
		// Stored as a Boolean object.
		set_Value (COLUMNNAME_Processed, Boolean.valueOf(Processed));
	}

	public boolean isProcessed () 
	{
		// Boolean values are used as they are, and a string counts as true only when it is "Y";
		// null and other types give false.
		Object oo = get_Value(COLUMNNAME_Processed);
		if (oo != null) 
		{
			 if (oo instanceof Boolean) 
				 return ((Boolean)oo).booleanValue(); 
			return "Y".equals(oo);
		}
		return false;
	}

	public void setQty (BigDecimal Qty)
	{
		set_Value (COLUMNNAME_Qty, Qty);
	}

	public BigDecimal getQty () 
	{
		// A missing quantity reads as Env.ZERO rather than null.
		BigDecimal bd = (BigDecimal)get_Value(COLUMNNAME_Qty);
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
		// Returns null when no UUID is set.
		return (String)get_Value(COLUMNNAME_UUID);
	}

}
