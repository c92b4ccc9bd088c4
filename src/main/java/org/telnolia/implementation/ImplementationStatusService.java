/*
 * Loads a System-level template of ecosystem modules, overlays each client's JSON customization
 * delta on it, and saves changes to that delta. Every public entry point first runs requireAccess,
 * which checks the session identity, form, client, organization, table and column permissions and
 * returns the role used for record checks. load joins each template row to the client's active
 * custom row, applies validate to the stored delta and copies its keys over the template values
 * into Entry.effective. save locks both rows, rebuilds the delta with mergeDelta, and writes it
 * only if the stored JSON still matches what was loaded, raising ConflictException otherwise.
 */
package org.telnolia.implementation;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Access to the Ecosystem Center System template and the per-client
 * customization delta stored on top of it.
 */
public final class ImplementationStatusService
{
    public static final String TABLE = "AJS_ImplementationCustom";
    public static final String FORM = "org.telnolia.apps.form.WImplementationCustomization";
    /**
     * Only these keys may appear in a delta; validate rejects any other key, so template columns
     * such as Value or Name can never be overridden per client.
     */
    public static final Set<String> FIELDS = Set.of("Percentage","Description","Comments","Help","Summary","Text","IsComplete","unusedprocess");
    private ImplementationStatusService() {}

    /**
     * One template row plus its client overlay; delta is the raw stored JSON text (null when no
     * active custom row exists) and effective holds template values with delta keys already
     * applied.
     */
    public static final class Entry
    {
        public int id;
        public String value;
        public String name;
        public String pendingColor;
        public String completedColor;
        public String referenceNo;
        public String delta;
        public Integer seqNo;
        public Integer priorityNo;
        public JSONObject effective;
        /**
         * Both a missing key and an explicit JSON null come back as an empty string.
         */
        public String text(String key)
        {
            return effective.isNull(key) ? "" : effective.optString(key, "");
        }
        /**
         * An empty or null Percentage counts as zero, so a module with no progress recorded reads
         * as 0 rather than failing.
         */
        public BigDecimal percentage()
        {
            return new BigDecimal(text("Percentage").isEmpty() ? "0" : text("Percentage"));
        }

        /**
         * Only a Value of "AD" counts, compared after trimming and ignoring case, so " ad "
         * matches but "ADX" does not.
         */
        public boolean isAdditional()
        {
            return "AD".equalsIgnoreCase(value == null ? "" : value.trim());
        }

        public String usageMessageKey()
        {
            return isAdditional() ? "EcosystemNotContracted" : "EcosystemUnused";
        }
    }

    /**
     * Passing id 0 to load returns every active template row the role may read, sorted by
     * priority, then sequence, then value and id.
     */
    public static List<Entry> list(Properties ctx,String trxName)
    {
        MRole role=requireAccess(ctx,false);
        return load(ctx,trxName,role,0);
    }

    public static Entry get(Properties ctx,int id,String trxName)
    {
        // Ids of zero or below are rejected before any query runs, since load treats 0 as "list
        // everything".
        if (id<=0) throw new AdempiereException("Selecciona un módulo del ecosistema.");
        return find(load(ctx,trxName,requireAccess(ctx,false),id));
    }

    /**
     * An empty list means the row is inactive, missing, or filtered out by record access; callers
     * get one message for all three cases.
     */
    private static Entry find(List<Entry> entries)
    {
        if (entries.isEmpty()) throw new AdempiereException("El módulo ya no está disponible en el ecosistema.");
        return entries.get(0);
    }

