/*
 * Role checks for production data. requireRecord is the shared test of client, organization, table
 * and record access, and the identity service calls it too. requireProduction loads a production
 * and applies that test. canReadRecipe decides whether a production's lines may be shown, and
 * requireReadRecipe turns a false answer into an exception.
 */
package org.compiere.model.production;

import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MRole;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class ProductionAccess
{
    /**
     * Message thrown by requireReadRecipe.
     */
    public static final String RECIPE_DENIED="Este rol no tiene permisos para ver las líneas de esta producción.";

    private ProductionAccess(){}

    public static MProduction requireProduction(Properties ctx,int id,boolean write,String trx)
    {
        MProduction production=new MProduction(ctx,id,trx);
        requireRecord(ctx,production,write);
        return production;
    }

    /**
     * Fails for an unsaved or missing record (id 0 or less), for a record of another client, and
     * when no role is found. For table and record access, the negated write flag is passed as the
     * read-only flag.
     */
    public static void requireRecord(Properties ctx,PO record,boolean write)
    {
        MRole role=MRole.getDefault(ctx,false);
        if(record.get_ID()<=0
            ||record.getAD_Client_ID()!=Env.getAD_Client_ID(ctx)
            ||role==null
            ||!role.isOrgAccess(record.getAD_Org_ID(),write)
            ||!role.isTableAccess(record.get_Table_ID(),!write)
            ||!role.isRecordAccess(record.get_Table_ID(),record.get_ID(),!write))
            throw new AdempiereException("No tiene acceso a este documento en la compañía y organización actuales.");
    }

    /**
     * Read access to the production itself is required first.
     */
    public static boolean canReadRecipe(Properties ctx,int productionId,String trx)
    {
        MProduction production=requireProduction(ctx,productionId,false,trx);
        if(ProductionData.installed())
        {
            // When ProductionData reports itself installed, a production without a BOM is never
            // readable.
            int bom=production.getPP_Product_BOM_ID();
            if(bom<=0) return false;
            int visibility=DB.getSQLValueEx(trx,
                "SELECT COALESCE(AJ_VisibilityRole_ID,0) FROM adempiere.PP_Product_BOM "
                    +"WHERE PP_Product_BOM_ID=? AND AD_Client_ID IN (0,?)",bom,Env.getAD_Client_ID(ctx));
            // A BOM visibility of 0 leaves it open. A positive value allows only that role, and
            // only while it is active. A negative result denies.
            if(visibility<0||(visibility>0&&(visibility!=Env.getAD_Role_ID(ctx)
                ||DB.getSQLValueEx(trx,"SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND IsActive='Y'",
                    visibility)!=1)))
                return false;
        }
        MRole role=MRole.getDefault(ctx,false);
        // Production lines, products, the key line columns and every line record must be readable.
        if(!role.isTableAccess(MProductionLine.Table_ID,true)
            ||!role.isTableAccess(MProduct.Table_ID,true))
            return false;
        for(String column:new String[]{"M_Product_ID","MovementQty","M_AttributeSetInstance_ID"})
        {
            // A column id of 0 or less, or a role without read access to that column, denies.
            int columnId=DB.getSQLValueEx(trx,
                "SELECT AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND ColumnName=?",
                MProductionLine.Table_ID,column);
            if(columnId<=0||!role.isColumnAccess(MProductionLine.Table_ID,columnId,true)) return false;
        }
        // Each line and its product must be record-readable, and a single denial hides all lines.
        // A production with no lines passes this loop.
        for(MProductionLine line:new Query(ctx,MProductionLine.Table_Name,"M_Production_ID=?",trx)
            .setParameters(productionId).<MProductionLine>list())
        {
            if(!role.isRecordAccess(MProductionLine.Table_ID,line.get_ID(),true)
                ||!role.isRecordAccess(MProduct.Table_ID,line.getM_Product_ID(),true))
                return false;
        }
        return true;
    }

    public static void requireReadRecipe(Properties ctx,int productionId,String trx)
    {
        if(!canReadRecipe(ctx,productionId,trx)) throw new AdempiereException(RECIPE_DENIED);
    }
}
