/*
 * Estimates and stores the unit cost (CostAmt) of a sales order line. Before any production
 * exists, estimate builds an unsaved MProduction from the line and picks a BOM. It previews that
 * BOM's lines and passes them through ProductionMaterialAdjuster. It then divides the cost of
 * consumed materials by the finished quantity, and updateOrderLine writes the result unless a live
 * production is already linked. Once a production exists, updateFromProduction recomputes the same
 * ratio in SQL from its saved lines. Both paths value materials with adempiere.getcost at the
 * movement date and write CostAmt in the caller's transaction.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.process.ProductionMaterialAdjuster;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Calcula el costo unitario de una línea de pedido usando la previsualización
 * de la receta. Los materiales se valoran con adempiere.getcost() y, cuando existe,
 * el AttributeSetInstance de la línea se asigna al producto terminado.
 */
public final class ProductionCostEstimator {
    private static final CLogger log = CLogger.getCLogger(ProductionCostEstimator.class);
    private ProductionCostEstimator() {}

    /**
     * Returns zero when there is nothing to cost: no line or product, a purchase order, or no BOM
     * for a product not flagged as BOM. Throws when a BOM product has no BOM, a material has no
     * positive cost, or the preview yields no output or no consumption. Example: materials 2 units
     * at 3.00 and 0.5 at 10.00 with finished quantity 4 give (6 + 5) / 4 = 2.75.
     */
    public static BigDecimal estimate(MOrderLine orderLine) {
        if (orderLine == null || orderLine.getM_Product_ID() <= 0) return Env.ZERO;
        MOrder order = orderLine.getParent();
        if (order == null || !order.isSOTrx()) return Env.ZERO;

        MProduct product = MProduct.get(orderLine.getCtx(), orderLine.getM_Product_ID());
        if (product == null) return Env.ZERO;
        Timestamp date = getMovementDate(orderLine, order);
        int bomId = findProductionBom(orderLine, date);
        // A product flagged as BOM must have a recipe, so a missing one is an error rather than a
        // zero cost.
        if (bomId <= 0 && product.isBOM()) {
            throw new AdempiereException("No hay receta de producción activa para el producto "
                    + orderLine.getM_Product_ID() + '.');
        }
        if (bomId <= 0) return Env.ZERO;

        MProduction production = new MProduction(orderLine);
        production.setPP_Product_BOM_ID(bomId);
        production.setMovementDate(date);
        int outputASI = orderLine.getM_AttributeSetInstance_ID();
        // The value is set only when the table has this column, so the code also runs where
        // M_Production lacks it.
        if (outputASI > 0 && production.get_ColumnIndex("M_AttributeSetInstance_ID") >= 0) {
            production.set_ValueOfColumn("M_AttributeSetInstance_ID", outputASI);
        }
        MProductionLine[] previewLines = production.previewLines();
        // Copied into a mutable list because the adjuster receives this same list, and its changes
        // feed the costing loop below.
        List<MProductionLine> lines = new ArrayList<MProductionLine>(Arrays.asList(previewLines));
        for (MProductionLine line : lines) {
            // Finished-product lines take the order line's ASI so the previewed output matches the
            // ordered variant.
            if (line != null && line.isEndProduct() && orderLine.getM_AttributeSetInstance_ID() > 0) {
                line.setM_AttributeSetInstance_ID(orderLine.getM_AttributeSetInstance_ID());
            }
        }
        // Costing reads the list after this call, so whatever it changes in the preview lines is
        // what gets valued.
        ProductionMaterialAdjuster.applyPreview(orderLine.getCtx(), production, lines, 1000036);

        BigDecimal finishedQty = Env.ZERO;
        BigDecimal materialCost = Env.ZERO;
        Map<Integer, BigDecimal> costs = new HashMap<Integer, BigDecimal>();
        int materialLines = 0;
        for (MProductionLine line : lines) {
            // Inactive lines, lines without a product and lines without a quantity are ignored
            // entirely.
            if (line == null || !line.isActive() || line.getM_Product_ID() <= 0
                    || line.getMovementQty() == null) continue;
            // End-product lines only add to the output quantity; a zero or negative output line
            // adds nothing.
            if (line.isEndProduct()) {
                if (line.getMovementQty().signum() > 0) {
                    finishedQty = finishedQty.add(line.getMovementQty());
                }
                continue;
            }
            // Consumed materials carry negative quantities; zero or positive material lines are
            // skipped and are not counted in materialLines.
            if (line.getMovementQty().signum() >= 0) continue;

            // Cache per product, so a material appearing on several lines is looked up once; the
            // cost is applied to the absolute quantity.
            BigDecimal cost = costs.get(line.getM_Product_ID());
            if (cost == null) {
                cost = DB.getSQLValueBD(orderLine.get_TrxName(),
                        "SELECT adempiere.getcost(?, ?)", line.getM_Product_ID(), date);
                if (cost == null || cost.signum() <= 0) {
                    throw new AdempiereException("No hay costo unitario disponible para el material "
                            + line.getM_Product_ID() + " a la fecha " + date + '.');
                }
                costs.put(line.getM_Product_ID(), cost);
            }
            materialCost = materialCost.add(cost.multiply(line.getMovementQty().abs()));
            materialLines++;
        }
        // Checked before dividing, so the division below never sees zero output.
        if (finishedQty.signum() <= 0) {
            throw new AdempiereException("La receta no produjo una cantidad positiva para calcular el costo unitario.");
        }
        // Rejects a positive output with no costed consumption instead of returning a zero cost.
        if (materialLines == 0) {
            throw new AdempiereException("La receta no contiene materiales con consumo positivo para estimar el costo.");
        }
        // The result is rounded to 12 decimals with HALF_UP.
        return materialCost.divide(finishedQty, 12, RoundingMode.HALF_UP);
    }

