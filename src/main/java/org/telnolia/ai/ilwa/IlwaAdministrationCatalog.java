/*
 * Builds read-only choice lists for an administration screen: companies, role types, roles and
 * users, along with the connected role's type and validation of a submitted role type. The
 * client-scoped lists, roles and users, pick their client through administrationClient. That
 * method lets a system administrator choose any active client and confines a company administrator
 * to the connected one. Every list is returned unmodifiable, and SQL failures are wrapped in
 * AdempiereException.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Client-safe administration choices after role checks */
public final class IlwaAdministrationCatalog {
	/**
	 * roleTypeId is null for companies, holds AD_Role.Type for roles, and holds the smallest type
	 * among the user's roles for users.
	 */
	public static final class Choice {
		public final int id;
		public final String label;
		public final String roleTypeId;

		private Choice(int id, String label, String roleTypeId) {
			this.id = id;
			this.label = label;
			this.roleTypeId = roleTypeId;
		}
	}

	/**
	 * The id is the reference list Value and the label is its display name.
	 */
	public static final class RoleType {
		public final String id;
		public final String label;

		private RoleType(String id, String label) {
			this.id = id;
			this.label = label;
		}
	}

	private IlwaAdministrationCatalog() {}

	/** Companies available to the chooser; non-system administrators receive only their connected company */
	public static List<Choice> companies(Properties ctx) {
		AssistantSecurity.requireRole(ctx);
		List<Choice> result = new ArrayList<>();
		// System administrators see every active client except id 0, ordered by name and then id
		// for stable ties.
		if (IlwaKnowledgeNotes.isSystemAdministrator(ctx)) {
			try (PreparedStatement ps = DB.prepareStatement(
					"SELECT AD_Client_ID,Name FROM adempiere.AD_Client"
							+ " WHERE AD_Client_ID>0 AND IsActive='Y' ORDER BY Name,AD_Client_ID", null);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(new Choice(rs.getInt(1), rs.getString(2), null));
			} catch (Exception denied) {
				throw new AdempiereException("No se pudieron cargar las compañías.", denied);
			}
			return Collections.unmodifiableList(result);
		}
		// Any other caller must pass the company-administrator check and receives a single entry
		// for the connected client.
		IlwaKnowledgeNotes.requireCompanyAdministrator(ctx);
		int clientId = Env.getAD_Client_ID(ctx);
		String name = DB.getSQLValueStringEx(null,
				"SELECT Name FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
		result.add(new Choice(clientId, name, null));
		return Collections.unmodifiableList(result);
	}

	/** Role-type catalog from the reference list of AD_Role.Type */
	public static List<RoleType> roleTypes(Properties ctx) {
		AssistantSecurity.requireRole(ctx);
		// A non-empty es_CL translation is preferred over the base list name; ORDER BY 2,1 sorts
		// by the shown label and then by value.
		String sql = "SELECT l.Value,COALESCE(NULLIF(t.Name,''),l.Name)"
				+ " FROM adempiere.AD_Ref_List l"
				+ " JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID"
				+ " JOIN adempiere.AD_Table d ON d.AD_Table_ID=c.AD_Table_ID"
				+ " LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID"
				+ " AND t.AD_Language='es_CL' AND t.IsTranslated='Y'"
				+ " WHERE d.TableName='AD_Role' AND c.ColumnName='Type' AND l.IsActive='Y'"
				+ " ORDER BY 2,1";
		List<RoleType> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				result.add(new RoleType(rs.getString(1), rs.getString(2)));
		} catch (Exception denied) {
			throw new AdempiereException("No se pudieron cargar los tipos de rol.", denied);
		}
		return Collections.unmodifiableList(result);
	}