    private static List<Entry> load(Properties ctx,String trxName,MRole role,int id)
    {
        int client=Env.getAD_Client_ID(ctx);
        // The customization join is limited to the session client, organization 0 and active rows,
        // so each template row pairs with at most that client's one active delta. Columns 9 to 16
        // follow the FIELDS order and column 17 is the delta cast to text.
        String sql="SELECT t.AJS_ImplementationStatus_ID,t.Value,t.Name,t.AJS_PendingColor,t.AJS_CompletedColor,"
            +"t.SeqNo,t.PriorityNo,t.ReferenceNo,t.Percentage,t.Description,t.Comments,t.Help,t.Summary,t.Text,t.IsComplete,"
            +"t.unusedprocess,c.CustomizationJSON::text,c.AJS_ImplementationCustom_ID FROM adempiere.AJS_ImplementationStatus t "
            +"LEFT JOIN adempiere.AJS_ImplementationCustom c ON c.AJS_ImplementationStatus_ID=t.AJS_ImplementationStatus_ID "
            +"AND c.AD_Client_ID=? AND c.AD_Org_ID=0 AND c.IsActive='Y' WHERE t.AD_Client_ID=0 AND t.AD_Org_ID=0 "
            +"AND t.IsActive='Y' "+(id>0?"AND t.AJS_ImplementationStatus_ID=? ":"")
            +"ORDER BY t.PriorityNo NULLS LAST,t.SeqNo NULLS LAST,t.Value,t.AJS_ImplementationStatus_ID";
        List<Entry> entries=new ArrayList<>();
        int statusTable=MTable.getTable_ID("AJS_ImplementationStatus");
        int customTable=MTable.getTable_ID(TABLE);
        try (PreparedStatement ps=DB.prepareStatement(sql,trxName))
        {
            // Parameter 1 is always the client; parameter 2 is bound only when the id filter was
            // appended to the SQL.
            ps.setInt(1,client);
            if (id>0) ps.setInt(2,id);
            try (ResultSet rs=ps.executeQuery())
            {
                while (rs.next())
                {
                    // Rows the role cannot read are skipped silently, so list simply omits them
                    // and get reports the module as unavailable.
                    if (!role.isRecordAccess(statusTable,rs.getInt(1),true)) continue;
                    // JDBC returns 0 for a NULL id, so 0 means there was no joined custom row and
                    // only the template record check applies.
                    int customRecord=rs.getInt(18);
                    if (customRecord>0 && !role.isRecordAccess(customTable,customRecord,true)) continue;
                    Entry entry=new Entry();
                    entry.id=rs.getInt(1);
                    entry.value=rs.getString(2);
                    entry.name=rs.getString(3);
                    entry.pendingColor=rs.getString(4);
                    entry.completedColor=rs.getString(5);
                    // getObject is checked first because getInt returns 0 for NULL, which would
                    // hide the difference between no sequence and sequence 0.
                    entry.seqNo=rs.getObject(6)==null?null:rs.getInt(6);
                    entry.priorityNo=rs.getObject(7)==null?null:rs.getInt(7);
                    entry.referenceNo=rs.getString(8);
                    entry.effective=new JSONObject();
                    String[] keys={"Percentage","Description","Comments","Help","Summary","Text","IsComplete","unusedprocess"};
                    // Each template column goes into effective under its FIELDS name, with SQL
                    // NULL kept as JSONObject.NULL so that text() still sees the key.
                    for (int i=0;i<keys.length;i++) entry.effective.put(keys[i],rs.getObject(9+i)==null?JSONObject.NULL:rs.getObject(9+i));
                    entry.delta=rs.getString(17);
                    // The stored delta is validated on every read, so a stored value outside the
                    // allowed keys or ranges makes the whole load fail instead of being shown.
                    JSONObject delta=validate(entry.delta==null?"{}":entry.delta);
                    // Delta values replace template values key by key; for example a template
                    // Percentage of 40 with delta {"Percentage":75} gives effective Percentage 75.
                    for (String key:delta.keySet()) entry.effective.put(key,delta.get(key));
                    entries.add(entry);
                }
            }
        }
        catch (SQLException e)
        {
            throw new AdempiereException("No se pudo leer el ecosistema.",e);
        }
        return entries;
    }

    /**
     * Parses the text and enforces per-key rules: Percentage must be a JSON number from 0 to 100,
     * IsComplete and unusedprocess must be "Y" or "N", and every other key must be a string of at
     * most 255 characters for Description or 2000 for the rest. Returns the parsed object.
     */
    public static JSONObject validate(String delta)
    {
        JSONObject object;
        try { object=new JSONObject(delta); }
        catch (RuntimeException e) { throw new AdempiereException("La customización no es un objeto JSON válido.",e); }
        for (String key:object.keySet())
        {
            if (!FIELDS.contains(key)) throw new AdempiereException("El campo "+key+" pertenece a la plantilla System.");
            Object value=object.get(key);
            if ("Percentage".equals(key))
            {
                if (!(value instanceof Number)) throw new AdempiereException("El porcentaje debe ser numérico.");
                // Going through toString lets integer and decimal JSON numbers compare alike, so
                // 100 and 100.0 both pass while 100.5 fails.
                BigDecimal percentage=new BigDecimal(value.toString());
                if (percentage.signum()<0 || percentage.compareTo(new BigDecimal("100"))>0) throw new AdempiereException("El porcentaje debe estar entre 0 y 100.");
            }
            else if ("IsComplete".equals(key) || "unusedprocess".equals(key))
            {
                if (!"Y".equals(value) && !"N".equals(value)) throw new AdempiereException("Estado inválido: "+key);
            }
            else if (!(value instanceof String) || ((String)value).length()>("Description".equals(key)?255:2000)) throw new AdempiereException("Texto inválido o demasiado largo: "+key);
        }
        return object;
    }

