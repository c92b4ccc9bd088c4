/*
 * Keeps a system-wide catalog of invoicing providers in AJ_APIProvider and each company's chosen
 * provider in its organization-0 AJ_ClientCustomization row. Reads check the caller's role, Hub
 * rights and record access before querying, and resolve the chosen provider to an adapter code
 * that must be GDEXPRESS or BCN. Choosing BCN requires that an organization already has an active,
 * validated BCN hub connection; readyCompany, ready and connectionForOrganization enforce this.
 * Writes run in their own transaction, repeat the rights checks just before commit, and roll back
 * on any failure.
 */
package org.telnolia.dte;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.domains.models.MAJAPIProvider;
import org.telnolia.integration.hub.HubPolicy;
import org.compiere.model.MClientCustomization;
import org.compiere.model.MOrg;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Dictionary-managed DTE provider selection for companies and organizations. */
public final class DTEConfiguration {
    private DTEConfiguration() {}

    /**
     * One catalog row; inactive providers are also returned, and active is true only when IsActive
     * is 'Y'.
     */
    public record Provider(int id,String code,String name,String handler,boolean active){}
    /**
     * A provider of 0 means none is chosen. updated is null when no row exists and is the value
     * saveCompany compares before overwriting. handler is an adapter code, GDEXPRESS by default,
     * or CONFIGURATION when read for editing.
     */
    public record Selection(int provider,int connection,Timestamp updated,String handler){}

    /**
     * Lists only rows owned by client 0 and organization 0 that are flagged IsDTEProvider, ordered
     * by name and then id, so entries with the same name keep a stable order.
     */
    public static List<Provider> providers(Properties ctx) {
        // The right checked depends on the login: client 0 needs the global-parameter right, and
        // any other client needs Hub access.
        return AssistantSecurity.readAuthorized(ctx, () -> {
            // System reads need the global-parameter right; company reads need Hub access.
            if (Env.getAD_Client_ID(ctx) == 0) {
                AssistantSecurity.requireHubGlobalParameters(ctx);
            } else {
                HubPolicy.require(ctx, false);
            }
            List<Provider> result=new ArrayList<>();
            // The query runs with no transaction. An SQLException is rethrown as
            // IllegalStateException, so callers only handle unchecked errors.
            try(PreparedStatement p=DB.prepareStatement("SELECT AJ_APIProvider_ID,Value,Name,DTEAdapterCode,IsActive FROM adempiere.AJ_APIProvider WHERE AD_Client_ID=0 AND AD_Org_ID=0 AND IsDTEProvider='Y' ORDER BY Name,AJ_APIProvider_ID",null);ResultSet r=p.executeQuery()){
                while(r.next()) result.add(new Provider(r.getInt(1),r.getString(2),r.getString(3),r.getString(4),"Y".equals(r.getString(5))));
            }catch(SQLException ex){throw new IllegalStateException("No se pudo cargar el catálogo de facturadores.",ex);}
            return result;
        });
    }

    /**
     * Dispatch mode resolves the adapter through handler, which throws for an inactive or
     * unsupported provider, so emission fails before any document is sent.
     */
    public static Selection selection(Properties ctx,String tx){return selection(ctx,tx,true);}
    /**
     * Editing needs a System-created user, Hub administrator rights and access to both columns, in
     * that order. Non-dispatch mode then reports CONFIGURATION instead of resolving the adapter,
     * so an inactive provider can still be shown and replaced.
     */
    public static Selection editableSelection(Properties ctx){requireSystemOrigin(ctx);HubPolicy.requireAdministrator(ctx);HubPolicy.columns(ctx,"AJ_ClientCustomization",false,"DTE_APIProvider_ID","DTE_HubConnection_ID");return selection(ctx,null,false);}
    private static void requireSystemOrigin(Properties ctx){if(!AssistantSecurity.isSystemOriginUser(ctx))throw new SecurityException("Solo un usuario creado en System puede configurar el facturador de la compañía.");}
    /**
     * The company must be a real client (id above 0). With no active row, the company falls back
     * to GDEXPRESS with no timestamp. A second active row is treated as corrupt configuration. A
     * null provider column reads as 0 and also means GDEXPRESS. Any SQL failure is reported as a
     * missing dictionary install.
     */
    private static Selection selection(Properties ctx,String tx,boolean dispatch){AssistantSecurity.requireRole(ctx);int client=Env.getAD_Client_ID(ctx);if(client<=0)throw new SecurityException("Selecciona la compañía emisora.");try(PreparedStatement p=DB.prepareStatement("SELECT DTE_APIProvider_ID,DTE_HubConnection_ID,Updated FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",tx)){p.setInt(1,client);try(ResultSet r=p.executeQuery()){if(!r.next())return new Selection(0,0,null,"GDEXPRESS");int id=r.getInt(1),c=r.getInt(2);Timestamp u=r.getTimestamp(3);if(r.next())throw new IllegalStateException("Configuración de compañía duplicada.");return new Selection(id,c,u,id==0?"GDEXPRESS":dispatch?handler(id,tx):"CONFIGURATION");}}catch(SQLException ex){throw new IllegalStateException("Instala el diccionario de facturadores antes de emitir.",ex);}}
    /**
     * A missing catalog row yields null, which is mapped to an empty string first because Set.of
     * rejects a null lookup with NullPointerException. Only GDEXPRESS and BCN adapters are
     * accepted.
     */
    public static String handler(int id,String tx){String v=DB.getSQLValueStringEx(tx,"SELECT DTEAdapterCode FROM adempiere.AJ_APIProvider WHERE AJ_APIProvider_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' AND IsDTEProvider='Y'",id);if(!Set.of("GDEXPRESS","BCN").contains(v==null?"":v))throw new IllegalArgumentException("El facturador no está activo o su adaptador no está implementado.");return v;}

