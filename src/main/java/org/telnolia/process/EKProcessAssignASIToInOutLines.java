/*
 * Assigns attribute set instances to the lines of an unprocessed outgoing shipment, using stock
 * per instance rebuilt from transactions up to the movement date. doIt checks the document, then
 * walks the lines in product, locator and line order. For each product and locator pair it loads
 * historical balances once and keeps them in a shared cache. Each line, whether it already has an
 * instance or gets one chosen, subtracts its quantity from that cache, so later lines in the run
 * see the reduced balances. Any line that cannot be covered by one instance throws and ends the
 * run with no summary message.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MProduct;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Asigna automáticamente ASI a líneas de salida usando stock histórico real.
 *
 * Importante:
 * - El ASI no refleja el saldo actual.
 * - Se calcula el saldo por ASI usando M_Transaction hasta la fecha de la entrega.
 * - Si una línea requiere más cantidad que el stock histórico disponible, falla.
 * - No divide líneas y no crea reservaciones.
 */
public class EKProcessAssignASIToInOutLines extends SvrProcess {

    /**
     * Starts as the record ID; a non-null M_InOut_ID parameter replaces it.
     */
    private int p_M_InOut_ID = 0;

    @Override
    protected void prepare() {
        p_M_InOut_ID = getRecord_ID();

        for (ProcessInfoParameter para : getParameter()) {
            String name = para.getParameterName();

            if ("M_InOut_ID".equals(name) && para.getParameter() != null)
                p_M_InOut_ID = para.getParameterAsInt();
        }
    }

