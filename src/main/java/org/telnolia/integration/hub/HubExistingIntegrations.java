/*
 * Builds a paged, read-only inventory of a company's integrations by merging four sources: API
 * credentials, Shopify reference-list entries, banks holding a Fintoc link token, and fixed
 * definitions for processes the role may run. Both list and get run under
 * AssistantSecurity.readAuthorized, require a company administrator, and call the per-source
 * readers, which append Entry objects to one shared list. Each SQL reader first checks window,
 * table and column read rights through readable, then wraps its query with HubPolicy.access, and
 * then drops rows whose organization or related record the role cannot reach. Every filter string
 * must be empty, which disables it, or an exact code.
 */
package org.telnolia.integration.hub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Read-only inventory of the integrations already configured for the company.
 * The JDBC queries select only descriptive columns, never stored credentials.
 */
public final class HubExistingIntegrations {
	/**
	 * Page length for list, which returns up to PAGE_SIZE + 1 entries per call.
	 */
	public static final int PAGE_SIZE = 25;
	/**
	 * Immutable inventory row whose key is "auth:", "shopify:" or "bank:" plus a record ID, or
	 * "process:" plus a provider code, and get accepts that same key back.
	 */
	public static final class Entry {
		public final String key, name, provider, category, environment, status, source, table;
		/**
		 * For auth and bank entries this is the ID inside the key; for shopify it is the
		 * AD_Reference_ID while the key holds the AD_Ref_List_ID; process entries use 0.
		 */
		public final int recordId;
    public final List<String> operations;
    private Entry(String key, String name, String provider, String category,
      String environment, String status, String source, String table, int recordId,
      List<String> operations) {
			this.key = key;
			this.name = name;
			this.provider = provider;
			this.category = category;
			this.environment = environment;
			this.status = status;
			this.source = source;
			this.table = table;
      this.recordId = recordId;
      // The operations are copied into an unmodifiable list, so later changes to the caller's list
      // do not reach the entry.
      this.operations = Collections.unmodifiableList(new ArrayList<>(operations));
    }
	}
  /**
   * The offset is a zero-based position in the merged, sorted inventory, and negative values are
   * treated as 0.
   */
  public List<Entry> list(Properties ctx, String search, String provider,
      String category, String environment, String status, int offset) {
    return AssistantSecurity.readAuthorized(ctx, () -> listAuthorized(ctx, search,
        provider, category, environment, status, offset));
  }

  private List<Entry> listAuthorized(Properties ctx, String search, String provider,
      String category, String environment, String status, int offset) {
    HubPolicy.require(ctx, false);
    // A non-administrator gets an empty list here, while get throws for the same case.
    if (!HubPolicy.administrator(ctx)) return Collections.emptyList();
    MRole role = HubPolicy.require(ctx, false);
    List<Entry> entries = new ArrayList<>();
    // addExact throws ArithmeticException instead of wrapping into a negative LIMIT, for example
    // when offset is Integer.MAX_VALUE.
    int limit = Math.addExact(Math.max(0, offset), PAGE_SIZE + 1);
    // Any entry that lands before position limit in the merged order must also be among its own
    // source's first limit rows, so each source fetches no more than that. For offset 50, limit is
    // 76, each source returns at most 76 rows, and the page holds positions 50 to 75. Passing id 0
    // disables the ID predicate.
    configurations(ctx, role, entries, search, provider, category, environment,
        status, limit, 0);
    shopify(ctx, role, entries, search, provider, category, environment, status,
        limit, 0);
    banks(ctx, role, entries, search, provider, category, environment, status,
        limit, 0);
    // Process definitions are built in memory from a short fixed set, so they take no limit.
    processes(ctx, role, entries, search, provider, category, environment,
        status);
    // The key breaks ties between equal names, which keeps the order, and therefore page
    // boundaries, the same across calls.
    entries.sort(Comparator.comparing((Entry entry) -> entry.name.toLowerCase(Locale.ROOT))
        .thenComparing(entry -> entry.key));
    // An offset past the end yields start equal to the size, so the result is an empty list rather
    // than an exception.
    int start = Math.min(Math.max(0, offset), entries.size());
    // The sublist is copied so that the caller does not hold a view backed by the working list.
    return new ArrayList<>(entries.subList(start, Math.min(start + PAGE_SIZE + 1,
        entries.size())));
  }

