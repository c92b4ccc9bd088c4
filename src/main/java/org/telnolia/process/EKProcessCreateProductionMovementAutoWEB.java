package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.Query;
import org.compiere.model.production.ProductionWorkflowService;
import org.compiere.process.DocAction;
import org.compiere.util.AdempiereUserError;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.eevolution.manufacturing.model.MPPProductBOMLine;

/**
 * Builds one unpack production (M_Production) per eligible line of a stock movement, all inside
 * the caller's transaction, and returns a summary text instead of throwing for per-line problems.
 */
public class EKProcessCreateProductionMovementAutoWEB {

    private static final CLogger log = CLogger.getCLogger(EKProcessCreateProductionMovementAutoWEB.class);
    private boolean p_AutoComplete = false;

    // Overload conservando compatibilidad
    public static String createProductionAutoWEB(Properties ctx, int M_Movement_ID, boolean autoComplete, String trxName) throws Exception {
        return createProductionAutoWEB(ctx, M_Movement_ID, autoComplete, trxName, false);
    }

    // Llamar desde AFTER_COMPLETE:
    public static String createProductionAutoWEB(Properties ctx, int M_Movement_ID, boolean autoComplete, String trxName, boolean invokedFromAfterComplete) throws Exception {
        EKProcessCreateProductionMovementAutoWEB p = new EKProcessCreateProductionMovementAutoWEB();
        p.ctx = ctx;
        p.trxName = trxName;
        p.p_M_Movement_ID = M_Movement_ID;
        p.p_AutoComplete = autoComplete;
        // Siempre onlyWebLocator = true
        return p.createProductionInternal(true, invokedFromAfterComplete);
    }

    private Properties ctx;
    private String trxName;
    private int p_M_Movement_ID = 0;

