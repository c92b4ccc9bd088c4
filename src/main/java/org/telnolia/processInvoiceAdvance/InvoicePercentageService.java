/*
 * Computes an invoice line quantity as a percentage of a base quantity, after checking that the
 * current role may edit the invoice, the line and the columns involved. calculate first calls
 * requireEditable, then takes the base from a JSON string built on an earlier call, or else from
 * the line's current quantity or a single matching project line. The first case reuses the
 * quantity recorded earlier, and the other two build a new one. The Result carries the entered
 * quantity, its conversion to the product's own unit and an updated JSON string. Passing that
 * string back as storedBase later keeps the same base quantity.
 */
package org.telnolia.processInvoiceAdvance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUOM;
import org.compiere.model.MUOMConversion;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

/** Shared percentage calculation for invoice lines. */
public final class InvoicePercentageService {
    /**
     * Column name checked for write access alongside the quantity columns in calculate.
     */
    public static final String BASE_COLUMN = "AJ_PercentBase";
    private InvoicePercentageService() {}
    /**
     * Immutable output of calculate: entered is in the line's unit, invoiced is in the product's
     * unit, and base is the JSON state to pass back as storedBase.
     */
    public static final class Result {
        public final BigDecimal entered, invoiced;
        public final String base;
        private Result(BigDecimal entered, BigDecimal invoiced, String base) {
            this.entered = entered; this.invoiced = invoiced; this.base = base;
        }
    }

    /**
     * Throws unless the invoice is saved, belongs to the context client and passes the role's org,
     * table and record checks. It must also be an unposted, unprocessed Drafted or InProgress
     * document, and the role needs edit access to an invoice window.
     */
    public static void requireEditable(Properties ctx, MInvoice invoice) {
        MRole role = MRole.getDefault(ctx, false);
        if (invoice.get_ID() <= 0
                || invoice.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
                || !role.isOrgAccess(invoice.getAD_Org_ID(), true)
                || !role.isTableAccess(MInvoice.Table_ID, false)
                || !role.isRecordAccess(MInvoice.Table_ID, invoice.get_ID(), false))
            throw new AdempiereException("No tienes permiso para modificar esta factura.");
        if (invoice.isProcessed() || invoice.isPosted()
                || (!MInvoice.DOCSTATUS_Drafted.equals(invoice.getDocStatus())
                    && !MInvoice.DOCSTATUS_InProgress.equals(invoice.getDocStatus())))
            throw new AdempiereException("El porcentaje requiere una factura en borrador o en proceso, sin contabilizar.");
        // Only windows on the same sales or purchase side as the invoice count, and only tabs that
        // are not read-only. Boolean.TRUE from getWindowAccess is needed, so null and false both
        // leave this unset.
        boolean windowAllowed = false;
        try (PreparedStatement statement = DB.prepareStatement(
                "SELECT DISTINCT t.AD_Window_ID FROM adempiere.AD_Tab t JOIN adempiere.AD_Window w ON w.AD_Window_ID=t.AD_Window_ID WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND t.IsReadOnly='N' AND w.IsActive='Y' AND w.IsSOTrx=?",
                invoice.get_TrxName())) {
            statement.setInt(1, MInvoice.Table_ID);
            statement.setString(2, invoice.isSOTrx() ? "Y" : "N");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) if (Boolean.TRUE.equals(role.getWindowAccess(rows.getInt(1)))) {
                    windowAllowed = true;
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No se pudo verificar el acceso a Factura.", failure);
        }
        if (!windowAllowed)
            throw new AdempiereException("Necesitas acceso editable a la ventana de factura correspondiente.");
    }

