/*
 * Validates a store connection's JSON settings profile, loads role-filtered choices for its
 * record-ID fields, and runs Shopify order imports through the POS importer process; it also tests
 * connections and registers the ORDERS_CREATE webhook over the Admin GraphQL API. The FIELDS table
 * drives profile validation, selector queries and importer parameters alike. Before any run,
 * execution authorizes the caller, revalidates the profile and checks table and column rights; run
 * then claims the connection's RunLease in its own committed transaction, starts the importer, and
 * clears the lease and audits the outcome in another. Every outbound POST goes through the static
 * sender Transport, with tokens from token, cached per Session.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLSession;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.process.commercial.NewImportShopifyOrdersPOS;
import org.compiere.model.MPInstance;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/** Shopify Admin GraphQL validation, order import execution and webhook registration. */
public final class HubShopify {
  /** POS importer process class used for Shopify orders. */
  public static final String PROCESS = "org.telnolia.process.commercial.NewImportShopifyOrdersPOS";

  /** Default Admin GraphQL API version. */
  public static final String VERSION = "2026-07";

  /**
   * Maps each profile key that holds a record ID to {label, table name, key column}. LinkedHashMap
   * keeps the order of the puts below, so fields(), profileChoices and the importer parameters in
   * run all list keys in that order. The map is only written in the static block.
   */
  private static final Map<String, String[]> FIELDS = new LinkedHashMap<>();

  static {
    FIELDS.put("C_DocTypeTarget_ID", new String[] {"Documento de venta","C_DocType","C_DocType_ID"});
    FIELDS.put("M_PriceList_ID", new String[] {"Lista de precios de venta","M_PriceList","M_PriceList_ID"});
    FIELDS.put("M_Warehouse_ID", new String[] {"Bodega de la tienda","M_Warehouse","M_Warehouse_ID"});
    // SalesRep_ID and BP_SalesRep_ID both point at AD_User, but only SalesRep_ID gets the
    // C_BPartner_ID>0 filter in choicesAuthorized and the partner read check in validateProfile.
    FIELDS.put("SalesRep_ID", new String[] {"Vendedor con socio asociado","AD_User","AD_User_ID"});
    FIELDS.put("C_Country_ID", new String[] {"País predeterminado","C_Country","C_Country_ID"});
    FIELDS.put("C_Region_ID", new String[] {"Región predeterminada","C_Region","C_Region_ID"});
    FIELDS.put("C_City_ID", new String[] {"Ciudad predeterminada","C_City","C_City_ID"});
    FIELDS.put("C_BP_Segment_ID", new String[] {"Segmento de clientes","C_BP_Segment","C_BP_Segment_ID"});
    FIELDS.put("C_BP_SalesGroup_ID", new String[] {"Grupo de ventas","C_BP_SalesGroup","C_BP_SalesGroup_ID"});
    FIELDS.put("BP_SalesRep_ID", new String[] {"Vendedor de clientes","AD_User","AD_User_ID"});
    // The two keys ending in Product_ID are kept out of the importer parameters that run builds.
    FIELDS.put("ShippingProduct_ID", new String[] {"Producto de flete","M_Product","M_Product_ID"});
    FIELDS.put("DiscountProduct_ID", new String[] {"Producto de descuento","M_Product","M_Product_ID"});
  }

  private HubShopify() {
  }

  /** Returns Shopify import parameter labels. */
  public static Map<String, String> fields() {
    // Builds a fresh map holding only the label (index 0) of each entry, so callers cannot reach
    // or change the FIELDS arrays.
    var result = new LinkedHashMap<String, String>();
    FIELDS.forEach((k, v) -> result.put(k, v[0]));
    return result;
  }

  /** Validates the fixed POS-import parameter profile. */
  public static JSONObject profile(String value) {
    try {
      // A null value or one over 8000 characters is refused before parsing; the exception is
      // caught below and replaced by the single generic message.
      if (value == null || value.length() > 8000) throw new IllegalArgumentException();
      var p = new JSONObject(value);
      for (var key : p.keySet()) {
        if (FIELDS.containsKey(key)) {
          var n = p.get(key);
          // Record-ID keys must be JSON numbers with no fraction and must not be negative; 0 is
          // allowed and is treated as unset by later code. A value of 12.5 fails because getDouble
          // gives 12.5 while getInt gives 12.
          if (!(n instanceof Number) || p.getDouble(key) != p.getInt(key) || p.getInt(key) < 0)
            throw new IllegalArgumentException();
        }
        else if ("ApiVersion".equals(key)) {
          // Only quarterly versions from 2025 to 2029 pass, e.g. "2026-07" is accepted and
          // "2026-05" is not; a non-string value makes getString throw, which is caught below.
          if (!p.getString(key).matches("202[5-9]-(01|04|07|10)")) throw new IllegalArgumentException();
        }
        else if ("IsComplete".equals(key) || "AutoComplete".equals(key)
            || "AutoAddToPriceList".equals(key) || "AutoImport".equals(key)) {
          // The flags must be real JSON booleans; a string such as "true" is rejected.
          if (!(p.get(key) instanceof Boolean)) throw new IllegalArgumentException();
        }
        else if (Set.of("AutomationUserID", "AutomationRoleID").contains(key)) {
          // Unlike the FIELDS keys, the automation user and role IDs must be positive, so 0 is
          // rejected here.
          if (!(p.get(key) instanceof Number) || p.getDouble(key) != p.getInt(key) || p.getInt(key) <= 0)
            throw new IllegalArgumentException();
        }
        else if ("WebhookKey".equals(key)) {
          // Only the length of 36 and the set of lowercase hex digits and hyphens are checked, not
          // where the hyphens sit.
          if (!p.getString(key).matches("[a-f0-9-]{36}")) throw new IllegalArgumentException();
        } else if ("WebhookBaseUrl".equals(key)) {
          // Only the type and a 500-character cap are checked here.
          if (!(p.get(key) instanceof String) || p.getString(key).length() > 500) throw new IllegalArgumentException();
        }
        // Stock settings (a STOCK connection's own keys, or an orders connection's StockProfile)
        // are checked by HubShopifyStock.validateSettings.
        else if (Set.of("IntegrationType", "StockProfile", "LocationId", "QuantityName", "SelectedSkus",
            "Mappings").contains(key)) {
          // These keys are accepted without any check in this method.
          continue;
        }
        else throw new IllegalArgumentException();
      }
      // The parsed object itself is returned; validateProfile writes its toString back to the row,
      // which normalizes the stored JSON.
      return p;
    } catch (RuntimeException e) {
      // Any runtime failure, including a JSONException from parsing or from a getter meeting the
      // wrong type, becomes one IllegalArgumentException with a fixed message and no cause.
      throw new IllegalArgumentException("Revisa los parámetros fijos de Shopify.");
    }
  }

