/*
 * Runs each workshop-order workflow operation inside a single transaction through transact:
 * advancing, finishing or moving a stage, closing, deleting, delivering, vehicle inspection and
 * material edits. Every stage change goes through transition. It reads the ordered list of active
 * stages and allows staying put, a single step forward or any step backward, with activity checks
 * around the work stage "W". It then writes the status and responsible user and logs an event.
 * Stage-changing calls take the client's shared workflow lock before loading the order, and
 * several callers pass the stage they last saw so a stale board is rejected. Row gives typed reads
 * of query rows, and CompletionResult carries the outcome of finishing a stage.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Transactional operations for the governed workflow. */
public final class WorkshopService {
    /** One table row keyed by lower-case column name. */
    public static final class Row extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;
        /**
         * Lookups lower-case the column argument, so the map must be filled with lower-case keys
         * or every getter sees null. A null value reads as an empty string.
         */
        public String text(String column) {
            Object value = get(column.toLowerCase());
            return value == null ? "" : value.toString();
        }
        /**
         * Null and any non-Number value, such as a numeric string, both give 0, which callers
         * treat as "no id".
         */
        public int id(String column) {
            Object value = get(column.toLowerCase());
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }
        /**
         * Parses the value's text form, so a Long 5 becomes 5 and a non-numeric string throws
         * NumberFormatException. Null gives zero.
         */
        public BigDecimal number(String column) {
            Object value = get(column.toLowerCase());
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        /**
         * Only the exact texts "Y" or "true" count as true; "y", "N" and a missing column are all
         * false.
         */
        public boolean yes(String column) { return "Y".equals(text(column)) || "true".equals(text(column)); }
    }

