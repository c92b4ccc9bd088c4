/*
 * Stores and resolves per-tab field customizations, each keyed by a scope: global or company,
 * optionally narrowed to an organization, role type, role and user. Every public entry point first
 * derives an Identity from the context, checking it against the user, role and organization
 * tables, and then checks window access to the tab. Scoped operations also pass authorizeScope and
 * validateScopeTargets. Reads merge matching rows from broadest to most specific. Writes need the
 * caller's open transaction: they lock the row FOR UPDATE, compare the stored Revision with the
 * expected one, then insert at revision 1 or increment it.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Acceso transaccional y autorizado al catálogo {@code adempiere.AJ_Tab_Customization}. */
public final class TabCustomizationService {

	/** Formulario cuyo acceso de escritura identifica al administrador del sistema. */
	public static final String ADMIN_FORM_CLASSNAME = "org.telnolia.webui.customization.TabCustomizationForm";

	/**
	 * Schema-qualified table name, concatenated into every statement in this class.
	 */
	private static final String TABLE = "adempiere.AJ_Tab_Customization";

	private TabCustomizationService() {
	}

	/** Resuelve la personalización efectiva de la pestaña para la identidad activa. */
	public static TabCustomizationConfig resolve(Properties ctx, int tabId) {
		// Resolution for the active identity is done entirely by resolveActive; this public method
		// adds nothing to it.
		return resolveActive(ctx, tabId);
	}

	/** Resuelve la personalización heredada excluyendo el alcance indicado. */
	public static TabCustomizationConfig resolveInherited(Properties ctx, int tabId, Scope excludedScope) {
		// Checked before any database access, so a missing scope fails with an argument error
		// rather than a security error.
		if (excludedScope == null)
			throw new IllegalArgumentException("Falta el alcance que se excluirá.");
		authorizeTab(ctx, tabId);
		authorizeScope(ctx, excludedScope);
		// Rejects a scope whose global flag disagrees with its client, or whose targets no longer
		// exist or are inactive; runs outside any transaction.
		validateScopeTargets(excludedScope, null);
		// The inner query keeps only the newest active row per exact scope tuple (ScopeRank=1,
		// newest Updated, then highest id). The outer filter takes global rows, and takes company
		// rows only when the excluded scope is a company scope of the same client. A target column
		// that is null matches anything; a non-null one matches only when the excluded scope sets
		// that same value. The NOT clause drops the excluded scope's own row. Rows then sort
		// global first, then by a specificity weight: org 1, role type 2, role 4, user 8.
		String sql = "SELECT FieldConfig::text,DefaultFontSize FROM (SELECT x.*,"
			+ "ROW_NUMBER() OVER (PARTITION BY AD_Tab_ID,ScopeType,AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID "
			+ "ORDER BY Updated DESC,AJ_Tab_Customization_ID DESC) AS ScopeRank "
			+ "FROM " + TABLE + " x WHERE AD_Tab_ID=? AND IsActive='Y') ranked "
			+ "WHERE ScopeRank=1 AND (ScopeType='G' OR (?='C' AND ScopeType='C' AND AD_Client_ID=?)) "
			+ "AND (TargetOrg_ID IS NULL OR (? IS NOT NULL AND TargetOrg_ID=?)) "
			+ "AND (RoleType IS NULL OR (? IS NOT NULL AND RoleType=?)) "
			+ "AND (AD_Role_ID IS NULL OR (? IS NOT NULL AND AD_Role_ID=?)) "
			+ "AND (AD_User_ID IS NULL OR (? IS NOT NULL AND AD_User_ID=?)) "
			+ "AND NOT (ScopeType=? AND AD_Client_ID=? AND TargetOrg_ID IS NOT DISTINCT FROM ? "
			+ "AND RoleType IS NOT DISTINCT FROM ? AND AD_Role_ID IS NOT DISTINCT FROM ? AND AD_User_ID IS NOT DISTINCT FROM ?) "
			+ "ORDER BY CASE ScopeType WHEN 'G' THEN 0 ELSE 1 END, "
			+ "(CASE WHEN TargetOrg_ID IS NULL THEN 0 ELSE 1 END +CASE WHEN RoleType IS NULL THEN 0 ELSE 2 END "
			+ "+CASE WHEN AD_Role_ID IS NULL THEN 0 ELSE 4 END +CASE WHEN AD_User_ID IS NULL THEN 0 ELSE 8 END),"
			+ "Updated,AJ_Tab_Customization_ID";
		// With no matching rows, the empty configuration is returned unchanged.
		TabCustomizationConfig resolved = TabCustomizationConfig.empty();
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			int i = 1;
			statement.setInt(i++, tabId);
			// Bound against the literal 'C' in the filter: for a global excluded scope that test
			// fails, so only global rows qualify.
			String scopeType = excludedScope.global ? "G" : "C";
			statement.setString(i++, scopeType);
			statement.setInt(i++, excludedScope.clientId);
			// Each optional target fills two placeholders, the IS NOT NULL test and the equality.
			// Parameters run tab 1, type 2, client 3, org 4-5, role type 6-7, role 8-9, user
			// 10-11.
			i = bindOptionalMatch(statement, i, excludedScope.orgId, java.sql.Types.INTEGER);
			i = bindOptionalMatch(statement, i, excludedScope.roleType, java.sql.Types.VARCHAR);
			i = bindOptionalMatch(statement, i, excludedScope.roleId, java.sql.Types.INTEGER);
			i = bindOptionalMatch(statement, i, excludedScope.userId, java.sql.Types.INTEGER);
			// Fills placeholders 12 to 17, the exact-match clause that removes the excluded scope
			// itself.
			bindScopeTargets(statement, i, excludedScope);
			try (ResultSet rows = statement.executeQuery()) {
				// Rows are folded in query order, so each row is merged after every row of lower
				// weight. Example: a company row targeting role and user has weight 4+8=12 and is
				// merged after a company row targeting only an organization (weight 1).
				while (rows.next())
					resolved = TabCustomizationConfig.merge(resolved,
						stored(rows.getString(1), nullableInteger(rows, 2)));
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible resolver la personalización heredada.", error);
		}
		return resolved;
	}

