package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/**
 * Centralized Ilwa knowledge manager. Visibility and writes are enforced here.
 *
 * <p>Reads are exposed as bounded pages and never inline arbitrary user-controlled text in SQL.
 */
public final class IlwaKnowledgeNotes {

  private static final String TABLE = "AJ_IlwaUserKnowledge";
  private static final String ADMIN_WINDOW = "AJ - Administración de conocimiento Ilwa";
  private static final String COLUMNS =
      "k.AJ_IlwaUserKnowledge_ID,k.AD_Client_ID,k.AD_User_ID,k.Value,k.Name,"
          + "k.KnowledgeType,k.Content,k.Scope,k.Revision,k.RoleType,"
          + "COALESCE(k.AD_Role_ID,0),k.TargetRoleType";

  /** Knowledge visibility shown by the workspace reviewers. */
  public enum View {
    EFFECTIVE,
    PERSONAL,
    COMPANY_REVIEW,
    SYSTEM_REVIEW
  }

  /** User-facing audience. ECOSYSTEM is stored physically as TEMPLATE. */
  public enum Scope {
    ECOSYSTEM,
    COMPANY,
    ROLE_TYPE,
    ROLE,
    USER
  }

  /** Validated destination selected by an administrator. */
  public static final class ScopeTarget {
    public final Scope scope;
    public final int clientId;
    public final int roleId;
    public final int userId;
    public final String roleType;

    public ScopeTarget(Scope scope, int clientId, String roleType, int roleId, int userId) {
      if (scope == null) {
        throw new IllegalArgumentException("Selecciona un alcance.");
      }
      this.scope = scope;
      this.clientId = clientId;
      this.roleType = roleType == null ? null : roleType.trim();
      this.roleId = roleId;
      this.userId = userId;
    }
  }

  /** Defensive projection; contains no credential or provider configuration. */
  public static final class Entry {
    public final int id;
    public final int clientId;
    public final int userId;
    public final int revision;
    public final int roleId;
    public final String key;
    public final String name;
    public final String type;
    public final String content;
    public final String scope;
    public final String roleType;
    public final String targetRoleType;

    private Entry(ResultSet r) throws SQLException {
      this.id = r.getInt(1);
      this.clientId = r.getInt(2);
      this.userId = r.getInt(3);
      this.key = r.getString(4);
      this.name = r.getString(5);
      this.type = r.getString(6);
      this.content = r.getString(7);
      this.scope = "TEMPLATE".equals(r.getString(8)) ? Scope.ECOSYSTEM.name() : r.getString(8);
      this.revision = r.getInt(9);
      this.roleType = r.getString(10);
      this.roleId = r.getInt(11);
      this.targetRoleType = r.getString(12);
    }
  }

  private IlwaKnowledgeNotes() {}

  /** Creates a stable, URL-safe key from the visible title. */
  public static String keyFor(String name) {
    String key =
        Normalizer.normalize(clean(name, 255, false), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "-")
            .replaceAll("^-|-$", "");
    if (key.isEmpty()) {
      throw new IllegalArgumentException("Usa un nombre que contenga letras o números.");
    }
    return key.substring(0, Math.min(120, key.length()));
  }

  /** Performs a bounded, visibility-filtered page with a sanitized literal filter. */
  public static List<Entry> list(Properties ctx, View view, String search, int offset) {
    return list(ctx, view, search, offset, null, null, null);
  }

  public static List<Entry> list(
      Properties ctx, View view, String search, int offset, String roleType, String scope) {
    return list(ctx, view, search, offset, roleType, scope, null);
  }

  static List<Entry> list(
      Properties ctx, View view, String search, int offset, String transactionName) {
    return list(ctx, view, search, offset, null, null, transactionName);
  }