    @Override
    protected String doIt() throws Exception {
        if (p_M_InOut_ID <= 0)
            throw new AdempiereException("No se encontró la Entrega/Recepción seleccionada.");

        MInOut io = new MInOut(getCtx(), p_M_InOut_ID, get_TrxName());

        // A zero ID means no row was loaded for the given key.
        if (io.get_ID() <= 0)
            throw new AdempiereException("No existe M_InOut_ID=" + p_M_InOut_ID);

        // Processed documents and the statuses CO, CL, VO and RE are all rejected, so only
        // editable lines are changed.
        if (io.isProcessed()
                || "CO".equals(io.getDocStatus())
                || "CL".equals(io.getDocStatus())
                || "VO".equals(io.getDocStatus())
                || "RE".equals(io.getDocStatus())) {
            throw new AdempiereException(
                    "El documento ya está procesado o no permite modificar líneas. Estado="
                            + io.getDocStatus());
        }

        MDocType dt = MDocType.get(getCtx(), io.getC_DocType_ID());

        // Documents of any other base type return a message instead of failing.
        if (dt == null || !"MMS".equals(dt.getDocBaseType()))
            return "No aplica: el documento no es una salida de inventario.";

        // Solo salidas: tipo de movimiento con '-' en la segunda posición
        String movementType = io.getMovementType();

        // For example, movement type "C-" passes this check and "V+" does not.
        if (movementType == null
                || movementType.length() < 2
                || movementType.charAt(1) != '-') {
            return "No aplica: el documento no es una salida de stock.";
        }

        Timestamp movementDate = io.getMovementDate();

        if (movementDate == null) {
            // Without a movement date, balances are taken as of the current time.
            movementDate = new Timestamp(System.currentTimeMillis());
        }

        // The ordering decides consumption: within one product and locator, lower line numbers
        // take stock from the cache first.
        List<MInOutLine> lines = new Query(
                getCtx(),
                "M_InOutLine",
                "M_InOut_ID=?",
                get_TrxName())
                .setParameters(io.getM_InOut_ID())
                .setOrderBy("M_Product_ID, M_Locator_ID, Line")
                .list();

        if (lines == null || lines.isEmpty())
            return "El documento no tiene líneas.";

        // Cache temporal para no descontar stock varias veces
        // dentro de la misma corrida del proceso.
        Map<String, List<ASIStock>> stockCache = new HashMap<>();

        int updated = 0;
        int alreadyAssigned = 0;
        int skipped = 0;

        for (MInOutLine line : lines) {
            if (line.getM_Product_ID() <= 0) {
                skipped++;
                continue;
            }

            if (line.getM_Locator_ID() <= 0) {
                skipped++;
                continue;
            }

            // Lines with no product, no locator, zero quantity, an unstocked product or no
            // instance attribute set are only counted as skipped.
            BigDecimal qty = line.getMovementQty();

            if (qty == null || qty.signum() == 0) {
                skipped++;
                continue;
            }

            // Qty puede venir negativa, stock se maneja en absoluto
            qty = qty.abs();

            MProduct product = MProduct.get(getCtx(), line.getM_Product_ID());

            if (product == null || !product.isStocked()) {
                skipped++;
                continue;
            }

            // Solo aplicar si el producto usa ASI real.
            // Si es all-instances, este proceso no debe asignar ASI automático.
            if (!usesInstanceASI(product)) {
                skipped++;
                continue;
            }

            // Balances are kept per locator, so stock in another locator of the same warehouse is
            // never used.
            String key = line.getM_Product_ID()
                    + "|"
                    + line.getM_Locator_ID();

            List<ASIStock> balances = stockCache.get(key);

            if (balances == null) {
                balances = getASIStockHistorical(
                        line.getM_Product_ID(),
                        line.getM_Locator_ID(),
                        movementDate);

                stockCache.put(key, balances);
            }

            // Si la línea ya tiene ASI informado, validar que exista stock histórico para ese ASI.
            if (line.getM_AttributeSetInstance_ID() > 0) {
                ASIStock assigned = findASIStock(
                        balances,
                        line.getM_AttributeSetInstance_ID());

                // An instance missing from the balances, whether expired, never received or
                // already used up earlier in the run, counts as zero stock.
                if (assigned == null || assigned.qtyAvailable.compareTo(qty) < 0) {
                    throw new AdempiereException(
                            "La línea " + line.getLine()
                                    + " ya tiene un ASI asignado, pero no tiene stock histórico suficiente."
                                    + "\nProducto: " + product.getValue() + " - " + product.getName()
                                    + "\nASI: " + line.getM_AttributeSetInstance_ID()
                                    + "\nRequerido: " + qty
                                    + "\nDisponible: " + (assigned != null ? assigned.qtyAvailable : Env.ZERO)
                                    + "\nFecha documento: " + movementDate);
                }

                assigned.qtyAvailable = assigned.qtyAvailable.subtract(qty);
                alreadyAssigned++;
                continue;
            }

            ASIStock chosen = null;

            // Entera, no fraccionada: una sola instancia debe tener la cantidad completa.
            for (ASIStock asiStock : balances) {
                if (asiStock.qtyAvailable.compareTo(qty) >= 0) {
                    chosen = asiStock;
                    break;
                }
            }

            if (chosen == null) {
                throw new AdempiereException(
                        "No existe un ASI con stock histórico suficiente para asignar la línea."
                                + "\nLínea: " + line.getLine()
                                + "\nProducto: " + product.getValue() + " - " + product.getName()
                                + "\nRequerido: " + qty
                                + "\nFecha documento: " + movementDate
                                + "\nDebe dividir la línea o asignar el ASI manualmente.");
            }

            line.setM_AttributeSetInstance_ID(chosen.m_AttributeSetInstance_ID);
            // Each assigned line is saved at once; a later exception stops the run after this
            // save.
            line.saveEx(get_TrxName());

            // Consumir del cache para evitar doble uso en la misma corrida.
            chosen.qtyAvailable = chosen.qtyAvailable.subtract(qty);

            updated++;
        }

        return "Proceso finalizado. Líneas actualizadas=" + updated
                + ", líneas con ASI previo=" + alreadyAssigned
                + ", líneas omitidas=" + skipped;
    }