	private static TabCustomizationConfig resolveActive(Properties ctx, int tabId) {
		// Computed before the tab check; an incomplete or unassigned identity throws
		// SecurityException before any customization is read.
		Identity identity = identity(ctx);
		authorizeTab(ctx, tabId);
		// Same ranking as resolveInherited, but filtered by the live identity. Global rows must
		// belong to client 0, company rows to the active client, and each target must be null or
		// equal to the identity's own value.
		StringBuilder sql = new StringBuilder("SELECT FieldConfig::text,DefaultFontSize FROM (")
			.append("SELECT x.*,ROW_NUMBER() OVER (PARTITION BY AD_Tab_ID,ScopeType,")
			.append("AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID ORDER BY Updated DESC,")
			.append("AJ_Tab_Customization_ID DESC) AS ScopeRank ")
			.append("FROM ").append(TABLE).append(" x WHERE AD_Tab_ID=? AND IsActive='Y') ranked ")
			.append("WHERE ScopeRank=1 AND ((ScopeType='G' AND AD_Client_ID=0) ")
			.append("OR (ScopeType='C' AND AD_Client_ID=?)) ")
			.append("AND (TargetOrg_ID IS NULL OR TargetOrg_ID=?) AND (RoleType IS NULL OR RoleType=?) ")
			.append("AND (AD_Role_ID IS NULL OR AD_Role_ID=?) AND (AD_User_ID IS NULL OR AD_User_ID=?)");
		// Ordering weight example: an org-only row scores 1, a role-type-only row 2, a role plus
		// user row 12. Equal weights fall back to Updated and then id, ascending, so the order is
		// deterministic.
		sql.append(" ORDER BY CASE ScopeType WHEN 'G' THEN 0 ELSE 1 END, ")
			.append("(CASE WHEN TargetOrg_ID IS NULL THEN 0 ELSE 1 END ")
			.append("+CASE WHEN RoleType IS NULL THEN 0 ELSE 2 END ")
			.append("+CASE WHEN AD_Role_ID IS NULL THEN 0 ELSE 4 END ")
			.append("+CASE WHEN AD_User_ID IS NULL THEN 0 ELSE 8 END),Updated,AJ_Tab_Customization_ID");
		TabCustomizationConfig resolved = TabCustomizationConfig.empty();
		try (PreparedStatement statement = DB.prepareStatement(sql.toString(), null)) {
			statement.setInt(1, tabId);
			statement.setInt(2, identity.clientId);
			statement.setInt(3, identity.orgId);
			// The role type may be null. RoleType=NULL is never true in SQL, so in that case only
			// rows without a role-type target qualify.
			statement.setString(4, identity.roleType);
			statement.setInt(5, identity.roleId);
			statement.setInt(6, identity.userId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					resolved = TabCustomizationConfig.merge(resolved,
						stored(rows.getString(1), nullableInteger(rows, 2)));
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible resolver la personalización de la pestaña.", error);
		}
		return resolved;
	}

	/** Carga únicamente el registro exacto del alcance seleccionado. */
	public static Saved load(Properties ctx, int tabId, Scope scope) {
		authorizeTab(ctx, tabId);
		authorizeScope(ctx, scope);
		// Only existence and ownership of the targets are checked here; the row itself is looked
		// up next.
		validateScopeTargets(scope, null);
		// IS NOT DISTINCT FROM makes a null target match only a null column, so exactly one scope
		// tuple qualifies. If duplicates exist, LIMIT 1 takes the most recently updated.
		String sql = "SELECT AJ_Tab_Customization_ID,FieldConfig::text,DefaultFontSize,Revision "
			+ "FROM " + TABLE + " WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? "
			+ "AND TargetOrg_ID IS NOT DISTINCT FROM ? AND RoleType IS NOT DISTINCT FROM ? "
			+ "AND AD_Role_ID IS NOT DISTINCT FROM ? AND AD_User_ID IS NOT DISTINCT FROM ? AND IsActive='Y' "
			+ "ORDER BY Updated DESC,AJ_Tab_Customization_ID DESC LIMIT 1";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			bindScope(statement, 1, tabId, scope);
			try (ResultSet rows = statement.executeQuery()) {
				// An absent row yields id 0 and revision 0. save treats revision 0 as a request to
				// insert a new row.
				if (!rows.next())
					return new Saved(TabCustomizationConfig.empty(), 0L, 0, scope);
				return new Saved(stored(rows.getString(2), nullableInteger(rows, 3)), rows.getLong(4),
					rows.getInt(1), scope);
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible cargar la personalización de la pestaña.", error);
		}
	}

	/** Lista todas las personalizaciones activas autorizadas de la pestaña. */
	public static List<Selection> listSaved(Properties ctx, int tabId) {
		// Runs without a transaction name, so the query sees only committed rows.
		return listSaved(ctx, tabId, null);
	}

	static List<Selection> listSaved(Properties ctx, int tabId, String trxName) {
		Identity actor = identity(ctx);
		authorizeTab(ctx, tabId);
		boolean systemAdministrator = isSystemAdministrator(ctx);
		// A company administrator is a non-system user of a real client whose role Type is "1".
		// The same test appears in isAdministrator and authorizeScope.
		boolean companyAdministrator = !systemAdministrator && actor.clientId > 0
			&& "1".equals(actor.roleType);
		// The creator label falls back to "Usuario #" plus the CreatedBy id when the user is
		// missing or has a blank name. The EXISTS clauses hide rows whose organization, role type,
		// role or user target is gone or inactive. For company rows they also require that target
		// to belong to the same client, and a user target combined with a role target must still
		// hold that role.
		StringBuilder sql = new StringBuilder("SELECT x.AJ_Tab_Customization_ID,x.ScopeType,"
			+ "x.AD_Client_ID,x.TargetOrg_ID,x.RoleType,x.AD_Role_ID,x.AD_User_ID,x.Updated,"
			+ "COALESCE(NULLIF(BTRIM(u.Name),''),'Usuario #'||x.CreatedBy::text) "
			+ "FROM " + TABLE + " x "
			+ "LEFT JOIN adempiere.AD_User u ON u.AD_User_ID=x.CreatedBy "
			+ "WHERE x.AD_Tab_ID=? AND x.IsActive='Y' "
			+ "AND ((x.ScopeType='G' AND x.AD_Client_ID=0) OR (x.ScopeType='C' AND x.AD_Client_ID>0)) "
			+ "AND (x.TargetOrg_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Org o "
			+ "WHERE o.AD_Org_ID=x.TargetOrg_ID AND o.IsActive='Y' "
			+ "AND (x.AD_Client_ID=0 OR o.AD_Client_ID=x.AD_Client_ID))) "
			+ "AND (x.RoleType IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Role rt "
			+ "WHERE rt.Type=x.RoleType AND rt.IsActive='Y' "
			+ "AND (x.AD_Client_ID=0 OR rt.AD_Client_ID=x.AD_Client_ID))) "
			+ "AND (x.AD_Role_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_Role r "
			+ "WHERE r.AD_Role_ID=x.AD_Role_ID AND r.IsActive='Y' "
			+ "AND (x.AD_Client_ID=0 OR r.AD_Client_ID=x.AD_Client_ID))) "
			+ "AND (x.AD_User_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_User au "
			+ "WHERE au.AD_User_ID=x.AD_User_ID AND au.IsActive='Y' "
			+ "AND (x.AD_Client_ID=0 OR au.AD_Client_ID IN (0,x.AD_Client_ID)) "
			+ "AND (x.AD_Role_ID IS NULL OR EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur "
			+ "WHERE ur.AD_User_ID=au.AD_User_ID AND ur.AD_Role_ID=x.AD_Role_ID AND ur.IsActive='Y'))))");
		// Collected in placeholder order and bound positionally with setObject further down.
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(tabId);
		if (companyAdministrator) {
			// A company administrator sees every company row of its own client, whatever the
			// targets.
			sql.append(" AND x.ScopeType='C' AND x.AD_Client_ID=?");
			parameters.add(actor.clientId);
		} else if (!systemAdministrator) {
			// Any other non-system user sees only the row whose tuple equals its own identity, the
			// same tuple Scope.personal builds. A system administrator gets no extra filter and
			// sees every row.
			sql.append(" AND x.ScopeType='C' AND x.AD_Client_ID=? "
				+ "AND x.TargetOrg_ID IS NOT DISTINCT FROM ? AND x.RoleType IS NOT DISTINCT FROM ? "
				+ "AND x.AD_Role_ID IS NOT DISTINCT FROM ? AND x.AD_User_ID IS NOT DISTINCT FROM ?");
			parameters.add(actor.clientId);
			parameters.add(actor.orgId);
			parameters.add(actor.roleType);
			parameters.add(actor.roleId);
			parameters.add(actor.userId);
		}
		// Newest first, with id as the tie-breaker.
		sql.append(" ORDER BY x.Updated DESC,x.AJ_Tab_Customization_ID DESC");
		List<Selection> result = new ArrayList<Selection>();
		try (PreparedStatement statement = DB.prepareStatement(sql.toString(), trxName)) {
			for (int i = 0; i < parameters.size(); i++)
				statement.setObject(i + 1, parameters.get(i));
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					// Columns 2 to 7 hold the scope tuple. An unknown scope type, or a stored
					// value the Scope constructor rejects, aborts the whole listing.
					Scope scope = readScope(rows, 2);
					result.add(new Selection(rows.getInt(1), scope, rows.getTimestamp(8), rows.getString(9)));
				}
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible listar las personalizaciones guardadas.", error);
		}
		return result;
	}