    /**
     * - onlyWebLocator = true (solo líneas con destino válido para auto-desempaque)
     * - invokedFromAfterComplete = true permite generar aunque el movimiento no esté completo
     */
    private String createProductionInternal(boolean onlyWebLocator, boolean invokedFromAfterComplete) throws Exception {
        if (p_M_Movement_ID <= 0)
            throw new AdempiereUserError("No hay registro de Movimiento.");

        MMovement mov = new MMovement(ctx, p_M_Movement_ID, trxName);
        if (mov.get_ID() <= 0)
            throw new AdempiereUserError("Movimiento no encontrado.");
        log.info("createProductionInternal reload: "
                + "status=" + mov.getDocStatus()
                + " action=" + mov.getDocAction()
                + " processed=" + mov.isProcessed()
                + " trx=" + trxName
                + " | M_Movement_ID=" + p_M_Movement_ID
                + " | invokedFromAfterComplete=" + invokedFromAfterComplete);
        // Debe estar completo o completándose, salvo que se llame desde AFTER_COMPLETE
        boolean isCompleted = "CO".equals(mov.getDocStatus());
        // "IP" with DocAction "CO" is the state while the movement is inside its own completion,
        // so a call from a completion hook still passes this check.
        boolean isCompletingNow = "IP".equals(mov.getDocStatus()) && "CO".equals(mov.getDocAction());
        // All three conditions must fail to reject; invokedFromAfterComplete=true bypasses the
        // status check entirely.
        if (!isCompleted && !isCompletingNow && !invokedFromAfterComplete) {
            throw new AdempiereUserError("El Movimiento debe estar COMPLETO o en proceso de completar para generar producción.");
        }

        // The doc type is resolved once for the whole movement, so a missing unpack doc type stops
        // the run before any line is touched.
        int prodDocTypeId = findProductionDocTypeId(mov);
        if (prodDocTypeId <= 0) {
            throw new AdempiereUserError("No se pudo resolver el Tipo de Documento de Producción (desempaque).");
        }

        // Líneas del movimiento
        List<MMovementLine> lines = new Query(ctx, MMovementLine.Table_Name,
                MMovementLine.COLUMNNAME_M_Movement_ID + "=?", trxName)
                .setParameters(p_M_Movement_ID)
                .setOrderBy(MMovementLine.COLUMNNAME_Line)
                .list();

        // Returning a message rather than throwing means an empty movement is not an error for the
        // caller.
        if (lines.isEmpty()) return "No hay líneas en el movimiento.";

        int created = 0;
        int failed = 0;
        int skippedNoBOM = 0;
        int skippedNoDest = 0;
        int skippedZeroQty = 0;
        int skippedNoUnpackBOM = 0;
        int skippedAlreadyLinked = 0;
        int completed = 0; // conteo de producciones efectivamente completadas
        int createdNotCompleted = 0; // producciones creadas pero no completadas
        int skippedNotWEB = 0;

        List<String> noUnpackDetails = new ArrayList<String>();
        List<String> failedDetails = new ArrayList<String>();

        // Every production of this run gets the same date; the current time is used only when the
        // movement has no date.
        Timestamp movementDate = (mov.getMovementDate() != null)
                ? mov.getMovementDate()
                : new Timestamp(System.currentTimeMillis());

        for (MMovementLine mlBase : lines) {
            // trabajar sobre copia fresca dentro del trx del proceso
            String trxLineName = trxName;

            try {
                // Reloading by ID inside the transaction makes the M_Production_ID check below
                // read the current row, not the state when the list was queried.
                MMovementLine ml = new MMovementLine(ctx, mlBase.getM_MovementLine_ID(), trxLineName);

                // destino WEB (o válido per reglas locator/family)
                if (onlyWebLocator && !isValidForAutoUnpack(ml, trxLineName)) {
                    skippedNotWEB++;
                    continue;
                }

                // Evitar duplicados: si la línea ya tiene M_Production_ID, saltar
                Integer existingProdId = (Integer) ml.get_Value("M_Production_ID");
                // This check makes a rerun on the same movement idempotent: a line linked on an
                // earlier run is counted and skipped, not duplicated.
                if (existingProdId != null && existingProdId > 0) {
                    skippedAlreadyLinked++;
                    continue;
                }

                // A line without product is skipped without being counted in any summary figure.
                if (ml.getM_Product_ID() <= 0) continue;

                // destino obligatorio
                if (ml.getM_LocatorTo_ID() <= 0) {
                    skippedNoDest++;
                    continue;
                }

                // qty distinta de 0
                BigDecimal qty = (ml.getMovementQty() != null) ? ml.getMovementQty() : Env.ZERO;
                // Only zero is rejected; a negative quantity goes on and produces a positive
                // parent line and negative component lines.
                if (qty.signum() == 0) {
                    skippedZeroQty++;
                    continue;
                }

                MProduct parent = MProduct.get(ctx, ml.getM_Product_ID());

                // Info de BOM padre: si hay alguna activa para el producto (aún sin 'desempaque')
                boolean hasAny = hasAnyBom(mov.getAD_Client_ID(), parent.getM_Product_ID(), trxLineName);

                // Buscar BOM padre ACTIVA con DocumentNo conteniendo "desempa"
                int ppBOM_ID = getUnpackBomId(mov.getAD_Client_ID(), parent.getM_Product_ID(), trxLineName);
                if (ppBOM_ID <= 0) {
                    if (hasAny) {
                        skippedNoUnpackBOM++;
                        noUnpackDetails.add(parent.getValue() + " - " + parent.getName());
                    } else {
                        skippedNoBOM++;
                    }
                    continue;
                }

                // Cargar líneas hijas
                List<MPPProductBOMLine> bomLines = new Query(ctx, MPPProductBOMLine.Table_Name,
                        MPPProductBOMLine.COLUMNNAME_PP_Product_BOM_ID + "=?", trxLineName)
                        .setParameters(ppBOM_ID)
                        .list();
                // An unpack BOM with no lines counts as "no BOM", the same as a product with no
                // BOM.
                if (bomLines.isEmpty()) {
                    skippedNoBOM++;
                    continue;
                }

                // Crear maestro MProduction
                MProduction prod = new MProduction(ctx, 0, trxLineName);
                prod.setAD_Org_ID(mov.getAD_Org_ID());
                prod.setC_DocType_ID(prodDocTypeId);
                prod.setM_Product_ID(parent.getM_Product_ID());
                // Written by column name, so the production record must have a pp_product_bom_id
                // column for this save to work.
                prod.set_ValueOfColumn("pp_product_bom_id", ppBOM_ID);
                prod.setM_Locator_ID(ml.getM_LocatorTo_ID());     // locator destino (consumo del padre)
                prod.set_ValueOfColumn("PackOutQty", qty);
                // 3.9.4 holds an unpacking as a negative production quantity of the parent.
                prod.setProductionQty(qty.negate());
                prod.setMovementDate(movementDate);
                prod.setDescription(buildProdDescription(mov, ml, parent));
                prod.setIsCreated(true);
                ProductionWorkflowService.addCompletedBatch(prod);
                // The production must be saved before the link and lines below, since they need
                // its generated M_Production_ID.
                prod.saveEx();
                // The first save gave the production its batch's (positive) target: the unpacking gets its negative quantity back.
                prod.setProductionQty(qty.negate());
                prod.saveEx();

                // Vincular desde la línea
                ml.set_ValueOfColumn("M_Production_ID", prod.getM_Production_ID());
                // The link is saved before any line or processing step, so a later failure still
                // leaves the movement line marked and a rerun will skip it.
                ml.saveEx();
                log.info("WEB production linked | M_Movement_ID=" + p_M_Movement_ID
                            + " | M_Production_ID=" + prod.getM_Production_ID()
                            + " | DocumentNo=" + prod.getDocumentNo()
                            + " | DocStatus=" + prod.getDocStatus()
                            + " | DocAction=" + prod.getDocAction()
                            + " | Processed=" + prod.isProcessed()
                            + " | Processing=" + prod.get_Value("Processing")
                            + " | AD_Client_ID=" + prod.getAD_Client_ID()
                            + " | AD_Org_ID=" + prod.getAD_Org_ID()
                            + " | AD_User_ID=" + Env.getAD_User_ID(ctx)
                            + " | AD_Role_ID=" + Env.getAD_Role_ID(ctx)
                            + " | trxName=" + trxLineName);
                // Línea PADRE (negativo): destino WEB como origen de consumo
                MProductionLine plParent = new MProductionLine(ctx, 0, trxLineName);
                plParent.setAD_Org_ID(prod.getAD_Org_ID());
                plParent.setM_Production_ID(prod.getM_Production_ID());
                plParent.setM_Product_ID(parent.getM_Product_ID());
                plParent.setM_Locator_ID(ml.getM_LocatorTo_ID()); // <<< destino del movimiento
                // The parent is consumed: for qty 5 the parent line moves -5 at the destination
                // locator.
                plParent.setMovementQty(qty.negate());
                plParent.setDescription("Consumo del padre ");
                plParent.saveEx();

                // Líneas de componentes (positivo): hijos definidos por la fórmula
                for (MPPProductBOMLine bl : bomLines) {
                    if (bl.getM_Product_ID() <= 0) continue;
                    // A BOM line with null quantity counts as 1 per parent unit.
                    BigDecimal bomQty = (bl.getQty() != null) ? bl.getQty() : Env.ONE;
                    // Component quantity scales with the movement: BOM qty 12 and movement qty 5
                    // give 60.
                    BigDecimal compQty = bomQty.multiply(qty);

                    MProductionLine plComp = new MProductionLine(ctx, 0, trxLineName);
                    plComp.setAD_Org_ID(prod.getAD_Org_ID());
                    plComp.setM_Production_ID(prod.getM_Production_ID());
                    plComp.setM_Product_ID(bl.getM_Product_ID());
                    plComp.setM_Locator_ID(ml.getM_LocatorTo_ID()); // componentes positivos en mismo destino
                    plComp.setMovementQty(compQty);
                    plComp.setDescription("Ingreso componente ");
                    plComp.saveEx();
                }

                // Preparar: si falla, la producción queda creada sin preparar y se informa
                if (!prod.processIt("PR")) {
                    prod.saveEx();
                    createdNotCompleted++;
                    created++;
                    failedDetails.add("Línea " + mlBase.getLine() + ": Producción creada pero no preparada "
                            + prod.getDocumentNo() + " - " + prod.getProcessMsg());
                    continue;
                }
                prod.saveEx();

                // ===== Resolver ASI y locator del movimiento
                int srcAsiId = resolveASIFromMovementLine(ml, trxLineName);
                MAttributeSetInstance srcASI = (srcAsiId > 0)
                        ? new MAttributeSetInstance(ctx, srcAsiId, trxLineName)
                        : null;
                int destLocatorId = ml.getM_LocatorTo_ID(); // locator WEB

                // ===== Forzar locator en COMPONENTES
                List<MProductionLine> linesAfter = new Query(ctx, "M_ProductionLine",
                        MProductionLine.COLUMNNAME_M_Production_ID + "=?", trxLineName)
                        .setParameters(Integer.valueOf(prod.getM_Production_ID()))
                        .setOrderBy(MProductionLine.COLUMNNAME_Line)
                        .list();

                // ① Todas las líneas con qty>0 (componentes) deben estar en el destino WEB (= donde está el padre)
                for (MProductionLine l : linesAfter) {
                    // The parent is matched by product ID, so a component with the same product as
                    // the parent is treated as the parent here and in the steps below.
                    if (l.getM_Product_ID() == parent.getM_Product_ID())
                        continue;
                    if (l.getMovementQty().signum() > 0) { // componentes (positivas)
                        l.setM_Locator_ID(destLocatorId);
                        l.saveEx();
                    }
                }

                // ② Línea PADRE (negativo) ⇒ usar ASI del movimiento
                if (srcAsiId > 0) {
                    for (MProductionLine l : linesAfter) {
                        if (l.getM_Product_ID() == parent.getM_Product_ID()
                                && l.getMovementQty().signum() < 0) {
                            l.setM_AttributeSetInstance_ID(srcAsiId);
                            // espejo en la columna custom
                            l.set_CustomColumn("AJ_AttributeSetInstance_ID", srcAsiId);
                            l.saveEx();
                            break;
                        }
                    }
                }

                // ③ LÍNEAS COMPONENTES (positivas): ASI por LOTE
                for (MProductionLine l : linesAfter) {
                    if (l.getM_Product_ID() == parent.getM_Product_ID())
                        continue; // saltear padre
                    if (l.getMovementQty().signum() <= 0)
                        continue; // solo positivos (componentes)

                    MProduct compProd = MProduct.get(ctx, l.getM_Product_ID());
                    int compSetId = compProd.getM_AttributeSet_ID(); // 0 = sin atributos

                    // A component gets an ASI only when its product has an attribute set and a
                    // source ASI was found; otherwise its ASI stays unchanged.
                    if (compSetId > 0 && srcASI != null && srcASI.getM_AttributeSetInstance_ID() > 0) {
                        // Componente requiere ASI y tenemos ASI de origen → intentar reusar por LOTE, si no existe crear
                        int compAsi = getOrCreateASIForComponent(ctx, trxLineName, l.getAD_Client_ID(), l.getM_Product_ID(), srcASI);
                        l.setM_AttributeSetInstance_ID(compAsi);
                        l.set_CustomColumn("AJ_AttributeSetInstance_ID", compAsi);
                        l.saveEx();
                    }
                    // Si compSetId > 0 pero srcASI no tiene ASI (0) no forzamos: quedará vacío (0).
                    // Si compSetId = 0 dejamos ASI=0 (componente sin lotes).
                }

                // Completar la producción si se pidió AutoComplete
                boolean wasCompleted = false;
                if (p_AutoComplete) {
                    // Reloaded so completion starts from the state saved after prepare and the
                    // line updates above.
                    MProduction productionToComplete = new MProduction(ctx, prod.getM_Production_ID(), trxLineName);

                    productionToComplete.setDocAction(DocAction.ACTION_Complete);
                    // A completion that returns false or throws is rolled back to this savepoint, so
                    // only its own changes are undone and the production stays prepared.
                    Savepoint spComplete = trxLineName == null ? null : Trx.get(trxLineName, false).setSavepoint(null);

                    try {
                        boolean completeResult = productionToComplete.processIt(DocAction.ACTION_Complete);
                        String processMsg = productionToComplete.getProcessMsg();
                        if (completeResult || spComplete == null)
                            productionToComplete.saveEx();
                        else
                            Trx.get(trxLineName, false).rollback(spComplete);
                        
                        log.info("WEB production complete attempt | M_Movement_ID=" + p_M_Movement_ID
                                    + " | M_Production_ID=" + productionToComplete.getM_Production_ID()
                                    + " | DocumentNo=" + productionToComplete.getDocumentNo()
                                    + " | DocStatus=" + productionToComplete.getDocStatus()
                                    + " | DocAction=" + productionToComplete.getDocAction()
                                    + " | Processed=" + productionToComplete.isProcessed()
                                    + " | trxName=" + trxLineName
                                    + " | processIt(ACTION_Complete)=" + completeResult
                                    + " | processMsg=" + processMsg);


                        // Both the return value and the resulting status must say completed;
                        // either one alone counts as not completed.
                        if (completeResult && DocAction.STATUS_Completed.equals(productionToComplete.getDocStatus())) {
                            wasCompleted = true;
                        } else {
                            createdNotCompleted++;
                            failedDetails.add("Línea " + mlBase.getLine() + ": Producción creada pero no completada "
                                    + productionToComplete.getDocumentNo() + " - " + processMsg);
                        }
                    } catch (Exception exComplete) {
                        // Without a transaction the current state is saved; this save can itself
                        // throw, in which case the outer catch counts the line as failed and not created.
                        if (spComplete == null)
                            productionToComplete.saveEx();
                        else
                            Trx.get(trxLineName, false).rollback(spComplete);
                        createdNotCompleted++;
                        
                        log.log(java.util.logging.Level.WARNING,
                            "WEB production complete exception | M_Movement_ID=" + p_M_Movement_ID
                                    + " | M_Production_ID=" + productionToComplete.getM_Production_ID()
                                    + " | DocumentNo=" + productionToComplete.getDocumentNo()
                                    + " | DocStatus=" + productionToComplete.getDocStatus()
                                    + " | DocAction=" + productionToComplete.getDocAction()
                                    + " | Processed=" + productionToComplete.isProcessed()
                                    + " | AD_Client_ID=" + productionToComplete.getAD_Client_ID()
                                    + " | AD_Org_ID=" + productionToComplete.getAD_Org_ID()
                                    + " | AD_User_ID=" + Env.getAD_User_ID(ctx)
                                    + " | AD_Role_ID=" + Env.getAD_Role_ID(ctx)
                                    + " | trxName=" + trxLineName
                                    + " | processMsg=" + productionToComplete.getProcessMsg()
                                    + " | exception=" + exComplete.getMessage());

                        failedDetails.add("Línea " + mlBase.getLine() + ": Producción creada pero no completada "
                                + productionToComplete.getDocumentNo() + " - " + exComplete.getMessage());
                    }
                }

                // Contar creación (y opcionalmente completada)
                created++;
                if (wasCompleted) completed++;
            } catch (Exception e) {
                // Rows already saved for this line before the exception stay in the shared
                // transaction; the line is reported only as not created.
                failed++;
                failedDetails.add("Línea " + mlBase.getLine() + ": No se pudo crear producción - " + e.getMessage());
            }
        }

        // ---- Mensaje final detallado
        StringBuilder msg = new StringBuilder();
        msg.append("Producciones creadas: ").append(created);

        if (p_AutoComplete) {
            msg.append(" | Producciones completadas: ").append(completed);
            if (createdNotCompleted > 0) {
                msg.append(" | Producciones creadas pero no completadas: ").append(createdNotCompleted);
            }
        }

        if (failed > 0) {
            msg.append(" | Producciones no creadas por error: ").append(failed);
        }

        if (failedDetails.size() > 0) {
            msg.append(" | Detalle: ");
            // Mostrar hasta 10 mensajes para no saturar
            int max = Math.min(10, failedDetails.size());
            msg.append(String.join(" ; ", failedDetails.subList(0, max)));
            if (failedDetails.size() > max) {
                msg.append(" (+").append(failedDetails.size() - max).append(" más)");
            }
        }

        if (skippedAlreadyLinked > 0) msg.append(" | Líneas ya vinculadas a producción: ").append(skippedAlreadyLinked);
        if (skippedNoDest > 0) msg.append(" | Líneas sin destino: ").append(skippedNoDest);
        if (skippedZeroQty > 0) msg.append(" | Líneas con qty=0: ").append(skippedZeroQty);
        if (skippedNoBOM > 0) msg.append(" | Productos sin LdM: ").append(skippedNoBOM);
        if (skippedNoUnpackBOM > 0) {
            msg.append(" | Productos sin LdM para 'desempaque': ").append(skippedNoUnpackBOM);
            int max = Math.min(10, noUnpackDetails.size());
            if (max > 0) {
                msg.append(" -> ").append(String.join(", ", noUnpackDetails.subList(0, max)));
                if (noUnpackDetails.size() > max) {
                    msg.append(" (+").append(noUnpackDetails.size() - max).append(" más)");
                }
            }
        }
        if (skippedNotWEB > 0) msg.append(" | Líneas ignoradas por no ser destino WEB: ").append(skippedNotWEB);

        return msg.toString();
    }