  static List<Entry> list(
      Properties ctx,
      View view,
      String search,
      int offset,
      String roleType,
      String scope,
      String transactionName) {
    authorize(ctx);
    if (view == null || offset < 0 || offset > 1000000) {
      throw new IllegalArgumentException("Página no válida.");
    }
    String filter = clean(search == null ? "" : search, 120, true);
    String physicalVisibility = visibility(ctx, view);
    String roleTypeFilter =
        roleType == null || roleType.trim().isEmpty()
            ? null
            : IlwaAdministrationCatalog.requireRoleType(ctx, roleType);
    String scopeFilter =
        scope == null || scope.trim().isEmpty() ? null : physicalScope(scope);
    String source = view == View.EFFECTIVE
            ? "(SELECT k.*,row_number() OVER(PARTITION BY k.Value ORDER BY "
                + "CASE k.Scope WHEN 'USER' THEN 0 WHEN 'ROLE' THEN 1 WHEN 'ROLE_TYPE' THEN 2 "
                + "WHEN 'COMPANY' THEN 3 ELSE 4 END,k.Revision DESC,"
                + "k.AJ_IlwaUserKnowledge_ID DESC) priority FROM adempiere."
                + TABLE + " k WHERE k.IsActive='Y' AND " + physicalVisibility + ")"
            : "adempiere." + TABLE;
    String sql = "SELECT " + COLUMNS + " FROM " + source + " k WHERE "
        + (view == View.EFFECTIVE ? "k.priority=1" : "k.IsActive='Y' AND " + physicalVisibility)
        + " AND position(lower(?) in lower(k.Name))>0"
        + (roleTypeFilter == null ? "" : " AND (k.RoleType IS NULL OR k.RoleType=?)")
        + (scopeFilter == null ? "" : " AND k.Scope=?")
        + " ORDER BY k.Name,k.AJ_IlwaUserKnowledge_ID LIMIT 50 OFFSET ?";
    List<Entry> rows = new ArrayList<Entry>();
    try (PreparedStatement s = DB.prepareStatement(sql, transactionName)) {
      s.setQueryTimeout(5);
      int p = 1;
      s.setString(p++, filter);
      if (roleTypeFilter != null) {
        s.setString(p++, roleTypeFilter);
      }
      if (scopeFilter != null) {
        s.setString(p++, scopeFilter);
      }
      s.setInt(p, offset);
      try (ResultSet r = s.executeQuery()) {
        while (r.next()) {
          rows.add(new Entry(r));
        }
      }
    } catch (SQLException e) {
      throw new AdempiereException("No se pudo consultar el conocimiento.", e);
    }
    return Collections.unmodifiableList(rows);
  }

  /** Loads an item only when it is visible in the requested view. */
  public static Entry load(Properties ctx, int id, View view) {
    return load(ctx, id, view, null, false);
  }

  static Entry load(Properties ctx, int id, View view, String transactionName) {
    return load(ctx, id, view, transactionName, false);
  }

  public static Entry create(Properties ctx, String name, String type, String content) {
    return transaction(tx -> create(ctx, name, type, content, null, tx));
  }

  public static Entry createClassified(
      Properties ctx, String name, String type, String content, String roleType) {
    return transaction(tx -> create(ctx, name, type, content, roleType, tx));
  }

  /** Creates an item in the current company's personal note store. */
  static Entry create(Properties ctx, String name, String type, String content, String transactionName) {
    return create(ctx, name, type, content, null, transactionName);
  }

  static Entry create(
      Properties ctx, String name, String type, String content, String roleType, String transactionName) {
    authorize(ctx);
    if (Env.getAD_Client_ID(ctx) <= 0) {
      throw new SecurityException("Crea el conocimiento personal dentro de una compañía.");
    }
    String typedRole = optionalRoleType(ctx, roleType);
    return insert(ctx, Env.getAD_Client_ID(ctx), Env.getAD_User_ID(ctx), "USER", typedRole,
        null, 0, keyFor(name), name, type, content, null, transactionName);
  }

  public static Entry update(
      Properties ctx, int id, int revision, String name, String type, String content) {
    return transaction(tx -> update(ctx, id, revision, name, type, content, null, tx));
  }

