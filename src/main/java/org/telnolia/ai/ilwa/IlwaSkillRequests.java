/*
 * Records and reviews requests that users raise when the assistant lacks a capability, keeping at
 * most one pending row per user, organization, role type and normalized question and context.
 * request validates the text, takes a PostgreSQL advisory lock keyed on the requester and a
 * SHA-256 fingerprint, reuses a matching pending row or inserts one, then reloads it through load.
 * list, pendingCount and load share a visibility scope: system administrators see every tenant but
 * only the derived title, company administrators see their own tenant, and other users see only
 * their own rows. resolve locks the row, checks the revision and the reviewer, and moves it to a
 * final state with a revision-guarded update. The public overloads open, commit and close their
 * own transaction, while the package-private ones run inside the caller's transaction name.
 */
package org.telnolia.ai.ilwa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Tenant-scoped inbox of user-reported Eureka capability requests.
 * Reviewers resolve each request as developed (linked to an approved skill) or dismissed.
 */
public final class IlwaSkillRequests {
    /**
     * Schema-qualified table name shared by every statement; it is concatenated into the SQL, not
     * bound.
     */
    private static final String TABLE = "adempiere.AJ_IlwaSkillRequest";

    /** Resolution state of a user-reported skill gap. */
    public enum Status { PENDING, DEVELOPED, DISMISSED }

    /** Question, context, user, creator and resolution note are blanked for System administrators. */
    public static final class Request {
        /**
         * skillId is 0 when no skill is linked, because select wraps the column in COALESCE.
         */
        public final long id, skillId;
        public final int revision, clientId, userId;
        public final int createdBy;
        public final String question;
        public final String capabilityTitle;
        public final String context, status, roleType, resolutionNote;
        public final Timestamp created, updated;

        /**
         * Reads columns by position, so the order must match select: id, revision, client, user,
         * question, title, context, status, role type, creator, created, updated, note, skill. A
         * null context becomes an empty string, while other strings may stay null.
         */
        private Request(ResultSet row) throws Exception {
            this.id = row.getLong(1); this.revision = row.getInt(2);
            this.clientId = row.getInt(3); this.userId = row.getInt(4);
            this.question = row.getString(5); this.capabilityTitle = row.getString(6);
            this.context = row.getString(7) == null ? "" : row.getString(7);
            this.status = row.getString(8); this.roleType = row.getString(9);
            this.createdBy = row.getInt(10); this.created = row.getTimestamp(11);
            this.updated = row.getTimestamp(12); this.resolutionNote = row.getString(13);
            this.skillId = row.getLong(14);
        }
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private IlwaSkillRequests() {}

    /**
     * Registers a request, reusing a pending one with the same question and context
     * from the same user, organization and role type.
     */
    public static Request request(Properties ctx, String question, String context) {
        // The checks run before a transaction is created, so a rejected caller never opens one.
        AssistantSecurity.requireRole(ctx);
        if (Env.getAD_Client_ID(ctx) <= 0 || !AssistantCapabilities.ilwaAdvise(ctx))
            throw new SecurityException("Ilwa no puede registrar solicitudes en este contexto.");
        // Any failure rolls back; runtime exceptions are rethrown unchanged and checked ones are
        // wrapped with the message.
        String txn = Trx.createTrxName("IlwaSkillRequest"); Trx trx = Trx.get(txn, true);
        try { Request result = request(ctx, question, context, txn); trx.commit(true); return result; }
        catch (Exception exception) { trx.rollback(); throw wrap("No se pudo registrar la solicitud de skill.", exception); }
        finally { trx.close(); }
    }

