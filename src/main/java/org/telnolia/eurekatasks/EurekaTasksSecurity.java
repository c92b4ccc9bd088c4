/*
 * Decides whether a user, role, client and org may act in this module. It checks active user rows,
 * active role assignments and roles whose Type is "0", then builds a Principal from one joined
 * query and confirms it through AssistantSecurity.requireRole on a separate context. Principals
 * come from the global Env context, from a stored principal that is checked again, or from an
 * integration or sync caller where the role is picked from the database. The only shared state
 * read is the Env context.
 */
package org.telnolia.eurekatasks;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.eurekatasks.EurekaTasksDtos.Principal;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Validates the current session user and role against Eureka Tasks configuration. */
public final class EurekaTasksSecurity {
    public static final String ACCESS_DENIED_MESSAGE = "La sesión no posee un usuario y rol activos asignados para Eureka Tasks.";
    /**
     * Role Type value used in every role-count and role-picking query below.
     */
    private static final String GENERAL_ADMIN_TYPE = "0";

    private EurekaTasksSecurity() {
    }

    /**
     * True only when the whole session context resolves and passes authorization, and the user
     * belongs to client 0.
     */
    public static boolean isCurrentRoleTasksRole() {
        Principal principal = resolveCurrentPrincipal();
        return principal != null && principal.systemUser;
    }