  public static Entry updateClassified(
      Properties ctx,
      int id,
      int revision,
      String name,
      String type,
      String content,
      String roleType) {
    return transaction(tx -> update(ctx, id, revision, name, type, content, roleType, tx));
  }

  static Entry update(
      Properties ctx, int id, int revision, String name, String type, String content, String transactionName) {
    return update(ctx, id, revision, name, type, content, null, transactionName);
  }

  static Entry update(
      Properties ctx,
      int id,
      int revision,
      String name,
      String type,
      String content,
      String roleType,
      String transactionName) {
    authorize(ctx);
    Entry old = load(ctx, id, writeView(ctx), transactionName, true);
    requireEdit(ctx, old);
    checkRevision(old, revision);
    String title = clean(name, 255, false);
    String body = clean(content, 16000, false);
    String noteType = kind(type);
    String typedRole = roleType == null ? old.roleType : optionalRoleType(ctx, roleType);
    int changed = DB.executeUpdateEx(
        "UPDATE adempiere." + TABLE + " SET Name=?,KnowledgeType=?,Content=?,RoleType=?,"
            + "Revision=Revision+1,Updated=now(),UpdatedBy=? "
            + "WHERE AJ_IlwaUserKnowledge_ID=? AND Revision=? AND IsActive='Y'",
        new Object[] {title, noteType, body, typedRole, Env.getAD_User_ID(ctx), id, revision},
        transactionName);
    if (changed != 1) {
      throw stale();
    }
    audit(ctx, id, old.clientId, "UPDATE", revision + 1, null, transactionName);
    return load(ctx, id, writeView(ctx), transactionName);
  }

  /**
   * Appends one bounded observation while preserving concurrent writers through optimistic locking.
   */
  public static Entry append(Properties ctx, int id, int revision, String addition) {
    return transaction(tx -> append(ctx, id, revision, addition, tx));
  }

  static Entry append(Properties ctx, int id, int revision, String addition, String transactionName) {
    authorize(ctx);
    Entry old = load(ctx, id, writeView(ctx), transactionName, true);
    requireEdit(ctx, old);
    checkRevision(old, revision);
    String content = clean(old.content + "\n" + clean(addition, 16000, false), 16000, false);
    int changed = DB.executeUpdateEx(
        "UPDATE adempiere." + TABLE
            + " SET Content=?,Revision=Revision+1,Updated=now(),UpdatedBy=? "
            + "WHERE AJ_IlwaUserKnowledge_ID=? AND Revision=? AND IsActive='Y'",
        new Object[] {content, Env.getAD_User_ID(ctx), id, revision}, transactionName);
    if (changed != 1) {
      throw stale();
    }
    audit(ctx, id, old.clientId, "UPDATE", revision + 1, null, transactionName);
    return load(ctx, id, writeView(ctx), transactionName);
  }

  /** Promotes an item to the company level or to the shared ecosystem templates. */
  public static Entry copy(Properties ctx, int id, int revision, boolean template) {
    ScopeTarget target = template
        ? new ScopeTarget(Scope.ECOSYSTEM, 0, null, 0, 0)
        : new ScopeTarget(Scope.COMPANY, Env.getAD_Client_ID(ctx), null, 0, 0);
    return copyScope(ctx, id, revision, target);
  }

  static Entry copy(
      Properties ctx, int id, int revision, boolean template, String transactionName) {
    ScopeTarget target = template
        ? new ScopeTarget(Scope.ECOSYSTEM, 0, null, 0, 0)
        : new ScopeTarget(Scope.COMPANY, Env.getAD_Client_ID(ctx), null, 0, 0);
    return copyScope(ctx, id, revision, target, transactionName);
  }

  /** Copies one visible item into an explicitly authorized target scope. */
  public static Entry copyScope(Properties ctx, int id, int revision, ScopeTarget target) {
    return transaction(tx -> copyScope(ctx, id, revision, target, tx));
  }