    /**
     * Skips unsaved lines and lines with a live production, leaving their cost to
     * updateFromProduction. Estimation failures are logged with the line id and rethrown, so the
     * caller's save fails instead of keeping a stale cost. A zero estimate is still written.
     */
    public static void updateOrderLine(MOrderLine orderLine) {
        if (orderLine == null || orderLine.get_ID() <= 0) return;
        if (hasLinkedProduction(orderLine)) return;
        BigDecimal cost;
        try {
            cost = estimate(orderLine);
        } catch (RuntimeException ex) {
            log.warning("No se pudo estimar CostAmt unitario para C_OrderLine_ID="
                    + orderLine.getC_OrderLine_ID() + ": " + ex.getMessage());
            throw ex;
        }
        persistOrderLineCost(orderLine, cost);
    }

    /**
     * True only for a saved line with at least one production whose DocStatus is not VO or RE;
     * when no row matches, getSQLValue returns -1.
     */
    public static boolean hasLinkedProduction(MOrderLine orderLine) {
        return orderLine != null
                && orderLine.get_ID() > 0
                && DB.getSQLValue(orderLine.get_TrxName(),
                        "SELECT M_Production_ID FROM M_Production WHERE C_OrderLine_ID=? "
                                + "AND DocStatus NOT IN ('VO','RE') ORDER BY M_Production_ID DESC LIMIT 1",
                        orderLine.getC_OrderLine_ID()) > 0;
    }

    /**
     * Runs only for productions tied to an order line. A null unit cost, from missing material
     * cost or no output, is logged and leaves CostAmt unchanged. The write goes through SQL, so an
     * MOrderLine already loaded in memory keeps its old CostAmt.
     */
    public static void updateFromProduction(MProduction production) {
        if (production == null || production.get_ValueAsInt("C_OrderLine_ID") <= 0) return;
        BigDecimal cost = getProductionUnitCost(production);
        if (cost == null) {
            log.warning("No se pudo recalcular CostAmt unitario desde la producción "
                    + production.getM_Production_ID() + ": faltan costos o cantidad de salida.");
            return;
        }
        int orderLineID = production.get_ValueAsInt("C_OrderLine_ID");
        DB.executeUpdateEx("UPDATE C_OrderLine SET CostAmt=?, Updated=CURRENT_TIMESTAMP, UpdatedBy=? "
                + "WHERE C_OrderLine_ID=?",
                new Object[]{cost, production.getUpdatedBy(), orderLineID}, production.get_TrxName());
    }

