/*
 * Declares the column-name constants and accessors for the AJ_InvCostDist table. A row carries an
 * amount and a quantity tied to a physical inventory and one of its lines. It also links a product
 * with its attribute set instance, an accounting schema, a cost type and a cost element, and holds
 * a Processed flag. Reference getters such as getM_Product return the related core model
 * interfaces, while the ID setters and getters work on the stored keys. Constants are interleaved
 * with the accessors but all name columns of the same table.
 */
package org.telnolia.domains.models;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.adempiere.core.domains.models.I_C_AcctSchema;
import org.adempiere.core.domains.models.I_M_AttributeSetInstance;
import org.adempiere.core.domains.models.I_M_CostElement;
import org.adempiere.core.domains.models.I_M_CostType;
import org.adempiere.core.domains.models.I_M_Inventory;
import org.adempiere.core.domains.models.I_M_InventoryLine;
import org.adempiere.core.domains.models.I_M_Product;
import org.compiere.model.MTable;
import org.compiere.util.KeyNamePair;

/**
 * Interface para el modelo de la tabla AJ_InvCostDist
 */
public interface I_AJ_InvCostDist {
    /**
     * Table name used to resolve Table_ID and to build the Model pair.
     */
    public static final String Table_Name = "AJ_InvCostDist";
    /**
     * Looked up by name through MTable when the interface is initialised.
     */
    public static final int Table_ID = MTable.getTable_ID(Table_Name);

    /**
     * Pairs the table ID with its name for callers that need both.
     */
    KeyNamePair Model = new KeyNamePair(Table_ID, Table_Name);

    BigDecimal accessLevel = BigDecimal.valueOf(3);

    /**
     * Only these three column constants sit at the top; the rest follow the accessors they name,
     * which has no effect on use.
     */
    public static final String COLUMNNAME_AD_Client_ID = "AD_Client_ID";
    public static final String COLUMNNAME_AD_Org_ID = "AD_Org_ID";
    public static final String COLUMNNAME_AJ_InvCostDist_ID = "AJ_InvCostDist_ID";

    /**
     * The client has only a getter, while the organisation and the key can be set.
     */
    public int getAD_Client_ID();

    public void setAD_Org_ID(int AD_Org_ID);

    public int getAD_Org_ID();

    /**
     * Primary key of the row; together with Table_ID it identifies the record.
     */
    public void setAJ_InvCostDist_ID(int AJ_InvCostDist_ID);

    public int getAJ_InvCostDist_ID();

    /** Set Importe.
     * Amount
     */
    public void setAmt(BigDecimal Amt);

    /**
     * Get counterpart of setAmt; amounts and quantities are BigDecimal, so no binary rounding
     * enters the stored values.
     */
    public BigDecimal getAmt();

    public static final String COLUMNNAME_Amt = "Amt";

    /**
     * Returns the accounting schema named by C_AcctSchema_ID; declared with throws
     * RuntimeException, so callers face no checked exception.
     */
    public I_C_AcctSchema getC_AcctSchema() throws RuntimeException;

    /** Set Accounting Schema.
     * Rules for accounting
     */
    public void setC_AcctSchema_ID(int C_AcctSchema_ID);

    /** Get Accounting Schema.
     * Rules for accounting
     */
    public int getC_AcctSchema_ID();

    /** Column name C_AcctSchema_ID */
    public static final String COLUMNNAME_C_AcctSchema_ID = "C_AcctSchema_ID";

    /**
     * Creation audit fields are read-only here; no setters are declared for them.
     */
    public Timestamp getCreated();

    /** Column name Created */
    public static final String COLUMNNAME_Created = "Created";

    public int getCreatedBy();

    /** Column name CreatedBy */
    public static final String COLUMNNAME_CreatedBy = "CreatedBy";

    /** Set Description.
     * Optional short description of the record
     */
    public void setDescription(String Description);

    /** Get Description.
     * Optional short description of the record
     */
    public String getDescription();

    /** Column name Description */
    public static final String COLUMNNAME_Description = "Description";

    /** Set Active.
     * The record is active in the system
     */
    public void setIsActive(boolean IsActive);

    /** Get Active.
     * The record is active in the system
     */
    public boolean isActive();

    /** Column name IsActive */
    public static final String COLUMNNAME_IsActive = "IsActive";

