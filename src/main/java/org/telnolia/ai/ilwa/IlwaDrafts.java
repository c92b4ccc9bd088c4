/*
 * Stores per-user Ilwa drafts of dashboard and report definitions in a client-scoped table, with
 * create, update, list, load and soft-delete operations. Each public mutating method opens its own
 * transaction, delegates to a package-level overload that takes the transaction name, commits on
 * success and rolls back on any exception. Mutations first lock the client's ad_client row, which
 * makes draft changes for one client run one after another, so the duplicate check and the
 * capacity count cannot race an insert. Writes use optimistic concurrency: callers pass the
 * revision they read, and a stale revision aborts the change. List and load only return active
 * rows of the current client created by the current user.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.compiere.model.MClientCustomization;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

public final class IlwaDrafts {
    public static final String DASHBOARD = "DASHBOARD";
    public static final String REPORT = "REPORT";
    /**
     * Schema-qualified table name concatenated into every draft SQL statement.
     */
    private static final String TABLE = "adempiere.AJ_IlwaDraft";
    /**
     * Class name used to look up the AD_Form whose access a non-system role needs to mutate
     * dashboard drafts.
     */
    private static final String ABI_FORM_CLASS = "org.telnolia.apps.form.dashboard.WABIDashboardDesigner";

    private IlwaDrafts() {}

    /**
     * Immutable snapshot of one draft row. The constructor reads columns by position, so every
     * SELECT feeding it must list id, client, creator, target, revision, type, base version and
     * definition JSON in that order.
     */
    public static final class Draft {
        public final int id;
        public final int clientId;
        public final int creatorId;
        public final int targetId;
        public final int revision;
        public final String type;
        public final String baseVersion;
        public final String definitionJson;
        Draft(final ResultSet r) throws Exception {
            // The target arrives already coalesced, so a NULL target reads as 0.
            id = r.getInt(1); clientId = r.getInt(2); creatorId = r.getInt(3); targetId = r.getInt(4); revision = r.getInt(5);
            type = r.getString(6); baseVersion = r.getString(7); definitionJson = r.getString(8);
        }
    }

    /**
     * Non-Adempiere exceptions, including the SecurityException thrown by permission checks, are
     * wrapped with a generic message that keeps the original as cause. AdempiereException is
     * rethrown unchanged after rollback.
     */
    public static Draft create(final Properties ctx, final String type, final int targetId, final String baseVersion, final String json) {
        final String trx = Trx.createTrxName("IlwaDraftCreate"); final Trx transaction = Trx.get(trx, true);
        try { final Draft out = create(ctx, type, targetId, baseVersion, json, trx); transaction.commit(true); return out; }
        catch (final Exception ex) { transaction.rollback(); throw ex instanceof AdempiereException ? (AdempiereException) ex
            : new AdempiereException("No se pudo crear el borrador Ilwa.", ex); }
        finally { transaction.close(); }
    }

    /**
     * Same transaction handling as create. The returned draft carries the incremented revision,
     * e.g. expected revision 3 yields a draft at revision 4.
     */
    public static Draft update(final Properties ctx, final int draftId, final int expectedRevision, final String baseVersion, final String json) {
        final String trx = Trx.createTrxName("IlwaDraftUpdate"); final Trx transaction = Trx.get(trx, true);
        try { final Draft out = update(ctx, draftId, expectedRevision, baseVersion, json, trx); transaction.commit(true); return out; }
        catch (final Exception ex) { transaction.rollback(); throw ex instanceof AdempiereException ? (AdempiereException) ex
            : new AdempiereException("No se pudo actualizar el borrador Ilwa.", ex); }
        finally { transaction.close(); }
    }

    /**
     * Row locks taken here by lockClient and findOne last until the caller's transaction ends.
     */
    static Draft create(final Properties ctx, final String type, final int targetId, final String baseVersion, final String json, final String trx) {
        requireMutation(ctx, type, targetId, trx); validateJson(json);
        final int clientId = client(ctx); final int userId = Env.getAD_User_ID(ctx); lockClient(trx, clientId);
        // A positive target may have only one active draft of this type per client, whoever
        // created it. Target 0 skips the check, so untargeted drafts are limited only by capacity.
        if (targetId > 0 && findOne(ctx, type, targetId, userId, trx) != null) throw new AdempiereException("Ya existe un borrador para este dashboard.");
        requireCapacity(trx, clientId, type);
        // The id is drawn from the sequence first so that the row can be reloaded by id within the
        // same, still uncommitted transaction.
        final int id = DB.getSQLValueEx(trx, "SELECT nextval('adempiere.aj_ilwadraft_seq')");
        // Target 0 is stored as NULL, revision starts at 1, organization is 0, and the JSON text
        // is cast to jsonb.
        final String sql = "INSERT INTO " + TABLE + "(aj_ilwadraft_id,ad_client_id,ad_org_id,createdby,updatedby,drafttype,target_id,revision,baseversion,definitionjson) VALUES(?,?,0,?,?,?,NULLIF(?,0),1,?,?::jsonb)";
        DB.executeUpdateEx(sql, new Object[] { id, clientId, userId, userId, type, targetId, baseVersion, json }, trx);
        return load(ctx, id, trx);
    }

    static Draft update(final Properties ctx, final int id, final int expected, final String baseVersion, final String json, final String trx) {
        // The draft is loaded before the permission check so that its stored type and target, not
        // caller input, are checked. Load already fails for another user's, another client's or a
        // discarded draft.
        validateJson(json); final int clientId = client(ctx); lockClient(trx, clientId); final Draft before = load(ctx, id, trx);
        requireMutation(ctx, before.type, before.targetId, trx);
        if (before.revision != expected) throw new AdempiereException("El borrador cambió; vuelva a cargarlo.");
        // The base version is fixed at creation: it must match exactly, with two nulls counting as
        // equal.
        if (!same(before.baseVersion, baseVersion)) throw new AdempiereException("La versión base del borrador no puede cambiar.");
        // The revision and owner are repeated in the WHERE clause so the increment only touches
        // the row that was read. Any row count other than 1 means it changed or is gone.
        final String sql = "UPDATE " + TABLE + " SET definitionjson=?::jsonb,revision=revision+1,updated=now(),updatedby=? WHERE aj_ilwadraft_id=? AND ad_client_id=? AND createdby=? AND revision=? AND isactive='Y'";
        final int rows = DB.executeUpdateEx(sql, new Object[] { json, Env.getAD_User_ID(ctx), id, clientId, Env.getAD_User_ID(ctx), expected }, trx);
        if (rows != 1) throw new AdempiereException("El borrador cambió; vuelva a cargarlo.");
        return load(ctx, id, trx);
    }

    public static List<Draft> list(final Properties ctx, final String type) { return list(ctx, type, null); }
    static List<Draft> list(final Properties ctx, final String type, final String trx) {
        requireIdentity(ctx); requireType(type); final List<Draft> out = new ArrayList<Draft>();
        // Newest updated first, ties broken by the higher id. No matching rows yields an empty
        // list.
        final String sql = "SELECT aj_ilwadraft_id,ad_client_id,createdby,COALESCE(target_id,0),revision,drafttype,baseversion,definitionjson::text FROM " + TABLE + " WHERE ad_client_id=? AND createdby=? AND drafttype=? AND isactive='Y' ORDER BY updated DESC,aj_ilwadraft_id DESC";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, client(ctx)); ps.setInt(2, Env.getAD_User_ID(ctx)); ps.setString(3, type);
            try (ResultSet r = ps.executeQuery()) { while (r.next()) out.add(new Draft(r)); }
        } catch (final Exception ex) { throw new AdempiereException("No se pudieron listar los borradores Ilwa.", ex); }
        return out;
    }

    public static Draft load(final Properties ctx, final int id) { return load(ctx, id, null); }
    /**
     * Any miss, whether a wrong id, another user's or client's draft, or a discarded one, ends in
     * the same not-available error.
     */
    static Draft load(final Properties ctx, final int id, final String trx) {
        requireIdentity(ctx); final int clientId = client(ctx); final int userId = Env.getAD_User_ID(ctx);
        final String sql = "SELECT aj_ilwadraft_id,ad_client_id,createdby,COALESCE(target_id,0),revision,drafttype,baseversion,definitionjson::text FROM " + TABLE + " WHERE aj_ilwadraft_id=? AND ad_client_id=? AND createdby=? AND isactive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, id); ps.setInt(2, clientId); ps.setInt(3, userId);
            try (ResultSet r = ps.executeQuery()) { if (r.next()) return new Draft(r); }
        } catch (final Exception ex) { throw new AdempiereException("No se pudo cargar el borrador Ilwa.", ex); }
        throw new AdempiereException("Borrador Ilwa no disponible.");
    }

    public static void discard(final Properties ctx, final int id, final int revision) {
        final String trx = Trx.createTrxName("IlwaDraftDiscard"); final Trx transaction = Trx.get(trx, true);
        try { discard(ctx, id, revision, trx); transaction.commit(true); } catch (final Exception ex) { transaction.rollback(); throw ex instanceof AdempiereException ? (AdempiereException) ex
            : new AdempiereException("No se pudo descartar el borrador Ilwa.", ex); } finally { transaction.close(); }
    }

    /**
     * Soft-deletes by setting isactive to N, guarded by revision like update. The revision itself
     * is not incremented.
     */
    static void discard(final Properties ctx, final int id, final int revision, final String trx) {
        final int clientId = client(ctx); lockClient(trx, clientId); final Draft draft = load(ctx, id, trx);
        // Target 0 is passed, so identity, fill capability, type and, for dashboards, form access
        // are checked, but not the stored target.
        requireMutation(ctx, draft.type, 0, trx);
        final String sql = "UPDATE " + TABLE + " SET isactive='N',updated=now(),updatedby=? WHERE aj_ilwadraft_id=? AND ad_client_id=? AND createdby=? AND revision=? AND isactive='Y'";
        final int rows = DB.executeUpdateEx(sql, new Object[] { Env.getAD_User_ID(ctx), id, clientId, Env.getAD_User_ID(ctx), revision }, trx);
        if (rows != 1) throw new AdempiereException("El borrador cambió o ya fue descartado.");
    }

    private static Draft findOne(final Properties ctx, final String type, final int target, final int user, final String trx) {
        // IS NOT DISTINCT FROM NULLIF(?,0) matches a NULL target when 0 is passed. For a positive
        // target, the fifth parameter makes the creator filter true for any user. FOR UPDATE locks
        // the matched row.
        final String sql = "SELECT aj_ilwadraft_id,ad_client_id,createdby,COALESCE(target_id,0),revision,drafttype,baseversion,definitionjson::text FROM " + TABLE + " WHERE ad_client_id=? AND drafttype=? AND target_id IS NOT DISTINCT FROM NULLIF(?,0) AND isactive='Y' AND (createdby=? OR ?>0) FOR UPDATE";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, client(ctx)); ps.setString(2, type); ps.setInt(3, target); ps.setInt(4, user); ps.setInt(5, target);
            try (ResultSet r = ps.executeQuery()) { return r.next() ? new Draft(r) : null; }
        } catch (final Exception ex) { throw new AdempiereException("No se pudo leer el borrador Ilwa.", ex); }
    }

    private static void requireCapacity(final String trx, final int clientId, final String type) {
        // Any type other than DASHBOARD uses the report limit. Callers have already passed
        // requireType, so type is one of the two constants.
        final MClientCustomization.Limit limit = DASHBOARD.equals(type) ? MClientCustomization.Limit.MAX_DASHBOARD_DRAFTS : MClientCustomization.Limit.MAX_REPORT_DRAFTS;
        final int max = MClientCustomization.requireLimit(trx, clientId, limit);
        // Counts active drafts of every user in the client. For example, a limit of 5 with 5
        // active drafts rejects a sixth. Discarded drafts free capacity.
        final int active = DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM " + TABLE + " WHERE ad_client_id=? AND drafttype=? AND isactive='Y'", Integer.valueOf(clientId), type);
        if (active >= max) throw new AdempiereException("Se alcanzó el máximo de borradores " + type + " permitido para la compañía.");
    }

    /**
     * Locks the client row for the rest of the transaction. If the client row is missing, its id
     * is not returned and the call is rejected.
     */
    private static void lockClient(final String trx, final int clientId) {
        final int locked = DB.getSQLValueEx(trx, "SELECT ad_client_id FROM adempiere.ad_client WHERE ad_client_id=? FOR UPDATE", Integer.valueOf(clientId));
        if (locked != clientId) throw new AdempiereException("La compañía ya no está disponible.");
    }

    private static MRole requireIdentity(final Properties ctx) { return IlwaSecurity.requireRole(ctx); }

    private static void requireMutation(final Properties ctx, final String type, final int target, final String trx) {
        // Negative targets are rejected. A target of 0 means no target and skips the ownership
        // lookups below.
        if (target < 0) throw new AdempiereException("Destino de borrador inválido.");
        final MRole role = requireIdentity(ctx);
        if (!AssistantCapabilities.ilwaFill(ctx)) throw new SecurityException("Ilwa no tiene permiso de llenado.");
        requireType(type);
        if (REPORT.equals(type)) {
            // A report target must be an active report created by the current user in the current
            // client. Report drafts return here, without the dashboard form check.
            if (target > 0 && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.AJ_IlwaReport WHERE AJ_IlwaReport_ID=? AND AD_Client_ID=? AND CreatedBy=? AND IsActive='Y'",
                Integer.valueOf(target), Integer.valueOf(client(ctx)), Integer.valueOf(Env.getAD_User_ID(ctx))) != 1) throw new SecurityException("El reporte no pertenece a su usuario o compañía.");
            return;
        }
        final int clientId = client(ctx);
        // A dashboard target only has to be active in the current client, whoever created it.
        if (target > 0 && DB.getSQLValueEx(trx, "SELECT COUNT(*) FROM adempiere.abi_dashboard WHERE abi_dashboard_id=? AND ad_client_id=? AND isactive='Y'",
            Integer.valueOf(target), Integer.valueOf(clientId)) != 1) throw new SecurityException("El dashboard no pertenece a la compañía actual.");
        // The lowest active form id with the designer class name is used. If none exists, form is
        // 0, access is false and only system-level roles pass.
        final int form = DB.getSQLValueEx(trx, "SELECT ad_form_id FROM adempiere.ad_form WHERE classname=? AND isactive='Y' ORDER BY ad_form_id FETCH FIRST 1 ROW ONLY", ABI_FORM_CLASS);
        // System-level roles may design dashboards without explicit form access
        final boolean system = "S  ".equals(role.getUserLevel());
        final Boolean access = form > 0 ? role.getFormAccess(form) : Boolean.FALSE;
        if (!system && !Boolean.TRUE.equals(access)) throw new SecurityException("El rol no puede diseñar dashboards ABI.");
    }

    private static void requireType(final String type) { if (!DASHBOARD.equals(type) && !REPORT.equals(type)) throw new AdempiereException("Tipo de borrador inválido."); }

    private static void validateJson(final String json) {
        // Size is counted in UTF-8 bytes, 1048576 being 1 MiB. A null definition gets the same
        // message.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 1048576) throw new AdempiereException("DefinitionJSON supera 1 MiB.");
        // Input that is not a JSON object, such as an array, fails construction. schemaVersion
        // must be present and equal to 1. The AdempiereException catch keeps the schema message
        // from being rewrapped as invalid JSON.
        try { final JSONObject object = new JSONObject(json); if (!object.has("schemaVersion") || object.optInt("schemaVersion", 0) != 1) throw new AdempiereException("DefinitionJSON requiere schemaVersion 1."); }
        catch (final AdempiereException ex) { throw ex; }
        catch (final Exception ex) { throw new AdempiereException("DefinitionJSON debe ser un objeto JSON válido.", ex); }
    }

    private static int client(final Properties ctx) {
        // Requires a client id above 0, so the System client is rejected. Also requires a positive
        // user id and a role entry in the context.
        if (ctx == null || Env.getAD_Client_ID(ctx) <= 0 || Env.getAD_User_ID(ctx) <= 0 || !ctx.containsKey("#AD_Role_ID"))
            throw new SecurityException("Contexto Ilwa no autenticado o sin compañía.");
        return Env.getAD_Client_ID(ctx);
    }

    private static boolean same(final String first, final String second) { return first == null ? second == null : first.equals(second); }
}