    public static boolean isTasksRole(int userId, int roleId, int clientId) {
        // Exactly one qualifying Type "0" role must exist in the client; zero or two or more such
        // roles deny access before the given role is checked.
        if (!isSystemUser(userId) || roleId < 0 || clientId < 0 || countTypeZeroRoles(userId, clientId) != 1)
            return false;
        return DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_User_Roles ur JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.AD_Client_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=? AND r.IsActive='Y' AND r.Type=?",
                userId, roleId, clientId, clientId, GENERAL_ADMIN_TYPE) == 1;
    }

    public static boolean hasActiveRoleForClient(int userId, int clientId) {
        // Applies the same exactly-one rule as isTasksRole without naming a particular role.
        return isSystemUser(userId) && countTypeZeroRoles(userId, clientId) == 1;
    }

    public static boolean isCurrentGeneralAdministratorForClient(int userId, int clientId) {
        Properties context = Env.getCtx();
        // Compares the session user and client with the arguments and takes the role from the
        // context. The org key must be present but its value is not compared.
        return context != null && hasContextValue(context, "#AD_User_ID") && hasContextValue(context, "#AD_Role_ID")
                && hasContextValue(context, "#AD_Client_ID") && hasContextValue(context, "#AD_Org_ID")
                && Env.getAD_User_ID(context) == userId && Env.getAD_Client_ID(context) == clientId
                && isTasksRole(userId, Env.getAD_Role_ID(context), clientId);
    }

    public static Principal resolveCurrentPrincipal() {
        return resolvePrincipal(Env.getCtx());
    }

    public static Principal resolvePrincipal(Properties context) {
        // All four keys must be present, or the result is null.
        if (context == null || !hasContextValue(context, "#AD_User_ID") || !hasContextValue(context, "#AD_Role_ID")
                || !hasContextValue(context, "#AD_Client_ID") || !hasContextValue(context, "#AD_Org_ID"))
            return null;
        Principal p = resolveSessionPrincipal(Env.getAD_User_ID(context), Env.getAD_Role_ID(context),
                Env.getAD_Client_ID(context), Env.getAD_Org_ID(context));
        // Marks the principal so that isValidPrincipal later also requires it to match the live
        // session context.
        if (p != null)
            p.sessionBound = true;
        return p == null || !roleIsAuthorized(p) ? null : p;
    }

    public static boolean isValidPrincipal(Principal p) {
        // Re-runs the lookup and compares each field with the stored principal. A stored principal
        // whose user was renamed after it was resolved fails because the names differ.
        if (p == null || p.adUserId <= 0 || p.adRoleId < 0 || p.clientId < 0)
            return false;
        Principal current = resolveSessionPrincipal(p.adUserId, p.adRoleId, p.clientId, p.orgId);
        return current != null && current.systemUser == p.systemUser && current.sourceClientId == p.sourceClientId
                && current.sourceOrgId == p.sourceOrgId && current.orgId == p.orgId
                && current.ektRoleId == p.ektRoleId && current.canViewAllClients == p.canViewAllClients
                && same(current.name, p.name) && same(current.role, p.role)
                && same(current.groupValue, p.groupValue)
                && (!p.sessionBound || matchesCurrentContext(p)) && roleIsAuthorized(p);
    }

    public static void requireConfigurationAccess(Principal principal) {
        // Also requires principal.canConfigure(). A failure throws instead of returning, so
        // callers cannot ignore a denial.
        if (!isValidPrincipal(principal) || !principal.canConfigure())
            throw new SecurityException("Sólo un administrador Eureka Tasks puede modificar la configuración");
    }

    public static Principal resolveIntegrationPrincipal(int sourceClientId, int userId) {
        // Refuses the client when the user has zero or several Type "0" roles there, so the role
        // picked below is the only one.
        return isSystemUser(userId) && countTypeZeroRoles(userId, sourceClientId) == 1
                ? integrationPrincipal(userId, sourceClientId) : null;
    }

    public static Principal resolveSyncPrincipal(int userId) {
        if (!isSystemUser(userId)) return null;
        // Picks the lowest client id, then the lowest role id. A negative result from getSQLValue
        // is treated as no assignment.
        int clientId = DB.getSQLValue(null,
                "SELECT ur.AD_Client_ID FROM AD_User_Roles ur JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE ur.AD_User_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=ur.AD_Client_ID AND r.IsActive='Y' AND r.Type=? ORDER BY ur.AD_Client_ID,ur.AD_Role_ID LIMIT 1",
                userId, GENERAL_ADMIN_TYPE);
        return clientId < 0 ? null : integrationPrincipal(userId, clientId);
    }

    private static Principal integrationPrincipal(int userId, int clientId) {
        // Takes the lowest qualifying role id. The principal is built with org 0.
        int roleId = DB.getSQLValue(null,
                "SELECT ur.AD_Role_ID FROM AD_User_Roles ur JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE ur.AD_User_ID=? AND ur.AD_Client_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=? AND r.IsActive='Y' AND r.Type=? ORDER BY ur.AD_Role_ID LIMIT 1",
                userId, clientId, clientId, GENERAL_ADMIN_TYPE);
        Principal p = roleId < 0 ? null : resolveSessionPrincipal(userId, roleId, clientId, 0);
        return p == null || !roleIsAuthorized(p) ? null : p;
    }

    private static Principal resolveSessionPrincipal(int userId, int roleId, int clientId, int orgId) {
        // User id must be positive. Role and client id 0 are accepted.
        if (userId <= 0 || roleId < 0 || clientId < 0)
            return null;
        // The user must belong to client 0 or the target client. The lateral join prefers an
        // EKT_Role row of the role's own client over a client 0 row, then the lowest id. With no
        // row, ektRoleId becomes 0 and role becomes AGENT for client 0 users and CLIENT for
        // others. A null Type becomes '' and is stored as groupValue.
        final String sql = "SELECT u.Name,u.AD_Client_ID,r.Name,COALESCE(r.Type,''),COALESCE(er.EKT_Role_ID,0),COALESCE(er.TaskRole,CASE WHEN u.AD_Client_ID=0 THEN 'AGENT' ELSE 'CLIENT' END) FROM AD_User u JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=ur.AD_Client_ID LEFT JOIN LATERAL (SELECT x.EKT_Role_ID,x.TaskRole FROM EKT_Role x WHERE x.AD_Role_ID=r.AD_Role_ID AND x.AD_Client_ID IN (0,r.AD_Client_ID) AND x.IsActive='Y' ORDER BY CASE WHEN x.AD_Client_ID=r.AD_Client_ID THEN 0 ELSE 1 END,x.EKT_Role_ID LIMIT 1) er ON true WHERE u.AD_User_ID=? AND u.AD_Client_ID IN (0,?) AND u.IsActive='Y' AND ur.AD_Role_ID=? AND ur.AD_Client_ID=? AND ur.IsActive='Y' AND r.IsActive='Y'";
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, userId);
            ps.setInt(2, clientId);
            ps.setInt(3, roleId);
            ps.setInt(4, clientId);
            try (ResultSet rs = ps.executeQuery()) {
                // No row means the user, assignment or role is inactive or not linked to this
                // client.
                if (!rs.next())
                    return null;
                Principal p = new Principal();
                p.adUserId = userId;
                p.adRoleId = roleId;
                p.clientId = clientId;
                // A negative org is clamped to 0, so -1 becomes 0. The source client and org copy
                // the requested values.
                p.orgId = Math.max(0, orgId);
                p.sourceClientId = clientId;
                p.sourceOrgId = p.orgId;
                p.name = rs.getString(1);
                // Users of client 0 count as system users and may view all clients.
                p.systemUser = rs.getInt(2) == 0;
                p.eurekaRoleName = rs.getString(3);
                p.groupValue = rs.getString(4);
                p.ektRoleId = rs.getInt(5);
                p.role = rs.getString(6);
                p.canViewAllClients = p.systemUser;
                return p;
            }
        } catch (SQLException e) {
            // An SQL failure surfaces as an unchecked error instead of a null result, so callers
            // do not confuse it with a plain denial.
            throw new IllegalStateException("No fue posible validar el usuario y rol de Eureka Tasks", e);
        }
    }

    private static int countTypeZeroRoles(int userId, int clientId) {
        // Counts only active assignments whose role belongs to the same client as the assignment.
        return DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_User_Roles ur JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID WHERE ur.AD_User_ID=? AND ur.AD_Client_ID=? AND ur.IsActive='Y' AND r.AD_Client_ID=? AND r.IsActive='Y' AND r.Type=?",
                userId, clientId, clientId, GENERAL_ADMIN_TYPE);
    }

    public static boolean isSystemUser(int userId) {
        // Ids of 0 or below return false without a query. Otherwise exactly one active client 0
        // row must exist.
        return userId > 0 && DB.getSQLValue(null,
                "SELECT COUNT(*) FROM AD_User WHERE AD_User_ID=? AND AD_Client_ID=0 AND IsActive='Y'", userId) == 1;
    }

    private static boolean matchesCurrentContext(Principal principal) {
        Properties context = Env.getCtx();
        // Unlike isCurrentGeneralAdministratorForClient, this check also requires the org to
        // match.
        return context != null && hasContextValue(context, "#AD_User_ID") && hasContextValue(context, "#AD_Role_ID")
                && hasContextValue(context, "#AD_Client_ID") && hasContextValue(context, "#AD_Org_ID")
                && Env.getAD_User_ID(context) == principal.adUserId && Env.getAD_Role_ID(context) == principal.adRoleId
                && Env.getAD_Client_ID(context) == principal.clientId
                && Env.getAD_Org_ID(context) == principal.orgId;
    }

    private static boolean roleIsAuthorized(Principal principal) {
        try {
            // Uses a fresh Properties object, so the global session context is never changed by
            // the check.
            Properties context = new Properties();
            Env.setContext(context, "#AD_User_ID", principal.adUserId);
            Env.setContext(context, "#AD_Role_ID", principal.adRoleId);
            Env.setContext(context, "#AD_Client_ID", principal.clientId);
            Env.setContext(context, "#AD_Org_ID", principal.orgId);
            AssistantSecurity.requireRole(context);
            return true;
        } catch (RuntimeException denied) {
            return false;
        }
    }

    private static boolean same(Object first, Object second) {
        // Null-safe equality in which two nulls are equal.
        return first == null ? second == null : first.equals(second);
    }

    private static boolean hasContextValue(Properties context, String key) {
        // Checks only that the key exists, not that it holds a positive id.
        return context.getProperty(key) != null;
    }
}