    /**
     * True only when the product has an attribute set and that set uses instance attributes.
     */
    private boolean usesInstanceASI(MProduct product) {
        if (product == null || product.getM_AttributeSet_ID() <= 0)
            return false;

        MAttributeSet mas = MAttributeSet.get(getCtx(), product.getM_AttributeSet_ID());

        return mas != null && mas.isInstanceAttribute();
    }

    /**
     * Linear search by instance ID; returns null when the list is empty or has no match.
     */
    private ASIStock findASIStock(List<ASIStock> balances, int M_AttributeSetInstance_ID) {
        if (balances == null || balances.isEmpty())
            return null;

        for (ASIStock asiStock : balances) {
            if (asiStock.m_AttributeSetInstance_ID == M_AttributeSetInstance_ID)
                return asiStock;
        }

        return null;
    }

    /**
     * Obtiene el stock histórico por ASI, producto y locator,
     * usando M_Transaction a la fecha del documento.
     */
    private List<ASIStock> getASIStockHistorical(
            int M_Product_ID,
            int M_Locator_ID,
            Timestamp movementDate) {

        List<ASIStock> result = new ArrayList<>();

        // MovementQty is summed with its sign, so receipts and issues up to the date net into the
        // historical balance per instance.
        String sql = "SELECT t.M_AttributeSetInstance_ID, "
                + "       COALESCE(SUM(t.MovementQty), 0) AS QtyAvailable "
                + "FROM M_Transaction t "
                + "LEFT JOIN M_AttributeSetInstance asi "
                + "       ON asi.M_AttributeSetInstance_ID = t.M_AttributeSetInstance_ID "
                + "WHERE t.M_Product_ID = ? "
                + "  AND t.M_Locator_ID = ? "
                + "  AND t.MovementDate <= ? "
                + "  AND COALESCE(t.M_AttributeSetInstance_ID, 0) > 0 "
                // Si hay fecha de vencimiento, no considerar ASI vencido históricamente.
                + "  AND (asi.GuaranteeDate IS NULL OR asi.GuaranteeDate >= ?) "
                + "GROUP BY t.M_AttributeSetInstance_ID "
                + "HAVING COALESCE(SUM(t.MovementQty), 0) > 0 "
                // Preferir el ASI con mayor stock histórico.
                + "ORDER BY COALESCE(SUM(t.MovementQty), 0) DESC, t.M_AttributeSetInstance_ID";

        try (PreparedStatement ps = DB.prepareStatement(sql, get_TrxName())) {
            int i = 1;

            ps.setInt(i++, M_Product_ID);
            ps.setInt(i++, M_Locator_ID);
            // The same movement date bounds the transactions inclusively and sets the cutoff for
            // expired guarantee dates.
            ps.setTimestamp(i++, movementDate);
            ps.setTimestamp(i++, movementDate);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int asiId = rs.getInt(1);
                    BigDecimal qty = rs.getBigDecimal(2);

                    // The query filters these rows already; this check also guards against null
                    // quantities.
                    if (asiId <= 0 || qty == null || qty.signum() <= 0)
                        continue;

                    result.add(new ASIStock(asiId, qty));
                }
            }

            return result;
        } catch (Exception e) {
            // SQL errors are rethrown wrapped with the original cause, which fails the run.
            throw new AdempiereException(
                    "Error buscando stock histórico por ASI: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Mutable balance per instance; qtyAvailable falls as lines in the same run consume it.
     */
    private static class ASIStock {

        int m_AttributeSetInstance_ID;
        BigDecimal qtyAvailable;

        ASIStock(int m_AttributeSetInstance_ID, BigDecimal qtyAvailable) {
            this.m_AttributeSetInstance_ID = m_AttributeSetInstance_ID;
            this.qtyAvailable = qtyAvailable;
        }
    }
}