    static Request request(Properties ctx, String question, String context, String transactionName)
            throws Exception {
        // Checks are repeated because package-private callers reach this overload directly with
        // their own transaction.
        AssistantSecurity.requireRole(ctx);
        if (Env.getAD_Client_ID(ctx) <= 0 || !AssistantCapabilities.ilwaAdvise(ctx))
            throw new SecurityException("Ilwa no puede registrar solicitudes en este contexto.");
        // The question must be non-empty and at most 1000 characters; the context may be empty and
        // may have up to 2000.
        String prompt = text(question, 1000, false), detail = text(context, 2000, true);
        String role = IlwaAdministrationCatalog.currentRoleType(ctx);
        // The stored title comes only from taskLabel, and that title is what system administrators
        // see.
        String title = taskLabel(prompt, role);
        // Matching ignores case and runs of whitespace, so "Crear  Factura" and "crear factura"
        // hash alike; the newline separator keeps question "a" with context "b c" distinct from
        // question "a b" with context "c".
        String fingerprint = hash(normalize(prompt) + "\n" + normalize(detail));
        int client = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx), organization = Env.getAD_Org_ID(ctx);
        // The transaction-scoped advisory lock serializes concurrent submissions with the same
        // key, so the lookup and insert below cannot both miss and create two pending duplicates.
        try (PreparedStatement lock = DB.prepareStatement(
                "SELECT pg_advisory_xact_lock(hashtextextended(?,0))", transactionName)) {
            lock.setString(1, "ILWA_SKILL_REQUEST:" + client + ":" + organization + ":" + user
                    + ":" + role + ":" + fingerprint);
            lock.execute();
        }
        // IS NOT DISTINCT FROM lets a null role type match a stored null; the result is 0 when no
        // pending row exists.
        long id = DB.getSQLValueEx(transactionName, "SELECT COALESCE(MAX(AJ_IlwaSkillRequest_ID),0) FROM "
                + TABLE + " WHERE AD_Client_ID=? AND AD_Org_ID=? AND AD_User_ID=?"
                + " AND RoleType IS NOT DISTINCT FROM ? AND Fingerprint=? AND Status='PENDING' AND IsActive='Y'",
                client, organization, user, role, fingerprint);
        // An existing pending row is returned as it is, with no new revision.
        if (id == 0L) {
            try (PreparedStatement ps = DB.prepareStatement("INSERT INTO " + TABLE
                    + " (AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,QuestionText,CapabilityTitle,ContextText,RoleType,Fingerprint,Status,RevisionNo)"
                    + " VALUES(?,?,?,?,?,?,?,?,?,?,'PENDING',1) RETURNING AJ_IlwaSkillRequest_ID",
                    transactionName)) {
                // Binding follows the column list: the current user fills AD_User_ID, CreatedBy
                // and UpdatedBy, while Status and RevisionNo are literals.
                int i = 1;
                ps.setInt(i++, client); ps.setInt(i++, Env.getAD_Org_ID(ctx));
                ps.setInt(i++, user); ps.setInt(i++, user); ps.setInt(i++, user);
                ps.setString(i++, prompt); ps.setString(i++, title); ps.setString(i++, detail);
                ps.setString(i++, role); ps.setString(i++, fingerprint);
                try (ResultSet row = ps.executeQuery()) {
                    if (!row.next()) throw new AdempiereException("No se cre\u00f3 la solicitud de skill.");
                    id = row.getLong(1);
                }
            }
        }
        // Reloading through load returns the same role-filtered view that list produces.
        return load(ctx, id, transactionName, false);
    }

    /** Lists the reviewable subset; users see only their own requests. */
    public static List<Request> list(Properties ctx, Status status, int limit) {
        // Client 0 means no explicit tenant and a null role type means any role.
        return list(ctx, status, 0, null, limit);
    }

    public static List<Request> list(Properties ctx, Status status, String roleType, int limit) {
        return list(ctx, status, 0, roleType, limit);
    }

    /**
     * Same as the next overload, with the client and role type arguments in the other order.
     */
    public static List<Request> list(Properties ctx, Status status, String roleType, int clientId,
            int limit) {
        return list(ctx, status, clientId, roleType, limit);
    }

    public static List<Request> list(Properties ctx, Status status, int clientId, String roleType,
            int limit) {
        return list(ctx, status, clientId, roleType, null, 0, limit);
    }

    /** Returns one page using the same role and tenant boundary as {@link #list}. */
    public static List<Request> list(Properties ctx, Status status, int clientId, String roleType,
            String query, int offset, int limit) {
        return list(ctx, status, clientId, roleType, query, offset, limit, null);
    }

