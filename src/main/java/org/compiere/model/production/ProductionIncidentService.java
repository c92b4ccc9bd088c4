/*
 * Links production incidents of a flow's finished lots ('T' lots) to completed inventory documents
 * that physically reduced the same product and attribute set instance, and exposes that data as
 * JSON. details lists readable incidents and the candidate inventory documents with unallocated
 * reduction per lot. resolve validates one incident against a locked document, then marks it
 * resolved and can dispose the lot. validateResolved re-checks every resolved incident against its
 * document's current effect. All three compare a document's documented line quantities with its
 * M_Transaction sums, and subtract quantities already claimed by resolved incidents.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; every public call takes the caller's context, the flow record and a
 * transaction name, and errors surface as AdempiereException from fail.
 */
public final class ProductionIncidentService {
    private ProductionIncidentService(){}

    /**
     * Read-only: an incident or lot the role cannot read is left out rather than failing the call,
     * but missing column access on the incident or lot tables throws.
     */
    public static JSONObject details(Properties ctx, PO flow, String trx){
        requireFlow(ctx, flow, false);
        JSONArray incidents=new JSONArray();
        JSONArray documents=new JSONArray();
        requireReadableColumns(ctx, "AJ_ProductionIncident", "AJ_Flow_ID", "AJ_ProductionLot_ID", "Qty", "Reason", "IsResolved");
        requireReadableColumns(ctx, "AJ_ProductionLot", "M_Product_ID", "M_AttributeSetInstance_ID", "Status", "LotKind");
        // Only finished lots of the flow are loaded; lotById keeps the readable ones and filters
        // incidents below.
        List<PO> flowLots=ProductionData.list(ctx, "AJ_ProductionLot", "AJ_Flow_ID=? AND LotKind='T'", "AJ_ProductionLot_ID", trx, flow.get_ID());
        Map<Integer, PO> lotById=new HashMap<>();
        for(PO lot:flowLots){
            if(canRead(ctx, lot)) lotById.put(lot.get_ID(), lot);
        }
        for(PO incident:ProductionData.list(ctx,"AJ_ProductionIncident","AJ_Flow_ID=? AND IsActive='Y'","Created,AJ_ProductionIncident_ID",trx,flow.get_ID())){
            if(!canRead(ctx, incident)) continue;
            int lotId=ProductionData.id(incident,"AJ_ProductionLot_ID");
            // An incident with no lot (lotId 0) is still listed with an empty lotStatus, but one
            // pointing to a lot that is unreadable or not a 'T' lot of this flow is dropped.
            if(lotId>0 && !lotById.containsKey(lotId)) continue;
            incidents.put(new JSONObject().put("id",incident.get_ID()).put("lotId",lotId)
                .put("qty",ProductionData.number(incident,"Qty")).put("reason",ProductionData.text(incident,"Reason"))
                .put("lotStatus",lotId==0?"":ProductionData.text(lotById.get(lotId),"Status"))
                .put("resolved",incident.get_ValueAsBoolean("IsResolved")));
        }
        int product=ProductionData.id(flow,"M_Product_ID");
        // Candidate documents must be completed or closed, processed, not reversed, in the flow's
        // client and org, and own at least one negative transaction for the flow product on an ASI
        // of one of the flow's finished lots.
        String where="AD_Client_ID=? AND AD_Org_ID=? AND DocStatus IN('CO','CL') AND Processed='Y' AND COALESCE(Reversal_ID,0)=0 "
            +"AND EXISTS(SELECT 1 FROM adempiere.M_InventoryLine il JOIN adempiere.M_Transaction mt ON mt.M_InventoryLine_ID=il.M_InventoryLine_ID "
            +"JOIN adempiere.AJ_ProductionLot pl ON pl.M_Product_ID=mt.M_Product_ID AND pl.M_AttributeSetInstance_ID=mt.M_AttributeSetInstance_ID "
            +"WHERE il.M_Inventory_ID=M_Inventory.M_Inventory_ID AND il.AD_Client_ID=? AND mt.AD_Client_ID=? AND pl.AD_Client_ID=? "
            +"AND mt.AD_Org_ID=? AND pl.AD_Org_ID=? AND pl.AJ_Flow_ID=? AND pl.LotKind='T' AND mt.M_Product_ID=? AND mt.MovementQty<0)";
        // Parameter order follows the placeholders: client, org, then three client ids for il, mt
        // and pl, org for mt and pl, flow id, product. At most the 100 newest documents are
        // examined.
        List<PO> candidates=new Query(ctx,"M_Inventory",where,trx).setParameters(flow.getAD_Client_ID(),flow.getAD_Org_ID(),
            flow.getAD_Client_ID(),flow.getAD_Client_ID(),flow.getAD_Client_ID(),flow.getAD_Org_ID(),flow.getAD_Org_ID(),
            flow.get_ID(),product).setOrderBy("MovementDate DESC,M_Inventory_ID DESC").setLimit(100).list();
        List<PO> authorized=new ArrayList<>();
        // Without window, line-table or column access to inventory, incidents are still returned
        // and resolutionDocuments stays empty.
        try { requireInventoryMetadata(ctx, trx); } catch(AdempiereException denied) {
            return new JSONObject().put("incidents",incidents).put("resolutionDocuments",documents);
        }
        // Documents whose header the role cannot read are silently skipped.
        for(PO document:candidates) if(canReadInventory(ctx, document, trx)) authorized.add(document);
        Map<Integer,Map<Integer,BigDecimal>> balancesByDocument=availableBalances(ctx, authorized, product, flow.getAD_Org_ID(), trx);
        for(PO document:authorized){
            JSONArray balances=new JSONArray();
            for(PO lot:flowLots){
                if(!canRead(ctx, lot)) continue;
                int asi=ProductionData.id(lot,"M_AttributeSetInstance_ID");
                // A document absent from the balance map (no valid lines) yields zero for every
                // lot, so it is not offered.
                BigDecimal available=balancesByDocument.getOrDefault(document.get_ID(),Map.of()).getOrDefault(asi,BigDecimal.ZERO);
                if(available.signum()>0) balances.put(new JSONObject().put("lotId",lot.get_ID()).put("availableQty",available));
            }
            // A document is listed only if at least one readable lot still has positive available
            // quantity on it.
            if(balances.length()>0) documents.put(new JSONObject().put("tableId",MInventory.Table_ID).put("recordId",document.get_ID())
                .put("name",document.get_ValueAsString("DocumentNo")+" · "+document.get_Value("MovementDate"))
                .put("documentNo",document.get_ValueAsString("DocumentNo")).put("balances",balances));
        }
        return new JSONObject().put("incidents",incidents).put("resolutionDocuments",documents);
    }

