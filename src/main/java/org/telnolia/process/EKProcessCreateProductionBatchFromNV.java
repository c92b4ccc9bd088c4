/*
 * Turns completed customer shipments into production batches. getCandidates sums the shipped
 * transaction quantity per product and attribute set instance (ASI) for one warehouse and date
 * range. It keeps only shipment lines that have no production yet, whose product has an active
 * BOM, and that are billed on a completed sales invoice whose EK_DescriptionFEL contains
 * "ENVIADO". For each group, doIt runs inside its own savepoint: it creates a production on the
 * warehouse's 'w' locator, processes it, aligns line locators and ASIs, stamps the shipment lines
 * with the new M_Production_ID and, if asked, completes it. The process returns an HTML summary
 * with one detail row per group.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.production.ProductionWorkflowService;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.compiere.util.Trx;

public class EKProcessCreateProductionBatchFromNV extends SvrProcess {

    /**
     * The parameters are read once in prepare and then shared by doIt and every SQL helper; a
     * value of 0 here means unset, and doIt rejects anything at or below 0.
     */
    private int p_M_Warehouse_ID = 0;

    /**
     * getCandidates and markInOutLines both use these bounds inclusively on io.MovementDate, so
     * the lines that get marked come from the same window that was aggregated.
     */
    private Timestamp p_DateFrom;
    private Timestamp p_DateTo;

    // Fecha asignada a las producciones creadas
    private Timestamp p_ProdDate;

    // Parámetro booleano IsComplete (default false)
    private boolean p_Complete = false;

    /**
     * One candidate group: a shipped product, the ASI of its stock transactions (0 when they carry
     * none) and the summed absolute movement quantity, which becomes the ProductionQty.
     */
    private static class ProdAgg {
        int M_Product_ID;
        int M_AttributeSetInstance_ID;
        BigDecimal qty;

        ProdAgg(int productId, int asiId, BigDecimal qty) {
            this.M_Product_ID = productId;
            this.M_AttributeSetInstance_ID = asiId;
            this.qty = qty;
        }
    }

    @Override
    protected void prepare() {
        // Names are matched case-insensitively and unknown parameters are ignored; MovementDate
        // sets the production date, not the shipment filter.
        for (ProcessInfoParameter p : getParameter()) {
            if ("DateFrom".equalsIgnoreCase(p.getParameterName())) {
                p_DateFrom = (Timestamp) p.getParameter();
            } else if ("DateTo".equalsIgnoreCase(p.getParameterName())) {
                p_DateTo = (Timestamp) p.getParameter();
            } else if ("MovementDate".equalsIgnoreCase(p.getParameterName())) {
                p_ProdDate = (Timestamp) p.getParameter();
            } else if ("M_Warehouse_ID".equalsIgnoreCase(p.getParameterName())) {
                p_M_Warehouse_ID = p.getParameterAsInt();
            } else if ("IsComplete".equalsIgnoreCase(p.getParameterName())) {
                // The flag is true only when the value's string form is "Y" in any case; a null
                // value becomes the text "null" and leaves it false.
                p_Complete = "Y".equalsIgnoreCase(String.valueOf(p.getParameter()));
            }
        }

        // A missing DateFrom defaults to the start of today, and DateTo to DateFrom, so the range
        // holds today's shipments, whose MovementDate is the day itself.
        if (p_DateFrom == null) {
            p_DateFrom = TimeUtil.getDay(System.currentTimeMillis());
        }
        if (p_DateTo == null) {
            p_DateTo = p_DateFrom;
        }
        if (p_ProdDate == null) {
            // This keeps the time of day; getBestBOM_ID truncates it to the day before comparing
            // it with ValidTo.
            p_ProdDate = new Timestamp(System.currentTimeMillis());
        }
    }

    @Override
    protected String doIt() throws Exception {

        if (p_M_Warehouse_ID <= 0) {
            throw new IllegalArgumentException("Falta par\u00e1metro M_Warehouse_ID");
        }
        if (p_DateFrom == null || p_DateTo == null) {
            throw new IllegalArgumentException("Falta rango de fechas");
        }

        // All productions use the lowest-ID active locator of type 'w' in the warehouse; without
        // one the run ends with a message before any query for candidates.
        int locatorW = getAnyLocatorTypeW(p_M_Warehouse_ID);
        if (locatorW <= 0) {
            return "La bodega no tiene locator AJ_LocatorType='w'. No hay candidatos.";
        }

        List<ProdAgg> aggs = getCandidates();
        if (aggs.isEmpty()) {
            return "No se encontraron l\u00edneas candidatas (seg\u00fan filtros).";
        }

        int created = 0;
        int completed = 0;
        int marked = 0;
        // The summary goes back as the process message and is joined with HTML line breaks, so the
        // detail shows one row per group.
        final String NL = "<br>"; 
        StringBuilder detalle = new StringBuilder();
        detalle.append(NL).append("=========== DETALLE ===========").append(NL);
        for (ProdAgg a : aggs) {
            MProduct product = MProduct.get(getCtx(), a.M_Product_ID);
            String prodName = product.getValue() + " - " + product.getName();
            detalle.append(NL)
            .append("Producto: ").append(prodName)
            .append(" | ASI entrega: ").append(a.M_AttributeSetInstance_ID)
            .append(" | Qty entrega: ").append(a.qty);
            // These snapshots let the catch block undo the counters of a group whose database
            // changes were rolled back.
            int createdBefore = created;
            int markedBefore = marked;
            Savepoint savepoint = null;
            try {
                // This savepoint is on the process transaction, so a failure in one group rolls
                // back only that group's production, line edits and marks.
                savepoint = Trx.get(get_TrxName(), false).setSavepoint(null);

                // 1) Crear producción
                int M_Production_ID = createProduction(a.M_Product_ID, a.M_AttributeSetInstance_ID, a.qty, locatorW);
                // This counts as soon as the header and lines exist, before processing succeeds.
                created++;
                MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
                String docNo = prod.getDocumentNo();
                // 2) Procesar producción (PR)
                boolean processedOk = processProductionToProcessed(M_Production_ID);
                // This path does not roll back to the savepoint, so the unprocessed production
                // stays in the transaction and in the created count.
                if (!processedOk) {
                    // Si no quedó procesada, no se marcan líneas (para un
                    // nuevo procesamiento)
                    detalle.append(" | Producci\u00f3n: ").append(docNo)
                           .append(" | Estado: ERROR AL PROCESAR");
                    continue;
                }

            
                // Fuerza el locator del encabezado en todas las líneas
                forceHeaderLocatorOnAllLines(M_Production_ID);

                // ASI entrega -> producto final
                assignASIToFinalProductLine(M_Production_ID, a.M_Product_ID, a.M_AttributeSetInstance_ID);

                // Líneas sin ASI: elegir mejor ASI en el locator del encabezado según regla
                assignBestASIToAllLines(M_Production_ID);

                // 3) Marcar líneas de entrega con M_Production_ID (esto se queda SIEMPRE)
                int markedNow = markInOutLines(a.M_Product_ID, a.M_AttributeSetInstance_ID, M_Production_ID);
                // This can be 0 when a shipment line has transactions under several ASIs: the
                // first group to run marks the line, and later groups find it already linked.
                marked += markedNow;

                
                if (p_Complete) {
                    // A failed completion rolls back only its own savepoint, so the production
                    // stays processed and the shipment lines stay marked.
                    boolean completedOk = completeProduction(M_Production_ID);
                    if (completedOk) {
                        completed++;
                        detalle.append(" | Producci\u00f3n: ").append(docNo)
                               .append(" | L\u00edneas entrega: ").append(markedNow)
                               .append(" | Estado: COMPLETADA");
                    } else {
                        detalle.append(" | Producci\u00f3n: ").append(docNo)
                               .append(" | L\u00edneas entrega: ").append(markedNow)
                               .append(" | Estado: PROCESADA / ERROR AL COMPLETAR");
                    }
                } else {
                    detalle.append(" | Producci\u00f3n: ").append(docNo)
                           .append(" | L\u00edneas entrega: ").append(markedNow)
                           .append(" | Estado: PROCESADA ");
                }

            } catch (Exception e) {
                // Si una producción falla, se deshacen sus cambios y sigue con las demás
                if (savepoint != null) {
                    // If setSavepoint itself threw, nothing was written yet for this group, so
                    // only the counters and the error text are handled.
                    Trx.get(get_TrxName(), false).rollback(savepoint);
                }
                created = createdBefore;
                marked = markedBefore;
                detalle.append(" | ERROR: ").append(e.getMessage());
            }
        }

        // completed is never reset in the catch, because nothing after completed++ in a group can
        // throw.
        return "OK. Producciones creadas=" + created
                + ", completadas=" + completed
                + ", l\u00edneas de entrega marcadas=" + marked+NL+ detalle.toString();
    }

    /**
     * LIMIT is PostgreSQL syntax; the caller treats a result of 0 or below as no matching locator.
     */
    private int getAnyLocatorTypeW(int M_Warehouse_ID) {
        String sql
                = "SELECT M_Locator_ID "
                + "FROM M_Locator "
                + "WHERE M_Warehouse_ID=? AND AJ_LocatorType='w' AND IsActive='Y' "
                + "ORDER BY M_Locator_ID "
                + "LIMIT 1";
        return DB.getSQLValueEx(get_TrxName(), sql, M_Warehouse_ID);
    }

    /**
     * Shipment transactions hold negative quantities, so ABS makes them positive: lines moving -3
     * and -2 of the same product and ASI yield one group with qty 5. A product with an attribute
     * set qualifies only through transactions that carry an ASI, and a line with transactions
     * under two ASIs feeds two groups.
     */
    private List<ProdAgg> getCandidates() throws Exception {
        List<ProdAgg> list = new ArrayList<>();

        // Candidatos mínimos:
        // - NV tipo C-, CO/CL
        // - bodega + rango fechas
        // - línea NO asociada a producción (M_Production_ID nulo o 0)
        // - producto es BOM con lista activa y NO es Unidad (C_UOM_ID <> 100)
        // - producto sin conjunto de atributos, o con ASI > 0 en transacción vinculada
        // - factura CO/CL con descripción FEL "ENVIADO"
        String sql
                = "SELECT iol.M_Product_ID, "
                + "       COALESCE(trx.M_AttributeSetInstance_ID,0) AS M_AttributeSetInstance_ID, "
                + "       SUM(ABS(trx.MovementQty)) AS QtyTotal "
                + "FROM M_InOut io "
                + "JOIN M_InOutLine iol ON iol.M_InOut_ID = io.M_InOut_ID "
                + "JOIN M_Transaction trx ON trx.M_InOutLine_ID = iol.M_InOutLine_ID "
                + "JOIN M_Product p ON p.M_Product_ID = iol.M_Product_ID "
                + "WHERE io.IsSOTrx = 'Y' "
                + "  AND io.DocStatus IN ('CO','CL') "
                + "  AND io.MovementType = 'C-' "
                + "  AND io.M_Warehouse_ID = ? "
                + "  AND io.MovementDate >= ? "
                + "  AND io.MovementDate <= ? "
                + "  AND io.IsActive = 'Y' "
                + "  AND iol.IsActive = 'Y' "
                + "  AND COALESCE(iol.M_Production_ID,0) = 0 "
                + "  AND COALESCE(iol.MovementQty,0) > 0 "
                + "  AND ( "
                + "      COALESCE(p.M_AttributeSet_ID,0) = 0 "
                + "      OR COALESCE(trx.M_AttributeSetInstance_ID,0) > 0 "
                + "  ) "
                + "  AND p.IsBOM = 'Y' "
                + "  AND p.C_UOM_ID <> 100 "
                + "  AND EXISTS ( "
                + "      SELECT 1 "
                + "      FROM PP_Product_BOM b "
                + "      WHERE b.M_Product_ID = iol.M_Product_ID "
                + "        AND b.IsActive = 'Y' "
                + "  ) "
                + "  AND EXISTS ( "
                + "      SELECT 1 "
                + "      FROM C_InvoiceLine il "
                + "      JOIN C_Invoice inv ON inv.C_Invoice_ID = il.C_Invoice_ID "
                + "      WHERE il.M_InOutLine_ID = iol.M_InOutLine_ID "
                + "        AND inv.IsSOTrx = 'Y' "
                + "        AND inv.DocStatus IN ('CO','CL') "
                + "        AND UPPER(COALESCE(inv.EK_DescriptionFEL,'')) LIKE '%ENVIADO%' "
                + "  ) "
                + "GROUP BY iol.M_Product_ID, COALESCE(trx.M_AttributeSetInstance_ID,0)";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());

            // The bind order follows the placeholders: warehouse, then DateFrom, then DateTo.
            int i = 1;
            pstmt.setInt(i++, p_M_Warehouse_ID);
            pstmt.setTimestamp(i++, p_DateFrom);
            pstmt.setTimestamp(i++, p_DateTo);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                int productId = rs.getInt("M_Product_ID");
                int asiId = rs.getInt("M_AttributeSetInstance_ID");
                BigDecimal qty = rs.getBigDecimal("QtyTotal");
                if (qty == null) {
                    qty = Env.ZERO;
                }
                // A SUM over rows is null only when it has no inputs; the null guard and the
                // positive check make sure no production is created for zero or negative
                // quantities.
                if (productId > 0 && qty.signum() > 0) {
                    list.add(new ProdAgg(productId, asiId, qty));
                }
            }
        } finally {
            DB.close(rs, pstmt);
        }

        return list;
    }

    /**
     * Builds and saves a production header, creates its lines from the chosen BOM and returns the
     * new ID. A missing doc type, a missing BOM or an error text from createLines throws, and
     * doIt's savepoint undoes the group.
     */
    private int createProduction(int M_Product_ID, int M_AttributeSetInstance_ID, BigDecimal qty, int M_Locator_ID) {
        int AD_Client_ID = Env.getAD_Client_ID(getCtx());
        int AD_Org_ID = Env.getAD_Org_ID(getCtx());

        MProduction prod = new MProduction(getCtx(), 0, get_TrxName());
        prod.setAD_Org_ID(AD_Org_ID);

        // The doc type is picked by name prefix within the client: a type of the current org comes
        // before org 0, and the highest ID breaks ties.
        int C_DocTypeTarget_ID = DB.getSQLValueEx(
                get_TrxName(),
                "SELECT C_DocType_ID FROM C_DocType WHERE IsActive='Y' "
                + "  AND AD_Client_ID=? "
                + "  AND AD_Org_ID IN (0, ?) "
                + "  AND UPPER(Name) LIKE 'PRODUC%' ORDER BY AD_Org_ID DESC, C_DocType_ID DESC LIMIT 1",
                AD_Client_ID, AD_Org_ID
        );

        if (C_DocTypeTarget_ID <= 0) {
            throw new IllegalArgumentException("No encontr\u00e9 DocType de Producci\u00f3n para el cliente/org");
        }

        prod.setC_DocType_ID(C_DocTypeTarget_ID);
        prod.setM_Locator_ID(M_Locator_ID);
        prod.setM_Product_ID(M_Product_ID);
        prod.setProductionQty(qty);

        // Fecha (MovementDate en cabecera de Producción)
        prod.setMovementDate(p_ProdDate);

        prod.setDescription("Auto desde NV (Proceso)- Producto=" + M_Product_ID + " Qty=" + qty);

        int bomId = getBestBOM_ID(M_Product_ID); // búsqueda por mejor BOM y no solo por el default
        if (bomId <= 0) {
            MProduct p = MProduct.get(getCtx(), M_Product_ID);
            throw new IllegalArgumentException("Producto sin BOM usable: " + p.getValue() + " - " + p.getName());
        }
        prod.setPP_Product_BOM_ID(bomId);
        ProductionWorkflowService.addCompletedBatch(prod);

        // The header is saved before createLines so the lines can reference its ID.
        prod.saveEx();

        String err = prod.createLines(true);
        if (err != null && err.trim().length() > 0) {
            throw new IllegalStateException("Error createLines() en " + prod.getDocumentNo() + ": " + err);
        }
        // doIt runs the same alignment again once the production has been processed.
        forceHeaderLocatorOnAllLines(prod.getM_Production_ID());

        return prod.getM_Production_ID();
    }

    /**
     * Links the group's shipment lines to the production through an UPDATE ... FROM (PostgreSQL
     * syntax). It reuses the candidate filters for shipment type, warehouse, dates, the unlinked
     * state and the invoice, and matches the line's product and any transaction with the group's
     * ASI. It returns the number of lines updated.
     */
    private int markInOutLines(int M_Product_ID, int M_AttributeSetInstance_ID, int M_Production_ID) {
        String sql
                = "UPDATE M_InOutLine iol "
                + "SET M_Production_ID = ?, "
                + "    Updated = CURRENT_TIMESTAMP, "
                + "    UpdatedBy = ? "
                + "FROM M_InOut io "
                + "WHERE io.M_InOut_ID = iol.M_InOut_ID "
                + "  AND io.IsSOTrx = 'Y' "
                + "  AND io.DocStatus IN ('CO','CL') "
                + "  AND io.MovementType = 'C-' "
                + "  AND io.M_Warehouse_ID = ? "
                + "  AND io.MovementDate >= ? "
                + "  AND io.MovementDate <= ? "
                + "  AND io.IsActive = 'Y' "
                + "  AND iol.IsActive = 'Y' "
                + "  AND iol.M_Product_ID = ? "
                + "  AND COALESCE(iol.M_Production_ID,0) = 0 "
                + "  AND EXISTS ( "
                + "      SELECT 1 "
                + "      FROM M_Transaction trx "
                + "      WHERE trx.M_InOutLine_ID = iol.M_InOutLine_ID "
                + "        AND trx.M_Product_ID = iol.M_Product_ID "
                + "        AND COALESCE(trx.M_AttributeSetInstance_ID,0) = ? "
                + "  ) "
                + "  AND EXISTS ( "
                + "      SELECT 1 "
                + "      FROM C_InvoiceLine il "
                + "      JOIN C_Invoice inv ON inv.C_Invoice_ID = il.C_Invoice_ID "
                + "      WHERE il.M_InOutLine_ID = iol.M_InOutLine_ID "
                + "        AND inv.IsSOTrx = 'Y' "
                + "        AND inv.DocStatus IN ('CO','CL') "
                + "        AND UPPER(COALESCE(inv.EK_DescriptionFEL,'')) LIKE '%ENVIADO%' "
                + "  )";

        // The array order must match the seven placeholders from top to bottom, starting with the
        // SET values and then the WHERE values.
        Object[] params = new Object[]{
            M_Production_ID,
            Env.getAD_User_ID(getCtx()),
            p_M_Warehouse_ID,
            p_DateFrom,
            p_DateTo,
            M_Product_ID,
            M_AttributeSetInstance_ID
        };

        return DB.executeUpdateEx(sql, params, get_TrxName());
    }

    /**
     * Completes a processed production and returns false instead of throwing, so doIt can report
     * the status and keep the group's other changes.
     */
    private boolean completeProduction(int M_Production_ID) throws Exception {
        MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
        // Loading an ID that has no row gives an object whose ID is 0, which is reported as a
        // failure.
        if (prod.getM_Production_ID() <= 0) {
            return false;
        }

        // Both a false result from processIt and an exception count as failure, and either one
        // undoes the completion's own changes.
        Trx trx = Trx.get(get_TrxName(), false);
        // This savepoint is nested inside the group savepoint that doIt took, so rolling back here
        // leaves the earlier processing and marks in place.
        Savepoint savepoint = trx.setSavepoint(null);
        try {
            if (!prod.processIt("CO")) { // Complete
                log.warning("No se pudo completar producci\u00f3n " + M_Production_ID + ": " + prod.getProcessMsg());
                trx.rollback(savepoint);
                return false;
            }
            prod.saveEx();
            return true;
        } catch (Exception ex) {
            log.warning("No se pudo completar producci\u00f3n " + M_Production_ID + ": " + ex.getMessage());
            trx.rollback(savepoint);
            return false;
        }
    }

    /**
     * One M_Storage row; the caller uses only asiId from it.
     */
    private static class BestStock {

        int locatorId;
        int asiId;
        BigDecimal qtyOnHand;

        BestStock(int locatorId, int asiId, BigDecimal qtyOnHand) {
            this.locatorId = locatorId;
            this.asiId = asiId;
            this.qtyOnHand = qtyOnHand;
        }
    }

    /**
     * REGLA (solo para ASI > 0): 1) Prioridad según SIGNO de QtyOnHand:
     * - si finalProduct=true => primero negativos, luego ceros, luego positivos
     * - si finalProduct=false => primero positivos, luego ceros, luego negativos
     *
     * 2) Dentro de cada grupo: - positivos => mayor positivo - negativos =>
     * mayor negativo (el más cercano a cero)
     *
     * 3) Desempate => mayor ASI
     */
    private BestStock getBestASIInLocator_BestRule(int M_Product_ID, int M_Locator_ID, boolean isFinalProduct) {

        // Example with stock rows ASI 10 at 5, ASI 11 at -2, ASI 12 at -7 and ASI 13 at 0. For a
        // final product the negative rows come first, ordered -2 then -7, so ASI 11 wins. For a
        // component the positive rows come first, so ASI 10 wins. The CASE that does not apply to
        // a group is null for all of its rows, so it never reorders them; zeros fall through to
        // the ASI tie-break.
        String orderRule;

        if (isFinalProduct) {
            orderRule
                    = "  CASE "
                    + "    WHEN s.QtyOnHand < 0 THEN 0 "
                    + "    WHEN s.QtyOnHand = 0 THEN 1 "
                    + "    ELSE 2 "
                    + "  END, "
                    + "  CASE WHEN s.QtyOnHand < 0 THEN s.QtyOnHand END DESC, "
                    + "  CASE WHEN s.QtyOnHand > 0 THEN s.QtyOnHand END DESC, ";
        } else {
            orderRule
                    = "  CASE "
                    + "    WHEN s.QtyOnHand > 0 THEN 0 "
                    + "    WHEN s.QtyOnHand = 0 THEN 1 "
                    + "    ELSE 2 "
                    + "  END, "
                    + "  CASE WHEN s.QtyOnHand > 0 THEN s.QtyOnHand END DESC, "
                    + "  CASE WHEN s.QtyOnHand < 0 THEN s.QtyOnHand END DESC, ";
        }

        // Only ASI rows above 0 in the header locator are considered, and only the first row after
        // ordering is read.
        String sql
                = "SELECT s.M_Locator_ID, s.M_AttributeSetInstance_ID, s.QtyOnHand "
                + "FROM M_Storage s "
                + "WHERE s.M_Product_ID=? "
                + "  AND s.M_Locator_ID=? "
                + "  AND s.M_AttributeSetInstance_ID > 0 "
                + "ORDER BY "
                + orderRule
                + "  s.M_AttributeSetInstance_ID DESC";

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = DB.prepareStatement(sql, get_TrxName());
            pstmt.setInt(1, M_Product_ID);
            pstmt.setInt(2, M_Locator_ID);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                return new BestStock(rs.getInt(1), rs.getInt(2), rs.getBigDecimal(3));
            }
        } catch (Exception e) {
            // A query error is logged and yields null, which leaves the line without an ASI.
            log.warning("getBestASIInLocator_BestRule error: " + e.getMessage());
        } finally {
            DB.close(rs, pstmt);
        }

        return null;
    }

    /**
     * Runs the "PR" action on the production. A missing production, a false result or an exception
     * returns false; unlike completion, this takes no savepoint of its own.
     */
    private boolean processProductionToProcessed(int M_Production_ID) {
        MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
        if (prod.getM_Production_ID() <= 0) {
            return false;
        }

        try {
            // Same as completion: a false result or an exception makes this return false.
            if (!prod.processIt("PR")) {
                log.warning("No se pudo procesar producci\u00f3n " + M_Production_ID + ": " + prod.getProcessMsg());
                return false;
            }
            prod.saveEx();
            return true;
        } catch (Exception ex) {
            log.warning("No se pudo procesar producci\u00f3n " + M_Production_ID + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Fills in missing ASIs on lines whose product uses instance attributes, choosing from stock
     * in the header locator; lines that already have an ASI are left alone.
     */
    private void assignBestASIToAllLines(int M_Production_ID) {
        MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
        int headerLocatorId = prod.getM_Locator_ID();

        MProductionLine[] lines = prod.getLines();
        if (lines == null || lines.length == 0) {
            return;
        }

        for (MProductionLine line : lines) {

            int M_Product_ID = line.getM_Product_ID();
            if (M_Product_ID <= 0) {
                continue;
            }

            MProduct p = MProduct.get(getCtx(), M_Product_ID);

            // Solo productos con atributos de instancia y línea sin ASI
            if (!p.isInstanceAttribute() || line.getM_AttributeSetInstance_ID() > 0) {
                continue;
            }

            // The final product line reaches this point only when the group's ASI was 0, because
            // assignASIToFinalProductLine has already set any positive ASI.
            boolean isFinalProduct = (M_Product_ID == prod.getM_Product_ID());

            BestStock best = getBestASIInLocator_BestRule(M_Product_ID, headerLocatorId, isFinalProduct);
            // When no stock row has an ASI above 0, the line is not changed.
            if (best != null) {
                line.setM_AttributeSetInstance_ID(best.asiId);
                line.saveEx();
            }
        }
    }

    /**
     * Picks the BOM for a product that is active and not expired on the production day. BOMs whose
     * DocumentNo contains the given text come first, then the default BOM, then the lowest ID;
     * callers treat a result of 0 or below as none.
     */
    private int getBestBOM_ID(int M_Product_ID) {

        String sql
                = "SELECT b.PP_Product_BOM_ID "
                + "FROM PP_Product_BOM b "
                + "WHERE b.M_Product_ID=? "
                + "  AND b.IsActive='Y' "
                + "  AND (b.ValidTo IS NULL OR b.ValidTo >= ?) "
                + "ORDER BY "
                + "  CASE WHEN b.DocumentNo ILIKE '%desempa%' THEN 0 ELSE 1 END, " // prioridad
                + "  b.IsDefault DESC, "
                + "  b.PP_Product_BOM_ID ASC "
                + "LIMIT 1";

        return DB.getSQLValueEx(get_TrxName(), sql, M_Product_ID, TimeUtil.getDay(p_ProdDate));
    }

    /**
     * Copies the header locator onto every production line, so consumption and output use the
     * warehouse's 'w' locator.
     */
    private void forceHeaderLocatorOnAllLines(int M_Production_ID) {

        MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
        int headerLocatorId = prod.getM_Locator_ID();

        for (MProductionLine line : prod.getLines()) {
            // Only lines that differ are saved, which avoids needless writes when the locators
            // already match.
            if (line.getM_Locator_ID() != headerLocatorId) {
                line.setM_Locator_ID(headerLocatorId);
                line.saveEx();
            }
        }
    }

    /**
     * Gives the shipped ASI to the output so the produced stock matches what was delivered; a
     * group ASI of 0 changes nothing.
     */
    private void assignASIToFinalProductLine(int M_Production_ID, int M_Product_ID, int M_AttributeSetInstance_ID) {

        if (M_AttributeSetInstance_ID <= 0) {
            return;
        }

        MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());

        for (MProductionLine line : prod.getLines()) {

            // Every line whose product equals the group's product gets the ASI, not only the first
            // one.
            if (line.getM_Product_ID() == M_Product_ID) {
                line.setM_AttributeSetInstance_ID(M_AttributeSetInstance_ID);
                line.saveEx();
            }
        }
    }

}
