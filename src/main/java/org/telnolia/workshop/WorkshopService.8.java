/*
 * Runs workshop-order operations on ADempiere PO records. Each public operation loads the order
 * and its related rows by id, checks role and record access through WorkshopPolicy, validates the
 * input, writes only whitelisted columns through put, and hands document creation to
 * WorkshopDocuments. Operations that change data run inside a lambda given to transact and pass
 * its trx name to every lookup and save, so reads and writes share it. Static helpers turn raw map
 * values and PO columns into ints, strings or decimals, so a missing or non-numeric entry reads as
 * 0 or an empty string.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopService {
    /**
     * Maps a table name to a comma-separated list of the columns put may write. A table that has
     * no entry makes put reject the whole write.
     */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();
    // Marker value that put() writes to the column as a database null
    private static final Object NULL;

    /**
     * Sets or clears the source locator and attribute set instance of one material. The order must
     * be commercially editable, and the material must belong to an activity of this order. A
     * material already tied to an inventory line, or marked consumed, is refused. A locator or asi
     * of 0 or less clears its column.
     */
    public void materialOrigin(Properties ctx, int orderId, int materialId, int locator, int asi) {
        transact(ctx, tx -> {
            PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
            WorkshopPolicy.commercialEditable(ctx, order, tx);
            applyDefaults(ctx, order, tx);
            PO material = po(ctx, "AJ_WorkshopMaterial", materialId, tx);
            WorkshopPolicy.record(ctx, material, true);
            PO activity = child(ctx, "AJ_WorkshopActivity", value(material, "AJ_WorkshopActivity_ID"),
                    "AJ_WorkshopOrder_ID", orderId, tx);
            // Both the material and its activity are compared with the order's org, so rows linked
            // by id but moved to another org are still refused.
            if (material.getAD_Org_ID() != order.getAD_Org_ID() || activity.getAD_Org_ID() != order.getAD_Org_ID())
                throw new SecurityException("El material no pertenece a la organización de la orden.");
            if (value(material, "M_InventoryLine_ID") > 0 || material.get_ValueAsBoolean("IsConsumed"))
                throw new IllegalArgumentException("El origen tiene un consumo preparado y debe conservar su ubicación y atributos originales.");
            if (locator > 0) {
                requireChoice(ctx, "M_Locator", locator, false);
                PO origin = po(ctx, "M_Locator", locator, tx);
                // Checks that the role may read M_Warehouse_ID on M_Locator before the locator's
                // warehouse is compared with the order's.
                WorkshopPolicy.columns(ctx, "M_Locator", false, "M_Warehouse_ID");
                // A locator in warehouse 100 fails for an order in warehouse 101, and so does a
                // locator in the right warehouse but a different org.
                if (value(origin, "M_Warehouse_ID") != value(order, "M_Warehouse_ID")
                        || origin.getAD_Org_ID() != order.getAD_Org_ID())
                    throw new IllegalArgumentException("Selecciona una ubicación de la bodega y organización de la OT.");
            }
            if (asi > 0) requireChoice(ctx, "M_AttributeSetInstance", asi, false);
            // Map.of rejects null values, so a clear is passed as the NULL marker, which put turns
            // back into a database null.
            put(ctx, material, Map.of(
                    "M_Locator_ID", locator > 0 ? locator : nullValue(),
                    "M_AttributeSetInstance_ID", asi > 0 ? asi : nullValue()));
            material.saveEx();
            return null;
        });
    }

    /**
     * Only the six listed keys are accepted. validateSettings runs first with no trx; inside the
     * transaction validateOrderSettings repeats those checks and adds the org checks against the
     * order.
     */
    public void settings(Properties ctx, int id, Map<String, Object> settings) {
        if (!Arrays.asList("M_Warehouse_ID", "M_PriceList_ID", "M_Product_ID", "C_Charge_ID",
                "SalesCharge_ID", "C_UOM_ID").containsAll(settings.keySet()))
            throw new IllegalArgumentException("Campo de configuración no disponible.");
        validateSettings(ctx, settings);
        transact(ctx, tx -> {
            PO order = WorkshopPolicy.requireOrder(ctx, id, tx, false, true); WorkshopPolicy.commercialEditable(ctx, order, tx);
            // The labor product can only change when the order has a vehicle
            // (AJ_WorkshopVehicle_ID > 0).
            if (settings.containsKey("M_Product_ID") && value(order, "AJ_WorkshopVehicle_ID") <= 0)
                throw new IllegalArgumentException("La orden conserva la joya recepcionada. Selecciona el servicio en la actividad.");
            // A warehouse change is blocked only when the new id differs from the current one and
            // some material of this order, within this client, already has an inventory line, a
            // requisition line or IsConsumed='Y'.
            if (settings.containsKey("M_Warehouse_ID") && integer(settings.get("M_Warehouse_ID")) != value(order, "M_Warehouse_ID")
                    && DB.getSQLValueEx(tx,"SELECT COUNT(*) FROM adempiere.AJ_WorkshopMaterial m JOIN adempiere.AJ_WorkshopActivity a "
                            + "ON a.AJ_WorkshopActivity_ID=m.AJ_WorkshopActivity_ID WHERE a.AJ_WorkshopOrder_ID=? AND a.AD_Client_ID=? "
                            + "AND (COALESCE(m.M_InventoryLine_ID,0)>0 OR COALESCE(m.M_RequisitionLine_ID,0)>0 OR m.IsConsumed='Y')",id,order.getAD_Client_ID())>0)
                throw new IllegalArgumentException("La bodega tiene documentos ERP vinculados y debe conservar su referencia original.");
            validateOrderSettings(ctx, order, settings); put(ctx, order, settings); order.saveEx();
            // The event is logged in the same trx, after the save succeeds.
            WorkshopPolicy.event(ctx, id, "Configuración de la orden actualizada", tx); return null;
        });
    }

    public int consume(Properties ctx, int id, int material, BigDecimal qty, int locator, int asi) {
        return transact(ctx, tx -> {
            // The order must pass requireOrder and editable before the consumption is handed on;
            // the id WorkshopDocuments returns is passed back unchanged.
            WorkshopPolicy.editable(WorkshopPolicy.requireOrder(ctx, id, tx, true, true));
            return WorkshopDocuments.consume(ctx, id, material, qty, locator, asi, tx);
        });
    }

    public int request(Properties ctx, int id, int material) {
        return transact(ctx, tx -> WorkshopDocuments.request(ctx, id, material, tx));
    }

    public int requestMaterials(Properties ctx, List<Integer> materials, boolean fullQuantity) {
        return transact(ctx, tx -> WorkshopDocuments.requestMaterials(ctx, materials, fullQuantity, tx));
    }

    /**
     * Read-only lookup with no trx. Every hop (material, activity, order, line, header) is checked
     * for read access, and the id of the linked header is returned. With consumption true,
     * M_InventoryLine_ID is loaded and its M_Inventory_ID is returned; with false, the requisition
     * is used the same way.
     */
    public int materialDocument(Properties ctx, int materialId, boolean consumption) {
        PO material = po(ctx, "AJ_WorkshopMaterial", materialId, null); WorkshopPolicy.record(ctx, material, false);
        WorkshopPolicy.columns(ctx, "AJ_WorkshopMaterial", false, "AJ_WorkshopActivity_ID", consumption ? "M_InventoryLine_ID" : "M_RequisitionLine_ID");
        PO activity = po(ctx, "AJ_WorkshopActivity", value(material, "AJ_WorkshopActivity_ID"), null); WorkshopPolicy.record(ctx, activity, false);
        WorkshopPolicy.requireOrder(ctx, value(activity, "AJ_WorkshopOrder_ID"), null, false, false);
        String table = consumption ? "M_Inventory" : "M_Requisition", lineTable = table + "Line";
        int line = value(material, lineTable + "_ID");
        // value() reads a missing link as 0, so a material with no document lands here.
        if (line <= 0) throw new IllegalArgumentException("El material aún no tiene documento asociado.");
        PO detail = po(ctx, lineTable, line, null); WorkshopPolicy.record(ctx, detail, false);
        WorkshopPolicy.columns(ctx, lineTable, false, table + "_ID"); int id = value(detail, table + "_ID");
        WorkshopPolicy.nativeDocument(ctx, table, id, false, null);
        return id;
    }

    /**
     * Defaults to not allowing additional invoicing.
     */
    public int invoice(Properties ctx, int id) { return invoice(ctx, id, false); }

    /**
     * Takes the shared workflow lock for the client before loading the order. An inactive order
     * whose status is not L, or that is not approved, is forced to L and approved, and an event
     * records the old status. Only then is the invoice created.
     */
    public int invoice(Properties ctx, int id, boolean allowAdditional) {
        return transact(ctx, tx -> {
            WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
            PO order = WorkshopPolicy.requireOrder(ctx, id, tx, false, true); WorkshopPolicy.record(ctx, order, true);
            if (!order.isActive()) {
                String state = order.get_ValueAsString("WorkshopStatus");
                if (!"L".equals(state) || !order.get_ValueAsBoolean("IsApproved")) {
                    put(ctx, order, Map.of("WorkshopStatus", "L", "IsApproved", true));
                    order.saveEx();
                    WorkshopPolicy.event(ctx, id,
                            "OT archivada reconocida como terminada para facturación: [" + state + "] → [L].", tx);
                }
            }
            return WorkshopDocuments.invoice(ctx, id, allowAdditional, tx);
        });
    }

    public void approveRequest(Properties ctx, int requisition) {
        transact(ctx, tx -> {
            WorkshopDocuments.approveReq(ctx, requisition, tx);
            return null;
        });
    }

    public List<Integer> consolidate(Properties ctx, List<Integer> requisitions) {
        // Between 1 and 201 requisition ids are accepted; the same cap of 201 applies to the lines
        // gathered below.
        if (requisitions == null || requisitions.isEmpty() || requisitions.size() > 201)
            throw new IllegalArgumentException("Selecciona las solicitudes aprobadas que deseas consolidar.");
        return transact(ctx, tx -> {
            // Each requisition header passes nativeDocument with write access before any line is
            // read.
            for (int id : requisitions) WorkshopPolicy.nativeDocument(ctx, "M_Requisition", id, true, null);
            // One placeholder per id: three ids give "?,?,?", bound from parameter 2 onward
            // because the client id takes parameter 1.
            String marks = String.join(",", Collections.nCopies(requisitions.size(), "?"));
            List<Integer> ids = new ArrayList<>();
            // Only active lines of completed, approved requisitions that are not yet linked to an
            // order line are picked, in id order. Other lines are skipped without error.
            try (PreparedStatement p = DB.prepareStatement("SELECT rl.M_RequisitionLine_ID FROM adempiere.M_RequisitionLine rl JOIN adempiere.M_Requisition r ON r.M_Requisition_ID=rl.M_Requisition_ID "
                    + "WHERE rl.AD_Client_ID=? AND r.AD_Client_ID=rl.AD_Client_ID AND rl.M_Requisition_ID IN (" + marks
                    + ") AND rl.IsActive='Y' AND rl.C_OrderLine_ID IS NULL AND r.DocStatus='CO' AND r.IsApproved='Y' ORDER BY rl.M_RequisitionLine_ID", tx)) {
                p.setInt(1, Env.getAD_Client_ID(ctx)); int n = 2; for (int id : requisitions) p.setInt(n++, id);
                try (ResultSet rows = p.executeQuery()) {
                    while (rows.next()) {
                        ids.add(rows.getInt(1));
                        // The check follows the add, so reading a 202nd line throws.
                        if (ids.size() > 201) throw new IllegalArgumentException("Consolida como máximo 201 líneas por vez.");
                    }
                }
            } catch (SQLException ex) {
                throw new IllegalStateException("No se pudieron consolidar las solicitudes.", ex);
            }
            // The collected line ids, which may be empty, go to purchaseOrders.
            return WorkshopDocuments.purchaseOrders(ctx, ids, tx);
        });
    }

    /**
     * Rejects id 0 or below before loading, loads with no trx, checks record access with the given
     * write flag, then refuses inactive rows.
     */
    public static void requireChoice(Properties ctx,String table,int id,boolean write){if(id<=0)throw new IllegalArgumentException("Selecciona un registro válido.");PO row=po(ctx,table,id,null);WorkshopPolicy.record(ctx,row,write);if(!row.isActive())throw new IllegalArgumentException("El registro seleccionado está inactivo.");}
    /**
     * Runs requireChoice on the partner, then requires IsVendor or IsCustomer to be true,
     * depending on the vendor flag.
     */
    private static void requirePartner(Properties ctx,int id,boolean vendor){requireChoice(ctx,"C_BPartner",id,false);String flag=vendor?"IsVendor":"IsCustomer";WorkshopPolicy.columns(ctx,"C_BPartner",false,flag);if(!po(ctx,"C_BPartner",id,null).get_ValueAsBoolean(flag))throw new IllegalArgumentException(vendor?"Selecciona un socio habilitado como proveedor.":"Selecciona un socio habilitado como cliente.");}
    /**
     * Resolves the table through MTable and loads the row in the given trx. Id 0 is allowed
     * through so callers get a new row, as addMaterialInTx does. For a positive id, a row whose id
     * differs is treated as not found.
     */
    public static PO po(Properties ctx, String table, int id, String tx) {
        MTable t = MTable.get(ctx, table);
        if (t == null) throw new IllegalStateException("Falta instalar el diccionario del taller.");
        PO row = t.getPO(id, tx);
        if (row == null || (id > 0 && row.get_ID() != id)) throw new IllegalArgumentException("Registro no disponible.");
        return row;
    }
    /**
     * A null or non-numeric value gives 0, which is why callers test links with > 0.
     */
    public static int value(PO row, String column) {
        Object value = row.get_Value(column);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
    /**
     * Loads a row with write access and refuses it unless its parent column equals parentId.
     */
    private static PO child(Properties ctx, String table, int id, String parent, int parentId, String tx) {
        PO row = po(ctx, table, id, tx); WorkshopPolicy.record(ctx, row, true); if (value(row, parent) != parentId)
            throw new SecurityException("El registro no pertenece a esta orden."); return row;
    }
    /**
     * Every key must appear in the table's FIELDS list, then column write access and record write
     * access are checked, then the values are set. No save happens here; the caller saves.
     */
    private static void put(Properties ctx, PO row, Map<String, Object> values) {
        String allowed = FIELDS.get(row.get_TableName()); if (allowed == null) throw new IllegalArgumentException("Tabla no disponible.");
        for (String key : values.keySet()) if (!Arrays.asList(allowed.split(",")).contains(key))
            throw new IllegalArgumentException("Campo no editable.");
        WorkshopPolicy.columns(ctx,row.get_TableName(),true,values.keySet().toArray(new String[0]));
        WorkshopPolicy.record(ctx,row,true); values.forEach((column, value) -> row.set_ValueOfColumn(column, value == NULL ? null : value));
    }
    /**
     * qty must be positive and non-zero. A blank description falls back to the product name, and
     * the result must be 1 to 255 characters long. A new material row gets the order's client and
     * org, the planned qty, zero used, IsConsumed false, and a product or vendor only when its id
     * is positive.
     */
    private static void addMaterialInTx(Properties ctx,PO order,int activity,int product,String text,BigDecimal qty,int vendor,String tx){positive(qty,false);String description=clean(text);if(description.isEmpty()&&product>0){WorkshopPolicy.columns(ctx,"M_Product",false,"Name");PO reference=po(ctx,"M_Product",product,tx);WorkshopPolicy.record(ctx,reference,false);description=reference.get_ValueAsString("Name");}if(description.isEmpty()||description.length()>255)throw new IllegalArgumentException("Selecciona un producto o indica una descripción de material de hasta 255 caracteres.");PO row=po(ctx,"AJ_WorkshopMaterial",0,tx);row.set_ValueOfColumn("AD_Client_ID",order.getAD_Client_ID());row.setAD_Org_ID(order.getAD_Org_ID());Map<String,Object> fields=new LinkedHashMap<>();fields.put("AJ_WorkshopActivity_ID",activity);fields.put("M_Product_ID",product>0?product:null);fields.put("Description",description);fields.put("QtyPlanned",qty);fields.put("QtyUsed",BigDecimal.ZERO);fields.put("IsConsumed",false);fields.put("C_BPartner_ID",vendor>0?vendor:null);put(ctx,row,fields);row.saveEx();}
    /**
     * Each positive id must name an active, accessible row; a missing or zero id skips its check.
     * The product must be of type S and not stocked, the price list must be a sales list,
     * SalesCharge_ID is checked as a C_Charge, and C_UOM_ID goes through requireLaborUnit.
     */
    private static void validateSettings(Properties ctx,Map<String,Object> fields){if(integer(fields.get("C_UOM_ID"))>0)requireLaborUnit(ctx,integer(fields.get("C_UOM_ID")));if(integer(fields.get("SalesCharge_ID"))>0)requireChoice(ctx,"C_Charge",integer(fields.get("SalesCharge_ID")),false);for(String table:new String[]{"M_Warehouse","M_PriceList","M_Product","C_Charge"})if(fields.containsKey(table+"_ID")&&integer(fields.get(table+"_ID"))>0){int id=integer(fields.get(table+"_ID"));requireChoice(ctx,table,id,false);if("M_Product".equals(table)){WorkshopPolicy.columns(ctx,table,false,"ProductType","IsStocked");PO p=po(ctx,table,id,null);if(!"S".equals(p.get_ValueAsString("ProductType"))||p.get_ValueAsBoolean("IsStocked"))throw new IllegalArgumentException("Selecciona un producto de tipo Servicio para la mano de obra.");}if("M_PriceList".equals(table)){WorkshopPolicy.columns(ctx,table,false,"IsSOPriceList");if(!po(ctx,table,id,null).get_ValueAsBoolean("IsSOPriceList"))throw new IllegalArgumentException("La facturación requiere una lista de precios de venta.");}}}
    /**
     * Unknown codes, null included, are returned unchanged.
     */
    public static String stateName(String code){return "R".equals(code)?"Recepción":"W".equals(code)?"En proceso":"L".equals(code)?"Terminado":code;}
    private static void positive(BigDecimal n, boolean zero) {
        // Rejects null, negatives, zero unless zero is true, more than 18 digits, or more than 6
        // decimals. For example, 1.2345678 has scale 7 and fails.
        if (n == null || n.signum() < 0 || !zero && n.signum() == 0 || n.precision() > 18 || n.scale() > 6)
            throw new IllegalArgumentException("Revisa la cantidad o el importe.");
    }
    /**
     * Gathers every missing field first so a single message lists them all. The mileage must be a
     * whole number from 0 to 999999999999: "1200.00" strips to scale -1 and passes, while "12.5"
     * has scale 1 and fails.
     */
    public static void validateReception(Map<String, Object> vehicle, Map<String, Object> order) {
        List<String> missing = new ArrayList<>();
        for (String[] field : new String[][]{{"Value", "patente"}, {"Brand", "marca"}, {"Model", "modelo"}})
            if (clean(vehicle.get(field[0])).isEmpty()) missing.add(field[1]);
        if (clean(order.get("KmReading")).isEmpty()) missing.add("kilometraje / horas");
        validateReceptionFields(order, missing);
        BigDecimal mileage;
        try { mileage = decimal(order.get("KmReading")); }
        catch (NumberFormatException ex) { throw new IllegalArgumentException("Ingresa un kilometraje / horas válido.", ex); }
        if (mileage.signum() < 0 || mileage.stripTrailingZeros().scale() > 0 || mileage.compareTo(new BigDecimal("999999999999")) > 0)
            throw new IllegalArgumentException("El kilometraje / horas debe ser un número entero entre 0 y 999999999999.");
    }
    /**
     * Appends the missing client and reason, throws if anything is missing, then applies the
     * 2000-character limits. The description is measured untrimmed, the comments trimmed.
     */
    private static void validateReceptionFields(Map<String,Object> order,List<String> missing){if(integer(order.get("C_BPartner_ID"))<=0)missing.add("cliente");if(clean(order.get("Description")).isEmpty())missing.add("motivo de ingreso");if(!missing.isEmpty())throw new IllegalArgumentException("Completa los campos obligatorios: "+String.join(", ",missing)+".");if(order.get("Description").toString().length()>2000)throw new IllegalArgumentException("El motivo de ingreso admite hasta 2.000 caracteres.");if(clean(order.get("InternalComments")).length()>2000)throw new IllegalArgumentException("Los comentarios internos admiten hasta 2.000 caracteres.");}
    /**
     * Joins the non-empty trimmed fields with " · " and drops duplicates. Value "AB12", Brand
     * "Ford" and a blank Model give "AB12 · Ford".
     */
    private static String snapshot(Map<String,Object> fields){return Stream.of(clean(fields.get("Value")),clean(fields.get("VIN")),(clean(fields.get("Brand"))+" "+clean(fields.get("Model"))).trim(),clean(fields.get("ModelYear")),clean(fields.get("Color"))).filter(v->!v.isEmpty()).distinct().collect(Collectors.joining(" · "));}
    private static String clean(Object v){return v==null?"":v.toString().trim();}
    /**
     * Accepts an active unit of client 0 or of the current client, within the role's org access
     * and record access; any other unit is rejected with one message.
     */
    public static void requireLaborUnit(Properties ctx,int id){WorkshopPolicy.columns(ctx,"C_UOM",false,"C_UOM_ID","StdPrecision","IsActive");PO unit=po(ctx,"C_UOM",id,null);MRole role=WorkshopPolicy.require(ctx,false);if(id<=0||!unit.isActive()||unit.getAD_Client_ID()!=0&&unit.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)||!role.isOrgAccess(unit.getAD_Org_ID(),false)||!role.isRecordAccess(unit.get_Table_ID(),id,true))throw new IllegalArgumentException("Selecciona una unidad de mano de obra activa y autorizada.");}
    /**
     * The table is the field name minus "_ID" (M_PriceList_ID gives M_PriceList), and
     * SalesCharge_ID maps to C_Charge. A warehouse must sit in exactly the order's org; other
     * references may also be in org 0.
     */
    private static void validateOrderSettings(Properties ctx,PO order,Map<String,Object> fields){validateSettings(ctx,fields);for(String field:new String[]{"M_Warehouse_ID","M_PriceList_ID","M_Product_ID","C_Charge_ID","SalesCharge_ID","C_UOM_ID"}){int id=integer(fields.get(field));if(id>0){String table="SalesCharge_ID".equals(field)?"C_Charge":field.substring(0,field.length()-3);PO row=po(ctx,table,id,order.get_TrxName());int org=row.getAD_Org_ID();if("M_Warehouse_ID".equals(field)?org!=order.getAD_Org_ID():org!=0&&org!=order.getAD_Org_ID())throw new IllegalArgumentException("La bodega, los cargos y las referencias deben corresponder a la organización de la OT.");}}}
    /**
     * decimal turns null into ZERO but throws NumberFormatException on text that is not a number,
     * which validateReception rewraps as an input error.
     */
    private static int integer(Object v){return v instanceof Number?((Number)v).intValue():0;}private static BigDecimal decimal(Object v){return v==null?BigDecimal.ZERO:new BigDecimal(v.toString());}private static Object nullValue(){return NULL;}
}
