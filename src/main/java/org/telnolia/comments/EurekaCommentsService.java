/*
 * Reads and writes the chat comments (CM_Chat and CM_ChatEntry rows) of one business record, given
 * by table and record ids, within the session's client, role and organizations. Every public
 * method first calls requireRecordAccess. It checks the session context, the role's access and the
 * record itself, then returns a SessionAccess snapshot whose ids later queries bind as parameters.
 * Writes go through inTransaction, which either joins a caller-supplied transaction or opens,
 * commits and closes its own. add serializes work per record with an advisory lock, while edit and
 * remove treat the Updated timestamp as an optimistic version. Results come back as immutable
 * Comment values whose owned flag marks rows created by the session user.
 */
package org.telnolia.comments;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MChat;
import org.compiere.model.MChatEntry;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Focused access to iDempiere chat comments for one authorized business record. */
public final class EurekaCommentsService {

    /**
     * The limit applies to the text after requireText has normalized line endings and trimmed it,
     * so surrounding whitespace does not count toward it.
     */
    private static final int MAX_COMMENT_LENGTH = 10_000;
    /**
     * This is joined into the SQL text as a literal list, not bound. Both the chat and each entry
     * must carry one of these codes to be listed or changed.
     */
    private static final String VISIBLE_CONFIDENTIALITY = "('A','P','I')";

    private final Properties ctx;
    private final int tableId;
    private final int recordId;
    private final String description;
    /**
     * This is null when the object is built through the public constructor. Reads then run outside
     * any named transaction, and each write opens and commits its own transaction.
     */
    private final String externalTrxName;

    public EurekaCommentsService(Properties ctx, int tableId, int recordId, String description) {
        this(ctx, tableId, recordId, description, null);
    }

    /**
     * This package-private overload lets a caller run reads and writes inside its own transaction.
     * inTransaction then neither commits nor rolls back, leaving that to the transaction's owner.
     */
    EurekaCommentsService(Properties ctx, int tableId, int recordId,
            String description, String externalTrxName) {
        this.ctx = ctx;
        this.tableId = tableId;
        this.recordId = recordId;
        // The description is only used to name a chat that add creates; null becomes an empty
        // string.
        this.description = description == null ? "" : description;
        this.externalTrxName = externalTrxName;
    }

