/*
 * Decides whether the session in a Properties context may read or change ERP data for assistant
 * tools. Any refusal throws a SecurityException with one generic message. Each public check starts
 * with requireRole, which validates client, user, role and organization against the database. It
 * keeps a per-thread RoleSnapshot of the loaded MRole, keyed by the identity string and an md5
 * fingerprint of the role's grant rows. Table checks combine MRole table access with window
 * access, and column, field, record and scope-predicate methods build on them. readAuthorized pins
 * one snapshot for a whole read, then rechecks and denies if the identity or grants changed
 * meanwhile.
 */
package org.telnolia.ai;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Server-side ERP authorization for assistant read/action tools. */
public final class AssistantSecurity {
	/**
	 * The only AD_User_ID that requireStructureChange accepts; that method also needs this user's
	 * row to be active in client 0 with fixed Name and Value.
	 */
	public static final int STRUCTURE_ADMIN_USER_ID = 1000201;
	/**
	 * Bound as the last parameter of the membership query in requireRole, where it is compared
	 * with the role's client.
	 */
	public static final int TRAINING_CLIENT_ID = 1000038;
	/**
	 * Lower-case names, because Table.name comes from lower(TableName); these tables skip the
	 * window rules in requireTable, and their scope predicate also accepts client 0 rows.
	 */
	private static final Set<String> PUBLIC_REFERENCE_TABLES = new HashSet<>(
			Arrays.asList("c_uom", "c_currency", "c_country", "c_region", "ad_language"));
	/**
	 * Last role loaded on this thread, reused by requireRole only while both identity and grant
	 * fingerprint match; it stays set after the call returns so the next call on the thread can
	 * reuse it.
	 */
	private static final ThreadLocal<RoleSnapshot> ROLE_SNAPSHOT = new ThreadLocal<>();
	/**
	 * Set only while readAuthorized runs its supplier; while set, requireRole makes no database
	 * query and returns the pinned role if the identity matches.
	 */
	private static final ThreadLocal<RoleSnapshot> READ_AUTHORIZATION = new ThreadLocal<>();
	private AssistantSecurity() {}

	/**
	 * Pairs a session identity (client:user:role:org), the grant fingerprint computed for it, and
	 * the role loaded under that fingerprint.
	 */
	private static final class RoleSnapshot {
		final String identity;
		final String fingerprint;
		final MRole role;

		RoleSnapshot(final String identity, final String fingerprint, final MRole role) {
			this.identity = identity;
			this.fingerprint = fingerprint;
			this.role = role;
		}
	}