    /**
     * Returns the attribute set instance named by M_AttributeSetInstance_ID, using the same
     * unchecked-exception declaration as the other reference getters.
     */
    public I_M_AttributeSetInstance getM_AttributeSetInstance() throws RuntimeException;

    /** Set Attribute Set Instance.
     * Product Attribute Set Instance
     */
    public void setM_AttributeSetInstance_ID(int M_AttributeSetInstance_ID);

    /** Get Attribute Set Instance.
     * Product Attribute Set Instance
     */
    public int getM_AttributeSetInstance_ID();

    /** Column name M_AttributeSetInstance_ID */
    public static final String COLUMNNAME_M_AttributeSetInstance_ID = "M_AttributeSetInstance_ID";

    /**
     * Returns the cost element named by M_CostElement_ID.
     */
    public I_M_CostElement getM_CostElement() throws RuntimeException;

    /** Set Cost Element.
     * Product Cost Element
     */
    public void setM_CostElement_ID(int M_CostElement_ID);

    /** Get Cost Element.
     * Product Cost Element
     */
    public int getM_CostElement_ID();

    /** Column name M_CostElement_ID */
    public static final String COLUMNNAME_M_CostElement_ID = "M_CostElement_ID";

    /**
     * Returns the cost type named by M_CostType_ID.
     */
    public I_M_CostType getM_CostType() throws RuntimeException;

    /** Set Cost Type.
     * Type of Cost (e.g. Current, Plan, Future)
     */
    public void setM_CostType_ID(int M_CostType_ID);

    /** Get Cost Type.
     * Type of Cost (e.g. Current, Plan, Future)
     */
    public int getM_CostType_ID();

    /** Column name M_CostType_ID */
    public static final String COLUMNNAME_M_CostType_ID = "M_CostType_ID";

    /**
     * Returns the inventory header; the row also stores the inventory line key, so it can be
     * selected by either.
     */
    public I_M_Inventory getM_Inventory() throws RuntimeException;

    /** Set Inventory.
     * Parameters for a Physical Inventory
     */
    public void setM_Inventory_ID(int M_Inventory_ID);

    /** Get Inventory.
     * Parameters for a Physical Inventory
     */
    public int getM_Inventory_ID();

    /** Column name M_Inventory_ID */
    public static final String COLUMNNAME_M_Inventory_ID = "M_Inventory_ID";

    /**
     * Returns the inventory line named by M_InventoryLine_ID.
     */
    public I_M_InventoryLine getM_InventoryLine() throws RuntimeException;

    /** Set Inventory Line.
     * Unique line in an Inventory document
     */
    public void setM_InventoryLine_ID(int M_InventoryLine_ID);

    /** Get Inventory Line.
     * Unique line in an Inventory document
     */
    public int getM_InventoryLine_ID();

    /** Column name M_InventoryLine_ID */
    public static final String COLUMNNAME_M_InventoryLine_ID = "M_InventoryLine_ID";

    /**
     * Returns the product named by M_Product_ID.
     */
    public I_M_Product getM_Product() throws RuntimeException;

    /** Set Product.
     * Product, Service, Item
     */
    public void setM_Product_ID(int M_Product_ID);

    /** Get Product.
     * Product, Service, Item
     */
    public int getM_Product_ID();

    /** Column name M_Product_ID */
    public static final String COLUMNNAME_M_Product_ID = "M_Product_ID";

    /** Set Processed.
     * The document has been processed
     */
    public void setProcessed(boolean Processed);

    /** Get Processed.
     * The document has been processed
     */
    public boolean isProcessed();

    /** Column name Processed */
    public static final String COLUMNNAME_Processed = "Processed";

    /** Set Quantity.
     * Quantity
     */
    public void setQty(BigDecimal Qty);

    /** Get Quantity.
     * Quantity
     */
    public BigDecimal getQty();

    /** Column name Qty */
    public static final String COLUMNNAME_Qty = "Qty";

    /**
     * Update audit fields are read-only, like Created and CreatedBy.
     */
    public Timestamp getUpdated();

    /** Column name Updated */
    public static final String COLUMNNAME_Updated = "Updated";

    public int getUpdatedBy();

    /** Column name UpdatedBy */
    public static final String COLUMNNAME_UpdatedBy = "UpdatedBy";

    /** Set UUID */
    public void setUUID(String UUID);

    /** Get UUID */
    public String getUUID();

    /** Column name UUID */
    public static final String COLUMNNAME_UUID = "UUID";
}
