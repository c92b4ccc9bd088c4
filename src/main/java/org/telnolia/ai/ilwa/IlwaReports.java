/*
 * Manages a client's saved reports: listing the ones the user can see, opening an edit draft,
 * publishing a draft as a new or revised report, running or previewing a report, deactivating it,
 * and changing which roles it is shared with. Every read goes through load, which filters by
 * client and active flag, and by either creator alone or creator-or-granted-role. Every write runs
 * inside transaction, takes a row lock on the client through lock, and checks the caller's
 * expected Revision in its UPDATE, so a stale caller gets an exception instead of overwriting
 * newer data. Publishing the same draft revision twice returns the first result, which receipt
 * finds.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Ilwa saved-report control plane with draft-only proposal publication. */
public final class IlwaReports {

    /**
     * Not instantiable; all behaviour is static.
     */
    private IlwaReports() {
    }

    /**
     * Catalog and publish result; revision is the concurrency token callers must send back to
     * execute, view, share, deactivate or roleOptions.
     */
    public static final class Report {
        public final int id;
        public final int revision;
        public final String name;

        private Report(int id, int revision, String name) {
            this.id = id;
            this.revision = revision;
            this.name = name;
        }
    }

    /**
     * Returns at most 200 reports per call, and offset is a row offset rather than a page number.
     * A report is visible when the current user created it or the current role id is an element of
     * its AccessRoles JSON array.
     */
    public static java.util.List<Report> list(Properties ctx, int offset) {
        requireRead(ctx);
        if (offset < 0 || offset > 1_000_000) {
            throw new AdempiereException("Página de catálogo inválida.");
        }
        // Sorting by Name and then by id keeps the order stable, so consecutive offsets neither
        // repeat nor skip reports that share a name; the ::int cast makes the built array hold a
        // number, so @> matches the numeric role ids stored by roles.
        String sql = "SELECT AJ_IlwaReport_ID,Revision,Name FROM adempiere.AJ_IlwaReport "
                + "WHERE AD_Client_ID=? AND IsActive='Y' AND " + "(CreatedBy=? OR AccessRoles @> jsonb_build_array(?::int)) "
                + "ORDER BY Name,AJ_IlwaReport_ID LIMIT 200 OFFSET ?";
        java.util.List<Report> out = new java.util.ArrayList<>();
        try (PreparedStatement st = DB.prepareStatement(sql, null)) {
            st.setInt(1, Env.getAD_Client_ID(ctx));
            st.setInt(2, Env.getAD_User_ID(ctx));
            st.setInt(3, Env.getAD_Role_ID(ctx));
            st.setInt(4, offset);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    out.add(new Report(rs.getInt(1), rs.getInt(2), rs.getString(3)));
                }
            }
            return out;
        } catch (Exception ex) {
            throw new AdempiereException("No se pudo cargar el catálogo de reportes Ilwa.", ex);
        }
    }

    /**
     * Only the creator may start editing, because load is called with owner=true. The report's
     * current revision goes into the draft as its base version as a string; publish compares it
     * later to detect edits made in between. The draft gets the merged definition, including name
     * and sql.
     */
    public static IlwaDrafts.Draft beginEdit(Properties ctx, int reportId) {
        requireDesign(ctx, false);
        Stored report = load(ctx, reportId, true, null);
        return IlwaDrafts.create(ctx, "REPORT", reportId, Integer.toString(report.revision),
                report.definition.toString());
    }

    public static Report publish(Properties ctx, int draftId, int expectedRevision, java.util.List<Integer> roles) {
        requireDesign(ctx, true);
        // Checked with no transaction first so a retried call returns the earlier result quickly;
        // validation also runs here, before any lock is taken.
        Report previous = receipt(ctx, draftId, expectedRevision, null);
        if (previous != null) {
            return previous;
        }
        IlwaDrafts.Draft draft = IlwaDrafts.load(ctx, draftId);
        validateDraft(ctx, draft, expectedRevision);
        // The inner overload repeats the receipt and revision checks under the lock, because
        // another publish may have finished between these checks and the lock.
        return transaction("IlwaReportPublish", trx -> publish(ctx, draftId, expectedRevision, roles, trx));
    }

    /**
     * Needs a non-null transaction name; lock throws IllegalArgumentException otherwise. Also
     * callable directly from the package when a caller already owns the transaction.
     */
    static Report publish(Properties ctx, int draftId, int expectedRevision, java.util.List<Integer> roles, String trx) {
        requireDesign(ctx, true);
        lock(ctx, trx);
        Report previous = receipt(ctx, draftId, expectedRevision, trx);
        if (previous != null) {
            return previous;
        }
        IlwaDrafts.Draft draft = IlwaDrafts.load(ctx, draftId, trx);
        // Re-checked inside the lock; the draft's revision must still equal what the user
        // reviewed.
        if (!"REPORT".equals(draft.type) || draft.revision != expectedRevision) {
            throw new AdempiereException("El borrador cambió; vuelva a revisar la propuesta.");
        }
        JSONObject definition = new JSONObject(draft.definitionJson);
        String sql = definition.getString("sql");
        String name = definition.getString("name").trim();
        // The SQL is stored in its own SQLText column, so it is removed from the JSON copy; load
        // puts it back when reading.
        definition.remove("sql");
        // A null roles list gives an empty array: a new report then starts with no shared roles,
        // while an update passes null so COALESCE keeps the existing AccessRoles.
        JSONArray granted = roles(ctx, roles, trx);
        int reportId = draft.targetId;
        int revision = 1;
        int clientId = Env.getAD_Client_ID(ctx);
        int userId = Env.getAD_User_ID(ctx);
        // A draft with target id 0 was not opened from an existing report, so a new row is
        // created.
        if (reportId == 0) {
            // The quota is checked before a sequence value is taken, so a client at its limit does
            // not use up an id.
            org.compiere.print.ReportQuotaPolicy.requireRoom(trx, clientId);
            reportId = DB.getSQLValueEx(trx, "SELECT nextval('adempiere.aj_ilwareport_seq')");
            DB.executeUpdateEx(
                    "INSERT INTO adempiere.AJ_IlwaReport (AJ_IlwaReport_ID,AD_Client_ID,CreatedBy,UpdatedBy,Name,"
                            + "SQLText,DefinitionJSON,AccessRoles) VALUES(?,?,?,?,?,?,?::jsonb,?::jsonb)",
                    new Object[] { reportId, clientId, userId, userId, name, sql, definition.toString(),
                            granted.toString() },
                    trx);
        } else {
            Stored old = load(ctx, reportId, true, trx);
            // Rejects a draft whose base is outdated; for example, editing started at revision 3
            // and a share raised the report to 4, so "3" differs from "4" and publishing fails.
            if (!Integer.toString(old.revision).equals(draft.baseVersion)) {
                throw new AdempiereException("El reporte publicado cambió; vuelva a iniciar su edición.");
            }
            // Mirrors Revision=Revision+1 in the UPDATE, so the returned Report carries the stored
            // revision.
            revision = old.revision + 1;
            // The Revision and CreatedBy guards repeat the load checks at write time; any mismatch
            // leaves zero updated rows.
            int updated = DB.executeUpdateEx(
                    "UPDATE adempiere.AJ_IlwaReport SET Name=?,SQLText=?,DefinitionJSON=?::jsonb,"
                            + "AccessRoles=COALESCE(?::jsonb,AccessRoles),Revision=Revision+1,"
                            + "Updated=now(),UpdatedBy=? WHERE AJ_IlwaReport_ID=? AND AD_Client_ID=? AND "
                            + "Revision=? AND CreatedBy=? AND IsActive='Y'",
                    new Object[] { name, sql, definition.toString(), roles == null ? null : granted.toString(),
                            userId, reportId, clientId, old.revision, userId },
                    trx);
            if (updated != 1) {
                throw new AdempiereException("El reporte publicado cambió.");
            }
        }
        // Deactivating the draft and recording Published_ID and PublishedRevision is what receipt
        // looks for on a later retry, so this step and the report write commit together or not at
        // all.
        int updated = DB.executeUpdateEx(
                "UPDATE adempiere.AJ_IlwaDraft SET IsActive='N',Published_ID=?,PublishedRevision=?," +
                        "Updated=now(),UpdatedBy=? WHERE AJ_IlwaDraft_ID=? " +
                        "AND AD_Client_ID=? AND CreatedBy=? AND Revision=? AND IsActive='Y'",
                new Object[] { reportId, revision, userId, draftId, clientId, userId, expectedRevision }, trx);
        if (updated != 1) {
            throw new AdempiereException("El borrador cambió durante la publicación.");
        }
        return new Report(reportId, revision, name);
    }

    /**
     * Any user who can see the report may run it, but only at the revision they last listed; rows
     * and offset go straight to the query page.
     */
    public static IlwaSqlQuery.Page execute(Properties ctx, int id, int expectedRevision,
            java.util.Map<String, Object> values, int offset, int rows) {
        requireRead(ctx);
        Stored report = load(ctx, id, false, null);
        if (report.revision != expectedRevision) {
            throw new AdempiereException("El reporte cambió; actualice el catálogo antes de ejecutarlo.");
        }
        return IlwaSqlQuery.reportPage(ctx, report.definition.getString("sql"),
                IlwaReportParameters.values(report.definition, values, false), offset, rows, false,
                IlwaReportPreview.totalKeys(report.definition));
    }

    /**
     * Runs with no transaction name.
     */
    public static IlwaReportPreview.Preview view(Properties ctx, int id, int expectedRevision,
            java.util.Map<String, Object> values, int offset, boolean allRows) {
        return view(ctx, id, expectedRevision, values, offset, allRows, null);
    }

    static IlwaReportPreview.Preview view(Properties ctx, int id, int expectedRevision,
            java.util.Map<String, Object> values, int offset, boolean allRows, String trx) {
        requireRead(ctx);
        Stored report = load(ctx, id, false, trx);
        if (report.revision != expectedRevision) {
            throw new AdempiereException("El reporte cambió; actualice el catálogo antes de ejecutarlo.");
        }
        // Page size is fixed at 200 here; allRows asks for every row instead, for export.
        IlwaSqlQuery.Page page = IlwaSqlQuery.reportPage(ctx, report.definition.getString("sql"),
                IlwaReportParameters.values(report.definition, values, false), offset, 200, allRows,
                IlwaReportPreview.totalKeys(report.definition));
        // Page number by integer division: offset 400 gives 400/200+1 = 3, and offset 450 also
        // gives page 3.
        String suffix = allRows ? " — Exportación completa" : " — Página " + ((offset / 200) + 1) + " (hasta 200 resultados)";
        return IlwaReportPreview.fromPage(ctx, 0, expectedRevision, report.definition, page, suffix);
    }

    /**
     * Soft delete, limited to the creator. Raising Revision makes every cached revision stale, so
     * later execute, view or share calls with the old value fail.
     */
    public static void deactivate(Properties ctx, int id, int expectedRevision) {
        requireDesign(ctx, true);
        transaction("IlwaReportDeactivate", trx -> {
            lock(ctx, trx);
            int updated = DB.executeUpdateEx(
                    "UPDATE adempiere.AJ_IlwaReport SET IsActive='N',Revision=Revision+1," +
                            "Updated=now(),UpdatedBy=? WHERE AJ_IlwaReport_ID=? AND AD_Client_ID=? AND " +
                            "CreatedBy=? AND Revision=? AND IsActive='Y'",
                    new Object[] { Env.getAD_User_ID(ctx), id, Env.getAD_Client_ID(ctx),
                            Env.getAD_User_ID(ctx), expectedRevision },
                    trx);
            if (updated != 1) {
                throw new AdempiereException("El reporte cambió o no puede desactivarlo.");
            }
            // Work must return a value; this path has none.
            return null;
        });
    }

    /**
     * Returns the report's parameter fields for building a filter form, only at the caller's
     * revision.
     */
    public static java.util.List<IlwaReportParameters.Field> filters(Properties ctx, int id, int revision) {
        requireRead(ctx);
        Stored report = load(ctx, id, false, null);
        if (report.revision != revision) {
            throw new AdempiereException("El reporte cambió; actualiza el catálogo.");
        }
        return IlwaReportParameters.fields(report.definition);
    }

    /**
     * One role row for the sharing screen; granted tells whether the role id is already in the
     * report's AccessRoles.
     */
    public static final class RoleOption {
        public final int id;
        public final String name;
        public final boolean granted;

        private RoleOption(int id, String name, boolean granted) {
            this.id = id;
            this.name = name;
            this.granted = granted;
        }
    }

    /**
     * Owner-only, 20 roles per page, matching the filter as a case-insensitive substring of the
     * role name. A null filter becomes an empty string, which POSITION finds at 1 in every name,
     * so all active roles of the client are listed.
     */
    public static java.util.List<RoleOption> roleOptions(Properties ctx, int id, int revision,
            String filter, int offset) {
        requireDesign(ctx, true);
        Stored report = load(ctx, id, true, null);
        if (report.revision != revision || offset < 0 || offset > 1_000_000) {
            throw new AdempiereException("Selección de reporte obsoleta.");
        }
        java.util.List<RoleOption> result = new java.util.ArrayList<>();
        // Joining the report on the same client also returns no rows when the report belongs to a
        // different client.
        String sql = "SELECT r.AD_Role_ID,r.Name,p.AccessRoles @> jsonb_build_array(r.AD_Role_ID) "
                + "FROM adempiere.AD_Role r JOIN adempiere.AJ_IlwaReport p ON p.AJ_IlwaReport_ID=? "
                + "AND p.AD_Client_ID=r.AD_Client_ID WHERE r.AD_Client_ID=? AND r.IsActive='Y' "
                + "AND POSITION(lower(?) IN lower(r.Name))>0 ORDER BY r.Name,r.AD_Role_ID LIMIT 20 OFFSET ?";
        try (PreparedStatement st = DB.prepareStatement(sql, null)) {
            st.setInt(1, id);
            st.setInt(2, Env.getAD_Client_ID(ctx));
            st.setString(3, filter == null ? "" : filter);
            st.setInt(4, offset);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    result.add(new RoleOption(rs.getInt(1), rs.getString(2), rs.getBoolean(3)));
                }
            }
        } catch (Exception ex) {
            throw new AdempiereException("No fue posible listar los roles del reporte.", ex);
        }
        return result;
    }

    /**
     * Runs the change in its own transaction; an exception rolls back every part of it.
     */
    public static void share(Properties ctx, int id, int expectedRevision,
            java.util.Map<Integer, Boolean> desired) {
        transaction("IlwaReportShare", trx -> {
            share(ctx, id, expectedRevision, desired, trx);
            return null;
        });
    }

    /**
     * desired maps a role id to true (grant) or false (revoke) and must hold 1 to 1000 entries.
     * Only the creator may change sharing, and each change raises Revision.
     */
    static void share(Properties ctx, int id, int expectedRevision,
            java.util.Map<Integer, Boolean> desired, String trx) {
        requireDesign(ctx, true);
        if (desired == null || desired.isEmpty() || desired.size() > 1_000) {
            throw new AdempiereException("Selecciona cambios de permisos.");
        }
        lock(ctx, trx);
        Stored report = load(ctx, id, true, trx);
        if (report.revision != expectedRevision) {
            throw new AdempiereException("El reporte cambió; actualiza antes de compartir.");
        }
        // Reads the current list after the lock, so concurrent shares for the client cannot lose
        // each other's changes.
        JSONArray current = new JSONArray(DB.getSQLValueStringEx(trx,
                "SELECT AccessRoles::text FROM adempiere.AJ_IlwaReport WHERE AJ_IlwaReport_ID=?", id));
        // An insertion-ordered set keeps existing roles in place, adds new grants at the end and
        // drops duplicates; for example, [5,7] with {7:false, 9:true} becomes [5,9].
        java.util.LinkedHashSet<Integer> roles = new java.util.LinkedHashSet<>();
        for (int i = 0; i < current.length(); i++) {
            roles.add(current.getInt(i));
        }
        java.util.List<Integer> ids = new java.util.ArrayList<>(desired.keySet());
        // Checks every key, revoked ones included, against active roles of the client before
        // anything changes; a null or foreign id throws SecurityException. Only the check matters,
        // so the returned array is ignored.
        roles(ctx, ids, trx);
        for (java.util.Map.Entry<Integer, Boolean> item : desired.entrySet()) {
            if (item.getValue() == null) {
                throw new AdempiereException("Permiso inválido.");
            }
            if (item.getValue()) {
                roles.add(item.getKey());
            } else {
                roles.remove(item.getKey());
            }
        }
        JSONArray next = new JSONArray();
        for (int role : roles) {
            next.put(role);
        }
        // The Revision guard fails the update if the row changed after load, even though the
        // client lock is held.
        int updated = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaReport SET AccessRoles=?::jsonb," +
                "Revision=Revision+1,Updated=now(),UpdatedBy=? WHERE AJ_IlwaReport_ID=? " +
                "AND AD_Client_ID=? AND CreatedBy=? AND Revision=?",
                new Object[] { next.toString(), Env.getAD_User_ID(ctx), id,
                        Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), expectedRevision },
                trx);
        if (updated != 1) {
            throw new AdempiereException("El reporte cambió durante la actualización de permisos.");
        }
    }

    /**
     * Pre-check before the transaction: the draft must be a REPORT at the reviewed revision, and
     * the trimmed name must be 1 to 120 characters, with a missing name read as empty. The
     * remaining rules are left to IlwaReportPreview.
     */
    private static void validateDraft(Properties ctx, IlwaDrafts.Draft draft, int expectedRevision) {
        if (!"REPORT".equals(draft.type) || draft.revision != expectedRevision) {
            throw new AdempiereException("El borrador cambió; vuelva a revisar la propuesta.");
        }
        JSONObject definition = new JSONObject(draft.definitionJson);
        String name = definition.optString("name", "").trim();
        if (name.isEmpty() || name.length() > 120) {
            throw new AdempiereException("Nombre de reporte inválido.");
        }
        IlwaReportPreview.validateDefinition(ctx, definition);
    }

    /**
     * Turns requested role ids into a JSON array with duplicates dropped in first-seen order. The
     * 1000 limit applies before deduplication. Each id must match exactly one active role of the
     * current client, or the whole call fails.
     */
    private static JSONArray roles(Properties ctx, java.util.List<Integer> requested, String trx) {
        JSONArray result = new JSONArray();
        if (requested == null) {
            return result;
        }
        if (requested.size() > 1_000) {
            throw new AdempiereException("Demasiados roles de reporte.");
        }
        for (Integer role : new java.util.LinkedHashSet<>(requested)) {
            if (role == null || DB.getSQLValueEx(trx,
                    "SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? " +
                            "AND AD_Client_ID=? AND IsActive='Y'",
                    role, Env.getAD_Client_ID(ctx)) != 1) {
                throw new SecurityException("El rol del reporte no pertenece a la compañía.");
            }
            result.put(role.intValue());
        }
        return result;
    }

    /**
     * A loaded report: its revision, plus a definition in which the Name and SQLText columns
     * overwrite any name or sql keys in the stored JSON.
     */
    private static final class Stored {
        final int revision;
        final JSONObject definition;
        Stored(int revision, JSONObject definition) {
            this.revision = revision;
            this.definition = definition;
        }
    }

    /**
     * With owner=true only the creator matches; otherwise the creator or any holder of a granted
     * role matches. The fourth parameter exists only in the non-owner clause, which is why it is
     * bound conditionally. A missing, inactive, foreign or forbidden report all raise the same
     * SecurityException, thrown after the try so it is not wrapped.
     */
    private static Stored load(Properties ctx, int id, boolean owner, String trx) {
        IlwaSecurity.requireRole(ctx);
        String access = owner ? "CreatedBy=?"
                : "(CreatedBy=? OR AccessRoles @> jsonb_build_array(?::int))";
        try (PreparedStatement st = DB.prepareStatement(
                "SELECT Revision,Name,SQLText,DefinitionJSON::text FROM adempiere.AJ_IlwaReport " +
                        "WHERE AJ_IlwaReport_ID=? AND AD_Client_ID=? AND IsActive='Y' AND " + access,
                trx)) {
            st.setInt(1, id);
            st.setInt(2, Env.getAD_Client_ID(ctx));
            st.setInt(3, Env.getAD_User_ID(ctx));
            if (!owner) {
                st.setInt(4, Env.getAD_Role_ID(ctx));
            }
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return new Stored(rs.getInt(1), new JSONObject(rs.getString(4))
                            .put("name", rs.getString(2)).put("sql", rs.getString(3)));
                }
            }
        } catch (Exception ex) {
            throw new AdempiereException("No se pudo leer el reporte Ilwa.", ex);
        }
        throw new SecurityException("El reporte no está disponible para su usuario y rol.");
    }

    /**
     * Finds a draft already published at this revision by this user and client, and rebuilds the
     * result from the recorded Published_ID and PublishedRevision plus the report's current name.
     * Returns null when the draft is still active, so publishing continues.
     */
    private static Report receipt(Properties ctx, int draftId, int revision, String trx) {
        try (PreparedStatement st = DB.prepareStatement(
                "SELECT d.Published_ID,d.PublishedRevision,r.Name FROM adempiere.AJ_IlwaDraft d " +
                        "JOIN adempiere.AJ_IlwaReport r ON r.AJ_IlwaReport_ID=d.Published_ID AND " +
                        "r.AD_Client_ID=d.AD_Client_ID WHERE d.AJ_IlwaDraft_ID=? AND d.AD_Client_ID=? " +
                        "AND d.CreatedBy=? AND d.Revision=? AND d.DraftType='REPORT' AND d.IsActive='N'", trx)) {
            st.setInt(1, draftId);
            st.setInt(2, Env.getAD_Client_ID(ctx));
            st.setInt(3, Env.getAD_User_ID(ctx));
            st.setInt(4, revision);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next()) {
                    return new Report(rs.getInt(1), rs.getInt(2), rs.getString(3));
                }
            }
        } catch (Exception ex) {
            throw new AdempiereException("No se pudo recuperar la publicación Ilwa.", ex);
        }
        return null;
    }

    /**
     * Design work needs role table access on AD_PrintFormat plus a capability: ilwaExecute when
     * execute is true, ilwaFill otherwise. Only beginEdit uses the weaker ilwaFill check.
     */
    private static void requireDesign(Properties ctx, boolean execute) {
        MRole role = IlwaSecurity.requireRole(ctx);
        if ((execute ? AssistantCapabilities.ilwaExecute(ctx) : AssistantCapabilities.ilwaFill(ctx))
                && role.isTableAccess(MTable.getTable_ID("AD_PrintFormat"), false)) {
            return;
        }
        throw new SecurityException("El rol no puede administrar reportes con Ilwa.");
    }

    /**
     * Running and browsing reports needs only the ilwaAdvise capability plus a role accepted by
     * IlwaSecurity.
     */
    private static void requireRead(Properties ctx) {
        IlwaSecurity.requireRole(ctx);
        if (!AssistantCapabilities.ilwaAdvise(ctx)) {
            throw new SecurityException("Ilwa no está habilitado.");
        }
    }

    /**
     * FOR UPDATE on the client's AD_Client row holds the lock until commit or rollback, so
     * publish, share and deactivate for the same client run one at a time.
     */
    private static void lock(Properties ctx, String trx) {
        if (trx == null) {
            throw new IllegalArgumentException("La publicación requiere una transacción.");
        }
        DB.getSQLValueEx(trx, "SELECT AD_Client_ID FROM adempiere.AD_Client WHERE AD_Client_ID=? FOR UPDATE",
                Env.getAD_Client_ID(ctx));
    }

    private interface Work<T> {
        T run(String trx);
    }

    /**
     * Opens a fresh named transaction, commits when work succeeds and rolls back on any exception.
     * Runtime exceptions, including SecurityException and AdempiereException, are rethrown
     * unchanged; checked ones are wrapped. The transaction is closed either way, so the lock from
     * lock is released.
     */
    private static <T> T transaction(String prefix, Work<T> work) {
        String trx = Trx.createTrxName(prefix);
        Trx transaction = Trx.get(trx, true);
        try {
            T result = work.run(trx);
            transaction.commit(true);
            return result;
        } catch (Exception ex) {
            transaction.rollback();
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new AdempiereException("No se pudo guardar el reporte Ilwa.", ex);
        } finally {
            transaction.close();
        }
    }
}
