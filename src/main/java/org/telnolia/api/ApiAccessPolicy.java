package org.telnolia.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Resuelve la política de una operación para el usuario autenticado.
 * <p>
 * Los permisos se almacenan de forma explícita (usuario, compañía, operación).
 */
public final class ApiAccessPolicy {

	public static final String ASSIGNMENT_TABLE = "AJ_UserAPIAccess";

	public static final class Permission {
		private final boolean allowed;
		private final boolean auditEnabled;
		private final boolean sensitive;
		private final int operationId;
		private final Integer auditRetentionDays;

		private Permission(final boolean allowed, final boolean audit, final boolean sensitive,
				final int operationId) {
			this(allowed, audit, sensitive, operationId, null);
		}

		private Permission(final boolean allowed, final boolean audit, final boolean sensitive,
				final int operationId, final Integer auditRetentionDays) {
			this.allowed = allowed;
			this.auditEnabled = audit;
			this.sensitive = sensitive;
			this.operationId = operationId;
			this.auditRetentionDays = auditRetentionDays;
		}

		public boolean isAllowed() {
			return allowed;
		}

		public boolean isAuditEnabled() {
			return auditEnabled;
		}

		public boolean isSensitive() {
			return sensitive;
		}

		public int getOperationId() {
			return operationId;
		}

		public Integer getAuditRetentionDays() {
			return auditRetentionDays;
		}
	}

	private ApiAccessPolicy() {
		// Solo utilidades.
	}

	/**
	 * Resuelve el permiso del usuario para la operación indicada.
	 *
	 * @param userId Usuario de la solicitud.
	 * @param clientId Compañía requerida para la solicitud.
	 * @param operation Operación solicitada.
	 * @return Política resuelta.
	 */
	public static Permission resolve(final int userId, final int clientId, final ApiOperation operation) {
		return resolve(userId, clientId, operation, null);
	}

	/**
	 * Grants access only when an active assignment exists for this exact user and client and
	 * matches the operation's code, HTTP method and endpoint in the active system-level catalog
	 * (client 0). A null operation or no matching row yields a denied permission with operation id
	 * 0.
	 */
	static Permission resolve(final int userId, final int clientId, final ApiOperation operation, final String trxName) {
		if (operation == null) {
			return new Permission(false, false, false, 0);
		}
		final String sql = "SELECT a.IsAuditEnabled, a.IsSensitive, o.AJ_APIOperation_ID, a.AuditRetentionDays "
				+ "FROM adempiere." + ASSIGNMENT_TABLE + " a JOIN adempiere.AJ_APIOperation o "
				+ "ON o.AJ_APIOperation_ID=a.AJ_APIOperation_ID "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=a.AD_User_ID AND u.AD_Client_ID=a.AD_Client_ID "
				+ "WHERE a.AD_User_ID=? AND a.AD_Client_ID=? AND a.IsActive='Y' "
				+ "AND o.IsActive='Y' AND o.AD_Client_ID=0 AND o.Value=? "
				+ "AND o.HTTPMethod=? AND o.Endpoint=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, userId);
			ps.setInt(2, clientId);
			ps.setString(3, operation.getCode());
			ps.setString(4, operation.getMethod());
			ps.setString(5, operation.getEndpoint());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return new Permission(false, false, false, 0);
				}
				// A NULL retention is kept as null rather than 0, so "no explicit retention" stays
				// distinct from a number of days.
				final int retentionDays = rs.getInt(4);
				final Integer explicitRetention = rs.wasNull() ? null : retentionDays;
				// Throws IllegalArgumentException for a stored value outside 1 to 36500, so an
				// out-of-range row fails the whole resolution instead of being granted.
				ApiAuditRetention.validateDays(explicitRetention);
				return new Permission(true, "Y".equals(rs.getString(1)), "Y".equals(rs.getString(2)),
						rs.getInt(3), explicitRetention);
			}
		} catch (final SQLException ex) {
			// Database errors surface as unchecked exceptions rather than as a denial.
			throw new IllegalStateException("No fue posible comprobar el acceso a la API", ex);
		}
	}

	public static boolean hasValidToken(final int userId, final int clientId) {
		return hasValidToken(userId, clientId, null);
	}

	/**
	 * Valid only when exactly one row has a non-blank token, is not revoked and expires strictly
	 * after the database's current time. A userId of 0 or less returns false without querying.
	 */
	public static boolean hasValidToken(final int userId, final int clientId, final String trxName) {
		return userId > 0 && DB.getSQLValueEx(trxName, "SELECT COUNT(*) FROM adempiere.AD_User "
				+ "WHERE AD_User_ID=? AND AD_Client_ID=? AND length(trim(AJ_APIToken))>0 "
				+ "AND AJ_IsAPITokenRevoked='N' AND AJ_APITokenValidTo>CURRENT_TIMESTAMP",
				Integer.valueOf(userId), Integer.valueOf(clientId)) == 1;
	}

	/**
	 * Evalúa que el token exista, no haya sido revocado y siga vigente en el
	 * instante indicado.
	 *
	 * @param apiToken Token almacenado.
	 * @param revoked Marca de revocación del usuario.
	 * @param validTo Fecha de expiración del token.
	 * @param now Instante de la invocación.
	 * @return true si el token puede usarse.
	 */
	public static boolean isTokenUsable(final Object apiToken, final Object revoked, final Object validTo,
			final java.sql.Timestamp now) {
		// Revocation accepts either Boolean.FALSE or the string "N"; null or any other value
		// counts as revoked. Expiry must be strictly after now, so validTo equal to now is
		// rejected.
		return apiToken != null && !apiToken.toString().trim().isEmpty()
				&& (Boolean.FALSE.equals(revoked) || "N".equals(revoked))
				&& validTo instanceof java.sql.Timestamp && now != null
				&& ((java.sql.Timestamp) validTo).after(now);
	}

	/**
	 * Indica si el usuario de la sesión puede administrar asignaciones de acceso
	 * API en la compañía y organización indicadas, según su rol activo, el acceso
	 * a la ventana de usuarios y el acceso a la organización.
	 */
	public static boolean canManage(final java.util.Properties context, final int clientId,
			final int orgId) {
		final int loginUserId = Env.getAD_User_ID(context);
		final int roleId = Env.getAD_Role_ID(context);
		// The requested client must be the session's client, so a session cannot manage another
		// company's assignments.
		if (loginUserId <= 0 || clientId != Env.getAD_Client_ID(context)) {
			return false;
		}
		// The session role must be actively assigned to the active login user; exactly one
		// matching row is required.
		final boolean effectiveRoleOwnsLogin = DB.getSQLValueEx(null, "SELECT COUNT(*) "
				+ "FROM adempiere.AD_User_Roles ur JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID "
				+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID "
				+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' AND r.IsActive='Y' "
				+ "AND u.IsActive='Y'", Integer.valueOf(loginUserId), Integer.valueOf(roleId)) == 1;
		if (!effectiveRoleOwnsLogin) {
			return false;
		}
		final MRole role;
		try {
			// A SecurityException from role lookup is turned into a plain denial.
			role = AssistantSecurity.requireRole(context);
		} catch (final SecurityException denied) {
			return false;
		}
		final int windowId = DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM adempiere.AD_Tab "
				+ "WHERE AD_Tab_ID=118 AND AD_Table_ID=114");
		// Requires a positive window id, explicit window access (null counts as no access) and
		// access to the target organization.
		return windowId > 0 && Boolean.TRUE.equals(role.getWindowAccess(windowId))
				&& role.isOrgAccess(orgId, true);
	}
}