    /**
     * Order of checks: invoice editability, then inputs, product read access, line and column
     * write access, and only then the base quantity and the result.
     */
    public static Result calculate(Properties ctx, MInvoice invoice, int lineId, int productId,
            int uomId, BigDecimal currentQty, String storedBase, BigDecimal percent, String trxName) {
        requireEditable(ctx, invoice);
        if (percent == null || percent.signum() < 0) throw new AdempiereException("Ingresa un porcentaje mayor o igual a cero.");
        if (productId <= 0 || uomId <= 0 || currentQty == null) throw new AdempiereException("Revisa el producto, la unidad y la cantidad original.");
        MRole role = MRole.getDefault(ctx, false);
        MProduct product = MProduct.get(ctx, productId);
        if (product == null || product.get_ID() != productId || !product.isActive()
                || product.getAD_Client_ID() != invoice.getAD_Client_ID()
                || !role.isTableAccess(MProduct.Table_ID, true)
                || !role.isOrgAccess(product.getAD_Org_ID(), false)
                || !role.isRecordAccess(MProduct.Table_ID, productId, true))
            throw new AdempiereException("No tienes permiso para consultar el producto de esta línea.");
        // A lineId of zero or less skips the record and organisation checks, so a line not yet
        // saved can still be calculated.
        if (!role.isTableAccess(MInvoiceLine.Table_ID, false)
                || (lineId > 0 && !role.isRecordAccess(MInvoiceLine.Table_ID, lineId, false)))
            throw new AdempiereException("No tienes permiso para modificar esta línea.");
        if (lineId > 0) {
            // The query matches only an active, unprocessed line of this invoice and client, so a
            // line from another invoice gives no row and a negative value here.
            int lineOrg = DB.getSQLValueEx(trxName,
                "SELECT AD_Org_ID FROM adempiere.C_InvoiceLine WHERE C_InvoiceLine_ID=? AND C_Invoice_ID=? AND AD_Client_ID=? AND IsActive='Y' AND Processed='N'",
                lineId, invoice.get_ID(), invoice.getAD_Client_ID());
            if (lineOrg < 0 || !role.isOrgAccess(lineOrg, true))
                throw new AdempiereException("La línea no está disponible para modificar en esta factura.");
        }
        for (String column : new String[]{"QtyEntered", "QtyInvoiced", "Percent", BASE_COLUMN})
            if (!role.isColumnAccess(MInvoiceLine.Table_ID, MColumn.getColumn_ID("C_InvoiceLine", column), false))
                throw new AdempiereException("No tienes permiso para modificar " + column + ".");

        int project = invoice.getC_Project_ID();
        // projectQty stays null without a project, or when the project has zero or several active
        // lines for this product.
        BigDecimal projectQty = project > 0 ? authorizedPlannedQuantity(ctx, role, invoice, project, productId, trxName) : null;
        JSONObject state;
        BigDecimal baseQty;
        // With no stored base, a new base is chosen. Otherwise the JSON from an earlier call fixes
        // the base, so repeated percentages apply to the same original quantity rather than
        // compounding.
        if (storedBase == null || storedBase.trim().isEmpty()) {
            baseQty = currentQty;
            // The planned project quantity is used only when no other invoice line has this product.
            if (projectQty != null) {
                // Excluding lineId leaves a line that is being edited out of its own count. With
                // lineId 0, no saved line is excluded.
                int otherLines = DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=? AND IsActive='Y' AND C_InvoiceLine_ID<>?",
                    invoice.get_ID(), productId, lineId);
                if (otherLines == 0 && projectQty.signum() > 0) {
                    // The planned quantity is in the product's unit, so it is converted when the
                    // line uses a different unit. A null conversion means no rate is defined.
                    baseQty = uomId == product.getC_UOM_ID() ? projectQty
                        : MUOMConversion.convertProductTo(ctx, productId, uomId, projectQty);
                    if (baseQty == null) throw new AdempiereException("Falta la conversión de unidad del producto del proyecto.");
                }
            }
            state = new JSONObject().put("product", productId).put("uom", uomId)
                .put("project", project).put("quantity", baseQty.toPlainString());
        } else {
            try {
                state = new JSONObject(storedBase);
                // A stored base is rejected if the product, unit or project differs from the
                // current values, since its quantity would then refer to something else.
                if (state.getInt("product") != productId || state.getInt("uom") != uomId
                        || state.getInt("project") != project)
                    throw new AdempiereException("Cambió el producto, la unidad o el proyecto. Revisa la base original antes de continuar.");
                baseQty = new BigDecimal(state.getString("quantity"));
            } catch (AdempiereException failure) { throw failure; }
              catch (RuntimeException failure) { throw new AdempiereException("La base original no es válida.", failure); }
        }
        // Example: base 12.5 at 33 percent gives 412.5, which becomes 4.125 after moving the point
        // two places. With a unit precision of 2 and HALF_UP rounding, that gives 4.13.
        BigDecimal entered = baseQty.multiply(percent).movePointLeft(2)
            .setScale(MUOM.get(ctx, uomId).getStdPrecision(), RoundingMode.HALF_UP);
        // The reverse conversion, from the line's unit to the product's unit, gives QtyInvoiced.
        BigDecimal invoiced = uomId == product.getC_UOM_ID() ? entered
            : MUOMConversion.convertProductFrom(ctx, productId, uomId, entered);
        if (invoiced == null) throw new AdempiereException("Falta la conversión de unidad del producto.");
        // percent and result are added for the record only; the next call reads back just product,
        // uom, project and quantity.
        state.put("percent", percent.toPlainString()).put("result", entered.toPlainString());
        return new Result(entered, invoiced, state.toString());
    }

    /**
     * Returns PlannedQty only when exactly one active line of the project has this product. It
     * throws if the role cannot read the project, its columns, any Project window or any matching
     * line.
     */
    private static BigDecimal authorizedPlannedQuantity(Properties ctx, MRole role, MInvoice invoice,
            int projectId, int productId, String trxName) {
        int projectTable = MTable.getTable_ID("C_Project");
        int lineTable = MTable.getTable_ID("C_ProjectLine");
        // The role must be able to read the project and its lines.
        if (projectTable <= 0 || lineTable <= 0
                || !role.isTableAccess(projectTable, true)
                || !role.isTableAccess(lineTable, true)
                || !role.isRecordAccess(projectTable, projectId, true))
            throw new AdempiereException("No tienes permiso para consultar la base del proyecto de esta factura.");
        // Every column the queries below read must be readable, and a missing column ID also
        // fails.
        requireReadColumns(role, projectTable, "C_Project", "C_Project_ID", "AD_Client_ID",
            "AD_Org_ID", "IsActive");
        requireReadColumns(role, lineTable, "C_ProjectLine", "C_ProjectLine_ID", "C_Project_ID",
            "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "PlannedQty", "IsActive");
        if (!hasReadableWindow(role, projectTable, trxName))
            throw new AdempiereException("Necesitas acceso a la ventana de Proyecto para consultar la base del porcentaje.");

        // No active project for this client yields a negative value and fails the check below.
        int projectOrg = DB.getSQLValueEx(trxName,
            "SELECT AD_Org_ID FROM adempiere.C_Project WHERE C_Project_ID=? AND AD_Client_ID=? AND IsActive='Y'",
            projectId, invoice.getAD_Client_ID());
        if (projectOrg < 0 || !role.isOrgAccess(projectOrg, false))
            throw new AdempiereException("El proyecto de la factura no está disponible para este rol.");

        int matches = 0;
        BigDecimal planned = null;
        try (PreparedStatement statement = DB.prepareStatement(
                "SELECT C_ProjectLine_ID,AD_Org_ID,PlannedQty FROM adempiere.C_ProjectLine WHERE C_Project_ID=? "
                        + "AND M_Product_ID=? AND AD_Client_ID=? AND IsActive='Y' ORDER BY C_ProjectLine_ID",
                trxName)) {
            statement.setInt(1, projectId);
            statement.setInt(2, productId);
            statement.setInt(3, invoice.getAD_Client_ID());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    int projectLineId = rows.getInt(1);
                    int lineOrg = rows.getInt(2);
                    // Each matching line is checked. One unreadable line aborts the whole
                    // calculation instead of being skipped, so the match count cannot be based on
                    // a partial set.
                    if (!role.isOrgAccess(lineOrg, false) || !role.isRecordAccess(lineTable, projectLineId, true))
                        throw new AdempiereException("No tienes permiso para consultar una línea del proyecto usada por esta factura.");
                    matches++;
                    // Keeps the last row's value, which is only used when it is the only row.
                    planned = rows.getBigDecimal(3);
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No se pudo verificar la base del proyecto.", failure);
        }
        // Zero or several matches return null, so calculate falls back to the line's current
        // quantity.
        return matches == 1 ? planned : null;
    }

    /**
     * Looks up each named column in tableName and throws on the first one that is unknown or not
     * readable by the role on tableId.
     */
    private static void requireReadColumns(MRole role, int tableId, String tableName, String... columns) {
        for (String column : columns) {
            int columnId = MColumn.getColumn_ID(tableName, column);
            if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true)) {
                throw new AdempiereException("No tienes permiso para consultar la base del proyecto de esta factura.");
            }
        }
    }

    /**
     * Unlike the invoice check, any non-null window access counts, read-only included, and the
     * sales or purchase side is ignored.
     */
    private static boolean hasReadableWindow(MRole role, int tableId, String trxName) {
        try (PreparedStatement statement = DB.prepareStatement(
                "SELECT DISTINCT t.AD_Window_ID FROM adempiere.AD_Tab t JOIN adempiere.AD_Window w "
                        + "ON w.AD_Window_ID=t.AD_Window_ID WHERE t.AD_Table_ID=? AND t.IsActive='Y' "
                        + "AND w.IsActive='Y'", trxName)) {
            statement.setInt(1, tableId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    if (role.getWindowAccess(rows.getInt(1)) != null) return true;
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No se pudo verificar el acceso a Proyecto.", failure);
        }
        return false;
    }
}
