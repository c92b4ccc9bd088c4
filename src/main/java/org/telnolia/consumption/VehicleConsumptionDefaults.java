/*
 * Loads the saved filter and document defaults for one tab of the vehicle consumption form, for
 * the current client and organization. defaults first checks the session through requireSession,
 * then table, column and window access through columnReadable. It then picks one active row,
 * preferring the current organization, and checks each referenced id through authorizedReference
 * or authorizedRecipeDocType. If access is missing, it returns an unconfigured Defaults. Ambiguous
 * setups and unusable references throw AdempiereException instead.
 */
package org.telnolia.consumption;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MColumn;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Reads the role/client/organization defaults for Consumo vehículos. */
public final class VehicleConsumptionDefaults {
	private static final String TABLE = "AJ_VehConsumptionDefault";

	/**
	 * The shorter constructor leaves chargeTypeId at 0, which is what every non-generate result
	 * uses.
	 */
	public record Defaults(String viewKey, int categoryId, int projectId, String status, String datePreset,
			String searchText, boolean configured, int recipeDocTypeId, int recipeOrgId, int chargeTypeId) {
		public Defaults(String viewKey, int categoryId, int projectId, String status, String datePreset, String searchText, boolean configured, int recipeDocTypeId, int recipeOrgId) {
			this(viewKey, categoryId, projectId, status, datePreset, searchText, configured, recipeDocTypeId, recipeOrgId, 0);
		}
		/**
		 * Rejects unknown views with IllegalArgumentException via normalizeView, maps null or
		 * blank status and datePreset to "all", and trims searchText, with null becoming "".
		 */
		public Defaults {
			viewKey = normalizeView(viewKey);
			status = status == null || status.isBlank() ? "all" : status;
			datePreset = datePreset == null || datePreset.isBlank() ? "all" : datePreset;
			searchText = searchText == null ? "" : searchText.trim();
		}
		/**
		 * Gives the organization of the chosen row, or the session organization for the
		 * unconfigured results built in defaults.
		 */
		public int organizationId() { return recipeOrgId; }
	}

	private final Properties ctx;
	private final int clientId;
	private final int orgId;

	/**
	 * Client and organization are fixed here; requireSession later throws if the context has since
	 * changed either of them.
	 */
	public VehicleConsumptionDefaults(Properties ctx) {
		this.ctx = ctx;
		clientId = Env.getAD_Client_ID(ctx);
		orgId = Env.getAD_Org_ID(ctx);
	}