  /** Loads only bounded, authorized selector choices. */
  public static Map<Integer,String> choices(Properties ctx, String key, String search, int selected) {
    // Search mode: initial is false, so rows matching the search text are loaded as well as the
    // selected ID.
    return AssistantSecurity.readAuthorized(ctx, () -> choicesAuthorized(ctx, key, search, selected, false));
  }

  /** Authorizes once and loads every profile selector from one role policy. */
  public static Map<String,Map<Integer,String>> profileChoices(Properties ctx, String settings) {
    // The settings are parsed before authorization, so an invalid profile fails before any role
    // check or query.
    var p = profile(settings);
    return AssistantSecurity.readAuthorized(ctx, () -> {
      var result = new LinkedHashMap<String,Map<Integer,String>>();
      for (var key : FIELDS.keySet())
        result.put(key, choicesAuthorized(ctx, key, "", p.optInt(key), true));
      return result;
    });
  }

  private static Map<Integer,String> choicesAuthorized(Properties ctx, String key, String search,
                                                       int selected,
                                                       boolean initial) {
    // Administrator, field, role, table read (window read for cities) and column read checks all
    // run before any query is built.
    HubPolicy.requireAdministrator(ctx);
    var field = FIELDS.get(key);
    if (field == null) throw new IllegalArgumentException("Campo no disponible.");
    var role = HubPolicy.require(ctx, false);
    var table = HubPolicy.table(field[1]);
    if ("C_City_ID".equals(key))
      AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_City"));
    else AssistantSecurity.requireTableRead(ctx, table);
    HubPolicy.columns(ctx, field[1], false, field[2], "Name", "AD_Client_ID", "AD_Org_ID", "IsActive");
    // Country, region and city rows can also belong to client 0, so those keys match AD_Client_ID
    // 0 as well as the current client.
    var publicGeo = key.startsWith("C_Country") || key.startsWith("C_Region") || key.startsWith("C_City");
    // Initial mode with no saved selection returns an empty map without querying.
    if (initial && selected <= 0) return new LinkedHashMap<>();
    // Table and column names come only from FIELDS, since key was checked above. Parameters are
    // bound in order: 1 client, 2 name pattern, 3 selected ID, and 4 the selected ID again in
    // initial mode. The OR on the key column lets the selected row match even when its name does
    // not fit the search.
    var sql = "SELECT " + field[2] + ",Name FROM adempiere." + field[1] + " WHERE AD_Client_ID"
        + (publicGeo ? " IN (0,?)" : "=?") + " AND IsActive='Y' AND (Name ILIKE ? OR "
        + field[2] + "=?)";
    if ("C_DocTypeTarget_ID".equals(key))
      sql += " AND IsSOTrx='Y' AND DocBaseType='SOO'";
    if ("M_PriceList_ID".equals(key))
      sql += " AND IsSOPriceList='Y'";
    if ("SalesRep_ID".equals(key))
      sql += " AND C_BPartner_ID>0";
    // Keeps rows of organization 0, or rows whose organization belongs to the same client as the
    // row.
    sql += " AND (AD_Org_ID=0 OR EXISTS(SELECT 1 FROM adempiere.AD_Org choice_org"
        + " WHERE choice_org.AD_Org_ID=" + field[1] + ".AD_Org_ID"
        + " AND choice_org.AD_Client_ID=" + field[1] + ".AD_Client_ID))";
    // In initial mode the result is narrowed to exactly the selected ID, bound as parameter 4.
    if (initial) sql += " AND " + field[2] + "=?";
    // The role's access SQL is applied before ORDER BY and LIMIT are appended; at most 101 rows
    // are read.
    sql = HubPolicy.access(role, sql, field[1]) + " ORDER BY Name," + field[2] + " LIMIT 101";
    var result = new LinkedHashMap<Integer,String>();
    try (var statement = DB.prepareStatement(sql, null)) {
      statement.setInt(1, Env.getAD_Client_ID(ctx));
      // The search is trimmed and wrapped in % for ILIKE; a null search becomes "%%", which
      // matches any name.
      statement.setString(2, "%" + (search == null ? "" : search.trim()) + "%");
      statement.setInt(3, selected);
      if (initial) statement.setInt(4, selected);
      try (ResultSet rows = statement.executeQuery()) {
        while (rows.next()) {
          var id = rows.getInt(1);
          // Rows that pass the SQL are still filtered one by one through role.isRecordAccess, so
          // the map can hold fewer entries than rows read.
          if (role.isRecordAccess(table, id, true)) result.put(id, rows.getString(2));
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron cargar los parámetros de Shopify.", e);
    }
    // When the selected ID did not come back (cut by the row limit or by record access), its label
    // is loaded after an explicit read check, so a saved choice still shows. That lookup only
    // requires IsActive, and a null label is left out.
    if (selected > 0 && !result.containsKey(selected)) {
      if ("C_City_ID".equals(key)) requireCity(ctx, selected);
      else AssistantSecurity.requireRecordRead(ctx, table, selected);
      var label = DB.getSQLValueStringEx(null, "SELECT Name FROM adempiere." + field[1]
          + " WHERE " + field[2] + "=? AND IsActive='Y'", selected);
      if (label != null) result.put(selected, label);
    }
    return result;
  }

  /** Revalidates dependencies and role access for the saved profile. */
  public static void validateProfile(Properties ctx, HubTypes.Connection row, boolean execute) {
    // Each non-zero ID field is checked for read access, for being active (count exactly 1), for
    // its document or price-list kind, and for role record access; an unset key reads as 0 and is
    // skipped.
    var p = profile(row.settings);
    var role = HubPolicy.require(ctx, false);
    for (var field : FIELDS.entrySet()) {
      var id = p.optInt(field.getKey(), 0);
      if (id == 0) continue;
      var table = field.getValue()[1];
      var tid = HubPolicy.table(table);
      if ("C_City_ID".equals(field.getKey())) requireCity(ctx, id);
      else AssistantSecurity.requireRecordRead(ctx, tid, id);
      if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere." + table
          + " WHERE " + field.getValue()[2] + "=? AND IsActive='Y'", id) != 1)
        throw new IllegalArgumentException("Un parámetro de Shopify está inactivo. Revisa "
            + field.getValue()[0] + ".");
      if ("C_DocTypeTarget_ID".equals(field.getKey()) && DB.getSQLValueEx(null,
          "SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=?"
              + " AND IsSOTrx='Y' AND DocBaseType='SOO' AND IsActive='Y'", id) != 1)
        throw new IllegalArgumentException("Selecciona un documento de orden de venta.");
      if ("M_PriceList_ID".equals(field.getKey()) && DB.getSQLValueEx(null,
          "SELECT count(*) FROM adempiere.M_PriceList WHERE M_PriceList_ID=?"
              + " AND IsSOPriceList='Y' AND IsActive='Y'", id) != 1)
        throw new IllegalArgumentException("Selecciona una lista de venta activa.");
      if (!role.isRecordAccess(tid, id, true))
        throw new SecurityException("No tienes acceso a un parámetro de la tienda.");
    }
    // Execution mode also requires the five keys the importer needs to hold positive IDs.
    if (execute) {
      for (var key : new String[] {"C_DocTypeTarget_ID","M_PriceList_ID","M_Warehouse_ID","SalesRep_ID","ShippingProduct_ID"})
        if (p.optInt(key, 0) <= 0)
          throw new IllegalArgumentException("Completa los parámetros fijos: " + FIELDS.get(key)[0] + ".");
      // Finds the sales rep's business partner within the connection's client and requires read
      // access to that partner.
      var partner = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM adempiere.AD_User"
          + " WHERE AD_User_ID=? AND AD_Client_ID=? AND IsActive='Y'",
          p.getInt("SalesRep_ID"), row.clientId);
      AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner);
      // Execution needs the connection saved under a specific organization, not organization 0.
      if (row.orgId <= 0) throw new IllegalArgumentException("La ejecución requiere una tienda guardada en una organización específica.");
    }
    // Writes the normalized JSON of the parsed profile back to the row.
    row.settings = p.toString();
  }

  /**
   * Cities are checked through window read and the listed columns, then through role record access
   * (IDs of 0 or less are refused), then through a count that must be exactly 1 for an active city
   * of client 0 or the current client, under the role's access SQL. Parameters are bound as id,
   * then client.
   */
  private static void requireCity(Properties ctx, int id) {
    var role = HubPolicy.require(ctx, false);
    var table = HubPolicy.table("C_City");
    AssistantSecurity.requireWindowRead(ctx, HubExistingIntegrations.window("C_City"));
    HubPolicy.columns(ctx, "C_City", false,
        "C_City_ID", "Name", "AD_Client_ID", "AD_Org_ID", "IsActive");
    if (id <= 0 || !role.isRecordAccess(table, id, true))
      throw new SecurityException("No tienes acceso a la ciudad predeterminada.");
    var sql = HubPolicy.access(role,
        "SELECT count(*) FROM adempiere.C_City C_City WHERE C_City.C_City_ID=?"
            + " AND C_City.AD_Client_ID IN (0,?) AND C_City.IsActive='Y'"
            + " AND (C_City.AD_Org_ID=0 OR EXISTS (SELECT 1 FROM adempiere.AD_Org city_org"
            + " WHERE city_org.AD_Org_ID=C_City.AD_Org_ID"
            + " AND city_org.AD_Client_ID=C_City.AD_Client_ID))", "C_City");
    if (DB.getSQLValueEx(null, sql, id, Env.getAD_Client_ID(ctx)) != 1)
      throw new SecurityException("No tienes acceso a la ciudad predeterminada.");
  }

  /** Returns the POS import process only when the role can execute it. */
  public static int process(Properties ctx) {
    // Uses the lowest active AD_Process_ID registered for PROCESS; a null from getProcessAccess
    // counts as denied, as does a missing process.
    var role = HubPolicy.require(ctx, true);
    var id = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process"
        + " WHERE Classname=? AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", PROCESS);
    if (id <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(id)))
      throw new SecurityException("Tu rol necesita permiso para ejecutar la importación Shopify.");
    return id;
  }

  /** Authorizes the current tenant/org and validates the configured parametrization. */
  public static HubTypes.Connection execution(Properties ctx, int id) {
    return AssistantSecurity.readAuthorized(ctx, () -> executionAuthorized(ctx, id));
  }

  /**
   * Checks run in this order: load row, require the role, require process access, require an
   * active SHOPIFY connection, revalidate the profile in execution mode (which rewrites
   * row.settings), match the organization, then check write rights on the tables the importer
   * writes and read rights on those it reads.
   */
  private static HubTypes.Connection executionAuthorized(Properties ctx, int id) {
    var row = new HubService().get(ctx, id, false);
    HubPolicy.require(ctx, true);
    process(ctx);
    if (!row.active || !"SHOPIFY".equals(row.provider))
      throw new IllegalArgumentException("Selecciona una tienda Shopify activa.");
    validateProfile(ctx, row, true);
    if (Env.getAD_Org_ID(ctx) != row.orgId)
      throw new IllegalArgumentException("Cambia a la organización de esta tienda antes de ejecutar.");
    var p = profile(row.settings);
    // writeAll covers every active updateable column of each table, not a chosen subset.
    for (var table : new String[] {"C_Order","C_OrderLine","AD_User"}) writeAll(ctx, table);
    for (var table : new String[] {"M_Product","M_PriceList_Version","M_ProductPrice","C_BPartner","C_BPartner_Location"}) readAll(ctx, table);
    // Price writes are only required when the profile lets the importer add products to the price
    // list.
    if (p.optBoolean("AutoAddToPriceList")) writeAll(ctx, "M_ProductPrice");
    validateCompletion(ctx, row);
    return row;
  }

  /**
   * Webhook-driven imports use AutoComplete and manual runs use IsComplete; an absent flag means
   * the order is not completed.
   */
  public static boolean shouldComplete(JSONObject settings, boolean webhook) {
    return settings.optBoolean(webhook ? "AutoComplete" : "IsComplete", false);
  }

  static void validateCompletion(Properties ctx, HubTypes.Connection row) {
    var p = profile(row.settings);
    // Invoice and shipment write rights are required if manual runs complete orders, or if
    // auto-import is on with auto-completion.
    if (shouldComplete(p, false) || (p.optBoolean("AutoImport") && shouldComplete(p, true)))
      for (var table : new String[] {"C_Invoice","C_InvoiceLine","M_InOut","M_InOutLine"})
        writeAll(ctx, table);
  }

  /**
   * Collects every active column of the table from the application dictionary and requires read
   * rights on all of them; an empty list is refused as an incomplete dictionary rather than
   * passing as an empty check.
   */
  private static void readAll(Properties ctx, String table) {
    var tid = HubPolicy.table(table);
    AssistantSecurity.requireTableRead(ctx, tid);
    var columns = new ArrayList<String>();
    try (var s = DB.prepareStatement("SELECT ColumnName FROM adempiere.AD_Column"
        + " WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
      s.setInt(1, tid);
      try (var r = s.executeQuery()) { while (r.next()) columns.add(r.getString(1)); }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron validar los campos de lectura del importador.", e);
    }
    if (columns.isEmpty()) throw new SecurityException("El diccionario del importador está incompleto.");
    HubPolicy.columns(ctx, table, false, columns.toArray(new String[0]));
  }

  /**
   * Same as readAll, but only for updateable columns and requiring write rights.
   */
  private static void writeAll(Properties ctx, String table) {
    var tid = HubPolicy.table(table);
    AssistantSecurity.requireTableWrite(ctx, tid);
    var names = new ArrayList<String>();
    try (var s = DB.prepareStatement("SELECT ColumnName FROM adempiere.AD_Column"
        + " WHERE AD_Table_ID=? AND IsActive='Y' AND IsUpdateable='Y'", null)) {
      s.setInt(1, tid);
      try (var r = s.executeQuery()) { while (r.next()) names.add(r.getString(1)); }
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudieron validar los permisos del importador.", e);
    }
    if (names.isEmpty()) throw new SecurityException("El diccionario del importador está incompleto.");
    HubPolicy.columns(ctx, table, true, names.toArray(new String[0]));
  }

  /**
   * A non-null RunLease marks a run in progress (set and cleared by run); tx lets the caller read
   * inside its own transaction.
   */
  static void requireIdle(int id, String tx) {
    if (DB.getSQLValueEx(tx, "SELECT count(*) FROM adempiere.AJ_HubConnection"
        + " WHERE AJ_HubConnection_ID=? AND RunLease IS NOT NULL", id) > 0)
      throw new IllegalArgumentException(
          "Esta tienda tiene una importación en curso. Espera su resultado.");
  }

  /** Runs the POS import for a date range and summarizes its result. */
  public static HubTypes.TestResult run(Properties ctx, int id, java.sql.Timestamp from,
                                        java.sql.Timestamp to) {
    // The public overloads chain down to the private run with the default importer, a no-op
    // progress listener and no order GID.
    return run(ctx, id, from, to, NewImportShopifyOrdersPOS::new);
  }

  /** Runs the import and reports processing progress. */
  public static HubTypes.TestResult run(Properties ctx, int id, java.sql.Timestamp from,
                                        java.sql.Timestamp to, Consumer<HubTypes.ImportProgress> progress) {
    return run(ctx, id, from, to, NewImportShopifyOrdersPOS::new, progress);
  }

  /**
   * Package-private overloads take an importer factory so a different importer instance can be
   * supplied.
   */
  static HubTypes.TestResult run(Properties ctx, int id, java.sql.Timestamp from,
                                 java.sql.Timestamp to,
                                 Supplier<NewImportShopifyOrdersPOS> factory) {
    return run(ctx, id, from, to, factory, value -> {});
  }

  static HubTypes.TestResult run(Properties ctx, int id, java.sql.Timestamp from,
                                 java.sql.Timestamp to,
                                 Supplier<NewImportShopifyOrdersPOS> factory,
                                 Consumer<HubTypes.ImportProgress> progress) {
    return run(ctx, id, from, to, factory, progress, null);
  }

  /** Imports exactly one validated Shopify Order GID. */
  public static HubTypes.TestResult runOrder(Properties ctx, int id, String gid) {
    if (gid == null || !gid.matches("gid://shopify/Order/[1-9][0-9]{0,19}"))
      throw new IllegalArgumentException("Orden Shopify inválida.");
    return runOrder(ctx, id, gid, NewImportShopifyOrdersPOS::new);
  }

  static HubTypes.TestResult runOrder(Properties ctx, int id, String gid,
                                      Supplier<NewImportShopifyOrdersPOS> factory) {
    // The check is repeated because this overload can also be called directly.
    if (gid == null || !gid.matches("gid://shopify/Order/[1-9][0-9]{0,19}"))
      throw new IllegalArgumentException("Orden Shopify inválida.");
    // from and to are both set to now, giving a zero-width range that passes the range check; the
    // GID picks the order.
    var now = new java.sql.Timestamp(System.currentTimeMillis());
    return run(ctx, id, now, now, factory, value -> {}, gid);
  }

  private static HubTypes.TestResult run(Properties ctx, int id, java.sql.Timestamp from,
                                         java.sql.Timestamp to,
                                         Supplier<NewImportShopifyOrdersPOS> factory,
                                         Consumer<HubTypes.ImportProgress> progress,
                                         String gid) {
    // Timing starts before authorization, so the audited duration includes it.
    var start = System.currentTimeMillis();
    var row = execution(ctx, id);
    // Both ends are required, to must not come before from, and the span may be at most 31 days
    // (2,678,400,000 ms); 1 January 00:00 to 1 February 00:00 is exactly 31 days and passes, one
    // millisecond more fails.
    if (from == null || to == null || to.before(from)
        || to.getTime() - from.getTime() > 31L * 24 * 60 * 60 * 1000)
      throw new IllegalArgumentException("Indica un rango válido de hasta 31 días.");
    if (Env.getAD_Org_ID(ctx) != row.orgId)
      throw new IllegalArgumentException("Cambia a la organización de esta tienda antes de ejecutar.");
    // Write rights are checked on the audit, process-instance and lease columns this method
    // writes.
    HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
    HubPolicy.columns(ctx, "AD_PInstance", true, "AD_Process_ID", "Record_ID", "AD_User_ID", "IsProcessing");
    HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
    HubPolicy.record(ctx, row, true);
    // A random lease value identifies this run; the release below clears RunLease only while it
    // still holds this value.
    var lease = UUID.randomUUID().toString();
    var tx = Trx.createTrxName("ShopifyRunClaim");
    var claim = Trx.get(tx, true);
    try {
      // The claim succeeds only if the connection still has the revision read by execution, is
      // active and has no lease; count != 1 means it was edited or another run holds the lease.
      // Committing at once lets other runs see the lease before the import starts.
      var count = DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=?"
          + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=?"
          + " AND IsActive='Y' AND RunLease IS NULL", new Object[] {lease, id,
          row.clientId, row.revision}, tx);
      if (count != 1)
        throw new IllegalArgumentException("La tienda cambió o tiene una importación en curso.");
      // The STARTED audit shares the claim transaction, so both commit or roll back together.
      HubService.audit(ctx, id, "RUN", "STARTED", 0L, tx);
      claim.commit(true);
    } catch (Exception e) {
      claim.rollback();
      // Runtime exceptions are rethrown unchanged and checked ones are wrapped; after the rollback
      // no lease is held.
      throw e instanceof RuntimeException runtime ? runtime : new IllegalStateException(
          "No se pudo reservar la ejecución.", e);
    } finally {
      claim.close();
    }
    // outcome stays ERROR unless the import finishes, so the finally block audits ERROR on any
    // exception.
    var outcome = "ERROR";
    try {
      var process = process(ctx);
      var instance = new MPInstance(ctx, process, 0);
      instance.saveEx();
      var info = new ProcessInfo("Importación Shopify", process);
      info.setAD_PInstance_ID(instance.get_ID());
      info.setAD_Client_ID(row.clientId);
      info.setAD_User_ID(Env.getAD_User_ID(ctx));
      var p = profile(row.settings);
      var parameters = new java.util.ArrayList<ProcessInfoParameter>();
      // The order GID parameter is only sent for single-order runs.
      if (gid != null)
        parameters.add(new ProcessInfoParameter("AJ_ShopifyOrderGID", gid, null, null, null));
      // The Date parameter carries from as its value and to as its range end.
      parameters.add(new ProcessInfoParameter("Date", from, to, null, null));
      parameters.add(new ProcessInfoParameter("AJ_HubConnection_ID",
          BigDecimal.valueOf(id), null, null, null));
      // Each non-product FIELDS key is passed as a BigDecimal, with 0 for an unset key.
      for (var key : FIELDS.keySet())
        if (!key.endsWith("Product_ID"))
          parameters.add(new ProcessInfoParameter(key, BigDecimal.valueOf(p.optInt(key)), null, null, null));
      // A run with a GID uses the AutoComplete flag and a date-range run uses IsComplete, as
      // shouldComplete chooses.
      parameters.add(new ProcessInfoParameter("IsComplete",
          shouldComplete(p, gid != null) ? "Y" : "N", null, null, null));
      parameters.add(new ProcessInfoParameter("AutoAddToPriceList",
          p.optBoolean("AutoAddToPriceList") ? "Y" : "N", null, null, null));
      info.setParameter(parameters.toArray(new ProcessInfoParameter[0]));
      var importer = factory.get();
      importer.setHubProgressListener(progress);
      importer.startProcess(ctx, info, null);
      // Authorization is run again after the import; if access or the connection changed meanwhile
      // this throws and the audited outcome stays ERROR.
      execution(ctx, id);
      // ERROR when the process reports an error or a single-order run handled nothing; otherwise
      // PARTIAL if any order failed, else OK. For example, 10 handled and 2 failed with no process
      // error gives PARTIAL.
      outcome = info.isError() || (gid != null && importer.getHubHandledCount() == 0) ? "ERROR"
          : importer.getHubFailedCount() > 0 ? "PARTIAL" : "OK";
      return new HubTypes.TestResult(outcome,
          info.isError()
              ? "La importación terminó con error. Revisa la configuración y el permiso de la aplicación; puede haber documentos ya confirmados."
              : importer.getHubSummary(),
          start, importer::getHubReportHtml);
    } finally {
      // Runs on success and failure alike: in its own transaction it clears the lease only if it
      // still matches this run, then audits the outcome and elapsed milliseconds. A failure here
      // throws, and that exception replaces any return value or exception from the try block.
      var releaseTx = Trx.createTrxName("ShopifyRunRelease");
      var release = Trx.get(releaseTx, true);
      try {
        DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL"
            + " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",
            new Object[] {id, row.clientId, lease}, releaseTx);
        HubService.audit(ctx, id, "RUN", outcome, System.currentTimeMillis() - start, releaseTx);
        release.commit(true);
      } catch (Exception e) {
        release.rollback();
        throw new IllegalStateException(
            "No se pudo registrar el cierre de la importación; revisa su estado antes de reintentar.", e);
      } finally {
        release.close();
      }
    }
  }

  /** Takes a transaction-scoped advisory lock on one Shopify order for the current client. */
  public static void lockOrder(Properties ctx, String gid, String tx) {
    // This check accepts any digit string, including leading zeros. The lock key is "client:gid",
    // so the same order under two clients gives different keys; pg_advisory_xact_lock waits until
    // the lock is free and holds it until the transaction ends, and the 30-second query timeout
    // bounds the wait.
    if (gid == null || !gid.matches("gid://shopify/Order/[0-9]+") || tx == null)
      throw new IllegalArgumentException("Identificador de orden inválido.");
    try (var statement = Trx.get(tx, false).getConnection()
        .prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
      statement.setQueryTimeout(30);
      statement.setString(1, Env.getAD_Client_ID(ctx) + ":" + gid);
      statement.execute();
    } catch (SQLException e) {
      throw new IllegalStateException("No se pudo reservar la orden para importación.", e);
    }
  }

  /**
   * Point where store POSTs can be replaced; the default implementation is request.
   */
  interface Transport {
    HubHttp.Reply post(HubTypes.Connection row, String path, String body,
                       String contentType, String token, int limit) throws IOException;
  }

  /** Cached Shopify client-credentials token for one validated connection revision. */
  public static final class Session {
    /**
     * The cached token is reused only for the same connection id and revision.
     */
    private String token;
    private int id;
    private int revision;
    /**
     * Expiry time in epoch milliseconds.
     */
    private long expires;
  }

  /**
   * Carries the HTTP status of a refused token request so Connector.test can classify it.
   */
  private static final class TokenDenied extends IOException {
    private static final long serialVersionUID = 1L;
    final int status;
    TokenDenied(int status) {
      super("Shopify rechazó la autorización de la aplicación.");
      this.status = status;
    }
  }

  private static String token(HubTypes.Connection row, MAJAPIAuthentication auth,
                              Transport transport, Session session) throws IOException {
    // OAUTH connections refresh their credential first, then use its access token just as BEARER
    // does.
    if ("OAUTH".equals(row.authType)) auth = HubShopifyOAuth.refresh(auth.getCtx(), row);
    if ("BEARER".equals(row.authType) || "OAUTH".equals(row.authType)) {
      var value = auth.getAccessToken();
      if (value == null || value.isBlank())
        throw new IllegalArgumentException("Configura el token de la tienda.");
      return value;
    }
    // Other auth types (BASIC passes validate) use client credentials, reusing the cached token
    // while the id and revision match and more than 60 seconds remain.
    if (session.token != null && session.id == row.id && session.revision == row.revision
        && session.expires > System.currentTimeMillis() + 60_000L) return session.token;
    var form = "grant_type=client_credentials&client_id="
        + HubHttp.encode(auth.getUserName()) + "&client_secret="
        + HubHttp.encode(auth.getPassword());
    var reply = transport.post(row, "/admin/oauth/access_token", form,
        "application/x-www-form-urlencoded", null, HubHttp.MAX_BYTES);
    // Any status other than 200 raises TokenDenied with that status.
    if (reply.status != 200) throw new TokenDenied(reply.status);
    try {
      var json = new JSONObject(reply.body());
      var expires = json.getLong("expires_in");
      // expires_in must lie in (0, 86400] seconds, and the token must be non-blank, at most 4096
      // characters and free of CR/LF, since it is sent as a header.
      if (expires <= 0 || expires > 86_400) throw new IllegalArgumentException();
      var value = json.getString("access_token");
      if (value.isBlank() || value.length() > 4096 || value.contains("\r")
          || value.contains("\n")) throw new IllegalArgumentException();
      session.token = value;
      session.id = row.id;
      session.revision = row.revision;
      // With expires_in 3600 the token expires in 3,600,000 ms and, given the 60-second margin, is
      // reused for about 3540 seconds.
      session.expires = System.currentTimeMillis() + expires * 1000L;
      return value;
    } catch (RuntimeException e) {
      // Any parse or validation failure becomes an IOException with a fixed message.
      throw new IOException("Respuesta de autorización inválida.");
    }
  }

  /** Transport of every store request made through post (the store host is pinned). */
  static Transport sender = HubShopify::request;

  /**
   * Delegates to the current sender, so readOrders and the default Connector follow any
   * replacement of it.
   */
  static HubHttp.Reply post(HubTypes.Connection row, String path, String body,
                            String contentType, String token, int limit) throws IOException {
    return sender.post(row, path, body, contentType, token, limit);
  }

  /**
   * The URL is built from the validated origin's host and the given path only, always over https;
   * the port and path of baseUrl are not used. Redirects are not followed, so a 3xx comes back as
   * a status (test reports it as REDIRECT). CR/LF in the token is refused to keep the header to
   * one line.
   */
  private static HubHttp.Reply request(HubTypes.Connection row, String path, String body,
                            String contentType, String token, int limit) throws IOException {
    var origin = HubHttp.base(row.baseUrl, "SHOPIFY");
    HubHttp.path(path);
    HubHttp.destination(origin, false);
    if (token != null && (token.contains("\r") || token.contains("\n")))
      throw new IllegalArgumentException("Token inválido.");
    var c = (HttpURLConnection) URI.create("https://" + origin.getHost() + path).toURL().openConnection();
    c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setConnectTimeout(row.timeout);
    c.setReadTimeout(row.timeout);
    c.setRequestProperty("Content-Type", contentType);
    c.setRequestProperty("Accept", "application/json");
    if (token != null) c.setRequestProperty("X-Shopify-Access-Token", token);
    var bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // Fixed-length streaming uses the UTF-8 byte count, not the string length.
    c.setFixedLengthStreamingMode(bytes.length);
    try {
      try (var out = c.getOutputStream()) {out.write(bytes);}
      return HubHttp.read(c, limit);
    } finally {
      c.disconnect();
    }
  }

  /** Sends a Shopify GraphQL query using the session's cached token when still valid. */
  public static HttpResponse<String> readOrders(Properties ctx, int id, String query,
                                                Session session) throws IOException {
    // Authorization runs on every call; the body cap is 4,194,304 bytes (4 MiB), and the API
    // version comes from the profile or defaults to VERSION.
    var row = execution(ctx, id);
    var auth = HubService.requireCredential(ctx, row, false);
    var reply = post(row, "/admin/api/" + profile(row.settings).optString("ApiVersion", VERSION)
        + "/graphql.json", query, "application/json",
        token(row, auth, HubShopify::post, session), 4_194_304);
    return new ReadReply(reply);
  }

  /**
   * Wraps a HubHttp.Reply as an HttpResponse exposing only its status and body; the other
   * accessors return fixed values: no request, empty headers and SSL session, a constant URI and
   * HTTP/1.1.
   */
  static final class ReadReply implements HttpResponse<String> {
    private final HubHttp.Reply reply;
    ReadReply(HubHttp.Reply reply) {this.reply = reply;}
    @Override public int statusCode() {return reply.status;}
    @Override public String body() {return reply.body();}
    @Override public HttpRequest request() {return null;}
    @Override public Optional<HttpResponse<String>> previousResponse() {return Optional.empty();}
    @Override public HttpHeaders headers() {return HttpHeaders.of(Map.of(), (a, b) -> true);}
    @Override public Optional<SSLSession> sslSession() {return Optional.empty();}
    @Override public URI uri() {return URI.create("https://shopify.com");}
    @Override public HttpClient.Version version() {return HttpClient.Version.HTTP_1_1;}
  }

  /**
   * The no-argument constructor sends through post, and so through sender.
   */
  static final class Connector implements HubConnector {
    private final Transport transport;
    Connector() {this(HubShopify::post);}
    Connector(Transport transport) {this.transport = transport;}
    /**
     * Requires category ECOMMERCE, auth type BASIC, BEARER or OAUTH, environment TEST or PROD, a
     * timeout from 1000 to 30000 ms inclusive and an empty operations list.
     */
    @Override public void validate(HubTypes.Connection row) {
      HubHttp.base(row.baseUrl, "SHOPIFY");
      profile(row.settings);
      if (!"ECOMMERCE".equals(row.category)
          || !Set.of("BASIC", "BEARER", "OAUTH").contains(row.authType)
          || !Set.of("TEST", "PROD").contains(row.environment)
          || row.timeout < 1000 || row.timeout > 30000 || !row.operations.isEmpty())
        throw new IllegalArgumentException(
            "Shopify requiere categoría e-commerce y token o Client ID/Secret, con timeout de hasta 30 segundos.");
    }
    /**
     * A fresh Session is used for each test, so no cached token is reused.
     */
    @Override public HubTypes.TestResult test(HubTypes.Connection row,
        MAJAPIAuthentication auth) throws IOException {
      validate(row);
      var start = System.currentTimeMillis();
      var query = "{\"query\":\"query EurekaProbe { shop { id } orders(first: 1) { nodes { id } } }\"}";
      HubHttp.Reply reply;
      try {
        reply = transport.post(row, "/admin/api/"
                + HubShopify.profile(row.settings).optString("ApiVersion", HubShopify.VERSION)
                + "/graphql.json", query,
            "application/json", HubShopify.token(row, auth, transport, new Session()), HubHttp.MAX_BYTES);
      } catch (TokenDenied denial) {
        // A token request refused with 400, 401 or 403 is reported as UNAUTHORIZED; any other
        // status is ERROR.
        return new HubTypes.TestResult(denial.status == 401 || denial.status == 403
            || denial.status == 400 ? "UNAUTHORIZED" : "ERROR",
            "Shopify no autorizó la aplicación (HTTP " + denial.status
            + "). Revisa Client ID/Secret, instalación y organización de Shopify.", start);
      }
      // Maps 401 and 403 to UNAUTHORIZED, any 3xx to REDIRECT (e.g. 302), and everything else to
      // ERROR.
      if (reply.status != 200)
        return new HubTypes.TestResult(reply.status == 401 || reply.status == 403
            ? "UNAUTHORIZED" : reply.status >= 300 && reply.status < 400 ? "REDIRECT" : "ERROR",
            reply.status == 401
                ? "Shopify rechazó el token enviado (HTTP 401). Revisa vigencia, instalación y que corresponda a esta tienda; si usa Client ID/Secret, configura la autenticación de aplicación propia."
                : reply.status == 403
                    ? "Shopify denegó el acceso (HTTP 403). Revisa permisos e instalación de la aplicación."
                    : "Shopify respondió HTTP " + reply.status + ".",
            start);
      try {
        var json = new JSONObject(reply.body());
        // Any top-level GraphQL errors entry is reported as a permission problem.
        if (json.has("errors")) return new HubTypes.TestResult("UNAUTHORIZED",
            "La aplicación no permite consultar órdenes. Revisa read_orders y el acceso a datos protegidos.", start);
        if (!json.getJSONObject("data").getJSONObject("shop").getString("id")
            .startsWith("gid://shopify/Shop/")) throw new IllegalArgumentException();
        json.getJSONObject("data").getJSONObject("orders").getJSONArray("nodes");
      } catch (RuntimeException e) {
        return new HubTypes.TestResult("INVALID_RESPONSE", "Shopify devolvió una respuesta inválida.", start);
      }
      return new HubTypes.TestResult("OK", "Tienda y permiso de lectura de órdenes verificados.", start);
    }
    @Override public boolean authorizationRequired() {return false;}
  }

  /** Registers the ORDERS_CREATE webhook for this store unless it is already registered. */
  public static HubTypes.TestResult registerWebhook(Properties ctx, int id) throws IOException {
    return registerWebhook(ctx, id, HubShopify::post);
  }

  /**
   * Checks run in order: administrator, execution authorization, AutoImport turned on, audit
   * column rights, public address, credential, token; only then is the connection lease claimed,
   * and it is released in finally.
   */
  static HubTypes.TestResult registerWebhook(Properties ctx, int id, Transport transport)
      throws IOException {
    HubPolicy.requireAdministrator(ctx);
    var row = execution(ctx, id);
    if (!profile(row.settings).optBoolean("AutoImport"))
      throw new IllegalArgumentException("Activa y guarda la importación automática primero.");
    HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
    var address = HubShopifyWebhook.publicAddress(row);
    var auth = HubService.requireCredential(ctx, row, false);
    var access = token(row, auth, transport, new Session());
    var lease = HubOAuth.claim(ctx, row);
    var start = System.currentTimeMillis();
    try {
      var path = "/admin/api/" + profile(row.settings).optString("ApiVersion", VERSION) + "/graphql.json";
      String cursor = null;
      var found = false;
      var more = true;
      // Reads up to 20 pages of 100 subscriptions (2000 in all) and stops early once a match is
      // found; the first page sends a JSON null cursor.
      for (var page = 0; page < 20 && more; page++) {
        var variables = new JSONObject().put("cursor", cursor == null ? JSONObject.NULL
            : cursor);
        var body = new JSONObject()
            .put("query", "query($cursor:String){webhookSubscriptions(first:100,after:$cursor){nodes{id topic uri} pageInfo{hasNextPage endCursor}}}")
            .put("variables", variables);
        var subscriptions = graphql(transport.post(row, path, body.toString(), "application/json",
            access, HubHttp.MAX_BYTES)).getJSONObject("webhookSubscriptions");
        var nodes = subscriptions.getJSONArray("nodes");
        for (var n = 0; n < nodes.length(); n++) {
          var node = nodes.getJSONObject(n);
          // A match needs both the ORDERS_CREATE topic and exactly the same URI.
          if ("ORDERS_CREATE".equals(node.optString("topic"))
              && address.equals(node.optString("uri"))) found = true;
        }
        var info = subscriptions.getJSONObject("pageInfo");
        more = info.getBoolean("hasNextPage");
        var next = info.optString("endCursor");
        // hasNextPage with a blank or unchanged cursor would loop, so it stops with an error
        // instead.
        if (more && (next.isBlank() || next.equals(cursor)))
          throw new IllegalStateException("No se pudo revisar la lista de webhooks.");
        cursor = next;
        if (found) break;
      }
      if (!found) {
        // If nothing matched but more pages remain after 20, it refuses to create the
        // subscription, since one might already exist.
        if (more)
          throw new IllegalStateException("La lista de webhooks supera el límite de revisión.");
      // The subscription asks for JSON payloads that include only the order id.
      var variables = new JSONObject().put("topic", "ORDERS_CREATE").put("subscription",
          new JSONObject().put("uri", address).put("format", "JSON")
              .put("includeFields", new org.json.JSONArray().put("id")));
      var body = new JSONObject()
          .put("query", "mutation($topic:WebhookSubscriptionTopic!,$subscription:WebhookSubscriptionInput!){webhookSubscriptionCreate(topic:$topic,webhookSubscription:$subscription){webhookSubscription{id topic uri} userErrors{field message}}}")
          .put("variables", variables);
      var result = graphql(transport.post(row, path, body.toString(),
          "application/json", access, HubHttp.MAX_BYTES)).getJSONObject("webhookSubscriptionCreate");
      // Success requires no userErrors and a returned URI equal to the address sent.
      if (result.getJSONArray("userErrors").length() != 0
          || !address.equals(result.getJSONObject("webhookSubscription").getString("uri")))
        throw new IllegalStateException(
            "Shopify no pudo registrar el webhook. Revisa instalación y permisos.");
      }
      // After the remote calls, administrator rights and the unchanged revision and active state
      // are checked again; a change throws even though the subscription may already exist in
      // Shopify.
      HubPolicy.requireAdministrator(ctx);
      var current = new HubService().get(ctx, id, false);
      if (current.revision != row.revision || !current.active)
        throw new SecurityException("La conexión cambió durante el registro.");
      HubService.audit(ctx, id, "AUTHORIZE", "WEBHOOK_REGISTERED", System.currentTimeMillis() - start, null);
      return new HubTypes.TestResult("OK", (found
          ? "Webhook de órdenes ya registrado para esta tienda. "
          : "Webhook de órdenes registrado. ")
          + (shouldComplete(profile(row.settings), true)
              ? "Las órdenes pagadas se completarán según el documento configurado."
              : "Las nuevas órdenes se crearán en borrador."), start);
    } finally {
      HubOAuth.release(row, lease);
    }
  }

  /**
   * Non-200 status and top-level errors throw IllegalStateException directly; only JSON parse or
   * missing-data failures pass through the catch as an invalid-response message.
   */
  private static JSONObject graphql(HubHttp.Reply reply) {
    try {
      if (reply.status != 200) throw new IllegalStateException(
          "Shopify rechazó el registro del webhook.");
      var json = new JSONObject(reply.body());
      if (json.has("errors")) throw new IllegalStateException(
          "Revisa el permiso Shopify para administrar webhooks.");
      return json.getJSONObject("data");
    } catch (org.json.JSONException e) {
      throw new IllegalStateException("Respuesta de webhook inválida.");
    }
  }
}