    static List<Request> list(Properties ctx, Status status, int clientId, String roleType,
            String query, int offset, int limit, String transactionName) {
        AssistantSecurity.requireRole(ctx);
        // The offset must be 0 to 100000 and the limit 1 to 200; both are range-checked because
        // they are concatenated into the SQL.
        if (offset < 0 || offset > 100000 || limit < 1 || limit > 200)
            throw new IllegalArgumentException("La paginaci\u00f3n de solicitudes no es v\u00e1lida.");
        boolean all = IlwaKnowledgeNotes.isSystemAdministrator(ctx);
        boolean company = !all && IlwaKnowledgeNotes.isCompanyAdministrator(ctx);
        int currentClient = Env.getAD_Client_ID(ctx), user = Env.getAD_User_ID(ctx);
        // A blank role type means no role filter; any other value is validated by the catalog
        // first.
        String normalized = roleType == null || roleType.trim().isEmpty() ? null
                : IlwaAdministrationCatalog.requireRoleType(ctx, roleType);
        String search = searchTerm(query);
        Integer filterClient = null;
        // A system administrator may narrow the list to one tenant; with clientId 0 every tenant
        // is listed.
        if (all && clientId > 0)
            filterClient = IlwaAdministrationCatalog.administrationClient(ctx, clientId);
        else if (!all) {
            // Other users are held to the connected tenant; clientId 0 or the current client is
            // accepted.
            if (clientId > 0 && clientId != currentClient)
                throw new SecurityException("Solo puedes consultar la compa\u00f1\u00eda conectada.");
            filterClient = currentClient;
        }
        // The role filter also admits rows with a null RoleType, so role-neutral requests appear
        // under every role. System administrators search only the title because their rows carry
        // no question text.
        String sql = select(all)
            + " WHERE IsActive='Y'"
            + (status == null ? "" : " AND Status=?")
            + (normalized == null ? "" : " AND (RoleType IS NULL OR RoleType=?)")
            + (filterClient == null ? "" : " AND AD_Client_ID=?")
            + (all || company ? "" : " AND AD_User_ID=?")
            + (search == null ? ""
                : all ? " AND position(? in lower(CapabilityTitle))>0"
                    : " AND (position(? in lower(CapabilityTitle))>0 OR position(? in lower(QuestionText))>0)")
            + " ORDER BY Updated DESC,AJ_IlwaSkillRequest_ID DESC LIMIT " + limit + " OFFSET " + offset;
        List<Request> result = new ArrayList<>();
        try (PreparedStatement statement = DB.prepareStatement(sql, transactionName)) {
            // Parameters must be bound in the same order as the conditional clauses above; the
            // search term is bound twice for everyone except system administrators.
            int i = 1;
            if (status != null) statement.setString(i++, status.name());
            if (normalized != null) statement.setString(i++, normalized);
            if (filterClient != null) statement.setInt(i++, filterClient);
            if (!all && !company) statement.setInt(i++, user);
            if (search != null) {
                statement.setString(i++, search);
                if (!all) statement.setString(i++, search);
            }
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) result.add(new Request(rows)); }
        } catch (Exception exception) { throw new AdempiereException("No se pudieron listar las solicitudes de skills.", exception); }
        return Collections.unmodifiableList(result);
    }

    /**
     * Counts pending rows in the same three visibility scopes as list, without role or search
     * filters.
     */
    public static int pendingCount(Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        if (IlwaKnowledgeNotes.isSystemAdministrator(ctx))
            return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM " + TABLE + " WHERE Status='PENDING' AND IsActive='Y'");
        if (IlwaKnowledgeNotes.isCompanyAdministrator(ctx))
            return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM " + TABLE
                + " WHERE AD_Client_ID=? AND Status='PENDING' AND IsActive='Y'",
                Env.getAD_Client_ID(ctx));
        return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM " + TABLE
            + " WHERE AD_Client_ID=? AND AD_User_ID=? AND Status='PENDING' AND IsActive='Y'",
            Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx));
    }

    public static int countPending(Properties ctx) { return pendingCount(ctx); }

    /** Atomically resolves the exact expected revision within the request's administrative tenant. */
    public static Request resolve(Properties ctx, long id, int expectedRevision, Status status,
            String note, long skillId) {
        // Same transaction handling as request.
        String txn = Trx.createTrxName("IlwaSkillRequestResolve"); Trx trx = Trx.get(txn, true);
        try {
            Request r = resolve(ctx, id, expectedRevision, status, note, skillId, txn);
            trx.commit(true); return r;
        } catch (Exception exception) { trx.rollback(); throw wrap("No se pudo resolver la solicitud de skill.", exception); }
        finally { trx.close(); }
    }

    static Request resolve(Properties ctx, long id, int expectedRevision, Status status,
            String note, long skillId, String transactionName) throws Exception {
        // Only final states are accepted; PENDING or null is rejected.
        if (status != Status.DEVELOPED && status != Status.DISMISSED)
            throw new IllegalArgumentException("Selecciona un resultado final para la solicitud.");
        // load with lock set takes a FOR UPDATE row lock and applies visibility. If revision 1 was
        // loaded and another reviewer has already made it 2, passing 1 fails here.
        String resolution = text(note, 1000, false); Request current = load(ctx, id, transactionName, true);
        if (current.revision != expectedRevision || !Status.PENDING.name().equals(current.status))
            throw new IllegalArgumentException("La solicitud cambi\u00f3; vuelve a cargarla.");
        // Runs after load so the tenant of the stored row is checked; system administrators pass,
        // and other callers must pass requireCompanyAdministrator and match the tenant.
        requireReviewer(ctx, current.clientId);
        // A developed request needs a compatible skill; a dismissed one drops any given skill so
        // the link is stored as NULL.
        if (status == Status.DEVELOPED) {
            if (skillId <= 0L || !compatibleSkill(skillId, current.clientId, current.roleType, transactionName))
                throw new IllegalArgumentException("Selecciona un skill publicado vigente y compatible con el proceso de la solicitud.");
        } else skillId = 0L;
        // The WHERE clause repeats the revision and pending checks, so the update applies only if
        // the row is still in the state that was checked.
        int changed; try (PreparedStatement ps = DB.prepareStatement("UPDATE " + TABLE
                + " SET Status=?,ResolutionNote=?,AJ_IlwaSkill_ID=?,RevisionNo=RevisionNo+1,ResolvedBy=?,ResolvedAt=now(),Updated=now(),UpdatedBy=?"
                + " WHERE AJ_IlwaSkillRequest_ID=? AND RevisionNo=? AND Status='PENDING' AND IsActive='Y'",
                transactionName)) {
            ps.setString(1, status.name()); ps.setString(2, resolution);
            if (skillId == 0L) ps.setNull(3, java.sql.Types.BIGINT); else ps.setLong(3, skillId);
            ps.setInt(4, Env.getAD_User_ID(ctx)); ps.setInt(5, Env.getAD_User_ID(ctx));
            ps.setLong(6, id); ps.setInt(7, expectedRevision); changed = ps.executeUpdate();
        }
        if (changed != 1) throw new IllegalArgumentException("La solicitud cambi\u00f3 durante la revisi\u00f3n.");
        return load(ctx, id, transactionName, false);
    }

    private static void requireReviewer(Properties ctx, int clientId) {
        if (IlwaKnowledgeNotes.isSystemAdministrator(ctx)) return;
        IlwaKnowledgeNotes.requireCompanyAdministrator(ctx);
        if (clientId != Env.getAD_Client_ID(ctx)) throw new SecurityException("La solicitud pertenece a otra compa\u00f1\u00eda.");
    }

    /**
     * Counts approved active skills that are either global or company-scoped to the request's
     * tenant and that are role-neutral or share the request's role type. A request with a null
     * role type therefore accepts only role-neutral skills.
     */
    private static boolean compatibleSkill(long skillId, int clientId, String roleType,
            String transactionName) throws Exception {
        String sql = "SELECT COUNT(*) FROM adempiere.AJ_IlwaSkill WHERE AJ_IlwaSkill_ID=? AND Status='APPROVED'"
                + " AND IsActive='Y' AND ((Scope='COMPANY' AND TargetClient_ID=?) OR Scope='GLOBAL')"
                + " AND (RoleType IS NULL OR RoleType IS NOT DISTINCT FROM ?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, transactionName)) {
            ps.setLong(1, skillId); ps.setInt(2, clientId); ps.setString(3, roleType);
            try (ResultSet row = ps.executeQuery()) { return row.next() && row.getInt(1) == 1; }
        }
    }

    /**
     * A missing row and a row outside the caller's scope both end in the same exception. With lock
     * set, FOR UPDATE holds the row until the transaction ends.
     */
    static Request load(Properties ctx, long id, String transactionName, boolean lock)
            throws Exception {
        AssistantSecurity.requireRole(ctx);
        if (id <= 0L) throw new IllegalArgumentException("Solicitud inv\u00e1lida.");
        boolean all = IlwaKnowledgeNotes.isSystemAdministrator(ctx);
        boolean company = !all && IlwaKnowledgeNotes.isCompanyAdministrator(ctx);
        String sql = select(all)
            + " WHERE AJ_IlwaSkillRequest_ID=? AND IsActive='Y'"
            + (all ? "" : company ? " AND AD_Client_ID=?" : " AND AD_Client_ID=? AND AD_User_ID=?")
            + (lock ? " FOR UPDATE" : "");
        try (PreparedStatement ps = DB.prepareStatement(sql, transactionName)) {
            int i = 1; ps.setLong(i++, id);
            if (!all) {
                ps.setInt(i++, Env.getAD_Client_ID(ctx));
                if (!company) {
                    ps.setInt(i++, Env.getAD_User_ID(ctx));
                }
            }
            try (ResultSet row = ps.executeQuery()) { if (row.next()) return new Request(row); }
        }
        throw new SecurityException("La solicitud no est\u00e1 disponible para esta sesi\u00f3n.");
    }

    /**
     * For system administrators the user, question, context, creator and note columns are replaced
     * by literals or the title, keeping the column positions the constructor reads.
     */
    private static String select(boolean all) {
        String text = all ? "0,CapabilityTitle,CapabilityTitle,''" : "AD_User_ID,QuestionText,CapabilityTitle,ContextText";
        String creator = all ? "0" : "CreatedBy", note = all ? "NULL" : "ResolutionNote";
        return "SELECT AJ_IlwaSkillRequest_ID,RevisionNo,AD_Client_ID," + text + ",Status,RoleType," + creator
            + ",Created,Updated," + note + ",COALESCE(AJ_IlwaSkill_ID,0) FROM " + TABLE;
    }

    // Derives the title from a fixed verb/object list, so the raw question is never used as the title.
    private static String taskLabel(String question, String roleType) {
        // Accents are stripped through NFD decomposition and lowercased, so "¿Cómo creo facturas?"
        // becomes "¿como creo facturas?".
        String value = Normalizer.normalize(question, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT);
        String[] verbs = { "crear", "consultar", "modificar", "generar", "enviar", "exportar" };
        // Each pair holds a phrase to match and the label to use, so synonyms share a label.
        String[][] objects = { { "nota de venta", "nota de venta" },
            { "orden de venta", "nota de venta" }, { "despacho", "despacho" },
            { "factura", "factura" }, { "producto", "producto" }, { "reporte", "reporte" },
            { "dashboard", "dashboard" }, { "tablero", "dashboard" }, { "usuario", "usuario" },
            { "cliente", "cliente" }, { "proveedor", "proveedor" }, { "pago", "pago" },
            { "cobro", "cobro" }, { "curso", "curso" } };
        // Verbs are tried in list order, then objects in list order, and the first pair found
        // wins: "consultar y crear orden de venta" yields "Crear nota de venta" because crear is
        // listed first.
        for (String verb : verbs) {
            // (?s) lets .* cross newlines, and \b keeps a verb from matching inside a longer word.
            if (value.matches("(?s).*\\b" + verb + "\\b.*")) {
                for (String[] object : objects) {
                    if (value.matches("(?s).*\\b" + object[0] + "s?\\b.*"))
                        return Character.toUpperCase(verb.charAt(0)) + verb.substring(1)
                            + " " + object[1];
                }
            }
        }
        // Without a verb and object pair the title names only the role type, or the assistant when
        // there is none.
        return roleType == null || roleType.trim().isEmpty()
            ? "Nueva capacidad de Eureka"
            : "Nueva capacidad de " + safeRoleTypeLabel(roleType);
    }

    /**
     * Role codes are trimmed and uppercased before mapping, so " c " maps to compañía.
     */
    private static String safeRoleTypeLabel(String roleType) {
        String code = roleType.trim().toUpperCase(Locale.ROOT);
        if ("S".equals(code)) return "System";
        if ("C".equals(code)) return "compa\u00f1\u00eda";
        if ("O".equals(code)) return "organizaci\u00f3n";
        return "tipo de rol"; // Unknown codes get a generic label.
    }
    /**
     * Converts CR and CRLF to LF and trims. It rejects empty text unless allowed, text longer than
     * max, and any control character other than newline or tab.
     */
    private static String text(String value, int max, boolean empty) {
        String output = value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n').trim();
        if ((!empty && output.isEmpty()) || output.length() > max || output.matches("(?s).*[\\p{Cntrl}&&[^\\r\\n\\t]].*"))
            throw new IllegalArgumentException("Revisa el texto de la solicitud.");
        return output;
    }
    /**
     * Lowercases and collapses each run of whitespace to a single space.
     */
    private static String normalize(String value) { return value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim(); }
    /**
     * Blank input returns null, meaning no search filter; otherwise the term is limited to 120
     * characters and lowercased to match the lower() calls in the SQL.
     */
    private static String searchTerm(String value) {
        return value == null || value.trim().isEmpty() ? null : text(value, 120, false).toLowerCase(Locale.ROOT);
    }
    /**
     * Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
     */
    private static String hash(String value) {
        try { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64); for (byte item : bytes) out.append(String.format("%02x", item & 255));
            return out.toString(); } catch (Exception impossible) { throw new IllegalStateException("SHA-256 no est\u00e1 disponible.", impossible); }
    }
    /**
     * Keeps runtime exceptions as they are so callers still see security and argument errors by
     * type.
     */
    private static RuntimeException wrap(String message, Exception source) {
        return source instanceof RuntimeException ? (RuntimeException) source : new AdempiereException(message, source);
    }
}