  public Entry get(Properties ctx, String key) {
    return AssistantSecurity.readAuthorized(ctx, () -> getAuthorized(ctx, key));
  }

  /** Reads one selected source by its key. */
  private Entry getAuthorized(Properties ctx, String key) {
    HubPolicy.require(ctx, false);
    // Non-administrators are refused with an exception here, unlike list, which answers with an
    // empty list.
    if (!HubPolicy.administrator(ctx))
      throw new SecurityException("El inventario existente requiere administración de empresa.");
    // The pattern accepts only a positive decimal ID of up to ten digits, with no sign and no
    // leading zero, after one of the three source prefixes.
    if (key == null || (!key.startsWith("process:")
        && !key.matches("(auth|shopify|bank):[1-9][0-9]{0,9}")))
      throw new IllegalArgumentException("Identificador de integración inválido.");
    MRole role = HubPolicy.require(ctx, false);
    List<Entry> entries = new ArrayList<>();
    if (key.startsWith("process:"))
      processes(ctx, role, entries, "", "", "", "", "");
    else {
      int split = key.indexOf(':');
      int id;
      try {
        // A ten-digit ID such as "bank:9999999999" passes the pattern but overflows int, so
        // parseInt throws and the key is reported as invalid.
        id = Integer.parseInt(key.substring(split + 1));
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("Identificador de integración inválido.");
      }
      if (id <= 0) throw new IllegalArgumentException("Identificador de integración inválido.");
      switch (key.substring(0, split)) {
        case "auth":
          // The ID predicate narrows the query to that one record, so a limit of 1 is enough.
          configurations(ctx, role, entries, "", "", "", "", "", 1, id);
          break;
        case "shopify":
          shopify(ctx, role, entries, "", "", "", "", "", 1, id);
          break;
        case "bank":
          banks(ctx, role, entries, "", "", "", "", "", 1, id);
          break;
        default:
          throw new IllegalArgumentException("Origen de integración inválido.");
      }
    }
    // The readers may still drop the row for organization or record access, so the key is matched
    // against what actually came back.
    for (Entry entry : entries)
      if (entry.key.equals(key)) return entry;
    // A record that does not exist and one the role cannot see both end here with the same
    // message.
    throw new SecurityException("La integración no está disponible para tu rol.");
  }
	/**
	 * Resolves the window of a table. A table without its own window falls back
	 * to the lowest window among its active tabs.
	 */
	public static int window(String table) {
		// Falls back to the lowest window among the table's active tabs when the table itself has
		// no window.
		return DB.getSQLValueEx(null,
				"SELECT COALESCE(t.AD_Window_ID,(SELECT min(b.AD_Window_ID) FROM adempiere.AD_Tab b "
						+ "WHERE b.AD_Table_ID=t.AD_Table_ID AND b.IsActive='Y')) "
						+ "FROM adempiere.AD_Table t WHERE t.TableName=? AND t.IsActive='Y'",
            table);
  }
  /**
   * Any SecurityException from the window, table or column checks turns into false, so callers
   * silently skip that source instead of failing the whole inventory.
   */
  private static boolean readable(Properties ctx, String table, String... columns) {
    try {
      AssistantSecurity.requireWindowRead(ctx, window(table));
      AssistantSecurity.requireTableRead(ctx, HubPolicy.table(table));
      HubPolicy.columns(ctx, table, false, columns);
      return true;
    } catch (SecurityException denied) {
      return false;
    }
  }

