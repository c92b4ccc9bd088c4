package org.telnolia.eurekatasks;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class EurekaTasksService {
	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}",
            Pattern.CASE_INSENSITIVE);

    /**
     * SQL fragment and its bound parameters in placeholder order; callers append params after
     * their own.
     */
    static final class AccessScope {
        final String sql;

        final Object[] params;

        AccessScope(String sql, Object[] params) {
            this.sql = sql;
            this.params = params;
        }
    }

    /**
     * Emails are compared trimmed and lowercased, so the argument must already be lowercase; when
     * several active users share the address, the most recently updated wins, ties broken by
     * lowest id.
     */
    private GmailClientResolution findGmailUser(String email, String trxName) throws SQLException {
        String sql = "SELECT u.AD_User_ID,u.Name,u.AD_Client_ID,c.Name FROM AD_User u "
                + "JOIN AD_Client c ON c.AD_Client_ID=u.AD_Client_ID AND c.IsActive='Y' "
                + "WHERE u.IsActive='Y' AND lower(trim(u.EMail))=? ORDER BY u.Updated DESC,u.AD_User_ID LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setString(1, email);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                return new GmailClientResolution(email, rs.getInt(3), rs.getString(4), "usuario " + rs.getString(2),
                        rs.getInt(1), rs.getString(2));
            }
        }
    }

    private static String normalizeEmail(String value) {
        if (blank(value))
            throw new IllegalArgumentException("El remitente Gmail es obligatorio");
        Matcher matcher = EMAIL_ADDRESS.matcher(value);
        if (!matcher.find())
            throw new IllegalArgumentException("El remitente Gmail no contiene un correo válido");
        return matcher.group().toLowerCase(java.util.Locale.ROOT);
    }

    private static final class GmailClientResolution {
        private final String email;
        private final int clientId;
        private final String clientName;
        private final String matchType;
        private final Integer userId;
        private final String userName;

        private GmailClientResolution(String email, int clientId, String clientName, String matchType, Integer userId, String userName) {
            this.email = email;
            this.clientId = clientId;
            this.clientName = clientName;
            this.matchType = matchType;
            this.userId = userId;
            this.userName = userName;
        }

    }

    /**
     * Normalises and validates the requester role before taking sequence values, so an invalid
     * role consumes no ticket id or number.
     */
    private EurekaTasksDtos.IdResponse insertTicket(EurekaTasksDtos.Principal p, EurekaTasksDtos.TicketRequest r,
            int boardId, int statusId, int sourceClientId, int sourceOrgId, String trxName) throws SQLException {
        r.requesterRoleType = normalizeRequesterRoleType(r.requesterRoleType);
        validateRequesterRoleType(r.requesterRoleType, null, trxName);
        int ticketId = next("ekt_ticket_seq", trxName);
        long sequence = DB.getSQLValue(trxName, "SELECT nextval('ekt_ticketno_seq')");
        // The ticket number is date plus sequence with no padding, for example day 240315 and
        // sequence 42 give "REQ-24031542"; uniqueness rests on the sequence alone.
        String code = "REQ-" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")) + sequence;
        // Rows are stored under client and org 0, with the reporting company kept in
        // Source_AD_Client_ID and Source_AD_Org_ID; access queries depend on AD_Client_ID=0.
        String sql = "INSERT INTO EKT_Ticket(EKT_Ticket_ID,AD_Client_ID,AD_Org_ID,Source_AD_Client_ID,Source_AD_Org_ID,EKT_Board_ID,EKT_Status_ID,TicketNo,Title,Description,DescriptionFormat,Priority,Area,C_BPartner_ID,RequesterUser_ID,AssignedUser_ID,RequesterName,RequesterEmail,RequesterRoleType,DueDate,TicketType,OriginChannel,Origin_EKT_Role_ID,OriginGroupValue,ResolutionState,ContextTitle,ContextSnapshot,IsRead,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'N','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            int p2 = 1;
            ps.setInt(p2++, ticketId);
            ps.setInt(p2++, sourceClientId);
            ps.setInt(p2++, sourceOrgId);
            ps.setInt(p2++, boardId);
            ps.setInt(p2++, statusId);
            ps.setString(p2++, code);
            ps.setString(p2++, truncate(r.title, 255));
            ps.setString(p2++, r.description);
            ps.setString(p2++, normalizeBodyFormat(r.bodyFormat));
            ps.setString(p2++, "MEDIUM");
            ps.setString(p2++, truncate(r.area, 80));
            setNullableInt(ps, p2++, r.businessPartnerId);
            setNullableInt(ps, p2++, r.requesterUserId);
            setNullableInt(ps, p2++, r.assignedUserId);
            ps.setString(p2++, truncate(r.requesterName, 120));
            ps.setString(p2++, truncate(r.requesterEmail, 320));
            ps.setString(p2++, r.requesterRoleType);
            ps.setTimestamp(p2++, parseTimestamp(r.dueDate));
            // Any ticket type other than CHAT, in any letter case, is stored as REQUEST.
            ps.setString(p2++, "CHAT".equalsIgnoreCase(r.ticketType) ? "CHAT" : "REQUEST");
            String origin = blank(r.originChannel) ? "FORM" : r.originChannel.trim().toUpperCase(Locale.ROOT);
            ps.setString(p2++, origin);
            // A role id of zero or less is stored as NULL.
            setNullableInt(ps, p2++, p.ektRoleId > 0 ? Integer.valueOf(p.ektRoleId) : null);
            ps.setString(p2++, truncate(p.groupValue, 60));
            ps.setString(p2++, "OPEN");
            ps.setString(p2++, truncate(r.contextTitle, 255));
            ps.setString(p2++, r.contextSnapshot);
            ps.setInt(p2++, p.adUserId);
            // The last placeholder takes the plain index; CreatedBy and UpdatedBy are both the
            // acting user.
            ps.setInt(p2, p.adUserId);
            ps.executeUpdate();
        }
        return new EurekaTasksDtos.IdResponse(ticketId, code);
    }

    private void insertLink(EurekaTasksDtos.Principal p, int ticketId, int sourceClientId, int sourceOrgId, int tableId,
            int recordId, Integer windowId, String trxName) throws SQLException {
        String sql = "INSERT INTO EKT_TicketLink(EKT_TicketLink_ID,AD_Client_ID,AD_Org_ID,EKT_Ticket_ID,Source_AD_Client_ID,Source_AD_Org_ID,AD_Table_ID,Record_ID,AD_Window_ID,LinkType,IsActive,Created,CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,?,?,?,'DOCUMENT','Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, next("ekt_ticketlink_seq", trxName));
            ps.setInt(2, ticketId);
            ps.setInt(3, sourceClientId);
            ps.setInt(4, sourceOrgId);
            ps.setInt(5, tableId);
            ps.setInt(6, recordId);
            setNullableInt(ps, 7, windowId);
            ps.setInt(8, p.adUserId);
            ps.setInt(9, p.adUserId);
            ps.executeUpdate();
        }
    }

    /**
     * Resolves a readable label only when the session context belongs to this principal, role and
     * company and grants window, table and record read; otherwise the caller's fallback text, or
     * "Registro relacionado" when that is blank, is used.
     */
    private DocumentReference authorizedDocumentReference(EurekaTasksDtos.Principal p, int sourceClientId,
            int sourceOrgId, int tableId, int recordId, int windowId, String fallback) {
        try {
            Properties ctx = Env.getCtx();
            // Only resolve the document label when the active session matches the principal and company
            if (ctx == null || Env.getAD_User_ID(ctx) != p.adUserId || Env.getAD_Role_ID(ctx) != p.adRoleId
                    || Env.getAD_Client_ID(ctx) != sourceClientId || p.clientId != sourceClientId)
                return new DocumentReference(windowId, blank(fallback) ? "Registro relacionado" : fallback);
            AssistantSecurity.requireWindowRead(ctx, windowId);
            AssistantSecurity.requireTableRead(ctx, tableId);
            AssistantSecurity.requireRecordRead(ctx, tableId, recordId);
            return documentReference(p, tableId, recordId, windowId);
        } catch (RuntimeException denied) {
            return new DocumentReference(windowId, blank(fallback) ? "Registro relacionado" : fallback);
        }
    }

    /**
     * Builds a "Window: identifier" label, for example "Invoice: 1000123", falling back to
     * "Registro: <recordId>" when the table has no active key or any query fails.
     */
    private DocumentReference documentReference(EurekaTasksDtos.Principal p, int tableId, int recordId,
            int storedWindowId) {
        String language = Env.getAD_Language(Env.getCtx());
        String metadata = "SELECT t.TableName,c.ColumnName,COALESCE(wt.Name,w.Name,tt.Name,t.Name),w.AD_Window_ID FROM AD_Table t "
                + "JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y' "
                + "LEFT JOIN AD_Table_Trl tt ON tt.AD_Table_ID=t.AD_Table_ID AND tt.AD_Language=? "
                + "LEFT JOIN LATERAL (SELECT aw.AD_Window_ID,aw.Name FROM AD_Tab tab JOIN AD_Window aw ON aw.AD_Window_ID=tab.AD_Window_ID AND aw.IsActive='Y' "
                + "WHERE tab.AD_Table_ID=t.AD_Table_ID AND tab.IsActive='Y' ORDER BY CASE WHEN tab.Tablevel=0 THEN 0 ELSE 1 END,tab.SeqNo,aw.AD_Window_ID LIMIT 1) w ON true "
                + "LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language=? WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(metadata, null)) {
            ps.setString(1, language);
            ps.setString(2, language);
            ps.setInt(3, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return new DocumentReference(storedWindowId, "Registro: " + recordId);
                String table = identifier(rs.getString(1));
                String key = identifier(rs.getString(2));
                String windowName = rs.getString(3);
                // A stored window id wins over the derived one; its translated name replaces the
                // derived name only when that name is not blank.
                int resolvedWindow = storedWindowId > 0 ? storedWindowId : rs.getInt(4);
                if (storedWindowId > 0) {
                    String translated = DB.getSQLValueString(null,
                            "SELECT COALESCE(wt.Name,w.Name) FROM AD_Window w LEFT JOIN AD_Window_Trl wt ON wt.AD_Window_ID=w.AD_Window_ID AND wt.AD_Language=? WHERE w.AD_Window_ID=?",
                            language, Integer.valueOf(storedWindowId));
                    if (!blank(translated))
                        windowName = translated;
                }
                // First non-empty identifying column of the record
                String identifierValue = null;
                // Tries Value, then DocumentNo, then Name, and keeps the first non-empty value; a
                // column the table lacks is skipped, so a table with none of them shows the record
                // id.
                for (String candidate : new String[] { "Value", "DocumentNo", "Name" }) {
                    if (hasColumn(tableId, candidate)) {
                        identifierValue = DB.getSQLValueString(null,
                                "SELECT NULLIF(trim(CAST(" + identifier(candidate) + " AS text)),'') FROM " + table
                                        + " WHERE " + key + "=?",
                                recordId);
                        if (!blank(identifierValue))
                            break;
                    }
                }
                if (blank(identifierValue))
                    identifierValue = Integer.toString(recordId);
                if (blank(windowName))
                    windowName = "Registro";
                return new DocumentReference(resolvedWindow, windowName + ": " + identifierValue);
            }
        } catch (Exception e) {
            return new DocumentReference(storedWindowId, "Registro: " + recordId);
        }
    }

    private boolean hasColumn(int tableId, String column) {
        return DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND lower(ColumnName)=lower(?) AND IsActive='Y'",
                tableId, column) > 0;
    }

    /**
     * Values that are not numbers, including null, count as 0; fractional or oversized numbers are
     * truncated by intValue.
     */
    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static final class DocumentReference {
        final int windowId;

        final String label;

        DocumentReference(int windowId, String label) {
            this.windowId = windowId;
            this.label = label;
        }
    }

    /**
     * Requires a positive table and record, a session matching the principal and company, and read
     * access; the window check runs only when a window id is given.
     */
    private void validateDocument(EurekaTasksDtos.Principal p, int sourceClientId, Integer tableId, Integer recordId,
            Integer windowId) {
        if (!positive(tableId) || !positive(recordId))
            throw new IllegalArgumentException("Tabla y registro del documento son obligatorios");
        Properties ctx = Env.getCtx();
        if (ctx == null || Env.getAD_User_ID(ctx) != p.adUserId || Env.getAD_Role_ID(ctx) != p.adRoleId
                || Env.getAD_Client_ID(ctx) != sourceClientId || p.clientId != sourceClientId)
            throw new SecurityException("El documento debe pertenecer a la compañía activa");
        AssistantSecurity.requireTableRead(ctx, tableId);
        if (positive(windowId))
            AssistantSecurity.requireWindowRead(ctx, windowId);
        AssistantSecurity.requireRecordRead(ctx, tableId.intValue(), recordId.intValue());
        String sql = "SELECT t.TableName,c.ColumnName FROM AD_Table t "
                + "JOIN AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND c.IsKey='Y' AND c.IsActive='Y' "
                + "WHERE t.AD_Table_ID=? AND t.IsActive='Y' LIMIT 1";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, tableId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new IllegalArgumentException("La tabla del documento no posee clave activa");
                String table = identifier(rs.getString(1));
                String key = identifier(rs.getString(2));
                // Only tables with an AD_Client_ID column are filtered by company; other tables
                // only need the record to exist.
                int hasClient = DB.getSQLValue(null,
                        "SELECT COUNT(*) FROM AD_Column WHERE AD_Table_ID=? AND lower(ColumnName)='ad_client_id' AND IsActive='Y'",
                        tableId.intValue());
                String check = "SELECT COUNT(*) FROM " + table + " WHERE " + key + "=?"
                        + (hasClient > 0 ? " AND AD_Client_ID=?" : "");
                int count = hasClient > 0 ? DB.getSQLValue(null, check, recordId.intValue(), sourceClientId)
                        : DB.getSQLValue(null, check, recordId.intValue());
                // Exactly one row is required, so a duplicated key or a missing record both fail.
                if (count != 1)
                    throw new IllegalArgumentException("El documento no existe en la compañía indicada");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("No fue posible validar el documento", e);
        }
    }

    private void validateOptionalReferences(EurekaTasksDtos.Principal p, int sourceClientId,
            EurekaTasksDtos.TicketRequest r) {
        validateReference("C_BPartner", "C_BPartner_ID", r.businessPartnerId, sourceClientId, true);
        validateRequesterReference(r.requesterUserId, sourceClientId);
        validateReference("AD_User", "AD_User_ID", r.assignedUserId, sourceClientId, false);
        validateAssignableUser(p, r.assignedUserId, null, null);
    }

    /**
     * The requester may belong to the ticket company or to System (client 0).
     */
    private void validateRequesterReference(Integer userId, int clientId) {
        if (!positive(userId))
            return;
        int count = DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND IsActive='Y' AND AD_Client_ID IN (0,?)",
                userId.intValue(), clientId);
        if (count != 1)
            throw new IllegalArgumentException("AD_User no es válido para el ticket");
    }

    /**
     * Id null or not positive means no reference and is accepted; sameClient false accepts a row
     * from any company.
     */
    private void validateReference(String table, String key, Integer id, int clientId, boolean sameClient) {
        if (!positive(id))
            return;
        // Only whitelisted table/key pairs are concatenated into the query
        if (!("C_BPartner".equals(table) && "C_BPartner_ID".equals(key))
                && !("AD_User".equals(table) && "AD_User_ID".equals(key)))
            throw new IllegalArgumentException("Referencia de ticket no permitida");
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + key + "=? AND IsActive='Y'"
                + (sameClient ? " AND AD_Client_ID=?" : "");
        int count = sameClient ? DB.getSQLValue(null, sql, id.intValue(), clientId)
                : DB.getSQLValue(null, sql, id.intValue());
        if (count != 1)
            throw new IllegalArgumentException(table + " no es válido para el ticket");
    }

    /**
     * A null or non-positive requested value falls back to the principal's source client; zero is
     * accepted and only negative values fail.
     */
    private int sourceClient(EurekaTasksDtos.Principal p, Integer requested) {
        int value = requested != null && requested.intValue() > 0 ? requested.intValue() : p.sourceClientId;
        if (value < 0)
            throw new IllegalArgumentException("Debe indicar la compañía reportante");
        if (!p.canViewAllClients && value != p.sourceClientId)
            throw new SecurityException("No puede crear tickets para otra compañía");
        return value;
    }

    /**
     * A technician must be an active System user; keeping the current assignee skips the
     * visibility check, so an assignee hidden later can stay on the ticket.
     */
    private void validateAssignableUser(EurekaTasksDtos.Principal principal, Integer userId, Integer currentUserId,
            String trxName) {
        if (!positive(userId))
            return;
        int count = DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                userId.intValue());
        if (count != 1)
            throw new IllegalArgumentException("El técnico debe ser un usuario activo de System");
        if ((currentUserId != null && currentUserId.intValue() == userId.intValue())
                || isVisiblePerson(principal, userId, trxName))
            return;
        throw new IllegalArgumentException("Técnico no disponible");
    }

    /**
     * Only support principals are checked, and keeping the current company is always allowed.
     */
    private void validateVisibleClientChange(EurekaTasksDtos.Principal principal, int requested, int current,
            String trxName) {
        if (!principal.isSupport())
            return;
        if (requested != current && !isVisibleClient(principal, requested, trxName))
            throw new IllegalArgumentException("Empresa no disponible");
    }

    /**
     * A user with no visibility row counts as visible; only an active row with IsVisible other
     * than Y hides them within the principal's client and org.
     */
    private boolean isVisiblePerson(EurekaTasksDtos.Principal principal, int userId, String trxName) {
        return DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_User u LEFT JOIN EKT_EntityVisibility v "
                        + "ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' "
                        + "AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
                        + "WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'",
                Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(userId)) == 1;
    }

    /**
     * Client 0 never qualifies; without canViewAllClients only the principal's own source client
     * can be visible.
     */
    private boolean isVisibleClient(EurekaTasksDtos.Principal principal, int clientId, String trxName) {
        if (!principal.canViewAllClients && clientId != principal.sourceClientId)
            return false;
        return DB.getSQLValue(trxName,
                "SELECT COUNT(*) FROM AD_Client c LEFT JOIN EKT_EntityVisibility v "
                        + "ON v.Scope_AD_Client_ID=? AND v.Scope_AD_Org_ID=? AND v.EntityType='CLIENT' "
                        + "AND v.Entity_ID=c.AD_Client_ID AND v.IsActive='Y' "
                        + "WHERE c.AD_Client_ID=? AND c.AD_Client_ID>0 AND c.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'",
                Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), Integer.valueOf(clientId)) == 1;
    }

    /**
     * Same access rule as lockTicketAccess but without a lock; COUNT must be exactly 1, so a
     * missing or out-of-scope ticket both raise SecurityException.
     */
    private void validateTicketAccess(EurekaTasksDtos.Principal principal, int ticketId, String trxName) {
        AccessScope scope = ticketScope(principal, "t");
        String sql = "SELECT COUNT(*) FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                + "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql;
        // Ticket id is the first placeholder and the scope parameters follow it in order, so the
        // array must match the placeholder order in scope.sql appended after "t.EKT_Ticket_ID=?".
        int count = DB.getSQLValue(trxName, sql, concat(new Object[] { Integer.valueOf(ticketId) }, scope.params));
        if (count != 1)
            throw new SecurityException("No tiene acceso al ticket indicado");
    }

    /**
     * Locks the ticket row inside the caller's transaction and fails with SecurityException when
     * the ticket is missing, inactive, not stored under client 0, or outside the principal's
     * scope; a null trxName would release the lock at once.
     */
    static void lockTicketAccess(EurekaTasksDtos.Principal principal, int ticketId, String trxName)
            throws SQLException {
        requirePrincipal(principal);
        AccessScope scope = ticketScope(principal, "t");
        String sql = "SELECT t.EKT_Ticket_ID FROM EKT_Ticket t WHERE t.EKT_Ticket_ID=? "
                + "AND t.AD_Client_ID=0 AND t.IsActive='Y' AND " + scope.sql + " FOR UPDATE OF t";
        try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
            ps.setInt(1, ticketId);
            // Scope parameters follow the ticket id
            for (int i = 0; i < scope.params.length; i++)
                ps.setObject(i + 2, scope.params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new SecurityException("No tiene acceso al ticket indicado");
            }
        }
    }

}