	public Defaults defaults(String viewKey) {
		String view = normalizeView(viewKey);
		MRole role = requireSession();
		int tableId = MTable.getTable_ID(TABLE);
		// Missing table access or any unreadable column yields configured=false rather than an
		// error.
		if (tableId <= 0 || role == null || !role.isActive() || !role.isTableAccess(tableId, true) || !columnReadable(role, "ViewKey", "Category_ID", "Project_ID", "Status", "DatePreset", "SearchText", "C_DocType_ID", "AD_Org_ID"))
			return new Defaults(view, 0, 0, "all", "all", "", false, 0, orgId);
		int windowId = DB.getSQLValue(null, "SELECT AD_Window_ID FROM adempiere.AD_Table WHERE AD_Table_ID=?", tableId);
		if (windowId <= 0 || role.getWindowAccess(windowId) == null)
			return new Defaults(view, 0, 0, "all", "all", "", false, 0, orgId);
		// Only the generate view reads C_ChargeType_ID, so only it needs that column, and it fails
		// loudly instead of falling back.
		if ("generate".equals(view) && !columnReadable(role, "C_ChargeType_ID"))
			throw new AdempiereException("No tiene acceso al tipo de cargo predeterminado. Revise los permisos de Consumo vehículos.");
		String base = "SELECT AJ_VehConsumptionDefault.AJ_VehConsumptionDefault_ID FROM " + TABLE + " WHERE AJ_VehConsumptionDefault.AD_Client_ID=" + clientId;
		// The role's access filter wraps this id query; later queries keep only ids it returns, so
		// record-level restrictions apply.
		String accessSql = role.addAccessSQL(base, TABLE, true, false);
		String targetOrg = "AD_Org_ID IN (0," + orgId + ")";
		// Counts rows in organization 0 or the session organization for this view.
		int currentOrgRows = DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere." + TABLE + " WHERE AD_Client_ID=? AND IsActive='Y' AND ViewKey=? AND " + targetOrg + " AND AJ_VehConsumptionDefault_ID IN (" + accessSql + ")", clientId, view);
		String orgSql = targetOrg;
		// With no such rows, rows from another organization are used only if exactly one
		// organization has them; for example, rows in two organizations throw, while rows in one
		// relax the filter to TRUE.
		if (currentOrgRows == 0) {
			int accessibleOrgRows = DB.getSQLValue(null, "SELECT COUNT(DISTINCT AD_Org_ID) FROM adempiere." + TABLE + " WHERE AD_Client_ID=? AND IsActive='Y' AND ViewKey=? AND AJ_VehConsumptionDefault_ID IN (" + accessSql + ")", clientId, view);
			if (accessibleOrgRows > 1)
				throw new AdempiereException("Hay configuraciones de Consumo vehículos ambiguas para la pestaña " + view + ". Asigne una a la organización actual.");
			orgSql = "TRUE";
		}
		// Non-generate views select a constant 0 so that column 8 always exists. Ordering prefers
		// the session organization over organization 0, then the latest Updated, then the highest
		// id.
		String sql = "SELECT Category_ID,Project_ID,Status,DatePreset,SearchText,C_DocType_ID,AD_Org_ID," + ("generate".equals(view) ? "C_ChargeType_ID " : "0 AS C_ChargeType_ID ") + "FROM adempiere." + TABLE
				+ " WHERE AD_Client_ID=? AND IsActive='Y' AND ViewKey=? AND " + orgSql + " AND AJ_VehConsumptionDefault_ID IN (" + accessSql + ") ORDER BY CASE WHEN AD_Org_ID=? THEN 0 ELSE 1 END, Updated DESC, AJ_VehConsumptionDefault_ID DESC LIMIT 1";
		try (PreparedStatement stmt = DB.prepareStatement(sql, null)) {
			stmt.setInt(1, clientId);
			stmt.setString(2, view);
			// The third parameter feeds the CASE in ORDER BY.
			stmt.setInt(3, orgId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					int rawOrg = rs.getInt(7);
					// A row from an organization the role cannot access is treated as no
					// configuration.
					if (rawOrg != 0 && !role.isOrgAccess(rawOrg, false))
						return new Defaults(view, 0, 0, "all", "all", "", false, 0, orgId);
					// Recipes keeps only the document type; the other views keep category and
					// project, and generate also keeps the charge type.
					int category = "recipes".equals(view) ? 0 : authorizedReference(role, "M_Product_Category", rs.getInt(1), rawOrg);
					int project = "recipes".equals(view) ? 0 : authorizedReference(role, "C_Project", rs.getInt(2), rawOrg);
					int recipeDocType = "recipes".equals(view) ? authorizedRecipeDocType(role, rs.getInt(6)) : 0;
					int chargeType = "generate".equals(view) ? authorizedReference(role, "C_ChargeType", rs.getInt(8), rawOrg) : 0;
					return new Defaults(view, category, project, rs.getString(3), rs.getString(4), rs.getString(5), true, recipeDocType, rawOrg, chargeType);
				}
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No se pudieron leer los predeterminados de Consumo vehículos.", ex);
		}
		// No matching row also means unconfigured.
		return new Defaults(view, 0, 0, "all", "all", "", false, 0, orgId);
	}