  static Entry copyScope(
      Properties ctx, int id, int revision, ScopeTarget target, String transactionName) {
    authorize(ctx);
    ScopeTarget destination = validateTarget(ctx, target);
    View sourceView = destination.scope == Scope.ECOSYSTEM
        ? View.SYSTEM_REVIEW : Env.getAD_Client_ID(ctx) == 0
            ? View.SYSTEM_REVIEW : View.COMPANY_REVIEW;
    Entry source = load(ctx, id, sourceView, transactionName, true);
    checkRevision(source, revision);
    String physicalScope = destination.scope == Scope.ECOSYSTEM ? "TEMPLATE" : destination.scope.name();
    if (source.scope.equals(destination.scope.name()) && source.clientId == destination.clientId
        && source.userId == destination.userId && source.roleId == destination.roleId
        && same(source.targetRoleType, destination.roleType)) {
      throw new IllegalArgumentException("Este conocimiento ya tiene ese alcance.");
    }
    return insert(ctx, destination.clientId, destination.userId, physicalScope, source.roleType,
        destination.roleType, destination.roleId, source.key, source.name, source.type,
        source.content, source, transactionName);
  }

  public static void requireCompanyAdministrator(Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    if (Env.getAD_Client_ID(ctx) <= 0) {
      throw new SecurityException("Selecciona una compañía para administrar su conocimiento.");
    }
    int windowId =
        DB.getSQLValueEx(
            null,
            "SELECT AD_Window_ID FROM adempiere.AD_Window WHERE Name=? AND IsActive='Y'",
            ADMIN_WINDOW);
    if (windowId <= 0) {
      throw new SecurityException("La administración de conocimiento no está configurada.");
    }
    AssistantSecurity.requireWindowWrite(ctx, windowId);
  }

  public static void requireSystemAdministrator(Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    ClientCustomizationAdministrationService.requireAdministrator(ctx);
    if (Env.getAD_Org_ID(ctx) != 0
        || DB.getSQLValueEx(
                null,
                "SELECT COUNT(*) FROM adempiere.AD_User WHERE AD_User_ID=? "
                    + "AND AD_Client_ID=0 AND IsActive='Y'",
                Env.getAD_User_ID(ctx))
            != 1) {
      throw new SecurityException(
          "Se requiere administrador general creado en System y conectado en System.");
    }
  }