    /**
     * Returns every active, visible entry of the record's active, visible chats, oldest first.
     * Ties are broken by entry id so the order is stable, and the returned list is unmodifiable.
     */
    public List<Comment> list() {
        SessionAccess access = requireRecordAccess();
        // The author falls back to 'Usuario ' plus the creator id when no AD_User row matches; for
        // example, creator 104 with no user row shows as 'Usuario 104'.
        String sql = "SELECT e.CM_ChatEntry_ID,e.CM_Chat_ID,e.CharacterData,"
                + "e.Created,e.Updated,e.CreatedBy,"
                + "COALESCE(u.Name,'Usuario '||e.CreatedBy),e.ConfidentialType,"
                + "e.AD_Org_ID,c.AD_Org_ID "
                + "FROM adempiere.CM_Chat c "
                + "JOIN adempiere.CM_ChatEntry e ON e.CM_Chat_ID=c.CM_Chat_ID "
                + "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=e.CreatedBy "
                + "WHERE c.AD_Client_ID=? AND c.AD_Table_ID=? "
                + "AND c.Record_ID=? AND c.IsActive='Y' "
                + "AND c.ConfidentialType IN " + VISIBLE_CONFIDENTIALITY + " "
                + "AND e.AD_Client_ID=? AND e.IsActive='Y' "
                + "AND e.ConfidentialType IN " + VISIBLE_CONFIDENTIALITY + " "
                + "ORDER BY e.Created,e.CM_ChatEntry_ID";
        List<Comment> comments = new ArrayList<Comment>();
        // The client id is bound twice, once for the chat and once for the entry, so neither row
        // can come from another client.
        try (PreparedStatement ps = DB.prepareStatement(sql, externalTrxName)) {
            ps.setInt(1, access.clientId);
            ps.setInt(2, tableId);
            ps.setInt(3, recordId);
            ps.setInt(4, access.clientId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int entryOrg = rs.getInt(9);
                    int chatOrg = rs.getInt(10);
                    // Organization filtering happens here in Java, after the query. A row is
                    // skipped unless the role can see both the entry's and the chat's
                    // organization, so hidden rows are simply absent from the result.
                    if (!access.role.isOrgAccess(entryOrg, false)
                            || !access.role.isOrgAccess(chatOrg, false)) {
                        continue;
                    }
                    // Column 6 is read twice: once as createdBy, and once to set owned when it
                    // equals the session user.
                    comments.add(new Comment(rs.getInt(1), rs.getInt(2),
                            rs.getString(3), rs.getTimestamp(4), rs.getTimestamp(5),
                            rs.getInt(6), rs.getString(7),
                            rs.getInt(6) == access.userId));
                }
            }
        } catch (SQLException e) {
            throw new AdempiereException("No fue posible cargar los comentarios.", e);
        }
        return Collections.unmodifiableList(comments);
    }

    /**
     * Appends an entry to one of the record's chats. It reuses preferredChatId when that is an
     * active, visible chat of the record in the record's organization; otherwise it takes the
     * latest such chat, or creates a new one.
     */
    public Comment add(int preferredChatId, String text) {
        // Text is checked before access, so empty or oversized input fails without any database
        // work.
        String value = requireText(text);
        SessionAccess access = requireRecordAccess();
        return inTransaction("EurekaCommentAdd", trx -> {
            // The lock must come before resolveChatId. Without it, two concurrent adds on a record
            // with no chat could both see none and each create a chat.
            lockRecord(access, trx);
            int chatId = resolveChatId(access, preferredChatId, trx);
            MChat chat;
            // resolveChatId yields a non-positive value when no row matches, which selects the
            // new-chat branch.
            if (chatId > 0) {
                chat = new MChat(ctx, chatId, trx);
            } else {
                chat = new MChat(ctx, tableId, recordId, description, trx);
                // New chats take the organization of the commented record.
                chat.setAD_Org_ID(access.recordOrgId);
                chat.saveEx();
            }
            MChatEntry entry = new MChatEntry(chat, value);
            // The entry takes the record's organization, not the session's, so later chat lookups
            // and the org-bound updates match it.
            entry.setAD_Org_ID(access.recordOrgId);
            entry.setAD_User_ID(access.userId);
            entry.saveEx();
            // Rereads the row to return the database-assigned Created and Updated values and the
            // author name. The returned Updated is the version that edit and remove expect next.
            // If the reread finds nothing, its SecurityException rolls back an internally owned
            // transaction.
            return loadOwned(entry.getCM_ChatEntry_ID(), access, trx);
        });
    }

    /**
     * Replaces the text of an entry the session user created, but only while its Updated still
     * equals expectedUpdated.
     */
    public Comment edit(int entryId, Timestamp expectedUpdated, String text) {
        String value = requireText(text);
        SessionAccess access = requireRecordAccess();
        // A null version is rejected up front. In SQL, Updated=NULL never matches, so it would
        // always be reported as a concurrent change.
        if (expectedUpdated == null) {
            throw new IllegalArgumentException("Falta la versión del comentario.");
        }
        return inTransaction("EurekaCommentEdit", trx -> {
            EntryAccess entry = requireOwnedEntry(entryId, access, trx);
            // Optimistic lock: the update only applies while Updated still
            // matches the version the caller has seen.
            int changed = DB.executeUpdateEx(
                    "UPDATE adempiere.CM_ChatEntry SET CharacterData=?,"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                            + "WHERE CM_ChatEntry_ID=? AND AD_Client_ID=? "
                            + "AND AD_Org_ID=? AND CreatedBy=? AND Updated=? "
                            + "AND IsActive='Y'",
                    new Object[] {value, access.userId, entryId, access.clientId,
                            entry.orgId, access.userId, expectedUpdated}, trx);
            // Zero rows means the entry was saved, deactivated or moved to another organization
            // since the caller read it, so its Updated or filters no longer match.
            if (changed != 1) {
                throw new IllegalStateException("El comentario cambió en otra sesión. "
                        + "Actualiza el historial antes de guardar.");
            }
            // The result carries the new Updated value, which the caller must use as the version
            // for any further edit or remove.
            return loadOwned(entryId, access, trx);
        });
    }

    /**
     * Soft-deletes an owned entry by setting IsActive to 'N', under the same version check as
     * edit; the row stays in the table.
     */
    public void remove(int entryId, Timestamp expectedUpdated) {
        SessionAccess access = requireRecordAccess();
        if (expectedUpdated == null) {
            throw new IllegalArgumentException("Falta la versión del comentario.");
        }
        inTransaction("EurekaCommentRemove", trx -> {
            EntryAccess entry = requireOwnedEntry(entryId, access, trx);
            int changed = DB.executeUpdateEx(
                    "UPDATE adempiere.CM_ChatEntry SET IsActive='N',"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                            + "WHERE CM_ChatEntry_ID=? AND AD_Client_ID=? "
                            + "AND AD_Org_ID=? AND CreatedBy=? AND Updated=? "
                            + "AND IsActive='Y'",
                    new Object[] {access.userId, entryId, access.clientId,
                            entry.orgId, access.userId, expectedUpdated}, trx);
            if (changed != 1) {
                throw new IllegalStateException("El comentario cambió en otra sesión. "
                        + "Actualiza el historial antes de eliminar.");
            }
            // Deactivate the chat once it has no active entries left.
            DB.executeUpdateEx(
                    "UPDATE adempiere.CM_Chat c SET IsActive='N',"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
                            + "WHERE c.CM_Chat_ID=? AND c.AD_Client_ID=? "
                            + "AND NOT EXISTS (SELECT 1 FROM adempiere.CM_ChatEntry e "
                            + "WHERE e.CM_Chat_ID=c.CM_Chat_ID AND e.IsActive='Y')",
                    new Object[] {access.userId, entry.chatId, access.clientId}, trx);
            // Work must return a value, so this void operation returns null.
            return null;
        });
    }

    /**
     * Answers whether list would return at least one comment, using a single EXISTS query instead
     * of loading rows.
     */
    public boolean hasVisibleComments() {
        SessionAccess access = requireRecordAccess();
        // Unlike list, organization filtering is done in SQL. The role's clause is rewritten once
        // for the chat alias and once for the entry alias, and a null clause adds no organization
        // condition.
        String orgWhere = access.role.getOrgWhere(false);
        StringBuilder sql = new StringBuilder(
                "SELECT CASE WHEN EXISTS (SELECT 1 FROM adempiere.CM_Chat c "
                        + "JOIN adempiere.CM_ChatEntry e ON e.CM_Chat_ID=c.CM_Chat_ID "
                        + "WHERE c.AD_Client_ID=? AND c.AD_Table_ID=? "
                        + "AND c.Record_ID=? AND c.IsActive='Y' "
                        + "AND c.ConfidentialType IN ('A','P','I') "
                        + "AND e.AD_Client_ID=? AND e.IsActive='Y' "
                        + "AND e.ConfidentialType IN ('A','P','I')");
        if (orgWhere != null) {
            sql.append(" AND ").append(orgWhere.replace("AD_Org_ID", "c.AD_Org_ID"));
            sql.append(" AND ").append(orgWhere.replace("AD_Org_ID", "e.AD_Org_ID"));
        }
        sql.append(") THEN 1 ELSE 0 END");
        // Only the four placeholders are bound; the organization clause is inlined text taken from
        // the role.
        return DB.getSQLValueEx(externalTrxName, sql.toString(), access.clientId,
                tableId, recordId, access.clientId) == 1;
    }

    /**
     * Performs all gating before any comment query. Session and record ids must be positive, and
     * the role needs access to the client, the session organization, the table and the record. The
     * record is then loaded to confirm it exists, belongs to the session client and sits in an
     * accessible organization.
     */
    private SessionAccess requireRecordAccess() {
        int clientId = Env.getAD_Client_ID(ctx);
        int userId = Env.getAD_User_ID(ctx);
        int roleId = Env.getAD_Role_ID(ctx);
        int sessionOrgId = Env.getAD_Org_ID(ctx);
        if (clientId <= 0 || userId <= 0 || roleId <= 0
                || tableId <= 0 || recordId <= 0) {
            throw new IllegalStateException("La sesión o el registro ya no son válidos.");
        }
        MRole role = MRole.get(ctx, roleId, userId, false);
        if (role == null || !role.isClientAccess(clientId, false)
                || !role.isOrgAccess(sessionOrgId, false)
                || !role.isTableAccess(tableId, true)
                || !role.isRecordAccess(tableId, recordId, true)) {
            throw new SecurityException("No tienes acceso al registro de estos comentarios.");
        }

        MTable table = MTable.get(ctx, tableId);
        // The record is loaded with externalTrxName, not with the write transaction later passed
        // to Work.
        PO record = table == null ? null : table.getPO(recordId, externalTrxName);
        if (record == null || record.get_ID() != recordId
                || record.getAD_Client_ID() != clientId
                || !role.isOrgAccess(record.getAD_Org_ID(), false)) {
            throw new SecurityException("El registro no pertenece a la compañía "
                    + "u organización autorizada.");
        }
        // Records whose IsSOTrx column is false use the table's purchase window when one is set.
        // For example, a table with window 143 and purchase window 181 checks 181 for such a
        // record, and 143 when IsSOTrx is true or absent. A window id of zero skips the check.
        int windowId = table.getAD_Window_ID();
        if (record.get_ColumnIndex("IsSOTrx") >= 0
                && !record.get_ValueAsBoolean("IsSOTrx")
                && table.getPO_Window_ID() > 0) {
            windowId = table.getPO_Window_ID();
        }
        if (windowId > 0 && role.getWindowAccess(windowId) == null) {
            throw new SecurityException("No tienes acceso a la ventana de este registro.");
        }
        // The record's organization is captured here; it later decides where new chats and entries
        // are stored and which chat is reused.
        return new SessionAccess(clientId, userId, role, record.getAD_Org_ID());
    }

    /**
     * Returns at most one chat id. Sorting puts preferredChatId first only when it passes every
     * filter, so an id from another record, organization or client is ignored, and the
     * latest-updated chat, then the highest id, is taken. A preferredChatId of 0 never matches.
     */
    private int resolveChatId(SessionAccess access, int preferredChatId, String trx) {
        return DB.getSQLValueEx(trx, "SELECT CM_Chat_ID FROM adempiere.CM_Chat "
                + "WHERE AD_Client_ID=? AND AD_Org_ID=? AND AD_Table_ID=? "
                + "AND Record_ID=? AND IsActive='Y' "
                + "AND ConfidentialType IN ('A','P','I') "
                + "ORDER BY CASE WHEN CM_Chat_ID=? THEN 0 ELSE 1 END,"
                + "Updated DESC,CM_Chat_ID DESC LIMIT 1",
                access.clientId, access.recordOrgId, tableId, recordId,
                preferredChatId);
    }

    private void lockRecord(SessionAccess access, String trx) throws SQLException {
        // Transaction-scoped advisory lock that serializes writes per
        // client/table/record.
        long lockKey = ((long) access.clientId << 32)
                ^ ((long) tableId << 16) ^ recordId;
        try (PreparedStatement ps = DB.prepareStatement(
                "SELECT pg_advisory_xact_lock(?)", trx)) {
            ps.setLong(1, lockKey);
            ps.execute();
        }
    }

    /**
     * Returns one entry only if the session user created it, it is active and visible, and its
     * chat belongs to this client, table and record; owned is always true. Unlike
     * requireOwnedEntry, it does not filter on the chat's IsActive.
     */
    private Comment loadOwned(int entryId, SessionAccess access, String trx)
            throws SQLException {
        String sql = "SELECT e.CM_ChatEntry_ID,e.CM_Chat_ID,e.CharacterData,"
                + "e.Created,e.Updated,e.CreatedBy,"
                + "COALESCE(u.Name,'Usuario '||e.CreatedBy) "
                + "FROM adempiere.CM_ChatEntry e "
                + "JOIN adempiere.CM_Chat c ON c.CM_Chat_ID=e.CM_Chat_ID "
                + "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=e.CreatedBy "
                + "WHERE e.CM_ChatEntry_ID=? AND e.AD_Client_ID=? "
                + "AND e.CreatedBy=? AND e.IsActive='Y' "
                + "AND e.ConfidentialType IN ('A','P','I') "
                + "AND c.ConfidentialType IN ('A','P','I') "
                + "AND c.AD_Client_ID=? AND c.AD_Table_ID=? AND c.Record_ID=?";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, entryId);
            ps.setInt(2, access.clientId);
            ps.setInt(3, access.userId);
            ps.setInt(4, access.clientId);
            ps.setInt(5, tableId);
            ps.setInt(6, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SecurityException("El comentario guardado no está autorizado.");
                }
                return new Comment(rs.getInt(1), rs.getInt(2), rs.getString(3),
                        rs.getTimestamp(4), rs.getTimestamp(5), rs.getInt(6),
                        rs.getString(7), true);
            }
        }
    }

    /**
     * Guards edit and remove. It applies the same ownership filters as loadOwned plus an active
     * chat, then requires the role to see both the entry's and the chat's organizations. Any miss
     * throws SecurityException, which rolls back an internally owned transaction.
     */
    private EntryAccess requireOwnedEntry(int entryId, SessionAccess access, String trx)
            throws SQLException {
        String sql = "SELECT e.CM_Chat_ID,e.AD_Org_ID,c.AD_Org_ID "
                + "FROM adempiere.CM_ChatEntry e "
                + "JOIN adempiere.CM_Chat c ON c.CM_Chat_ID=e.CM_Chat_ID "
                + "WHERE e.CM_ChatEntry_ID=? AND e.AD_Client_ID=? "
                + "AND e.CreatedBy=? AND e.IsActive='Y' "
                + "AND e.ConfidentialType IN ('A','P','I') "
                + "AND c.ConfidentialType IN ('A','P','I') "
                + "AND c.AD_Client_ID=? AND c.AD_Table_ID=? AND c.Record_ID=? "
                + "AND c.IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, trx)) {
            ps.setInt(1, entryId);
            ps.setInt(2, access.clientId);
            ps.setInt(3, access.userId);
            ps.setInt(4, access.clientId);
            ps.setInt(5, tableId);
            ps.setInt(6, recordId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SecurityException("Sólo puedes modificar tus comentarios activos.");
                }
                int orgId = rs.getInt(2);
                int chatOrgId = rs.getInt(3);
                if (!access.role.isOrgAccess(orgId, false)
                        || !access.role.isOrgAccess(chatOrgId, false)) {
                    throw new SecurityException("El comentario pertenece a otra organización.");
                }
                // remove needs the chat id to deactivate an emptied chat. The org id is bound into
                // the UPDATE, so the row must still be in that organization when it changes.
                return new EntryAccess(rs.getInt(1), orgId);
            }
        }
    }

    private static String requireText(String text) {
        // CRLF and lone CR both become LF before trimming, and null counts as empty. For example,
        // "  hi\r\nthere \r" becomes "hi\nthere", 8 characters.
        String value = text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n').trim();
        if (value.length() == 0) {
            throw new IllegalArgumentException("Escribe un comentario antes de guardar.");
        }
        if (value.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("El comentario supera el máximo de 10.000 caracteres.");
        }
        return value;
    }

    /**
     * Runs work in the caller's transaction when one was given, leaving commit and rollback to
     * that caller. Otherwise it creates a named transaction, commits on success, rolls back on any
     * exception and always closes it. Runtime exceptions pass through unchanged; checked ones such
     * as SQLException are wrapped in AdempiereException.
     */
    private <T> T inTransaction(String prefix, Work<T> work) {
        if (externalTrxName != null) {
            try {
                return work.run(externalTrxName);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new AdempiereException("No fue posible guardar el comentario.", e);
            }
        }
        Trx transaction = Trx.get(Trx.createTrxName(prefix), true);
        try {
            T value = work.run(transaction.getTrxName());
            // Passing true makes a failed commit throw, so it reaches the catch and triggers the
            // rollback.
            transaction.commit(true);
            return value;
        } catch (Exception e) {
            transaction.rollback();
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new AdempiereException("No fue posible guardar el comentario.", e);
        } finally {
            transaction.close();
        }
    }

    /**
     * Lets the lambdas throw checked exceptions such as SQLException, which inTransaction then
     * converts.
     */
    private interface Work<T> {
        T run(String transactionName) throws Exception;
    }

    /**
     * A per-call snapshot from requireRecordAccess. Keeping the role lets later steps test
     * organization access without reloading it.
     */
    private static final class SessionAccess {
        final int clientId;
        final int userId;
        final MRole role;
        final int recordOrgId;

        SessionAccess(int clientId, int userId, MRole role, int recordOrgId) {
            this.clientId = clientId;
            this.userId = userId;
            this.role = role;
            this.recordOrgId = recordOrgId;
        }
    }

    private static final class EntryAccess {
        final int chatId;
        final int orgId;

        EntryAccess(int chatId, int orgId) {
            this.chatId = chatId;
            this.orgId = orgId;
        }
    }

    /**
     * An immutable view of one entry. owned is fixed when the object is built, true when the
     * creator equals the session user at that moment, and Updated serves as the version token for
     * edit and remove.
     */
    public static final class Comment {
        private final int id;
        private final int chatId;
        private final String text;
        private final Timestamp created;
        private final Timestamp updated;
        private final int createdBy;
        private final String author;
        private final boolean owned;

        Comment(int id, int chatId, String text, Timestamp created, Timestamp updated,
                int createdBy, String author, boolean owned) {
            this.id = id;
            this.chatId = chatId;
            // Null text and author become empty strings, so their getters never return null; the
            // timestamps are stored as given.
            this.text = text == null ? "" : text;
            this.created = created;
            this.updated = updated;
            this.createdBy = createdBy;
            this.author = author == null ? "" : author;
            this.owned = owned;
        }

        public int getId() {
            return id;
        }

        public int getChatId() {
            return chatId;
        }

        public String getText() {
            return text;
        }

        public Timestamp getCreated() {
            return created;
        }

        public Timestamp getUpdated() {
            return updated;
        }

        public int getCreatedBy() {
            return createdBy;
        }

        public String getAuthor() {
            return author;
        }

        public boolean isOwned() {
            return owned;
        }
    }
}
