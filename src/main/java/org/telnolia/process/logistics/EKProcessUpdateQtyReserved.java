/*
 * Rebuilds the sales reservation balances for the login client from its sales order lines. For
 * each line it computes a target reservation and sums the targets of stocked lines per warehouse,
 * product and attribute key. It then compares those sums with the storage QtyReserved totals
 * grouped by the same key. In preview mode, the default, it only counts the differences and
 * returns them. In apply mode it first blocks on distribution reservations or returns that need
 * review, classifies historical returns, writes the line targets, zeroes every reserved storage
 * row and re-adds the sums. It finally re-reads storage and throws if any key disagrees, which
 * aborts the run.
 */
package org.telnolia.process.logistics;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MRole;
import org.compiere.model.MStorage;
import org.compiere.model.MWarehouse;
import org.compiere.model.Query;
import org.compiere.model.SalesReservationService;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Conciliación de reservas de venta.
 *
 * Recalcula la reserva de venta desde las líneas de cada pedido de venta,
 * agrupada por bodega, producto y atributos de inventario. Las reservas de
 * compra no se tocan.
 */
public class EKProcessUpdateQtyReserved extends SvrProcess {
    /**
     * Starts as true, so a run without the IsPreview parameter only diagnoses; prepare switches to
     * apply mode only on an explicit "N".
     */
    private boolean preview = true;

    /**
     * Shared FROM/WHERE fragment, appended after "SELECT COUNT(*)". It selects completed or closed
     * customer return lines (MovementType C+) of sales orders that still have no return
     * disposition. It takes one parameter, the client id.
     */
    private static final String HISTORICAL_RETURN_SCOPE =
        " FROM M_InOutLine il"
            + " JOIN M_InOut i ON i.M_InOut_ID=il.M_InOut_ID"
            + " JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID"
            + " JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID"
            + " WHERE i.AD_Client_ID=? AND i.MovementType='C+'"
            + " AND i.DocStatus IN ('CO','CL') AND o.IsSOTrx='Y'"
            + " AND il.EK_ReturnDisposition IS NULL";

    /**
     * EXISTS predicate correlated on the alias il. It is true when the return line's invoice line
     * sits on an AR credit memo (DocBaseType ARC) with disposition 'D'. Because it references il,
     * it only works appended to HISTORICAL_RETURN_SCOPE.
     */
    private static final String EXPLICIT_DEFINITIVE_CREDIT =
        "EXISTS (SELECT 1 FROM C_InvoiceLine cil"
            + " JOIN C_Invoice ci ON ci.C_Invoice_ID=cil.C_Invoice_ID"
            + " JOIN C_DocType dt ON dt.C_DocType_ID=ci.C_DocType_ID"
            + " WHERE cil.C_InvoiceLine_ID=il.C_InvoiceLine_ID"
            + " AND dt.DocBaseType='ARC'"
            + " AND cil.EK_ReturnDisposition='D')";

    /*
     * Solo se aceptan los parámetros IsPreview e IsTechnicalReconciliation;
     * este último ya no puede activarse.
     */
    @Override
    protected void prepare() {
        // Any parameter other than the two named ones aborts the process. For IsPreview, a null
        // value keeps preview on, because only "N" turns it off.
        for (ProcessInfoParameter p : getParameter()) {
            if ("IsPreview".equals(p.getParameterName()))
                preview = !"N".equals(p.getParameter());
            else if ("IsTechnicalReconciliation".equals(p.getParameterName())) {
                // Only "Y" is rejected; "N" or a null value passes without effect.
                if ("Y".equals(p.getParameter()))
                    throw new AdempiereException(
                        "La conciliación técnica fue retirada. Abra de nuevo el proceso para conciliar documentalmente.");
            } else
                throw new AdempiereException(
                    "Parámetro desconocido: " + p.getParameterName());
        }
    }