    /**
     * Keeps Percentage and IsComplete consistent: {"Percentage":100} gains IsComplete "Y" and
     * {"Percentage":60} gains "N". {"IsComplete":"Y"} gains Percentage 100, while
     * {"IsComplete":"N"} keeps the base percentage, or 99 when the base is exactly 100, so a
     * reopened module no longer shows as finished.
     */
    public static JSONObject synchronizeProgress(JSONObject delta,BigDecimal basePercentage)
    {
        // Revalidating a copy leaves the caller's object unchanged and rejects keys that would
        // break the pairing rules.
        JSONObject result=validate(delta.toString());
        if (result.has("Percentage"))
        {
            BigDecimal percentage=new BigDecimal(result.get("Percentage").toString());
            result.put("IsComplete", percentage.compareTo(new BigDecimal("100"))==0 ? "Y" : "N");
        }
        else if (result.has("IsComplete"))
        {
            boolean complete="Y".equals(result.getString("IsComplete"));
            BigDecimal percentage=complete ? new BigDecimal("100")
                : (basePercentage.compareTo(new BigDecimal("100"))==0 ? new BigDecimal("99") : basePercentage);
            result.put("Percentage",percentage);
        }
        return result;
    }

    public static final class ConflictException extends AdempiereException
    {
        private static final long serialVersionUID=1L;
        public ConflictException() { super("Otra persona modificó este módulo. Revisa los valores guardados."); }
    }

    /**
     * Combines the caller's requested values with the latest stored delta. A key conflicts only
     * when another save changed it since the caller read it and the caller still asks for a value
     * different from the current effective one. For example, if the caller saw no Comments
     * override, someone else then stored "A" and the caller asks for "B", it conflicts; asking for
     * "A" does not. The result starts from the latest delta and adds only the requested values
     * that differ from effective.
     */
    public static JSONObject mergeDelta(JSONObject requested,String observedDelta,String latestDelta,JSONObject effective)
    {
        JSONObject observed=validate(observedDelta==null?"{}":observedDelta);
        JSONObject latest=validate(latestDelta==null?"{}":latestDelta);
        // The current effective percentage serves as the base, so unchecking IsComplete restores
        // that value, or 99 when it is 100.
        BigDecimal observedPercentage=new BigDecimal(effective.opt("Percentage")==null||effective.isNull("Percentage")?"0":effective.get("Percentage").toString());
        JSONObject normalized=synchronizeProgress(requested,observedPercentage);
        for (String key:normalized.keySet())
            if (!sameValue(observed.opt(key),latest.opt(key)) && !sameValue(normalized.get(key),effective.opt(key)))
                throw new ConflictException();
        // Percentage and IsComplete always arrive together after synchronizeProgress, so both are
        // written when either differs and neither is written when both already match effective.
        boolean percentageChanged=normalized.has("Percentage") && (!sameValue(normalized.get("Percentage"),effective.opt("Percentage"))
            || !sameValue(normalized.get("IsComplete"),effective.opt("IsComplete")));
        for (String key:normalized.keySet())
            if (("Percentage".equals(key)||"IsComplete".equals(key)) ? percentageChanged : !sameValue(normalized.get(key),effective.opt(key)))
                latest.put(key,normalized.get(key));
        return latest;
    }

