/*
 * Works out and writes the consumption lines of one production document inside the caller's
 * transaction, with no commit made here. apply finds the finished-product line and then runs four
 * sections in a fixed order: cones, print material, inks and boxes. Each section gets a quantity
 * from the finished line, using plain SQL, database functions or attribute-instance values, and
 * passes it to upsertConsumptionLine as a negative MovementQty. Each section catches its own
 * exceptions and writes them to a log buffer. Only a cone error is rethrown, and only after the
 * other three sections have run. In dry-run mode the lookups and counters still run, but no line
 * is saved or deleted.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductionMaterialAdjuster {

    /**
     * Column name used both in the WHERE clause of findBestCandidateByWidth and in get_Value
     * there. Its value is cast to BigDecimal, so the column must load as a decimal.
     */
    private static final String COL_SHELF_WIDTH = "ShelfWidth"; // DECIMAL
    // ==== CATEGORÍAS / PRODUCTOS BASE ====
    private static final int CAT_ETIQUETAS = 1000685;

    /**
     * Category passed to findInkProductsFromBomLines to pick the service-type ink lines of the
     * production.
     */
    private static final int CAT_TINTAS = 1000670;

    // Atributo: "Cantidad de etiquetas por rollo"
    private static final int ATTR_LABELS_PER_ROLL = 1000041;

    // ==== CONOS ====
    private static final int CONE_PRODUCT_ID = 1053240;
    /**
     * Film cone used when no cone line exists yet and the finished product's Value contains "-15".
     * The film branch also zeroes the other of these two cones.
     */
    private static final int CONE_PRODUCT_ID_FILM_15 = 1053243;
    /**
     * Finished-product category that routes the cone section to the film branch. It also lets the
     * box fallback switch to the "-15" box.
     */
    private static final int CAT_FILM_STRECH = 1000664;

    /**
     * Box product used when the production has no box-category consumption line and the "-15" film
     * case doesn't apply.
     */
    private static final int BOX_PRODUCT_ID_NORMAL = 1053233;

    /**
     * Box used in the fallback only for a film finished product whose Value contains "-15".
     */
    private static final int BOX_PRODUCT_ID_FILM15 = 1054032;
    /**
     * Category used to find a box consumption line that already exists in the production.
     */
    private static final int CAT_CAJAS = 1000666;

    /**
     * Finished-product category that sends the cone section to the tape branch, where the width
     * rule decides the cones.
     */
    private static final int CAT_CINTAS = 1000696;

    /**
     * Attribute on the finished line's instance whose selected value's Description holds the Value
     * of the cone product to consume for labels.
     */
    private static final int ATTR_CONE_TYPE = 1000042;
    /**
     * Private constructor: the class is only a holder of static methods and is never instantiated.
     */
    private ProductionMaterialAdjuster() {

    }

    /**
     * Entry point. The production ID must be positive and must load to a record, or an
     * AdempiereException is thrown before any section runs. widthAttrID is read only by the tape
     * branch. isDryRun suppresses every save and delete. Returns a summary text built from
     * calcItems and appliedItems, or throws the cone error after all sections have run.
     */
    public static String apply(Properties ctx, int M_Production_ID, String trxName, String token, int widthAttrID, BigDecimal toleranceMM, boolean isDryRun) {
        if (M_Production_ID <= 0) {
            throw new AdempiereException("M_Production_ID inválido");
        }

        // The production is loaded in the caller's transaction so that every later query and save
        // sees the same uncommitted data.
        MProduction prod = new MProduction(ctx, M_Production_ID, trxName);
        // A non-positive ID after loading is treated as a missing record, which stops the whole
        // adjustment.
        if (prod.get_ID() <= 0) {
            throw new AdempiereException("Producción no encontrada: " + M_Production_ID);
        }

        StringBuilder logSb = new StringBuilder();
        // Counts branches that computed a quantity, including results of zero. For example, a
        // label branch that finds 0 cones still adds 1 here.
        int calcItems = 0;

        // Goes up once per upsertConsumptionLine call. That includes dry runs and calls where the
        // existing quantity already matched, so it counts attempted writes, not changed rows.
        int appliedItems = 0; // ajustes realmente aplicados

        int checked = 0;
        int replaced = 0;
        int skipped = 0;

        // An error in the cones section is thrown once the other sections have run.
        AdempiereException coneError = null;

        // ==========================
        // CONOS (etiqueta, film, cintas)
        // ==========================
        try {
            // The cone section looks up the finished line on its own; every later section repeats
            // the lookup instead of sharing this result.
            MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
            if (finished == null) {
                logSb.append("No se encontró línea de producto terminado; se omiten conos.\n");
            } else {
                int finishedLineID = finished.getM_ProductionLine_ID();
                int finishedProdId = finished.getM_Product_ID();

                // COALESCE turns a missing category into 0, which matches none of the three
                // branches, so the final else branch logs and skips cones.
                int catId = DB.getSQLValue(trxName, "SELECT COALESCE(M_Product_Category_ID,0) FROM M_Product WHERE M_Product_ID=?", finishedProdId);

                if (catId == CAT_ETIQUETAS) {

                    // Calcular conos a partir de las etiquetas por rollo del ASI
                    BigDecimal cones = calcLabelConesFromFinishedLine(trxName, finishedLineID);
                    // Counted before the zero check, so a zero-cone result still counts as a
                    // calculated item.
                    calcItems++;
                    if (cones == null) {
                        cones = Env.ZERO;
                    }

                    // With zero cones, nothing is written and no existing cone line is removed, so
                    // earlier cone lines stay as they were.
                    if (cones.signum() == 0) {
                        logSb.append("Conos calculados = 0; no se agregan conos.\n");
                    } else {
                        // Producto cono indicado por el atributo de tipo de cono del ASI del terminado
                        int coneProductId = getConeProductIdFromFinishedLineASI(trxName, finishedLineID);

                        // This exception is caught at the section's catch, stored as coneError and
                        // rethrown only after inks, print material and boxes have run.
                        if (coneProductId <= 0) {
                            throw new AdempiereException(
                                    "No se encontró producto cono desde el atributo "
                                    + ATTR_CONE_TYPE + " del ASI del producto terminado"
                            );
                        }

                        // Borrar cualquier otra línea de consumo con producto "CON###" que no sea el esperado
                        removeOtherEtiquetaConeLines(ctx, trxName, prod, finished, coneProductId, isDryRun, logSb);

                        // Consumo negativo
                        BigDecimal targetQty = cones.negate();

                        // For example, 11 computed cones become a target of -11 on the single line
                        // for the cone product taken from the attribute.
                        upsertConsumptionLine(
                                ctx, trxName, prod, finished,
                                coneProductId, targetQty,
                                isDryRun,
                                "AUTO: Conos etiqueta (" + coneProductId + ") = " + targetQty
                        );

                        // Counted even in dry run, as with every other upsert call.
                        appliedItems++;
                    }
                } else if (catId == CAT_FILM_STRECH) {

                    // ABS makes the sign of the finished line irrelevant. One film cone is
                    // consumed per produced unit, so a produced quantity of 40 becomes a target of
                    // -40.
                    BigDecimal qty = DB.getSQLValueBD(
                            trxName,
                            "SELECT ABS(COALESCE(MovementQty,0)) "
                            + "FROM M_ProductionLine "
                            + "WHERE M_ProductionLine_ID=?",
                            finishedLineID);

                    if (qty == null || qty.signum() == 0) {
                        logSb.append("Conos film: cantidad = 0; no se agregan conos.\n");

                    } else {

                        // Reuses the product of the first active consumption line, by Line then
                        // ID, whose product Value or Name contains "CONF". A result of 0 or less
                        // means no such line, and the "-15" rule then decides.
                        int coneProductId = findExistingConeLineProductId(trxName, prod.getM_Production_ID());

                        calcItems++;

                        if (coneProductId <= 0) {
                            String finishedValue = DB.getSQLValueString(
                                    trxName,
                                    "SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
                                    finishedProdId
                            );

                            // For example, a finished Value such as "X-15-A" contains "-15" and
                            // selects the second film cone. Any other Value, or an empty one,
                            // selects the first.
                            boolean is15Film = finishedValue != null && finishedValue.contains("-15");

                            coneProductId = is15Film
                                    ? CONE_PRODUCT_ID_FILM_15
                                    : CONE_PRODUCT_ID;
                        }

// anular el otro cono si ya existe
                        int[] coneCandidates = new int[]{CONE_PRODUCT_ID, CONE_PRODUCT_ID_FILM_15};

                        // Each candidate cone other than the chosen one has its newest active line
                        // set to zero quantity rather than deleted. If the chosen product came
                        // from the "CONF" lookup and is neither candidate, both candidates are
                        // zeroed.
                        for (int otherId : coneCandidates) {
                            if (otherId == coneProductId) {
                                continue;
                            }

                            // DESC with LIMIT 1 targets only the newest active line of that cone,
                            // so older duplicate lines of it keep their quantity.
                            int otherLineId = DB.getSQLValue(
                                    trxName,
                                    "SELECT M_ProductionLine_ID "
                                    + "FROM M_ProductionLine "
                                    + "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
                                    + "ORDER BY M_ProductionLine_ID DESC LIMIT 1",
                                    prod.getM_Production_ID(),
                                    otherId
                            );

                            if (otherLineId > 0) {

                                if (!isDryRun) {
                                    MProductionLine other
                                            = new MProductionLine(ctx, otherLineId, trxName);

                                    // The zeroed line keeps its product, and its description is
                                    // replaced rather than appended, naming the cone that was
                                    // kept.
                                    other.setMovementQty(BigDecimal.ZERO);
                                    other.setDescription(
                                            "AUTO: eliminado por cono existente="
                                            + coneProductId
                                    );
                                    other.saveEx();
                                }
                            }
                        }

                        // The target is the produced quantity negated, so a line that already
                        // holds that value is left untouched by the upsert.
                        BigDecimal targetQty = qty.negate();

                        upsertConsumptionLine(
                                ctx, trxName, prod, finished,
                                coneProductId,
                                targetQty,
                                isDryRun,
                                "AUTO: Conos Film (" + coneProductId + ") = " + targetQty
                        );

                        appliedItems++;
                    }

                } else if (catId == CAT_CINTAS) {

                    // Same ABS read as the film branch. The tape rule multiplies this produced
                    // quantity by each cone multiplier.
                    BigDecimal qtyProduced = DB.getSQLValueBD(
                            trxName,
                            "SELECT ABS(COALESCE(MovementQty,0)) "
                            + "FROM M_ProductionLine "
                            + "WHERE M_ProductionLine_ID=?",
                            finishedLineID);

                    // Counted before the quantity check, so a zero production still counts as
                    // calculated.
                    calcItems++;

                    // Tapes need the width attribute of the finished ASI; its value's Description
                    // holds the cone rule, and a missing ASI, width, rule or valid cone ends
                    // this section and fails the adjustment with that error.
                    if (qtyProduced == null || qtyProduced.signum() <= 0) {
                        logSb.append("Conos cintas: cantidad producida = 0; no se agregan conos.\n");

                    } else {

                        // The instance ID is taken from the loaded finished line, whereas the
                        // label helpers read it again through SQL.
                        int asiId = finished.getM_AttributeSetInstance_ID();

                        if (asiId <= 0) {
                            throw new AdempiereException(
                                    "El producto terminado no tiene ASI"
                            );
                        }

                        // widthName is the Name of the attribute value selected in the finished
                        // line's instance for widthAttrID, not a number.
                        String widthName = getWidthFromASI(
                                trxName,
                                asiId,
                                widthAttrID
                        );

                        if (widthName == null || widthName.isEmpty()) {
                            throw new AdempiereException(
                                    "No se encontró ancho en el ASI"
                            );
                        }

                        // The rule is the Description of the attribute value with that same Name
                        // under the same attribute, so the width value and its cone rule sit on
                        // one record.
                        String ruleDesc = getConeRuleByWidthName(
                                trxName,
                                widthAttrID,
                                widthName
                        );

                        if (ruleDesc == null || ruleDesc.isEmpty()) {
                            throw new AdempiereException(
                                    "El ancho "
                                    + widthName
                                    + " no tiene regla de conos"
                            );
                        }

                        // For example, rule "CON76x2, CON152x1" with a produced quantity of 10
                        // gives {76=20, 152=10}. A malformed token throws inside parseConeRule.
                        Map<Integer, BigDecimal> coneMap
                                = parseConeRule(ruleDesc, qtyProduced);

                        // An empty map is possible only if every comma-separated token is blank,
                        // because any non-blank token that does not match throws in the parser.
                        if (coneMap.isEmpty()) {
                            throw new AdempiereException(
                                    "La regla del ancho "
                                    + widthName
                                    + " no contiene conos válidos"
                            );
                        }

                        // Lines for cone sizes not in the rule are deleted before any upsert.
                        // Those deletions stay in the transaction even if a later size has no
                        // product and this branch throws.
                        removeUnexpectedConeLines(
                                ctx,
                                trxName,
                                prod,
                                finished,
                                coneMap,
                                isDryRun,
                                logSb
                        );

                        // The LinkedHashMap keeps the order in which each size first appears in
                        // the rule, so lines are upserted in rule order.
                        for (Map.Entry<Integer, BigDecimal> e
                                : coneMap.entrySet()) {

                            int coneSize = e.getKey();

                            BigDecimal coneQty = e.getValue();

                            // The size is turned into a product Value. For example, size 76 is
                            // looked up as "CON076".
                            int coneProductId
                                    = getConeProductIdBySize(
                                            trxName,
                                            coneSize
                                    );

                            // A rule size with no active product Value "CON" plus the zero-padded
                            // size stops the loop and the error is passed on to the caller.
                            if (coneProductId <= 0) {
                                throw new AdempiereException(
                                        "No existe producto para cono "
                                        + coneSize
                                );
                            }

                            // For example, a map entry of 20 for size 76 gives a target of -20 on
                            // the "CON076" line.
                            BigDecimal targetQty
                                    = coneQty.negate();

                            // Every cone of the rule gets the same description tag, naming the
                            // width and the whole rule text.
                            upsertConsumptionLine(
                                    ctx,
                                    trxName,
                                    prod,
                                    finished,
                                    coneProductId,
                                    targetQty,
                                    isDryRun,
                                    "AUTO: Conos Cintas ancho "
                                    + widthName
                                    + " regla ["
                                    + ruleDesc
                                    + "]"
                            );

                            // Counted once per cone size in the rule, so a two-size rule adds 2.
                            appliedItems++;
                        }

                        // Written only when every size got a product and went through the upsert;
                        // a throw above skips this log.
                        logSb.append(
                                "Conos cintas calculados por ancho "
                                + widthName
                                + " con regla "
                                + ruleDesc
                                + " y qty "
                                + qtyProduced
                                + "\n"
                        );
                    }

                } else {
                    // Reached for any category other than the three handled above, including 0
                    // when the product has no category.
                    logSb.append("Producto no es etiqueta ni film (cat=")
                            .append(catId)
                            .append("); se omiten conos.\n");
                }
            }
        } catch (Exception ex) {
            // getMessage can be null, which StringBuilder appends as the text "null".
            logSb.append("Error en conos: ").append(ex.getMessage()).append('\n');
            // Wrapping keeps the deferred throw at the end to a single exception type while
            // keeping the cause.
            coneError = ex instanceof AdempiereException ? (AdempiereException) ex : new AdempiereException(ex);
        }

        // ==========================
        // MATERIAL DE IMPRESIÓN (adempiere.getic_printmaterial / _m2)
        // ==========================
        try {
            // The finished line is looked up again, independently of the cone section and its
            // outcome.
            MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
            if (finished == null) {
                logSb.append("No se encontró línea de producto terminado; se omite material de impresión.\n");
            } else {
                int finishedLineID = finished.getM_ProductionLine_ID();

                // The database function returns a product ID for the print material. A value of 0
                // or less means there is none and the section only logs.
                int matProdID = DB.getSQLValue(
                        trxName,
                        "SELECT adempiere.getic_printmaterial(?)",
                        finishedLineID
                );

                if (matProdID > 0) {
                    // Square metres from the second database function become the consumption
                    // quantity of the material product.
                    BigDecimal m2 = DB.getSQLValueBD(
                            trxName,
                            "SELECT adempiere.getic_printmaterial_m2(?)",
                            finishedLineID
                    );
                    // Unlike cones, inks and boxes, there is no zero check. A zero or null m2
                    // still upserts the line with quantity 0.
                    calcItems++;
                    if (m2 == null) {
                        m2 = Env.ZERO;
                    }

                    BigDecimal targetQty = m2.negate();

                    // For example, m2 = 12.5 sets the material line to -12.5 and tags it with the
                    // unnegated value.
                    upsertConsumptionLine(
                            ctx, trxName, prod, finished,
                            matProdID, targetQty,
                            isDryRun,
                            "AUTO: material impresión m2=" + m2
                    );

                    appliedItems++;
                } else {
                    logSb.append("getic_printmaterial devolvió 0; no se agrega material de impresión.\n");
                }
            }
        } catch (Exception ex) {
            // Errors here are only logged; they neither stop later sections nor reach the caller.
            logSb.append("Error en material impresión: ").append(ex.getMessage()).append('\n');
        }

        // ==========================
        // TINTAS (adempiere.getic_printerink)
        // Se identifican desde la BOM/LDM existente de la producción.
        // ==========================
        try {
            MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
            if (finished == null) {
                logSb.append("No se encontró línea de producto terminado; se omiten tintas.\n");
            } else {
                // Only service-type ink products already present as consumption lines are
                // adjusted. The section never adds an ink product that isn't in the production.
                List<Integer> inkProductIds = findInkProductsFromBomLines(trxName, prod.getM_Production_ID(), CAT_TINTAS);
                if (inkProductIds == null || inkProductIds.isEmpty()) {
                    logSb.append("La BOM/LDM no contiene productos de categoría tinta tipo servicio; se omite ajuste de tinta.\n");
                } else {
                    int finishedLineID = finished.getM_ProductionLine_ID();

                    // One quantity from the database function is applied to every ink product. For
                    // example, two inks and 3.5 set both lines to -3.5.
                    BigDecimal inkQty = DB.getSQLValueBD(
                            trxName,
                            "SELECT adempiere.getic_printerink(?)",
                            finishedLineID
                    );
                    // Counted once for the whole ink section, however many ink products are
                    // adjusted.
                    calcItems++;

                    if (inkQty == null) {
                        inkQty = Env.ZERO;
                    }

                    if (inkQty.signum() == 0) {
                        logSb.append("getic_printerink devolvió 0; no se ajustan tintas.\n");
                    } else {
                        BigDecimal targetQty = inkQty.negate();

                        for (Integer inkProductId : inkProductIds) {
                            // Guards against null or non-positive IDs; the SQL result list always
                            // holds ints.
                            if (inkProductId == null || inkProductId <= 0) {
                                continue;
                            }

                            upsertConsumptionLine(
                                    ctx, trxName, prod, finished,
                                    inkProductId, targetQty,
                                    isDryRun,
                                    "AUTO: tinta (" + inkProductId + ") = " + targetQty
                            );

                            appliedItems++;
                        }

                        // The logged count is the size of the list, not the number of upsert calls
                        // made.
                        logSb.append("Tintas tipo servicio ajustadas: ")
                                .append(inkProductIds.size())
                                .append(" con cantidad ")
                                .append(targetQty)
                                .append("\n");
                    }
                }
            }
        } catch (Exception ex) {
            // Ink errors are logged only and do not reach the caller.
            logSb.append("Error en tintas: ").append(ex.getMessage()).append('\n');
        }

        // ==========================
        // CAJAS (adempiere.getic_cajk_boxes)
        // ==========================
        try {
            MProductionLine finished = findFinishedProductLine(ctx, trxName, prod);
            if (finished == null) {
                logSb.append("No se encontró línea de producto terminado; se omiten cajas.\n");
            } else {
                int finishedLineID = finished.getM_ProductionLine_ID();

                // Box count comes from a database function keyed by the finished line.
                BigDecimal boxes = DB.getSQLValueBD(
                        trxName,
                        "SELECT adempiere.getic_cajk_boxes(?)",
                        finishedLineID
                );
                // Counted before the zero check, like the other sections.
                calcItems++;
                if (boxes == null) {
                    boxes = Env.ZERO;
                }

                if (boxes.signum() == 0) {
                    logSb.append("getic_cajk_boxes devolvió 0; no se agregan cajas.\n");
                } else {
                    BigDecimal targetQty = boxes.negate();

                    // 1) Intentar usar la caja ya existente en la producción
                    int boxProductId = findBoxProductFromBomLines(trxName, prod.getM_Production_ID(), CAT_CAJAS);

                    // 2) Fallback si la OP viene sin caja
                    if (boxProductId <= 0) {
                        // The fallback runs only when no box-category consumption line exists; an
                        // existing box product always wins.
                        int finishedProdId = finished.getM_Product_ID();

                        // Without COALESCE, a missing product or category gives a non-matching
                        // value, and the normal box stays selected.
                        int catId = DB.getSQLValue(
                                trxName,
                                "SELECT M_Product_Category_ID FROM M_Product WHERE M_Product_ID=?",
                                finishedProdId
                        );

                        // Default box, replaced only in the film "-15" case below.
                        boxProductId = BOX_PRODUCT_ID_NORMAL;

                        if (catId == CAT_FILM_STRECH) {
                            String value = DB.getSQLValueString(
                                    trxName,
                                    "SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
                                    finishedProdId
                            );

                            // For example, a film product whose Value contains "-15" switches to
                            // the second box; a film product without it keeps the normal box.
                            if (value != null && value.contains("-15")) {
                                boxProductId = BOX_PRODUCT_ID_FILM15;
                            }
                        }
                    }

                    // For example, 6 boxes set the chosen box line to -6.
                    upsertConsumptionLine(
                            ctx, trxName, prod, finished,
                            boxProductId, targetQty,
                            isDryRun,
                            "AUTO: Cajas (" + boxProductId + ") = " + targetQty
                    );

                    appliedItems++;
                }
            }
        } catch (Exception ex) {
            // Box errors are logged only and do not reach the caller.
            logSb.append("Error en cajas: ").append(ex.getMessage()).append('\n');
        }
        // The cone error is raised only here, after print material, inks and boxes have already
        // written their lines in the same transaction. The summary is then never returned.
        if (coneError != null) {
            throw coneError;
        }
        // ===== MENSAJE FINAL CONSOLIDADO =====
        String summary;

        // For example, calcItems = 3 with appliedItems = 0 gives the "no adjustments needed"
        // message. Because appliedItems counts every upsert call, that case arises only when no
        // section reached an upsert.
        if (calcItems == 0) {
            summary = "Orden de Producción generada correctamente.\n\n"
                    + "No hubo materiales que calcular para este documento.";
        } else if (appliedItems == 0) {
            summary = "Orden de Producción generada correctamente.\n\n"
                    + "Materiales calculados: " + calcItems + ".\n"
                    + "No fue necesario aplicar ajustes.";
        } else {
            summary = "Orden de Producción generada correctamente.\n\n"
                    + "Materiales calculados: " + calcItems + ".\n"
                    + "Ajustes aplicados: " + appliedItems + ".";
        }

        return summary;
    }

    // ------------------- Helpers -------------------
    private static String msg(MProductionLine pl, MProduct curProd, String s) {
        return "ProdLineID=" + pl.getM_ProductionLine_ID() + " [Prod " + curProd.getValue() + " - " + curProd.getName() + "] " + s;
    }

    /**
     * Loads every active line of the production whose product DocumentNote contains the token,
     * matched case-insensitively with ILIKE. A null token becomes the pattern "%null%".
     */
    private static List<MProductionLine> fetchProductionLinesWithToken(
            Properties ctx,
            String trxName,
            int M_Production_ID,
            String token
    ) {

        final String sql
                = "SELECT pl.M_ProductionLine_ID "
                + "FROM M_ProductionLine pl "
                + "JOIN M_Product p ON (p.M_Product_ID = pl.M_Product_ID) "
                + "WHERE pl.M_Production_ID=? "
                + "AND pl.IsActive='Y' "
                + "AND p.DocumentNote ILIKE ?";

        // One MProductionLine is loaded per matching row, so this costs one extra query per line.
        List<MProductionLine> list = new ArrayList<>();

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, trxName);
            pstmt.setInt(1, M_Production_ID);
            // The token goes into the pattern as is, so any % or _ in it acts as a wildcard.
            pstmt.setString(2, "%" + token + "%");

            rs = pstmt.executeQuery();

            while (rs.next()) {
                int M_ProductionLine_ID = rs.getInt(1);
                list.add(new MProductionLine(ctx, M_ProductionLine_ID, trxName));
            }

        } catch (Exception e) {
            // Any SQL or load failure is rethrown as an AdempiereException that keeps the cause.
            throw new AdempiereException("Error buscando líneas: " + e.getMessage(), e);
        } finally {
            // Closing happens in finally so the statement and result set are released on both
            // paths.
            DB.close(rs, pstmt);
        }

        return list;
    }

    /**
     * Finds the finished line: first the lowest-ID active line flagged as end product, otherwise
     * the active line with the largest positive MovementQty. Returns null when neither exists.
     */
    private static MProductionLine findFinishedProductLine(Properties ctx, String trxName, MProduction prod) {

        // 1) Preferir IsEndProduct='Y'
        String sql1 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
                + "WHERE M_Production_ID=? AND IsActive='Y' AND IsEndProduct='Y' "
                + "ORDER BY M_ProductionLine_ID ASC";
        // getSQLValue takes the first row, so the ASC order makes the lowest-ID end-product line
        // win when there are several.
        int lineId = DB.getSQLValue(trxName, sql1, prod.getM_Production_ID());
        if (lineId > 0) {
            return new MProductionLine(ctx, lineId, trxName);
        }

        // 2) Fallback: la línea con mayor MovementQty>0
        String sql2 = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
                + "WHERE M_Production_ID=? AND IsActive='Y' AND MovementQty>0 "
                + "ORDER BY MovementQty DESC, M_ProductionLine_ID ASC LIMIT 1";
        // Consumption lines are negative, so they can never be picked here. On a tie in quantity,
        // the lowest ID wins.
        lineId = DB.getSQLValue(trxName, sql2, prod.getM_Production_ID());
        if (lineId > 0) {
            return new MProductionLine(ctx, lineId, trxName);
        }
        return null;
    }

    /**
     * Reads the width attribute of an order line's attribute instance as a number. It returns null
     * for a non-positive order line ID, a missing instance, a missing attribute or a non-numeric
     * value.
     */
    private static BigDecimal getWidthFromOrderLineASI(String trxName, int C_OrderLine_ID, int widthAttrID) {

        if (C_OrderLine_ID <= 0) {
            return null;
        }

        // 1) Obtener ASI de la C_OrderLine
        int asiID = DB.getSQLValue(
                trxName,
                "SELECT COALESCE(M_AttributeSetInstance_ID,0) "
                + "FROM C_OrderLine "
                + "WHERE C_OrderLine_ID=?",
                C_OrderLine_ID
        );

        if (asiID <= 0) {
            return null;
        }

        // 2) Leer el atributo del ASI
        String val = DB.getSQLValueString(
                trxName,
                "SELECT Value "
                + "FROM M_AttributeInstance "
                + "WHERE M_AttributeSetInstance_ID=? "
                + "AND M_Attribute_ID=?",
                asiID,
                widthAttrID
        );

        if (val == null) {
            return null;
        }

        try {
            // A comma becomes the decimal point, so "12,5" gives 12.5. "1.234,5" becomes
            // "1.234.5", fails to parse and returns null.
            return new BigDecimal(val.trim().replace(",", "."));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds a chosen product ID together with the shelf width that matched.
     */
    private static class ProductCandidate {

        final int productId;
        final BigDecimal shelfWidth;

        ProductCandidate(int productId, BigDecimal shelfWidth) {
            this.productId = productId;
            this.shelfWidth = shelfWidth;
        }
    }

    /**
     * Picks the active product whose DocumentNote contains the token and whose shelf width is
     * closest to anchoMM within the tolerance; ties go to the lowest product ID. For example,
     * width 100 and tolerance 2 with widths 99 (ID 50), 101 (ID 40) and 103 give deltas 1, 1 and
     * 3: 103 is excluded and ID 40 wins.
     */
    private static ProductCandidate findBestCandidateByWidth(
            Properties ctx,
            String trxName,
            String token,
            BigDecimal anchoMM,
            BigDecimal toleranceMM
    ) {

        // A blank token or a null width returns null before any query runs.
        if (token == null || token.trim().isEmpty() || anchoMM == null) {
            return null;
        }

        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();

        where.append("IsActive='Y' ");
        where.append("AND DocumentNote ILIKE ? ");
        where.append("AND ").append(COL_SHELF_WIDTH).append(" IS NOT NULL");

        // The token is wrapped in % so ILIKE matches it anywhere in the note.
        params.add("%" + token + "%");

        // Traer todos los candidatos
        List<MProduct> candidates = new Query(ctx, MProduct.Table_Name, where.toString(), trxName)
                .setParameters(params)
                .list();

        if (candidates.isEmpty()) {
            return null;
        }

        ProductCandidate best = null;
        BigDecimal bestDelta = null;

        for (MProduct p : candidates) {

            // The cast requires the column to load as BigDecimal; any other type throws
            // ClassCastException.
            BigDecimal sw = (BigDecimal) p.get_Value(COL_SHELF_WIDTH);
            if (sw == null) {
                continue;
            }

            // The absolute difference makes widths above and below the target count the same.
            BigDecimal delta = sw.subtract(anchoMM).abs();

            boolean within;
            // A null or zero tolerance means an exact match. compareTo ignores scale, so 100 and
            // 100.0 match.
            if (toleranceMM != null && toleranceMM.signum() != 0) {
                within = delta.compareTo(toleranceMM) <= 0;
            } else {
                within = delta.compareTo(BigDecimal.ZERO) == 0;
            }

            if (!within) {
                continue;
            }

            // The lowest delta wins, and an equal delta goes to the smaller product ID, so the
            // result does not depend on the order of the query.
            if (best == null
                    || delta.compareTo(bestDelta) < 0
                    || (delta.compareTo(bestDelta) == 0 && p.getM_Product_ID() < best.productId)) {
                best = new ProductCandidate(p.getM_Product_ID(), sw);
                bestDelta = delta;
            }
        }

        return best;
    }

    /**
     * Inserta o actualiza una línea de CONSUMO (MovementQty negativo) para el
     * producto indicado, evitando duplicados (si existe una línea activa del
     * mismo producto, se ajusta la qty de la primera).
     *
     * Le copia el ASI del producto terminado si está configurado.
     */
    private static void upsertConsumptionLine(
            Properties ctx,
            String trxName,
            MProduction prod,
            MProductionLine finished, // línea terminado (para copiar ASI y locator)
            int productId,
            BigDecimal targetQty, // negativo para consumo
            boolean dryRun,
            String descTag
    ) {
        // Buscar la primera línea activa existente del mismo producto
        String sqlFind = "SELECT M_ProductionLine_ID FROM M_ProductionLine "
                + "WHERE M_Production_ID=? AND M_Product_ID=? AND IsActive='Y' "
                + "ORDER BY M_ProductionLine_ID ASC LIMIT 1";
        // Only the first active line of the product, by ID, is read or changed; any further
        // duplicate lines keep their own quantities.
        Integer existLineId = DB.getSQLValue(trxName, sqlFind, prod.getM_Production_ID(), productId);

        // getSQLValue returns an int, so the null check never fires. A missing line shows up as a
        // non-positive value.
        if (existLineId != null && existLineId > 0) {

            // A null stored quantity is treated as zero for the comparison.
            BigDecimal existQty = DB.getSQLValueBD(
                    trxName,
                    "SELECT MovementQty FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
                    existLineId
            );
            if (existQty == null) {
                existQty = Env.ZERO;
            }

            // compareTo ignores scale, so -5 and -5.00 count as equal. When they are equal,
            // nothing is saved: the instance, flags, locator and description stay as they are.
            if (existQty.compareTo(targetQty) != 0 && !dryRun) {

                MProductionLine exLine = new MProductionLine(ctx, existLineId, trxName);
                // Only the quantity is recomputed from the target; the product on the line is
                // unchanged.
                exLine.setMovementQty(targetQty);

                // ASI según tipo (NO copiar si no tiene atributos de instancia)
                applyAsiIfNeeded(ctx, exLine, productId, finished.getM_AttributeSetInstance_ID());

                // ==========================
                // FLAGS FINALES
                // ==========================
                exLine.set_ValueOfColumn("ComponentType", "X");
                // The same two column values are set on every updated or created line.
                exLine.set_ValueOfColumn("IsAutoGenerated", false);
                // Locator: usar el de la producción (si no, el de la línea terminado)
                int locatorId = prod.getM_Locator_ID();
                // The production's locator comes first. The finished line's locator is used only
                // when the production has none.
                if (locatorId <= 0 && finished.getM_Locator_ID() > 0) {
                    locatorId = finished.getM_Locator_ID();
                }
                // If both locators are 0 or less, the line is saved with the production's
                // non-positive value.
                exLine.setM_Locator_ID(locatorId);

// Descripción
                String d = exLine.getDescription();
                // The tag is appended on each changing run, so repeated runs build descriptions
                // like "A | B | C".
                exLine.setDescription(
                        d != null && !d.isEmpty()
                        ? d + " | " + descTag
                        : descTag
                );

                // saveEx throws on failure, which ends the calling section through its catch.
                exLine.saveEx();
            }

        } else {

            // In dry run a missing line is not created, though the caller still counts the call.
            if (!dryRun) {

                // ID 0 creates a new, unsaved line in the caller's transaction.
                MProductionLine newLine = new MProductionLine(ctx, 0, trxName);
                newLine.setAD_Org_ID(prod.getAD_Org_ID());
                newLine.setM_Production_ID(prod.getM_Production_ID());
                newLine.setM_Product_ID(productId);

                // Línea de consumo (no es producto final)
                newLine.setIsEndProduct(false);
                // The line stores the target directly; the caller passes negative values for
                // consumption.
                newLine.setMovementQty(targetQty);

                // ASI según tipo
                applyAsiIfNeeded(ctx, newLine, productId, finished.getM_AttributeSetInstance_ID());

                // ==========================
                // FLAGS FINALES
                // ==========================
                newLine.set_ValueOfColumn("ComponentType", "X");
                newLine.set_ValueOfColumn("IsAutoGenerated", false);
                // Locator: usar el de la producción (si no, el de la línea terminado)
                int locatorId = prod.getM_Locator_ID();
                if (locatorId <= 0 && finished.getM_Locator_ID() > 0) {
                    locatorId = finished.getM_Locator_ID();
                }
                newLine.setM_Locator_ID(locatorId);
                // A new line gets only the tag, with no previous text to append to.
                newLine.setDescription(descTag);
                // A failed save throws and stops the calling section.
                newLine.saveEx();
            }
        }
    }

// ==========================================================
// CÁLCULO CONOS
// Fuente principal: ASI + etiquetas por rollo
// ==========================================================
    private static BigDecimal calcLabelConesFromFinishedLine(String trxName, int finishedLineID) {

        // Cones are the produced labels divided by labels per roll and rounded up. It returns zero
        // when the quantity, the instance or the per-roll attribute is missing or not positive.
        BigDecimal qtyLabels = DB.getSQLValueBD(
                trxName,
                "SELECT ABS(COALESCE(MovementQty,0)) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
                finishedLineID
        );

        if (qtyLabels == null || qtyLabels.signum() <= 0) {
            return Env.ZERO;
        }

        int asiId = DB.getSQLValue(
                trxName,
                "SELECT COALESCE(M_AttributeSetInstance_ID,0) FROM M_ProductionLine WHERE M_ProductionLine_ID=?",
                finishedLineID
        );

        if (asiId <= 0) {
            return Env.ZERO;
        }

        // MAX takes the largest value when the attribute repeats, commas become decimal points,
        // and an empty value becomes null. With no value at all, COALESCE gives 0.
        BigDecimal labelsPerRoll = DB.getSQLValueBD(
                trxName,
                "SELECT COALESCE(MAX(NULLIF(REPLACE(Value,',','.'),'')::numeric),0) "
                + "FROM M_AttributeInstance WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?",
                asiId, ATTR_LABELS_PER_ROLL
        );

        if (labelsPerRoll == null || labelsPerRoll.signum() <= 0) {
            return Env.ZERO;
        }

        // 1 rollo = 1 cono, sobrante extra = +1 cono
        BigDecimal[] divRem = qtyLabels.divideAndRemainder(labelsPerRoll);
        BigDecimal cones = divRem[0];
        if (divRem[1].signum() != 0) {
            cones = cones.add(Env.ONE);
        }
        return cones;
    }

    /**
     * Regla: - Si el producto NO es atributo de instancia ->
     * ASI = 0 - Si el producto SÍ usa atributos de instancia -> copiar el ASI
     * del producto terminado (si existe)
     */
    private static void applyAsiIfNeeded(Properties ctx, MProductionLine line, int productId, int asiIdFromFinished) {

        // The product decides whether an instance applies: no attribute set, or a set without
        // instance attributes, clears the line's instance to 0.
        MProduct p = MProduct.get(ctx, productId);
        int asId = p.getM_AttributeSet_ID();

        if (asId <= 0) {
            line.setM_AttributeSetInstance_ID(0);
            return;
        }

        // A null attribute set from the cache is handled the same as a set without instance
        // attributes.
        MAttributeSet mas = MAttributeSet.get(ctx, asId);
        if (mas == null || !mas.isInstanceAttribute()) {
            line.setM_AttributeSetInstance_ID(0);
            return;
        }

        // Producto usa instancia -> se copia el ASI real del producto terminado
        line.setM_AttributeSetInstance_ID(asiIdFromFinished > 0 ? asiIdFromFinished : 0);
    }

    /**
     * Returns the product of the first active box-category consumption line, by Line then ID; a
     * null Line sorts last through 999999. A result of 0 or less means none.
     */
    private static int findBoxProductFromBomLines(
            String trxName,
            int mProductionId,
            int catCajasId
    ) {
        return DB.getSQLValue(
                trxName,
                "SELECT pl.M_Product_ID "
                + "FROM M_ProductionLine pl "
                + "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
                + "WHERE pl.M_Production_ID=? "
                + "  AND pl.IsActive='Y' "
                + "  AND pl.IsEndProduct='N' "
                + "  AND p.M_Product_Category_ID=? "
                + "  AND pl.MovementQty <= 0 "
                + "ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC "
                + "LIMIT 1",
                mProductionId,
                catCajasId
        );
    }

    /**
     * Returns the product of the first active consumption line whose product Value or Name
     * contains "CONF" in upper case; a null Line sorts last. A result of 0 or less means none.
     */
    private static int findExistingConeLineProductId(
            String trxName,
            int mProductionId
    ) {
        return DB.getSQLValue(
                trxName,
                "SELECT pl.M_Product_ID "
                + "FROM M_ProductionLine pl "
                + "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
                + "WHERE pl.M_Production_ID=? "
                + "AND pl.IsActive='Y' "
                + "AND pl.IsEndProduct='N' "
                + "  AND pl.MovementQty <= 0 "
                + "  AND (UPPER(p.Value) LIKE '%CONF%' OR UPPER(p.Name) LIKE '%CONF%') "
                + "ORDER BY COALESCE(pl.Line, 999999) ASC, pl.M_ProductionLine_ID ASC "
                + "LIMIT 1",
                mProductionId
        );
    }

    /**
     * Looks up a width's cone rule by the value Name within the attribute. COALESCE gives an empty
     * string for a null Description; no row gives null. The result is trimmed either way.
     */
    private static String getConeRuleByWidthName(
            String trxName,
            int widthAttrId,
            String widthName
    ) {

        final String sql
                = "SELECT COALESCE(av.Description, '') "
                + "FROM M_AttributeValue av "
                + "WHERE av.M_Attribute_ID=? "
                + "  AND av.Name=? ";

        String rule = DB.getSQLValueString(
                trxName,
                sql,
                widthAttrId,
                widthName
        );

        return rule != null ? rule.trim() : null;
    }

    /**
     * Returns the Name of the value selected in the instance for the width attribute. The inner
     * join drops instances that have no value ID, so they return null like a missing attribute.
     */
    private static String getWidthFromASI(
            String trxName,
            int asiId,
            int widthAttrId
    ) {

        final String sql
                = "SELECT COALESCE(av.Name, '') "
                + "FROM M_AttributeInstance ai "
                + "JOIN M_AttributeValue av "
                + "  ON av.M_AttributeValue_ID = ai.M_AttributeValue_ID "
                + "WHERE ai.M_AttributeSetInstance_ID=? "
                + "  AND ai.M_Attribute_ID=?";

        String width = DB.getSQLValueString(
                trxName,
                sql,
                asiId,
                widthAttrId
        );

        return width != null ? width.trim() : null;
    }

    /**
     * Parses comma-separated tokens of the form "CON<size>x<multiplier>", ignoring case and
     * spaces, into size to quantity, where quantity is the produced quantity times the multiplier.
     * A repeated size is summed: "con 76 x 2,CON76x1" with 5 produced gives {76=15}.
     */
    private static Map<Integer, BigDecimal> parseConeRule(
            String ruleDesc,
            BigDecimal qtyProduced
    ) {

        Map<Integer, BigDecimal> result = new LinkedHashMap<>();

        if (ruleDesc == null || ruleDesc.trim().isEmpty()) {
            return result;
        }

        // Splitting on commas only, so other separators such as ";" leave a single token that then
        // fails the pattern.
        String[] tokens = ruleDesc.split(",");

        // Both numbers allow digits only, so decimal multipliers such as "x1.5" are rejected as
        // invalid format.
        Pattern p = Pattern.compile(
                "(?i)^\\s*con\\s*(\\d+)\\s*x\\s*(\\d+)\\s*$"
        );

        for (String token : tokens) {

            // Blank tokens, for example from "CON76x2,,", are skipped instead of failing.
            if (token == null || token.trim().isEmpty()) {
                continue;
            }

            Matcher m = p.matcher(token.trim());

            // Any non-blank token outside the pattern stops parsing, and none of the rule is used.
            if (!m.matches()) {
                throw new AdempiereException(
                        "Formato inválido en regla de conos: ["
                        + token + "]"
                );
            }

            // A digit string too long for an int throws NumberFormatException, which the cone
            // section catches like any other error.
            int coneSize
                    = Integer.parseInt(m.group(1));

            BigDecimal multiplier
                    = new BigDecimal(m.group(2));

            BigDecimal qty
                    = qtyProduced.multiply(multiplier);

            // merge adds quantities when the same size appears more than once in the rule.
            result.merge(
                    coneSize,
                    qty,
                    BigDecimal::add
            );
        }

        return result;
    }

    private static int getConeProductIdBySize(
            String trxName,
            int coneSize
    ) {

        // Zero-pads to at least three digits: 76 gives "CON076" and 5 gives "CON005", while 1520
        // stays "CON1520".
        String productValue
                = String.format("CON%03d", coneSize);

        final String sql
                = "SELECT M_Product_ID "
                + "FROM M_Product "
                + "WHERE IsActive='Y' "
                + "  AND Value=? "
                + "ORDER BY M_Product_ID DESC ";

        // There is no LIMIT, but getSQLValue reads only the first row, so the highest active
        // product ID with that Value wins.
        return DB.getSQLValue(
                trxName,
                sql,
                productValue
        );
    }

    /**
     * Deletes every line of the production, except the finished line, whose product Value, trimmed
     * and upper-cased, is "CON" plus exactly three digits and is not one of the rule's sizes. In
     * dry run it only logs.
     */
    private static void removeUnexpectedConeLines(
            Properties ctx,
            String trxName,
            MProduction prod,
            MProductionLine finished,
            Map<Integer, BigDecimal> coneMap,
            boolean dryRun,
            StringBuilder logSb
    ) {

        // The allowed Values are built with the same "CON%03d" format as getConeProductIdBySize,
        // so kept sizes match their products' Values.
        Set<String> allowedConeValues
                = new HashSet<>();

        for (Integer coneSize : coneMap.keySet()) {
            allowedConeValues.add(
                    String.format("CON%03d", coneSize)
            );
        }

        MProductionLine[] lines
                = prod.getLines();

        if (lines == null || lines.length == 0) {
            return;
        }

        for (MProductionLine pl : lines) {

            if (pl == null || pl.getM_Product_ID() <= 0) {
                continue;
            }

            // The finished line is always kept, even if its product has a cone-like Value.
            if (pl.getM_ProductionLine_ID()
                    == finished.getM_ProductionLine_ID()) {
                continue;
            }

            MProduct product
                    = MProduct.get(
                            ctx,
                            pl.getM_Product_ID()
                    );

            if (product == null) {
                continue;
            }

            String value
                    = product.getValue();

            if (value == null || value.trim().isEmpty()) {
                continue;
            }

            value = value.trim().toUpperCase();

            // Only Values of exactly three digits count as cones, so other products, including
            // Values like "CONF" or "CON1520", are never deleted here.
            if (!value.matches("^CON\\d{3}$")) {
                continue;
            }

            // Lines of an allowed size are kept whatever their quantity; the upsert later sets
            // that quantity.
            if (allowedConeValues.contains(value)) {
                continue;
            }

            if (dryRun) {

                logSb.append("DRY-RUN: se eliminaría línea de cono no permitida ")
                        .append(value)
                        .append(" en M_ProductionLine_ID=")
                        .append(pl.getM_ProductionLine_ID())
                        .append("\n");

            } else {

                // Forced delete; a failure throws and ends the tape branch with an error.
                pl.deleteEx(true);

                logSb.append("Se eliminó línea de cono no permitida ")
                        .append(value)
                        .append(" en M_ProductionLine_ID=")
                        .append(pl.getM_ProductionLine_ID())
                        .append("\n");
            }
        }
    }

    /**
     * Follows a chain of lookups: the finished line's instance, the chosen cone-type value, that
     * value's Description read as a product Value, and the active product with that Value. Any
     * missing step returns 0.
     */
    private static int getConeProductIdFromFinishedLineASI(String trxName, int finishedLineID) {

        // A non-positive line ID returns 0 without querying.
        if (finishedLineID <= 0) {
            return 0;
        }

        // 1) ASI de la línea terminado
        int asiId = DB.getSQLValue(
                trxName,
                "SELECT COALESCE(M_AttributeSetInstance_ID,0) "
                + "FROM M_ProductionLine "
                + "WHERE M_ProductionLine_ID=?",
                finishedLineID
        );

        if (asiId <= 0) {
            return 0;
        }

        // 2) Obtener ID del AttributeValue del atributo de tipo de cono
        int attributeValueId = DB.getSQLValue(
                trxName,
                "SELECT COALESCE(M_AttributeValue_ID,0) "
                + "FROM M_AttributeInstance "
                + "WHERE M_AttributeSetInstance_ID=? "
                + "  AND M_Attribute_ID=?",
                asiId,
                ATTR_CONE_TYPE
        );

        // COALESCE gives 0 when the attribute instance has no value ID, which ends the chain like
        // a missing row.
        if (attributeValueId <= 0) {
            return 0;
        }

        // 3) Description del AttributeValue = Value del producto cono
        String coneProductValue = DB.getSQLValueString(
                trxName,
                "SELECT COALESCE(Description,'') "
                + "FROM M_AttributeValue "
                + "WHERE M_AttributeValue_ID=?",
                attributeValueId
        );

        // An empty Description means there is no cone product to look up.
        if (coneProductValue == null || coneProductValue.trim().isEmpty()) {
            return 0;
        }

        coneProductValue = coneProductValue.trim();

        // 4) Buscar el producto cono activo por su Value
        int coneProductId = DB.getSQLValue(
                trxName,
                "SELECT M_Product_ID "
                + "FROM M_Product "
                + "WHERE IsActive='Y' "
                + "  AND Value=? "
                + "ORDER BY M_Product_ID DESC LIMIT 1",
                coneProductValue
        );

        // With no matching active product, the result is 0 or less, which the label branch rejects
        // with an error.
        return coneProductId;
    }

    /**
     * For labels, deletes every non-finished line whose product Value is "CON" plus three digits,
     * except the Value of the cone to keep. If the kept product's Value is not in that form, all
     * such lines are deleted.
     */
    private static void removeOtherEtiquetaConeLines(
            Properties ctx,
            String trxName,
            MProduction prod,
            MProductionLine finished,
            int keepConeProductId,
            boolean dryRun,
            StringBuilder logSb
    ) {

        // Obtener value del cono que sí se debe conservar
        String keepValue = DB.getSQLValueString(
                trxName,
                "SELECT COALESCE(Value,'') FROM M_Product WHERE M_Product_ID=?",
                keepConeProductId
        );

        // A missing product is treated as an empty keep Value, which matches no cone line.
        if (keepValue == null) {
            keepValue = "";
        }

        // Trimmed and upper-cased the same way as each line's Value, so the comparison below
        // ignores case and spaces.
        keepValue = keepValue.trim().toUpperCase();

        MProductionLine[] lines = prod.getLines();
        if (lines == null || lines.length == 0) {
            return;
        }

        for (MProductionLine pl : lines) {

            if (pl == null || pl.getM_Product_ID() <= 0) {
                continue;
            }

            // No borrar la línea terminada
            if (pl.getM_ProductionLine_ID() == finished.getM_ProductionLine_ID()) {
                // The finished line is always kept, whatever its product.
                continue;
            }

            MProduct product = MProduct.get(ctx, pl.getM_Product_ID());

            if (product == null) {
                continue;
            }

            String value = product.getValue();

            if (value == null) {
                continue;
            }

            value = value.trim().toUpperCase();

            // Detectar productos tipo cono CON###
            if (!value.matches("^CON\\d{3}$")) {
                // Products whose Value is not a three-digit cone Value are skipped untouched.
                continue;
            }

            // Si es exactamente el cono válido, no tocar
            if (value.equals(keepValue)) {
                // Every line of the kept cone stays, including duplicates; the upsert later
                // updates only the first one.
                continue;
            }

            // Cualquier otro CON### sí debe eliminarse
            if (dryRun) {

                logSb.append("DRY-RUN: se eliminaría cono de etiqueta no válido ")
                        .append(value)
                        .append(" en M_ProductionLine_ID=")
                        .append(pl.getM_ProductionLine_ID())
                        .append("\n");

            } else {

                // Forced delete; a failure throws, and the label branch records it as the cone
                // error.
                pl.deleteEx(true);

                logSb.append("Se eliminó cono de etiqueta no válido ")
                        .append(value)
                        .append(" en M_ProductionLine_ID=")
                        .append(pl.getM_ProductionLine_ID())
                        .append("\n");
            }
        }
    }

    /**
     * Returns each service-type ink product of the given category once, ordered by product ID. It
     * draws on active, non-end-product lines with a zero, negative or null quantity.
     */
    private static List<Integer> findInkProductsFromBomLines(
            String trxName,
            int mProductionId,
            int catTintaId
    ) {

        List<Integer> result = new ArrayList<>();

        final String sql
                = "SELECT DISTINCT pl.M_Product_ID "
                + "FROM M_ProductionLine pl "
                + "JOIN M_Product p ON p.M_Product_ID = pl.M_Product_ID "
                + "WHERE pl.M_Production_ID=? "
                + "  AND pl.IsActive='Y' "
                + "  AND pl.IsEndProduct='N' "
                + "  AND p.M_Product_Category_ID=? "
                + "  AND p.ProductType='S' "
                + "  AND COALESCE(pl.MovementQty,0) <= 0 "
                + "ORDER BY pl.M_Product_ID";

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            pstmt = DB.prepareStatement(sql, trxName);
            pstmt.setInt(1, mProductionId);
            // The category comes from the parameter, so the caller decides which category counts
            // as ink.
            pstmt.setInt(2, catTintaId);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getInt(1));
            }

        } catch (Exception e) {
            // Failures are rethrown with their cause, and the ink section's catch logs them.
            throw new AdempiereException(
                    "Error buscando productos tinta tipo servicio en BOM/LDM: " + e.getMessage(),
                    e
            );
        } finally {
            // Closing happens in finally so the statement is released even when the query fails.
            DB.close(rs, pstmt);
        }

        return result;
    }
}