    /**
     * Passes only when the role can reach the connection, the connection belongs to a positive
     * organization of the current client, and it is that organization's single active BCN
     * connection. The join then requires LastStatus OK, a validated revision equal to the current
     * revision, and an active hub credential with AuthType NONE whose BaseURL and Environment
     * match the connection. Exactly one matching row is required.
     */
    public static void ready(Properties ctx,int connection,String tx){MRole role=AssistantSecurity.requireRole(ctx);int table=HubPolicy.table("AJ_HubConnection");if(!role.isTableAccess(table,true)||!role.isRecordAccess(table,connection,true))throw new SecurityException("No tienes acceso a la conexión del facturador.");int org=DB.getSQLValueEx(tx,"SELECT AD_Org_ID FROM adempiere.AJ_HubConnection WHERE AJ_HubConnection_ID=? AND AD_Client_ID=?",connection,Env.getAD_Client_ID(ctx));if(org<=0||connectionForOrganization(ctx,org,tx)!=connection)throw new SecurityException("Selecciona una conexión BCN de una organización autorizada.");int ok=DB.getSQLValueEx(tx,"SELECT count(*) FROM adempiere.AJ_HubConnection c JOIN adempiere.AJ_APIAuthentication a USING(AJ_APIAuthentication_ID) WHERE c.AJ_HubConnection_ID=? AND c.AD_Client_ID=? AND c.AD_Org_ID>0 AND c.ProviderCode='BCN' AND c.IsActive='Y' AND c.LastStatus='OK' AND c.BcnValidatedRevision=c.Revision AND a.AD_Client_ID=c.AD_Client_ID AND a.IsActive='Y' AND a.IsHubCredential='Y' AND a.AuthType='NONE' AND a.BaseURL=c.BaseURL AND a.Environment=c.Environment",connection,Env.getAD_Client_ID(ctx));if(ok!=1)throw new IllegalArgumentException("Primero configura y prueba la vista previa de la conexión BCN vigente.");}

