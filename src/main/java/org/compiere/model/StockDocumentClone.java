/*
 * Helps copy inventory documents (shipments, movements, physical inventories and productions) by
 * handling their lines. For a new parent it creates an empty line, names the columns to copy for
 * each line table, and then resets the copied line's identity, links and processing state so it
 * belongs to the new parent. validate rejects copies across client or organization and source
 * documents tied to batches or distribution orders. inventoryBookQuantities works out each source
 * inventory line's stock as of the new inventory's date. Any unsupported parent and table pair
 * throws IllegalArgumentException.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;

/** Validated creation rules for the cloned inventory documents. */
final class StockDocumentClone {

    private StockDocumentClone() {}

    /**
     * Shipment and production lines are built from the parent. The other line types are new
     * records with ID 0 in the parent's transaction, and finishLine sets their parent link.
     */
    static PO newLine(PO parent, String table) {
        if (parent instanceof MInOut && "M_InOutLine".equals(table))
            return new MInOutLine((MInOut) parent);
        if (parent instanceof MMovement && "M_MovementLine".equals(table))
            return new MMovementLine(parent.getCtx(), 0, parent.get_TrxName());
        if (parent instanceof MInventory && "M_InventoryLine".equals(table))
            return new MInventoryLine(parent.getCtx(), 0, parent.get_TrxName());
        if (parent instanceof MProduction && "M_ProductionLine".equals(table))
            return new MProductionLine((MProduction) parent);
        if (parent instanceof MProduction && "M_ProductionPlan".equals(table))
            return new MProductionPlan(parent.getCtx(), 0, parent.get_TrxName());
        throw new IllegalArgumentException("Unsupported clone line " + table);
    }

    /**
     * Returns column names separated by single spaces, one list for each supported line table.
     */
    static String lineFields(String table) {
        if ("M_InOutLine".equals(table))
            return "Line M_Product_ID M_Locator_ID C_OrderLine_ID C_UOM_ID QtyEntered "
                + "MovementQty Description IsDescription C_Charge_ID C_Project_ID "
                + "C_ProjectPhase_ID C_ProjectTask_ID C_Activity_ID C_Campaign_ID "
                + "AD_OrgTrx_ID User1_ID User2_ID User3_ID User4_ID";
        if ("M_InventoryLine".equals(table))
            return "Line M_Locator_ID M_Product_ID M_AttributeSetInstance_ID QtyBook "
                + "QtyCount QtyCountEntered QtyInternalUse QtyInternalUseEntered "
                + "C_UOM_ID C_Charge_ID Description InventoryType C_Project_ID "
                + "C_ProjectPhase_ID C_ProjectTask_ID C_Activity_ID C_Campaign_ID "
                + "AD_OrgTrx_ID User1_ID User2_ID User3_ID User4_ID";
        if ("M_MovementLine".equals(table))
            return "Line M_Product_ID M_Locator_ID M_LocatorTo_ID MovementQty Description "
                + "M_AttributeSetInstance_ID M_AttributeSetInstanceTo_ID C_Project_ID "
                + "C_ProjectPhase_ID C_ProjectTask_ID C_Activity_ID C_Campaign_ID "
                + "AD_OrgTrx_ID User1_ID User2_ID User3_ID User4_ID";
        if ("M_ProductionPlan".equals(table))
            return "Line M_Product_ID ProductionQty M_Locator_ID Description";
        if ("M_ProductionLine".equals(table))
            return "Line M_Product_ID M_Locator_ID MovementQty PlannedQty QtyUsed "
                + "IsEndProduct Description AJ_BOMLine_ID C_Project_ID C_ProjectPhase_ID "
                + "C_ProjectTask_ID C_Activity_ID C_Campaign_ID AD_OrgTrx_ID User1_ID "
                + "User2_ID User3_ID User4_ID";
        throw new IllegalArgumentException("Unsupported clone line " + table);
    }