    /**
     * Must run inside a transaction because it takes row locks and writes; it needs write access
     * to the flow and the incident.
     */
    public static void resolve(Properties ctx, PO flow, JSONObject payload, String trx){
        ProductionData.requireTransaction(trx); requireFlow(ctx, flow, true);
        // The payload must name an incident and an M_Inventory record; any other resolution table
        // is rejected before anything is loaded.
        if(payload==null||payload.optInt("incidentId",0)<=0) throw fail("Seleccione la incidencia que desea resolver.");
        if(payload.optInt("resolutionTableId",0)!=MInventory.Table_ID||payload.optInt("resolutionRecordId",0)<=0)
            throw fail("Seleccione un documento de inventario o consumo autorizado.");
        PO incident=ProductionData.get(ctx,"AJ_ProductionIncident",payload.getInt("incidentId"),trx);
        ProductionAccess.requireRecord(ctx, incident, true);
        requireWritableColumns(ctx, incident, trx, "ResolutionTable_ID", "ResolutionRecord_ID", "IsResolved");
        // The incident must be active, unresolved, of this flow and in the flow's org.
        if(ProductionData.id(incident,"AJ_Flow_ID")!=flow.get_ID()||incident.getAD_Org_ID()!=flow.getAD_Org_ID()||!incident.get_ValueAsBoolean("IsActive")) throw fail("La incidencia no pertenece a esta producción.");
        if(incident.get_ValueAsBoolean("IsResolved")) throw fail("La incidencia ya está resuelta.");
        PO lot=incidentLot(ctx, flow, incident, trx);
        int product=ProductionData.id(incident,"M_Product_ID"),asi=ProductionData.id(lot,"M_AttributeSetInstance_ID"); BigDecimal qty=ProductionData.number(incident,"Qty");
        // Example: QtyProduced 10 allows incident Qty from just above 0 up to 10; 0 or 12 fails.
        if(qty.signum()<=0||qty.compareTo(ProductionData.number(lot,"QtyProduced"))>0) throw fail("Cantidad de incidencia fuera de la cantidad real del lote.");
        // The incident quantity is taken as being in the product's base UOM, so a different
        // C_UOM_ID is refused rather than converted.
        if(ProductionData.id(incident,"C_UOM_ID")!=new MProduct(ctx,product,trx).getC_UOM_ID()) throw fail("La unidad de la incidencia no coincide con la cantidad base del producto.");
        int inventoryId=payload.getInt("resolutionRecordId");
        // Locks the inventory header so concurrent resolutions against the same document compute
        // their allocations in turn; a row outside the flow's client and org is not found and
        // fails the next check.
        int locked=DB.getSQLValueEx(trx,"SELECT M_Inventory_ID FROM adempiere.M_Inventory WHERE M_Inventory_ID=? AND AD_Client_ID=? AND AD_Org_ID=? FOR UPDATE",inventoryId,flow.getAD_Client_ID(),flow.getAD_Org_ID());
        if(locked!=inventoryId) throw fail("El documento no pertenece a la compañía y organización de esta producción.");
        MInventory inventory=new MInventory(ctx,inventoryId,trx); requireInventory(ctx, inventory, trx);
        // Passing true makes a document that does not reduce this product and ASI throw instead of
        // returning zero.
        BigDecimal reduction=inventoryReduction(ctx,inventory,product,asi,trx,true);
        BigDecimal assigned=allocated(ctx,inventoryId,product,asi,trx);
        // Example: reduction 3 and 1 already assigned leave 2; an incident of 2 passes, one of 3
        // fails, so a document's reduction is never claimed twice.
        if(reduction.subtract(assigned).compareTo(qty)<0) throw fail("El documento no tiene reducción física disponible suficiente para esta incidencia; no puede reutilizar cantidades ya justificadas.");
        // Locks the lot row so concurrent resolutions of the same lot sum its resolved total one
        // after another.
        DB.getSQLValueEx(trx,"SELECT AJ_ProductionLot_ID FROM adempiere.AJ_ProductionLot WHERE AJ_ProductionLot_ID=? FOR UPDATE",lot.get_ID());
        // The sum runs after the lot lock, so it includes any resolution committed by a competing
        // transaction that held the lock first.
        BigDecimal resolvedLot=resolvedQuantity(ctx,lot.get_ID(),trx).add(qty); BigDecimal produced=ProductionData.number(lot,"QtyProduced");
        if(resolvedLot.compareTo(produced)>0) throw fail("Las incidencias resueltas excederían la cantidad real del lote.");
        boolean dispose=payload.optBoolean("disposeLot",false);
        // Disposal needs a rejected ('RJ') closed lot whose resolved incidents, including this
        // one, add up exactly to QtyProduced.
        if(dispose&&(!"RJ".equals(ProductionData.text(lot,"Status"))||!lot.get_ValueAsBoolean("IsClosed")||resolvedLot.compareTo(produced)!=0))
            throw fail("La disposición requiere un lote rechazado cerrado y una reducción documentada por toda su cantidad.");
        // The incident is saved first; if the disposal checks below throw, the transaction's
        // rollback also undoes this save.
        incident.set_ValueOfColumn("ResolutionTable_ID",MInventory.Table_ID); incident.set_ValueOfColumn("ResolutionRecord_ID",inventoryId); incident.set_ValueOfColumn("IsResolved",true); incident.saveEx(trx);
        // Disposal requires separate write access to the lot and its Status column.
        if(dispose) { ProductionAccess.requireRecord(ctx, lot, true); requireWritableColumns(ctx, lot, trx, "Status"); lot.set_ValueOfColumn("Status","DS"); lot.saveEx(trx); }
    }