  public static boolean isCompanyAdministrator(Properties ctx) {
    try {
      requireCompanyAdministrator(ctx);
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  public static boolean isSystemAdministrator(Properties ctx) {
    try {
      requireSystemAdministrator(ctx);
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  /** Returns bounded user/company preferences for assistant context. */
  public static String preferenceContext(Properties ctx) {
    if (Env.getAD_Client_ID(ctx) <= 0) {
      return "";
    }
    StringBuilder out = new StringBuilder();
    for (int offset = 0; offset <= 1000000; offset += 50) {
      List<Entry> page = list(ctx, View.EFFECTIVE, "", offset);
      for (Entry entry : page) {
        if (!"PREFERENCE".equals(entry.type)) {
          continue;
        }
        String item = entry.name + ": " + entry.content + "\n";
        if (out.length() + item.length() > 3000) {
          return out.toString();
        }
        out.append(item);
      }
      if (page.size() < 50) {
        break;
      }
    }
    return out.toString();
  }

  /** Records a controlled operational fact without enabling arbitrary assistant writes. */
  static void observeProcess(Properties ctx, String process, String transactionName) {
    authorize(ctx);
    int clientId = Env.getAD_Client_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    if (clientId <= 0 || userId <= 0) {
      return;
    }
    String value =
        "PURCHASE".equals(process) ? "PURCHASE" : "SALES";
    String key = "observed-process-" + value.toLowerCase(Locale.ROOT);
    String name = "Actividad observada: "
        + ("PURCHASE".equals(value) ? "Compras" : "Ventas");
    String content =
        "Observado a partir de un guardado real: "
        + "ha trabajado con documentos de "
        + ("PURCHASE".equals(value) ? "compras." : "ventas.");
    String observedRole = IlwaAdministrationCatalog.currentRoleType(ctx);
    try (PreparedStatement lock =
        DB.prepareStatement(
            "SELECT pg_advisory_xact_lock(hashtextextended(?,0))", transactionName)) {
      lock.setString(
          1, "ILWA_NOTE:" + clientId + ":USER:" + userId + ":" + key);
      lock.execute();
    } catch (SQLException failure) {
      throw new AdempiereException(
          "No se pudo coordinar el aprendizaje observado.", failure);
    }
    if (DB.getSQLValueEx(
            transactionName,
            "SELECT COUNT(*) FROM adempiere."
                + TABLE
                + " WHERE AD_Client_ID=? AND AD_User_ID=? AND Scope='USER' "
                + "AND Value=? AND IsActive='Y'",
            clientId,
            userId,
            key)
        > 0) {
      return;
    }
    int id = DB.getNextID(clientId, TABLE, transactionName);
    DB.executeUpdateEx(
        "INSERT INTO adempiere."
            + TABLE
            + " (AJ_IlwaUserKnowledge_ID,AD_Client_ID,AD_Org_ID,AD_User_ID,CreatedBy,UpdatedBy,"
            + "Value,Name,KnowledgeType,Content,Scope,RoleType,Revision) "
            + "VALUES(?,?,0,?,?,?,?,?,'PREFERENCE',?,'USER',?,1)",
        new Object[] {
          id, clientId, userId, userId, userId, key, name, content, observedRole
        },
        transactionName);
    audit(ctx, id, clientId, "CREATE", 1, null, transactionName);
  }

  private static void authorize(Properties ctx) {
    AssistantSecurity.requireRole(ctx);
    if (Env.getAD_Client_ID(ctx) == 0) {
      requireSystemAdministrator(ctx);
    } else if (!AssistantCapabilities.ilwaAdvise(ctx)) {
      throw new SecurityException("Ilwa no está habilitada para este rol.");
    }
  }

  private static String visibility(Properties ctx, View view) {
    int clientId = Env.getAD_Client_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    if (view == View.SYSTEM_REVIEW) {
      requireSystemAdministrator(ctx);
      return "1=1";
    }
    if (view == View.COMPANY_REVIEW) {
      requireCompanyAdministrator(ctx);
      return "(k.AD_Client_ID=" + clientId
          + " OR (k.AD_Client_ID=0 AND k.Scope='TEMPLATE'))";
    }
    if (view == View.PERSONAL) {
      return "k.AD_Client_ID=" + clientId + " AND k.AD_User_ID=" + userId
          + " AND k.Scope='USER'";
    }
    int roleId = Env.getAD_Role_ID(ctx);
    String roleType = IlwaAdministrationCatalog.currentRoleType(ctx);
    String roleTypeVisibility = roleType == null ? "FALSE"
        : "(k.Scope='ROLE_TYPE' AND k.TargetRoleType=" + sqlLiteral(roleType) + ")";
    return "((k.AD_Client_ID=" + clientId + " AND (k.Scope='COMPANY' OR "
        + roleTypeVisibility + " OR (k.Scope='ROLE' AND k.AD_Role_ID="
        + roleId + ") OR (k.Scope='USER' AND k.AD_User_ID=" + userId
        + "))) OR (k.AD_Client_ID=0 AND k.Scope='TEMPLATE'))";
  }

  private static Entry load(Properties ctx, int id, View view, String transactionName, boolean lock) {
    authorize(ctx);
    if (id <= 0 || view == null) {
      throw new IllegalArgumentException("Conocimiento no válido.");
    }
    String effectiveFilter = view == View.EFFECTIVE ? " AND " + effectiveRow(ctx) : "";
    String sql = "SELECT " + COLUMNS + " FROM adempiere." + TABLE + " k "
        + "WHERE k.AJ_IlwaUserKnowledge_ID=? AND k.IsActive='Y' AND "
        + visibility(ctx, view) + effectiveFilter + (lock ? " FOR UPDATE OF k" : "");
    try (PreparedStatement s = DB.prepareStatement(sql, transactionName)) {
      s.setQueryTimeout(5);
      s.setInt(1, id);
      try (ResultSet r = s.executeQuery()) {
        if (!r.next()) {
          throw new SecurityException("El conocimiento ya no está disponible para esta sesión.");
        }
        return new Entry(r);
      }
    } catch (SQLException e) {
      throw new AdempiereException("No se pudo leer el conocimiento.", e);
    }
  }

  private static String effectiveRow(Properties ctx) {
    int clientId = Env.getAD_Client_ID(ctx);
    int userId = Env.getAD_User_ID(ctx);
    int roleId = Env.getAD_Role_ID(ctx);
    String roleType = IlwaAdministrationCatalog.currentRoleType(ctx);
    String roleTypeVisibility = roleType == null ? "FALSE"
        : "(h.Scope='ROLE_TYPE' AND h.AD_Client_ID=" + clientId
            + " AND h.TargetRoleType=" + sqlLiteral(roleType) + ")";
    return "(k.Scope='USER' OR NOT EXISTS (SELECT 1 FROM adempiere." + TABLE
        + " h WHERE h.IsActive='Y' AND h.Value=k.Value AND ((k.Scope='ROLE' AND "
        + "h.Scope='USER' AND h.AD_Client_ID=" + clientId
        + " AND h.AD_User_ID=" + userId + ") OR (k.Scope='ROLE_TYPE' AND "
        + "((h.Scope='ROLE' AND h.AD_Client_ID=" + clientId + " AND h.AD_Role_ID="
        + roleId + ") OR (h.Scope='USER' AND h.AD_Client_ID=" + clientId + " AND h.AD_User_ID="
        + userId + "))) OR (k.Scope='COMPANY' AND ("
        + roleTypeVisibility + " OR (h.Scope='ROLE' AND h.AD_Client_ID="
        + clientId + " AND h.AD_Role_ID=" + roleId + ") OR (h.Scope='USER' AND "
        + "h.AD_Client_ID=" + clientId + " AND h.AD_User_ID=" + userId + "))) OR "
        + "(k.Scope='TEMPLATE' AND ((h.Scope='COMPANY' AND h.AD_Client_ID=" + clientId + ") OR "
        + roleTypeVisibility + " OR (h.Scope='ROLE' AND h.AD_Client_ID=" + clientId
        + " AND h.AD_Role_ID=" + roleId + ") OR (h.Scope='USER' AND h.AD_Client_ID="
        + clientId + " AND h.AD_User_ID=" + userId + "))))))";
  }

  private static View writeView(Properties ctx) {
    return Env.getAD_Client_ID(ctx) == 0 ? View.SYSTEM_REVIEW : isCompanyAdministrator(ctx)
        ? View.COMPANY_REVIEW : View.EFFECTIVE;
  }

  private static void requireEdit(Properties ctx, Entry row) {
    if ("USER".equals(row.scope)) {
      if (row.clientId != Env.getAD_Client_ID(ctx) || row.userId != Env.getAD_User_ID(ctx)) {
        throw new SecurityException("Copia el conocimiento para la compañía antes de modificarlo.");
      }
    } else if (Scope.ECOSYSTEM.name().equals(row.scope)) {
      requireSystemAdministrator(ctx);
    } else {
      requireCompanyAdministrator(ctx);
      if (row.clientId != Env.getAD_Client_ID(ctx)) {
        throw new SecurityException("El conocimiento pertenece a otra compañía.");
      }
    }
  }

  private static Entry insert(
      Properties ctx,
      int clientId,
      int ownerId,
      String scope,
      String roleType,
      String targetRoleType,
      int targetRoleId,
      String key,
      String name,
      String type,
      String content,
      Entry source,
      String transactionName) {
    String title = clean(name, 255, false);
    String body = clean(content, 16000, false);
    String noteType = kind(type);
    try (PreparedStatement lock =
        DB.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))", transactionName)) {
      lock.setQueryTimeout(5);
      lock.setString(
          1,
          "ILWA_NOTE:" + clientId + ":" + scope + ":" + ownerId + ":" + targetRoleType
              + ":" + targetRoleId + ":" + key);
      lock.execute();
    } catch (SQLException failure) {
      throw new AdempiereException("No se pudo coordinar el guardado.", failure);
    }
    if (DB.getSQLValueEx(transactionName,
        "SELECT COUNT(*) FROM adempiere." + TABLE
            + " WHERE AD_Client_ID=? AND Scope=? AND AD_User_ID=? "
            + "AND TargetRoleType IS NOT DISTINCT FROM ? AND AD_Role_ID IS NOT DISTINCT FROM ? "
            + "AND Value=? AND IsActive='Y'",
        clientId, scope, ownerId, targetRoleType,
        targetRoleId == 0 ? null : targetRoleId, key) > 0) {
      throw new IllegalArgumentException(
          "Ya existe un conocimiento con esa clave en el alcance elegido. Ábrelo para revisarlo y editarlo.");
    }
    int id = DB.getNextID(clientId, TABLE, transactionName);
    int actorId = Env.getAD_User_ID(ctx);
    DB.executeUpdateEx(
        "INSERT INTO adempiere." + TABLE + " (AJ_IlwaUserKnowledge_ID,AD_Client_ID,AD_Org_ID,"
            + "AD_User_ID,CreatedBy,UpdatedBy,Value,Name,KnowledgeType,Content,Scope,RoleType,"
            + "TargetRoleType,AD_Role_ID,Revision,SourceKnowledge_ID,SourceRevision,PromotedBy,PromotedAt) "
            + "VALUES(?,?,0,?,?,?,?,?,?,?,?,?,?,?,1,?,?,?,CASE WHEN ?='USER' THEN NULL ELSE now() END)",
        new Object[] {id, clientId, ownerId, actorId, actorId, key, title, noteType, body, scope,
            roleType, targetRoleType, targetRoleId == 0 ? null : targetRoleId,
            source == null ? null : source.id,
            source == null ? null : source.revision,
            "USER".equals(scope) ? null : actorId,
            scope},
        transactionName);
    audit(ctx, id, clientId, source == null ? "CREATE"
        : "TEMPLATE".equals(scope) ? "COPY_TEMPLATE" : "PROMOTE", 1,
        source == null ? null : source.id, transactionName);
    return load(
        ctx,
        id,
        Env.getAD_Client_ID(ctx) == 0 ? View.SYSTEM_REVIEW
            : "USER".equals(scope) && ownerId == Env.getAD_User_ID(ctx)
                ? View.PERSONAL : View.COMPANY_REVIEW,
        transactionName);
  }

  private static void audit(
      Properties ctx,
      int knowledgeId,
      int ownerClientId,
      String action,
      int revision,
      Integer source,
      String transactionName) {
    int id = DB.getNextID(ownerClientId, "AJ_IlwaKnowledgeAudit", transactionName);
    int userId = Env.getAD_User_ID(ctx);
    DB.executeUpdateEx(
        "INSERT INTO adempiere.AJ_IlwaKnowledgeAudit (AJ_IlwaKnowledgeAudit_ID,AD_Client_ID,"
            + "AD_Org_ID,CreatedBy,UpdatedBy,AJ_IlwaUserKnowledge_ID,Action,Revision,"
            + "SourceKnowledge_ID,ActorClient_ID) VALUES(?,?,0,?,?,?,?,?,?,?)",
        new Object[] {id, ownerClientId, userId, userId, knowledgeId, action, revision, source,
            Env.getAD_Client_ID(ctx)},
        transactionName);
  }

  private static void checkRevision(Entry row, int expected) {
    if (row.revision != expected) {
      throw stale();
    }
  }

  private static IllegalArgumentException stale() {
    return new IllegalArgumentException("El conocimiento cambió. Vuelve a abrirlo antes de guardar.");
  }

  private static String kind(String value) {
    if (!"NOTE".equals(value) && !"PREFERENCE".equals(value)) {
      throw new IllegalArgumentException("Tipo de conocimiento no válido.");
    }
    return value;
  }

  private static String physicalScope(String scope) {
    String normalized = scope.trim().toUpperCase(Locale.ROOT);
    if (Scope.ECOSYSTEM.name().equals(normalized)) {
      return "TEMPLATE";
    }
    try {
      return Scope.valueOf(normalized).name();
    } catch (IllegalArgumentException invalidScope) {
      throw new IllegalArgumentException("Alcance de conocimiento no válido.");
    }
  }

  private static String optionalRoleType(Properties ctx, String roleType) {
    return roleType == null || roleType.trim().isEmpty()
        ? null : IlwaAdministrationCatalog.requireRoleType(ctx, roleType);
  }

  private static ScopeTarget validateTarget(Properties ctx, ScopeTarget target) {
    if (target == null) {
      throw new IllegalArgumentException("Selecciona un alcance.");
    }
    if (target.scope == Scope.ECOSYSTEM) {
      requireSystemAdministrator(ctx);
      return new ScopeTarget(Scope.ECOSYSTEM, 0, null, 0, 0);
    }
    int clientId = IlwaAdministrationCatalog.administrationClient(ctx, target.clientId);
    if (target.scope == Scope.COMPANY) {
      return new ScopeTarget(Scope.COMPANY, clientId, null, 0, 0);
    }
    if (target.scope == Scope.ROLE_TYPE) {
      return new ScopeTarget(Scope.ROLE_TYPE, clientId,
          IlwaAdministrationCatalog.requireRoleType(ctx, target.roleType), 0, 0);
    }
    if (target.scope == Scope.ROLE) {
      if (target.roleId <= 0 || DB.getSQLValueEx(null,
          "SELECT COUNT(*) FROM adempiere.AD_Role WHERE AD_Role_ID=? AND AD_Client_ID=? "
              + "AND IsActive='Y'", target.roleId, clientId) != 1) {
        throw new IllegalArgumentException("Selecciona un rol activo de la compañía.");
      }
      return new ScopeTarget(Scope.ROLE, clientId, null, target.roleId, 0);
    }
    if (target.userId <= 0
        || DB.getSQLValueEx(null,
            "SELECT COUNT(*) FROM adempiere.AD_User u WHERE u.AD_User_ID=? AND u.IsActive='Y' "
                + "AND u.AD_Client_ID IN (0,?) AND EXISTS (SELECT 1 FROM adempiere.AD_User_Roles ur "
                + "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=? "
                + "AND r.IsActive='Y' WHERE ur.AD_User_ID=u.AD_User_ID AND ur.IsActive='Y')",
            target.userId, clientId, clientId) != 1) {
      throw new IllegalArgumentException("Selecciona un usuario activo asignado a la compañía.");
    }
    return new ScopeTarget(Scope.USER, clientId, null, 0, target.userId);
  }

  private static boolean same(String left, String right) {
    return left == null ? right == null : left.equals(right);
  }

  private static String sqlLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  private static String clean(String value, int max, boolean optional) {
    String cleaned = value == null ? "" : value.trim();
    if (cleaned.length() > max || (!optional && cleaned.isEmpty())
        || cleaned.indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException("Revisa el texto: falta contenido o supera el largo permitido.");
    }
    return cleaned;
  }

  private interface Work {
    Entry run(String transactionName) throws Exception;
  }

  private static Entry transaction(Work work) {
    String name = Trx.createTrxName("IlwaKnowledge");
    Trx tx = Trx.get(name, true);
    try {
      Entry row = work.run(name);
      tx.commit(true);
      return row;
    } catch (Exception failure) {
      tx.rollback();
      if (failure instanceof RuntimeException) {
        throw (RuntimeException) failure;
      }
      throw new AdempiereException("No se pudo guardar el conocimiento.", failure);
    } finally {
      tx.close();
    }
  }
}
