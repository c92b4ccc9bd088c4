/*
 * Checks stock and the responsible's validation when an inventory movement is prepared, completed
 * or voided, and reacts after its header changes or it completes. Document events enter through
 * docValidate: prepare and complete first run the shared production and validation services, and
 * complete then sums each line's quantity into a demand per product, locator and attribute set
 * instance. The demand is compared against M_Storage within the movement's own transaction. After
 * completion, production may be created automatically. Header changes on a completed movement copy
 * the movement date to its inventory transactions and apply picking destinations.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.process.EKProcessCreateProductionMovementAutoWEB;
import org.compiere.model.MClient;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.adempiere.core.domains.models.X_M_Movement;
import org.adempiere.core.domains.models.X_M_Product;
import org.compiere.model.inventory.MovementValidationService;
import org.compiere.model.production.ProductionStockService;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Validador de modelo para Movimientos de Inventario (M_Movement). Realiza validaciones de stock antes de completar un
 * movimiento. Si no existe inventario suficiente en la bodega/ubicación de salida, bloquea el proceso.
 */
public class EKModelMovementValidator extends AbstractValidatingEKModel implements ModelValidator {

    /** Logger */
    private static CLogger log = CLogger.getCLogger(EKModelMovementValidator.class);

    /** Client */
    private int m_AD_Client_ID = -1;


    // autoWEB
    private static final String SYSCONFIG_AUTO_CREATE = "EK_AUTO_CREATE_PRODUCTION_WEB";
    /**
     * Both flags are read per client and organization in the after-complete step and default to
     * false, so automatic production stays off unless configured.
     */
    private static final String SYSCONFIG_AUTO_COMPLETE = "EK_AUTO_COMPLETE_PRODUCTION_WEB";

    public EKModelMovementValidator() {
    }

