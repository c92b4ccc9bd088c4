/*
 * Persists regression test runs, their per-flow results and the documents those tests create, and
 * tracks which run is the live test scope for a session. start inserts a RUNNING run after an
 * execution check and a check that the flow is published. activateScope then binds that run to the
 * thread, to a shared map keyed by the run key, and to a context property; activeFor resolves the
 * property back through the map and re-checks the stored row. Results are opened with beginResult,
 * updated by recordStep and closed by finishResult, and documents are linked through
 * registerDocument or markCreated. Every write filters on client, user, role and status, so a row
 * changes only while the session owns it, and any mismatch raises the same SecurityException.
 */
package org.telnolia.regression;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.db.DB_PostgreSQL;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class RegressionRepository {
    /**
     * Table names also serve as the prefix of each key column, so RUN + "_ID" gives the column
     * AJ_TestRun_ID.
     */
    private static final String FLOW = "AJ_TestFlow";
    private static final String RUN = "AJ_TestRun";
    private static final String RESULT = "AJ_TestResult";
    private static final String DOC = "AJ_TestDocument";
    /**
     * Per-thread copy of the activated run; it is cleared by finish and clearScope only when it
     * equals the run being closed.
     */
    private static final ThreadLocal<RegressionModels.RunContext> ACTIVE_SCOPE =
            new ThreadLocal<>();
    /**
     * Shared across threads and keyed by execution key; activeFor reads only this map, so a key
     * still in the context but absent here is treated as an expired scope.
     */
    private static final ConcurrentHashMap<String, RegressionModels.RunContext> ACTIVE_SCOPES =
            new ConcurrentHashMap<>();

    private RegressionRepository() {
    }

    public static RegressionModels.RunContext start(Properties ctx, int flowId,
            String selectionSnapshot) {
        // The key is created before the transaction so the same value is stored as RunKey and
        // returned in the context.
        String key = UUID.randomUUID().toString();
        // The returned stamp is stored as AuthorizationStamp and later copied into contexts
        // rebuilt by ownedContext.
        String stamp = RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        // Exactly one row must match: a flow owned by this client or by client 0 that is both
        // active and published; otherwise nothing is inserted.
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere." + FLOW
                + " WHERE " + FLOW + "_ID=? AND AD_Client_ID IN (0,?)"
                + " AND IsActive='Y' AND IsPublished='Y'", flowId,
                Env.getAD_Client_ID(ctx)) != 1) {
            throw denied();
        }
        // transaction repeats the execution check, then runs the insert in its own committed
        // transaction, so the run row exists once start returns.
        return transaction(ctx, RUN, tx -> {
            Map<String, Object> v = base(ctx);
            v.put(FLOW + "_ID", flowId);
            v.put("RunKey", key);
            v.put("Status", RegressionModels.RunStatus.RUNNING.name());
            // An empty snapshot is stored as "{}"; malformed JSON throws inside the transaction
            // and rolls the insert back.
            v.put("SelectionSnapshot", safeJson(selectionSnapshot));
            v.put("EnvironmentKey", RegressionSecurity.environmentKey());
            v.put("AuthorizationStamp", stamp);
            v.put("StartedAt", new Timestamp(System.currentTimeMillis()));
            int id = insert(ctx, RUN, v, tx);
            return new RegressionModels.RunContext(id, flowId, Env.getAD_Client_ID(ctx),
                    Env.getAD_User_ID(ctx), Env.getAD_Role_ID(ctx), Env.getAD_Org_ID(ctx), key,
                    stamp, RegressionSecurity.environmentKey());
        });
    }

    public static void finish(Properties ctx, RegressionModels.RunContext run,
            RegressionModels.RunStatus status, String summary, String error) {
        // Context and run must still match before any update is attempted.
        RegressionSecurity.requireRunContext(ctx, run);
        // RUNNING is the only status that cannot close a run; PAUSED is accepted as a final call
        // that can be resumed.
        if (status == RegressionModels.RunStatus.RUNNING) {
            throw new IllegalArgumentException("Estado final inválido.");
        }
        transaction(ctx, RUN, tx -> {
            // Only a row still RUNNING, PAUSED or INTERRUPTED and owned by the run's client, user
            // and role is updated; PAUSED leaves FinishedAt null, while every other status stamps
            // it now.
            int updated = DB.executeUpdateEx(
                    "UPDATE adempiere." + RUN + " SET Status=?,Summary=?,"
                            + "ErrorMessage=?,FinishedAt=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=?"
                            + " WHERE " + RUN + "_ID=? AND RunKey=? AND AD_Client_ID=?"
                            + " AND AD_User_ID=? AND AD_Role_ID=?"
                            + " AND Status IN ('RUNNING','PAUSED','INTERRUPTED')",
                    new Object[] { status.name(), summary, error,
                            status == RegressionModels.RunStatus.PAUSED ? null
                                    : new Timestamp(System.currentTimeMillis()),
                            Env.getAD_User_ID(ctx), run.runId, run.executionKey, run.clientId,
                            run.userId, run.roleId }, tx);
            // Any count other than one, such as a run already finished, throws inside the
            // transaction, so the update is rolled back.
            if (updated != 1) {
                throw denied();
            }
            return null;
        });
        // Scope removal runs only after the update committed; a paused run keeps its scope so test
        // operations can continue against it.
        if (status != RegressionModels.RunStatus.PAUSED) {
            ACTIVE_SCOPES.remove(run.executionKey);
            if (run.equals(ACTIVE_SCOPE.get())) {
                ACTIVE_SCOPE.remove();
            }
        }
    }

    /**
     * Crea un resultado RUNNING de la ejecución dentro de la transacción indicada.
     */
    public static int beginResult(Properties ctx, RegressionModels.RunContext run, String flowValue,
            String expected, String txName) {
        // Passing txName lets the ownership check use the same transaction as the insert; the run
        // must be RUNNING or PAUSED.
        requireStoredRun(ctx, run, txName, true);
        Map<String, Object> v = base(ctx);
        v.put(RUN + "_ID", run.runId);
        // FlowValue is cut to its first 120 characters; null stays null.
        v.put("FlowValue", truncate(flowValue, 120));
        v.put("Status", RegressionModels.ResultStatus.RUNNING.name());
        v.put("Expected", expected);
        v.put("StartedAt", new Timestamp(System.currentTimeMillis()));
        // Returns the new AJ_TestResult_ID, which recordStep and finishResult take later.
        return insert(ctx, RESULT, v, txName);
    }

    public static int beginResult(Properties ctx, RegressionModels.RunContext run, String flowValue,
            String expected) {
        // Runs in a fresh transaction via owned and commits before returning, so the result is
        // visible to other connections afterwards.
        return owned(ctx, tx -> beginResult(ctx, run, flowValue, expected, tx));
    }

    /** Activa la capacidad de prueba de una ejecución, solo después de verificar que pertenece a
     * la sesión y sigue en RUNNING.
     */
    public static void activateScope(Properties ctx, RegressionModels.RunContext run) {
        // The run must match the session's context before the database is queried.
        RegressionSecurity.requireRunContext(ctx, run);
        // Stricter than requireStoredRun: only RUNNING qualifies here, so a PAUSED run cannot be
        // activated, and the org must also match.
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere."
                + RUN + " WHERE " + RUN + "_ID=? AND RunKey=?"
                + " AND AD_Client_ID=? AND AD_User_ID=? AND AD_Role_ID=? "
                + "AND AD_Org_ID=? AND Status='RUNNING'",
                run.runId, run.executionKey, run.clientId, run.userId, run.roleId, run.orgId) != 1) {
            throw denied();
        }
        // All three bindings are set together; activeFor needs both the context property and the
        // map entry to find the run.
        ACTIVE_SCOPE.set(run);
        ACTIVE_SCOPES.put(run.executionKey, run);
        ctx.setProperty("#AJ_RegressionExecutionKey", run.executionKey);
    }

    public static void clearScope(Properties ctx, RegressionModels.RunContext run) {
        // Only the session whose context carries this run's key may clear it; a null run is denied
        // the same way.
        if (run == null || !run.executionKey.equals(ctx.getProperty("#AJ_RegressionExecutionKey"))) {
            throw denied();
        }
        // The context property is not removed, so later activeFor calls on this context throw the
        // expiry SecurityException instead of returning null.
        ACTIVE_SCOPES.remove(run.executionKey);
        if (run.equals(ACTIVE_SCOPE.get())) {
            ACTIVE_SCOPE.remove();
        }
    }

    public static boolean hasActiveScope(Properties ctx) {
        // False only when there is no context or no key; a stale key or an unowned run throws
        // instead of yielding false.
        RegressionModels.RunContext run = activeFor(ctx);
        return run != null;
    }

    public static RegressionModels.RunContext requireActiveScope(Properties ctx) {
        RegressionModels.RunContext run = activeFor(ctx);
        if (run == null) {
            throw new SecurityException("No existe una ejecución de regresión activa.");
        }
        return run;
    }

    /** Asocia el documento a la ejecución activa de la sesión; no acepta una llave de ejecución. */
    public static int markCreated(Properties ctx, PO document, int resultId,
            RegressionModels.DocumentRole role, String txName) {
        // Null or unsaved documents return 0 without writing anything.
        if (document == null || document.get_ID() <= 0) {
            return 0;
        }
        // Source or reference roles are refused; only documents produced by the test can be marked
        // here.
        if (role != RegressionModels.DocumentRole.CREATED
                && role != RegressionModels.DocumentRole.OUTPUT) {
            throw new IllegalArgumentException("markCreated solo admite documentos creados por la prueba.");
        }
        RegressionModels.RunContext run = activeFor(ctx);
        // Outside an active scope the call returns 0 silently, so normal business code paths are
        // unaffected.
        if (run == null) return 0;
        if (resultId <= 0) {
            // With no result given, the single RUNNING result of the run is chosen; the CASE
            // yields 0 for none or several, e.g. two concurrent results give 0 and the next check
            // throws.
            resultId = DB.getSQLValueEx(txName, "SELECT CASE WHEN COUNT(*)=1 THEN MAX("
                    + RESULT + "_ID) ELSE 0 END FROM adempiere." + RESULT
                    + " WHERE " + RUN + "_ID=? AND AD_Client_ID=? AND AD_User_ID=?"
                    + " AND AD_Role_ID=? AND AD_Org_ID=? AND Status='RUNNING'",
                    run.runId, run.clientId, run.userId, run.roleId, run.orgId);
        }
        if (resultId <= 0) {
            throw new SecurityException("No hay un único resultado activo para asociar el documento de prueba.");
        }
        // DocumentNo is read as a string from the document and the metadata is stored as an empty
        // JSON object.
        return registerDocument(ctx, run, resultId, document.get_Table_ID(), document.get_ID(),
                role, document.get_ValueAsString("DocumentNo"), "{}", txName);
    }

    /**
     * Resolves the session's scope through the context property and the shared map, then
     * re-verifies the stored run.
     */
    private static RegressionModels.RunContext activeFor(Properties ctx) {
        if (ctx == null) return null;
        String key = ctx.getProperty("#AJ_RegressionExecutionKey");
        // Returns null, not an error, when no scope was ever set on this context.
        if (key == null || key.isEmpty()) return null;
        RegressionModels.RunContext run = ACTIVE_SCOPES.get(key);
        if (run == null) throw new SecurityException("La capacidad de prueba expiró; la operación fue detenida.");
        // The run must still exist for this session and be RUNNING or PAUSED; the check runs
        // outside any transaction.
        requireStoredRun(ctx, run, null, true);
        return run;
    }

    public static void recordStep(Properties ctx, int resultId, String status, String stepKey,
            String expected, String actual, String detail, String txName) {
        // Rejects non-positive ids and statuses outside validStatus's list before any lookup.
        if (resultId <= 0 || !validStatus(status)) {
            throw new IllegalArgumentException("Resultado o estado inválido.");
        }
        // The run is rebuilt from the result row, limited to the current client, user and role,
        // and then checked against the context.
        RegressionModels.RunContext run = ownedContext(ctx, resultId, txName);
        RegressionSecurity.requireRunContext(ctx, run);
        // Detail is appended, not replaced: empty "" plus "b" gives "b", and "a" plus "b" gives
        // "a", a newline, then "b"; StepKey, Expected and Actual are overwritten. An update that
        // matches no row is not reported.
        DB.executeUpdateEx("UPDATE adempiere." + RESULT + " SET StepKey=?,"
                + "Expected=?,Actual=?,Detail=COALESCE(Detail,'')||CASE WHEN COALESCE(Detail,'')='' "
                + "THEN '' ELSE chr(10) END||?,Updated=CURRENT_TIMESTAMP,"
                + "UpdatedBy=? WHERE " + RESULT + "_ID=? AND " + RUN + "_ID=? "
                + "AND AD_Client_ID=? AND AD_User_ID=? AND Status='RUNNING'",
                new Object[] { truncate(stepKey, 120), expected, actual,
                        detail == null ? "" : detail, Env.getAD_User_ID(ctx), resultId,
                        run.runId, Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx) }, txName);
    }

    public static void finishResult(Properties ctx, int resultId, RegressionModels.ResultStatus status,
            String summary, String txName) {
        RegressionModels.RunContext run = ownedContext(ctx, resultId, txName);
        RegressionSecurity.requireRunContext(ctx, run);
        // RUNNING cannot be a final state; the run check above happens first.
        if (status == RegressionModels.ResultStatus.RUNNING) {
            throw new IllegalArgumentException("Estado final inválido.");
        }
        // A second call for the same result no longer matches Status='RUNNING', updates nothing,
        // and is denied.
        if (DB.executeUpdateEx("UPDATE adempiere." + RESULT + " "
                + "SET Status=?,Summary=?,FinishedAt=?,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                + "WHERE " + RESULT + "_ID=? AND " + RUN + "_ID=? AND AD_Client_ID=? "
                + "AND AD_User_ID=? AND Status='RUNNING'",
                new Object[] { status.name(), summary, new Timestamp(System.currentTimeMillis()),
                        Env.getAD_User_ID(ctx), resultId, run.runId, Env.getAD_Client_ID(ctx),
                Env.getAD_User_ID(ctx) }, txName) != 1) throw denied();
    }

    public static int registerDocument(Properties ctx, RegressionModels.RunContext run, int resultId,
            int tableId, int recordId, RegressionModels.DocumentRole role, String documentNo,
            String metadataJson, String txName) {
        // The run must be stored for this session and RUNNING or PAUSED, checked in the caller's
        // transaction.
        requireStoredRun(ctx, run, txName, true);
        if (tableId <= 0 || recordId <= 0 || role == null) {
            throw new IllegalArgumentException("Referencia de documento incompleta.");
        }
        // The caller must be able to read the target record before any link to it is written.
        AssistantSecurity.requireRecordRead(ctx, tableId, recordId, txName);
        // A positive resultId must belong to this run, client and user; zero or less skips the
        // check and stores no result link.
        if (resultId > 0 && DB.getSQLValueEx(txName,
                "SELECT COUNT(*) FROM adempiere." + RESULT + " WHERE " + RESULT + "_ID=? AND "
                        + RUN + "_ID=? AND AD_Client_ID=? AND AD_User_ID=?",
                resultId, run.runId, run.clientId, run.userId) != 1) {
            throw denied();
        }
        Map<String, Object> v = base(ctx);
        v.put(RUN + "_ID", run.runId);
        v.put(RESULT + "_ID", resultId <= 0 ? null : resultId);
        v.put("AD_Table_ID", tableId);
        v.put("Record_ID", recordId);
        v.put("DocumentRole", role.name());
        v.put("DocumentNo", truncate(documentNo, 120));
        v.put("Metadata", safeJson(metadataJson));
        // Every new link starts in the BLOCKED external state.
        v.put("ExternalState", RegressionModels.ExternalState.BLOCKED.name());
        v.put("CreatedAt", new Timestamp(System.currentTimeMillis()));
        return insert(ctx, DOC, v, txName);
    }

    public static List<RegressionModels.DocumentRef> documents(Properties ctx,
            RegressionModels.RunContext run) {
        // active=false lets documents of finished runs be listed as well.
        requireStoredRun(ctx, run, null, false);
        // Every row must pass a record-read check before it is returned.
        return AssistantRead.read(ctx, run);
    }

    private static void requireStoredRun(Properties ctx, RegressionModels.RunContext run,
            String tx, boolean active) {
        RegressionSecurity.requireRunContext(ctx, run);
        // Using tx runs the count on the caller's transaction; exactly one row must match all six
        // ownership columns, and with active set, the status must also be RUNNING or PAUSED.
        if (DB.getSQLValueEx(tx, "SELECT COUNT(*) FROM adempiere." + RUN + " WHERE " + RUN
                + "_ID=? AND RunKey=? AND AD_Client_ID=? AND AD_User_ID=? AND AD_Role_ID=? AND AD_Org_ID=?"
                + (active ? " AND Status IN ('RUNNING','PAUSED')" : ""),
                run.runId, run.executionKey, run.clientId, run.userId, run.roleId,
                run.orgId) != 1) {
            throw denied();
        }
    }

    public static boolean isTestDocument(Properties ctx, int tableId, int recordId, String txName) {
        // Matches links from any run in the client, not only the current scope; duplicate links
        // still answer true.
        RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        return DB.getSQLValueEx(txName, "SELECT COUNT(*) FROM adempiere." + DOC + " WHERE "
                + "AD_Client_ID=? AND AD_Table_ID=? AND Record_ID=? AND DocumentRole IN ('CREATED','OUTPUT') "
                + "AND IsActive='Y'", Env.getAD_Client_ID(ctx), tableId, recordId) > 0;
    }

    private static final class AssistantRead {
        /**
         * Returns all links of a run in id order, checking read access on each target record
         * before adding it.
         */
        static List<RegressionModels.DocumentRef> read(Properties ctx, RegressionModels.RunContext run) {
            List<RegressionModels.DocumentRef> out = new ArrayList<>();
            String sql = "SELECT AJ_TestDocument_ID,AJ_TestRun_ID,COALESCE(AJ_TestResult_ID,0),"
                    + "AD_Client_ID,AD_Org_ID,AD_Table_ID,Record_ID,DocumentRole,DocumentNo,"
                    + "Metadata FROM adempiere." + DOC + " WHERE "
                    + RUN + "_ID=? AND AD_Client_ID=? ORDER BY AJ_TestDocument_ID";
            try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
                pstmt.setInt(1, run.runId);
                pstmt.setInt(2, run.clientId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        AssistantSecurity.requireRecordRead(ctx, rs.getInt(6),
                                rs.getInt(7), null);
                        // Unlinked results come back as 0 through COALESCE; valueOf throws on a
                        // role name the enum does not define.
                        out.add(new RegressionModels.DocumentRef(rs.getInt(1), rs.getInt(2),
                                rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7),
                                RegressionModels.DocumentRole.valueOf(rs.getString(8)),
                                rs.getString(9), rs.getString(10)));
                    }
                }
            } catch (SQLException e) {
                throw failure(e);
            }
            // The run context is checked again after the read, so a session that changed meanwhile
            // gets no list.
            RegressionSecurity.requireRunContext(ctx, run);
            return out;
        }
    }

    public static List<JSONObject> listFlows(Properties ctx, int limit) {
        RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        // Clamps the limit to 1..100, e.g. 0 gives 1 and 500 gives 100.
        int rowLimit = Math.max(1, Math.min(limit, 100));
        List<JSONObject> out = new ArrayList<>();
        // Includes system flows (client 0), sorted by name with the newest version of each first.
        String sql = "SELECT AJ_TestFlow_ID,Value,Name,VersionNo,IsPublished,FlowDefinition,"
                + "MailMode,TestRecipient,SiiMode FROM adempiere." + FLOW
                + " WHERE IsActive='Y' AND AD_Client_ID IN (0,?) ORDER BY Name,VersionNo DESC "
                + DB_PostgreSQL.NATIVE_MARKER + "LIMIT ?";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
            pstmt.setInt(1, Env.getAD_Client_ID(ctx));
            pstmt.setInt(2, rowLimit);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    row.put("AJ_TestFlow_ID", rs.getInt(1));
                    row.put("Value", rs.getString(2));
                    row.put("Name", rs.getString(3));
                    row.put("VersionNo", rs.getInt(4));
                    row.put("IsPublished", rs.getString(5));
                    // A stored definition that is not a valid JSON object throws and aborts the
                    // whole listing.
                    row.put("FlowDefinition", safeJson(rs.getString(6)));
                    row.put("MailMode", rs.getString(7));
                    row.put("TestRecipient", rs.getString(8));
                    row.put("SiiMode", rs.getString(9));
                    out.add(row);
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return out;
    }

    public static List<JSONObject> listRuns(Properties ctx, int limit) {
        RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        // Same 1..100 clamp as listFlows.
        int rowLimit = Math.max(1, Math.min(limit, 100));
        List<JSONObject> out = new ArrayList<>();
        // Only runs started by the current client, user and role, newest first.
        String sql = "SELECT AJ_TestRun_ID,AJ_TestFlow_ID,Status,StartedAt,FinishedAt,"
                + "Summary,ErrorMessage FROM adempiere." + RUN
                + " WHERE AD_Client_ID=? AND AD_User_ID=? AND AD_Role_ID=? "
                + "ORDER BY StartedAt DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT ?";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
            pstmt.setInt(1, Env.getAD_Client_ID(ctx));
            pstmt.setInt(2, Env.getAD_User_ID(ctx));
            pstmt.setInt(3, Env.getAD_Role_ID(ctx));
            pstmt.setInt(4, rowLimit);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    row.put("AJ_TestRun_ID", rs.getInt(1));
                    row.put("AJ_TestFlow_ID", rs.getInt(2));
                    row.put("Status", rs.getString(3));
                    row.put("StartedAt", rs.getTimestamp(4));
                    // rs.getTimestamp gives null for an unfinished run, and org.json removes a key
                    // put with null, so such rows have no FinishedAt key.
                    row.put("FinishedAt", rs.getTimestamp(5));
                    row.put("Summary", rs.getString(6));
                    row.put("ErrorMessage", rs.getString(7));
                    out.add(row);
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        return out;
    }

    public static RegressionModels.LatestResult latestResult(Properties ctx, int testId) {
        int client = Env.getAD_Client_ID(ctx);
        int user = Env.getAD_User_ID(ctx);
        int role = Env.getAD_Role_ID(ctx);
        // The stamp taken here is compared again before returning, so a change in authorization
        // during the lookup is denied.
        String stamp = RegressionSecurity.requireExecution(ctx, client);
        RegressionTestCatalogModels.TestDefinition test =
                RegressionTestCatalogService.findTest(ctx, testId);
        // La ejecución se busca por el flujo cuyo Value coincide con la llave técnica del test.
        if (test.companyId != client) throw denied();
        // Table ids are resolved by name so field and record access can be checked through
        // AssistantSecurity.
        int runTable = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table"
                + " WHERE TableName=? AND IsActive='Y'", RUN);
        int docTable = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table"
                + " WHERE TableName=? AND IsActive='Y'", DOC);
        // The caller must be allowed to see every column the queries below filter or return.
        AssistantSecurity.requireFields(ctx, runTable, RUN + "_ID", FLOW + "_ID",
                "AD_Client_ID", "AD_User_ID", "AD_Role_ID", "Status", "StartedAt");
        AssistantSecurity.requireFields(ctx, docTable, DOC + "_ID",
                RUN + "_ID", "AD_Client_ID", "AD_User_ID", "AD_Role_ID", "AD_Table_ID",
                "Record_ID", "DocumentRole", "IsActive");
        int runId = 0;
        int flowId = 0;
        int tableId = 0;
        int recordId = 0;
        String status = null;
        // Picks the latest run of the flow whose Value equals the test key; equal StartedAt values
        // are broken by the higher run id.
        String sql = "SELECT r." + RUN + "_ID,r.Status,r." + FLOW + "_ID FROM adempiere."
                + RUN + " r JOIN adempiere."
                + FLOW + " f ON f." + FLOW + "_ID=r." + FLOW + "_ID "
                + "AND f.AD_Client_ID=r.AD_Client_ID WHERE r.AD_Client_ID=? AND "
                + "r.AD_User_ID=? AND r.AD_Role_ID=? AND f.Value=? ORDER BY r.StartedAt DESC,"
                + "r." + RUN + "_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1";
        try (PreparedStatement pstmt = DB.prepareStatement(sql, null)) {
            pstmt.setInt(1, client);
            pstmt.setInt(2, user);
            pstmt.setInt(3, role);
            pstmt.setString(4, test.testKey);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    runId = rs.getInt(1);
                    status = rs.getString(2);
                    flowId = rs.getInt(3);
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        // With no run, null is returned only after the stamp is confirmed unchanged.
        if (runId == 0) {
            if (!stamp.equals(RegressionSecurity.requireExecution(ctx, client))) throw denied();
            return null;
        }
        int flowTable = DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table"
                + " WHERE TableName=? AND IsActive='Y'", FLOW);
        // Read access is required on both the flow and the run record before the run is exposed.
        AssistantSecurity.requireRecordRead(ctx, flowTable, flowId);
        AssistantSecurity.requireRecordRead(ctx, runTable, runId);
        // Takes the most recent active CREATED or OUTPUT link of that run for this client, user
        // and role.
        String docSql = "SELECT " + DOC + "_ID,AD_Table_ID,Record_ID FROM adempiere."
                + DOC + " WHERE " + RUN
                + "_ID=? AND AD_Client_ID=? AND AD_User_ID=? AND AD_Role_ID=? "
                + "AND DocumentRole IN ('CREATED','OUTPUT') AND IsActive='Y' "
                + "ORDER BY " + DOC + "_ID DESC " + DB_PostgreSQL.NATIVE_MARKER + "LIMIT 1";
        try (PreparedStatement pstmt = DB.prepareStatement(docSql, null)) {
            pstmt.setInt(1, runId);
            pstmt.setInt(2, client);
            pstmt.setInt(3, user);
            pstmt.setInt(4, role);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    // Access is checked on the link row and on the document it points to.
                    AssistantSecurity.requireRecordRead(ctx, docTable, rs.getInt(1));
                    int targetTable = rs.getInt(2);
                    int targetRecord = rs.getInt(3);
                    AssistantSecurity.requireRecordRead(ctx, targetTable, targetRecord);
                    tableId = targetTable;
                    recordId = targetRecord;
                }
            }
        } catch (SQLException e) {
            throw failure(e);
        }
        if (!stamp.equals(RegressionSecurity.requireExecution(ctx, client))) throw denied();
        // tableId and recordId stay 0 when the run has no linked document.
        return new RegressionModels.LatestResult(runId, status, tableId, recordId);
    }

    public static RegressionModels.RunContext contextForResult(Properties ctx, int resultId,
            String txName) {
        // Public access to the run rebuilt from a result row, scoped to the current client, user
        // and role.
        return ownedContext(ctx, resultId, txName);
    }

    private static RegressionModels.RunContext ownedContext(Properties ctx, int resultId, String tx) {
        // Fails before the query when the session may not run tests.
        RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        String sql = "SELECT r." + RUN + "_ID,r." + FLOW + "_ID,r.AD_Client_ID,r.AD_User_ID,"
                + "r.AD_Role_ID,r.AD_Org_ID,r.RunKey,r.AuthorizationStamp,r.EnvironmentKey FROM adempiere."
                + RESULT + " x JOIN adempiere."
                + RUN + " r ON r." + RUN + "_ID="
                + "x." + RUN + "_ID WHERE x." + RESULT
                + "_ID=? AND x.AD_Client_ID=? AND x.AD_User_ID=? AND x.AD_Role_ID=?";
        // The query uses tx so a result inserted but not yet committed in that transaction is
        // found.
        try (PreparedStatement pstmt = DB.prepareStatement(sql, tx)) {
            pstmt.setInt(1, resultId);
            pstmt.setInt(2, Env.getAD_Client_ID(ctx));
            pstmt.setInt(3, Env.getAD_User_ID(ctx));
            pstmt.setInt(4, Env.getAD_Role_ID(ctx));
            try (ResultSet rs = pstmt.executeQuery()) {
                // A missing or foreign result gives the same denial as any ownership mismatch.
                if (!rs.next()) throw denied();
                // RunKey, AuthorizationStamp and EnvironmentKey come from the stored run, so
                // callers receive what start recorded.
                return new RegressionModels.RunContext(rs.getInt(1), rs.getInt(2), rs.getInt(3),
                        rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getString(7),
                        rs.getString(8), rs.getString(9));
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    private static boolean validStatus(String status) {
        // Exact, case-sensitive match; null and lowercase values are rejected.
        return Arrays.asList("RUNNING", "PASSED", "FAILED", "BLOCKED", "CANCELLED", "INTERRUPTED").contains(status);
    }

    /**
     * Parses and re-serializes, so only JSON objects pass; an array or plain text throws, and key
     * order or spacing may change.
     */
    private static String safeJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return "{}";
        }
        try {
            return new JSONObject(json).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("El snapshot debe ser JSON válido.", e);
        }
    }

    private static String truncate(String text, int maxLength) {
        if (text == null) {
            return null;
        }
        // Cuts by Java char count, e.g. a 130-character text keeps its first 120.
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }

    /**
     * Common owner and audit columns, taken from the session; insertion order becomes the INSERT's
     * column order.
     */
    private static Map<String, Object> base(Properties ctx) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("AD_Client_ID", Env.getAD_Client_ID(ctx));
        v.put("AD_Org_ID", Env.getAD_Org_ID(ctx));
        v.put("AD_Role_ID", Env.getAD_Role_ID(ctx));
        v.put("AD_User_ID", Env.getAD_User_ID(ctx));
        v.put("IsActive", "Y");
        v.put("Created", new Timestamp(System.currentTimeMillis()));
        v.put("CreatedBy", Env.getAD_User_ID(ctx));
        v.put("Updated", new Timestamp(System.currentTimeMillis()));
        v.put("UpdatedBy", Env.getAD_User_ID(ctx));
        v.put("UUID", UUID.randomUUID().toString());
        return v;
    }

    private static int insert(Properties ctx, String table, Map<String, Object> values, String tx) {
        // Ids come from DB.getNextID for the client and table; zero or less aborts before any SQL
        // runs.
        int id = DB.getNextID(Env.getAD_Client_ID(ctx), table, tx);
        if (id <= 0) {
            throw new IllegalStateException("No fue posible asignar un identificador al registro de pruebas; revise las secuencias del módulo.");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        // The key column is placed first, followed by the caller's values in their map order.
        v.put(table + "_ID", id);
        v.putAll(values);
        StringBuilder columns = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        List<Object> args = new ArrayList<>();
        // Builds columns and placeholders in step, e.g. three keys give "a,b,c" and "?,?,?";
        // values are bound as parameters, never concatenated.
        for (String column : v.keySet()) {
            if (columns.length() > 0) {
                columns.append(',');
                placeholders.append(',');
            }
            columns.append(column);
            placeholders.append('?');
            args.add(v.get(column));
        }
        DB.executeUpdateEx("INSERT INTO adempiere." + table + "(" + columns + ") VALUES("
                + placeholders + ")", args.toArray(), tx);
        return id;
    }

    private static <T> T owned(Properties ctx, Function<String, T> action) {
        // Each call creates a new uniquely named transaction, so callers never share it.
        String name = Trx.createTrxName("AJRegression");
        Trx trx = Trx.get(name, true);
        try {
            T result = action.apply(name);
            // A failed commit throws inside the try, so the catch below rolls back before the
            // error propagates.
            if (!trx.commit(true)) {
                throw new IllegalStateException("No fue posible guardar el resultado.");
            }
            return result;
        } catch (Exception e) {
            // Rollback errors are swallowed so the original exception is what the caller sees.
            try {
                trx.rollback();
            } catch (Exception ignored) {
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            // Non-runtime exceptions are wrapped so the method needs no checked throws clause.
            throw new AdempiereException("No fue posible guardar el resultado.", e);
        } finally {
            // The transaction is always closed, whether it committed or rolled back.
            trx.close();
        }
    }

    private static <T> T transaction(Properties ctx, String table,
            Function<String, T> action) {
        // Checks that the session may execute tests before opening the transaction.
        RegressionSecurity.requireExecution(ctx, Env.getAD_Client_ID(ctx));
        return owned(ctx, action);
    }

    private static SecurityException denied() {
        // A single message for every ownership or state mismatch, so callers cannot tell a missing
        // row from one owned by someone else.
        return new SecurityException("La ejecución de pruebas ya no pertenece a esta sesión.");
    }

    private static AdempiereException failure(SQLException e) {
        // Wraps SQL errors from reads and listings in the framework's unchecked exception.
        return new AdempiereException("No fue posible guardar el resultado de la prueba.", e);
    }

}
