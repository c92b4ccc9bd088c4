/*
 * Reads and changes the subtasks that belong to a ticket. Reads filter by the caller's ticket
 * scope. Every write goes through mutate, which checks that the caller is an administrator and
 * opens its own transaction. It then locks ticket access, refuses finished tickets, runs the given
 * Mutation, commits, and only then fires the change event. Each write matches the subtask id
 * together with the ticket id, client 0 and active rows. Where a write changes rows one at a time,
 * it expects exactly one row per statement; otherwise the whole transaction rolls back.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.telnolia.eurekatasks.EurekaTasksService.AccessScope;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Subtask operations scoped by ticket visibility and ADempiere transactions. */
public final class EurekaTasksSubtaskService {
    /**
     * Applied in title() to the trimmed text, so surrounding spaces do not count toward the limit.
     */
    private static final int MAX_TITLE_LENGTH = 200;
    /**
     * Caps both the count of active subtasks checked in create and the size of the id list that
     * reorder accepts.
     */
    private static final int MAX_SUBTASKS = 200;

    /** Ordered child item for the parent ticket. */
    public static final class Subtask {
        public final int id;
        public final String title;
        public final Integer assignedUserId;
        public final String assignedUserName;
        public final boolean complete;
        public final int sequence;

        /**
         * Reads columns by the aliases in list's query, so renaming an alias there breaks this
         * constructor.
         */
        private Subtask(ResultSet row) throws SQLException {
            id = row.getInt("id");
            title = row.getString("title");
            int user = row.getInt("assigneduserid");
            // getInt returns 0 for SQL NULL, so wasNull is what tells an unassigned subtask apart
            // from user id 0.
            assignedUserId = row.wasNull() ? null : Integer.valueOf(user);
            assignedUserName = row.getString("assignedusername");
            // Only the exact value "Y" counts as complete; "N", null or any other text gives
            // false.
            complete = "Y".equals(row.getString("iscomplete"));
            sequence = row.getInt("seqno");
        }
    }

    /** Active ADempiere user that can be chosen as assignee. */
    public static final class Assignee {
        public final int id;
        public final String name;

        /**
         * Reads by position, so listAssignees must keep selecting the id first and the name
         * second.
         */
        private Assignee(ResultSet row) throws SQLException {
            id = row.getInt(1);
            name = row.getString(2);
        }
    }

    /** Keeps the whole mutation inside one database transaction. */
    private interface Mutation<T> {
        /**
         * Receives mutate's transaction name so every statement in the body joins that one
         * transaction.
         */
        T run(String trxName) throws Exception;
    }