    /**
     * The steps follow a strict order: client lock, diagnosis counts, return backfill (apply
     * only), order locks, line targets, storage comparison, storage locks, writes, and
     * verification.
     */
    @Override
    protected String doIt() {
        // A client id of zero or less means System and is refused.
        int clientId = Env.getAD_Client_ID(getCtx());
        if (clientId <= 0)
            throw new AdempiereException(
                "Seleccione un cliente; no se permite conciliar System.");
        // Every query below filters only by client, so the role must see the rows of all
        // organizations.
        if (!MRole.getDefault(getCtx(), false).isAccessAllOrgs())
            throw new AdempiereException("La conciliación requiere acceso a todas las organizaciones del cliente.");
        // Se bloquea antes de diagnosticar para que el plan y la aplicación vean el mismo universo de datos
        SalesReservationService.lockClient(clientId, true, get_TrxName());

        // Preview only reports this count; in apply mode any nonzero distribution reservation
        // stops the run before anything is written.
        int ddReservations = DB.getSQLValueEx(get_TrxName(),
            "SELECT COUNT(*) FROM DD_OrderLine WHERE AD_Client_ID=? AND QtyReserved<>0", clientId);
        if (!preview && ddReservations > 0)
            throw new AdempiereException(
                "Existen reservas de distribución. Requieren conciliación conjunta antes de aplicar ventas.");

        // pendingReturns counts every unclassified return line. diagnosisReviewCount counts the
        // subset that has a cancelled quantity or a definitive credit memo, which the backfill
        // deliberately leaves alone.
        int pendingReturns = DB.getSQLValueEx(get_TrxName(),
            "SELECT COUNT(*)" + HISTORICAL_RETURN_SCOPE, clientId);
        int diagnosisReviewCount = DB.getSQLValueEx(get_TrxName(),
            "SELECT COUNT(*)" + HISTORICAL_RETURN_SCOPE
                + " AND (COALESCE(il.EK_ReturnCancelledQty,0)<>0 OR " + EXPLICIT_DEFINITIVE_CREDIT + ")",
            clientId);
        // Apply mode refuses to classify when review cases exist. Any line still unclassified
        // after the backfill also aborts, before any reservation is touched.
        if (!preview) {
            if (diagnosisReviewCount > 0)
                throw new AdempiereException("Hay " + diagnosisReviewCount
                    + " devoluciones históricas con cancelación o NC definitiva explícita. Revise el diagnóstico antes de asumir reposición.");
            // El histórico sin disposición se clasifica como reposición
            backfillHistoricalReturns(clientId);
            int remaining = DB.getSQLValueEx(get_TrxName(),
                "SELECT COUNT(*)" + HISTORICAL_RETURN_SCOPE, clientId);
            if (remaining != 0)
                throw new AdempiereException("Quedaron "
                    + remaining + " devoluciones históricas sin clasificar; no se aplicó la conciliación.");
        }

        // Orders are kept in ordersById so each line can get its header without a reload.
        List<MOrder> sales = new Query(getCtx(), MOrder.Table_Name,
            "AD_Client_ID=? AND IsSOTrx='Y'", get_TrxName())
            .setParameters(clientId).setOrderBy("C_Order_ID").list();
        Map<String, BigDecimal> desired = new TreeMap<>();
        Map<MOrderLine, BigDecimal> linesToFix = new LinkedHashMap<>();
        Map<Integer, MOrder> ordersById = new HashMap<>();
        for (MOrder sale : sales) {
            ordersById.put(sale.get_ID(), sale);
            // In apply mode every sales order is locked before its lines are read, so the targets
            // match the rows being written.
            if (!preview)
                // El pedido se bloquea antes de leer sus líneas
                SalesReservationService.lockOrder(sale.get_ID(), get_TrxName());
        }
        // Lines are filtered by the same client and IsSOTrx condition as the orders, so each
        // line's order should be present in ordersById.
        List<MOrderLine> saleLines = new Query(getCtx(), MOrderLine.Table_Name,
            "AD_Client_ID=? AND C_Order_ID IN (SELECT C_Order_ID FROM C_Order"
                + " WHERE AD_Client_ID=? AND IsSOTrx='Y')",
            get_TrxName()).setParameters(clientId, clientId)
            .setOrderBy("C_Order_ID,C_OrderLine_ID").list();
        int negativeReserved = 0;
        for (MOrderLine line : saleLines) {
            MOrder sale = ordersById.get(line.getC_Order_ID());
            // Attaches the order loaded above as the line's header.
            line.setHeaderInfo(sale);
            boolean stocked = line.getProduct() != null && line.getProduct().isStocked();
            // Negative reservations are counted for every line, stocked or not.
            if (line.getQtyReserved().signum() < 0)
                negativeReserved++;
            // Reserva solo si el pedido es vinculante, abierto, no es devolución
            // y el producto es almacenable
            BigDecimal target = SalesReservationService.target(
                stocked
                    && sale.isBinding()
                    && !sale.isReturnOrder()
                    && SalesReservationService.isOpen(sale.getDocStatus()),
                line.getQtyOrdered(), line.getQtyDelivered(),
                SalesReservationService.cancelled(line));
            // compareTo ignores scale, so 5 and 5.00 are not a change. linesToFix keeps the query
            // order (order, line) for the saves.
            if (target.compareTo(line.getQtyReserved()) != 0)
                linesToFix.put(line, target);
            // Non-stocked lines can still have their own reservation fixed, but they add nothing
            // to the storage totals.
            if (stocked) {
                String key = key(line.getM_Warehouse_ID(), line.getM_Product_ID(), SalesReservationService.reservationASI(line));
                // Targets with the same key add up. Two lines for product 2045 in warehouse 103
                // with ASI 7 and targets 3 and 2 give "0000000103:0000002045:0000000007" → 5.
                desired.merge(key, target, BigDecimal::add);
            }
        }

        // Reserved rows are per locator; MLocator maps each one to its warehouse so the rows group
        // under the same key as the lines.
        List<MStorage> reservedRows = new Query(getCtx(), MStorage.Table_Name,
            "AD_Client_ID=? AND QtyReserved<>0", get_TrxName()).setParameters(clientId)
            .setOrderBy("M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID").list();
        Map<String, BigDecimal> currentReserve = new TreeMap<>();
        for (MStorage row : reservedRows) {
            MLocator locator = MLocator.get(getCtx(), row.getM_Locator_ID());
            String key = key(locator.getM_Warehouse_ID(), row.getM_Product_ID(), row.getM_AttributeSetInstance_ID());
            currentReserve.merge(key, row.getQtyReserved(), BigDecimal::add);
            // A reserve with no matching line gets a desired value of zero, so it is counted as a
            // change and later cleared.
            if (!desired.containsKey(key))
                desired.put(key, Env.ZERO);
        }

        int changedKeys = 0;
        for (Map.Entry<String, BigDecimal> bin : desired.entrySet()) {
            // Keys that come only from lines with a zero target match the default zero and are not
            // counted.
            if (bin.getValue().compareTo(currentReserve.getOrDefault(bin.getKey(), Env.ZERO)) != 0)
                changedKeys++;
        }
        // Preview returns here, before any lock on storage or any write.
        if (preview)
            return "Diagnóstico de ventas: "
                + linesToFix.size()
                + " líneas y "
                + changedKeys
                + " saldos de bodega difieren; "
                + pendingReturns
                + " devoluciones históricas para clasificar como reposición ("
                + diagnosisReviewCount
                + " requieren revisión); "
                + negativeReserved
                + " líneas con reserva negativa; "
                + ddReservations
                + " reservas de distribución. No se modificaron datos ni compras.";

        // Storage locks use warehouse and product only. The TreeMap gives a fixed order:
        // warehouse, then product.
        for (String key : desired.keySet()) {
            int[] parts = ids(key);
            SalesReservationService.lockStorage(parts[0], parts[1], get_TrxName());
        }
        for (Map.Entry<MOrderLine, BigDecimal> entry : linesToFix.entrySet()) {
            entry.getKey().setQtyReserved(entry.getValue());
            entry.getKey().saveEx();
        }
        // Every reserved row loaded earlier is zeroed, including rows on non-default locators.
        // Example: 4 on locator A and 1 on locator B with a desired 5 become 0 and 0, then 5 is
        // added on the default locator.
        for (MStorage storage : reservedRows) {
            storage.setQtyReserved(Env.ZERO);
            storage.saveEx();
        }
        for (Map.Entry<String, BigDecimal> entry : desired.entrySet()) {
            // Zero totals need nothing added, because their rows were already cleared above.
            if (entry.getValue().signum() == 0)
                continue;
            int[] parts = ids(entry.getKey());
            MWarehouse warehouse = MWarehouse.get(getCtx(), parts[0]);
            // The call uses the default locator, the ASI as both the storage and the reservation
            // attribute, zero on-hand and ordered deltas, and the total as the reserved delta.
            if (!MStorage.add(getCtx(), parts[0], warehouse.getDefaultLocator().get_ID(),
                parts[1], parts[2], parts[2], Env.ZERO,
                entry.getValue(), Env.ZERO, get_TrxName())) {
                throw new AdempiereException("No se pudo reconstruir la reserva del producto " + parts[1] + " en la bodega " + parts[0]
                    + ".");
            }
        }

        // Storage is re-read and grouped the same way to check the rebuild inside the same
        // transaction.
        Map<String, BigDecimal> afterReserved = new TreeMap<>();
        List<MStorage> afterRows = new Query(getCtx(), MStorage.Table_Name,
            "AD_Client_ID=? AND QtyReserved<>0", get_TrxName()).setParameters(clientId).list();
        for (MStorage row : afterRows) {
            MLocator locator = MLocator.get(getCtx(), row.getM_Locator_ID());
            afterReserved.merge(
                key(locator.getM_Warehouse_ID(), row.getM_Product_ID(), row.getM_AttributeSetInstance_ID()),
                row.getQtyReserved(), BigDecimal::add);
        }
        // Every desired key must match exactly; a desired zero must leave no reserve.
        for (String key : desired.keySet()) {
            if (desired.get(key).compareTo(afterReserved.getOrDefault(key, Env.ZERO)) != 0)
                throw new AdempiereException("La reserva reconstruida no coincide con las líneas. Clave=" + key);
        }
        // Any reserved key with no desired entry also aborts.
        for (String key : afterReserved.keySet()) {
            if (!desired.containsKey(key))
                throw new AdempiereException("Quedó una reserva de bodega sin línea. Clave=" + key);
        }
        return "Conciliación de ventas: "
            + linesToFix.size()
            + " líneas, "
            + changedKeys
            + " saldos diferentes; "
            + pendingReturns
            + " devoluciones históricas clasificadas como reposición; "
            + negativeReserved
            + " reservas negativas normalizadas. Compras sin cambios.";
    }