	/** Carga un registro seleccionado validando autorización con su alcance persistido. */
	public static Saved loadSelection(Properties ctx, int tabId, int id) {
		return loadSelection(ctx, tabId, id, null);
	}

	static Saved loadSelection(Properties ctx, int tabId, int id, String trxName) {
		// Ids start above zero, so zero or a negative id is rejected without a query.
		if (id <= 0)
			throw new IllegalArgumentException("Personalización inválida.");
		authorizeTab(ctx, tabId);
		// The row is matched by id and tab together, so an id belonging to another tab is reported
		// as not found.
		String sql = "SELECT ScopeType,AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,"
			+ "FieldConfig::text,DefaultFontSize,Revision FROM " + TABLE
			+ " WHERE AJ_Tab_Customization_ID=? AND AD_Tab_ID=? AND IsActive='Y'";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, id);
			statement.setInt(2, tabId);
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					throw new AdempiereException("La personalización seleccionada no existe o está inactiva.");
				Scope scope = readScope(row, 1);
				// Authorization uses the stored scope of the row, not anything the caller
				// supplies. Reading an id outside the caller's authority therefore throws.
				authorizeScope(ctx, scope);
				validateScopeTargets(scope, trxName);
				// Column 9 carries the Revision that a later saveSelected must pass back as
				// expectedRevision.
				return new Saved(stored(row.getString(7), nullableInteger(row, 8)), row.getLong(9), id, scope);
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible cargar la personalización seleccionada.", error);
		}
	}

	/**
	 * Actualiza el registro seleccionado si su revisión coincide con la esperada.
	 * Requiere una transacción activa del llamador.
	 */
	public static long saveSelected(Properties ctx, int tabId, int id, long expectedRevision,
			TabCustomizationConfig config, String trxName) {
		// Revision must be positive because an existing row holds revision 1 or more; zero only
		// means "new" in save.
		if (id <= 0 || expectedRevision <= 0L || config == null)
			throw new IllegalArgumentException("Personalización, configuración o revisión inválida.");
		// The named transaction must already exist; passing false to Trx.get asks it not to create
		// one.
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa del llamador.");
		Identity actor = identity(ctx);
		authorizeTab(ctx, tabId);
		// The row is locked FOR UPDATE before its revision is compared, so concurrent saves on the
		// same id wait for each other. A missing row and a stale revision both produce the same
		// conflict.
		LockedSelection selected = lockSelection(tabId, id, trxName);
		if (selected == null || selected.revision != expectedRevision)
			throw conflict();
		// Authorization runs after locking, against the persisted scope, so the scope checked is
		// the one that will be updated.
		authorizeScope(ctx, selected.scope);
		validateScopeTargets(selected.scope, trxName);
		validateFields(tabId, config, trxName);
		return update(actor, id, expectedRevision, config, trxName);
	}

	/** Inserta o actualiza el registro exacto únicamente si la revisión esperada coincide. */
	public static long save(Properties ctx, int tabId, Scope scope, long expectedRevision,
			TabCustomizationConfig config, String trxName) {
		// Revision 0 requests an insert and any positive value an update; negative values are
		// rejected.
		if (config == null || expectedRevision < 0L)
			throw new IllegalArgumentException("Configuración o revisión inválida.");
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa del llamador.");
		Identity actor = identity(ctx);
		authorizeTab(ctx, tabId);
		authorizeScope(ctx, scope);
		// Targets and field ids are validated inside the caller's transaction, so they also see
		// rows it has not yet committed.
		validateScopeTargets(scope, trxName);
		validateFields(tabId, config, trxName);
		// Locks the newest row of the exact scope. When none exists nothing is locked, and a
		// concurrent duplicate insert surfaces from insert as SQLState 23505, reported as a
		// conflict.
		Locked locked = lock(tabId, scope, trxName);
		// Example: load returns revision 0, save with 0 inserts and returns 1, and a following
		// save with 1 updates and returns 2. Saving 0 again while a row exists is a conflict.
		if (expectedRevision == 0L) {
			if (locked != null)
				throw conflict();
			return insert(actor, tabId, scope, config, trxName);
		}
		if (locked == null || locked.revision != expectedRevision)
			throw conflict();
		return update(actor, locked.id, expectedRevision, config, trxName);
	}

	/** Autoriza el acceso a la pestaña según el rol activo. */
	public static void authorizeTab(Properties ctx, int tabId) {
		// Built first, so an invalid context fails before the tab id is examined.
		Identity identity = identity(ctx);
		if (tabId <= 0)
			throw new SecurityException("Pestaña inválida.");
		String sql = "SELECT COUNT(*) FROM adempiere.AD_Tab t "
			+ "JOIN adempiere.AD_Window w ON w.AD_Window_ID=t.AD_Window_ID AND w.IsActive='Y' "
			+ "WHERE t.AD_Tab_ID=? AND t.IsActive='Y'";
		Object[] parameters;
		// For a real client the role must have active access to the tab's window. For client 0
		// only the active tab and window are checked.
		if (identity.clientId > 0) {
			sql += " AND EXISTS (SELECT 1 FROM adempiere.AD_Window_Access wa "
				+ "WHERE wa.AD_Window_ID=t.AD_Window_ID AND wa.AD_Role_ID=? AND wa.IsActive='Y')";
			parameters = new Object[] { tabId, identity.roleId };
		} else {
			parameters = new Object[] { tabId };
		}
		// Exactly one row must count; zero means the tab, window or access is missing or inactive.
		if (DB.getSQLValueEx(null, sql, parameters) != 1)
			throw new SecurityException("El rol activo no tiene acceso a la pestaña solicitada.");
	}

	/** Indica si el usuario puede administrar alcances de compañía. */
	public static boolean isAdministrator(Properties ctx) {
		Identity identity;
		try {
			// A context that fails identity checks is treated as "not an administrator" instead of
			// propagating the exception.
			identity = identity(ctx);
		} catch (RuntimeException denied) {
			return false;
		}
		return isSystemAdministrator(ctx)
			|| identity.clientId > 0 && "1".equals(identity.roleType);
	}

	/** Verifica que el rol activo de System tenga acceso de escritura al formulario de administración. */
	public static boolean isSystemAdministrator(Properties ctx) {
		Identity identity;
		try {
			identity = identity(ctx);
		} catch (RuntimeException denied) {
			return false;
		}
		// Only a session logged into client 0 can be a system administrator.
		if (identity.clientId != 0)
			return false;
		// The active user and role must both belong to client 0 and be linked by an active
		// assignment. The role must also have active read-write access to the active form whose
		// Classname is ADMIN_FORM_CLASSNAME.
		String sql = "SELECT COUNT(*) FROM adempiere.AD_User u "
			+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' "
			+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=0 AND r.IsActive='Y' "
			+ "JOIN adempiere.AD_Form_Access fa ON fa.AD_Role_ID=r.AD_Role_ID AND fa.IsActive='Y' "
			+ "JOIN adempiere.AD_Form f ON f.AD_Form_ID=fa.AD_Form_ID AND f.IsActive='Y' "
			+ "WHERE u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y' "
			+ "AND r.AD_Role_ID=? AND fa.IsReadWrite='Y' AND f.Classname=?";
		return DB.getSQLValueEx(null, sql, identity.userId, identity.roleId,
			ADMIN_FORM_CLASSNAME) > 0;
	}

	private static void authorizeScope(Properties ctx, Scope scope) {
		if (scope == null)
			throw new IllegalArgumentException("Falta el alcance de personalización.");
		// Called before isSystemAdministrator so an invalid context throws here, rather than being
		// swallowed into false by that method.
		Identity identity = identity(ctx);
		if (isSystemAdministrator(ctx))
			return;
		// Anyone may manage the scope that exactly equals their own personal scope, compared
		// through Scope.equals over all six fields.
		if (scope.equals(Scope.personal(ctx)))
			return;
		// A company administrator may manage any company scope of its own client, with any
		// targets, but never a global one.
		if (identity.clientId > 0 && "1".equals(identity.roleType)
			&& !scope.global && scope.clientId == identity.clientId)
			return;
		throw new SecurityException("El usuario no puede administrar el alcance solicitado.");
	}

	private static Identity identity(Properties ctx) {
		// All four keys must be present in the context; a missing one throws SecurityException.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_Org_ID")
			|| !ctx.containsKey("#AD_Role_ID") || !ctx.containsKey("#AD_User_ID"))
			throw new SecurityException("Falta el contexto de identidad completo.");
		int clientId = Env.getAD_Client_ID(ctx);
		int orgId = Env.getAD_Org_ID(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		// User must be positive. Client, organization and role may be 0, the system-level values.
		if (clientId < 0 || orgId < 0 || roleId < 0 || userId <= 0)
			throw new SecurityException("La identidad activa es inválida.");
		String roleType;
		// The role must be actively assigned to the user and belong to the active client. The user
		// must belong to client 0 or to that client. The query reads the role's Type.
		String sql = "SELECT r.Type FROM adempiere.AD_User u "
			+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y' "
			+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
			+ "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) "
			+ "AND r.AD_Role_ID=? AND r.AD_Client_ID=?";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, userId);
			statement.setInt(2, clientId);
			statement.setInt(3, roleId);
			statement.setInt(4, clientId);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next())
					throw new SecurityException("El rol activo no está asignado al usuario.");
				roleType = rows.getString(1);
				// A second matching row means the assignment is not unique, and that is rejected
				// rather than picking one.
				if (rows.next())
					throw new SecurityException("La asignación del rol activo es ambigua.");
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible validar la identidad activa.", error);
		}
		// A null Type is allowed. Otherwise it must be one character, the same rule the Scope
		// constructor applies, so Scope.personal can be built from this identity.
		if (roleType != null && roleType.length() != 1)
			throw new SecurityException("El rol activo tiene un tipo inválido.");
		// Organization 0 skips the check. Any other organization must be active and belong to the
		// active client.
		if (orgId > 0 && DB.getSQLValueEx(null,
			"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
			orgId, clientId) != 1)
			throw new SecurityException("La organización activa no pertenece a la compañía.");
		return new Identity(clientId, orgId, roleId, userId, roleType);
	}

	private static void validateScopeTargets(Scope scope, String trxName) {
		// Repeats the Scope constructor invariant: global scope if and only if client 0.
		if (scope.global != (scope.clientId == 0))
			throw new IllegalArgumentException("ScopeType y compañía no coinciden.");
		if (!scope.global && DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND AD_Client_ID>0 AND IsActive='Y'",
			scope.clientId) != 1)
			throw new AdempiereException("La compañía del alcance no existe o está inactiva.");
		// The pattern "?=0 OR AD_Client_ID=?" accepts a target from any client for a global scope
		// and requires the scope's client otherwise. Organization 0 or null skips the check.
		if (scope.orgId != null && scope.orgId > 0 && DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND IsActive='Y' "
			+ "AND (?=0 OR AD_Client_ID=?)",
			scope.orgId, scope.clientId, scope.clientId) != 1)
			throw new AdempiereException("La organización del alcance no pertenece a la compañía.");
		// Several roles can share one Type, so at least one active role is required here, not
		// exactly one.
		if (scope.roleType != null && DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_Role WHERE Type=? AND IsActive='Y' AND (?=0 OR AD_Client_ID=?)",
			scope.roleType, scope.clientId, scope.clientId) < 1)
			throw new AdempiereException("El tipo de rol del alcance no pertenece a la compañía.");
		if (scope.roleId != null && DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND IsActive='Y' AND (?=0 OR AD_Client_ID=?)",
			scope.roleId, scope.clientId, scope.clientId) != 1)
			throw new AdempiereException("El rol del alcance no pertenece a la compañía.");
		// When a role target is also set, the user must hold an active assignment to that role.
		// For a company scope the user may belong to client 0 or to the scope's client.
		if (scope.userId != null && DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM adempiere.AD_User u WHERE u.AD_User_ID=? AND u.IsActive='Y' "
			+ "AND (?=0 OR u.AD_Client_ID IN (0,?)) AND (? IS NULL OR EXISTS "
			+ "(SELECT 1 FROM adempiere.AD_User_Roles ur WHERE ur.AD_User_ID=u.AD_User_ID "
			+ "AND ur.AD_Role_ID=? AND ur.IsActive='Y'))",
			scope.userId, scope.clientId, scope.clientId, scope.roleId, scope.roleId) != 1)
			throw new AdempiereException("El usuario del alcance no es válido para la compañía y el rol.");
	}

	private static void validateFields(int tabId, TabCustomizationConfig config, String trxName) {
		// With no field entries there is nothing to check, and the IN list would otherwise be
		// empty.
		if (config.fields().isEmpty())
			return;
		// One placeholder per field id. The count of active fields of this tab among them must
		// equal the number of ids. Example: three ids with one belonging to another tab count 2,
		// which differs from 3 and throws.
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM adempiere.AD_Field "
			+ "WHERE AD_Tab_ID=? AND IsActive='Y' AND AD_Field_ID IN (");
		for (int i = 0; i < config.fields().size(); i++) {
			if (i > 0)
				sql.append(',');
			sql.append('?');
		}
		sql.append(')');
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(tabId);
		parameters.addAll(config.fields().keySet());
		if (DB.getSQLValueEx(trxName, sql.toString(), parameters.toArray())
			!= config.fields().size())
			throw new AdempiereException("La personalización contiene campos ajenos o inactivos para la pestaña.");
	}

	private static Locked lock(int tabId, Scope scope, String trxName) {
		// Same exact-tuple match as load. The FOR UPDATE lock is held in the caller's transaction
		// until it commits or rolls back.
		String sql = "SELECT AJ_Tab_Customization_ID,Revision FROM " + TABLE
			+ " WHERE AD_Tab_ID=? AND ScopeType=? AND AD_Client_ID=? "
			+ "AND TargetOrg_ID IS NOT DISTINCT FROM ? AND RoleType IS NOT DISTINCT FROM ? "
			+ "AND AD_Role_ID IS NOT DISTINCT FROM ? AND AD_User_ID IS NOT DISTINCT FROM ? "
			+ "AND IsActive='Y' ORDER BY Updated DESC,AJ_Tab_Customization_ID DESC LIMIT 1 FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			bindScope(statement, 1, tabId, scope);
			try (ResultSet rows = statement.executeQuery()) {
				if (!rows.next())
					return null;
				return new Locked(rows.getInt(1), rows.getLong(2));
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible bloquear la personalización.", error);
		}
	}

	private static LockedSelection lockSelection(int tabId, int id, String trxName) {
		// Locks one row by id within the tab and returns its persisted scope and revision, or null
		// when it is absent or inactive.
		String sql = "SELECT ScopeType,AD_Client_ID,TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,Revision "
			+ "FROM " + TABLE
			+ " WHERE AJ_Tab_Customization_ID=? AND AD_Tab_ID=? AND IsActive='Y' FOR UPDATE";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setInt(1, id);
			statement.setInt(2, tabId);
			try (ResultSet row = statement.executeQuery()) {
				if (!row.next())
					return null;
				return new LockedSelection(readScope(row, 1), row.getLong(7));
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible bloquear la personalización seleccionada.", error);
		}
	}

	private static long insert(Identity actor, int tabId, Scope scope, TabCustomizationConfig config,
		String trxName) {
		// New rows always get AD_Org_ID 0, Revision 1, database time for Created and Updated, the
		// actor for CreatedBy and UpdatedBy, and a fresh random UUID. RETURNING hands back the
		// revision, which is 1.
		String sql = "INSERT INTO " + TABLE + " (AD_Tab_ID,AD_Client_ID,AD_Org_ID,ScopeType,"
			+ "TargetOrg_ID,RoleType,AD_Role_ID,AD_User_ID,FieldConfig,DefaultFontSize,Revision,IsActive,"
			+ "Created,CreatedBy,Updated,UpdatedBy,UUID) VALUES (?,?,0,?,?,?,?,?,?::jsonb,?,1,'Y',CURRENT_TIMESTAMP,?,CURRENT_TIMESTAMP,?,?) RETURNING Revision";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			int i = 1;
			statement.setInt(i++, tabId);
			statement.setInt(i++, scope.clientId);
			statement.setString(i++, scope.global ? "G" : "C");
			setNullable(statement, i++, scope.orgId, java.sql.Types.INTEGER);
			// A null role type is bound as SQL NULL by setString.
			statement.setString(i++, scope.roleType);
			setNullable(statement, i++, scope.roleId, java.sql.Types.INTEGER);
			setNullable(statement, i++, scope.userId, java.sql.Types.INTEGER);
			statement.setString(i++, config.fieldConfigJson());
			setNullable(statement, i++, config.defaultFontSize(), java.sql.Types.INTEGER);
			statement.setInt(i++, actor.userId);
			statement.setInt(i++, actor.userId);
			statement.setString(i++, UUID.randomUUID().toString());
			try (ResultSet row = statement.executeQuery()) {
				if (row.next())
					return row.getLong(1);
			}
		} catch (SQLException error) {
			// SQLState 23505 is a unique violation; it is reported as the same conflict a stale
			// revision produces.
			if ("23505".equals(error.getSQLState()))
				throw conflict();
			throw new AdempiereException("No fue posible crear la personalización.", error);
		}
		throw new AdempiereException("No fue posible crear la personalización.");
	}

	private static long update(Identity actor, int id, long expectedRevision, TabCustomizationConfig config,
		String trxName) {
		// Revision=? in the WHERE clause makes the update conditional on the expected revision
		// even without a lock. Example: expected 3 stores 4 and returns 4.
		String sql = "UPDATE " + TABLE + " SET FieldConfig=?::jsonb,DefaultFontSize=?,"
			+ "Revision=Revision+1,Updated=CURRENT_TIMESTAMP,UpdatedBy=? "
			+ "WHERE AJ_Tab_Customization_ID=? AND Revision=? RETURNING Revision";
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			statement.setString(1, config.fieldConfigJson());
			setNullable(statement, 2, config.defaultFontSize(), java.sql.Types.INTEGER);
			statement.setInt(3, actor.userId);
			statement.setInt(4, id);
			statement.setLong(5, expectedRevision);
			try (ResultSet row = statement.executeQuery()) {
				if (row.next())
					return row.getLong(1);
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible actualizar la personalización.", error);
		}
		// No row returned means the id or revision no longer matched, which is treated as a
		// concurrent change.
		throw conflict();
	}

	/**
	 * Fills seven consecutive placeholders: tab, type, client, organization, role type, role,
	 * user. Both load and lock rely on this order.
	 */
	private static void bindScope(PreparedStatement statement, int start, int tabId, Scope scope)
		throws SQLException {
		int i = start;
		statement.setInt(i++, tabId);
		statement.setString(i++, scope.global ? "G" : "C");
		statement.setInt(i++, scope.clientId);
		setNullable(statement, i++, scope.orgId, java.sql.Types.INTEGER);
		statement.setString(i++, scope.roleType);
		setNullable(statement, i++, scope.roleId, java.sql.Types.INTEGER);
		setNullable(statement, i, scope.userId, java.sql.Types.INTEGER);
	}

	/**
	 * Same order as bindScope without the tab: six placeholders, used for the exclusion clause of
	 * resolveInherited.
	 */
	private static void bindScopeTargets(PreparedStatement statement, int start, Scope scope)
		throws SQLException {
		int i = start;
		statement.setString(i++, scope.global ? "G" : "C");
		statement.setInt(i++, scope.clientId);
		setNullable(statement, i++, scope.orgId, java.sql.Types.INTEGER);
		statement.setString(i++, scope.roleType);
		setNullable(statement, i++, scope.roleId, java.sql.Types.INTEGER);
		setNullable(statement, i, scope.userId, java.sql.Types.INTEGER);
	}

	private static void setNullable(PreparedStatement statement, int index, Integer value, int sqlType)
		throws SQLException {
		if (value == null)
			statement.setNull(index, sqlType);
		else
			statement.setInt(index, value);
	}

	/**
	 * Binds the value twice, for a "? IS NOT NULL AND column=?" pair, and returns the index after
	 * both. Null binds typed nulls, which make the IS NOT NULL test false. Any value other than
	 * Integer is bound through toString.
	 */
	private static int bindOptionalMatch(PreparedStatement statement, int index, Object value, int sqlType)
		throws SQLException {
		if (value == null) {
			statement.setNull(index++, sqlType);
			statement.setNull(index++, sqlType);
		} else if (value instanceof Integer) {
			statement.setInt(index++, ((Integer) value).intValue());
			statement.setInt(index++, ((Integer) value).intValue());
		} else {
			statement.setString(index++, value.toString());
			statement.setString(index++, value.toString());
		}
		return index;
	}

	/**
	 * getInt yields 0 for SQL NULL, so wasNull is what tells a stored 0 apart from no value.
	 */
	private static Integer nullableInteger(ResultSet rows, int index) throws SQLException {
		int value = rows.getInt(index);
		return rows.wasNull() ? null : Integer.valueOf(value);
	}

	/**
	 * Reads six consecutive columns from start: type, client, organization, role type, role, user.
	 */
	private static Scope readScope(ResultSet rows, int start) throws SQLException {
		String scopeType = rows.getString(start);
		int clientId = rows.getInt(start + 1);
		// Only "G" and "C" are accepted; Scope.of then enforces the remaining invariants.
		if (!"G".equals(scopeType) && !"C".equals(scopeType))
			throw new AdempiereException("La personalización guardada tiene un tipo de alcance inválido.");
		return Scope.of("G".equals(scopeType), clientId, nullableInteger(rows, start + 2),
			rows.getString(start + 3), nullableInteger(rows, start + 4), nullableInteger(rows, start + 5));
	}

	private static TabCustomizationConfig stored(String fieldConfig, Integer defaultFontSize) {
		// When the DefaultFontSize column is set, it overwrites any "fontSize" key in the stored
		// JSON, and the result is parsed again.
		TabCustomizationConfig base = TabCustomizationConfig.parse(fieldConfig);
		if (defaultFontSize == null)
			return base;
		JSONObject json = base.copy();
		json.put("fontSize", defaultFontSize);
		return TabCustomizationConfig.parse(json.toString());
	}

	/**
	 * Returned rather than thrown, so each caller writes "throw conflict()" and the compiler sees
	 * the branch end.
	 */
	private static AdempiereException conflict() {
		return new AdempiereException("La personalización cambió; vuelve a cargarla antes de guardar.");
	}

	/** Alcance de una personalización; los destinos nulos aplican a cualquier valor. */
	public static final class Scope {

		private final boolean global;
		private final int clientId;
		private final Integer orgId;
		private final String roleType;
		private final Integer roleId;
		private final Integer userId;

		private Scope(boolean global, int clientId, Integer orgId, String roleType,
			Integer roleId, Integer userId) {
			// Client at least 0; global if and only if client 0; organization and role at least 0;
			// user positive; role type null or one character. Any violation throws.
			if (clientId < 0 || global != (clientId == 0) || (orgId != null && orgId.intValue() < 0)
				|| (roleId != null && roleId.intValue() < 0)
				|| (userId != null && userId.intValue() <= 0)
				|| (roleType != null && roleType.length() != 1))
				throw new IllegalArgumentException("Alcance de personalización inválido.");
			this.global = global;
			this.clientId = clientId;
			this.orgId = orgId;
			this.roleType = roleType;
			this.roleId = roleId;
			this.userId = userId;
		}

		public static Scope global() {
			return new Scope(true, 0, null, null, null, null);
		}

		/**
		 * A company scope needs a positive client; company(0) throws because a non-global scope
		 * cannot have client 0.
		 */
		public static Scope company(int clientId) {
			return new Scope(false, clientId, null, null, null, null);
		}

		/**
		 * Organization and role come from the identity as boxed ints and are never null. The
		 * resulting scope therefore matches only rows targeting those exact values.
		 */
		public static Scope personal(Properties ctx) {
			Identity identity = identity(ctx);
			return new Scope(false, identity.clientId, identity.orgId, identity.roleType,
				identity.roleId, identity.userId);
		}

		public static Scope of(boolean global, int clientId, Integer orgId, String roleType,
			Integer roleId, Integer userId) {
			return new Scope(global, clientId, orgId, roleType, roleId, userId);
		}

		public boolean isGlobal() {
			return global;
		}

		public int clientId() {
			return clientId;
		}

		public Integer orgId() {
			return orgId;
		}

		public String roleType() {
			return roleType;
		}

		public Integer roleId() {
			return roleId;
		}

		public Integer userId() {
			return userId;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (!(other instanceof Scope))
				return false;
			Scope value = (Scope) other;
			return global == value.global && clientId == value.clientId
				&& equal(orgId, value.orgId) && equal(roleType, value.roleType)
				&& equal(roleId, value.roleId) && equal(userId, value.userId);
		}

		@Override
		public int hashCode() {
			// Combines the same six fields as equals with the 31-multiplier scheme, so equal
			// scopes hash alike.
			int result = global ? 1 : 0;
			result = 31 * result + clientId;
			result = 31 * result + hash(orgId);
			result = 31 * result + hash(roleType);
			result = 31 * result + hash(roleId);
			return 31 * result + hash(userId);
		}

		private static boolean equal(Object left, Object right) {
			return left == null ? right == null : left.equals(right);
		}

		private static int hash(Object value) {
			return value == null ? 0 : value.hashCode();
		}
	}

	/** Configuración leída junto con su revisión optimista. */
	public static final class Saved {
		private final TabCustomizationConfig config;
		private final long revision;
		private final int id;
		private final Scope scope;

		private Saved(TabCustomizationConfig config, long revision, int id, Scope scope) {
			this.config = config;
			this.revision = revision;
			this.id = id;
			this.scope = scope;
		}

		public TabCustomizationConfig config() {
			return config;
		}

		public long revision() {
			return revision;
		}

		public int id() {
			return id;
		}

		public Scope scope() {
			return scope;
		}
	}

	/** Resumen de una personalización almacenada. */
	public static final class Selection {
		private final int id;
		private final Scope scope;
		private final Timestamp updated;
		private final String creatorName;

		private Selection(int id, Scope scope, Timestamp updated, String creatorName) {
			this.id = id;
			this.scope = scope;
			// The timestamp is copied here and again in the getter, so a holder cannot change the
			// stored value.
			this.updated = updated == null ? null : new Timestamp(updated.getTime());
			this.creatorName = creatorName;
		}

		public int id() {
			return id;
		}

		public Scope scope() {
			return scope;
		}

		public Timestamp updated() {
			return updated == null ? null : new Timestamp(updated.getTime());
		}

		public String creatorName() {
			return creatorName;
		}
	}

	/**
	 * Holds values that identity() has already checked. Only roleType may be null.
	 */
	private static final class Identity {
		private final int clientId;
		private final int orgId;
		private final int roleId;
		private final int userId;
		private final String roleType;

		private Identity(int clientId, int orgId, int roleId, int userId, String roleType) {
			this.clientId = clientId;
			this.orgId = orgId;
			this.roleId = roleId;
			this.userId = userId;
			this.roleType = roleType;
		}
	}

	/**
	 * Id and revision of the exact-scope row locked by lock, used by save to decide between
	 * conflict and update.
	 */
	private static final class Locked {
		private final int id;
		private final long revision;

		private Locked(int id, long revision) {
			this.id = id;
			this.revision = revision;
		}
	}

	/**
	 * Persisted scope and revision of a row locked by id, used by saveSelected to authorize and
	 * compare.
	 */
	private static final class LockedSelection {
		private final Scope scope;
		private final long revision;

		private LockedSelection(Scope scope, long revision) {
			this.scope = scope;
			this.revision = revision;
		}
	}
}
