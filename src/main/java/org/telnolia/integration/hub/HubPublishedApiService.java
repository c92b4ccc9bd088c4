/*
 * Manages which login users may call each published API operation, the API token kept on their
 * user record, and the access log of an operation. Reads use the private get and token overloads
 * with no transaction. save opens its own transaction, locks the user row, re-reads the assignment
 * with FOR UPDATE and compares Updated timestamps with what the caller last read, so changes made
 * in between are rejected rather than overwritten. Before querying, each data entry point requires
 * a hub administrator and checks table and column access through source, then record and
 * organization access through the role. SQL errors become IllegalStateException and permission
 * failures SecurityException.
 */
package org.telnolia.integration.hub;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.api.ApiAccessPolicy;
import org.telnolia.api.ApiAuditRetention;
import org.telnolia.api.ApiOperation;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

public final class HubPublishedApiService {
  public static final class User {
    public final int id;
    public final String name;
    private User(int id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * id 0 means no AJ_UserAPIAccess row exists yet; updated is the version the caller saw and save
   * compares it; days null means no retention value; audit starts true for new assignments.
   */
  public static final class Assignment {
    public int id, userId, operationId;
    public String userName = "";
    public Timestamp updated;
    public Integer days;
    public boolean active;
    public boolean audit = true;
    public boolean sensitive;
    public boolean tokenValid;
  }

  /**
   * configured reports only whether a non-blank token is stored, never the token itself; usable
   * comes from ApiAccessPolicy.hasValidToken; updated is the user-row version checked by save.
   */
  public static final class TokenSettings {
    public int userId;
    public Timestamp updated, expires;
    public boolean configured, revoked, loginUser, usable;
  }

  public static final class LogEntry {
    public Timestamp created, expires;
    public int userId, status;
    public long duration;
    public boolean sensitive;
    private LogEntry() {}
  }

  /**
   * 32 random bytes in URL-safe Base64 without padding give 43 characters, inside the 16 to 512
   * range save accepts.
   */
  public static String generateToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public TokenSettings token(Properties ctx, int userId) {
    return token(ctx, userId, null, false);
  }

  /**
   * With writing=true the token columns must be writable and record and organization access are
   * checked at write level.
   */
  private TokenSettings token(Properties ctx, int userId, String trxName, boolean writing) {
    HubPolicy.requireAdministrator(ctx);
    source(ctx, "AD_User", writing, "AJ_APIToken", "AJ_APITokenValidTo", "AJ_IsAPITokenRevoked", "Updated");
    source(ctx, "AD_User", false, "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
    MRole role = HubPolicy.require(ctx, writing);
    if (!role.isRecordAccess(HubPolicy.table("AD_User"), userId, !writing))
      throw new SecurityException("No tienes acceso al usuario.");
    // Only an active login user of the session's client qualifies; a missing row is reported the
    // same way as a forbidden organization.
    String sql = HubPolicy.access(role,
        "SELECT Updated,AJ_APITokenValidTo,AJ_IsAPITokenRevoked,IsLoginUser,"
            + "AD_Org_ID,CASE WHEN length(trim(AJ_APIToken))>0 THEN 1 ELSE 0 END "
            + "FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? "
            + "AND IsActive='Y' AND IsLoginUser='Y'", "AD_User");
    try (PreparedStatement p = DB.prepareStatement(sql, trxName)) {
      p.setInt(1, userId);
      p.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        // The organization is only known once the row is read, so its access check happens here
        // rather than before the query.
        if (!r.next() || !role.isOrgAccess(r.getInt(5), writing))
          throw new SecurityException("El usuario o su organización no están autorizados.");
        TokenSettings result = new TokenSettings();
        result.userId = userId;
        result.updated = r.getTimestamp(1);
        result.expires = r.getTimestamp(2);
        result.revoked = "Y".equals(r.getString(3));
        result.loginUser = "Y".equals(r.getString(4));
        result.configured = r.getInt(6) == 1;
        result.usable = ApiAccessPolicy.hasValidToken(userId, Env.getAD_Client_ID(ctx), trxName);
        return result;
      }
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /**
   * Returns at most 50 active login users whose name contains the trimmed search text,
   * case-insensitively; null or blank search matches every such user.
   */
  public List<User> users(Properties ctx, String search) {
    HubPolicy.requireAdministrator(ctx);
    source(ctx, "AD_User", false, "Name", "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
    MRole role = HubPolicy.require(ctx, false);
    String sql = HubPolicy.access(role,
        "SELECT AD_User_ID,Name FROM adempiere.AD_User WHERE AD_Client_ID=? "
            + "AND IsActive='Y' AND IsLoginUser='Y' AND Name ILIKE ?", "AD_User")
        + " ORDER BY Name,AD_User_ID LIMIT 50";
    List<User> result = new ArrayList<>();
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      // Example: " ana " becomes "%ana%".
      p.setString(2, "%" + (search == null ? "" : search.trim()) + "%");
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) result.add(new User(r.getInt(1), r.getString(2)));
      }
      return result;
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  public Assignment get(Properties ctx, int operationId, int userId) {
    return get(ctx, operationId, userId, null, false);
  }

  /**
   * Builds the assignment for one user and operation; the user must be readable and in an
   * accessible organization before the access row is read.
   */
  private Assignment get(Properties ctx, int operationId, int userId, String trxName, boolean writing) {
    HubPolicy.requireAdministrator(ctx);
    operation(ctx, operationId);
    source(ctx, "AD_User", false, "Name", "IsActive", "IsLoginUser", "AD_Client_ID", "AD_Org_ID");
    source(ctx, "AJ_UserAPIAccess", writing, ACCESS);
    MRole role = HubPolicy.require(ctx, writing);
    Assignment result = new Assignment();
    result.userId = userId;
    result.operationId = operationId;
    int userTable = HubPolicy.table("AD_User");
    if (writing) AssistantSecurity.requireTableWrite(ctx, userTable);
    if (!role.isRecordAccess(userTable, userId, !writing))
      throw new SecurityException("No tienes acceso a este usuario.");
    String userSql = HubPolicy.access(role,
        "SELECT Name,AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? "
            + "AND AD_Client_ID=? AND IsActive='Y' AND IsLoginUser='Y'", "AD_User");
    try (PreparedStatement p = DB.prepareStatement(userSql, trxName)) {
      p.setInt(1, userId);
      p.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        if (!r.next()) throw new SecurityException(
            "El usuario no pertenece a tu empresa o no está autorizado.");
        result.userName = r.getString(1);
        if (!role.isOrgAccess(r.getInt(2), writing))
          throw new SecurityException("No tienes acceso a la organización del usuario.");
      }
    } catch (SQLException e) {
      throw failure(e);
    }
    result.tokenValid = ApiAccessPolicy.hasValidToken(userId, Env.getAD_Client_ID(ctx), trxName);
    String accessSql = HubPolicy.access(role,
        "SELECT AJ_UserAPIAccess_ID,IsActive,IsAuditEnabled,IsSensitive,"
            + "AuditRetentionDays,Updated,AD_Org_ID FROM adempiere.AJ_UserAPIAccess "
            + "WHERE AD_Client_ID=? AND AD_User_ID=? AND AJ_APIOperation_ID=?", "AJ_UserAPIAccess");
    // When writing, the access row is locked in the caller's transaction until commit or rollback.
    if (writing) accessSql = accessSql + " FOR UPDATE";
    try (PreparedStatement p = DB.prepareStatement(accessSql, trxName)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      p.setInt(2, userId);
      p.setInt(3, operationId);
      try (ResultSet r = p.executeQuery()) {
        if (r.next()) {
          result.id = r.getInt(1);
          result.active = "Y".equals(r.getString(2));
          result.audit = "Y".equals(r.getString(3));
          result.sensitive = "Y".equals(r.getString(4));
          int days = r.getInt(5);
          // getInt gives 0 for NULL, so wasNull separates "no retention set" (null) from an
          // explicit 0.
          result.days = r.wasNull() ? null : days;
          result.updated = r.getTimestamp(6);
          if (!role.isOrgAccess(r.getInt(7), writing) || !role.isRecordAccess(
              HubPolicy.table("AJ_UserAPIAccess"), result.id, !writing))
            throw new SecurityException("No tienes acceso a esta asignación API.");
        }
      }
    } catch (SQLException e) {
      throw failure(e);
    }
    // No row was visible through the role filter, yet one exists; it is reported as restricted
    // instead of letting save insert a second row for the same user and operation.
    if (result.id == 0 && DB.getSQLValueEx(trxName,
        "SELECT COUNT(*) FROM adempiere.AJ_UserAPIAccess WHERE AD_Client_ID=? "
            + "AND AD_User_ID=? AND AJ_APIOperation_ID=?", Env.getAD_Client_ID(ctx), userId,
        operationId) > 0)
      throw new SecurityException("La asignación existente está restringida para tu rol.");
    return result;
  }

  public Assignment save(Properties ctx, Assignment input) {
    return save(ctx, input, null, null);
  }

  public Assignment save(Properties ctx, Assignment input, TokenSettings tokenInput, String newToken) {
    HubPolicy.requireAdministrator(ctx);
    ApiAuditRetention.validateDays(input.days);
    // An empty newToken means keep the current token; a non-empty one must be 16 to 512 characters
    // with no whitespace or control characters, checked before any transaction opens.
    if (newToken != null && !newToken.isEmpty() && (newToken.length() > 512 || newToken.length() < 16
        || newToken.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))))
      throw new IllegalArgumentException(
          "El nuevo token debe tener entre 16 y 512 caracteres, sin espacios ni controles.");
    Trx transaction = Trx.get(Trx.createTrxName("HubPublishedApiSave"), true);
    try {
      // Runs every permission check outside the transaction first; this result is replaced by the
      // locked re-read below.
      Assignment current = get(ctx, input.operationId, input.userId);
      // Locks the user row for this transaction so concurrent saves for the same user run one
      // after the other.
      DB.getSQLValueEx(transaction.getTrxName(),
          "SELECT AD_User_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=? FOR UPDATE",
          input.userId, Env.getAD_Client_ID(ctx));
      if (tokenInput != null) {
        TokenSettings stored = token(ctx, input.userId, transaction.getTrxName(), true);
        // The token form must be for the same user and based on the latest stored version,
        // otherwise the edit is refused.
        if (tokenInput.userId != input.userId || !java.util.Objects.equals(stored.updated, tokenInput.updated))
          throw new IllegalArgumentException("La configuración del usuario cambió. Vuelve a seleccionarlo.");
        org.adempiere.model.GenericPO user = new org.adempiere.model.GenericPO("AD_User", ctx,
            input.userId, transaction.getTrxName());
        if (newToken != null && !newToken.isEmpty()) user.set_ValueOfColumn("AJ_APIToken", newToken);
        user.set_ValueOfColumn("AJ_APITokenValidTo", tokenInput.expires);
        user.set_ValueOfColumn("AJ_IsAPITokenRevoked", tokenInput.revoked);
        user.saveEx();
      }
      // Re-read inside the transaction with write checks and FOR UPDATE, so tokenValid is computed
      // with the token just saved.
      current = get(ctx, input.operationId, input.userId, transaction.getTrxName(), true);
      if (current.id != input.id || !java.util.Objects.equals(current.updated, input.updated))
        throw new IllegalArgumentException(
            "La asignación cambió. Vuelve a seleccionar al usuario antes de guardar.");
      // Enabling needs a valid token, with one pass: a row that is already active and saved with a
      // token form. For example, with tokenValid false, a new row is refused, and an active row
      // saved without token settings is also refused.
      if (input.active && !current.tokenValid && (!current.active || tokenInput == null))
        throw new IllegalArgumentException(
            "El usuario necesita un token API vigente para habilitar el acceso.");
      org.adempiere.model.GenericPO row = new org.adempiere.model.GenericPO(
          "AJ_UserAPIAccess", ctx, current.id, transaction.getTrxName());
      // A new row takes the session client, the user's organization and the two keys; an existing
      // row keeps them.
      if (current.id == 0) {
        row.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
        row.set_ValueOfColumn("AD_Org_ID", DB.getSQLValueEx(transaction.getTrxName(),
            "SELECT AD_Org_ID FROM adempiere.AD_User WHERE AD_User_ID=? AND AD_Client_ID=?",
            input.userId, Env.getAD_Client_ID(ctx)));
        row.set_ValueOfColumn("AD_User_ID", input.userId);
        row.set_ValueOfColumn("AJ_APIOperation_ID", input.operationId);
      }
      row.set_ValueOfColumn("IsActive", input.active);
      row.set_ValueOfColumn("IsAuditEnabled", input.audit);
      row.set_ValueOfColumn("IsSensitive", input.sensitive);
      row.set_ValueOfColumn("AuditRetentionDays", input.days);
      row.saveEx();
      transaction.commit(true);
      // The fresh read after commit gives the caller the new Updated value needed for the next
      // save.
      return get(ctx, input.operationId, input.userId);
    } catch (RuntimeException e) {
      transaction.rollback();
      throw e;
    } catch (Exception e) {
      transaction.rollback();
      throw new IllegalStateException("No se pudo guardar la asignación API.", e);
    } finally {
      transaction.close();
    }
  }