  /**
   * Reads every credential except the generic Hub entry. Provider labels are
   * resolved inside SQL, credentials and
   * provider configuration payloads are never selected.
   */
  private static void configurations(Properties ctx, MRole role, List<Entry> target,
      String search, String provider, String category, String environment, String status,
      int limit, int id) {
    // The credential columns listed here are the only ones the query reads from
    // AJ_APIAuthentication.
    if (!readable(ctx, "AJ_APIAuthentication", "AJ_APIProvider_ID", "Environment",
        "IsActive", "IsHubCredential", "AD_Client_ID", "AD_Org_ID")) return;
    try {
      // The provider's columns are checked separately, and denial drops every credential because
      // the labels and codes come from the provider.
      HubPolicy.columns(ctx, "AJ_APIProvider", false, "Name", "Value", "IsActive");
    } catch (SecurityException denied) {
      return;
    }
    // The WHEN clauses are tested in order, so a Value containing both SHOPIFY and FINTOC yields
    // SHOPIFY; "fintoc_prod" yields code FINTOC and, through kind, category FINANCE. Both
    // expressions are repeated in WHERE so that the provider and category filters compare against
    // these computed values.
    String code = "CASE WHEN upper(p.Value) LIKE '%SHOPIFY%' THEN 'SHOPIFY' WHEN upper(p.Value) LIKE '%FINTOC%' THEN 'FINTOC' WHEN upper(p.Value) LIKE '%GDEXPRESS%' THEN 'GDEXPRESS' ELSE 'EXISTING' END";
    String kind = "CASE WHEN upper(p.Value) LIKE '%SHOPIFY%' THEN 'ECOMMERCE' WHEN upper(p.Value) LIKE '%FINTOC%' THEN 'FINANCE' WHEN upper(p.Value) LIKE '%GDEXPRESS%' THEN 'DTE' ELSE 'SERVICES' END";
    // Each optional filter has the form ?='' OR condition, and both placeholders get the same
    // value, so an empty value makes the condition true. The join accepts only providers with
    // AD_Client_ID 0, and IsHubCredential='N' leaves out the hub's own credential.
    String sql = "SELECT AJ_APIAuthentication.AJ_APIAuthentication_ID,AJ_APIAuthentication.AD_Org_ID,AJ_APIAuthentication.Environment,"
        + "AJ_APIAuthentication.IsActive,p.Name,p.AJ_APIProvider_ID,"
        + code + " AS code," + kind + " AS category "
        + "FROM adempiere.AJ_APIAuthentication AJ_APIAuthentication "
        + "INNER JOIN adempiere.AJ_APIProvider p ON (p.AJ_APIProvider_ID=AJ_APIAuthentication.AJ_APIProvider_ID AND p.AD_Client_ID=0) "
        + "WHERE AJ_APIAuthentication.AD_Client_ID=? AND AJ_APIAuthentication.IsHubCredential='N' "
        + "AND (?='' OR (p.Name || ' · credencial #' || AJ_APIAuthentication.AJ_APIAuthentication_ID::text) ILIKE ?) "
        + "AND (?='' OR " + code + "=?) AND (?='' OR " + kind + "=?) "
        + "AND (?='' OR AJ_APIAuthentication.Environment=?) "
        + "AND (?='' OR CASE WHEN AJ_APIAuthentication.IsActive='Y' THEN 'EXISTING' ELSE 'INACTIVE' END=?)";
    // An id of 0 makes this predicate true for every row.
    sql += " AND (?=0 OR AJ_APIAuthentication.AJ_APIAuthentication_ID=?)";
    // The access clause is applied before ORDER BY and LIMIT are appended, and limit is an int, so
    // only digits are concatenated.
    sql = HubPolicy.access(role, sql, "AJ_APIAuthentication") + " ORDER BY "
        + "lower(p.Name || ' · credencial #' || AJ_APIAuthentication.AJ_APIAuthentication_ID::text) COLLATE \"C\",AJ_APIAuthentication.AJ_APIAuthentication_ID::text COLLATE \"C\" LIMIT " + limit;
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      // filters binds the thirteen placeholders in the order they appear in the query above.
      filters(p, ctx, search, provider, category, environment, status, id);
      int providerTable = HubPolicy.table("AJ_APIProvider");
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) {
          // These checks run after LIMIT, so a source can return fewer than limit entries even
          // when more rows exist.
          if (role.isOrgAccess(r.getInt(2), false)
              && role.isRecordAccess(providerTable, r.getInt(6), true)) {
          int record = r.getInt(1); String name = r.getString(5);
          // The name repeats the SQL search expression, so a search matches exactly the label the
          // user sees.
          target.add(new Entry("auth:" + record, name + " · credencial #" + record,
              r.getString(7), r.getString(8),
              r.getString(3), "Y".equals(r.getString(4)) ? "EXISTING" : "INACTIVE",
              "AJ_APIAuthentication: configuración existente por empresa/proveedor/ambiente.",
              "AJ_APIAuthentication", record, List.of()));
          }
        }
      }
    } catch (SQLException e) { throw failure(e); }
  }

  /** Reads tenant-owned Shopify configurations without exposing their token or secret. */
  private static void shopify(Properties ctx, MRole role, List<Entry> target,
      String search, String provider, String category, String environment, String status,
      int limit, int id) {
    // Shopify entries always carry provider SHOPIFY, category ECOMMERCE, no environment and status
    // EXISTING or INACTIVE, so a filter that cannot match skips the query entirely.
    if (!accepts(provider, "SHOPIFY") || !accepts(category, "ECOMMERCE")
        || !environment.isEmpty()
        || !(status.isEmpty() || status.equals("EXISTING") || status.equals("INACTIVE")))
      return;
    if (!readable(ctx, "AD_Ref_List", "Name", "AD_Reference_ID", "AD_Client_ID", "AD_Org_ID", "IsActive")) return;
    if (!readable(ctx, "AD_Reference", "Name")) return;
    String sql = "SELECT AD_Ref_List.AD_Ref_List_ID,AD_Ref_List.Name,AD_Ref_List.AD_Org_ID,AD_Ref_List.IsActive,AD_Ref_List.AD_Reference_ID "
        + "FROM adempiere.AD_Ref_List AD_Ref_List "
        + "INNER JOIN adempiere.AD_Reference r ON (r.AD_Reference_ID=AD_Ref_List.AD_Reference_ID) "
        + "WHERE AD_Ref_List.AD_Client_ID=? AND r.AD_Client_ID IN (0,AD_Ref_List.AD_Client_ID) "
        + "AND r.Name IN ('AJ_Shopify_Config','AJ_Shopify_Config new') "
        + "AND (?='' OR ('Shopify · ' || AD_Ref_List.Name) ILIKE ?) "
        + "AND (?='' OR CASE WHEN AD_Ref_List.IsActive='Y' THEN 'EXISTING' ELSE 'INACTIVE' END=?)";
    sql += " AND (?=0 OR AD_Ref_List.AD_Ref_List_ID=?)";
    sql = HubPolicy.access(role, sql, "AD_Ref_List") + " ORDER BY "
        + "lower(AD_Ref_List.Name) COLLATE \"C\",AD_Ref_List.AD_Ref_List_ID::text COLLATE \"C\" LIMIT " + limit;
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      // Seven placeholders are bound in query order: client, search twice, status twice and id
      // twice.
      p.setInt(1, Env.getAD_Client_ID(ctx));
      p.setString(2, search); p.setString(3, "%" + search + "%");
      p.setString(4, status); p.setString(5, status);
      p.setInt(6, id); p.setInt(7, id);
      int referenceTable = HubPolicy.table("AD_Reference");
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) {
          // Record access is checked on the parent reference, not on the list entry itself.
          if (role.isOrgAccess(r.getInt(3), false)
              && role.isRecordAccess(referenceTable, r.getInt(5), true)) {
          int record = r.getInt(1);
          // The key uses the list entry's ID, while the table and recordId point to the parent
          // reference.
          target.add(new Entry("shopify:" + record, "Shopify · " + r.getString(2), "SHOPIFY",
            "ECOMMERCE", "", "Y".equals(r.getString(4)) ? "EXISTING" : "INACTIVE",
            "Referencia Shopify de la empresa. Las referencias guardadas en System requieren revisión separada de su titularidad.",
            "AD_Reference", r.getInt(5), List.of()));
          }
        }
      }
    } catch (SQLException e) { throw failure(e); }
  }

  /** Reads bank-scoped Fintoc link credentials without returning their token. */
  private static void banks(Properties ctx, MRole role, List<Entry> target,
      String search, String provider, String category, String environment, String status,
      int limit, int id) {
    // Bank entries have fixed provider, category and empty environment, so filters that cannot
    // match return nothing without querying.
    if (!accepts(provider, "FINTOC") || !accepts(category, "FINANCE") || !environment.isEmpty()
        || !(status.isEmpty() || status.equals("EXISTING") || status.equals("INACTIVE")))
      return;
    // The token column must be readable because the WHERE clause tests it, even though it is never
    // selected.
    if (!readable(ctx, "C_Bank", "Name", "AJ_FintocToken", "AD_Client_ID", "AD_Org_ID", "IsActive")) return;
    // In LIKE the underscore matches any single character, so the pattern keeps tokens that start
    // with "link" followed by at least one character.
    String sql = "SELECT C_Bank.C_Bank_ID,C_Bank.Name,C_Bank.AD_Org_ID,C_Bank.IsActive "
        + "FROM adempiere.C_Bank C_Bank WHERE C_Bank.AD_Client_ID=? "
        + "AND C_Bank.AJ_FintocToken LIKE 'link_%' "
        + "AND (?='' OR ('Fintoc · ' || C_Bank.Name) ILIKE ?) "
        + "AND (?='' OR CASE WHEN C_Bank.IsActive='Y' THEN 'EXISTING' ELSE 'INACTIVE' END=?)";
    sql += " AND (?=0 OR C_Bank.C_Bank_ID=?)";
    sql = HubPolicy.access(role, sql, "C_Bank") + " ORDER BY "
        + "lower(C_Bank.Name) COLLATE \"C\",C_Bank.C_Bank_ID::text COLLATE \"C\" LIMIT " + limit;
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      p.setString(2, search); p.setString(3, "%" + search + "%");
      p.setString(4, status); p.setString(5, status);
      p.setInt(6, id); p.setInt(7, id);
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) {
          // Only organization access is checked here, since no related record is involved.
          if (role.isOrgAccess(r.getInt(3), false)) {
          int record = r.getInt(1);
          target.add(new Entry("bank:" + record, "Fintoc · " + r.getString(2), "FINTOC",
              "FINANCE", "", "Y".equals(r.getString(4)) ? "EXISTING" : "INACTIVE",
              "C_Bank.AJ_FintocToken; clave de aplicación resuelta por el proceso actual.",
              "C_Bank", record, List.of("GET /v1/links/{link}", "GET /v1/accounts/",
                  "GET /v1/accounts/{account}/movements")));
          }
        }
      }
    } catch (SQLException e) { throw failure(e); }
  }
  /** Remaining integrations that are currently configured by process code. */
  private static void processes(Properties ctx, MRole role, List<Entry> target,
      String search, String provider, String category, String environment, String status) {
    // Process definitions always have an empty environment and status AVAILABLE, so any other
    // environment or status filter excludes them all.
    if (!environment.isEmpty() || !accepts(status, "AVAILABLE")) return;
    // AD_Client_ID IN (0,?) includes processes defined at system level as well as the company's
    // own.
    String sql = "SELECT AD_Process_ID,Classname FROM adempiere.AD_Process WHERE IsActive='Y' "
        + "AND AD_Client_ID IN (0,?) AND (Classname IN "
        + "('org.telnolia.process.commercial.ImportShopifyOrdersPOS',"
        + "'org.telnolia.process.commercial.NewImportShopifyOrdersPOS',"
        + "'org.telnolia.process.EKProcessImportFintocTransaction',"
        + "'org.telnolia.process.EKProcessCentralBankIndicators',"
        + "'org.telnolia.process.EKProcessExportFELDTE',"
        + "'org.telnolia.process.EKProcessBulkWebhookByUrls') OR Classname LIKE 'org.telnolia.process.%GDExpress%') "
        + "ORDER BY AD_Process_ID";
    Set<String> visible = new HashSet<>();
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) {
          // A non-null result from getProcessAccess means the role may run the process; only those
          // class names are kept.
          if (role.getProcessAccess(r.getInt(1)) != null) visible.add(r.getString(2));
        }
      }
    } catch (SQLException e) { throw failure(e); }
    // endsWith matches both the old and the new Shopify import classes, and the entry is added
    // once even when both are visible.
    if (visible.stream().anyMatch(c -> c.endsWith("ImportShopifyOrdersPOS")))
      definition(target, search, provider, category, "SHOPIFY", "Shopify", "ECOMMERCE",
          "AD_Ref_List: AJ_Shopify_Config / AJ_Shopify_Config new. La versión nueva usa client_credentials y GraphQL; la anterior conserva su autenticación actual.",
          List.of("Importación de pedidos POS (procesos existentes)"));
    if (visible.contains("org.telnolia.process.EKProcessImportFintocTransaction"))
      definition(target, search, provider, category, "FINTOC", "Fintoc", "FINANCE",
          "C_Bank.AJ_FintocToken y clave de aplicación en el proceso. Se requiere acordar su traslado a credenciales cifradas por empresa.",
          List.of("GET /v1/links/{link}", "GET /v1/accounts/", "GET /v1/accounts/{account}/movements"));
    if (visible.stream().anyMatch(c -> c.contains("GDExpress")))
      definition(target, search, provider, category, "GDEXPRESS", "GDExpress", "DTE",
          "AD_SysConfig: DTEBoxServer / DTEBoxPass; AD_Org: AJ_DTEBoxEnvironment. Mantiene emisión y descarga de documentos existentes.",
          List.of("Emisión de DTE", "Descarga de PDF y XML", "Recepción de documentos de proveedor"));
    // One process feeds two entries, a primary and a backup currency-rate provider, with distinct
    // keys.
    if (visible.contains("org.telnolia.process.EKProcessCentralBankIndicators")) {
      definition(target, search, provider, category, "MINDICADOR", "Conversión de moneda · mindicador.cl",
          "FINANCE", "Proveedor principal de EKProcessCentralBankIndicators; URL pública definida en código.",
          List.of("GET https://mindicador.cl/api/{indicador}/{fecha}"));
      definition(target, search, provider, category, "FINDIC", "Conversión de moneda · findic.cl",
          "FINANCE", "Proveedor de respaldo del mismo proceso; conserva la selección de fecha y moneda existentes.",
          List.of("GET https://findic.cl/api/{indicador}/{fecha}"));
    }
    if (visible.contains("org.telnolia.process.EKProcessExportFELDTE"))
      definition(target, search, provider, category, "FEL", "FEL · documentos electrónicos", "DTE",
          "Integración SOAP de EKProcessExportFELDTE; parámetros y comportamiento conservados.",
          List.of("Servicio DTElectronico (proceso existente)"));
    if (visible.contains("org.telnolia.process.EKProcessBulkWebhookByUrls"))
      definition(target, search, provider, category, "WEBHOOK", "Webhooks externos", "PRIVATE",
          "Destinos suministrados al proceso EKProcessBulkWebhookByUrls; el hub no los ejecuta.",
          List.of("Envío del proceso existente"));
  }

  /**
   * Unlike the SQL readers, search here is a case-insensitive substring test over the name and the
   * source text together, so "graphql" finds the Shopify definition through its source.
   */
  private static void definition(List<Entry> target, String search, String provider,
      String category, String code, String name, String kind, String source,
      List<String> operations) {
    if (accepts(provider, code) && accepts(category, kind)
        && (search.isEmpty() || (name + " " + source).toLowerCase(Locale.ROOT)
            .contains(search.toLowerCase(Locale.ROOT))))
      target.add(new Entry("process:" + code, name, code, kind, "", "AVAILABLE",
          source, "", 0, operations));
  }

  /**
   * An empty filter accepts every value; a null filter throws NullPointerException, so callers
   * must pass empty strings.
   */
  private static boolean accepts(String filter, String value) {
    return filter.isEmpty() || filter.equals(value);
  }

  /**
   * Each of provider, category, environment and status is bound twice, once for the emptiness test
   * and once for the comparison, giving thirteen parameters in total.
   */
  private static void filters(PreparedStatement p, Properties ctx, String search,
      String provider, String category, String environment, String status, int id) throws SQLException {
    int i = 1; p.setInt(i++, Env.getAD_Client_ID(ctx));
    p.setString(i++, search); p.setString(i++, "%" + search + "%");
    for (String v : new String[] {provider, category, environment, status}) {
      p.setString(i++, v); p.setString(i++, v);
    }
    p.setInt(i++, id); p.setInt(i, id);
  }

  /**
   * The SQLException is kept as the cause, so the callers' readers all surface database errors as
   * one unchecked exception.
   */
  private static IllegalStateException failure(SQLException cause) {
    return new IllegalStateException("No se pudo cargar el inventario de integraciones existentes.", cause);
  }
}