    /**
     * Throws on the first resolved incident of the flow whose lot, resolution type or inventory
     * document no longer passes the checks; returns normally when none fail.
     */
    public static void validateResolved(Properties ctx, PO flow, String trx){
        requireFlow(ctx, flow, false);
        for(PO incident:ProductionData.list(ctx,"AJ_ProductionIncident","AJ_Flow_ID=? AND IsResolved='Y'","AJ_ProductionIncident_ID",trx,flow.get_ID())){
            PO lot=incidentLot(ctx, flow, incident, trx);
            if(ProductionData.id(incident,"ResolutionTable_ID")!=MInventory.Table_ID) throw fail("La incidencia tiene un tipo de resolución no autorizado.");
            MInventory inventory=new MInventory(ctx,ProductionData.id(incident,"ResolutionRecord_ID"),trx); requireInventory(ctx, inventory, trx);
            if(inventory.getAD_Org_ID()!=flow.getAD_Org_ID()) throw fail("El documento de resolución cambió de organización.");
            int product=ProductionData.id(incident,"M_Product_ID"),asi=ProductionData.id(lot,"M_AttributeSetInstance_ID");
            BigDecimal reduction=inventoryReduction(ctx,inventory,product,asi,trx,true);
            // Allocation is summed over all resolved incidents on the document, product and ASI,
            // so it catches a document whose effect shrank after resolution.
            if(allocated(ctx,inventory.get_ID(),product,asi,trx).compareTo(reduction)>0) throw fail("Las cantidades resueltas exceden el efecto vigente del documento de inventario.");
        }
    }