    /**
     * Expects the target's values to be copied already, so every reset here overrides a copied
     * value. Shipment lines lose their links to the order, RMA, referenced line and attribute set
     * instance, and their picked, confirmed, scrapped and target quantities are set to zero.
     */
    static void finishLine(PO parent, PO document, PO target) {
        if (parent instanceof MInOut && target instanceof MInOutLine) {
            MInOut shipment = (MInOut) parent;
            MInOutLine line = (MInOutLine) target;
            line.setM_InOut_ID(shipment.getM_InOut_ID());
            line.set_ValueNoCheck("M_InOutLine_ID", 0);
            line.setC_OrderLine_ID(0);
            line.setM_RMALine_ID(0);
            line.setRef_InOutLine_ID(0);
            line.setM_AttributeSetInstance_ID(0);
            line.setIsInvoiced(false);
            line.setConfirmedQty(BigDecimal.ZERO);
            line.setPickedQty(BigDecimal.ZERO);
            line.setScrappedQty(BigDecimal.ZERO);
            line.setTargetQty(BigDecimal.ZERO);
            line.setProcessed(false);
        } else if (parent instanceof MInventory && target instanceof MInventoryLine) {
            MInventoryLine line = (MInventoryLine) target;
            line.setM_Inventory_ID(parent.get_ID());
            line.set_ValueNoCheck("M_InventoryLine_ID", 0);
            line.setReversalLine_ID(0);
            line.setProcessed(false);
        } else if (parent instanceof MMovement && target instanceof MMovementLine) {
            for (String cleared : new String[]{"DD_OrderLine_ID",
                "WM_InOutBoundLine_ID", "M_Production_ID"}) {
                // These columns are checked on the document passed in, and only when that table
                // has the column. A line tied to another process stops the clone.
                if (document.get_ColumnIndex(cleared) >= 0
                    && document.get_ValueAsInt(cleared) > 0)
                    throw new AdempiereException(
                        "Seleccione un movimiento de inventario independiente.");
            }
            ((MMovementLine) target).setM_Movement_ID(parent.get_ID());
        } else if (parent instanceof MProduction && target instanceof MProductionPlan) {
            MProductionPlan line = (MProductionPlan) target;
            line.set_ValueOfColumn("M_Production_ID", parent.get_ID());
            line.set_ValueNoCheck("M_ProductionPlan_ID", 0);
            line.set_ValueOfColumn("Processed", Boolean.FALSE);
        } else if (parent instanceof MProduction && target instanceof MProductionLine) {
            MProductionLine line = (MProductionLine) target;
            line.setM_Production_ID(parent.get_ID());
            line.set_ValueNoCheck("M_ProductionLine_ID", 0);
            line.set_ValueOfColumn("ReversalLine_ID", 0);
            // Only cleared where the table has this column.
            if (line.get_ColumnIndex("AJ_SubProduction_ID") >= 0)
                line.set_ValueNoCheck("AJ_SubProduction_ID", null);
            line.set_ValueOfColumn("QtyReserved", BigDecimal.ZERO);
            line.setM_AttributeSetInstance_ID(0);
            line.setProcessed(false);
        } else {
            throw new IllegalArgumentException(
                "Unsupported clone line type " + target.get_TableName());
        }
    }

    static Map<Integer, BigDecimal> inventoryBookQuantities(PO source, MInventory target) {
        // Include every transaction up to the end of the new inventory's local movement date.
        Timestamp cutoff = Timestamp.valueOf(target.getMovementDate().toLocalDateTime()
            .toLocalDate().plusDays(1).atStartOfDay());
        // The LEFT JOIN with COALESCE gives 0 for lines with no matching transactions. A line
        // without an attribute set instance counts transactions for every instance. Results are
        // keyed by the source inventory's line IDs.
        String sql = "SELECT l.M_InventoryLine_ID,COALESCE(SUM(t.MovementQty),0)"
            + " FROM adempiere.M_InventoryLine l LEFT JOIN adempiere.M_Transaction t"
            + " ON t.AD_Client_ID=l.AD_Client_ID AND t.AD_Org_ID=l.AD_Org_ID"
            + " AND t.M_Product_ID=l.M_Product_ID AND t.M_Locator_ID=l.M_Locator_ID"
            + " AND t.MovementDate<? AND (COALESCE(l.M_AttributeSetInstance_ID,0)=0"
            + " OR t.M_AttributeSetInstance_ID=l.M_AttributeSetInstance_ID)"
            + " WHERE l.M_Inventory_ID=? AND l.AD_Client_ID=? GROUP BY l.M_InventoryLine_ID";
        Map<Integer, BigDecimal> result = new HashMap<>();
        // Runs in the target's transaction, so it sees data that transaction has not yet
        // committed.
        try (PreparedStatement ps = DB.prepareStatement(sql, target.get_TrxName())) {
            ps.setTimestamp(1, cutoff);
            ps.setInt(2, source.get_ID());
            ps.setInt(3, source.getAD_Client_ID());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(rs.getInt(1), rs.getBigDecimal(2));
            }
        } catch (SQLException ex) {
            throw new AdempiereException(
                "No se pudo consultar la existencia a la fecha del nuevo inventario.", ex);
        }
        return result;
    }

    /**
     * Requires the same client and organization on both sides. A production is rejected only when
     * both source and target are productions and the source has a batch.
     */
    static void validate(PO source, PO target) {
        if (source == null || target == null)
            throw new IllegalArgumentException("Clone source and target are required");
        if (source.getAD_Client_ID() != target.getAD_Client_ID())
            throw new IllegalArgumentException("Clone cannot cross clients");
        if (source.getAD_Org_ID() != target.getAD_Org_ID())
            throw new IllegalArgumentException("Clone cannot cross organizations");
        if (source instanceof MProduction && target instanceof MProduction) {
            MProduction batch = (MProduction) source;
            if (batch.getM_ProductionBatch_ID() > 0)
                throw new IllegalArgumentException("Production linked to a batch cannot be cloned as an independent document");
        }
        // Because && binds tighter than ||, a movement is rejected if it has a distribution order,
        // or if it has the batch column and that column is set.
        if (source instanceof MMovement
            && (source.get_ValueAsInt("DD_Order_ID") > 0
            || source.get_ColumnIndex("M_ProductionBatch_ID") >= 0
            && source.get_ValueAsInt("M_ProductionBatch_ID") > 0))
            throw new AdempiereException("Seleccione un movimiento de inventario independiente.");
    }
}