    /* ===================== Helpers de resolución y validación ===================== */

    /** Intenta resolver C_DocType_ID de Producción asociado a 'desempaque'. */
    private int findProductionDocTypeId(MMovement mov) {
        // Buscar por Name o Description ILIKE %desempa%
        // Preferimos tenants del mismo AD_Client o Sistema (AD_Client_ID IN (0, client)).
        Integer id = new Query(ctx, "C_DocType",
                "AD_Client_ID IN (0, ?) AND (Name ILIKE ? OR Description ILIKE ?)",
                trxName)
                .setParameters(mov.getAD_Client_ID(), "%desempa%", "%desempa%")
                .setOrderBy("AD_Client_ID DESC, IsDefault DESC")
                .firstId();
        if (id != null && id > 0) return id;

        // Si no se encontró, devolver 0 -> manejado arriba con AdempiereUserError
        return 0;
    }

    /** Devuelve true si existe al menos una BOM ACTIVA del producto dentro del cliente (o sistema). */
    private boolean hasAnyBom(int adClientId, int productId, String trxName) {
        String sql = "SELECT 1 FROM pp_product_bom "
                + "WHERE IsActive='Y' "
                + "  AND m_product_id=? "
                + "  AND AD_Client_ID IN (0, ?) ";
        // Only the first row is read, so several active BOMs still give 1; no row gives a
        // non-positive value and therefore false.
        int exists = DB.getSQLValue(trxName, sql, productId, adClientId);
        return exists == 1;
    }