    /**
     * The context must carry client and role keys and a positive user before record access on the
     * flow is checked with the requested write flag.
     */
    private static void requireFlow(Properties ctx, PO flow, boolean write){
        if(ctx==null||!ctx.containsKey("#AD_Client_ID")||!ctx.containsKey("#AD_Role_ID")||Env.getAD_User_ID(ctx)<=0)
            throw fail("Falta una sesión autenticada de compañía y rol.");
        if(flow==null) throw fail("Flujo de producción obligatorio.");
        ProductionAccess.requireRecord(ctx, flow, write);
    }
    /**
     * Returns the incident's lot only if it is a readable finished lot of the same flow and org,
     * and incident, lot and flow share one product.
     */
    private static PO incidentLot(Properties ctx, PO flow, PO incident, String trx){
        int id=ProductionData.id(incident,"AJ_ProductionLot_ID");
        if(id<=0) throw fail("Vincule la incidencia a un lote terminado para verificar su disposición física.");
        PO lot=ProductionData.get(ctx,"AJ_ProductionLot",id,trx); ProductionAccess.requireRecord(ctx, lot, false);
        if(ProductionData.id(lot,"AJ_Flow_ID")!=flow.get_ID()||lot.getAD_Org_ID()!=flow.getAD_Org_ID()||!"T".equals(ProductionData.text(lot,"LotKind"))||ProductionData.id(lot,"M_Product_ID")!=ProductionData.id(incident,"M_Product_ID")||ProductionData.id(incident,"M_Product_ID")!=ProductionData.id(flow,"M_Product_ID")) throw fail("El lote o producto de la incidencia no corresponde a esta producción.");
        return lot;
    }
    private static void requireInventory(Properties ctx, MInventory inventory, String trx){
        requireInventoryMetadata(ctx, trx);
        requireInventoryHeader(ctx, inventory);
    }
    /**
     * Needs window access to the M_Inventory window, read access to the line table and read access
     * to the listed header and line columns; any gap throws.
     */
    private static void requireInventoryMetadata(Properties ctx, String trx){
        MRole role=MRole.getDefault(ctx,false); int window=MTable.get(ctx,"M_Inventory").getAD_Window_ID();
        if(role==null||window<=0||role.getWindowAccess(window)==null||!role.isTableAccess(MInventoryLine.Table_ID,true)) throw fail("No tiene acceso a la ventana y líneas del documento de inventario.");
        requireReadableColumns(ctx, "M_Inventory", "DocumentNo", "MovementDate", "DocStatus", "Processed", "Reversal_ID");
        for(String column:new String[]{"M_Product_ID","M_AttributeSetInstance_ID","QtyInternalUse","QtyBook","QtyCount"}){
            int id=MColumn.getColumn_ID("M_InventoryLine",column);
            if(id<=0||!role.isColumnAccess(MInventoryLine.Table_ID,id,true)) throw fail("No tiene acceso a las cantidades y atributos del inventario.");
        }
    }
    /**
     * Record read access plus completed or closed, processed and not reversed status.
     */
    private static void requireInventoryHeader(Properties ctx, MInventory inventory){
        ProductionAccess.requireRecord(ctx,inventory,false);
        if(!List.of("CO","CL").contains(inventory.getDocStatus())||!inventory.isProcessed()||inventory.getReversal_ID()>0) throw fail("El inventario debe estar completado y vigente, sin anulación ni reversa.");
    }
    /**
     * Boolean form of the header check; the cast assumes Query returned MInventory instances for
     * M_Inventory.
     */
    private static boolean canReadInventory(Properties ctx, PO document, String trx){
        try { requireInventoryHeader(ctx, (MInventory) document); return true; }
        catch(AdempiereException denied) { return false; }
    }
    private static boolean canRead(Properties ctx, PO row){
        try { ProductionAccess.requireRecord(ctx, row, false); return true; } catch(AdempiereException denied) { return false; }
    }
    /**
     * For each line of the product, the documented change (negated internal use, or count minus
     * book) must equal the sum of its transactions, otherwise the call throws. Only transactions
     * on the given ASI are summed into net. Example: internal use 5 gives -5, matching
     * transactions total -5, of which -3 are on the ASI, so 3 is returned. Lines of other products
     * are ignored.
     */
    private static BigDecimal inventoryReduction(Properties ctx,MInventory i,int product,int asi,String trx,boolean required){
        BigDecimal net=BigDecimal.ZERO; MRole role=MRole.getDefault(ctx,false);
        for(MInventoryLine line:i.getLines(false)) {
            if(line.getM_Product_ID()!=product) continue;
            if(line.getAD_Client_ID()!=i.getAD_Client_ID()||line.getAD_Org_ID()!=i.getAD_Org_ID()||!role.isRecordAccess(MInventoryLine.Table_ID,line.get_ID(),true))
                throw fail("No tiene acceso a una línea del inventario vinculada al producto.");
            // documented movement: internal use reduces stock, otherwise count minus book
            BigDecimal nativeQty=line.getQtyInternalUse().signum()==0?line.getQtyCount().subtract(line.getQtyBook()):line.getQtyInternalUse().negate();
            BigDecimal total=DB.getSQLValueBDEx(trx,"SELECT COALESCE(SUM(MovementQty),0) FROM adempiere.M_Transaction WHERE M_InventoryLine_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=?",line.get_ID(),i.getAD_Client_ID(),i.getAD_Org_ID(),product);
            if(nativeQty.compareTo(total)!=0) throw fail("El efecto físico del inventario no coincide con sus cantidades documentadas.");
            BigDecimal assigned=DB.getSQLValueBDEx(trx,"SELECT COALESCE(SUM(MovementQty),0) FROM adempiere.M_Transaction WHERE M_InventoryLine_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=? AND M_AttributeSetInstance_ID=?",line.get_ID(),i.getAD_Client_ID(),i.getAD_Org_ID(),product,asi);
            net=net.add(assigned);
        }
        // With required false a non-reducing document returns zero instead of throwing.
        if(required&&net.signum()>=0) throw fail("El documento no reduce físicamente el producto y lote de esta incidencia.");
        return net.signum()<0?net.negate():BigDecimal.ZERO;
    }
    /**
     * Quantity already claimed on a document by resolved incidents for the product, split by the
     * lot's ASI.
     */
    private static BigDecimal allocated(Properties ctx,int inventory,int product,int asi,String trx){
        return DB.getSQLValueBDEx(trx,"SELECT COALESCE(SUM(i.Qty),0) FROM adempiere.AJ_ProductionIncident i "
            +"JOIN adempiere.AJ_ProductionLot l ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID AND l.AD_Client_ID=i.AD_Client_ID "
            +"WHERE i.AD_Client_ID=? AND i.IsResolved='Y' AND i.ResolutionTable_ID=? AND i.ResolutionRecord_ID=? "
            +"AND i.M_Product_ID=? AND l.M_AttributeSetInstance_ID=?",
            Env.getAD_Client_ID(ctx),MInventory.Table_ID,inventory,product,asi);
    }
    /**
     * Resolved total of a lot across all its incidents within the session client.
     */
    private static BigDecimal resolvedQuantity(Properties ctx,int lotId,String trx){
        return DB.getSQLValueBDEx(trx,"SELECT COALESCE(SUM(Qty),0) FROM adempiere.AJ_ProductionIncident WHERE AD_Client_ID=? AND AJ_ProductionLot_ID=? AND IsResolved='Y'",Env.getAD_Client_ID(ctx),lotId);
    }
    /**
     * Batch form of inventoryReduction minus allocated, returning document id to ASI to available
     * quantity. Two queries with IN lists replace per-document calls; a document whose lines fail
     * validation is dropped instead of throwing.
     */
    private static Map<Integer,Map<Integer,BigDecimal>> availableBalances(Properties ctx,List<PO> documents,int product,int orgId,String trx){
        Map<Integer,Map<Integer,BigDecimal>> available=new HashMap<>();
        if(documents.isEmpty()) return available;
        // One placeholder per document, reused by both queries; the parameter lists append
        // document ids in the same order.
        String placeholders=String.join(",",Collections.nCopies(documents.size(),"?"));
        List<Object> parameters=new ArrayList<>(); parameters.add(Env.getAD_Client_ID(ctx)); parameters.add(orgId); parameters.add(product);
        documents.forEach(d->parameters.add(d.get_ID()));
        String lineWhere="AD_Client_ID=? AND AD_Org_ID=? AND M_Product_ID=? AND M_Inventory_ID IN("+placeholders+")";
        List<PO> lines=new Query(ctx,"M_InventoryLine",lineWhere,trx).setParameters(parameters.toArray()).setOrderBy("M_Inventory_ID,M_InventoryLine_ID").list();
        Map<Integer,Map<Integer,BigDecimal>> movement=new HashMap<>();
        // The replace qualifies every condition after the first with il., and the prefix qualifies
        // the first, so the same parameter list fits this query.
        String sql="SELECT il.M_InventoryLine_ID,mt.M_AttributeSetInstance_ID,SUM(mt.MovementQty) FROM adempiere.M_InventoryLine il "
            +"JOIN adempiere.M_Transaction mt ON mt.M_InventoryLine_ID=il.M_InventoryLine_ID AND mt.AD_Client_ID=il.AD_Client_ID AND mt.AD_Org_ID=il.AD_Org_ID AND mt.M_Product_ID=il.M_Product_ID "
            +"WHERE il."+lineWhere.replace(" AND "," AND il.")+" GROUP BY il.M_InventoryLine_ID,mt.M_AttributeSetInstance_ID";
        try(PreparedStatement s=DB.prepareStatement(sql,trx)){
            for(int i=0;i<parameters.size();i++) s.setObject(i+1,parameters.get(i));
            // getInt returns 0 for a null ASI, so such movements are grouped under 0.
            try(ResultSet r=s.executeQuery()){ while(r.next()) movement.computeIfAbsent(r.getInt(1),k->new HashMap<>()).put(r.getInt(2),r.getBigDecimal(3)); }
        } catch(SQLException e){ throw new AdempiereException("No se pudo verificar el efecto físico de los documentos.",e); }
        Set<Integer> invalid=new HashSet<>();
        MRole role=MRole.getDefault(ctx,false);
        for(PO row:lines){
            MInventoryLine line=(MInventoryLine)row; int doc=line.getM_Inventory_ID();
            // One unreadable or mismatching line disqualifies its whole document, mirroring the
            // throw in inventoryReduction.
            if(!role.isRecordAccess(MInventoryLine.Table_ID,line.get_ID(),true)) { invalid.add(doc); continue; }
            Map<Integer,BigDecimal> quantities=movement.getOrDefault(line.get_ID(),Map.of());
            BigDecimal total=quantities.values().stream().reduce(BigDecimal.ZERO,BigDecimal::add);
            BigDecimal nativeQty=line.getQtyInternalUse().signum()==0?line.getQtyCount().subtract(line.getQtyBook()):line.getQtyInternalUse().negate();
            if(total.compareTo(nativeQty)!=0) { invalid.add(doc); continue; }
            // Movement is negated so reductions become positive availability; example: -10 on ASI
            // 7 gives 10.
            quantities.forEach((asi,qty)->available.computeIfAbsent(doc,k->new HashMap<>()).merge(asi,qty.negate(),BigDecimal::add));
        }
        // Removal happens after the loop because earlier valid lines of the same document may
        // already have added balances.
        invalid.forEach(available::remove);
        List<Object> allocationParams=new ArrayList<>();
        allocationParams.add(Env.getAD_Client_ID(ctx)); allocationParams.add(MInventory.Table_ID); allocationParams.add(product);
        documents.forEach(d->allocationParams.add(d.get_ID()));
        sql="SELECT i.ResolutionRecord_ID,l.M_AttributeSetInstance_ID,SUM(i.Qty) FROM adempiere.AJ_ProductionIncident i "
            +"JOIN adempiere.AJ_ProductionLot l ON l.AJ_ProductionLot_ID=i.AJ_ProductionLot_ID AND l.AD_Client_ID=i.AD_Client_ID "
            +"WHERE i.AD_Client_ID=? AND i.ResolutionTable_ID=? AND i.M_Product_ID=? AND i.IsResolved='Y' "
            +"AND i.ResolutionRecord_ID IN("+placeholders+") GROUP BY i.ResolutionRecord_ID,l.M_AttributeSetInstance_ID";
        try(PreparedStatement s=DB.prepareStatement(sql,trx)){
            for(int i=0;i<allocationParams.size();i++) s.setObject(i+1,allocationParams.get(i));
            try(ResultSet r=s.executeQuery()){ while(r.next()){
                // Allocations for dropped documents find no map and are ignored; example:
                // available 10 with 4 allocated leaves 6.
                Map<Integer,BigDecimal> balances=available.get(r.getInt(1));
                if(balances!=null) balances.merge(r.getInt(2),r.getBigDecimal(3).negate(),BigDecimal::add); } }
        } catch(SQLException e){ throw new AdempiereException("No se pudo verificar la cantidad ya vinculada a incidencias.",e); }
        return available;
    }
    /**
     * Any missing column or column without write access throws with a single generic message.
     */
    private static void requireWritableColumns(Properties ctx,PO row,String trx,String... columns){
        MRole role=MRole.getDefault(ctx,false);
        for(String column:columns){int id=MColumn.getColumn_ID(row.get_TableName(),column); if(id<=0||!role.isColumnAccess(row.get_Table_ID(),id,false)) throw fail("No tiene permiso para modificar la resolución o disposición del lote.");}
    }
    /**
     * The role is checked inside the loop, so a missing role throws only when at least one column
     * is named.
     */
    private static void requireReadableColumns(Properties ctx,String table,String... columns){
        MRole role=MRole.getDefault(ctx,false); int tableId=MTable.getTable_ID(table);
        for(String column:columns){int id=MColumn.getColumn_ID(table,column); if(role==null||id<=0||!role.isColumnAccess(tableId,id,true)) throw fail("No tiene acceso a los campos necesarios para consultar la resolución.");}
    }
    /**
     * Returns rather than throws, so callers write throw fail(...).
     */
    private static AdempiereException fail(String message){ return new AdempiereException(message); }
}