    /**
     * Computes the same ratio as estimate, but from saved lines. Output is the sum of positive,
     * active end-product quantities. Each active, negative non-end-product line is valued at
     * getcost on the production's MovementDate times its absolute quantity. Returns null when
     * output is not positive or any material cost is null. Unlike estimate, zero or negative costs
     * do not yield null, and the precision follows the database division.
     */
    public static BigDecimal getProductionUnitCost(MProduction production) {
        String sql = "SELECT CASE WHEN COALESCE(finished.qty,0)<=0 OR COALESCE(mat.missing_cost,0)>0 "
                + "THEN NULL ELSE COALESCE(mat.total_cost,0)/finished.qty END "
                + "FROM M_Production p "
                + "CROSS JOIN LATERAL (SELECT COALESCE(SUM(l.MovementQty),0) AS qty "
                + "FROM M_ProductionLine l WHERE l.M_Production_ID=p.M_Production_ID AND l.IsActive='Y' "
                + "AND l.IsEndProduct='Y' AND l.MovementQty>0) finished "
                + "CROSS JOIN LATERAL (SELECT COALESCE(SUM(adempiere.getcost(c.M_Product_ID,p.MovementDate) "
                + "* ABS(c.MovementQty)),0) AS total_cost, COUNT(*) FILTER "
                + "(WHERE adempiere.getcost(c.M_Product_ID,p.MovementDate) IS NULL) AS missing_cost "
                + "FROM M_ProductionLine c WHERE c.M_Production_ID=p.M_Production_ID AND c.IsActive='Y' "
                + "AND c.IsEndProduct='N' AND c.MovementQty<0) mat "
                + "WHERE p.M_Production_ID=?";
        return DB.getSQLValueBD(production.get_TrxName(), sql, production.getM_Production_ID());
    }

    /**
     * Picks the newest active BOM for the product that is valid on the date, in the line's client
     * or client 0, preferring the line's organization over org 0. BOMs whose DocumentNo contains
     * 'desempaqu' are excluded. Returns -1 when none matches.
     */
    private static int findProductionBom(MOrderLine line, Timestamp date) {
        return DB.getSQLValue(line.get_TrxName(),
                "SELECT pb.PP_Product_BOM_ID FROM PP_Product_BOM pb "
                        + "WHERE pb.IsActive='Y' AND pb.M_Product_ID=? AND pb.AD_Client_ID IN (0,?) "
                        + "AND (pb.AD_Org_ID=? OR pb.AD_Org_ID=0) AND (pb.ValidFrom IS NULL OR pb.ValidFrom<=?) "
                        + "AND (pb.ValidTo IS NULL OR pb.ValidTo>=?) "
                        + "AND LOWER(COALESCE(pb.DocumentNo,'')) NOT LIKE '%desempaqu%' "
                        + "ORDER BY CASE WHEN pb.AD_Org_ID=? THEN 0 ELSE 1 END, pb.PP_Product_BOM_ID DESC LIMIT 1",
                line.getM_Product_ID(), line.getAD_Client_ID(), line.getAD_Org_ID(), date, date, line.getAD_Org_ID());
    }

    /**
     * The promised date wins, then the order date, then the current time; this date drives both
     * BOM validity and material valuation.
     */
    private static Timestamp getMovementDate(MOrderLine line, MOrder order) {
        Timestamp date = line.getDatePromised();
        if (date == null) date = order.getDateOrdered();
        if (date == null) date = new Timestamp(System.currentTimeMillis());
        return date;
    }

    /**
     * Mirrors the SQL write in the in-memory object, so later reads of the same MOrderLine see the
     * new cost.
     */
    private static void persistOrderLineCost(MOrderLine line, BigDecimal cost) {
        DB.executeUpdateEx("UPDATE C_OrderLine SET CostAmt=?, Updated=CURRENT_TIMESTAMP, UpdatedBy=? "
                        + "WHERE C_OrderLine_ID=?",
                new Object[]{cost, line.getUpdatedBy(), line.getC_OrderLine_ID()}, line.get_TrxName());
        line.set_ValueOfColumn("CostAmt", cost);
    }
}