    /**
     * Treats JSON null as Java null and compares numbers by value, so 75 and 75.00 are equal.
     */
    private static boolean sameValue(Object left,Object right)
    {
        if (left==JSONObject.NULL) left=null;
        if (right==JSONObject.NULL) right=null;
        if (left instanceof Number && right instanceof Number)
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()))==0;
        return Objects.equals(left,right);
    }

    /**
     * Saves the requested delta for template module id and returns the reloaded entry.
     * observedDelta is the delta text the caller loaded earlier and is used for conflict
     * detection. With a null transaction name the method runs itself inside a new transaction it
     * commits or rolls back.
     */
    public static Entry save(Properties ctx,int id,JSONObject delta,String observedDelta,String callerTrx)
    {
        // The recursive call performs the real work under trxName; the row locks taken there last
        // until this commit or rollback, and any failure rolls back the whole save.
        if (callerTrx==null)
        {
            String trxName=Trx.createTrxName("EcosystemCustomization");
            Trx trx=Trx.get(trxName,true);
            try
            {
                Entry entry=save(ctx,id,delta,observedDelta,trxName);
                trx.commit(true);
                return entry;
            }
            catch (SQLException e)
            {
                trx.rollback();
                throw new AdempiereException("No se pudo confirmar la customización.",e);
            }
            catch (RuntimeException e)
            {
                trx.rollback();
                throw e;
            }
            finally
            {
                trx.close();
            }
        }
        // Write access is checked only in the inner call, because the outer branch always
        // delegates with a non-null transaction name.
        MRole role=requireAccess(ctx,true);
        // Client 0 has no customization of its own; edits are stored against a real client.
        if (Env.getAD_Client_ID(ctx)<=0) throw new SecurityException("La customización requiere una compañía.");
        // FOR SHARE keeps the template row from being changed or deleted while this save runs; an
        // inactive or missing row returns no positive id.
        if (DB.getSQLValueEx(callerTrx,"SELECT AJS_ImplementationStatus_ID FROM adempiere.AJS_ImplementationStatus WHERE AJS_ImplementationStatus_ID=? AND AD_Client_ID=0 AND AD_Org_ID=0 AND IsActive='Y' FOR SHARE",id)<=0)
            throw new AdempiereException("El objeto ya no está disponible.");
        int client=Env.getAD_Client_ID(ctx);
        int user=Env.getAD_User_ID(ctx);
        // FOR UPDATE serializes concurrent saves of the same client and module once a custom row
        // exists.
        int existing=DB.getSQLValueEx(callerTrx,"SELECT AJS_ImplementationCustom_ID FROM adempiere.AJS_ImplementationCustom "
            +"WHERE AD_Client_ID=? AND AD_Org_ID=0 AND IsActive='Y' AND AJS_ImplementationStatus_ID=? FOR UPDATE",client,id);
        // This record check asks for write access, unlike the read-only checks in load.
        if (existing>0 && !role.isRecordAccess(MTable.getTable_ID(TABLE),existing,false))
            throw new SecurityException("No tienes permiso para modificar este registro.");
        // Reloading inside the locked transaction gives the freshest delta and effective values
        // for merging.
        Entry current=find(load(ctx,callerTrx,role,id));
        JSONObject merged=mergeDelta(delta,observedDelta,current.delta,current.effective);
        // When merging leaves the stored delta unchanged, nothing is written and the current entry
        // is returned.
        if (merged.similar(validate(current.delta==null?"{}":current.delta))) return current;
        int changed;
        if (current.delta==null)
        {
            // ON CONFLICT reactivates an inactive row for the same client and module with the new
            // delta; a concurrent active insert leaves zero changed rows, which is then reported
            // as a conflict rather than a duplicate-key error.
            changed=DB.executeUpdateEx("INSERT INTO adempiere.AJS_ImplementationCustom (AD_Client_ID,AD_Org_ID,IsActive,"
                + "Created,CreatedBy,Updated,UpdatedBy,AJS_ImplementationStatus_ID,CustomizationJSON) VALUES (?,0,'Y',now(),"
                + "?,now(),?,?,?::jsonb) ON CONFLICT (AD_Client_ID,AJS_ImplementationStatus_ID) DO UPDATE SET IsActive='Y',"
                + "Updated=now(),UpdatedBy=EXCLUDED.UpdatedBy,CustomizationJSON=EXCLUDED.CustomizationJSON "
                + "WHERE AJS_ImplementationCustom.IsActive='N'",
                new Object[]{client,user,user,id,merged.toString()},callerTrx);
        }
        else
        {
            // The CustomizationJSON condition makes the update an optimistic check: if the stored
            // JSON no longer equals the delta just loaded, no row changes.
            changed=DB.executeUpdateEx("UPDATE adempiere.AJS_ImplementationCustom SET CustomizationJSON=?::jsonb,Updated=now(),"
                + "UpdatedBy=? WHERE AD_Client_ID=? AND AD_Org_ID=0 AND AJS_ImplementationStatus_ID=? AND IsActive='Y' "
                + "AND CustomizationJSON=?::jsonb",new Object[]{merged.toString(),user,client,id,current.delta},callerTrx);
        }
        // Both the insert and the update change exactly one row on success, so any other count
        // means another save got in between.
        if (changed!=1) throw new ConflictException();
        return find(load(ctx,callerTrx,role,id));
    }

    /**
     * Throws SecurityException unless the session names a client, role and user, the user holds
     * that active role, and the role reaches the forms, client, organization 0, both tables and
     * every needed column. When write is true it also requires the customization form and write
     * access to the custom table and its JSON column.
     */
    public static MRole requireAccess(Properties ctx,boolean write)
    {
        if (ctx==null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_User_ID"))
            throw new SecurityException("Falta la identidad de la sesión.");
        int client=Env.getAD_Client_ID(ctx);
        int role=Env.getAD_Role_ID(ctx);
        int user=Env.getAD_User_ID(ctx);
        // The count must be exactly one: the user, the assignment and the role must all be active,
        // and the role must belong to System or the session client.
        if (client<0 || DB.getSQLValueEx(null,"SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
            + "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
            + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
            + "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND u.IsActive='Y' "
            + "AND r.IsActive='Y' AND r.AD_Client_ID IN (0,?)",user,role,client)!=1)
            throw new SecurityException("La sesión no tiene un rol activo asignado.");
        MRole access=MRole.get(ctx,role);
        int businessForm=DB.getSQLValueEx(null,"SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'","org.telnolia.apps.form.WAJBlockHistoryMap");
        int form=DB.getSQLValueEx(null,"SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'",FORM);
        // A null result, including when the form is not registered, denies all access; the
        // customization form matters only for writes.
        Boolean businessAccess=businessForm>0 ? access.getFormAccess(businessForm) : null;
        Boolean editor=form>0 ? access.getFormAccess(form) : null;
        if (businessAccess==null || (write && !Boolean.TRUE.equals(editor))
            || !access.isClientAccess(client,write) || !access.isOrgAccess(0,write))
            throw new SecurityException("No tienes acceso al ecosistema o a su customización.");
        int systemTable=MTable.getTable_ID("AJS_ImplementationStatus");
        int customTable=MTable.getTable_ID(TABLE);
        // The second argument is the read-only flag, so the template table is always checked for
        // reading and the custom table is checked for writing only when write is true.
        if (!access.isTableAccess(systemTable,true) || !access.isTableAccess(customTable,!write))
            throw new SecurityException("No tienes acceso a las tablas del ecosistema.");
        String[] visibleFields={"Value","Name","AJS_PendingColor","AJS_CompletedColor","SeqNo","PriorityNo","ReferenceNo",
            "Percentage","Description","Comments","Help","Summary","Text","IsComplete","unusedprocess"};
        requireColumns(access,systemTable,customTable,visibleFields,write);
        return access;
    }

    /**
     * Each required column is keyed as table id plus lower-case name, for example
     * "1000:percentage". Keys are removed as their dictionary rows are found and each is checked
     * for column access. Any key left over means the dictionary lacks that column, which is also
     * denied.
     */
    private static void requireColumns(MRole role,int systemTable,int customTable,String[] visibleFields,boolean writeCustom)
    {
        Set<String> required=new HashSet<>();
        for (String field:visibleFields) required.add(systemTable+":"+field.toLowerCase(java.util.Locale.ROOT));
        required.add(customTable+":customizationjson");
        try (PreparedStatement ps=DB.prepareStatement("SELECT AD_Table_ID,AD_Column_ID,ColumnName FROM adempiere.AD_Column "
            + "WHERE AD_Table_ID IN (?,?) AND IsActive='Y'",null))
        {
            ps.setInt(1,systemTable);
            ps.setInt(2,customTable);
            try (ResultSet rs=ps.executeQuery())
            {
                while (rs.next())
                {
                    int table=rs.getInt(1);
                    String name=rs.getString(3);
                    // Columns outside the required set are ignored, and remove also prevents
                    // checking the same column twice.
                    if (!required.remove(table+":"+name.toLowerCase(java.util.Locale.ROOT))) continue;
                    // System template columns are only ever read; the custom column needs write access when saving
                    boolean readOnly=table==systemTable || !writeCustom;
                    if (!role.isColumnAccess(table,rs.getInt(2),readOnly))
                        throw new SecurityException("No tienes acceso al campo "+name+".");
                }
            }
        }
        catch (SQLException e)
        {
            throw new AdempiereException("No se pudieron comprobar los permisos del ecosistema.",e);
        }
        if (!required.isEmpty()) throw new SecurityException("Faltan campos requeridos del diccionario del ecosistema.");
    }
}