	/** Loads and verifies the active session role, client and organization. */
	public static MRole requireRole(final Properties ctx) {
		// The context must carry explicit client, user and role keys; client and role may be 0,
		// but the user id must be positive.
		if (ctx == null || !ctx.containsKey("#AD_Client_ID") || !ctx.containsKey("#AD_User_ID")
				|| !ctx.containsKey("#AD_Role_ID") || Env.getAD_Client_ID(ctx) < 0
				|| Env.getAD_User_ID(ctx) <= 0 || Env.getAD_Role_ID(ctx) < 0) {
			throw denied();
		}
		final int client = Env.getAD_Client_ID(ctx);
		final int user = Env.getAD_User_ID(ctx);
		final int roleId = Env.getAD_Role_ID(ctx);
		// The org is part of the identity, so changing only the login organization forces a new
		// snapshot and breaks a pinned read; client 11, user 100, role 102, org 50 gives
		// "11:100:102:50".
		final String identity = client + ":" + user + ":" + roleId + ":" + Env.getAD_Org_ID(ctx);
		final RoleSnapshot read = READ_AUTHORIZATION.get();
		// Inside readAuthorized every check sees the same pinned role; a different identity there
		// is denied rather than reloaded.
		if (read != null) {
			if (!identity.equals(read.identity)) {
				throw denied();
			}
			return read.role;
		}
		// Verify membership and client visibility on every call.
		final int membership = DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User_Roles ur "
						+ "JOIN adempiere.AD_User u ON u.AD_User_ID=ur.AD_User_ID AND u.IsActive='Y' "
						+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
						+ "WHERE ur.AD_User_ID=? AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
						+ "AND r.AD_Client_ID=? AND (u.AD_Client_ID IN (0,?) OR r.AD_Client_ID=?)",
				user, roleId, client, client, TRAINING_CLIENT_ID);
		// Exactly one active user-role link must match; zero rows and duplicate rows are both
		// denied, and the role must belong to the session client.
		if (membership != 1) {
			throw denied();
		}
		// A role session keeps one stable permission snapshot. Grants are revalidated at
		// every call and the role is reloaded after any relevant role/access-list change.
		final String fingerprint = grantsFingerprint(roleId, user);
		// The fingerprint is computed before the cache lookup, so a cached role is reused only
		// when the current grant rows still hash to the same value.
		final RoleSnapshot snapshot = ROLE_SNAPSHOT.get();
		final MRole role;
		if (snapshot != null && identity.equals(snapshot.identity) && fingerprint.equals(snapshot.fingerprint)) {
			role = snapshot.role;
		} else {
			// The last argument asks MRole for a reload instead of its own cached instance, so the
			// role reflects the grants just hashed.
			role = MRole.get(ctx, roleId, user, true);
			// The checked grants and the loaded role must describe the same grant set;
			// a change while loading denies the request.
			if (!fingerprint.equals(grantsFingerprint(roleId, user))) {
				// Dropping the cache makes the next call reload instead of keeping a role loaded
				// while grants were changing.
				ROLE_SNAPSHOT.remove();
				throw denied();
			}
			ROLE_SNAPSHOT.set(new RoleSnapshot(identity, fingerprint, role));
		}
		// Applies to cached and freshly loaded roles alike.
		if (role == null || !role.isActive() || role.getAD_Client_ID() != client) {
			throw denied();
		}
		// Org 0 passes with no further check; a positive org needs role org access and exactly one
		// active AD_Org row in the session client; a negative org is denied.
		final int org = Env.getAD_Org_ID(ctx);
		// && binds tighter than ||, so this reads: org < 0, or (org > 0 and (no org access or not
		// exactly one active org row)).
		if (org < 0 || org > 0 && (!role.isOrgAccess(org, false) || DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? "
						+ "AND AD_Client_ID=? AND IsActive='Y'", org, client) != 1)) {
			throw denied();
		}
		return role;
	}

	/** Holds a role snapshot for all authorization checks of one read operation. */
	public static <T> T readAuthorized(final Properties ctx, final Supplier<T> read) {
		// Reentrancy must not overwrite the outer read snapshot when the inner operation ends.
		if (READ_AUTHORIZATION.get() != null) {
			// Nested call: validate against the outer pinned snapshot and run the supplier without
			// pinning again, so the outer pin is not removed when the inner read ends.
			requireRole(ctx);
			return read.get();
		}
		// Runs unpinned, so it refreshes ROLE_SNAPSHOT, which is then pinned for the supplier.
		requireRole(ctx);
		// Never null here, because a successful requireRole either kept a matching snapshot or
		// stored a new one.
		final RoleSnapshot before = ROLE_SNAPSHOT.get();
		READ_AUTHORIZATION.set(before);
		final T result;
		try {
			result = read.get();
		} finally {
			// Removed in finally so a supplier that throws does not leave later calls on this
			// thread pinned.
			READ_AUTHORIZATION.remove();
		}
		// A second unpinned check recomputes the fingerprint; if identity or grants changed while
		// the supplier ran, the result is discarded with a denial.
		requireRole(ctx);
		final RoleSnapshot after = ROLE_SNAPSHOT.get();
		// Example: a window grant removed during the read changes the hash, requireRole stores a
		// new snapshot, and the fingerprint comparison here denies.
		if (after == null || !before.identity.equals(after.identity) || !before.fingerprint.equals(after.fingerprint)) {
			throw denied();
		}
		return result;
	}

	/** Stable proof of the exact validated role identity and effective grant set. */
	public static String authorizationStamp(final Properties ctx) {
		final MRole role = requireRole(ctx);
		final RoleSnapshot snapshot = ROLE_SNAPSHOT.get();
		// The stamp is issued only when the returned role is the very object held in the thread's
		// snapshot.
		if (snapshot == null || snapshot.role != role) {
			throw denied();
		}
		// Identity followed by the md5 grant hash, so any change in identity or in a hashed grant
		// row yields a different stamp.
		return snapshot.identity + ":" + snapshot.fingerprint;
	}

	/**
	 * One PostgreSQL query: a recursive CTE gathers the role and all roles reachable through
	 * active AD_Role_Included links, each grant table contributes the md5 of every matching row's
	 * JSON, and the concatenation is hashed once more.
	 */
	private static String grantsFingerprint(final int roleId, final int userId) {
		// Every relevant grant row of the role and its included roles is hashed independently.
		final StringBuilder sql = new StringBuilder(
				"WITH RECURSIVE assistant_roles(id) AS ("
						+ "SELECT CAST(? AS numeric) UNION "
						+ "SELECT i.Included_Role_ID FROM adempiere.AD_Role_Included i "
						+ "JOIN assistant_roles r ON r.id=i.AD_Role_ID WHERE i.IsActive='Y'"
						+ ") SELECT md5(concat(");
		// Every subquery filters on AD_Role_ID, so each listed table must carry that column; rows
		// are hashed whole, so a change in any column of a row changes the fingerprint.
		final String[] tables = {"AD_Role", "AD_Window_Access", "AD_Form_Access",
			"AD_Process_Access", "AD_Table_Access", "AD_Column_Access", "AD_Record_Access",
			"AD_Role_OrgAccess", "AD_Role_Included"};
		// Commas separate subqueries only, giving the concat nine role subqueries plus the user
		// subquery appended below.
		for (int index = 0; index < tables.length; index++) {
			if (index > 0) {
				sql.append(',');
			}
			// Sorting by the JSON text makes the hash independent of row order; a table with no
			// rows yields NULL, which concat treats as empty.
			sql.append("(SELECT string_agg(md5(row_to_json(a)::text),'' ORDER BY row_to_json(a)::text)"
					+ " FROM adempiere.").append(tables[index]).append(" a WHERE a.AD_Role_ID IN "
					+ "(SELECT id FROM assistant_roles))");
		}
		// The user's own organization access is part of the fingerprint as well.
		sql.append(",(SELECT string_agg(md5(row_to_json(u)::text),'' ORDER BY row_to_json(u)::text)"
				+ " FROM adempiere.AD_User_OrgAccess u WHERE u.AD_User_ID=?)))");
		// Parameters bind in order: the role id seeds the CTE, then the user id filters
		// AD_User_OrgAccess.
		final String stamp = DB.getSQLValueStringEx(null, sql.toString(), roleId, userId);
		// A null result is treated as a denial rather than as an empty grant set.
		if (stamp == null) {
			throw denied();
		}
		return stamp;
	}

	/**
	 * Any non-null window access counts for reading, read-only included; the window row must also
	 * exist and be active.
	 */
	public static void requireWindowRead(final Properties ctx, final int windowId) {
		final MRole role = requireRole(ctx);
		if (windowId <= 0 || role.getWindowAccess(windowId) == null
				|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_Window "
				+ "WHERE AD_Window_ID=? AND IsActive='Y'", windowId) != 1) {
			throw denied();
		}
	}

	/**
	 * Write needs getWindowAccess to be exactly TRUE; FALSE, meaning read-only, and null are both
	 * denied.
	 */
	public static void requireWindowWrite(final Properties ctx, final int windowId) {
		final MRole role = requireRole(ctx);
		if (windowId <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(windowId)) || DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_Window WHERE AD_Window_ID=? AND IsActive='Y'", windowId) != 1) {
			throw denied();
		}
	}

	/**
	 * Only the role's form grant is checked; no active-row query on AD_Form is made.
	 */
	public static void requireFormRead(final Properties ctx, final int formId) {
		if (formId <= 0 || requireRole(ctx).getFormAccess(formId) == null) {
			throw denied();
		}
	}

	/**
	 * table() denies unknown or inactive ids before requireTable applies the access rules.
	 */
	public static void requireTableRead(final Properties ctx, final int tableId) {
		final MRole role = requireRole(ctx);
		final Table table = table(tableId);
		requireTable(role, table);
	}

	public static void requireTableWrite(final Properties ctx, final int tableId) {
		final MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
	}

	/**
	 * The column must belong to the table, be active, unencrypted and stored rather than
	 * ColumnSQL, and its name must not look like a credential.
	 */
	public static void requireColumnRead(final Properties ctx, final int tableId, final int columnId) {
		final MRole role = requireRole(ctx);
		requireTable(role, table(tableId));
		// The last argument true accepts read-only column access.
		if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true)) {
			throw denied();
		}
		final String name = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column "
				+ "WHERE AD_Column_ID=? AND AD_Table_ID=? AND IsActive='Y' "
				+ "AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", columnId, tableId);
		if (name == null || isProtectedColumnName(name)) {
			throw denied();
		}
	}

	public static void requireColumnWrite(final Properties ctx, final int tableId, final int columnId) {
		final MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
		// The last argument false requires updateable column access.
		if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, false)) {
			throw denied();
		}
		final String name = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column "
				+ "WHERE AD_Column_ID=? AND AD_Table_ID=? AND IsActive='Y' "
				+ "AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", columnId, tableId);
		if (name == null || isProtectedColumnName(name)) {
			throw denied();
		}
	}

	/**
	 * Substring match on the lower-cased name, so "X_TokenRef" becomes "x_tokenref", contains
	 * "token" and is protected; a null name also counts as protected.
	 */
	public static boolean isProtectedColumnName(final String name) {
		return name == null || name.toLowerCase(Locale.ROOT)
				.matches(".*(password|passwd|secret|token|apikey|privatekey|pinentry).*");
	}

	/**
	 * Returns ids of active, stored, unencrypted, non-credential columns the role may read, after
	 * the table passes requireTable; the set is unmodifiable and may be empty.
	 */
	public static Set<Integer> readableColumns(final Properties ctx, final int tableId) {
		final MRole role = requireRole(ctx);
		requireTable(role, table(tableId));
		final Set<Integer> result = new HashSet<>();
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND "
				+ "COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (!isProtectedColumnName(r.getString(2)) && role.isColumnAccess(tableId, r.getInt(1), true)) {
						result.add(r.getInt(1));
					}
				}
			}
		} catch (final SQLException ex) {
			// SQL errors surface as AdempiereException, not as a denial.
			throw new AdempiereException("No fue posible comprobar los campos autorizados.", ex);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Names match active column names case-insensitively; a name is satisfied when a column with
	 * that name is in the readable set, and duplicate names collapse in the set.
	 */
	public static void requireFields(final Properties ctx, final int tableId, final String... names) {
		final Set<Integer> allowed = readableColumns(ctx, tableId);
		final Set<String> pending = new HashSet<>();
		for (final String name : names) {
			pending.add(name.toLowerCase(Locale.ROOT));
		}
		// Every requested field must map to a readable active AD_Column; anything left over is denied.
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (allowed.contains(r.getInt(1))) {
						pending.remove(r.getString(2).toLowerCase(Locale.ROOT));
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos de la consulta.", ex);
		}
		// Example: asking for Name and Password leaves "password" pending, since protected columns
		// never enter the readable set, so the call is denied.
		if (!pending.isEmpty()) {
			throw denied();
		}
	}

	/**
	 * Unlike requireFields, null names are skipped and columns are filtered here for write access
	 * instead of going through readableColumns.
	 */
	public static void requireFieldsWrite(final Properties ctx, final int tableId, final String... names) {
		final MRole role = requireRole(ctx);
		requireTableWrite(role, table(tableId));
		final Set<String> pending = new HashSet<>();
		for (final String name : names) {
			if (name != null) {
				pending.add(name.toLowerCase(Locale.ROOT));
			}
		}
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND "
				+ "COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					final String name = r.getString(2);
					if (!isProtectedColumnName(name) && role.isColumnAccess(tableId, r.getInt(1), false)) {
						pending.remove(name.toLowerCase(Locale.ROOT));
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos editables.", ex);
		}
		if (!pending.isEmpty()) {
			throw denied();
		}
	}

	/**
	 * Runs the record count outside any transaction.
	 */
	public static void requireRecordRead(final Properties ctx, final int tableId, final int recordId) {
		requireRecordRead(ctx, tableId, recordId, null);
	}

	public static void requireRecordRead(final Properties ctx, final int tableId, final int recordId,
			final String trxName) {
		requireRecord(ctx, tableId, recordId, trxName, false);
	}

	/** Requires write access to one record: table write grants, client scope and MRole's write access. */
	public static void requireRecordWrite(final Properties ctx, final int tableId, final int recordId,
			final String trxName) {
		requireRecord(ctx, tableId, recordId, trxName, true);
	}

	/**
	 * Order: record id, role, table grants, key column, MRole record access, then a count that
	 * must find exactly this record within client/org scope and MRole's access SQL.
	 */
	private static void requireRecord(final Properties ctx, final int tableId, final int recordId,
			final String trxName, final boolean write) {
		if (recordId <= 0) {
			throw denied();
		}
		final MRole role = requireRole(ctx);
		final Table table = table(tableId);
		if (write)
			requireTableWrite(role, table);
		else
			requireTable(role, table);
		// A table with no active key column gives null and is denied below.
		final String key = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM adempiere.AD_Column "
				+ "WHERE AD_Table_ID=? AND IsKey='Y' AND IsActive='Y'", tableId);
		// The key name is spliced into SQL, so it must be a plain identifier; isRecordAccess gets
		// read-only true for reads and false for writes.
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_]*")
				|| !role.isRecordAccess(tableId, recordId, !write)) {
			throw denied();
		}
		// The table name doubles as its alias; for c_order with key C_Order_ID: SELECT COUNT(*)
		// FROM adempiere.c_order c_order WHERE c_order.C_Order_ID=? AND <scope>.
		String sql = "SELECT COUNT(*) FROM adempiere." + table.name + " " + table.name
				+ " WHERE " + table.name + "." + key + "=? AND " + scope(role, table, table.name);
		// MRole owns the ERP role's record/dependent access policy; combine it with client scope.
		// Its read-write form leaves out records the role may only read.
		sql = role.addAccessSQL(sql, table.name, true, write);
		// The count must be exactly 1, so a missing record or one filtered out by scope or access
		// SQL is denied; trxName runs the count on the caller's transaction.
		if (DB.getSQLValueEx(trxName, sql, recordId) != 1) {
			throw denied();
		}
	}

	/** True when the logged-in user is an active AD_User created in System (client 0). */
	public static boolean isSystemOriginUser(final Properties ctx) {
		// Besides requireRole, only the user row is checked: it must be active and belong to
		// client 0.
		requireRole(ctx);
		return DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
				+ "AND AD_Client_ID=0 AND IsActive='Y'", Env.getAD_User_ID(ctx)) == 1;
	}

	/**
	 * Global (System-level) parameters are kept in System AD_SysConfig rows: they need a user created
	 * in System, logged in System with organization 0, and a role that may write AD_SysConfig.
	 */
	public static void requireHubGlobalParameters(final Properties ctx) {
		final MRole role = requireRole(ctx);
		// All five must hold: System login client, org 0, a System role, a user created in System,
		// and read-write table access to AD_SysConfig.
		if (Env.getAD_Client_ID(ctx) != 0 || Env.getAD_Org_ID(ctx) != 0 || role.getAD_Client_ID() != 0
				|| !isSystemOriginUser(ctx) || !role.isTableAccess(MSysConfig.Table_ID, false)) {
			throw denied();
		}
	}

	/**
	 * Requires readable fields of a database view configured in the dictionary. Views carry no
	 * window of their own, so the role's table access on the view stands for the window check.
	 */
	public static void requireConfiguredViewFields(final Properties ctx, final int tableId, final String... names) {
		// With view=true the table must also be marked IsView='Y'; each name must then map to an
		// allowed column.
		final Set<Integer> allowed = configuredColumns(ctx, tableId, true);
		requireNamedColumns(tableId, allowed, names);
	}

	/** Requires readable fields of a source table or view configured for data projection. */
	public static void requireConfiguredSourceFields(final Properties ctx, final int tableId, final String[] names) {
		// Same as the view variant but without the IsView check, so plain tables qualify too.
		requireNamedColumns(tableId, readableConfiguredSourceColumns(ctx, tableId), names);
	}

	/** Readable columns of a configured source (table or view) with table access but no window. */
	public static Set<Integer> readableConfiguredSourceColumns(final Properties ctx, final int tableId) {
		return configuredColumns(ctx, tableId, false);
	}

	/** Client/organization predicate for a configured source reached by table access only. */
	public static String configuredSourceScopePredicate(final Properties ctx, final int tableId, final String alias) {
		// Only table read access is checked, not windows, yet scope still applies header and
		// sales/purchase rules to document tables and may deny there.
		final MRole role = requireRole(ctx);
		final Table table = table(tableId);
		if (!role.isTableAccess(table.id, true)) {
			throw denied();
		}
		return scope(role, table, identifier(alias));
	}

	/**
	 * Same column filter as readableColumns, but gated on table access alone instead of
	 * requireTable's window rules.
	 */
	private static Set<Integer> configuredColumns(final Properties ctx, final int tableId, final boolean view) {
		final MRole role = requireRole(ctx);
		final Table table = table(tableId);
		// view && ... binds first: denied without table access, or when a view is demanded and the
		// table is not marked as one.
		if (!role.isTableAccess(table.id, true) || view && DB.getSQLValueEx(null, "SELECT COUNT(*) FROM "
				+ "adempiere.AD_Table WHERE AD_Table_ID=? AND IsView='Y'", tableId) != 1) {
			throw denied();
		}
		final Set<Integer> result = new HashSet<>();
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND "
				+ "COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (!isProtectedColumnName(r.getString(2)) && role.isColumnAccess(tableId, r.getInt(1), true)) {
						result.add(r.getInt(1));
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos autorizados.", ex);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Case-insensitive name check; any name not matching an allowed active column is denied.
	 */
	private static void requireNamedColumns(final int tableId, final Set<Integer> allowed, final String... names) {
		final Set<String> pending = new HashSet<>();
		for (final String name : names) {
			pending.add(name.toLowerCase(Locale.ROOT));
		}
		try (PreparedStatement p = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
				+ "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			p.setInt(1, tableId);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (allowed.contains(r.getInt(1))) {
						pending.remove(r.getString(2).toLowerCase(Locale.ROOT));
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar los campos de la consulta.", ex);
		}
		if (!pending.isEmpty()) {
			throw denied();
		}
	}

	/** Returns the client/organization SQL predicate for an exact table alias. */
	public static String scopePredicate(final Properties ctx, final int tableId, final String alias) {
		// Unlike configuredSourceScopePredicate, the table must first pass requireTable's window
		// rules.
		final MRole role = requireRole(ctx);
		final Table table = table(tableId);
		requireTable(role, table);
		return scope(role, table, identifier(alias));
	}

	/**
	 * Returns the scope predicate for the AD_User list after checking window 108, table 114
	 * and the required AD_User fields.
	 */
	public static String userDirectoryScopePredicate(final Properties ctx, final String alias) {
		// Each check below calls requireRole again; inside readAuthorized they all reuse the
		// pinned role.
		final MRole role = requireRole(ctx);
		requireWindowRead(ctx, 108);
		requireTableRead(ctx, MUser.Table_ID);
		requireFields(ctx, MUser.Table_ID, "AD_User_ID", "Name", "Value", "AD_Client_ID", "AD_Org_ID",
			"IsActive", "Updated");
		// The alias is spliced into SQL, so it must be a plain identifier.
		final String name = identifier(alias);
		// Rows of the role's client, or System rows in org 0, pass; a positive org must belong to
		// the row's client. With client 11 and alias u: (u.AD_Client_ID=11 OR (u.AD_Client_ID=0
		// AND u.AD_Org_ID=0)) AND (u.AD_Org_ID=0 OR EXISTS ...).
		return "(" + name + ".AD_Client_ID=" + role.getAD_Client_ID() + " OR (" + name
			+ ".AD_Client_ID=0 AND " + name + ".AD_Org_ID=0)) AND (" + name
			+ ".AD_Org_ID=0 OR EXISTS (SELECT 1 FROM adempiere.AD_Org assistant_directory_org"
			+ " WHERE assistant_directory_org.AD_Org_ID=" + name + ".AD_Org_ID AND assistant_directory_org."
			+ "AD_Client_ID=" + name + ".AD_Client_ID))";
	}

	/** Requires a visible and accessible AD_User record, not only the list window. */
	public static void requireUserDirectoryRecordRead(final Properties ctx, final int userId, final String trxName) {
		final MRole role = requireRole(ctx);
		// isRecordAccess with true asks for read access.
		if (userId <= 0 || !role.isRecordAccess(MUser.Table_ID, userId, true)) {
			throw denied();
		}
		// Reusing the list predicate puts record reads through the same window, table and field
		// checks as the list.
		String sql = "SELECT COUNT(*) FROM adempiere.AD_User AD_User WHERE AD_User.AD_User_ID=? AND "
			+ userDirectoryScopePredicate(ctx, "AD_User");
		// The last argument false requests the read form of MRole's access SQL.
		sql = role.addAccessSQL(sql, "AD_User", true, false);
		if (DB.getSQLValueEx(trxName, sql, userId) != 1) {
			throw denied();
		}
	}

	/** Elementary structural changes are reserved to one system-level user in client 0. */
	public static void requireStructureChange(final Properties ctx) {
		// Denied unless the session user is the fixed id, login and role clients are 0, the
		// trimmed user level is "S", and that user row is active in client 0 with the fixed Name
		// and Value.
		final MRole role = requireRole(ctx);
		// Validate role object, user and the current AD_User record, not just an AD_Role_ID.
		// Every structural-change predicate requires client 0 and fails outside it.
		if (Env.getAD_User_ID(ctx) != STRUCTURE_ADMIN_USER_ID
				|| Env.getAD_Client_ID(ctx) != 0 || role.getAD_Client_ID() != 0
				|| role.getUserLevel() == null || !"S".equals(role.getUserLevel().trim())
				|| DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
				+ "AND AD_Client_ID=0 AND IsActive='Y' AND Name='StructureAdmin' "
				+ "AND Value='StructureAdmin'", STRUCTURE_ADMIN_USER_ID) != 1) {
			throw denied();
		}
	}

	/**
	 * Rules in order: table access, then reference tables pass, C_Location defers to
	 * C_BPartner_Location, document tables need a sales or purchase window, and other tables need
	 * any window showing them.
	 */
	private static void requireTable(final MRole role, final Table table) {
		if (!role.isTableAccess(table.id, true)) {
			throw denied();
		}
		if (PUBLIC_REFERENCE_TABLES.contains(table.name)) {
			return;
		}
		// C_Location is authorized through the C_BPartner_Location table.
		if ("c_location".equals(table.name)) {
			// Applies C_BPartner_Location's own rules; an id with no active table row is denied by
			// table().
			requireTable(role, table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM "
					+ "adempiere.AD_Table WHERE TableName='C_BPartner_Location' "
					+ "AND IsActive='Y'")));
			return;
		}
		// Document headers and lines require access to the table's sales or purchase window.
		if (documentParent(table.name) != null || documentColumn(table.name) != null) {
			// Headers, lines and payments pass with access to either their AD_Window_ID or
			// PO_Window_ID; scope narrows rows to the direction later.
			if (!sales(role, table) && !purchase(role, table)) {
				throw denied();
			}
			return;
		}
		// Other tables require access to one of their windows.
		if (table.window > 0 && role.getWindowAccess(table.window) != null) {
			return;
		}
		if (table.purchaseWindow > 0 && role.getWindowAccess(table.purchaseWindow) != null) {
			return;
		}
		// Falls back to any active window holding an active tab on this table.
		try (PreparedStatement p = DB.prepareStatement("SELECT DISTINCT t.AD_Window_ID FROM "
				+ "adempiere.AD_Tab t JOIN adempiere.AD_Window w USING(AD_Window_ID) "
				+ "WHERE t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y'", null)) {
			p.setInt(1, table.id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (role.getWindowAccess(r.getInt(1)) != null) {
						return;
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el acceso funcional.", ex);
		}
		throw denied();
	}

	/**
	 * Mirrors requireTable for writes, but reference tables get no shortcut and each window check
	 * needs getWindowAccess to be TRUE.
	 */
	private static void requireTableWrite(final MRole role, final Table table) {
		if (!role.isTableAccess(table.id, false)) {
			throw denied();
		}
		if ("c_location".equals(table.name)) {
			requireTableWrite(role, table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
					+ "WHERE TableName='C_BPartner_Location' AND IsActive='Y'")));
			return;
		}
		final String parent = documentParent(table.name);
		if (parent != null) {
			// For lines, write is judged on the header table: it needs table write access and its
			// AD_Window_ID set read-write.
			final Table header = table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
					+ "WHERE lower(TableName)=? AND IsActive='Y'", parent));
			if (!role.isTableAccess(header.id, false) || header.window <= 0
					|| !Boolean.TRUE.equals(role.getWindowAccess(header.window))) {
				throw denied();
			}
			return;
		}
		// Headers and payments need their AD_Window_ID with read-write access.
		if (documentColumn(table.name) != null) {
			if (table.window <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(table.window))) {
				throw denied();
			}
			return;
		}
		if (table.window > 0 && Boolean.TRUE.equals(role.getWindowAccess(table.window))) {
			return;
		}
		if (table.purchaseWindow > 0 && Boolean.TRUE.equals(role.getWindowAccess(table.purchaseWindow))) {
			return;
		}
		try (PreparedStatement p = DB.prepareStatement("SELECT DISTINCT t.AD_Window_ID FROM "
				+ "adempiere.AD_Tab t JOIN adempiere.AD_Window w USING(AD_Window_ID) WHERE "
				+ "t.AD_Table_ID=? AND t.IsActive='Y' AND w.IsActive='Y'", null)) {
			p.setInt(1, table.id);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					if (Boolean.TRUE.equals(role.getWindowAccess(r.getInt(1)))) {
						return;
					}
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el acceso de escritura funcional.", ex);
		}
		throw denied();
	}

	/** Builds the client and organization predicate for an exact table alias. */
	private static String scope(final MRole role, final Table table, final String alias) {
		// Example for c_order, alias o, client 11, a role with sales window access only:
		// o.AD_Client_ID=11 AND (o.AD_Org_ID=0 OR EXISTS (...)) AND o.IsSOTrx='Y'.
		final int client = role.getAD_Client_ID();
		String result = alias + ".AD_Client_ID"
				+ (PUBLIC_REFERENCE_TABLES.contains(table.name) ? " IN (0," + client + ")" : "=" + client);
		// Document organization must describe an organization of the same client.
		result += " AND (" + alias + ".AD_Org_ID=0 OR EXISTS (SELECT 1 FROM adempiere.AD_Org assistant_org "
				+ "WHERE assistant_org.AD_Org_ID=" + alias + ".AD_Org_ID AND "
				+ "assistant_org.AD_Client_ID=" + alias + ".AD_Client_ID))";
		final String parent = documentParent(table.name);
		if (parent != null) {
			// For lines, the header must pass requireTable, and an EXISTS ties the line to a
			// header row that is in scope and passes MRole's read access SQL; the recursion stops
			// because headers have no parent.
			final Table header = table(DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM adempiere.AD_Table "
					+ "WHERE lower(TableName)=? AND IsActive='Y'", parent));
			requireTable(role, header);
			// The join key is the parent name plus "_id", e.g. c_order_id for c_orderline.
			final String key = parent + "_id";
			final String nested = "assistant_parent";
			String sql = "SELECT 1 FROM adempiere." + parent + " " + nested + " WHERE " + nested
					+ "." + key + "=" + alias + "." + key + " AND " + scope(role, header, nested);
			sql = role.addAccessSQL(sql, nested, true, false);
			result += " AND EXISTS (" + sql + ")";
		} else {
			final String column = documentColumn(table.name);
			if (column != null) {
				final boolean sale = sales(role, table);
				final boolean buy = purchase(role, table);
				if (!sale && !buy) {
					throw denied();
				}
				// Dual-access roles see both directions. Single-direction roles
				// always add their exact required sales/purchase predicate.
				if (!sale || !buy) {
					// Example: a purchase-only role on c_payment adds alias.IsReceipt='N'.
					result += " AND " + alias + "." + column + "='" + (sale ? "Y" : "N") + "'";
				}
			}
		}
		return result;
	}

	/**
	 * Maps lower-case line table names to their lower-case header table; any other name gives
	 * null.
	 */
	private static String documentParent(final String name) {
		if ("c_orderline".equals(name)) {
			return "c_order";
		} else if ("c_invoiceline".equals(name)) {
			return "c_invoice";
		} else if	("m_inoutline".equals(name)) {
			return "m_inout";
		}
		return null;
	}

	/**
	 * Names the direction flag: IsSOTrx for order, invoice and shipment headers, IsReceipt for
	 * payments, null otherwise.
	 */
	private static String documentColumn(final String name) {
		if (Arrays.asList("c_order", "c_invoice", "m_inout").contains(name)) {
			return "IsSOTrx";
		}
		return "c_payment".equals(name) ? "IsReceipt" : null;
	}

	/**
	 * Any access to the table's AD_Window_ID counts as the sales direction; 0 means no window.
	 */
	private static boolean sales(final MRole role, final Table table) {
		return table.window > 0 && role.getWindowAccess(table.window) != null;
	}

	/**
	 * Any access to the table's PO_Window_ID counts as the purchase direction; 0 means no window.
	 */
	private static boolean purchase(final MRole role, final Table table) {
		return table.purchaseWindow > 0 && role.getWindowAccess(table.purchaseWindow) != null;
	}

	/**
	 * Null window ids become 0, which every check treats as no window; unknown or inactive ids are
	 * denied, and the name must pass identifier() because it is spliced into SQL.
	 */
	private static Table table(final int id) {
		try (PreparedStatement p = DB.prepareStatement("SELECT lower(TableName),COALESCE(AD_Window_ID,0),"
				+ "COALESCE(PO_Window_ID,0) FROM adempiere.AD_Table WHERE AD_Table_ID=? "
				+ "AND IsActive='Y'", null)) {
			p.setInt(1, id);
			try (ResultSet r = p.executeQuery()) {
				if (r.next()) {
					return new Table(id, identifier(r.getString(1)), r.getInt(2), r.getInt(3));
				}
			}
		} catch (final SQLException ex) {
			throw new AdempiereException("No fue posible comprobar el diccionario de seguridad.", ex);
		}
		throw denied();
	}

	/**
	 * Letters, digits and underscores, not starting with a digit; null or anything else is denied.
	 */
	private static String identifier(final String name) {
		if (name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			return name;
		}
		throw denied();
	}

	/**
	 * All denials share one generic message, so callers cannot tell which check failed.
	 */
	private static SecurityException denied() {
		return new SecurityException("El rol conectado no tiene permiso para acceder a esta informaci\u00f3n u operaci\u00f3n.");
	}

	/**
	 * One active AD_Table row: id, lower-case name, and window ids that are 0 when unset.
	 */
	private static final class Table {
		final int id;
		final int window;
		final int purchaseWindow;
		final String name;
		Table(final int id, final String name, final int window, final int purchaseWindow) {
			this.id = id;
			this.name = name;
			this.window = window;
			this.purchaseWindow = purchaseWindow;
		}
	}
}
