/*
 * Decides whether the current role may use the integration hub and its data, throwing
 * SecurityException when it may not. Most checks start from require, which resolves the role and
 * confirms form access for a real client. The finer checks (columns, record, connection) then add
 * table, column, organization and record rules on top. Dictionary IDs are looked up by name on
 * every call. Administrators, as judged by ApiAccessPolicy.canManage, skip the per-connection
 * permission rows that connection otherwise demands.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class HubPolicy {
  private HubPolicy() {}

  public static final String FORM = "org.telnolia.integration.hub.web.IntegrationHubForm";
  public static final String TABLE = "AJ_HubConnection";

  /**
   * Looks up the id of an active dictionary table by exact name; a non-positive result (no
   * matching row) becomes a SecurityException, so any value returned is a positive id.
   */
  public static int table(String table) {
    int id = DB.getSQLValueEx(null,
        "SELECT AD_Table_ID FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", table);
    if (id <= 0) throw new SecurityException("El diccionario del hub no está instalado.");
    return id;
  }

  // Applies role access filtering on unqualified table names, then re-adds the schema prefix.
  static String access(MRole role, String sql, String aliases) {
    String plain = sql.replace("adempiere.", "");
    String filtered = role.addAccessSQL(plain, aliases, true, false);
    // Puts the schema back before every bare identifier that follows FROM or JOIN, including ones
    // the filter added: "FROM AD_User" becomes "FROM adempiere.AD_User", while "JOIN adempiere.X"
    // is left alone because the dot stops the match.
    return filtered.replaceAll("(?i)(\\bFROM|\\bJOIN)\\s+([A-Z_][A-Z0-9_]*)", "$1 adempiere.$2");
  }

  /**
   * Returns the role only after hub form access is confirmed; callers rely on this as the first
   * gate.
   */
  public static MRole require(Properties ctx, boolean writing) {
    MRole role = AssistantSecurity.requireRole(ctx);
    int form = DB.getSQLValueEx(null,
        "SELECT AD_Form_ID FROM adempiere.AD_Form WHERE Classname=? AND IsActive='Y'", FORM);
    // Reading needs any non-null form access, writing needs it to be exactly TRUE (read-write); a
    // client id of zero or below is refused in both cases.
    if (form <= 0 || role.getFormAccess(form) == null
        || Env.getAD_Client_ID(ctx) <= 0
        || writing && !Boolean.TRUE.equals(role.getFormAccess(form))) throw denied();
    return role;
  }

  /**
   * Calls require first, so a role with no hub access gets an exception rather than false.
   */
  public static boolean administrator(Properties ctx) {
    require(ctx, false);
    return ApiAccessPolicy.canManage(ctx, Env.getAD_Client_ID(ctx), Env.getAD_Org_ID(ctx));
  }

  public static void requireAdministrator(Properties ctx) {
    require(ctx, true);
    // Write-level form access is demanded before the administrator test, so a read-only hub role
    // is refused even if it could manage APIs.
    if (!administrator(ctx)) throw denied();
  }

  /**
   * Each named column must exist as an active column of the table and be accessible to the role;
   * an unknown or inactive name is treated as denied, not ignored.
   */
  public static void columns(Properties ctx, String table, boolean writing, String... names) {
    MRole role = require(ctx, writing);
    int tableId = table(table);
    if (!role.isTableAccess(tableId, !writing)) throw denied();
    Map<String, Integer> found = new HashMap<>();
    String marks = String.join(",", java.util.Collections.nCopies(names.length, "?"));
    try (PreparedStatement p = DB.prepareStatement(
        "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND ColumnName IN ("
            + marks + ")", null)) {
      p.setInt(1, tableId);
      // Parameter 1 holds the table id, so the column names fill positions 2 onward.
      for (int i = 0; i < names.length; i++) p.setString(i + 2, names[i]);
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) found.put(r.getString(1), r.getInt(2));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron comprobar los permisos de campos.", e);
    }
    for (String column : names)
      if (!found.containsKey(column) || !role.isColumnAccess(tableId, found.get(column), !writing)) throw denied();
  }

  public static void record(Properties ctx, HubTypes.Connection row, boolean writing) {
    MRole role = require(ctx, writing);
    // The connection must belong to the session's client and its organization, table and record
    // must all be accessible at the requested level.
    if (row.clientId != Env.getAD_Client_ID(ctx) || !role.isOrgAccess(row.orgId, writing)
        || !role.isTableAccess(table(TABLE), !writing)
        || !role.isRecordAccess(table(TABLE), row.id, !writing)) throw denied();
    // Organization 0 skips this check; any other organization must be active and belong to the
    // same client, giving a count of exactly 1.
    if (row.orgId > 0 && DB.getSQLValueEx(null,
        "SELECT COUNT(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
        row.orgId, row.clientId) != 1) throw denied();
  }

  /** System-wide hub work (vendor webhooks, data definitions, other companies) needs a user of the system origin. */
  public static void requireSystemUser(Properties ctx) {
    require(ctx, true);
    if (!AssistantSecurity.isSystemOriginUser(ctx)) throw denied();
  }

  /**
   * Yields null when the role row is missing, inactive or in another client; connection treats
   * null as denied.
   */
  public static String roleType(Properties ctx) {
    require(ctx, false);
    return DB.getSQLValueStringEx(null,
        "SELECT Type FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? AND IsActive='Y'",
        Env.getAD_Role_ID(ctx), Env.getAD_Client_ID(ctx));
  }

  public static void connection(Properties ctx, HubTypes.Connection row, boolean test) {
    record(ctx, row, false);
    // Administrators need no permission row; everyone else must have one matching their role type.
    if (administrator(ctx)) return;
    columns(ctx, "AJ_HubPermission", false, "RoleType", "IsTestAllowed", "AJ_HubConnection_ID");
    String type = roleType(ctx);
    // The (?='N' OR IsTestAllowed='Y') term makes testing optional: for test=false the parameter
    // is "N" and the term is true, for test=true it is "Y" so the row must allow tests.
    String sql = access(require(ctx, false),
        "SELECT COUNT(*) FROM adempiere.AJ_HubPermission WHERE AJ_HubConnection_ID=?"
            + " AND AD_Client_ID=? AND RoleType=? AND IsActive='Y' AND (?='N' OR IsTestAllowed='Y')",
        "AJ_HubPermission");
    if (type == null || DB.getSQLValueEx(null, sql, row.id, row.clientId, type, test ? "Y" : "N") != 1)
      throw denied();
  }

  /**
   * Maps each active AD_Role.Type list value to its es_CL translation, falling back to the base
   * name when none is translated or it is empty; the LinkedHashMap keeps the ORDER BY 2,1 order,
   * by shown name then value.
   */
  public static Map<String, String> types(Properties ctx) {
    require(ctx, false);
    Map<String, String> result = new LinkedHashMap<>();
    String sql = "SELECT l.Value,COALESCE(NULLIF(t.Name,''),l.Name) FROM adempiere.AD_Ref_List l "
        + "JOIN adempiere.AD_Column c ON c.AD_Reference_Value_ID=l.AD_Reference_ID "
        + "JOIN adempiere.AD_Table d ON d.AD_Table_ID=c.AD_Table_ID "
        + "LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID "
        + "AND t.AD_Language='es_CL' AND t.IsTranslated='Y' "
        + "WHERE d.TableName='AD_Role' AND c.ColumnName='Type' AND l.IsActive='Y' ORDER BY 2,1";
    try (PreparedStatement p = DB.prepareStatement(sql, null); ResultSet r = p.executeQuery()) {
      while (r.next()) result.put(r.getString(1), r.getString(2));
      return result;
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron cargar los tipos de rol.", e);
    }
  }

  /**
   * One shared message for every denial, so callers cannot tell which check failed.
   */
  private static SecurityException denied() {
    return new SecurityException("Tu rol no tiene permiso para esta operación del hub.");
  }
}