    /** Lists active subtasks only when the principal can access their parent ticket. */
    public List<Subtask> list(Principal principal, int ticketId) {
        requirePrincipal(principal);
        requireTicketId(ticketId);
        // The scope SQL refers to the ticket through alias "t", and its parameters follow the
        // ticket id in bind order.
        AccessScope scope = EurekaTasksService.ticketScope(principal, "t");
        // The ticket drives the query and subtasks are left-joined, so a visible ticket with no
        // active subtasks still returns one row whose subtask columns are null. An inactive
        // assignee is joined out, which leaves the name null while the assigned id stays.
        String sql = "SELECT s.EKT_Subtask_ID AS id,s.Title AS title,"
                + "s.AssignedUser_ID AS assigneduserid,u.Name AS assignedusername,"
                + "s.IsComplete AS iscomplete,s.SeqNo AS seqno "
                + "FROM adempiere.EKT_Ticket t "
                + "LEFT JOIN adempiere.EKT_Subtask s ON s.EKT_Ticket_ID=t.EKT_Ticket_ID "
                + "AND s.AD_Client_ID=0 AND s.IsActive='Y' "
                + "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=s.AssignedUser_ID AND u.IsActive='Y' "
                + "WHERE t.EKT_Ticket_ID=? AND t.AD_Client_ID=0 AND t.IsActive='Y' AND "
                + scope.sql + " ORDER BY s.SeqNo,s.EKT_Subtask_ID";
        List<Subtask> values = new ArrayList<Subtask>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, ticketId);
            // Starts at position 2 because position 1 holds the ticket id.
            bind(statement, 2, scope.params);
            boolean authorized = false;
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Any row at all proves the ticket passed the scope filter, including the
                    // placeholder row of a ticket without subtasks.
                    authorized = true;
                    // The id is read only to test wasNull, which skips the all-null placeholder
                    // row from the left join.
                    rows.getInt("id");
                    if (!rows.wasNull())
                        values.add(new Subtask(rows));
                }
            }
            // A missing, inactive or out-of-scope ticket all yield zero rows, so the caller cannot
            // tell these cases apart.
            if (!authorized)
                throw new SecurityException("No tiene acceso al ticket indicado");
            return values;
        } catch (SQLException failure) {
            throw new IllegalStateException("No fue posible cargar las subtareas", failure);
        }
    }

    /** Administrators assign only active built-in-scoped ADempiere users. */
    public List<Assignee> listAssignees(Principal principal) {
        // Only administrators can fetch the assignee list, matching the rule that only they can
        // write subtasks.
        requireWriter(principal);
        // Visibility rows are matched on the principal's client and org. A user with no such row
        // counts as visible through COALESCE, and only an explicit IsVisible other than 'Y' hides
        // them. AD_User_ID>0 leaves out user 0.
        String sql = "SELECT u.AD_User_ID,u.Name FROM adempiere.AD_User u "
                + "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
                + "AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' "
                + "AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
                + "WHERE u.AD_Client_ID=0 AND u.AD_User_ID>0 "
                + "AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y' "
                + "ORDER BY u.Name,u.AD_User_ID";
        List<Assignee> values = new ArrayList<Assignee>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, principal.clientId);
            statement.setInt(2, principal.orgId);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next())
                    values.add(new Assignee(rows));
            }
            return values;
        } catch (SQLException failure) {
            throw new IllegalStateException("No fue posible cargar los responsables", failure);
        }
    }

    /** Appends a subtask at the next position after re-verifying editable access. */
    public int create(final Principal principal, final int ticketId, String title, final Integer assignedUserId) {
        // Validated before mutate, so an empty or oversized title fails without opening a
        // transaction.
        final String cleanTitle = title(title);
        return mutate(principal, ticketId, "EKTSubtaskCreate", new Mutation<Integer>() {
            @Override
            public Integer run(String trxName) throws Exception {
                // Runs inside the transaction, so the same visibility rule as listAssignees is
                // checked at write time.
                validateAssignee(principal, assignedUserId, trxName);
                // With 199 active subtasks the insert proceeds and makes the 200th; with 200 it is
                // refused.
                int count = DB.getSQLValue(trxName, "SELECT COUNT(*) FROM adempiere.EKT_Subtask "
                        + "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
                if (count >= MAX_SUBTASKS)
                    throw new IllegalStateException("El ticket alcanzó el máximo de 200 subtareas");
                // The Ex variant raises on failure, which rolls the transaction back through
                // mutate.
                int id = DB.getSQLValueEx(trxName, "SELECT nextval('adempiere.ekt_subtask_seq')");
                // New rows go ten past the highest active position: with positions 10, 20 and 30
                // the new one gets 40, and on an empty ticket it gets 10, the same spacing reorder
                // writes.
                int seq = DB.getSQLValue(trxName, "SELECT COALESCE(MAX(SeqNo),0)+10 FROM adempiere.EKT_Subtask "
                        + "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'", ticketId);
                String sql = "INSERT INTO adempiere.EKT_Subtask(EKT_Subtask_ID,AD_Client_ID,AD_Org_ID,"
                        + "EKT_Ticket_ID,Title,AssignedUser_ID,IsComplete,SeqNo,UUID,IsActive,Created,"
                        + "CreatedBy,Updated,UpdatedBy) VALUES(?,0,0,?,?,?,'N',?,"
                        + "gen_random_uuid()::text,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?)";
                try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
                    statement.setInt(1, id);
                    statement.setInt(2, ticketId);
                    statement.setString(3, cleanTitle);
                    // A null assignee is bound as a typed SQL NULL, leaving the subtask
                    // unassigned.
                    if (assignedUserId == null)
                        statement.setNull(4, Types.NUMERIC);
                    else
                        statement.setInt(4, assignedUserId.intValue());
                    statement.setInt(5, seq);
                    // The caller is recorded as both creator and last updater.
                    statement.setInt(6, principal.adUserId);
                    statement.setInt(7, principal.adUserId);
                    // Anything other than one inserted row aborts, so no partial create is
                    // committed.
                    if (statement.executeUpdate() != 1)
                        throw new IllegalStateException("La subtarea no fue creada");
                }
                return Integer.valueOf(id);
            }
        }).intValue();
    }

    /** Updates a title using the parent ticket as second key. */
    public void updateTitle(final Principal principal, final int ticketId, final int subtaskId, String title) {
        // Trimmed and checked before the transaction; the stored title is the trimmed form.
        final String cleanTitle = title(title);
        mutate(principal, ticketId, "EKTSubtaskTitle", new Mutation<Void>() {
            @Override
            public Void run(String trxName) {
                // Matching on both subtask and ticket ids means the access check made for this
                // ticket cannot be used to edit another ticket's subtask.
                updateOne("Title", cleanTitle, principal, ticketId, subtaskId, trxName);
                return null;
            }
        });
    }

    /** Completes or restores a scoped subtask through the single-row editor path. */
    public void setComplete(final Principal principal, final int ticketId, final int subtaskId, final boolean complete) {
        mutate(principal, ticketId, "EKTSubtaskComplete", new Mutation<Void>() {
            @Override
            public Void run(String trxName) {
                // Stored as Y/N, the same values Subtask reads back.
                updateOne("IsComplete", complete ? "Y" : "N", principal, ticketId, subtaskId, trxName);
                return null;
            }
        });
    }

    /** Reassigns a scoped subtask after validating the new ADempiere user. */
    public void assign(final Principal principal, final int ticketId, final int subtaskId, final Integer assignedUserId) {
        mutate(principal, ticketId, "EKTSubtaskAssign", new Mutation<Void>() {
            @Override
            public Void run(String trxName) {
                // A null id skips validation and clears the assignment.
                validateAssignee(principal, assignedUserId, trxName);
                int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Subtask SET AssignedUser_ID=?,"
                        + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Subtask_ID=? "
                        + "AND EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                        new Object[] { assignedUserId, Integer.valueOf(principal.adUserId),
                                Integer.valueOf(subtaskId), Integer.valueOf(ticketId) },
                        trxName);
                // Zero rows means the subtask is inactive, gone or on another ticket.
                if (changed != 1)
                    throw new IllegalStateException("La subtarea cambió o ya no está disponible");
                return null;
            }
        });
    }

    /** Requires the complete current ordered set before writing contiguous positions. */
    public void reorder(final Principal principal, final int ticketId, List<Integer> orderedIds) {
        // Checked before any transaction. An empty list passes here but succeeds only when the
        // ticket has no active subtasks.
        if (orderedIds == null || orderedIds.size() > MAX_SUBTASKS)
            throw new IllegalArgumentException("El orden de subtareas es inválido");
        // Copied into a new list before it is used inside the transaction.
        final List<Integer> requested = new ArrayList<Integer>(orderedIds);
        mutate(principal, ticketId, "EKTSubtaskOrder", new Mutation<Void>() {
            @Override
            public Void run(String trxName) throws Exception {
                List<Integer> stored = new ArrayList<Integer>();
                // FOR UPDATE locks every active subtask of the ticket, so concurrent edits to them
                // wait until this transaction ends.
                try (PreparedStatement statement = DB.prepareStatement(
                        "SELECT EKT_Subtask_ID FROM adempiere.EKT_Subtask WHERE EKT_Ticket_ID=? "
                        + "AND AD_Client_ID=0 AND IsActive='Y' ORDER BY SeqNo,EKT_Subtask_ID FOR UPDATE",
                        trxName)) {
                    statement.setInt(1, ticketId);
                    try (ResultSet rows = statement.executeQuery()) {
                        while (rows.next())
                            stored.add(Integer.valueOf(rows.getInt(1)));
                    }
                }
                // The request must be the stored set exactly, with no repeats: stored [5,7,9]
                // accepts [9,5,7] but rejects [9,5,5] or [9,5].
                Set<Integer> unique = new HashSet<Integer>(requested);
                if (unique.size() != requested.size() || requested.size() != stored.size()
                        || !unique.equals(new HashSet<Integer>(stored)))
                    throw new IllegalStateException("Las subtareas cambiaron; recarga el detalle antes de reordenar");
                // Moves every row to a distinct negative position first, so no intermediate state
                // places two rows on one of the positive target values written next.
                DB.executeUpdateEx("UPDATE adempiere.EKT_Subtask SET SeqNo=-EKT_Subtask_ID "
                        + "WHERE EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                        new Object[] { Integer.valueOf(ticketId) }, trxName);
                // Positions are written in steps of ten from the list order: index 0 gets 10 and
                // index 2 gets 30.
                for (int index = 0; index < requested.size(); index++) {
                    int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Subtask SET SeqNo=?,"
                            + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Subtask_ID=? "
                            + "AND EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                            new Object[] { Integer.valueOf((index + 1) * 10), Integer.valueOf(principal.adUserId),
                                    requested.get(index), Integer.valueOf(ticketId) },
                            trxName);
                    // With the rows locked and the set checked, a miss here aborts the whole
                    // reorder.
                    if (changed != 1)
                        throw new IllegalStateException("Las subtareas cambiaron durante el reordenamiento");
                }
                return null;
            }
        });
    }

    /** Uses an allowlisted column because PostgreSQL does not accept it as a JDBC parameter. */
    private static void updateOne(String column, String value, Principal principal, int ticketId,
            int subtaskId, String trxName) {
        // Only these two names can reach the SQL text, since the column is concatenated rather
        // than bound.
        if (!"Title".equals(column) && !"IsComplete".equals(column))
            throw new IllegalArgumentException("Campo de subtarea inválido");
        int changed = DB.executeUpdateEx("UPDATE adempiere.EKT_Subtask SET " + column + "=?,"
                + "Updated=CURRENT_TIMESTAMP,UpdatedBy=? WHERE EKT_Subtask_ID=? "
                + "AND EKT_Ticket_ID=? AND AD_Client_ID=0 AND IsActive='Y'",
                new Object[] { value, Integer.valueOf(principal.adUserId),
                        Integer.valueOf(subtaskId), Integer.valueOf(ticketId) },
                trxName);
        // Zero rows means the subtask is inactive, gone or belongs to a different ticket.
        if (changed != 1)
            throw new IllegalStateException("La subtarea cambió o ya no está disponible");
    }

    /** Only active non-System users currently visible to the principal can receive work. */
    private static void validateAssignee(Principal principal, Integer userId, String trxName) {
        // Null means no assignee and is always accepted.
        if (userId == null)
            return;
        // Zero and negative ids are refused before any query.
        if (userId.intValue() <= 0)
            throw new IllegalArgumentException("El usuario técnico System no puede ser responsable");
        // Uses the same visibility join as listAssignees, so any user that list offers passes
        // here.
        int count = DB.getSQLValue(trxName, "SELECT COUNT(*) FROM adempiere.AD_User u "
                + "LEFT JOIN adempiere.EKT_EntityVisibility v ON v.Scope_AD_Client_ID=? "
                + "AND v.Scope_AD_Org_ID=? AND v.EntityType='PERSON' "
                + "AND v.Entity_ID=u.AD_User_ID AND v.IsActive='Y' "
                + "WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y' AND COALESCE(v.IsVisible,'Y')='Y'",
                Integer.valueOf(principal.clientId), Integer.valueOf(principal.orgId), userId);
        // Exactly one matching active, visible user is required.
        if (count != 1)
            throw new IllegalArgumentException("El responsable no está disponible para esta sesión");
    }

    /** Starts a dedicated transaction, locks ticket access, writes, commits, then notifies. */
    private static <T> T mutate(Principal principal, int ticketId, String prefix, Mutation<T> mutation) {
        // Checked before the transaction exists, so a rejected caller opens nothing.
        requireWriter(principal);
        requireTicketId(ticketId);
        String trxName = Trx.createTrxName(prefix);
        Trx transaction = Trx.get(trxName, true);
        try {
            // Repeated inside the try, where a failure rolls back and closes the freshly opened
            // transaction.
            requireWriter(principal);
            EurekaTasksService.lockTicketAccess(principal, ticketId, trxName);
            // Only the state "FINISHED" blocks writes; any other state, or none, lets the mutation
            // run.
            if ("FINISHED".equals(DB.getSQLValueString(trxName,
                    "SELECT ResolutionState FROM adempiere.EKT_Ticket WHERE EKT_Ticket_ID=?", ticketId)))
                throw new IllegalStateException("El ticket terminado es de solo lectura");
            T result = mutation.run(trxName);
            transaction.commit(true);
            // Fires only after a successful commit, so listeners never hear of a rolled-back
            // change.
            EurekaTasksEvents.changed(ticketId);
            return result;
        } catch (Exception failure) {
            // Any failure, including validation errors thrown by the mutation, undoes every
            // statement in the transaction.
            transaction.rollback();
            // Unchecked exceptions pass through unchanged, keeping their messages; checked ones
            // such as SQLException are wrapped.
            if (failure instanceof RuntimeException)
                throw (RuntimeException) failure;
            throw new IllegalStateException("No fue posible guardar las subtareas", failure);
        } finally {
            // Runs on success and failure alike, so the named transaction is always released.
            transaction.close();
        }
    }

    /**
     * Null counts as empty, and the result is the trimmed text: "  Fix  " becomes "Fix", while "
     * " is refused.
     */
    private static String title(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty())
            throw new IllegalArgumentException("Escribe un título para la subtarea");
        if (normalized.length() > MAX_TITLE_LENGTH)
            throw new IllegalArgumentException("El título admite hasta 200 caracteres");
        return normalized;
    }

    /**
     * Zero and negative ticket ids are refused before any query.
     */
    private static void requireTicketId(int ticketId) {
        if (ticketId <= 0)
            throw new IllegalArgumentException("Ticket inválido");
    }

    private static void requirePrincipal(Principal principal) {
        // Shared validity check; a failing principal gets the common access-denied message.
        if (!EurekaTasksSecurity.isValidPrincipal(principal)) {
            throw new SecurityException(EurekaTasksSecurity.ACCESS_DENIED_MESSAGE);
        }
    }

    private static void requireWriter(Principal principal) {
        requirePrincipal(principal);
        // All subtask writes and the assignee list require an administrator.
        if (!principal.isAdmin())
            throw new SecurityException("Sólo los administradores de Eureka Tasks pueden modificar subtareas");
    }

    private static void bind(PreparedStatement stmt, int start, Object[] values) throws SQLException {
        // Fills consecutive positions from start: start 2 with three values binds 2, 3 and 4.
        for (int index = 0; index < values.length; index++)
            stmt.setObject(start + index, values[index]);
    }
}