    /** Resolves the single active BCN connection of an authorized emitting organization. */
    public static int connectionForOrganization(Properties ctx,int org,String tx){MRole role=AssistantSecurity.requireRole(ctx);if(org<=0||!role.isOrgAccess(org,false)||DB.getSQLValueEx(tx,"SELECT count(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",org,Env.getAD_Client_ID(ctx))!=1)throw new SecurityException("Organización emisora no autorizada.");int id=DB.getSQLValueEx(tx,"SELECT CASE WHEN count(*)=1 THEN min(AJ_HubConnection_ID) ELSE 0 END FROM adempiere.AJ_HubConnection WHERE AD_Client_ID=? AND AD_Org_ID=? AND ProviderCode='BCN' AND IsActive='Y'",Env.getAD_Client_ID(ctx),org);if(id<=0)throw new IllegalArgumentException("Configura una conexión BCN y su dominio para la organización de esta factura.");int table=HubPolicy.table("AJ_HubConnection");if(!role.isTableAccess(table,true)||!role.isRecordAccess(table,id,true))throw new SecurityException("Conexión del facturador no autorizada.");return id;}
    /** Requires the first authorized, validated BCN organization connection to be ready. */
    public static void readyCompany(Properties ctx,String tx){MRole role=AssistantSecurity.requireRole(ctx);int table=HubPolicy.table("AJ_HubConnection");boolean found=false;try(PreparedStatement p=DB.prepareStatement("SELECT AJ_HubConnection_ID,AD_Org_ID FROM adempiere.AJ_HubConnection WHERE AD_Client_ID=? AND AD_Org_ID>0 AND ProviderCode='BCN' AND IsActive='Y' AND LastStatus='OK' AND BcnValidatedRevision=Revision AND EXISTS(SELECT 1 FROM adempiere.AD_Org o WHERE o.AD_Org_ID=AJ_HubConnection.AD_Org_ID AND o.AD_Client_ID=AJ_HubConnection.AD_Client_ID AND o.IsActive='Y')",tx)){p.setInt(1,Env.getAD_Client_ID(ctx));try(ResultSet r=p.executeQuery()){while(r.next()){if(role.isOrgAccess(r.getInt(2),false)&&role.isRecordAccess(table,r.getInt(1),true)){ready(ctx,r.getInt(1),tx);found=true;break;}}}}catch(SQLException ex){throw new IllegalStateException("No se pudo validar la configuración BCN de las organizaciones.",ex);}if(!found)throw new IllegalArgumentException("Primero configura y valida con vista previa una conexión BCN de una organización autorizada.");}

    /**
     * Covers active organizations of the current client other than 0. Each one is kept only if the
     * role has both organization and record access. LinkedHashMap preserves the name order from
     * the query.
     */
    public static Map<Integer,String> organizations(Properties ctx){return AssistantSecurity.readAuthorized(ctx,()->{HubPolicy.requireAdministrator(ctx);HubPolicy.columns(ctx,"AD_Org",false,"AD_Org_ID","Name","AD_Client_ID","IsActive");MRole role=AssistantSecurity.requireRole(ctx);Map<Integer,String> out=new LinkedHashMap<>();try(PreparedStatement p=DB.prepareStatement("SELECT AD_Org_ID,Name FROM adempiere.AD_Org WHERE AD_Client_ID=? AND AD_Org_ID>0 AND IsActive='Y' ORDER BY Name,AD_Org_ID",null)){p.setInt(1,Env.getAD_Client_ID(ctx));try(ResultSet r=p.executeQuery()){while(r.next())if(role.isOrgAccess(r.getInt(1),true)&&role.isRecordAccess(MOrg.Table_ID,r.getInt(1),true))out.put(r.getInt(1),r.getString(2));}}catch(SQLException ex){throw new IllegalStateException("No se pudieron cargar las organizaciones autorizadas.",ex);}return out;});}

    /**
     * Runs when a customization row is validated. It does nothing if the column is not installed,
     * if an existing row changed neither column, or if a new row leaves both columns at 0.
     * Otherwise it requires a System-created company administrator editing organization 0 of the
     * logged-in client. A BCN choice must have a ready organization connection. The connection
     * column is always cleared, so only the provider is stored.
     */
    public static void validateCompany(MClientCustomization row,boolean newRecord){if(row.get_ColumnIndex("DTE_APIProvider_ID")<0)return;if(!newRecord&&!row.is_ValueChanged("DTE_APIProvider_ID")&&!row.is_ValueChanged("DTE_HubConnection_ID"))return;int provider=row.get_ValueAsInt("DTE_APIProvider_ID");if(newRecord&&provider==0&&row.get_ValueAsInt("DTE_HubConnection_ID")==0)return;requireSystemOrigin(row.getCtx());if(!ApiAccessPolicy.canManage(row.getCtx(),row.getAD_Client_ID(),0))throw new SecurityException("Sólo administradores de compañía pueden seleccionar el facturador.");if(row.getAD_Client_ID()!=Env.getAD_Client_ID(row.getCtx())||row.getAD_Org_ID()!=0)throw new SecurityException("Configura el facturador dentro de su compañía.");if(provider>0&&"BCN".equals(handler(provider,row.get_TrxName())))readyCompany(row.getCtx(),row.get_TrxName());row.set_ValueOfColumn("DTE_HubConnection_ID",null);}

