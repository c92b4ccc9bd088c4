/*
 * Lets a user send a published training course to another eligible login user and lets that
 * recipient list, validate and mark the request opened. Users allowed by the company selector can
 * also send to users of another client where they hold an active role. Every course query appends
 * its own statement to the shared PUBLISHED prefix, so only currently published courses are ever
 * sent, listed or reopened. Cross-company work builds one context copy per active role in the
 * target client and tries each copy until one is authorized. Sending commits in its own
 * transaction, while opening must join the caller's transaction.
 */
package org.telnolia.ai.training;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.CustomerCreditEvents;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class TrainingAssignmentService {
    private static final String TABLE = "adempiere.AJ_AI_TrainingAssignment";
    /**
     * A node is reached only through a chain of active, published ancestors in client 0, because
     * the recursion follows only children of rows already found. Unpublishing a parent therefore
     * hides its whole subtree. The text stops after the WITH clause, so callers must append a
     * statement that reads from courses.
     */
    private static final String PUBLISHED = """
        WITH RECURSIVE published(id) AS (
            SELECT AJ_AI_TrainingCatalogNode_ID FROM adempiere.AJ_AI_TrainingCatalogNode
            WHERE AD_Client_ID=0 AND Parent_ID IS NULL AND IsActive='Y' AND IsPublished='Y'
            UNION ALL
            SELECT n.AJ_AI_TrainingCatalogNode_ID FROM adempiere.AJ_AI_TrainingCatalogNode n
            JOIN published p ON p.id=n.Parent_ID
            WHERE n.AD_Client_ID=0 AND n.IsActive='Y' AND n.IsPublished='Y'
        ), courses AS (
            SELECT p.id, n.Name, g.AJ_AI_TrainingGuide_ID AS guide_id
            FROM published p JOIN adempiere.AJ_AI_TrainingCatalogNode n ON n.AJ_AI_TrainingCatalogNode_ID=p.id
            JOIN adempiere.AJ_AI_TrainingGuide g ON g.AJ_AI_TrainingGuide_ID=n.AJ_AI_TrainingGuide_ID
            WHERE g.AD_Client_ID=0 AND g.IsActive='Y' AND g.IsPublished='Y'
        )
        """;
    /**
     * SQL fragment that expects the outer query to alias the user table as AD_User. It accepts
     * active login users who hold at least one active role belonging to their own client.
     */
    private static final String ELIGIBLE_RECIPIENT = """
        AD_User.IsActive='Y' AND AD_User.IsLoginUser='Y'
        AND EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r USING (AD_Role_ID)
                    WHERE ur.AD_User_ID=AD_User.AD_User_ID AND r.AD_Client_ID=AD_User.AD_Client_ID
                    AND ur.IsActive='Y' AND r.IsActive='Y')
        """;

    public record Recipient(int id, String name, String login) {}
    public record Company(int id, String name) {}
    public record Assignment(long id, int catalogNodeId, String courseName, String requesterName, LocalDateTime created) {}

    private TrainingAssignmentService() {
    }

    /**
     * A node that is not reachable as a published course matches no row, so the value read by
     * getSQLValueEx comes back as -1 rather than a guide id.
     */
    public static int publishedGuide(int catalogNodeId) {
        return DB.getSQLValueEx(null, PUBLISHED + "SELECT guide_id FROM courses WHERE id=?",
            catalogNodeId);
    }

    public static boolean usesCompanySelector(Properties ctx) {
        // Only system-origin users logged into this client may pick another company
        return Env.getAD_Client_ID(ctx) == AssistantSecurity.TRAINING_CLIENT_ID
            && AssistantSecurity.isSystemOriginUser(ctx);
    }

    /**
     * Lists the distinct active clients, excluding client 0, where the current user holds an
     * active role. Ties on name are ordered by id.
     */
    public static List<Company> companies(Properties ctx) {
        requireSender(ctx);
        if (!usesCompanySelector(ctx)) {
            throw new SecurityException("La selección de compañías requiere un usuario Zentara conectado en Acme.");
        }
        String sql = """
            SELECT DISTINCT c.AD_Client_ID,c.Name FROM adempiere.AD_User_Roles ur
            JOIN adempiere.AD_Role r USING (AD_Role_ID) JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.AD_Client_ID
            WHERE ur.AD_User_ID=? AND ur.IsActive='Y' AND r.IsActive='Y' AND c.IsActive='Y' AND c.AD_Client_ID>0
            ORDER BY c.Name,c.AD_Client_ID
            """;
        List<Company> companies = new ArrayList<>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, Env.getAD_User_ID(ctx));
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) companies.add(new Company(rows.getInt(1), rows.getString(2)));
            }
        } catch (SQLException e) {
            throw new AdempiereException("No se pudieron consultar tus compañías.", e);
        }
        return companies;
    }

    /**
     * After stripping, a query shorter than 2 or longer than 120 characters returns an empty list
     * without querying. Searching the caller's own company without the selector uses the current
     * role and no directory restriction. Otherwise the restricted search runs once per role in the
     * target company.
     */
    public static List<Recipient> search(Properties ctx, int company, String text) {
        requireSender(ctx);
        String query = text == null ? "" : text.strip();
        if (query.length() < 2 || query.length() > 120) return List.of();
        if (company == Env.getAD_Client_ID(ctx) && !usesCompanySelector(ctx)) {
            return searchRole(ctx, company, query, false);
        }
        LinkedHashMap<Integer, Recipient> matches = new LinkedHashMap<>();
        // Set only after a role's search finishes without a SecurityException. A permitted role
        // with zero hits still counts, so an empty result means no matches rather than denial.
        boolean directoryAllowed = false;
        for (Properties target : targetRoles(ctx, company)) {
            try {
                for (Recipient recipient : searchRole(target, company, query, true)) {
                    // Roles come in ascending role id order, so a user found by several roles
                    // keeps the first role's entry.
                    matches.putIfAbsent(recipient.id(), recipient);
                }
                directoryAllowed = true;
            } catch (SecurityException ignored) {
            }
        }
        if (!directoryAllowed) throw new SecurityException("Tus roles en esa compañía no permiten consultar sus usuarios.");
        // Each role returns at most 20 rows, so the merged set can hold more. For example, two
        // roles returning 20 users each with 5 in common give 35 users, and the list is re-sorted
        // by name and cut back to 20.
        return matches.values().stream()
            .sorted(Comparator.comparing(Recipient::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(Recipient::id)).limit(20).toList();
    }

    /**
     * Runs under readAuthorized for the given context, excludes the caller and matches the text
     * case-insensitively as a substring of the name or login value. The directory scope predicate
     * and the role's access SQL both refer to the AD_User alias. Parameters bind in order:
     * company, caller, then the query twice.
     */
    private static List<Recipient> searchRole(Properties ctx, int company, String query, boolean restrictDirectory) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            String sql = "SELECT AD_User.AD_User_ID,AD_User.Name,AD_User.Value FROM adempiere.AD_User AD_User"
                + " WHERE AD_User.AD_Client_ID=? AND AD_User.AD_User_ID<>? AND " + ELIGIBLE_RECIPIENT
                + " AND (strpos(lower(AD_User.Name),lower(?))>0 OR strpos(lower(AD_User.Value),lower(?))>0)";
            if (restrictDirectory) {
                MRole role = AssistantSecurity.requireRole(ctx);
                sql += " AND " + AssistantSecurity.userDirectoryScopePredicate(ctx, "AD_User");
                sql = role.addAccessSQL(sql, "AD_User", true, false);
            }
            // Ordering and the row cap are appended after every filter, including the access
            // clauses.
            sql += " ORDER BY lower(AD_User.Name),AD_User.AD_User_ID FETCH FIRST 20 ROWS ONLY";
            List<Recipient> recipients = new ArrayList<>();
            try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
                DB.setParameters(statement, new Object[]{company, Env.getAD_User_ID(ctx), query, query});
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        recipients.add(new Recipient(rows.getInt(1), rows.getString(2),
                            rows.getString(3)));
                    }
                }
            } catch (SQLException e) {
                throw new AdempiereException("No se pudo buscar el usuario de esta compañía.", e);
            }
            return recipients;
        });
    }

    /**
     * Returns true when a new request row is stored and false when the same sender already has an
     * unopened request for this recipient and course. It throws when the insert matched nothing,
     * for example an ineligible recipient, a recipient in another client, the sender themself, or
     * an unpublished course. The sender must hold the checked role in the recipient's client.
     */
    public static boolean send(Properties ctx, int company, int recipientId,
            int catalogNodeId) {
        requireSender(ctx);
        // Outside the own-company case, the role is the first target role that may read the
        // recipient's user record.
        int role = company == Env.getAD_Client_ID(ctx) && !usesCompanySelector(ctx)
            ? Env.getAD_Role_ID(ctx) : directoryRole(ctx, company, recipientId);
        int sender = Env.getAD_User_ID(ctx);
        String sql = PUBLISHED
            + "INSERT INTO adempiere.AJ_AI_TrainingAssignment (AD_Client_ID,CreatedBy,Recipient_ID,AJ_AI_TrainingCatalogNode_ID)"
            + " SELECT AD_User.AD_Client_ID,?,AD_User.AD_User_ID,c.id FROM adempiere.AD_User AD_User CROSS JOIN courses c"
            + " WHERE c.id=? AND AD_User.AD_User_ID=? AND AD_User.AD_Client_ID=? AND AD_User.AD_User_ID<>? AND "
            + ELIGIBLE_RECIPIENT
            + " AND EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r USING (AD_Role_ID)"
            + " WHERE ur.AD_User_ID=? AND r.AD_Role_ID=? AND r.AD_Client_ID=AD_User.AD_Client_ID"
            + " AND ur.IsActive='Y' AND r.IsActive='Y')"
            + " ON CONFLICT (AD_Client_ID,CreatedBy,Recipient_ID,AJ_AI_TrainingCatalogNode_ID) WHERE OpenedAt IS NULL DO NOTHING";
        // Values follow the placeholders: sender as CreatedBy, node, recipient, company, sender
        // for the self-exclusion, then sender and role for the role check.
        int inserted = insertRequest(sql,
            new Object[]{sender, catalogNodeId, recipientId, company, sender, sender, role}, company);
        if (inserted == 1) return true;
        // ON CONFLICT returns 0 for a duplicate pending request, so this count tells a duplicate
        // apart from a row the conditions filtered out. It runs after the insert transaction has
        // finished.
        int pending = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM " + TABLE
            + " WHERE AD_Client_ID=? AND CreatedBy=? AND Recipient_ID=? AND "
            + "AJ_AI_TrainingCatalogNode_ID=? AND OpenedAt IS NULL", company, sender,
            recipientId, catalogNodeId);
        if (pending == 1) return false;
        throw new IllegalStateException("El usuario o el curso ya no está disponible para enviar el entrenamiento.");
    }

    /**
     * Runs the insert in a new named transaction. The inbox change is signalled only when a row
     * was inserted, and it uses the same transaction name. A commit that returns false raises an
     * IllegalStateException, which the RuntimeException branch rolls back. The transaction is
     * closed on every path.
     */
    private static int insertRequest(String sql, Object[] params, int company) {
        String name = Trx.createTrxName("TrainingRequest");
        Trx transaction = Trx.get(name, true);
        try {
            int inserted = DB.executeUpdateEx(sql, params, name);
            if (inserted > 0) CustomerCreditEvents.notifyInboxChange(company, name);
            if (!transaction.commit(true)) {
                throw new IllegalStateException("No se pudo confirmar el entrenamiento solicitado.");
            }
            return inserted;
        } catch (SQLException e) {
            transaction.rollback();
            throw new AdempiereException("No se pudo confirmar el entrenamiento solicitado.", e);
        } catch (RuntimeException e) {
            transaction.rollback();
            throw e;
        } finally {
            transaction.close();
        }
    }

    /**
     * Tries the target roles in ascending id order and returns the first one whose context can
     * read the recipient's user record.
     */
    private static int directoryRole(Properties ctx, int client, int recipient) {
        for (Properties target : targetRoles(ctx, client)) {
            try {
                AssistantSecurity.requireUserDirectoryRecordRead(target, recipient, null);
                return Env.getAD_Role_ID(target);
            } catch (SecurityException ignored) {
            }
        }
        throw new SecurityException("El usuario seleccionado ya no está disponible para tus roles en esa compañía.");
    }

    /**
     * Each returned context is an independent copy of the caller's, switched to the target client
     * and role with organization 0. Changing a copy leaves the caller's context untouched. It
     * throws when the caller has no active role there.
     */
    private static List<Properties> targetRoles(Properties ctx, int client) {
        if (client <= 0 || !usesCompanySelector(ctx)) {
            throw new SecurityException("No puedes consultar usuarios de otra compañía.");
        }
        String sql = """
            SELECT r.AD_Role_ID FROM adempiere.AD_User_Roles ur
            JOIN adempiere.AD_Role r USING (AD_Role_ID) JOIN adempiere.AD_Client c ON c.AD_Client_ID=r.AD_Client_ID
            WHERE ur.AD_User_ID=? AND r.AD_Client_ID=? AND ur.IsActive='Y' AND r.IsActive='Y' AND c.IsActive='Y'
            ORDER BY r.AD_Role_ID
            """;
        List<Properties> roles = new ArrayList<>();
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            DB.setParameters(statement, new Object[]{Env.getAD_User_ID(ctx), client});
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    Properties target = new Properties();
                    target.putAll(ctx);
                    Env.setContext(target, "#AD_Client_ID", client);
                    Env.setContext(target, "#AD_Role_ID", rows.getInt(1));
                    Env.setContext(target, "#AD_Org_ID", 0);
                    roles.add(target);
                }
            }
        } catch (SQLException e) {
            throw new AdempiereException("No se pudieron validar tus roles en la compañía.", e);
        }
        if (roles.isEmpty()) throw new SecurityException("Ya no tienes un rol activo en la compañía seleccionada.");
        return roles;
    }

    /**
     * Returns the caller's own unopened requests whose course is still published; requests for
     * unpublished courses stay stored but are not listed. A negative offset becomes 0, and the
     * limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
     */
    public static List<Assignment> list(Properties ctx, int offset, int limit) {
        if (Env.getAD_Client_ID(ctx) <= 0) return List.of();
        return AssistantSecurity.readAuthorized(ctx, () -> {
            String sql = PUBLISHED + """
                SELECT a.AJ_AI_TrainingAssignment_ID,c.id,c.Name,u.Name,a.Created FROM adempiere.AJ_AI_TrainingAssignment a
                JOIN courses c ON c.id=a.AJ_AI_TrainingCatalogNode_ID JOIN adempiere.AD_User u ON u.AD_User_ID=a.CreatedBy
                WHERE a.AD_Client_ID=? AND a.Recipient_ID=? AND a.OpenedAt IS NULL
                ORDER BY a.Created DESC,a.AJ_AI_TrainingAssignment_ID DESC
                OFFSET ? ROWS FETCH FIRST ? ROWS ONLY""";
            List<Assignment> assignments = new ArrayList<>();
            try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
                DB.setParameters(statement, new Object[]{Env.getAD_Client_ID(ctx),
                    Env.getAD_User_ID(ctx), Math.max(0, offset), Math.max(1, Math.min(limit, 100))});
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) assignments.add(new Assignment(rows.getLong(1),
                        rows.getInt(2), rows.getString(3), rows.getString(4),
                        rows.getObject(5, LocalDateTime.class)));
                }
            } catch (SQLException e) {
                throw new AdempiereException("No se pudieron consultar los entrenamientos solicitados.", e);
            }
            return assignments;
        });
    }

    /**
     * Returns the catalog node of the caller's unopened request while its course is still
     * published. The id is bound as a BigDecimal and cast to bigint in SQL. A missing row yields a
     * non-positive value and a SecurityException.
     */
    public static int requirePending(Properties ctx, long assignmentId) {
        AssistantSecurity.requireRole(ctx);
        int catalogNode = DB.getSQLValueEx(null,
            PUBLISHED + """
                SELECT c.id FROM adempiere.AJ_AI_TrainingAssignment a
                JOIN courses c ON c.id=a.AJ_AI_TrainingCatalogNode_ID
                WHERE a.AJ_AI_TrainingAssignment_ID=CAST(? AS bigint) AND a.AD_Client_ID=?
                  AND a.Recipient_ID=? AND a.OpenedAt IS NULL""", BigDecimal.valueOf(assignmentId),
            Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx));
        if (catalogNode <= 0) throw new SecurityException(
            "El entrenamiento solicitado ya no está disponible para tu usuario.");
        return catalogNode;
    }

    /**
     * Only an unopened request owned by the caller in the current client is updated. Because the
     * update joins the caller's transaction, it commits or rolls back with their other work. A
     * second or concurrent open changes no row and fails. Once opened, the row leaves the pending
     * uniqueness check, so the same sender may send that course again.
     */
    public static void markOpened(Properties source, long assignmentId, String transaction) {
        AssistantSecurity.requireRole(source);
        if (transaction == null) {
            throw new IllegalArgumentException("El entrenamiento solicitado requiere una transacción activa.");
        }
        int updated = DB.executeUpdateEx("UPDATE " + TABLE + " SET OpenedAt=clock_timestamp() "
            + "WHERE AJ_AI_TrainingAssignment_ID=CAST(? AS bigint) AND AD_Client_ID=? AND "
            + "Recipient_ID=? AND OpenedAt IS NULL", new Object[]{BigDecimal.valueOf(assignmentId),
            Env.getAD_Client_ID(source), Env.getAD_User_ID(source)}, transaction);
        if (updated != 1) throw new IllegalStateException("El entrenamiento solicitado ya fue abierto.");
    }

    /**
     * Sending requires a role, a client above 0 and AssistantCapabilities.fawzi returning true.
     */
    private static void requireSender(Properties ctx) {
        AssistantSecurity.requireRole(ctx);
        if (Env.getAD_Client_ID(ctx) > 0 && AssistantCapabilities.fawzi(ctx)) return;
        throw new SecurityException("Para enviar un entrenamiento, abre Escuela Eureka desde tu compañía.");
    }
}