	/**
	 * Throws unless the context still matches the constructor values, the role belongs to the
	 * client and can open the form and organization, and exactly one active link joins the active
	 * user to the role.
	 */
	private MRole requireSession() {
		MRole role = MRole.getDefault(ctx, false);
		int formId = DB.getSQLValue(null, "SELECT AD_Form_ID FROM AD_Form WHERE Classname=? AND IsActive='Y'", "org.telnolia.apps.form.consumption.WVehicleConsumption");
		int userId = Env.getAD_User_ID(ctx);
		int userRole = Env.getAD_Role_ID(ctx);
		if (clientId <= 0 || clientId != Env.getAD_Client_ID(ctx) || orgId != Env.getAD_Org_ID(ctx) || role == null || !role.isActive() || role.getAD_Client_ID() != clientId || formId <= 0 || orgId <= 0 || !role.isOrgAccess(orgId, false) || role.getFormAccess(formId) == null || DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_User u JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID WHERE u.AD_User_ID=? AND u.IsActive='Y' AND u.AD_Client_ID IN (0,?) AND ur.AD_Role_ID=? AND ur.IsActive='Y'", userId, clientId, userRole) != 1)
			throw new AdempiereException("La sesión de Consumo vehículos no es válida.");
		return role;
	}

	/**
	 * Stops at the first column that is unknown (id 0 or less) or unreadable.
	 */
	private static boolean columnReadable(MRole role, String... columns) {
		int tableId = MTable.getTable_ID(TABLE);
		for (String column : columns) {
			int columnId = MColumn.getColumn_ID(TABLE, column);
			if (columnId <= 0 || !role.isColumnAccess(tableId, columnId, true)) return false;
		}
		return true;
	}

	/**
	 * An id of 0 or less means no default and passes as 0. Any other id must be reachable by the
	 * role or the call throws.
	 */
	private int authorizedReference(MRole role, String tableName, int id, int rawOrgId) {
		if (id <= 0) return 0;
		int tableId = MTable.getTable_ID(tableName);
		if (tableId <= 0 || !role.isTableAccess(tableId, true) || !role.isRecordAccess(tableId, id, true)) throw unavailableReference();
		String key = tableName + "_ID";
		int rowOrgId = DB.getSQLValue(null, "SELECT AD_Org_ID FROM adempiere." + tableName + " WHERE " + key + "=? AND AD_Client_ID=? AND IsActive='Y'", id, clientId);
		// A negative lookup result is rejected. Product categories may belong to any accessible
		// organization; other tables must use organization 0 or the same organization as the
		// defaults row.
		if (rowOrgId < 0 || (!"M_Product_Category".equals(tableName) && rowOrgId != 0 && rowOrgId != rawOrgId) || (rowOrgId != 0 && !role.isOrgAccess(rowOrgId, false))) throw unavailableReference();
		int count = DB.getSQLValue(null, "SELECT COUNT(*) FROM adempiere." + tableName + " WHERE " + key + "=? AND AD_Client_ID=? AND IsActive='Y'", id, clientId);
		// Requires exactly one active row in this client.
		if (count != 1) throw unavailableReference();
		return id;
	}

	/**
	 * Limited to active document types with DocBaseType MOP or MMP and IsSOTrx 'N'. Unlike
	 * authorizedReference, the type need not share the defaults row's organization.
	 */
	private int authorizedRecipeDocType(MRole role, int id) {
		if (id <= 0) return 0;
		int tableId = MTable.getTable_ID("C_DocType");
		if (tableId <= 0 || !role.isTableAccess(tableId, true) || !role.isRecordAccess(tableId, id, true)) throw unavailableReference();
		int orgId = DB.getSQLValue(null, "SELECT AD_Org_ID FROM adempiere.C_DocType WHERE C_DocType_ID=? AND AD_Client_ID=? AND IsActive='Y' AND DocBaseType IN ('MOP','MMP') AND IsSOTrx='N'", id, clientId);
		if (orgId < 0 || (orgId != 0 && !role.isOrgAccess(orgId, false))) throw unavailableReference();
		return id;
	}

	private static AdempiereException unavailableReference() {
		return new AdempiereException("La categoría, el proyecto, el tipo de cargo o el tipo de documento predeterminado no está disponible. Revise los predeterminados de Consumo vehículos para esta organización.");
	}

	/**
	 * Trims and lowercases with Locale.ROOT, so " History " becomes "history". A null value
	 * becomes "" and is rejected.
	 */
	private static String normalizeView(String viewKey) {
		String value = viewKey == null ? "" : viewKey.trim().toLowerCase(Locale.ROOT);
		if (!List.of("recipes", "generate", "history").contains(value)) throw new IllegalArgumentException("Pestaña de consumo no válida.");
		return value;
	}
}