    /**
     * The first update marks as 'R' the return lines that match HISTORICAL_RETURN_SCOPE, except
     * those with a cancelled quantity or a definitive credit memo. The second marks AR credit memo
     * lines that are still unset and linked to an 'R' return line, provided no linked return line
     * is 'D'. It must run after the first so it sees the lines just marked. Parameters are user,
     * client, client.
     */
    private void backfillHistoricalReturns(int clientId) {
        DB.executeUpdateEx("UPDATE M_InOutLine il SET EK_ReturnDisposition='R', "
            + "Updated=CURRENT_TIMESTAMP, UpdatedBy=? "
            + "WHERE il.AD_Client_ID=? AND il.EK_ReturnDisposition IS NULL "
            + "AND EXISTS (SELECT 1 FROM M_InOut i JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID"
            + " JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID"
            + " WHERE i.M_InOut_ID=il.M_InOut_ID AND i.AD_Client_ID=?"
            + " AND i.MovementType='C+' AND i.DocStatus IN ('CO','CL') AND o.IsSOTrx='Y') "
            + "AND COALESCE(il.EK_ReturnCancelledQty,0)=0 "
            + "AND NOT EXISTS (SELECT 1 FROM C_InvoiceLine cil"
            + " JOIN C_Invoice ci ON ci.C_Invoice_ID=cil.C_Invoice_ID"
            + " JOIN C_DocType dt ON dt.C_DocType_ID=ci.C_DocType_ID"
            + " WHERE cil.C_InvoiceLine_ID=il.C_InvoiceLine_ID"
            + " AND dt.DocBaseType='ARC' AND cil.EK_ReturnDisposition='D')",
            new Object[] {Env.getAD_User_ID(getCtx()), clientId, clientId}, get_TrxName());
        DB.executeUpdateEx("UPDATE C_InvoiceLine cil SET EK_ReturnDisposition='R', "
            + "Updated=CURRENT_TIMESTAMP, UpdatedBy=? "
            + "WHERE cil.AD_Client_ID=? AND cil.EK_ReturnDisposition IS NULL "
            + "AND EXISTS (SELECT 1 FROM C_Invoice ci JOIN C_DocType dt ON dt.C_DocType_ID=ci.C_DocType_ID"
            + " WHERE ci.C_Invoice_ID=cil.C_Invoice_ID AND dt.DocBaseType='ARC') "
            + "AND EXISTS (SELECT 1 FROM M_InOutLine il"
            + " JOIN M_InOut i ON i.M_InOut_ID=il.M_InOut_ID"
            + " JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID"
            + " JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID"
            + " WHERE il.C_InvoiceLine_ID=cil.C_InvoiceLine_ID AND o.IsSOTrx='Y'"
            + " AND i.AD_Client_ID=? AND i.MovementType='C+' AND i.DocStatus IN ('CO','CL')"
            + " AND il.EK_ReturnDisposition='R') "
            + "AND NOT EXISTS (SELECT 1 FROM M_InOutLine il WHERE il.C_InvoiceLine_ID=cil.C_InvoiceLine_ID"
            + " AND il.EK_ReturnDisposition='D')",
            new Object[] {Env.getAD_User_ID(getCtx()), clientId, clientId}, get_TrxName());
    }

    /**
     * The ids are zero-padded to ten digits, so TreeMap string order follows numeric order for
     * non-negative ids and ids() can parse them back. Example: (103, 2045, 7) →
     * "0000000103:0000002045:0000000007".
     */
    private static String key(int warehouseId, int productId, int asiId) {
        return String.format(Locale.ROOT, "%010d:%010d:%010d", warehouseId, productId, asiId);
    }

    /**
     * Inverse of key(); it expects exactly three colon-separated integers.
     */
    private static int[] ids(String key) {
        String[] parts = key.split(":");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }
}