  /**
   * Returns one page of up to 26 log rows for an operation, newest first, with the log id as
   * tiebreaker so paging stays stable; a negative offset is treated as 0.
   */
  public List<LogEntry> logs(Properties ctx, int operationId, int offset) {
    HubPolicy.requireAdministrator(ctx);
    HubPolicy.require(ctx, false);
    operation(ctx, operationId);
    source(ctx, "AJ_APIAccessLog", false, "Created", "AD_User_ID", "HTTPStatus",
        "DurationMs", "IsSensitive", "AJ_APIOperation_ID", "AD_Client_ID", "AD_Org_ID",
        "AuditExpiresAt");
    String sql = HubPolicy.access(HubPolicy.require(ctx, false),
        "SELECT Created,AD_User_ID,HTTPStatus,DurationMs,IsSensitive,AuditExpiresAt "
            + "FROM adempiere.AJ_APIAccessLog WHERE AD_Client_ID=? AND AJ_APIOperation_ID=?",
        "AJ_APIAccessLog")
        + " ORDER BY Created DESC,AJ_APIAccessLog_ID DESC LIMIT 26 OFFSET ?";
    List<LogEntry> result = new ArrayList<>();
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      p.setInt(2, operationId);
      p.setInt(3, Math.max(0, offset));
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) {
          LogEntry row = new LogEntry();
          row.created = r.getTimestamp(1);
          row.userId = r.getInt(2);
          row.status = r.getInt(3);
          row.duration = r.getLong(4);
          row.sensitive = "Y".equals(r.getString(5));
          row.expires = r.getTimestamp(6);
          result.add(row);
        }
      }
      return result;
    } catch (SQLException e) {
      throw failure(e);
    }
  }

  /**
   * Columns of AJ_UserAPIAccess that get must be able to read, or write when saving.
   */
  private static final String[] ACCESS = { "AD_User_ID", "AJ_APIOperation_ID", "AD_Client_ID",
      "AD_Org_ID", "IsActive", "IsAuditEnabled", "IsSensitive", "AuditRetentionDays", "Updated" };

  /**
   * Table-level access through AssistantSecurity comes first, then column-level access for every
   * listed column.
   */
  private static void source(Properties ctx, String table, boolean writing, String... columns) {
    if (writing) AssistantSecurity.requireTableWrite(ctx, HubPolicy.table(table));
    else AssistantSecurity.requireTableRead(ctx, HubPolicy.table(table));
    HubPolicy.columns(ctx, table, writing, columns);
  }

  /**
   * Passes only when the role may read the operation record and an active system-level row (client
   * 0) matches one ApiOperation constant on code, method and endpoint; otherwise, including when
   * no row exists, it throws.
   */
  private static void operation(Properties ctx, int id) {
    source(ctx, "AJ_APIOperation", false, "Value", "HTTPMethod", "Endpoint", "IsActive", "AD_Client_ID");
    MRole role = HubPolicy.require(ctx, false);
    if (!role.isRecordAccess(HubPolicy.table("AJ_APIOperation"), id, true))
      throw new SecurityException("La API no está autorizada para tu rol.");
    try (PreparedStatement p = DB.prepareStatement(
        "SELECT Value,HTTPMethod,Endpoint FROM adempiere.AJ_APIOperation "
            + "WHERE AJ_APIOperation_ID=? AND AD_Client_ID=0 AND IsActive='Y'", null)) {
      p.setInt(1, id);
      try (ResultSet r = p.executeQuery()) {
        if (r.next()) for (ApiOperation operation : ApiOperation.values())
          if (operation.getCode().equals(r.getString(1)) && operation.getMethod().equals(r.getString(2))
              && operation.getEndpoint().equals(r.getString(3))) return;
      }
    } catch (SQLException e) {
      throw failure(e);
    }
    throw new SecurityException("La operación API no está registrada o ya no está activa.");
  }

  private static IllegalStateException failure(SQLException cause) {
    return new IllegalStateException("No se pudo consultar la configuración de APIs de Eureka.", cause);
  }
}
