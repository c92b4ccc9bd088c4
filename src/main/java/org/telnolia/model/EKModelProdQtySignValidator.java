package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

/**
 * EKModelProdQtySignValidator
 * ----------------------------------------------------------
 * Regla de negocio para líneas de Producción (M_ProductionLine):
 *
 * - Solo el "Producto final" (flag IsEndProduct = 'Y') puede tener cantidad POSITIVA.
 * - Todos los demás materiales deben tener cantidad NEGATIVA.
 * - Si el nombre del tipo de documento contiene "desempa", la regla se invierte.
 *
 * Se ejecuta SOLO si la producción tiene el checkbox del header marcado:
 *   M_Production.MustBeStocked = 'Y'
 *
 * Importante:
 * - NO valida DocAction CO/CL.
 * - Permite autocorrección en creates automáticos con:
 *      Env.setContext(ctx, "EK.SkipProdQtySign", "Y")
 *   y limpieza con:
 *      Env.setContext(ctx, "EK.SkipProdQtySign", "N")
 */
public class EKModelProdQtySignValidator implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelProdQtySignValidator.class);

    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + this.toString());
        }

        engine.addModelChange(MProductionLine.Table_Name, this);
        engine.addDocValidate(MProduction.Table_Name, this);
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    /**
     * Checks the sign of a production line's quantity against its end-product flag. It applies
     * only when the header has MustBeStocked set, and a returned message blocks the save.
     */
    @Override
    public String modelChange(PO po, int type) throws Exception {

        // Solo líneas de producción
        if (!(po instanceof MProductionLine))
            return null;

        // Solo al crear/modificar
        if (type != ModelValidator.TYPE_BEFORE_NEW && type != ModelValidator.TYPE_BEFORE_CHANGE)
            return null;

        // En modificar, solo si cambió qty o bandera end product
        if (type == ModelValidator.TYPE_BEFORE_CHANGE
                && !po.is_ValueChanged(MProductionLine.COLUMNNAME_MovementQty)
                && !po.is_ValueChanged(MProductionLine.COLUMNNAME_IsEndProduct)) {
            return null;
        }

        // Permitir autocorrección del creador automático, y las líneas de la anulación/reversa en curso
        String skip = Env.getContext(po.getCtx(), "EK.SkipProdQtySign");
        if ("Y".equals(skip) || skip.equals(po.get_TrxName()))
            return null;

        MProductionLine line = (MProductionLine) po;

        // Seguridad
        if (line.getM_Production_ID() <= 0)
            return null;

        MProduction production = (MProduction) line.getM_Production();

        // Solo si el header tiene el check activo
        if (production == null || !production.get_ValueAsBoolean("MustBeStocked"))
            return null;

        // A null quantity counts as zero, and zero always passes.
        BigDecimal qty = line.getMovementQty() != null ? line.getMovementQty() : Env.ZERO;
        if (qty.signum() == 0)
            return null;

        boolean isEndProduct = line.isEndProduct();

        String productionTypeName = line.getM_Production().getC_DocType().getName();
        // A document type name containing "desempa", in any case, flips the rule. In that case
        // only the end product may be negative.
        if (!line.getM_Production().getC_DocType().getName().toLowerCase().contains("desempa")) {
            if (qty.signum() > 0) {
                if (!isEndProduct) {
                    return "Solo el 'Producto final' puede tener cantidad positiva en " + productionTypeName;
                }
            } else if (qty.signum() < 0) {
                if (isEndProduct) {
                    return "El 'Producto final' debe tener cantidad positiva en " + productionTypeName;
                }
            }
        } else {
            if (qty.signum() > 0) {
                if (isEndProduct) {
                    return "El 'Producto final' debe tener cantidad negativa en " + productionTypeName;
                }
            } else if (qty.signum() < 0) {
                if (!isEndProduct) {
                    return "Solo el 'Producto final' puede tener cantidad negativa en " + productionTypeName;
                }
            }
        }
        // qty.signum() == 0 ya fue ignorado arriba
        return null;
    }

    /**
     * Sets the skip flag to the action's transaction before void, reverse-accrual and
     * reverse-correct, and resets it afterwards, so that reversal lines with flipped signs can be
     * saved; an action that fails in between leaves only a flag no later transaction matches.
     */
    @Override
    public String docValidate(PO po, int timing) {

        if (!(po instanceof MProduction))
            return null;

        // Antes de anular o revertir, activamos el skip para la transacción de la acción
        if (timing == ModelValidator.TIMING_BEFORE_VOID
                || timing == ModelValidator.TIMING_BEFORE_REVERSEACCRUAL
                || timing == ModelValidator.TIMING_BEFORE_REVERSECORRECT) {
            Env.setContext(po.getCtx(), "EK.SkipProdQtySign", po.get_TrxName());
            log.info("EK.SkipProdQtySign=" + po.get_TrxName() + " (timing=" + timing + ") for M_Production_ID=" + po.get_ID());
        }

        // Al terminar acciones, limpiamos el skip (restaura validación)
        if (timing == ModelValidator.TIMING_AFTER_VOID
                || timing == ModelValidator.TIMING_AFTER_REVERSEACCRUAL
                || timing == ModelValidator.TIMING_AFTER_REVERSECORRECT) {
            Env.setContext(po.getCtx(), "EK.SkipProdQtySign", "N");
        }

        return null;
    }
}
