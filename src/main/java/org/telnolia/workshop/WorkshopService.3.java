/*
 * Manages the workshop catalog (standard jobs and their lines, stages, areas) and reads order
 * history and warehouse stock, using role, column and record checks from WorkshopPolicy before
 * each query or write. Reads go through the list helper and return Row maps; writes are validated
 * first and then run inside transact, which passes a transaction name down to the InTx methods.
 * createAndApplyJob chains lock, order check, validation, activity replacement, job save and
 * activity creation on that one transaction name. saveJobInTx keeps job lines positioned by SeqNo
 * in steps of 10, reusing rows at matching positions and deactivating the surplus.
 */
package org.telnolia.workshop;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class WorkshopService {

  /**
   * Every accessor lowercases the key before lookup, so values are only found when stored under
   * lowercase keys; a missing value falls back to an empty string, 0, zero or false instead of
   * null.
   */
  public static final class Row extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String text(String key) {
      Object v = get(key.toLowerCase());
      return v == null ? "" : v.toString();
    }

    public int id(String key) {
      Object v = get(key.toLowerCase());
      // Only Number values count, so a value held as the string "15" yields 0.
      return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public BigDecimal number(String key) {
      Object v = get(key.toLowerCase());
      // Parses the value's text, so a non-numeric value throws NumberFormatException rather than
      // returning zero.
      return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public boolean yes(String key) {
      // Accepts both the "Y" flag form and the text of Boolean.TRUE.
      return "Y".equals(text(key)) || "true".equals(text(key));
    }
  }

  /**
   * Maps each requested product id to its name within the context client, failing on the first row
   * the role cannot see by organization or record. A product of another client is simply not
   * returned, so the final size check catches it: asking for {10, 20} and getting only 10 gives 1
   * against 2 and throws.
   */
  Map<Integer, String> productNames(Properties ctx, Set<Integer> ids) {
    Map<Integer, String> names = new LinkedHashMap<>();
    if (ids.isEmpty())
      return names;
    WorkshopPolicy.columns(ctx, "M_Product", false, "M_Product_ID", "Name", "AD_Client_ID", "AD_Org_ID");
    MRole role = WorkshopPolicy.require(ctx, false);
    int table = MTable.get(ctx, "M_Product").get_ID();
    String marks = String.join(",", Collections.nCopies(ids.size(), "?"));
    try (PreparedStatement p = DB.prepareStatement("SELECT M_Product_ID,AD_Org_ID,Name FROM adempiere.M_Product WHERE AD_Client_ID=? AND M_Product_ID IN (" + marks + ")", null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      // Binding starts at index 2 because index 1 holds the client id.
      int n = 2;
      for (int id : ids)
        p.setInt(n++, id);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          if (!role.isOrgAccess(rows.getInt(2), false) || !role.isRecordAccess(table, rows.getInt(1), true))
            throw new SecurityException("No tienes acceso a uno de los productos de la orden.");
          names.put(rows.getInt(1), rows.getString(3));
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudieron consultar los productos del taller.", ex);
    }
    if (names.size() != ids.size())
      throw new SecurityException("Uno de los productos no pertenece a la compañía de la orden.");
    return names;
  }

  /**
   * Collects each material's warehouse with the order organization from the same row; if a
   * warehouse repeats, the last row's organization wins. Every warehouse must be selectable and
   * belong to that organization before any stock is read.
   */
  private Map<String, BigDecimal> stocks(Properties ctx, List<Row> materials) {
    Map<Integer, Integer> warehouses = new LinkedHashMap<>();
    Set<Integer> products = new LinkedHashSet<>();
    for (Row m : materials) {
      if (m.id("M_Warehouse_ID") > 0 && m.id("M_Product_ID") > 0) {
        warehouses.put(m.id("M_Warehouse_ID"), m.id("AD_Org_ID"));
        products.add(m.id("M_Product_ID"));
      }
    }
    Map<String, BigDecimal> result = new LinkedHashMap<>();
    if (warehouses.isEmpty())
      return result;
    for (Map.Entry<Integer, Integer> entry : warehouses.entrySet()) {
      requireChoice(ctx, "M_Warehouse", entry.getKey(), false);
      if (po(ctx, "M_Warehouse", entry.getKey(), null).getAD_Org_ID() != entry.getValue())
        throw new IllegalArgumentException("La bodega debe pertenecer a la organización de la OT.");
    }
    WorkshopPolicy.columns(ctx, "M_Storage", false, "M_Product_ID", "M_Locator_ID", "QtyOnHand", "QtyReserved", "AD_Client_ID", "AD_Org_ID");
    WorkshopPolicy.columns(ctx, "M_Locator", false, "M_Warehouse_ID", "M_Locator_ID", "AD_Client_ID", "AD_Org_ID");
    MRole role = WorkshopPolicy.require(ctx, false);
    int locatorTable = MTable.get(ctx, "M_Locator").get_ID();
    String whMarks = String.join(",", Collections.nCopies(warehouses.size(), "?"));
    String productMarks = String.join(",", Collections.nCopies(products.size(), "?"));
    // Groups by locator, so a warehouse with several locators returns several rows for one
    // product; the merges below add them under the same key.
    String sql = "SELECT l.M_Locator_ID,l.AD_Org_ID,l.M_Warehouse_ID,s.M_Product_ID,"
        + "SUM(s.QtyOnHand-COALESCE(s.QtyReserved,0)),SUM(s.QtyOnHand) "
        + "FROM adempiere.M_Storage s JOIN adempiere.M_Locator l "
        + "ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID AND l.AD_Org_ID=s.AD_Org_ID "
        + "WHERE s.AD_Client_ID=? AND l.M_Warehouse_ID IN (" + whMarks + ") "
        + "AND s.M_Product_ID IN (" + productMarks + ") "
        + "GROUP BY l.M_Locator_ID,l.AD_Org_ID,l.M_Warehouse_ID,s.M_Product_ID";
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setInt(1, Env.getAD_Client_ID(ctx));
      int n = 2;
      for (int wh : warehouses.keySet())
        p.setInt(n++, wh);
      for (int product : products)
        p.setInt(n++, product);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          // Each row's organization must equal the one recorded for its warehouse, and the role
          // needs organization and locator access; one failing row rejects the whole result rather
          // than hiding part of the stock.
          if (rows.getInt(2) != warehouses.get(rows.getInt(3))
              || !role.isOrgAccess(rows.getInt(2), false)
              || !role.isRecordAccess(locatorTable, rows.getInt(1), true))
            throw new SecurityException("No tienes acceso al stock completo de esta bodega.");
          // Keyed by org:warehouse:product (available qty); the ":onhand" entry holds the on-hand qty
          String key = rows.getInt(2) + ":" + rows.getInt(3) + ":" + rows.getInt(4);
          // For example, locators with 3 and 5 available and 4 and 6 on hand yield 8 under
          // "org:wh:product" and 10 under its ":onhand" key.
          result.merge(key, rows.getBigDecimal(5), BigDecimal::add);
          result.merge(key + ":onhand", rows.getBigDecimal(6), BigDecimal::add);
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudo consultar el stock del taller.", ex);
    }
    return result;
  }

  public List<Row> history(Properties ctx, int id) {
    // The order is checked for access before its events are read, oldest first with the event id
    // breaking ties on equal Created.
    WorkshopPolicy.requireOrder(ctx, id, null, false, false);
    return list(ctx, "AJ_WorkshopEvent", "AJ_WorkshopOrder_ID=?", new Object[] { id }, "Created,AJ_WorkshopEvent_ID", 0, 501, false);
  }

  /**
   * Takes the newest event for the order and its organization whose description starts with the
   * "Actividades agregadas: " prefix and returns the text after it, e.g. "Actividades agregadas:
   * Cambio de aceite" gives "Cambio de aceite"; no such event gives an empty string.
   */
  public String lastAppliedJobName(Properties ctx, int orderId) {
    return AssistantSecurity.readAuthorized(ctx, () -> {
      PO order = WorkshopPolicy.requireOrder(ctx, orderId, null, false, false);
      List<Row> events = list(ctx, "AJ_WorkshopEvent",
          "AJ_WorkshopOrder_ID=? AND AD_Org_ID=? AND Description LIKE ?",
          new Object[] { orderId, order.getAD_Org_ID(), "Actividades agregadas: %" },
          "Created DESC,AJ_WorkshopEvent_ID DESC", 0, 1, false);
      return events.isEmpty() ? ""
          : events.get(0).text("Description").substring("Actividades agregadas: ".length());
    });
  }

  public List<Row> jobs(Properties ctx) {
    return list(ctx, "AJ_WorkshopJob", "IsActive='Y'", new Object[0], "Category,Name,AJ_WorkshopJob_ID", 0, 501, false);
  }

  /**
   * Passing 502 and rejecting more than 501 lets a 502nd row signal an oversized configuration.
   * Only active stages are validated: organization 0, a trimmed code of at most 20 characters, a
   * name, and code and sequence unique among them.
   */
  public List<Row> stages(Properties ctx) {
    List<Row> all = list(ctx, "AJ_WorkshopStage", "1=1", new Object[0], "SeqNo,Value,AJ_WorkshopStage_ID", 0, 502, false);
    if (all.size() > 501)
      throw new IllegalArgumentException("Hay más de 501 etapas configuradas; revisa la configuración del taller.");
    List<Row> result = new ArrayList<>();
    for (Row stage : all)
      if (stage.yes("IsActive"))
        result.add(stage);
    if (result.size() > 100)
      throw new IllegalArgumentException("Configura hasta 100 etapas de taller.");
    Set<String> codes = new HashSet<>();
    Set<BigDecimal> sequences = new HashSet<>();
    for (Row stage : result) {
      String code = stage.text("Value");
      if (stage.id("AD_Org_ID") != 0 || code.trim().isEmpty() || !code.equals(code.trim())
          || code.length() > 20 || stage.text("Name").trim().isEmpty()
          || !codes.add(code)
          || !sequences.add(stage.number("SeqNo").stripTrailingZeros()))
        throw new IllegalArgumentException(
            "Revisa las etapas del taller: código, nombre y secuencia deben ser válidos y únicos.");
    }
    // The first and last positions rely on the query ordering by SeqNo, so R must have the lowest
    // active sequence and L the highest.
    if (!codes.containsAll(Arrays.asList("R", "W", "L")) || !"R".equals(result.get(0).text("Value"))
        || !"L".equals(result.get(result.size() - 1).text("Value")))
      throw new IllegalArgumentException("Configura las etapas activas del taller: Recepción (R) primero, "
          + "En proceso (W) entre ellas y Terminado (L) al final.");
    // Returns every stage, inactive ones included; activeStages filters the same list again.
    return all;
  }

  public List<Row> activeStages(Properties ctx) {
    List<Row> result = new ArrayList<>();
    for (Row stage : stages(ctx))
      if (stage.yes("IsActive"))
        result.add(stage);
    return result;
  }

  /**
   * Gives the position of a stage code within the list passed in, so callers can compare positions
   * to judge order.
   */
  private static int stageIndex(List<Row> stages, String code) {
    for (int i = 0; i < stages.size(); i++)
      if (code.equals(stages.get(i).text("Value")))
        return i;
    throw new IllegalArgumentException("La etapa de la orden no está activa en la configuración del taller.");
  }

  public int saveJob(Properties ctx, int source, String name, int product, String area, List<Map<String, String>> lines) {
    BigDecimal hours = validateJob(ctx, name, product, area, lines);
    // jobLines is called only for its check: it throws unless the source is an active job visible
    // to this role; the returned lines are discarded.
    if (source > 0)
      jobLines(ctx, source);
    return transact(ctx, tx -> saveJobInTx(ctx, source, name, product, area, lines, hours, tx));
  }

  public int createAndApplyJob(Properties ctx, int orderId, String name, int product, String area,
      List<Map<String, String>> lines) {
    return createAndApplyJob(ctx, orderId, name, product, area, lines, null);
  }

  /**
   * The shared workflow lock and the order checks come first on the transaction; validation then
   * runs inside it, unlike saveJob. Activities are replaced before the new job, saved with source
   * 0, is added to the order, and the new job id is returned.
   */
  public int createAndApplyJob(Properties ctx, int orderId, String name, int product, String area,
      List<Map<String, String>> lines, List<Integer> replaceIds) {
    return transact(ctx, tx -> {
      WorkshopWorkflowLock.shared(Env.getAD_Client_ID(ctx), tx);
      PO order = WorkshopPolicy.requireOrder(ctx, orderId, tx, false, true);
      WorkshopPolicy.commercialEditable(ctx, order, tx);
      BigDecimal hours = validateJob(ctx, name, product, area, lines);
      replaceActivitiesInTx(ctx, order, replaceIds, tx);
      int jobId = saveJobInTx(ctx, 0, name, product, area, lines, hours, tx);
      addActivityInTx(ctx, order, jobId, 0, tx);
      return jobId;
    });
  }

  /**
   * Requires a name and 1 to 100 lines, each with a name, a valid area, hours and price. Returns
   * the summed hours that saveJobInTx stores on the header, e.g. lines of 1.5 and 2 give 3.5.
   */
  private BigDecimal validateJob(Properties ctx, String name, int product, String area, List<Map<String, String>> lines) {
    if (clean(name).isEmpty() || lines == null || lines.isEmpty() || lines.size() > 100)
      throw new IllegalArgumentException("Indica el nombre y al menos una actividad.");
    validateArea(area);
    if (product > 0) {
      requireChoice(ctx, "M_Product", product, false);
      validateSettings(ctx, Map.of("M_Product_ID", product));
    }
    BigDecimal total = BigDecimal.ZERO;
    for (Map<String, String> line : lines) {
      if (clean(line.get("Name")).isEmpty())
        throw new IllegalArgumentException("Completa el nombre de cada actividad.");
      validateArea(line.get("Area"));
      BigDecimal duration = decimal(line.get("StandardHours"));
      positive(duration, true);
      positive(decimal(line.get("PriceActual")), true);
      total = total.add(duration);
      // A blank reference means no material; a positive id must be a stocked item or a non-stocked
      // service.
      int material = parseReference(line.get("M_Product_ID"));
      if (material > 0)
        requireJobProduct(ctx, material);
    }
    positive(total, false);
    return total;
  }

  private int saveJobInTx(Properties ctx, int source, String name, int product, String area,
      List<Map<String, String>> lines, BigDecimal hours, String tx) {
    // The FOR UPDATE select locks the existing job for this transaction and also rejects a job of
    // another client, since any result other than the id itself fails the comparison.
    if (source > 0
        && DB.getSQLValueEx(tx,
            "SELECT AJ_WorkshopJob_ID FROM adempiere.AJ_WorkshopJob WHERE AJ_WorkshopJob_ID=? AND AD_Client_ID=? FOR UPDATE",
            source, Env.getAD_Client_ID(ctx)) != source)
      throw new IllegalArgumentException("Standard Job no disponible.");
    PO header = po(ctx, "AJ_WorkshopJob", source, tx);
    if (source > 0)
      WorkshopPolicy.record(ctx, header, true);
    else {
      WorkshopPolicy.columns(ctx, "AJ_WorkshopJob", true, "Value");
      header.set_ValueOfColumn("AD_Client_ID", Env.getAD_Client_ID(ctx));
      header.setAD_Org_ID(0);
      // A new job gets organization 0 and a code of "WS-" plus the first 16 characters of a random
      // UUID, 19 characters in all.
      header.set_ValueOfColumn("Value", "WS-" + UUID.randomUUID().toString().substring(0, 16));
    }
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("Name", clean(name));
    // Editing keeps the existing category; only a new job takes its category from the area.
    values.put("Category", source > 0 ? header.get_ValueAsString("Category") : clean(area));
    values.put("Area", clean(area));
    values.put("M_Product_ID", product > 0 ? product : null);
    values.put("StandardHours", hours);
    put(ctx, header, values);
    header.saveEx();
    WorkshopPolicy.columns(ctx, "AJ_WorkshopJobLine", true,
        "Name", "SubArea", "SubActivity", "MaterialName", "M_Product_ID", "Area",
        "StandardHours", "PriceActual", "SeqNo", "AJ_WorkshopJob_ID", "IsActive");
    // Line positions are 10, 20, 30 and so on. A row already at a position is updated in place,
    // otherwise a new one is created with the header's client and organization; with three
    // definitions, positions 10 to 30 are written and any active line at 40 or above is
    // deactivated below.
    int seq = 0;
    for (Map<String, String> definition : lines) {
      seq += 10;
      int current = DB.getSQLValueEx(tx,
          "SELECT AJ_WorkshopJobLine_ID FROM adempiere.AJ_WorkshopJobLine WHERE AJ_WorkshopJob_ID=? AND SeqNo=?",
          header.get_ID(), seq);
      // A missing line comes back as a negative value, which max turns into 0 so po creates a new
      // record.
      PO line = po(ctx, "AJ_WorkshopJobLine", Math.max(0, current), tx);
      if (current > 0)
        WorkshopPolicy.record(ctx, line, true);
      else {
        line.set_ValueOfColumn("AD_Client_ID", header.getAD_Client_ID());
        line.setAD_Org_ID(header.getAD_Org_ID());
      }
      int material = parseReference(definition.get("M_Product_ID"));
      // A referenced product's name overrides any free-text material name sent with the line.
      String materialName = material > 0 ? choiceName(ctx, "M_Product", material) : clean(definition.get("MaterialName"));
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("AJ_WorkshopJob_ID", header.get_ID());
      fields.put("SeqNo", seq);
      fields.put("Name", clean(definition.get("Name")));
      // SubArea and SubActivity are set only when the definition carries the key, so omitting them
      // leaves the stored values of a reused line untouched.
      if (definition.containsKey("SubArea"))
        fields.put("SubArea", clean(definition.get("SubArea")));
      if (definition.containsKey("SubActivity"))
        fields.put("SubActivity", clean(definition.get("SubActivity")));
      fields.put("MaterialName", materialName);
      fields.put("M_Product_ID", material > 0 ? material : null);
      fields.put("Area", clean(definition.get("Area")));
      fields.put("StandardHours", decimal(definition.get("StandardHours")));
      fields.put("PriceActual", decimal(definition.get("PriceActual")));
      put(ctx, line, fields);
      // Reactivates a reused line that an earlier, shorter save had deactivated.
      line.set_ValueOfColumn("IsActive", true);
      line.saveEx();
    }
    // Surplus lines are deactivated, not deleted, so a later save with more lines can bring them
    // back.
    try (PreparedStatement p = DB.prepareStatement(
        "SELECT AJ_WorkshopJobLine_ID FROM adempiere.AJ_WorkshopJobLine WHERE AJ_WorkshopJob_ID=? AND SeqNo>? AND IsActive='Y'", tx)) {
      p.setInt(1, header.get_ID());
      p.setInt(2, seq);
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next()) {
          PO line = po(ctx, "AJ_WorkshopJobLine", rows.getInt(1), tx);
          WorkshopPolicy.record(ctx, line, true);
          line.set_ValueOfColumn("IsActive", false);
          line.saveEx();
        }
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudo actualizar el catálogo.", ex);
    }
    return header.get_ID();
  }

  private static void validateArea(String area) {
    // The area must be non-empty after clean and at most 80 characters.
    if (clean(area).isEmpty() || clean(area).length() > 80)
      throw new IllegalArgumentException("Indica un área válida de hasta 80 caracteres.");
  }

  /**
   * Builds a sorted, duplicate-free union of six built-in area names, the active values of the "AJ
   * Workshop Areas" reference (translated name when non-empty, else the base name) and the areas
   * used by active jobs. TreeSet sorts by plain string order, so accented initials sort after
   * unaccented ones.
   */
  public List<String> areas(Properties ctx) {
    WorkshopPolicy.require(ctx, false);
    Set<String> values = new TreeSet<>(Arrays.asList(
        "Mecánica", "Diagnóstico", "Lubricación", "Electricidad", "Pintura", "Desabolladura"));
    String sql = "SELECT COALESCE(NULLIF(t.Name,''),l.Name) FROM adempiere.AD_Ref_List l "
        + "JOIN adempiere.AD_Reference r ON r.AD_Reference_ID=l.AD_Reference_ID "
        + "LEFT JOIN adempiere.AD_Ref_List_Trl t ON t.AD_Ref_List_ID=l.AD_Ref_List_ID "
        + "AND t.AD_Language=? WHERE r.Name='AJ Workshop Areas' AND r.IsActive='Y' "
        + "AND l.IsActive='Y' AND l.AD_Client_ID=0 ORDER BY l.Value";
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setString(1, Env.getAD_Language(ctx));
      try (ResultSet rows = p.executeQuery()) {
        while (rows.next())
          values.add(rows.getString(1));
      }
    } catch (SQLException ex) {
      throw new IllegalStateException("No se pudieron consultar las áreas del taller.", ex);
    }
    for (Row job : jobs(ctx))
      if (!job.text("Area").isEmpty())
        values.add(job.text("Area"));
    return new ArrayList<>(values);
  }

  private static int parseReference(String id) {
    // A blank value means no product (0); a non-numeric value throws NumberFormatException, and a
    // negative one is rejected below.
    int value = clean(id).isEmpty() ? 0 : Integer.parseInt(id);
    if (value < 0)
      throw new IllegalArgumentException("Selecciona un producto válido.");
    return value;
  }

  private static void requireStockMaterial(Properties ctx, int id) {
    requireChoice(ctx, "M_Product", id, false);
    WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
    PO product = po(ctx, "M_Product", id, null);
    if (!"I".equals(product.get_ValueAsString("ProductType")) || !product.get_ValueAsBoolean("IsStocked"))
      throw new IllegalArgumentException("Selecciona un producto almacenable para el material previsto.");
  }

  /**
   * Accepts either a stocked item (type I) or a non-stocked service (type S), rejecting stocked
   * services and non-stocked items; returns true only for the service case.
   */
  private static boolean requireJobProduct(Properties ctx, int id) {
    requireChoice(ctx, "M_Product", id, false);
    WorkshopPolicy.columns(ctx, "M_Product", false, "ProductType", "IsStocked");
    PO product = po(ctx, "M_Product", id, null);
    boolean service = "S".equals(product.get_ValueAsString("ProductType")) && !product.get_ValueAsBoolean("IsStocked");
    if (!service && (!"I".equals(product.get_ValueAsString("ProductType")) || !product.get_ValueAsBoolean("IsStocked")))
      throw new IllegalArgumentException("Selecciona un material almacenable o un servicio no almacenable.");
    return service;
  }

  public List<Row> jobLines(Properties ctx, int jobId) {
    // The job must be among the active jobs that jobs(ctx) returns, which covers both existence
    // and visibility; its active lines are then returned in SeqNo order.
    Row job = jobs(ctx).stream().filter(j -> j.id("AJ_WorkshopJob_ID") == jobId).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Standard Job no disponible."));
    return list(ctx, "AJ_WorkshopJobLine", "AJ_WorkshopJob_ID=? AND IsActive='Y'",
        new Object[] { job.id("AJ_WorkshopJob_ID") }, "SeqNo,AJ_WorkshopJobLine_ID", 0, 201, false);
  }

}