    /**
     * The adapter and BCN readiness are checked before the transaction opens, and the connection
     * argument is then forced to 0. Locking the AD_Client row makes concurrent saves for one
     * company run one after another. The selection is then re-read under that lock. For example, a
     * caller that read updated T1 while another save already wrote T2 gets the "configuration
     * changed" error. A caller that saw no row passes null, which matches only while no row
     * exists. Rights are checked again just before commit.
     */
    public static void saveCompany(Properties ctx,int provider,int connection,Timestamp expected){requireSystemOrigin(ctx);HubPolicy.requireAdministrator(ctx);HubPolicy.columns(ctx,"AJ_ClientCustomization",true,"DTE_APIProvider_ID","DTE_HubConnection_ID");String handler=handler(provider,null);if("BCN".equals(handler))readyCompany(ctx,null);connection=0;Trx trx=Trx.get(Trx.createTrxName("DTECompany"),true);try{String tx=trx.getTrxName();DB.getSQLValueEx(tx,"SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE",Env.getAD_Client_ID(ctx));Selection s=selection(ctx,tx,false);if(!Objects.equals(expected,s.updated()))throw new IllegalArgumentException("La configuración cambió; actualiza antes de guardar.");int id=DB.getSQLValueEx(tx,"SELECT AJ_ClientCustomization_ID FROM adempiere.AJ_ClientCustomization WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y'",Env.getAD_Client_ID(ctx));if(id>0&&!AssistantSecurity.requireRole(ctx).isRecordAccess(MClientCustomization.Table_ID,id,false))throw new SecurityException("La configuración no es editable por este rol.");MClientCustomization row=MClientCustomization.forBilling(ctx,Math.max(0,id),tx);row.set_ValueOfColumn("DTE_APIProvider_ID",provider);row.set_ValueOfColumn("DTE_HubConnection_ID",connection==0?null:connection);row.saveEx();requireSystemOrigin(ctx);HubPolicy.requireAdministrator(ctx);trx.commit(true);}catch(Exception ex){trx.rollback();if(ex instanceof RuntimeException r)throw r;throw new IllegalStateException("No se pudo guardar el facturador.",ex);}finally{trx.close();}}

    /**
     * A code must be an uppercase letter followed by 1 to 59 uppercase letters, digits or
     * underscores. For example, "B" is rejected and "BCN_2" passes. The name must be non-blank and
     * at most 120 characters before trimming. A new row (id 0) is placed in client 0 and
     * organization 0 with REST, no authentication and a 30000 timeout. An existing row must
     * already be a catalog entry, and its code and adapter cannot change, so changing adapters
     * means creating a new entry.
     */
    public static void saveProvider(Properties ctx,int id,String code,String name,String handler,boolean active){AssistantSecurity.requireHubGlobalParameters(ctx);if(!Set.of("BCN","GDEXPRESS").contains(handler)||!code.matches("[A-Z][A-Z0-9_]{1,59}")||name==null||name.isBlank()||name.length()>120)throw new IllegalArgumentException("Código, nombre y adaptador de facturador no válidos.");Trx trx=Trx.get(Trx.createTrxName("DTECatalog"),true);try{MAJAPIProvider p=new MAJAPIProvider(ctx,id,trx.getTrxName());if(id>0&&(p.getAD_Client_ID()!=0||p.getAD_Org_ID()!=0||!p.get_ValueAsBoolean("IsDTEProvider")))throw new SecurityException("El proveedor no pertenece al catálogo de facturadores.");if(id==0){p.set_ValueOfColumn("AD_Client_ID",0);p.setAD_Org_ID(0);p.setValue(code);p.setConnectionType("REST");p.setAuthType("NONE");p.setDefaultTimeout(30000);}if(id>0&&!code.equals(p.getValue()))throw new IllegalArgumentException("El código de un facturador existente no se puede cambiar.");if(id>0&&!Objects.equals(handler,p.get_ValueAsString("DTEAdapterCode")))throw new IllegalArgumentException("Crea otra definición para cambiar de adaptador.");p.setName(name.trim());p.setIsActive(active);p.set_ValueOfColumn("IsDTEProvider",true);p.set_ValueOfColumn("DTEAdapterCode",handler);AssistantSecurity.requireHubGlobalParameters(ctx);p.saveEx();trx.commit(true);}catch(Exception ex){trx.rollback();if(ex instanceof RuntimeException r)throw r;throw new IllegalStateException("No se pudo guardar el facturador.",ex);}finally{trx.close();}}
}