    /**
     * Retorna pp_product_bom_id ACTIVA cuyo DocumentNo contiene "desempa" para el
     * producto indicado
     * dentro del cliente o sistema. Si hay varias, se elige preferentemente la del
     * AD_Client_ID propio
     * y luego la más reciente.
     */
    private int getUnpackBomId(int adClientId, int productId, String trxName) {
        String sql = "SELECT pp_product_bom_id FROM pp_product_bom "
                + "WHERE IsActive='Y' "
                + "  AND m_product_id = ? "
                + "  AND DocumentNo ILIKE ? "
                + "   AND AD_Client_ID IN (0, ?) "
                + "ORDER BY AD_Client_ID DESC, Updated DESC, pp_product_bom_id DESC ";
        return DB.getSQLValue(trxName, sql, productId, "%desempa%", adClientId);
    }

    /** ASI de la línea del movimiento (To → ASI → cualquier transacción). */
    private int resolveASIFromMovementLine(MMovementLine ml, String trxName) {
        int asiId = ml.getM_AttributeSetInstanceTo_ID();
        if (asiId > 0)
            return asiId;

        asiId = ml.getM_AttributeSetInstance_ID();
        if (asiId > 0)
            return asiId;

        String sql = "SELECT t.M_AttributeSetInstance_ID "
                + "FROM M_Transaction t "
                + "WHERE t.M_MovementLine_ID = ? "
                + "ORDER BY t.Created DESC";
        int tAsi = DB.getSQLValue(trxName, sql, ml.getM_MovementLine_ID());
        return (tAsi > 0) ? tAsi : 0;
    }

