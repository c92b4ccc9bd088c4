/*
 * Resolves, proposes, saves and searches lot and serial identities (attribute set instances) for
 * one product, within the current client and the role's organizations. Every public method first
 * calls requireProduct. references() unions the tables that link a product to an instance. Both
 * resolve and search use it to decide which instances belong to the product, filtered by the
 * role's organization clause. save takes transaction-scoped locks on the lot and serial keys, then
 * returns the instance that resolve finds or inserts the draft plus an AJ_ProductASI row. That row
 * makes the new instance appear in references() for later calls.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSet;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MLotCtl;
import org.compiere.model.MSerNoCtl;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductAttributeIdentityService
{
    private ProductAttributeIdentityService(){}

    /**
     * One search row: qty is the summed on-hand of role-visible storage, location the comma-joined
     * locator values, and status the AJ_ProductionLot status, or an empty string when none is
     * joined.
     */
    public static final class Selection
    {
        public int asiId;
        public String lot;
        public String serial;
        public String location;
        public String status;
        public Timestamp expires;
        public BigDecimal qty;
    }

    /**
     * Passes only if the product is readable through requireRecord and the role's access SQL still
     * returns its id for the current client; when no row comes back, the value differs from the id
     * and the call throws.
     */
    public static void requireProduct(Properties ctx,int M_Product_ID,String trx)
    {
        ProductionAccess.requireRecord(ctx,new MProduct(ctx,M_Product_ID,trx),false);
        String sql=MRole.getDefault(ctx,false).addAccessSQL(
                "SELECT M_Product.M_Product_ID FROM M_Product WHERE M_Product.M_Product_ID=? AND M_Product.AD_Client_ID=?",
                MProduct.Table_Name,true,false);
        if(DB.getSQLValue(trx,sql,M_Product_ID,Env.getAD_Client_ID(ctx))!=M_Product_ID)
            throw new AdempiereException("El rol no tiene acceso a este producto."); //$NON-NLS-1$
    }

    /**
     * The instance must be readable and must be referenced for this product and client in an
     * organization the role may see. If it carries a lot or serial, resolving them must lead back
     * to this same id, so an instance whose lot also resolves elsewhere is refused.
     */
    public static void requireSelection(Properties ctx,int M_Product_ID,int ASI,String trx)
    {
        requireProduct(ctx,M_Product_ID,trx);
        MAttributeSetInstance asi=new MAttributeSetInstance(ctx,ASI,trx);
        ProductionAccess.requireRecord(ctx,asi,false);
        // A null clause means no organization filter; otherwise each AD_Org_ID in it is
        // requalified to the union alias r.
        String org=MRole.getDefault(ctx,false).getOrgWhere(false);
        String sql="SELECT COUNT(*) FROM ("+references()+") r WHERE r.AD_Client_ID=? AND r.M_Product_ID=? "
                +"AND r.M_AttributeSetInstance_ID=?"+(org==null?"":" AND "+org.replace("AD_Org_ID","r.AD_Org_ID"));
        if(DB.getSQLValue(trx,sql,Env.getAD_Client_ID(ctx),M_Product_ID,ASI)<=0)
            throw new AdempiereException("La instancia no pertenece a este producto en una organización autorizada.");
        if(!clean(asi.getLot()).isEmpty()||!clean(asi.getSerNo()).isEmpty())
        {
            int resolved=resolve(ctx,M_Product_ID,asi.getLot(),asi.getSerNo(),trx);
            if(resolved!=ASI) throw new AdempiereException("La identidad del lote o serie es ambigua.");
        }
    }

    /**
     * UNION drops duplicate rows; the M_Lot branch ties an instance to a product through its lot
     * record even when no document line references it.
     */
    private static String references()
    {
        // Every table that links a product to an attribute set instance, with its client and organization.
        return "SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_Storage "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_Transaction "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_ProductionLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_InOutLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_MovementLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM M_InventoryLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM C_OrderLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM C_InvoiceLine "
                +"UNION SELECT M_Product_ID,M_AttributeSetInstance_ID,AD_Client_ID,AD_Org_ID FROM AJ_ProductASI "
                +"UNION SELECT l.M_Product_ID,a.M_AttributeSetInstance_ID,l.AD_Client_ID,l.AD_Org_ID FROM M_Lot l "
                +"JOIN M_AttributeSetInstance a ON a.M_Lot_ID=l.M_Lot_ID AND a.AD_Client_ID=l.AD_Client_ID";
    }

    /**
     * Returns 0 when lot and serial are both blank, otherwise the single matching instance id or 0
     * when none matches. Candidates are the client's instances referenced for this product or
     * whose M_Lot belongs to it; a row matches on trimmed Lot or on trimmed SerNo. The ''<>''
     * guards keep a blank key from matching blank columns.
     */
    public static int resolve(Properties ctx,int M_Product_ID,String lot,String serial,String trx)
    {
        requireProduct(ctx,M_Product_ID,trx);
        lot=clean(lot); serial=clean(serial);
        if(lot.isEmpty()&&serial.isEmpty()) return 0;
        String sql="SELECT DISTINCT asi.M_AttributeSetInstance_ID,COALESCE(asi.Lot,''),COALESCE(asi.SerNo,'') "
                +"FROM M_AttributeSetInstance asi WHERE asi.AD_Client_ID=? AND (EXISTS (SELECT 1 FROM ("+references()
                +") r WHERE r.M_Product_ID=? AND r.AD_Client_ID=? AND r.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID) "
                +"OR EXISTS(SELECT 1 FROM M_Lot l WHERE l.M_Lot_ID=asi.M_Lot_ID AND l.M_Product_ID=? AND l.AD_Client_ID=?)) "
                +"AND ((?<>'' AND TRIM(asi.Lot)=?) OR (?<>'' AND TRIM(asi.SerNo)=?))";
        int found=0; int client=Env.getAD_Client_ID(ctx);
        try(PreparedStatement ps=DB.prepareStatement(sql,trx))
        {
            // Order follows the placeholders: client, product, client for the references test;
            // product, client for the M_Lot test; then lot twice and serial twice.
            Object[] args={client,M_Product_ID,client,M_Product_ID,client,lot,lot,serial,serial};
            for(int i=0;i<args.length;i++) ps.setObject(i+1,args[i]);
            try(ResultSet rs=ps.executeQuery()) { while(rs.next()) {
                // Two different ids in the result mean the same key names several instances.
                if(found>0&&found!=rs.getInt(1))
                    throw new AdempiereException("Lote o serie con identidad histórica ambigua. Corrija sus referencias antes de continuar.");
                found=rs.getInt(1);
                // Because the query matches on either key, each given key is checked again. With
                // lot A1 and serial S5, a row with lot A1 but serial S7 throws, and so does a row
                // with serial S5 but no lot.
                if((!lot.isEmpty()&&!lot.equals(clean(rs.getString(2))))||(!serial.isEmpty()&&!serial.equals(clean(rs.getString(3)))))
                    throw new AdempiereException("El lote y la serie no corresponden a la misma instancia de atributos.");
            }}
            // Runs even when nothing was found, so a flagged lot or serial is refused before any
            // instance exists for it.
            if(DB.getSQLValue(trx,"SELECT COUNT(*) FROM AJ_ProductASI WHERE AD_Client_ID=? AND M_Product_ID=? AND "
                +"IsConflict='Y' AND ((?<>'' AND TRIM(Lot)=?) OR (?<>'' AND TRIM(SerNo)=?))",client,M_Product_ID,lot,lot,serial,serial)>0)
                throw new AdempiereException("La identidad del lote o serie está en conflicto histórico.");
        } catch(SQLException ex){throw new AdempiereException("No fue posible resolver lote o serie.",ex);}
        // A resolved instance must also be readable and referenced in an organization the role may
        // see.
        if(found>0)
        {
            ProductionAccess.requireRecord(ctx,new MAttributeSetInstance(ctx,found,trx),false);
            String org=MRole.getDefault(ctx,false).getOrgWhere(false);
            String where="SELECT COUNT(*) FROM ("+references()+") r WHERE r.AD_Client_ID=? AND r.M_Product_ID=? AND r.M_AttributeSetInstance_ID=?"
                    +(org==null?"":" AND "+org.replace("AD_Org_ID","r.AD_Org_ID"));
            if(DB.getSQLValue(trx,where,Env.getAD_Client_ID(ctx),M_Product_ID,found)<=0)
                throw new AdempiereException("El lote o serie no está disponible en una organización autorizada.");
        }
        return found;
    }

    /**
     * Fills a new lot and serial on an unsaved instance from the product's attribute set controls,
     * unless the set excludes them for the column and transaction side. The lot number is taken
     * from the lot control's counter; the lot record itself is left to the caller.
     */
    public static void proposeNewIdentity(Properties ctx,int M_Product_ID,MAttributeSetInstance draft,int AD_Column_ID,boolean isSOTrx,String trx)
    {
        // Read access to the product is checked before its attribute set is loaded.
        requireProduct(ctx,M_Product_ID,trx);
        MProduct product=new MProduct(ctx,M_Product_ID,trx);
        if(product.getM_AttributeSet_ID()<=0) throw new AdempiereException("El producto no tiene conjunto de atributos.");
        MAttributeSet set=MAttributeSet.get(ctx,product.getM_AttributeSet_ID());
        // A lot is proposed only when the set uses lots, has a lot control, and does not exclude
        // lots for this column and side.
        if(set.isLot()&&set.getM_LotCtl_ID()>0&&!set.isExcludeLot(AD_Column_ID,isSOTrx))
        {
            // Lock the lot control row for the rest of the transaction before reading its counter.
            if(trx!=null) DB.getSQLValueEx(trx,"SELECT M_LotCtl_ID FROM M_LotCtl WHERE M_LotCtl_ID=? FOR UPDATE",set.getM_LotCtl_ID());
            MLotCtl control=new MLotCtl(ctx,set.getM_LotCtl_ID(),trx);
            // With prefix LT-, counter 100 and empty suffix, the lot is LT-100; with increment 1,
            // the counter stored next is 101.
            String lot=clean(control.getPrefix())+control.getCurrentNext()+clean(control.getSuffix());
            control.setCurrentNext(control.getCurrentNext()+control.getIncrementNo());
            // The counter is saved in the caller's transaction, so it rolls back together with any
            // failed save.
            control.saveEx();
            draft.setLot(lot);
        }
        // The serial comes from the serial control's own generator.
        if(set.isSerNo()&&set.getM_SerNoCtl_ID()>0&&!set.isExcludeSerNo(AD_Column_ID,isSOTrx))
            draft.setSerNo(new MSerNoCtl(ctx,set.getM_SerNoCtl_ID(),trx).createSerNo());
    }

    public static MAttributeSetInstance save(Properties ctx,int M_Product_ID,MAttributeSetInstance draft,String trx)
    {
        // The advisory locks below last only until the transaction ends, and the draft and its
        // AJ_ProductASI row must commit together.
        if(trx==null||trx.trim().isEmpty()) throw new AdempiereException("Guardar atributos requiere una transacción.");
        requireProduct(ctx,M_Product_ID,trx);
        if(draft.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)) throw new AdempiereException("El borrador de atributos no pertenece a la compañía actual.");
        // A draft without an organization takes the context organization.
        MRole role=MRole.getDefault(ctx,false); int org=draft.getAD_Org_ID()>0?draft.getAD_Org_ID():Env.getAD_Org_ID(ctx);
        // Lock each lot/serial key in sorted order for the rest of the transaction.
        for(String key:new TreeSet<>(List.of((clean(draft.getLot()).isEmpty()?"":"L:"+clean(draft.getLot())),(clean(draft.getSerNo()).isEmpty()?"":"S:"+clean(draft.getSerNo())))))
            if(!key.isEmpty()) DB.getSQLValueEx(trx,"SELECT 1 FROM (SELECT pg_advisory_xact_lock(hashtext(?),hashtext(?))) identity_lock",
                    Env.getAD_Client_ID(ctx)+":"+M_Product_ID,key);
        // With the keys locked, two saves of the same lot for this client and product run one
        // after the other. Once the first commits, the second resolves to its instance instead of
        // inserting a copy. Sorting the keys makes every caller lock them in the same order.
        int existing=resolve(ctx,M_Product_ID,draft.getLot(),draft.getSerNo(),trx);
        // The draft is discarded and a freshly loaded instance is returned after the full
        // selection check.
        if(existing>0) { requireSelection(ctx,M_Product_ID,existing,trx); return new MAttributeSetInstance(ctx,existing,trx); }
        // Creating needs access to the instance table and write access to the target organization.
        if(!role.isTableAccess(MAttributeSetInstance.Table_ID,false)||!role.isOrgAccess(org,true))
            throw new AdempiereException("El rol no puede crear atributos en esta organización.");
        if(draft.get_ID()>0) throw new AdempiereException("Las instancias existentes son de sólo lectura.");
        MProduct product=new MProduct(ctx,M_Product_ID,trx);
        if(product.getM_AttributeSet_ID()<=0) throw new AdempiereException("El producto no tiene conjunto de atributos.");
        // Lot and serial are stored trimmed so that resolve's TRIM comparisons and the
        // AJ_ProductASI copy agree.
        draft.set_TrxName(trx); draft.set_ValueOfColumn("AD_Client_ID",product.getAD_Client_ID()); draft.setAD_Org_ID(org);
        draft.setM_AttributeSet_ID(product.getM_AttributeSet_ID()); draft.setLot(clean(draft.getLot())); draft.setSerNo(clean(draft.getSerNo())); draft.saveEx();
        // The new mapping row, marked as not in conflict, is what links the new instance to the
        // product in references().
        PO map=MTable.get(ctx,"AJ_ProductASI").getPO(0,trx);
        map.set_ValueOfColumn("AD_Org_ID",org); map.set_ValueOfColumn("M_Product_ID",M_Product_ID);
        map.set_ValueOfColumn("M_AttributeSetInstance_ID",draft.get_ID()); map.set_ValueOfColumn("Lot",clean(draft.getLot()));
        map.set_ValueOfColumn("SerNo",clean(draft.getSerNo())); map.set_ValueOfColumn("IsConflict",false); map.saveEx();
        return draft;
    }

    /**
     * Only instances referenced for the product in visible organizations are listed. Blank text
     * becomes %%, which matches every row because nulls are coalesced to empty strings. Unless
     * includeZero is set, instances whose summed stock is zero or absent are dropped.
     */
    public static List<Selection> search(Properties ctx,int M_Product_ID,String text,boolean includeZero,int offset,int limit,String trx)
    {
        requireProduct(ctx,M_Product_ID,trx);
        String org=MRole.getDefault(ctx,false).getOrgWhere(false);
        String stock=MRole.getDefault(ctx,false).addAccessSQL("SELECT M_Storage.* FROM M_Storage "
                +"WHERE M_Storage.AD_Client_ID=? AND M_Storage.M_Product_ID=?","M_Storage",true,false);
        String sql="SELECT asi.M_AttributeSetInstance_ID,asi.Lot,asi.SerNo,asi.GuaranteeDate,COALESCE(SUM(s.QtyOnHand),0),"
                +"STRING_AGG(DISTINCT loc.Value,', '),COALESCE(pl.Status,'') FROM M_AttributeSetInstance asi "
                +"LEFT JOIN ("+stock+") s ON s.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID "
                +"LEFT JOIN M_Locator loc ON loc.M_Locator_ID=s.M_Locator_ID "
                +"LEFT JOIN AJ_ProductionLot pl ON pl.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID AND pl.M_Product_ID=? AND pl.AD_Client_ID=? "
                +"WHERE asi.AD_Client_ID=? AND EXISTS(SELECT 1 FROM ("+references()+") r WHERE r.M_Product_ID=? AND r.AD_Client_ID=? "
                +"AND r.M_AttributeSetInstance_ID=asi.M_AttributeSetInstance_ID"+(org==null?"":" AND "+org.replace("AD_Org_ID","r.AD_Org_ID"))+") "
                +"AND (COALESCE(asi.Lot,'') ILIKE ? OR COALESCE(asi.SerNo,'') ILIKE ?) "
                +"GROUP BY asi.M_AttributeSetInstance_ID,asi.Lot,asi.SerNo,asi.GuaranteeDate,pl.Status"
                +(includeZero?"":" HAVING COALESCE(SUM(s.QtyOnHand),0)>0")
                +" ORDER BY asi.Lot,asi.SerNo,asi.M_AttributeSetInstance_ID LIMIT ? OFFSET ?";
        List<Selection> out=new ArrayList<>();
        // The source query joins client storage. Access is applied before its outer aggregate boundary.
        int cut=sql.indexOf(" GROUP BY "); sql=MRole.getDefault(ctx,false).addAccessSQL(sql.substring(0,cut),"asi",true,false)+sql.substring(cut);
        try(PreparedStatement ps=DB.prepareStatement(sql,trx))
        {
            int client=Env.getAD_Client_ID(ctx); String like="%"+clean(text)+"%";
            // Order follows the placeholders: client and product for the storage subquery; product
            // and client for the production lot join; client for the instance; product and client
            // for references; the pattern twice; then limit and offset. Limit is held to 1..100,
            // so 500 becomes 100 and 0 becomes 1; a negative offset becomes 0.
            Object[] args={client,M_Product_ID,M_Product_ID,client,client,M_Product_ID,client,like,like,Math.max(1,Math.min(limit,100)),Math.max(offset,0)};
            for(int i=0;i<args.length;i++) ps.setObject(i+1,args[i]);
            // Grouping folds the storage rows of one instance into a single row.
            try(ResultSet rs=ps.executeQuery()) { while(rs.next()) {
                Selection s=new Selection(); s.asiId=rs.getInt(1); s.lot=rs.getString(2); s.serial=rs.getString(3);
                s.expires=rs.getTimestamp(4); s.qty=rs.getBigDecimal(5); s.location=rs.getString(6); s.status=rs.getString(7); out.add(s);
            }}
        } catch(SQLException ex){throw new AdempiereException("No fue posible buscar atributos.",ex);}
        return out;
    }
    /**
     * Null and whitespace-only input both become an empty string, which every caller treats as no
     * value.
     */
    private static String clean(String s){return s==null?"":s.trim();}
}