    /**
     * Keeps the client ID when registered for one client, and leaves it at -1 when registered
     * globally; getAD_Client_ID reports whichever was kept.
     */
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }

        // Enganchar a cambios del modelo y validaciones de documento
        engine.addModelChange(MMovement.Table_Name, this);
        // Both hooks are needed: modelChange handles header edits and docValidate handles document
        // actions on the same table.
        engine.addDocValidate(MMovement.Table_Name, this);
    }



    /**
     * Only after-change events on movements are handled; every other type or object returns null
     * without side effects.
     */
    @Override
    public String modelChange(PO po, int type) throws Exception {

        // Messages are appended to this string, and an empty string is turned into null at the end
        // so the save is not blocked.
        String error = "";
        if (po instanceof MMovement && type == ModelValidator.TYPE_AFTER_CHANGE) {

            MMovement mov = (MMovement) po;

            // The UPDATE runs inside this condition, because the helper is invoked there; the
            // helper returns null on every path, so the body never runs.
            if (isValidationEnabled("updateMovementTransactionDate", po) && updateMovementTransactionDate(mov) != null) {
                error += updateMovementTransactionDate(mov);

            }
            // Once completed, a picking validated by its responsible moves its production lines to their destinations.
            if (mov.is_ValueChanged(MMovement.COLUMNNAME_DocStatus) && X_M_Movement.DOCSTATUS_Completed.equals(mov.getDocStatus()))
                MovementValidationService.applyCompletedPickingDestinations(mov);

        }

        // Returns null when nothing was appended, which lets the change go through.
        return (error == "" ? null : error);

    }

    /**
     * Runs only when the movement is completed and its MovementDate changed in this save, so a
     * completed movement whose date was edited keeps its transactions in step with the header.
     */
    private String updateMovementTransactionDate(MMovement doc) {
        if (!X_M_Movement.DOCSTATUS_Completed.equals(doc.getDocStatus()))
            return null;

        // Solo cuando cambió la fecha en el documento
        if (!doc.is_ValueChanged(MMovement.COLUMNNAME_MovementDate))
            return null;

        // Actualizar todas las transacciones del movimiento
        final String sql = "UPDATE M_Transaction mt SET MovementDate=? " + "WHERE mt.M_MovementLine_ID IN ("
                + "    SELECT ml.M_MovementLine_ID " + "    FROM M_MovementLine ml "
                + "    WHERE ml.M_Movement_ID=? " + ")";

        // Runs in the movement's transaction, so the rewritten dates commit or roll back together
        // with the header change.
        DB.executeUpdateEx(sql, new Object[] { doc.getMovementDate(), doc.getM_Movement_ID() }, doc.get_TrxName());

        // Always null, so a date update never reports a message to the caller.
        return null;
    }


    /**
     * Returning a non-null string from a document validator stops the action and shows that
     * string; every branch here returns null unless a check fails.
     */
    @Override
    public String docValidate(PO po, int timing) {

        // Other tables are ignored, although only M_Movement is registered.
        if (!(po instanceof MMovement))
            return null;

        MMovement mov = (MMovement) po;
        log.info("docValidate -> timing=" + timing + ", DocAction=" + mov.getDocAction() + ", DocStatus="
                + mov.getDocStatus() + ", DocumentNo=" + mov.getDocumentNo());
        // BEFORE_COMPLETE y BEFORE_PREPARE
        if (timing == ModelValidator.TIMING_BEFORE_COMPLETE || timing == TIMING_BEFORE_PREPARE) {

            // ==============================
            // 0) Validación existente
            // ==============================
            try {
                // Runs on both prepare and complete, before the stock check, so its errors take
                // priority over a stock shortfall.
                ProductionStockService.validateMovement(mov);
                // A movement under validation completes only by its responsible, with every line validated.
                if (timing == ModelValidator.TIMING_BEFORE_COMPLETE)
                    MovementValidationService.requireCompletionAllowed(mov);
            } catch (RuntimeException ex) {
                // Any runtime failure from either service becomes the blocking message instead of
                // propagating.
                return ex.getMessage();
            }

            // Prepare stops here; the stock sums are checked only on complete.
            if (timing == TIMING_BEFORE_PREPARE)
                return null;
            // ==============================
            // 1) Validación de stock al completar
            // ==============================
            if (!isValidationEnabled("ValidMovStock", po))
                return null;
            // Reached only on complete and only when the inherited check for "ValidMovStock"
            // passes.
            return validateBeforeComplete(mov);

            // AFTER_COMPLETE -> generar producción desde movimiento
        } else if (timing == ModelValidator.TIMING_AFTER_COMPLETE) { // == 9

            // Validar DESPUÉS de que el motor marcó/estabilizó el estado
            log.info("AFTER_COMPLETE validator: status=" + mov.getDocStatus() + " action=" + mov.getDocAction()
                    + " processed=" + mov.isProcessed() + " trx=" + mov.get_TrxName());
            // Its result is always null, so completion is never undone by the production step.
            return EKMovementAutoProductionWEBValidator(mov, timing);
        }


        // BEFORE_VOID
        else if (timing == ModelValidator.TIMING_BEFORE_VOID) {
            // ==============================
            // 2) Validación al anular (TIMING_BEFORE_VOID = 2)
            // ==============================
            if (!isValidationEnabled("validateBeforeVoid", po))
                return null;
            // Void is checked only when the inherited check for "validateBeforeVoid" passes.
            return validateBeforeVoid(mov);
        }
        return null;
    }

    /**
     * Creates production from the completed movement when EK_AUTO_CREATE_PRODUCTION_WEB is on for
     * the movement's client and organization.
     */
    private String EKMovementAutoProductionWEBValidator(MMovement mov, int timing) {
        if (timing != ModelValidator.TIMING_AFTER_COMPLETE)
            return null;

        // Defaults to false, so nothing happens without the setting.
        boolean enabled = MSysConfig.getBooleanValue(SYSCONFIG_AUTO_CREATE, false, mov.getAD_Client_ID(), mov.getAD_Org_ID());
        if (!enabled)
            return null;

        // Production is created in the movement's own transaction, so it commits or rolls back
        // with the completion.
        String trxName = mov.get_TrxName();
        try {
            boolean autoComplete = MSysConfig.getBooleanValue(SYSCONFIG_AUTO_COMPLETE, false, mov.getAD_Client_ID(), mov.getAD_Org_ID());

            log.info(
                    "WEB auto production start | M_Movement_ID=" + mov.getM_Movement_ID()
                            + " | DocumentNo=" + mov.getDocumentNo()
                            + " | DocStatus=" + mov.getDocStatus()
                            + " | DocAction=" + mov.getDocAction()
                            + " | Processed=" + mov.isProcessed()
                            + " | Processing=" + mov.get_Value("Processing")
                            + " | AD_Client_ID=" + mov.getAD_Client_ID()
                            + " | AD_Org_ID=" + mov.getAD_Org_ID()
                            + " | AD_User_ID=" + Env.getAD_User_ID(mov.getCtx())
                            + " | AD_Role_ID=" + Env.getAD_Role_ID(mov.getCtx())
                            + " | trxName=" + trxName
                            + " | autoComplete=" + autoComplete
            );

            // The final true marks the call as coming from the validator; autoComplete decides
            // whether the created production is also completed.
            String result = EKProcessCreateProductionMovementAutoWEB.createProductionAutoWEB(
                    mov.getCtx(),
                    mov.getM_Movement_ID(),
                    autoComplete,
                    trxName,
                    true // desdeModelValidator
            );

            log.info(
                    "WEB auto production finished | M_Movement_ID=" + mov.getM_Movement_ID()
                            + " | DocumentNo=" + mov.getDocumentNo()
                            + " | autoComplete=" + autoComplete
                            + " | trxName=" + trxName
                            + " | result=" + result
            );
        } catch (Exception e) {
            // Errors are only logged as a warning; the method still returns null below.
            log.warning(
                    "Error creando producción automática WEB desde Movimiento " + mov.getDocumentNo()
                            + ": " + e.getMessage()
            );
        }

        // Un error en la producción automática no bloquea el completar
        return null;
    }



    /** Valida si existe stock suficiente en la ubicación de salida y bloquea al COMPLETAR. */
    private String validateBeforeComplete(MMovement mov) {
        final String trxName = mov.get_TrxName();

        try {
            // A movement with no lines yields no demand and passes.
            MMovementLine[] lines = mov.getLines(false);
            if (lines == null || lines.length == 0)
                return null;

            // Demandas agrupadas por producto/locator/asi (suma de cantidades requeridas)
            Map<Key, BigDecimal> demand = new java.util.LinkedHashMap<>();

            for (MMovementLine l : lines) {
                // Lines without a product are skipped.
                if (l.getM_Product_ID() <= 0)
                    continue;

                // Ignorar servicios
                MProduct prodCheck = MProduct.get(mov.getCtx(), l.getM_Product_ID());
                // Service products carry no stock, so they add no demand.
                if (X_M_Product.PRODUCTTYPE_Service.equals(prodCheck.getProductType()))
                    continue;

                // Zero or null quantities add nothing and are skipped.
                BigDecimal qty = l.getMovementQty(); // puede ser positivo o negativo
                if (qty == null || qty.signum() == 0)
                    continue;

                // Si la línea SALE (+), se consume en locator FROM.
                // Si la línea ENTRA (–), se consume en locator TO.
                int locatorSourceId = (qty.signum() >= 0) ? l.getM_Locator_ID() : l.getM_LocatorTo_ID();
                // Logged at warning level for every counted line, showing which locator the sign
                // selected.
                log.warning("validateBeforeComplete -> Product=" + l.getM_Product_ID()
                        + ", Qty=" + qty
                        + ", LocatorFrom=" + l.getM_Locator_ID()
                        + ", LocatorTo=" + l.getM_LocatorTo_ID()
                        + ", LocatorUsed=" + locatorSourceId);

                // A line whose chosen locator is unset cannot be checked and is skipped.
                if (locatorSourceId <= 0)
                    continue; // sin ubicación, no podemos validar aquí

                // The demand is always positive: a line of 5 and a line of -5 each demand 5, from
                // the from and to locators respectively.
                BigDecimal consume = qty.abs();

                // Lines with the same product, locator and attribute set instance share one key
                // and are summed.
                Key k = new Key(l.getM_Product_ID(), locatorSourceId, l.getM_AttributeSetInstance_ID());

                // For example, two lines of 3 and 4 for the same key give a demand of 7.
                demand.merge(k, consume, BigDecimal::add);
            }

            // The action word fills the message so the user sees which action was refused.
            return validateDemand(mov, demand, "completar");

        } catch (Exception ex) {
            // Any failure, including the stock query's AdempiereException, is returned as a
            // message, so completion is blocked rather than let through.
            log.severe("validateBeforeComplete error: " + ex.getMessage());
            return "Error validando stock al completar movimiento: " + ex.getMessage();
        }
    }

    /** Valida si existe stock suficiente en la ubicación de salida y bloquea al ANULAR. */
    private String validateBeforeVoid(MMovement mov) {
        // Mirrors validateBeforeComplete, but always takes the to-locator, whatever the quantity's
        // sign.
        try {
            MMovementLine[] lines = mov.getLines(false);
            if (lines == null || lines.length == 0)
                return null;

            Map<Key, BigDecimal> demand = new java.util.LinkedHashMap<>();

            for (MMovementLine l : lines) {
                if (l.getM_Product_ID() <= 0)
                    continue;

                // Ignorar servicios
                MProduct prodCheck = MProduct.get(mov.getCtx(), l.getM_Product_ID());
                if (X_M_Product.PRODUCTTYPE_Service.equals(prodCheck.getProductType()))
                    continue;

                BigDecimal qty = l.getMovementQty();
                if (qty == null || qty.signum() == 0)
                    continue;

                // Al anular, los efectos se revierten: se revisa la disponibilidad en el locator TO
                int locatorSourceId = (l.getM_LocatorTo_ID());
                log.warning("validateBeforeVoid -> Product=" + l.getM_Product_ID()
                        + ", Qty=" + qty
                        + ", LocatorFrom=" + l.getM_Locator_ID()
                        + ", LocatorTo=" + l.getM_LocatorTo_ID()
                        + ", LocatorUsed=" + locatorSourceId);
                // Lines without a to-locator are skipped.
                if (locatorSourceId <= 0)
                    continue;

                // A line of -4 still demands 4 from its to-locator.
                BigDecimal consume = qty.abs();

                Key k = new Key(l.getM_Product_ID(), locatorSourceId, l.getM_AttributeSetInstance_ID());

                // Same grouping as on complete, so repeated keys add up.
                demand.merge(k, consume, BigDecimal::add);
            }

            // Errors below are returned with "anular" in the text and block the void.
            return validateDemand(mov, demand, "anular");

        } catch (Exception ex) {
            log.severe("validateBeforeVoid error: " + ex.getMessage());
            return "Error validando stock al anular movimiento: " + ex.getMessage();
        }
    }

    /**
     * Método común: verifica s.QtyOnHand suficiente por Producto + Locator + AttributeSetInstance (con tolerancia si
     * ASI=0).
     */
    private String validateDemand(MMovement mov, Map<Key, BigDecimal> demand, String accion) {
        // The stock query runs in the movement's transaction, so it sees uncommitted changes made
        // in that same transaction.
        final String trxName = mov.get_TrxName();

        // No demand means nothing to check.
        if (demand == null || demand.isEmpty())
            return null;

        // The map keeps insertion order, so keys are checked in line order and only the first
        // shortfall is reported.
        for (Map.Entry<Key, BigDecimal> e : demand.entrySet()) {
            Key k = e.getKey();
            BigDecimal toConsume = e.getValue();

            // An attribute set instance of zero or below sums stock over all instances in the
            // locator.
            BigDecimal onHand = getQtyOnHandInLocator(k.M_Product_ID, k.M_Locator_ID, k.M_ASI_ID, mov.getAD_Client_ID(),
                    trxName);

            // Treats a missing result as no stock.
            if (onHand == null)
                onHand = Env.ZERO;

            // Equal stock passes; only a strict shortfall blocks, for example 5 on hand against 7
            // required.
            if (onHand.compareTo(toConsume) < 0) {
                MProduct prod = MProduct.get(mov.getCtx(), k.M_Product_ID);
                // Loaded only to show the locator's value in the message.
                MLocator loc = new MLocator(mov.getCtx(), k.M_Locator_ID, trxName);

                StringBuilder msg = new StringBuilder();
                // stripTrailingZeros and toPlainString print 5.000 as "5" and avoid exponent
                // notation.
                msg.append("No es posible ").append(accion).append(" el movimiento porque no existe stock suficiente en la ubicación de salida.\n").append("Producto: ")
                        .append(prod.getValue()).append(" - ").append(prod.getName()).append("\n")
                        .append("Ubicación de salida: ").append((loc != null ? loc.getValue() : ("ID:" + k.M_Locator_ID))).append("\n").append("Disponible: ")
                        .append(onHand.stripTrailingZeros().toPlainString()).append("\n").append("Requerido: ")
                        .append(toConsume.stripTrailingZeros().toPlainString());

                // Returns at the first failing key without checking the rest.
                return msg.toString();
            }
        }

        return null;
    }

    /** Key de lookup. */
    private static final class Key {
        final int M_Product_ID;
        final int M_Locator_ID;
        final int M_ASI_ID;

        Key(int productId, int locatorId, int asiId) {
            this.M_Product_ID = productId;
            this.M_Locator_ID = locatorId;
            this.M_ASI_ID = asiId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Key))
                return false;
            Key k = (Key) o;
            return M_Product_ID == k.M_Product_ID && M_Locator_ID == k.M_Locator_ID && M_ASI_ID == k.M_ASI_ID;
        }

        @Override
        public int hashCode() {
            return Objects.hash(M_Product_ID, M_Locator_ID, M_ASI_ID);
        }
    }

    /**
     * Devuelve QtyOnHand ubicado en un locator específico. Si M_AttributeSetInstance_ID llega en 0 (sin ASI), suma
     * todos los ASIs en ese locator.
     */
    private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_Locator_ID, int M_ASI_ID, int clientId,
            String trxName) {
        // COALESCE on the sum yields 0 when no storage row matches.
        final StringBuilder sql = new StringBuilder().append("SELECT COALESCE(SUM(s.QtyOnHand),0) ")
                .append("FROM M_Storage s ").append("WHERE s.M_Product_ID=? AND s.M_Locator_ID=? AND s.AD_Client_ID=? ")
                .append("AND (?<=0 OR COALESCE(s.M_AttributeSetInstance_ID,0)=?) ");

        // Uses the given transaction, and try-with-resources closes the statement and result set.
        try (PreparedStatement ps = DB.prepareStatement(sql.toString(), trxName)) {
            int i = 1;
            ps.setInt(i++, M_Product_ID);
            ps.setInt(i++, M_Locator_ID);
            ps.setInt(i++, clientId);

            // ASI con tolerancia para ASI=0
            ps.setInt(i++, M_ASI_ID);
            // The instance is bound twice: if it is zero or below, the first test is true and
            // every instance is counted; if it is 105, only rows whose instance is 105 count.
            ps.setInt(i++, M_ASI_ID);

            try (ResultSet rs = ps.executeQuery()) {
                // The aggregate returns one row even when no storage matches.
                if (rs.next())
                    return rs.getBigDecimal(1);
            }
        } catch (Exception e) {
            // Query failures are rethrown with the cause, and the callers turn them into a
            // blocking message.
            throw new AdempiereException("No fue posible consultar stock en la transacción del movimiento.", e);
        }
        // Reached only if the query returned no row.
        return Env.ZERO;
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

}