    /**
     * Devuelve el ASI del componente: con lote, busca uno existente por lote o lo crea;
     * sin lote, crea uno nuevo copiando los demás campos del ASI de origen.
     */
    private int getOrCreateASIForComponent(Properties ctx, String trxName, int adClientId, int productId,
            MAttributeSetInstance srcASI) {
        String lot = srcASI.getLot();
        // A blank or whitespace-only lot is handled as no lot.
        if (lot != null && !lot.trim().isEmpty()) {
            lot = lot.trim();

            // 1) Buscar ASI existente por LOTE en el tenant, usado por el producto en storage o líneas de producción
            String sqlFind = 
	            "SELECT asi.M_AttributeSetInstance_ID "
	            + "FROM M_AttributeSetInstance asi "
	            + "WHERE asi.AD_Client_ID=? "
	            + "  AND UPPER(asi.Lot)=UPPER(?) "
	            + "  AND ( "
	            + "        EXISTS (SELECT 1 FROM M_Storage s "
	            + "                WHERE s.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
	            + "                  AND s.M_Product_ID=?) "
	            + "     OR EXISTS (SELECT 1 FROM M_ProductionLine pl "
	            + "                WHERE pl.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
	            + "                  AND pl.M_Product_ID=?) "
	            + "   ) "
	            + "ORDER BY asi.M_AttributeSetInstance_ID DESC "
	            + "LIMIT 1";
	
	        // The client passed in comes from the production line, so a lot is never reused across
	        // clients.
	        int existingASI = DB.getSQLValue(trxName, sqlFind, adClientId, lot, productId, productId);

            if (existingASI > 0) {
                return existingASI;
            }

            // 2) Si no existe, crear un ASI con el lote y los demás campos del origen
            MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
            newASI.setM_AttributeSet_ID(MProduct.get(ctx, productId).getM_AttributeSet_ID());
            // 🔧 Mapear directamente el LOTE
            newASI.setLot(lot);

            newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
            newASI.setSerNo(srcASI.getSerNo());
            newASI.setDescription(srcASI.getDescription());
            
            newASI.saveEx();
            return newASI.getM_AttributeSetInstance_ID();
        }

        // Sin lote: crear un ASI nuevo con los demás campos del origen
        MAttributeSetInstance newASI = new MAttributeSetInstance(ctx, 0, trxName);
        newASI.setGuaranteeDate(srcASI.getGuaranteeDate());
        newASI.setSerNo(srcASI.getSerNo());
        newASI.setDescription(srcASI.getDescription());
        newASI.saveEx();
        return newASI.getM_AttributeSetInstance_ID();
    }