    /** Result of the atomic Complete stage operation. */
    public static final class CompletionResult {
        public final int finishedActivities;
        public final boolean stageRequest;
        public final String stageName;
        public final boolean stageAdvanced;
        public final int actualResponsibleId;
        public final WorkshopDocuments.ConsumptionResult consumption;
        private CompletionResult(int finishedActivities,
                boolean stageRequest, String stageName, boolean stageAdvanced,
                WorkshopDocuments.ConsumptionResult consumption) {
            // The shorter form leaves actualResponsibleId at 0, which is how finishStageWithResult
            // builds its result.
            this(finishedActivities, stageRequest, stageName,
                    stageAdvanced, consumption, 0);
        }
        private CompletionResult(int finishedActivities,
                boolean stageRequest, String stageName, boolean stageAdvanced,
                WorkshopDocuments.ConsumptionResult consumption,
                int actualResponsibleId) {
            this.finishedActivities = finishedActivities;
            this.stageRequest = stageRequest;
            this.stageName = stageName;
            this.stageAdvanced = stageAdvanced;
            this.consumption = consumption;
            this.actualResponsibleId = actualResponsibleId;
        }
    }
    /**
     * Moves the order one stage forward, since a null requested stage makes transition pick the
     * next active stage. It throws if the order is already in the last stage.
     */
    public void advance(Properties ctx, int orderId) { transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        transition(ctx, order, null, trx); return null; }); }
    /** Finishes only the verified current stage and its pending activities. */
    public void finishStage(Properties ctx, int orderId, String expectedStage) {
        // Discards the CompletionResult; the checks and the transaction are the same as in
        // finishStageWithResult.
        finishStageWithResult(ctx, orderId, expectedStage);
    }

    /** Finishes the verified current stage atomically and reports stock outcome. */
    public CompletionResult finishStageWithResult(Properties ctx,
            final int orderId, final String expectedStage) { return transact(ctx, trx -> {
        // The lock is taken before the order is loaded so that stage operations for the same
        // client run in a consistent order.
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        String current = order.get_ValueAsString("WorkshopStatus");
        // The caller's expectedStage guards against a concurrent change. If the board showed "W"
        // but the order is now in a later stage, the call fails instead of finishing the wrong
        // stage.
        if (!current.equals(expectedStage)) throw new IllegalArgumentException("La orden cambió de etapa. Actualiza el tablero antes de terminar otra etapa.");
        if ("L".equals(current)) throw new IllegalArgumentException("Una orden terminada no tiene otra tarea de etapa.");
        WorkshopPolicy.editable(order);
        WorkshopPolicy.commercialEditable(ctx, order, trx);

        int finished = 0;
        List<Row> stages = activeStages(ctx);
        int currentIndex = stageIndex(stages, current);
        // workIndex marks the work stage "W"; stages from there on take part in stock consumption.
        int workIndex = stageIndex(stages, "W");
        String currentStageName = stages.get(currentIndex).text("Name");
        if ("W".equals(current)) {
            WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false,
                    "AJ_WorkshopOrder_ID","IsActive","IsDone","AD_User_ID");
            // Pending activities are locked FOR UPDATE in id order. LIMIT 2001 is one more than
            // the cap, so an overflow is detected without reading every row: 2001 rows trip the
            // check below, and 2000 rows pass.
            int[] pending = DB.getIDsEx(trx, "SELECT AJ_WorkshopActivity_ID"
                    + " FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=?"
                    + " AND AD_Client_ID=? AND IsActive='Y' AND IsDone='N'"
                    + " ORDER BY AJ_WorkshopActivity_ID LIMIT 2001 FOR UPDATE",
                    orderId, order.getAD_Client_ID());
            if (pending.length > 2000) throw new IllegalArgumentException("La etapa tiene más de 2.000 actividades pendientes; revisa la orden antes de terminarla.");
            for (int activityId : pending) {
                PO activity = child(ctx, "AJ_WorkshopActivity", activityId,
                        "AJ_WorkshopOrder_ID", orderId, trx);
                // finished counts only the activities for which finishActivityInTx reports a
                // change, so it can be lower than pending.length.
                if (finishActivityInTx(ctx, order, activity, trx)) finished++;
            }
        }
        // Consumption is synced here only at or after "W". Before "W" it stays null, and the
        // result then reports no stock outcome.
        WorkshopDocuments.ConsumptionResult consumption =
                currentIndex >= workIndex
                ? WorkshopDocuments.syncConsumptionResult(ctx, orderId, trx)
                : null;
        // Passing the consumption result stops transition from syncing a second time when it moves
        // past "W". A null requested stage means the next stage.
        boolean advanced = transition(ctx, order, null, trx, consumption);
        // The event is logged only when the stage really changed. In "W" it also records how many
        // activities were finished.
        if (advanced)
            WorkshopPolicy.event(ctx, orderId, "Etapa terminada: [" + current
                    + "] " + currentStageName
                    + ("W".equals(current) ? "; actividades finalizadas: " + finished
                    : ""), trx);
        return new CompletionResult(finished, true, currentStageName,
                advanced, consumption);
    }); }
    public void move(Properties ctx, int orderId, String expectedStatus, String status) {
        // A blank destination is rejected before any transaction or lock is opened.
        if (status == null || status.trim().isEmpty()) throw new IllegalArgumentException("Selecciona una etapa de destino.");
        transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true);
        if (!order.get_ValueAsString("WorkshopStatus").equals(expectedStatus))
            throw new IllegalArgumentException("La orden cambió de etapa. Actualiza el tablero e inténtalo nuevamente.");
        // Through transition the destination may be the next stage or any earlier one. Choosing
        // the current stage changes nothing and logs no event.
        transition(ctx, order, status, trx); return null; }); }

    public void close(Properties ctx, int orderId) { transact(ctx, trx -> {
        WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx);
        // The access check runs before the active test, so an inactive order the user cannot edit
        // still fails. An already inactive order returns unchanged, which makes a repeated close
        // harmless.
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true);
        WorkshopPolicy.record(ctx, order, true);
        if (!order.isActive()) return null;
        WorkshopPolicy.commercialEditable(ctx, order, trx);
        if (!"L".equals(order.get_ValueAsString("WorkshopStatus"))) {
            // Reaching "L" this way only works when "L" is the very next stage; otherwise
            // transition throws. Moving to "L" also sets IsApproved.
            if (!transition(ctx, order, "L", trx)) return null;
        } else if (!order.get_ValueAsBoolean("IsApproved")) {
            throw new IllegalArgumentException("La orden debe completar la aprobación de la etapa Terminado antes de cerrarla.");
        }
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", true, "IsActive");
        // Closing only clears IsActive; the order and its details stay in the database.
        order.set_ValueOfColumn("IsActive", false); order.saveEx();
        WorkshopPolicy.event(ctx, orderId, "OT terminada (L), cerrada y retirada del taller operativo", trx);
        return null; }); }

    public boolean hasErpDocuments(Properties ctx, int orderId) {
        // Runs outside any transaction, so it reads only committed data.
        return hasErpDocuments(ctx, WorkshopPolicy.requireOrder(ctx, orderId, null, false, false), null);
    }

    private boolean hasErpDocuments(Properties ctx, PO order, String transactionName) {
        WorkshopPolicy.columns(ctx, "AJ_WorkshopOrder", false, "C_Invoice_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", false, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID","M_InventoryLine_ID","M_RequisitionLine_ID","IsConsumed","QtyUsed");
        // A linked invoice on the order itself answers without a query.
        if (value(order, "C_Invoice_ID") > 0) return true;
        // The query returns 1 if any invoice points at the order, or if any material on any of its
        // activities has a requisition line, an inventory line, the consumed flag or a used
        // quantity above zero. Inactive activities and materials count too, because there is no
        // IsActive filter.
        String sql = "SELECT CASE WHEN EXISTS(SELECT 1 FROM adempiere.C_Invoice i WHERE i.AJ_WorkshopOrder_ID=?) OR EXISTS(SELECT 1 FROM adempiere.AJ_WorkshopActivity a JOIN adempiere.AJ_WorkshopMaterial m ON m.AJ_WorkshopActivity_ID=a.AJ_WorkshopActivity_ID WHERE a.AJ_WorkshopOrder_ID=? AND (COALESCE(m.M_RequisitionLine_ID,0)>0 OR COALESCE(m.M_InventoryLine_ID,0)>0 OR m.IsConsumed='Y' OR COALESCE(m.QtyUsed,0)>0)) THEN 1 ELSE 0 END";
        return DB.getSQLValueEx(transactionName, sql, order.get_ID(), order.get_ID()) == 1;
    }

    public void deleteWithoutDocuments(Properties ctx, int orderId) { transact(ctx, trx -> {
        PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true);
        WorkshopPolicy.record(ctx, order, true);
        // The document check and all deletions share one transaction, so the order is checked and
        // removed together.
        if (hasErpDocuments(ctx, order, trx)) throw new IllegalArgumentException("La OT tiene documentos ERP vinculados y no se puede eliminar.");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopActivity", true, "AJ_WorkshopOrder_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", true, "AJ_WorkshopActivity_ID");
        WorkshopPolicy.columns(ctx, "AJ_WorkshopEvent", true, "AJ_WorkshopOrder_ID");
        // Delete bottom-up (materials, activities, then events), checking each child before it is deleted.
        try (PreparedStatement a = DB.prepareStatement("SELECT AJ_WorkshopActivity_ID FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopActivity_ID DESC", trx)) {
            a.setInt(1, orderId); a.setInt(2, Env.getAD_Client_ID(ctx));
            try (ResultSet activities = a.executeQuery()) { while (activities.next()) { int activityId = activities.getInt(1);
                try (PreparedStatement m = DB.prepareStatement("SELECT AJ_WorkshopMaterial_ID FROM adempiere.AJ_WorkshopMaterial WHERE AJ_WorkshopActivity_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopMaterial_ID DESC", trx)) {
                    m.setInt(1, activityId); m.setInt(2, Env.getAD_Client_ID(ctx));
                    try (ResultSet materials = m.executeQuery()) { while (materials.next()) deleteOrderChild(ctx, order, "AJ_WorkshopMaterial", materials.getInt(1), trx); }
                }
                deleteOrderChild(ctx, order, "AJ_WorkshopActivity", activityId, trx); } }
            try (PreparedStatement e = DB.prepareStatement("SELECT AJ_WorkshopEvent_ID FROM adempiere.AJ_WorkshopEvent WHERE AJ_WorkshopOrder_ID=? AND AD_Client_ID=? ORDER BY AJ_WorkshopEvent_ID DESC", trx)) {
                e.setInt(1, orderId); e.setInt(2, Env.getAD_Client_ID(ctx));
                try (ResultSet events = e.executeQuery()) { while (events.next()) deleteOrderChild(ctx, order, "AJ_WorkshopEvent", events.getInt(1), trx); }
            }
        } catch (SQLException ex) { throw new IllegalStateException("No se pudo revisar la jerarquía de la OT.", ex); }
        // The order is checked again after its children are gone and then deleted last.
        WorkshopPolicy.record(ctx, order, true); order.deleteEx(true); return null; }); }

    private void deleteOrderChild(Properties ctx, PO order, String tableName, int id, String transactionName) {
        // Each child is loaded and permission-checked on its own. A child in another organization
        // stops the whole delete with a SecurityException.
        PO child = po(ctx, tableName, id, transactionName);
        WorkshopPolicy.record(ctx, child, true);
        if (child.getAD_Org_ID() != order.getAD_Org_ID()) throw new SecurityException("El detalle no pertenece a la organización de la orden.");
        child.deleteEx(true);
    }
    private boolean transition(Properties ctx, PO order, String requested, String trx) {
        return transition(ctx, order, requested, trx, null);
    }
    private boolean transition(Properties ctx, PO order, String requested, String trx, WorkshopDocuments.ConsumptionResult consumptionResult) {
        WorkshopPolicy.editable(order); WorkshopPolicy.commercialEditable(ctx, order, trx);
        List<Row> stages = activeStages(ctx); String current = order.get_ValueAsString("WorkshopStatus"); int source = stageIndex(stages, current); int maximumWork = stageIndex(stages, "W"); int orderId = order.get_ID();
        // With no requested stage, the next one in list order is chosen. For example, an order at
        // index 2 moves to the Value at index 3, and an order at the last index throws instead.
        if (requested == null) { if (source == stages.size() - 1) throw new IllegalArgumentException("La orden ya está terminada."); requested = stages.get(source + 1).text("Value"); }
        int destination = stageIndex(stages, requested);
        if (source == destination) return false;
        // Forward jumps are limited to one step. At index 2, asking for index 4 fails and names
        // stage 3, while asking for index 0 is allowed.
        if (destination > source + 1) throw new IllegalArgumentException("Primero mueve la orden a " + stages.get(source + 1).text("Name") + ".");
        // Entering "W" or any later stage, backward moves included, needs at least one active
        // activity.
        if (destination >= maximumWork && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y'", orderId) <= 0) throw new IllegalArgumentException("Agrega al menos una actividad.");
        // Going past "W" needs every active activity done. Moving into "W" itself does not.
        if (destination > maximumWork && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_WorkshopActivity WHERE AJ_WorkshopOrder_ID=? AND IsActive='Y' AND IsDone='N'", orderId) > 0) throw new IllegalArgumentException("Termina las actividades pendientes.");
        // Moving past the work stage syncs consumption unless the caller already did.
        if (destination > maximumWork && consumptionResult == null)
            WorkshopDocuments.syncConsumptionResult(ctx, orderId, trx);
        // A destination stage without a responsible user clears AD_User_ID instead of keeping the
        // previous person.
        Map<String,Object> values=new LinkedHashMap<>(); values.put("WorkshopStatus",requested); int responsible=stageResponsible(ctx,stages.get(destination)); values.put("AD_User_ID",responsible>0?responsible:null);
        // Entering "L" always sets IsApproved, which close and deliver both require.
        if("L".equals(requested)) values.put("IsApproved",true); put(ctx,order,values); order.saveEx();
        WorkshopPolicy.event(ctx,orderId,"Estado: ["+current+"] "+stages.get(source).text("Name")+" → ["+requested+"] "+stages.get(destination).text("Name"),trx); return true; }

    /** Marks a terminado vehicle/jewelry order as physically delivered. */
    public void deliver(Properties properties, int orderId) { transact(properties, transactionName -> { PO order = WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.record(properties, order, true); if (order.get_ValueAsBoolean("IsDelivered")) return null;
        // Delivery needs the order finished in "L", approved and holding a current invoice. An
        // order already delivered returned above without change.
        if (!order.get_ValueAsBoolean("IsApproved") || !"L".equals(order.get_ValueAsString("WorkshopStatus")) || !WorkshopPolicy.hasCurrentInvoice(properties, order, transactionName)) throw new IllegalArgumentException("La OT debe estar terminada (L), aprobada y tener una factura vigente antes de registrar la entrega.");
        // The event text depends only on whether a vehicle is linked; with no vehicle, a jewelry
        // delivery is logged.
        put(properties, order, Map.of("IsDelivered", true)); order.saveEx(); WorkshopPolicy.event(properties, orderId, value(order, "AJ_WorkshopVehicle_ID") > 0 ? "Vehículo entregado" : "Joya entregada", transactionName); return null; }); }

    /** Updates the promised delivery date. */
    public void promise(Properties ctx, int orderId, Timestamp promised) { transact(ctx, trx -> { PO order = WorkshopPolicy.requireOrder(ctx, orderId, trx, false, true); WorkshopPolicy.commercialEditable(ctx, order, trx); Map<String,Object> values=new LinkedHashMap<>(); values.put("DatePromised",promised==null?nullValue():promised); put(ctx,order,values); order.saveEx(); WorkshopPolicy.event(ctx,orderId,"Fecha de entrega actualizada",trx); return null; }); }
    /**
     * Read-only, with no transaction, lock or stage check.
     */
    public String vehicleInspection(Properties ctx, int orderId) {
        PO order=WorkshopPolicy.requireOrder(ctx, orderId, null, false, false);
        return VehicleInspection.load(order);
    }

    public String saveVehicleInspection(Properties ctx, final int orderId,
            final String loadedPayload, final String payload) {
        if(payload==null) throw new IllegalArgumentException("La inspección del vehículo no es válida.");
        // Unlike promise, this takes the workflow lock and requires an editable order, because
        // inspection depends on the stage.
        return transact(ctx, trx -> { WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), trx); PO order=WorkshopPolicy.requireOrder(ctx, orderId, trx, true, true); WorkshopPolicy.editable(order);
        // The inspection can change only while the order is in "R".
        if(!"R".equals(order.get_ValueAsString("WorkshopStatus"))) throw new IllegalArgumentException("La inspección visual solo se puede modificar durante la recepción."); WorkshopPolicy.commercialEditable(ctx,order,trx);
        if(value(order,"AJ_WorkshopVehicle_ID")<=0) throw new IllegalArgumentException("La orden no corresponde a un vehículo.");
        String currentPayload=VehicleInspection.load(order);
        // loadedPayload must match what is stored now, so two users editing at once cannot
        // overwrite each other.
        if(!Objects.equals(loadedPayload,currentPayload)) throw new IllegalArgumentException("La inspección cambió. Vuelve a abrirla antes de guardar tus cambios.");
        // An unchanged payload returns without saving or logging an event.
        if(Objects.equals(payload,currentPayload)) return currentPayload;
        // The stored, canonical form from VehicleInspection.save is returned rather than the
        // caller's payload.
        String canonical=VehicleInspection.save(order,payload); WorkshopPolicy.event(ctx,orderId,"Inspección visual actualizada",trx); return canonical; }); }

    /**
     * Quantity, product and partner are validated before the transaction opens. A product of 0 or
     * less skips the stock check and a partner of 0 or less skips the partner check. The activity
     * must belong to this order and to the order's organization.
     */
    public void addMaterial(Properties properties, int orderId, int activityId, int productId, String description, BigDecimal quantity, int partnerId) { positive(quantity,false); if(productId>0) requireStockMaterial(properties,productId); if(partnerId>0) requirePartner(properties,partnerId,true); transact(properties, transactionName -> { PO order=WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.commercialEditable(properties,order,transactionName); PO activity=child(properties,"AJ_WorkshopActivity",activityId,"AJ_WorkshopOrder_ID",orderId,transactionName); if(activity.getAD_Org_ID()!=order.getAD_Org_ID()) throw new SecurityException("La actividad no pertenece a la organización de la orden."); addMaterialInTx(properties,order,activityId,productId,description,quantity,partnerId,transactionName); WorkshopPolicy.event(properties,orderId,"Material comercial agregado",transactionName); return null; }); }
    /**
     * The product is always checked here. After a material has inventory or requisition lines or
     * is marked consumed, its product cannot change, and a requisition link also fixes the
     * partner. Draft consumption is updated before and after the change. The material is reloaded
     * in between so the update starts from the row as stored at that point. A partner of 0 or less
     * is stored as nullValue().
     */
    public void specifyMaterial(Properties properties, int orderId, int materialId, int productId, int partnerId, BigDecimal quantity) { positive(quantity,false); requireStockMaterial(properties,productId); if(partnerId>0) requirePartner(properties,partnerId,true); transact(properties, transactionName -> { PO order=WorkshopPolicy.requireOrder(properties, orderId, transactionName, false, true); WorkshopPolicy.commercialEditable(properties,order,transactionName); PO material=po(properties,"AJ_WorkshopMaterial",materialId,transactionName); WorkshopPolicy.record(properties,material,true); PO activity=child(properties,"AJ_WorkshopActivity",value(material,"AJ_WorkshopActivity_ID"),"AJ_WorkshopOrder_ID",orderId,transactionName); if(material.getAD_Org_ID()!=order.getAD_Org_ID()||activity.getAD_Org_ID()!=order.getAD_Org_ID()) throw new SecurityException("El material no pertenece a la organización de la orden."); boolean posted=value(material,"M_InventoryLine_ID")>0||value(material,"M_RequisitionLine_ID")>0||material.get_ValueAsBoolean("IsConsumed"); if(posted&&value(material,"M_Product_ID")!=productId) throw new IllegalArgumentException("El producto tiene documentos ERP vinculados y debe conservar su referencia original."); if(value(material,"M_RequisitionLine_ID")>0&&value(material,"C_BPartner_ID")!=partnerId) throw new IllegalArgumentException("El proveedor tiene una solicitud vinculada y debe conservar su referencia original."); WorkshopDocuments.updateDraftConsumption(properties,orderId,transactionName); material=po(properties,"AJ_WorkshopMaterial",materialId,transactionName); put(properties,material,Map.of("M_Product_ID",productId,"C_BPartner_ID",partnerId>0?partnerId:nullValue(),"QtyPlanned",quantity)); material.saveEx(); WorkshopDocuments.updateDraftConsumption(properties,orderId,transactionName); WorkshopPolicy.event(properties,orderId,"Cantidad y referencia comercial de material actualizadas",transactionName); return null; }); }

}