	/** Active roles belonging to one visible administration client */
	public static List<Choice> roles(Properties ctx, int requestedClientId) {
		int clientId = administrationClient(ctx, requestedClientId);
		List<Choice> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT AD_Role_ID,Name,Type FROM adempiere.AD_Role"
						+ " WHERE AD_Client_ID=? AND IsActive='Y' ORDER BY Name,AD_Role_ID", null)) {
			ps.setInt(1, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(new Choice(rs.getInt(1), rs.getString(2), rs.getString(3)));
			}
		} catch (Exception denied) {
			throw new AdempiereException("No se pudieron cargar los roles.", denied);
		}
		return Collections.unmodifiableList(result);
	}

	/** Active users assigned to an active role in the visible administration client */
	public static List<Choice> users(Properties ctx, int requestedClientId) {
		int clientId = administrationClient(ctx, requestedClientId);
		List<Choice> result = new ArrayList<>();
		// Users may belong to the chosen client or to client 0, but each must hold an active role
		// owned by the chosen client. MIN collapses several roles into one type; for example,
		// roles typed B and A report A.
		String sql = "SELECT u.AD_User_ID,u.Name,MIN(r.Type) FROM adempiere.AD_User u"
				+ " JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y'"
				+ " JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=?"
				+ " AND r.IsActive='Y'"
				+ " WHERE u.IsActive='Y' AND u.AD_Client_ID IN (0,?)"
				+ " GROUP BY u.AD_User_ID,u.Name ORDER BY u.Name,u.AD_User_ID";
		try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
			// The same client id fills both placeholders: the role's client and the user's client.
			ps.setInt(1, clientId);
			ps.setInt(2, clientId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					result.add(new Choice(rs.getInt(1), rs.getString(2), rs.getString(3)));
			}
		} catch (Exception denied) {
			throw new AdempiereException("No se pudieron cargar los usuarios.", denied);
		}
		return Collections.unmodifiableList(result);
	}

	/** Role type of the connected role, or null when it has none */
	public static String currentRoleType(Properties ctx) {
		AssistantSecurity.requireRole(ctx);
		int roleId = Env.getAD_Role_ID(ctx);
		int userId = Env.getAD_User_ID(ctx);
		int clientId = Env.getAD_Client_ID(ctx);
		// The type is returned only when the user is actively assigned to the connected role and
		// that role belongs to the connected client.
		String type = DB.getSQLValueStringEx(null,
				"SELECT r.Type FROM adempiere.AD_Role r"
						+ " JOIN adempiere.AD_User_Roles ur ON ur.AD_Role_ID=r.AD_Role_ID"
						+ " AND ur.AD_User_ID=? AND ur.IsActive='Y'"
						+ " WHERE r.AD_Role_ID=? AND r.AD_Client_ID=? AND r.IsActive='Y'",
				userId, roleId, clientId);
		// A blank type is normalised to null; anything else is returned trimmed.
		return type == null || type.trim().isEmpty() ? null : type.trim();
	}

	/** Validates a selected role type against the role-type catalog */
	public static String requireRoleType(Properties ctx, String value) {
		// A null value is treated as empty; the trimmed input must equal a catalog value exactly,
		// and the catalog is reloaded on every call.
		String requested = value == null ? "" : value.trim();
		for (RoleType roleType : roleTypes(ctx))
			if (roleType.id.equals(requested))
				return requested;
		throw new IllegalArgumentException("Selecciona un tipo de rol vigente.");
	}

	/** System administrators may select an active client; client administrators remain in their own */
	static int administrationClient(Properties ctx, int requestedClientId) {
		// The requested id must be positive and match exactly one active AD_Client row; otherwise
		// the caller is asked to choose again.
		if (IlwaKnowledgeNotes.isSystemAdministrator(ctx)) {
			if (requestedClientId > 0 && DB.getSQLValueEx(null,
					"SELECT COUNT(*) FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'",
					requestedClientId) == 1)
				return requestedClientId;
			throw new IllegalArgumentException("Selecciona una compañía activa.");
		}
		IlwaKnowledgeNotes.requireCompanyAdministrator(ctx);
		int clientId = Env.getAD_Client_ID(ctx);
		// A company administrator must request its own client id exactly; for example, connected
		// client 11 requesting 12 throws a SecurityException.
		if (requestedClientId != clientId)
			throw new SecurityException("Solo puedes administrar la compañía conectada.");
		return clientId;
	}
}