    /**
     * Regla:
     * - DESTINO debe existir y con AJ_LocatorType = 'w' (WEB), o 'F' (FÁBRICA)
     * si la clase de producto es FAM.
     * - Producto siempre presente obligatorio. ( La unidad de medida (UOM) debe ser
     * distinta de 100 (PAQ) ).
     */
    private boolean isValidForAutoUnpack(MMovementLine ml, String trxName) {
        // DESTINO obligatorio
        if (ml.getM_LocatorTo_ID() <= 0)
            return false;
        // Producto obligatorio
        if (ml.getM_Product_ID() <= 0)
            return false;

        // This check queries the product even when the locator would reject the line, and it runs
        // before the locator lookup.
        if (isProductUOM100(ml.getM_Product_ID(), trxName))
            return false; // excluir PAQ (uom 100)

        // Ubicación destino
        String locatorType = DB.getSQLValueString(
                trxName,
                "SELECT AJ_LocatorType FROM M_Locator WHERE M_Locator_ID=?",
                ml.getM_LocatorTo_ID());

        // A missing locator row and a null AJ_LocatorType both reject the line.
        if (locatorType == null)
            return false;
        locatorType = locatorType.trim();

        // ✅ Aceptar WEB siempre
        if ("w".equalsIgnoreCase(locatorType))
            return true;

        // ✅ Aceptar FÁBRICA (F) si pertenece a familia FAM
        if ("F".equalsIgnoreCase(locatorType))
            return isProductFamilyFAM(ml.getM_Product_ID(), trxName);

        // Any other locator type, including an empty one, is not eligible.
        return false;
    }

