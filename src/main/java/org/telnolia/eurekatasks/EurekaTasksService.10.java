package org.telnolia.eurekatasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.model.MClientCustomization;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class EurekaTasksService {
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

    private void requireWritableTicket(int ticketId, String trxName) {
        if ("FINISHED".equals(DB.getSQLValueString(trxName,
                "SELECT ResolutionState FROM EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
            throw new IllegalStateException("El chat est\u00e1 terminado y es de solo lectura");
    }

    private void validateSource(int clientId, int orgId, String trxName) {
        if (DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId) != 1)
            throw new IllegalArgumentException("Compa\u00f1\u00eda reportante inv\u00e1lida");
        if (orgId > 0 && DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
                orgId, clientId) != 1)
            throw new IllegalArgumentException("Organizaci\u00f3n reportante inv\u00e1lida");
    }

    /**
     * An inactive or missing role yields null here, which passes validation and is returned as
     * null.
     */
    private String requesterRoleType(EurekaTasksDtos.Principal principal, String trxName) {
        String value = DB.getSQLValueString(trxName,
                "SELECT Type FROM AD_Role WHERE AD_Role_ID=? AND IsActive='Y'", principal.adRoleId);
        value = normalizeRequesterRoleType(value);
        validateRequesterRoleType(value, null, trxName);
        return value;
    }

    private void validateRequesterRoleType(String value, String previousValue, String trxName) {
        String normalized = normalizeRequesterRoleType(value);
        // A null or blank value, or one equal to the previous value after trimming, skips the
        // lookup, so an unchanged stored type stays accepted even if its list entry was later
        // deactivated.
        if (normalized == null || same(normalized, normalizeRequesterRoleType(previousValue)))
            return;
        // The value must be an active entry of the reference list bound to the active AD_Role.Type
        // column.
        int count = DB.getSQLValue(trxName, """
            SELECT COUNT(*)
              FROM AD_Ref_List l
              JOIN AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID
              JOIN AD_Table d ON d.AD_Table_ID=c.AD_Table_ID
             WHERE d.TableName='AD_Role'
               AND d.IsActive='Y'
               AND c.ColumnName='Type'
               AND c.IsActive='Y'
               AND l.Value=?
               AND l.IsActive='Y'
            """, normalized);
        if (count <= 0)
            throw new IllegalArgumentException("Tipo del solicitante inv\u00e1lido o inactivo");
    }

    /**
     * The customization is read through a fresh context holding only the client id, so the
     * caller's session client does not affect the check.
     */
    private void requireTaskConsultationsEnabled(int clientId) {
        Properties configurationContext = new Properties();
        Env.setContext(configurationContext, "#AD_Client_ID", clientId);
        if (!MClientCustomization.read(configurationContext).isTaskConsultationsEnabled())
            throw new SecurityException("Las consultas Task no est\u00e1n habilitadas para esta compa\u00f1\u00eda");
    }

    private void validateBoard(int id, String trx) {
        if (DB.getSQLValue(trx,
                "SELECT COUNT(*) FROM EKT_Board WHERE EKT_Board_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                id) != 1)
            throw new IllegalArgumentException("Tablero inexistente");
    }

    private void validateStatus(int id, int board, String trx) {
        if (DB.getSQLValue(trx,
                "SELECT COUNT(*) FROM EKT_Status WHERE EKT_Status_ID=? AND EKT_Board_ID=?"
                        + " AND AD_Client_ID=0 AND IsActive='Y'", id, board) != 1)
            throw new IllegalArgumentException("Estado inexistente o ajeno al tablero");
    }

    /**
     * Returns the lowest SeqNo active system board, or the value DB.getSQLValue returns when none
     * exists, without any check.
     */
    private int defaultBoard() {
        return DB.getSQLValue(null,
                "SELECT EKT_Board_ID FROM EKT_Board WHERE AD_Client_ID=0"
                + " AND IsActive='Y' ORDER BY SeqNo,EKT_Board_ID LIMIT 1");
    }

    /**
     * Boards are looked up by the fixed key "CLIENT" among system boards; if several match, the
     * lowest id wins.
     */
    private int clientRequestBoard() {
        int id = DB.getSQLValue(null, """
            SELECT EKT_Board_ID
              FROM EKT_Board
             WHERE AD_Client_ID=0
               AND Value=?
               AND IsActive='Y'
             ORDER BY EKT_Board_ID
             LIMIT 1
            """, "CLIENT");
        if (id <= 0)
            throw new IllegalStateException("No existe el tablero activo de requerimientos cliente");
        return id;
    }

    /**
     * The first status of a board is the one with the lowest SeqNo, ties broken by id.
     */
    private int firstStatus(int board) {
        int id = DB.getSQLValue(null,
                "SELECT EKT_Status_ID FROM EKT_Status WHERE EKT_Board_ID=?"
                + " AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Status_ID LIMIT 1", board);
        if (id <= 0)
            throw new IllegalArgumentException("El tablero no posee estados activos");
        return id;
    }

    private void insertStatus(int board, EurekaTasksDtos.Principal p, String value, String name,
                              String color, int seq, boolean closed, String trx) throws SQLException {
        String sql = "INSERT INTO EKT_Status(EKT_Status_ID,AD_Client_ID,AD_Org_ID,EKT_Board_ID,"
                + "Value,Name,Color,SeqNo,IsClosed,IsActive,Created,CreatedBy,Updated,UpdatedBy)"
                + " VALUES(?,0,0,?,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            // Statuses and events are system rows: client and org are always 0, and the acting
            // user is stored as both creator and updater.
            ps.setInt(1, next("ekt_status_seq", trx));
            ps.setInt(2, board); ps.setString(3, value); ps.setString(4, name);
            ps.setString(5, color); ps.setInt(6, seq); ps.setString(7, closed ? "Y" : "N");
            ps.setInt(8, p.adUserId); ps.setInt(9, p.adUserId); ps.executeUpdate();
        }
    }

    private void insertEvent(EurekaTasksDtos.Principal p, int ticket, String type,
                             String oldValue, String newValue, String description,
                             String trx) throws SQLException {
        String sql = "INSERT INTO EKT_TicketEvent(EKT_TicketEvent_ID,AD_Client_ID,AD_Org_ID,"
                + "EKT_Ticket_ID,EventType,OldValue,NewValue,Description,IsActive,Created,"
                + "CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,"
                + "CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, next("ekt_ticketevent_seq", trx)); ps.setInt(2, ticket);
            ps.setString(3, type); ps.setString(4, oldValue); ps.setString(5, newValue);
            ps.setString(6, description); ps.setInt(7, p.adUserId); ps.setInt(8, p.adUserId);
            ps.executeUpdate();
        }
    }

    /**
     * No event is written when both values are equal or both are null; stored old and new values
     * are cut to 500 characters.
     */
    private void auditChange(EurekaTasksDtos.Principal p, int ticket, String type,
                             String oldValue, String newValue, String description,
                             String trx) throws SQLException {
        if (!same(oldValue, newValue))
            insertEvent(p, ticket, type, truncate(oldValue, 500), truncate(newValue, 500),
                    description, trx);
    }

    /**
     * A missing row yields the id as text instead of failing, so an audit description can still be
     * built for a deleted reference.
     */
    private String lookupName(String table, String key, int id, String trxName) {
        String sql = "SELECT Name FROM " + identifier(table) + " WHERE "
                + identifier(key) + "=?";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : Integer.toString(id);
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("No fue posible resolver una referencia",
                    exception);
        }
    }

    /**
     * The sequence name is concatenated into the statement; callers pass fixed names.
     */
    private int next(String sequence, String trx) {
        return DB.getSQLValue(trx, "SELECT nextval('" + sequence + "')");
    }

    /**
     * Runs outside any transaction; column labels keep their query order in each row map, and a
     * column with a null value is still present with a null entry.
     */
    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++)
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar Eureka Tasks", e);
        }
    }

    /**
     * The lowest-id active mailbox for the environment wins; a missing or blank address is an
     * error, not a default.
     */
    private String supportAddress(String environment) {
        String sql = """
            SELECT MailboxAddress FROM EKT_GoogleMailbox
             WHERE EnvironmentKey=? AND IsActive='Y'
             ORDER BY EKT_GoogleMailbox_ID LIMIT 1
            """;
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setString(1, environment);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && !blank(rs.getString(1))) return rs.getString(1).trim();
            }
            throw new IllegalStateException("Falta configurar la casilla Gmail en Conexión Gmail");
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible consultar EKT_GoogleMailbox", e);
        }
    }

    /**
     * Any other configured address must appear literally among the values.
     */
    private static boolean containsSupportAddress(List<String> values, String configuredAddress) {
        // When one of the two fixed support addresses is configured, either of them is accepted.
        if (containsAddress(values, configuredAddress)) return true;
        if (!"helpdesk@mail.example".equalsIgnoreCase(configuredAddress)
                && !"support@mail.example".equalsIgnoreCase(configuredAddress)) return false;
        return containsAddress(values, "helpdesk@mail.example") || containsAddress(values, "support@mail.example");
    }

    private static boolean containsAddress(List<String> values, String expected) {
        if (values == null) return false;
        for (String v : values) {
            if (v == null) continue;
            // Each value may hold several addresses, such as a display name with one or more
            // mailboxes, so every match is checked rather than the whole string.
            Matcher matcher = EMAIL_ADDRESS.matcher(v);
            while (matcher.find()) if (expected.equalsIgnoreCase(matcher.group())) return true;
        }
        return false;
    }

    private void insertRequestAttachments(EurekaTasksDtos.Principal principal, int messageId,
                                          int sourceClientId,
                                          EurekaTasksDtos.TicketRequest request,
                                          List<Path> savedFiles, String trxName)
            throws Exception {
        // A null or empty list does nothing; otherwise the whole batch is validated before any
        // file is written.
        if (request.attachments == null || request.attachments.isEmpty()) return;
        EurekaTasksAttachmentPolicy.validateBatch(request.attachments);
        // Missing or non-positive document references are stored as 0.
        int tableId = positive(request.documentTableId) ? request.documentTableId : 0;
        int recordId = positive(request.documentRecordId) ? request.documentRecordId : 0;
        for (EurekaTasksDtos.AttachmentInput attachment : request.attachments) {
            validateAttachment(attachment);
            String type = attachment.contentType.toLowerCase(Locale.ROOT);
            EurekaTasksFileStorage.StoredFile stored = EurekaTasksFileStorage.store(sourceClientId,
                    tableId, recordId, attachment.fileName, type, attachment.content);
            // Each stored path is recorded before the row insert, so if the insert or a later step
            // fails the caller can remove files already written, as deleteFiles does.
            savedFiles.add(stored.absolutePath);
            String sql = """
                INSERT INTO EKT_ChatAttachment(EKT_ChatAttachment_ID,AD_Client_ID,AD_Org_ID,
                    EKT_ChatMessage_ID,FileName,ContentType,FileSize,RelativePath,IsActive,Created,
                    CreatedBy,Updated,UpdatedBy)
                VALUES(nextval('ekt_chatattachment_seq'),0,0,?,?,?,?,?,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)
                """;
            try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
                ps.setInt(1, messageId);
                ps.setString(2, truncate(attachment.fileName, 255));
                ps.setString(3, type);
                // FileSize is the raw byte count of the content, not a length taken from the
                // policy result.
                ps.setInt(4, attachment.content.length);
                ps.setString(5, stored.relativePath);
                ps.setInt(6, principal.adUserId);
                ps.setInt(7, principal.adUserId);
                ps.executeUpdate();
            }
        }
    }

    private static void validateAttachment(EurekaTasksDtos.AttachmentInput attachment) {
        if (attachment == null)
            throw new IllegalArgumentException("Falta el archivo adjunto");
        EurekaTasksAttachmentPolicy.ValidatedAttachment validated =
                EurekaTasksAttachmentPolicy.validate(attachment.fileName, attachment.contentType,
                        attachment.content);
        // The policy's normalized name and content type replace the input values, so the stored
        // file and the row use the validated forms.
        attachment.fileName = validated.fileName;
        attachment.contentType = validated.contentType;
    }

    /**
     * Cleanup errors are attached to the original failure as suppressed exceptions, so deleting
     * continues for the remaining files and the first error stays primary.
     */
    private static void deleteFiles(List<Path> files, Throwable failure) {
        for (Path file : files) {
            try {
                Files.deleteIfExists(file);
            } catch (Exception cleanupFailure) {
                failure.addSuppressed(cleanupFailure);
            }
        }
    }

    private static void validateTicketRequest(EurekaTasksDtos.TicketRequest r) {
        if (r == null || blank(r.title))
            throw new IllegalArgumentException("El título es obligatorio");
    }

    /** Normaliza el cuerpo persistido; el HTML se sanea. */
    public static String normalizeBody(String value, String bodyFormat) {
        String format = normalizeBodyFormat(bodyFormat);
        String body = value == null ? "" : value.trim();
        if (!"HTML".equals(format))
            return body;
        String safe = ABIRichText.sanitize(body);
        return safe == null ? "" : safe;
    }

    private static String normalizeBodyFormat(String value) {
        // A blank format defaults to TEXT; other values are compared in upper case, so "html" is
        // accepted as HTML.
        String format = blank(value) ? "TEXT" : value.trim().toUpperCase(Locale.ROOT);
        if (!"TEXT".equals(format) && !"BASIC_MARKDOWN".equals(format)
                && !"HTML".equals(format))
            throw new IllegalArgumentException("Formato de mensaje inválido");
        return format;
    }

    /**
     * Accepts an instant with offset such as "2024-01-02T03:04:05Z" first, then a local date-time
     * without offset, which is read in the JVM's default zone.
     */
    private static Timestamp parseTimestamp(String value) {
        if (blank(value)) return null;
        try {
            return Timestamp.from(Instant.parse(value));
        } catch (DateTimeParseException instantError) {
            try {
                return Timestamp.valueOf(LocalDateTime.parse(value));
            } catch (DateTimeParseException localError) {
                throw new IllegalArgumentException("La fecha debe usar ISO-8601");
            }
        }
    }

    private static void setNullableInt(PreparedStatement ps, int index, Integer value)
            throws SQLException {
        // Zero, negative and null all store SQL NULL.
        if (!positive(value)) ps.setNull(index, Types.NUMERIC); else ps.setInt(index, value);
    }

    private static boolean positive(Integer value) { return value != null && value > 0; }

    /**
     * Returns null for blank input; any other value must be exactly one character after trimming,
     * e.g. " S " becomes "S" while "SU" throws.
     */
    private static String normalizeRequesterRoleType(String value) {
        if (blank(value)) return null;
        String normalized = value.trim();
        if (normalized.length() != 1)
            throw new IllegalArgumentException(
                    "El tipo del solicitante debe ser un código de un carácter");
        return normalized;
    }

    private static String join(List<String> values) {
        return values == null ? null : String.join(",", values);
    }

    private static void requirePrincipal(EurekaTasksDtos.Principal p) {
        if (!EurekaTasksSecurity.isValidPrincipal(p))
            throw new SecurityException("La sesión no posee un usuario y rol activos asignados para Eureka Tasks.");
    }

    private static void requireSupport(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        if (!p.isSupport()) throw new SecurityException("Sólo el equipo de soporte puede realizar esta acción");
    }

    private static void requireAdmin(EurekaTasksDtos.Principal p) {
        requirePrincipal(p);
        if (!p.isAdmin())
            throw new SecurityException("Sólo los administradores de Eureka Tasks pueden modificar tickets");
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is needed to tell a real 0 from a missing value.
     */
    private static Integer nullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    private static boolean same(Object a, Object b) { return a == null ? b == null : a.equals(b); }

    private static String string(Object value) { return value == null ? null : String.valueOf(value); }

    private static boolean blank(String v) { return v == null || v.trim().isEmpty(); }

    private static String truncate(String v, int max) {
        return v != null && v.length() > max ? v.substring(0, max) : v;
    }

    /**
     * Only letters, digits and underscores are allowed, starting with a letter, because table,
     * column and alias names are concatenated into SQL.
     */
    private static String identifier(String v) {
        if (v != null && v.matches("[A-Za-z][A-Za-z0-9_]*")) return v;
        throw new IllegalArgumentException("Identificador de documento inválido");
    }

    static AccessScope ticketScope(EurekaTasksDtos.Principal principal, String alias) {
        /* Alias is restricted by identifier(). */
        alias = identifier(alias);
        // Callers with canViewAllClients get the always-true "1=1" with no parameters, so the
        // alias is checked but never used in the returned clause.
        if (principal.canViewAllClients) return new AccessScope("1=1", new Object[0]);
        // The org filter also admits organization 0, so client-wide tickets remain visible to
        // org-scoped principals, and it is skipped entirely when sourceOrgId is 0 or below.
        String orgClause = principal.sourceOrgId > 0
                ? " AND " + alias + ".Source_AD_Org_ID IN (0,?)" : "";
        List<Object> values = new ArrayList<>();
        values.add(principal.sourceClientId);
        if (principal.sourceOrgId > 0) values.add(principal.sourceOrgId);
        // Group values "0" and "1" see every ticket of their source client and organization, chats
        // included; only the client and optional org parameters are bound.
        if ("0".equals(principal.groupValue) || "1".equals(principal.groupValue))
            return new AccessScope(alias + ".Source_AD_Client_ID=?" + orgClause, values.toArray());
        // With no group value, chats are limited to the ones this user created, while non-chat
        // tickets of the client stay visible.
        if (blank(principal.groupValue)) {
            values.add(principal.adUserId);
            return new AccessScope(alias + ".Source_AD_Client_ID=?" + orgClause + " AND ("
                    + alias + ".TicketType<>'CHAT' OR "
                    + alias + ".CreatedBy=?)", values.toArray());
        }
        // The parameter order here must match the placeholders in the SQL below: client, optional
        // org, group value, EKT role, AD role, then the principal's client for the "IN (0,?)" role
        // lookup.
        values.add(principal.groupValue);
        values.add(principal.ektRoleId);
        values.add(principal.adRoleId);
        values.add(principal.clientId);
        // A chat is visible when its origin group equals the principal's group, or when an active
        // group access row of the principal's active EKT role grants that origin group. COALESCE
        // makes a null origin group match an empty one on both sides.
        String sql = alias + ".Source_AD_Client_ID=?" + orgClause + " AND ("
                + alias + ".TicketType<>'CHAT' OR COALESCE("
                + alias + ".OriginGroupValue,'')=COALESCE(?,'') OR EXISTS ("
                + "SELECT 1 FROM EKT_Role er JOIN EKT_RoleGroupAccess ga "
                + "ON ga.EKT_Role_ID=er.EKT_Role_ID AND ga.IsActive='Y' "
                + "WHERE er.EKT_Role_ID=? AND er.AD_Role_ID=? AND er.AD_Client_ID IN (0,?) "
                + "AND er.IsActive='Y' AND COALESCE(ga.VisibleGroupValue,'')=COALESCE("
                + alias + ".OriginGroupValue,'')))";
        return new AccessScope(sql, values.toArray());
    }

    /**
     * Used to append extra query parameters after those of an AccessScope, keeping their order
     * aligned with the placeholders.
     */
    private static Object[] concat(Object[] first, Object... second) {
        Object[] values = new Object[first.length + second.length];
        System.arraycopy(first, 0, values, 0, first.length);
        System.arraycopy(second, 0, values, first.length, second.length);
        return values;
    }

    static final class AccessScope {
        final String sql; final Object[] params;
        AccessScope(String sql, Object[] params) { this.sql = sql; this.params = params; }
    }

    private static final class ExistingChatMessage {
        final int id; final String body;
        ExistingChatMessage(int id, String body) { this.id = id; this.body = body; }
    }
}