    /** True si la clase de producto (activa) del producto es FAM */
    private boolean isProductFamilyFAM(int M_Product_ID, String trxName) {
        if (M_Product_ID <= 0)
            return false;

        // An inactive product, an inactive class or no class all give null, so the result is
        // false.
        String value = DB.getSQLValueString(
                trxName,
                "SELECT pc.Value " +
                        "FROM M_Product p " +
                        "INNER JOIN M_Product_Class pc " +
                        "   ON pc.M_Product_Class_ID = p.M_Product_Class_ID " +
                        "WHERE p.M_Product_ID=? " +
                        "  AND p.IsActive='Y' " +
                        "  AND pc.IsActive='Y'",
                M_Product_ID);

        return value != null && "FAM".equalsIgnoreCase(value.trim());
    }

    /** True si el producto tiene uom = 100 (excluilo del auto-desempaque). */
    private boolean isProductUOM100(int M_Product_ID, String trxName) {
        if (M_Product_ID <= 0)
            return false;
        // Compares the raw C_UOM_ID; a missing product gives a non-100 value and is not excluded.
        int cUomId = DB.getSQLValue(trxName, "SELECT C_UOM_ID FROM M_Product WHERE M_Product_ID=?", M_Product_ID);
        return (cUomId == 100);
    }

    /* ===================== Otros helpers ===================== */

    private String buildProdDescription(MMovement mov, MMovementLine ml, MProduct parent) {
        StringBuilder sb = new StringBuilder();
        // Falls back to the record ID when the movement has no document number.
        sb.append("Desempaque auto desde Movimiento ")
                .append((mov.getDocumentNo() == null) ? mov.get_ID() : mov.getDocumentNo())
                .append(" / Línea ").append(ml.getLine())
                .append(" / Producto ").append(parent.getValue())
                .append(" - ").append(parent.getName());
        return sb.toString();
    }
}
