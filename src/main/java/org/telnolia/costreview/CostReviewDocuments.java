/*
 * Turns a cost finding and its analysis into lists of source documents the current user may read.
 * references collects table:id keys from the analysis prose and its evidence citations.
 * resolveReference then maps each key onto the shipment, invoice, production, inventory or
 * movement document it belongs to, going through cost details, transactions or landed-cost
 * allocations where needed. describe picks a route by the finding's issue type and fills a
 * documents array, plus a financial comparison for margin findings. Every lookup first asks
 * AssistantSecurity for field and record access and filters its SQL by the context client and
 * usually the finding's product, so a refused check drops that document.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MCostDetail;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves access-filtered document context for a cost finding.
 */
public final class CostReviewDocuments {
  /**
   * Caps describe's documents array at 8 entries; references uses eight times five, 40, as its own
   * output cap.
   */
  private static final int MAX_DOCUMENTS = 8;
  /**
   * Caps both the number of distinct table:id keys collected in references and the number of
   * citation entries scanned.
   */
  private static final int MAX_REFERENCES = 20;
  /**
   * Group 1 captures a table name, optionally suffixed _ID, or a Spanish phrase naming a receipt
   * or delivery line. Group 2 captures up to ten digits after an optional ':', '=' or '#'.
   * Example: "M_CostDetail_ID = 42" gives "M_CostDetail_ID" and "42", and "línea de la recepción
   * 57" gives the phrase and "57". A digit run longer than ten does not match, because \b cannot
   * follow a digit.
   */
  private static final Pattern EXPLICIT_REFERENCE = Pattern.compile(
      "(?i)((?:M_InOutLine|C_InvoiceLine|M_ProductionLine|M_InventoryLine|M_MovementLine|"
          + "M_Transaction|C_LandedCostAllocation|M_CostDetail)(?:_ID)?|"
          + "l[íi]nea\\s+(?:de\\s+)?(?:la\\s+)?(?:recepci[oó]n|entrada|entrega|despacho))"
          + "\\s*[:=#]?\\s*(\\d{1,10})\\b");

  private CostReviewDocuments() {}

  /**
   * Exposes the same compiled pattern so other code scans text by identical rules, with the group
   * numbering described on the field.
   */
  public static Pattern referencePattern() {
    return EXPLICIT_REFERENCE;
  }

  /**
   * Maps group 1 of a match to a canonical table name, or null for null or unknown tokens.
   * Example: "m_costdetail_id" loses its _ID case-insensitively, then matches "M_CostDetail"
   * ignoring case.
   */
  public static String referenceSource(String token) {
    if (token == null) {
      return null;
    }
    // Every Spanish phrase alternative in the pattern starts with línea/linea, and all of them
    // resolve to shipment lines.
    if (token.toLowerCase(Locale.ROOT).matches("l[íi]nea.*")) {
      return "M_InOutLine";
    }
    String value = token.replaceFirst("(?i)_ID$", "");
    // This list must stay in step with the pattern alternatives and isReferenceTable; a name
    // matched by the pattern but missing here is dropped.
    for (String allowed : new String[] {
        "M_InOutLine",
        "C_InvoiceLine",
        "M_ProductionLine",
        "M_InventoryLine",
        "M_MovementLine",
        "M_Transaction",
        "C_LandedCostAllocation",
        "M_CostDetail"
    }) {
      // Returns the canonical spelling because resolveReference and isReferenceTable compare with
      // case-sensitive equals.
      if (allowed.equalsIgnoreCase(value)) {
        return allowed;
      }
    }
    return null;
  }

  /** Resolves records cited in the analysis into readable document references. */
  public static JSONArray references(Properties ctx, JSONObject finding, JSONObject analysis) {
    JSONArray result = new JSONArray();
    // Every early exit returns the same empty array, so callers never receive null.
    if (ctx == null || finding == null || analysis == null) {
      return result;
    }
    // The finding's product is bound into nearly every later query, so without a positive id
    // nothing can be scoped.
    int product = finding.optInt("M_Product_ID", 0);
    if (product <= 0) {
      return result;
    }
    // Without an evidence array, the loop below runs zero times and only the analysis prose is
    // scanned.
    JSONArray cited = analysis.optJSONArray("evidence");
    if (cited == null) {
      cited = new JSONArray();
    }
    // Product read access is checked once up front; a denial returns the empty list before any
    // source record is touched.
    try {
      AssistantSecurity.requireFields(
          ctx,
          MTable.getTable_ID("M_Product"),
          "M_Product_ID",
          "AD_Client_ID");
      AssistantSecurity.requireRecordRead(
          ctx,
          MTable.getTable_ID("M_Product"),
          product,
          null);
    } catch (SecurityException denied) {
      return result;
    }
    // LinkedHashSet drops duplicate keys and keeps first-seen order: cause, suggestion and
    // recommendation first, then each citation's structured pair and its text.
    Set<String> requested = new LinkedHashSet<>();
    proseReferences(analysis.optString("cause", "")
        + " " + analysis.optString("suggestion", "")
        + " " + analysis.optString("recommendation", ""), requested);
    // At most 20 citation entries are read, and the loop also stops once 20 distinct keys are
    // held; proseReferences enforces the same limit per match.
    for (int i = 0; i < Math.min(cited.length(), MAX_REFERENCES) && requested.size() < MAX_REFERENCES; i++) {
      JSONObject citation = cited.optJSONObject(i);
      if (citation == null) {
        continue;
      }
      String table = citation.optString("table", "");
      int id = citation.optInt("recordId", 0);
      // Structured pairs must already use the exact canonical table name, since no case folding is
      // applied here, unlike prose matches.
      if (id > 0 && isReferenceTable(table)) {
        requested.add(table + ":" + id);
      }
      // A citation's free text can name further records, scanned with the same pattern and the
      // same 20-key limit.
      proseReferences(citation.optString("explanation", "")
          + " " + citation.optString("text", "")
          + " " + citation.optString("label", ""), requested);
    }
    // Holds keys already dispatched in this call so addReference resolves each source at most
    // once.
    Set<String> seen = new LinkedHashSet<>();
    for (String key : requested) {
      // Keys are built as table + ":" + id and table names contain no colon. Example:
      // "C_InvoiceLine:88" splits into "C_InvoiceLine" and 88.
      int split = key.lastIndexOf(':');
      addReference(
          ctx,
          finding,
          product,
          key.substring(0, split),
          parseId(key.substring(split + 1)),
          result,
          seen);
    }
    return result;
  }

  /**
   * Adds a key for each match whose digits parse to a positive int and whose token maps to a known
   * table, stopping at 20 keys. Example: "ver M_Transaction#15" adds "M_Transaction:15".
   */
  private static void proseReferences(String text, Set<String> requested) {
    Matcher matches = EXPLICIT_REFERENCE.matcher(text);
    while (matches.find() && requested.size() < MAX_REFERENCES) {
      // Ten digits can exceed Integer.MAX_VALUE; parseId then returns 0 and the match is skipped.
      int id = parseId(matches.group(2));
      String table = referenceSource(matches.group(1));
      if (id > 0 && table != null) {
        requested.add(table + ":" + id);
      }
    }
  }

  /**
   * Any parse failure, including null or overflow such as "9999999999", yields 0, which every
   * caller treats as no record.
   */
  private static int parseId(String value) {
    try {
      return Integer.parseInt(value);
    } catch (RuntimeException ex) {
      return 0;
    }
  }

  /**
   * Guards one key: it stops once the output holds 40 entries, rejects non-positive ids and
   * unknown tables, and skips keys already in seen.
   */
  private static void addReference(
      Properties ctx,
      JSONObject finding,
      int product,
      String table,
      int id,
      JSONArray result,
      Set<String> seen) {
    if (result.length() >= MAX_DOCUMENTS * 5 || id <= 0 || !isReferenceTable(table)) {
      return;
    }
    String key = table + ":" + id;
    if (!seen.add(key)) {
      return;
    }
    // A SQL failure is wrapped in an AdempiereException and ends the whole references call,
    // whereas a denial only skips this key.
    try {
      resolveReference(ctx, finding, product, table, id, result);
    } catch (SecurityException ignored) {
      // A cited source contributes no evidence unless product and source ownership validate.
    } catch (java.sql.SQLException failure) {
      throw new org.adempiere.exceptions.AdempiereException(
          "No fue posible abrir la referencia de recepción.", failure);
    }
  }

  /**
   * Transactions, production/inventory/movement lines and invoice lines go to dedicated resolvers.
   * Shipment lines, landed-cost allocations and cost details are first reduced to an M_InOutLine
   * id. They then share the shipment-line query at the end, and whatever resolves is written into
   * out.
   */
  private static void resolveReference(
      Properties ctx,
      JSONObject finding,
      int product,
      String table,
      int sourceId,
      JSONArray out) throws java.sql.SQLException {
    // The context client is bound into every query here, so records of another client yield no
    // row.
    int client = Env.getAD_Client_ID(ctx);
    if ("M_Transaction".equals(table)) {
      resolveTransaction(ctx, product, sourceId, out);
      return;
    }
    if ("M_ProductionLine".equals(table)
        || "M_InventoryLine".equals(table)
        || "M_MovementLine".equals(table)) {
      resolveSimpleOrigin(ctx, product, table, sourceId, out);
      return;
    }
    if ("C_InvoiceLine".equals(table)) {
      resolveInvoiceLine(ctx, product, sourceId, out);
      return;
    }
    // Each branch below sets lineId; only the allocation branch sets invoiceLineId and only the
    // cost-detail branch sets sourceDate.
    String lineTable;
    int lineId;
    int invoiceLineId = 0;
    String sourceDate = null;
    // A shipment line is its own line id; its access is checked here and again before the shared
    // query.
    if ("M_InOutLine".equals(table)) {
      lineTable = "M_InOutLine";
      AssistantSecurity.requireFields(ctx, MTable.getTable_ID(lineTable),
          lineTable + "_ID", "M_InOut_ID", "Line", "M_Product_ID", "AD_Client_ID");
      AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID(lineTable), sourceId, null);
      lineId = sourceId;
    } else if ("C_LandedCostAllocation".equals(table)) {
      lineTable = "C_LandedCostAllocation";
      AssistantSecurity.requireFields(ctx, MTable.getTable_ID(lineTable),
          lineTable + "_ID", "M_InOutLine_ID", "C_InvoiceLine_ID", "M_Product_ID", "AD_Client_ID");
      AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID(lineTable), sourceId, null);
      // The allocation must belong to the context client and the finding's product, or nothing is
      // added. Its shipment line feeds the shared query, and its invoice line becomes the
      // additional-cost entry.
      String sql = "SELECT M_InOutLine_ID,C_InvoiceLine_ID FROM adempiere.C_LandedCostAllocation "
          + "WHERE C_LandedCostAllocation_ID=? AND AD_Client_ID=? AND M_Product_ID=?";
      try (Connection c = DB.getConnectionRO();
          PreparedStatement p = c.prepareStatement(sql)) {
        p.setInt(1, sourceId);
        p.setInt(2, client);
        p.setInt(3, product);
        try (ResultSet r = p.executeQuery()) {
          if (!r.next()) {
            return;
          }
          lineId = r.getInt(1);
          invoiceLineId = r.getInt(2);
        }
      }
    } else if ("M_CostDetail".equals(table)) {
      lineTable = "M_CostDetail";
      AssistantSecurity.requireFields(ctx, MCostDetail.Table_ID,
          lineTable + "_ID", "M_InOutLine_ID", "M_Product_ID", "AD_Client_ID");
      AssistantSecurity.requireRecordRead(ctx, MCostDetail.Table_ID, sourceId, null);
      // The second field check covers the origin columns read only when the cost detail has no
      // shipment line.
      AssistantSecurity.requireFields(ctx, MCostDetail.Table_ID, "DateAcct",
          "M_ProductionLine_ID", "M_InventoryLine_ID", "M_MovementLine_ID", "M_Transaction_ID");
      String sql = "SELECT M_InOutLine_ID,DateAcct,M_ProductionLine_ID,M_InventoryLine_ID,"
          + "M_MovementLine_ID,M_Transaction_ID FROM adempiere.M_CostDetail "
          + "WHERE M_CostDetail_ID=? AND AD_Client_ID=? AND M_Product_ID=?";
      try (Connection c = DB.getConnectionRO();
          PreparedStatement p = c.prepareStatement(sql)) {
        p.setInt(1, sourceId);
        p.setInt(2, client);
        p.setInt(3, product);
        try (ResultSet r = p.executeQuery()) {
          if (!r.next()) {
            return;
          }
          lineId = r.getInt(1);
          // The cost detail's accounting date, as a java.sql.Date string such as "2020-03-31",
          // later replaces the document date.
          sourceDate = r.getDate(2) != null ? r.getDate(2).toString() : null;
          // Without a shipment line, the origin columns are tried in order production, inventory,
          // movement, transaction; the first that resolves is used.
          if (lineId <= 0) {
            String[] origins = { "M_ProductionLine", "M_InventoryLine", "M_MovementLine", "M_Transaction" };
            for (int i = 0; i < origins.length; i++) {
              // Result columns 3 to 6 line up with origins[0] to origins[3].
              if (r.getInt(3 + i) > 0) {
                JSONArray origin = new JSONArray();
                // Recursion into a scratch array; a SecurityException from that lookup propagates
                // out of this method to addReference.
                resolveReference(ctx, null, product, origins[i], r.getInt(3 + i), origin);
                if (origin.length() > 0) {
                  // The resolved origin is relabelled with the cost detail as its source and given
                  // the accounting date, so appendReference deduplicates it as M_CostDetail:id.
                  JSONObject ref = origin.getJSONObject(0)
                      .put("sourceTable", table)
                      .put("sourceId", sourceId)
                      .put("date", sourceDate != null ? sourceDate : JSONObject.NULL)
                      .put("dateMeaning", "Fecha contable del costo");
                  appendReference(out, ref);
                  return;
                }
              }
            }
            // No origin resolved, so a placeholder with the accounting date and canOpen false
            // still records the cost detail.
            appendReference(out, new JSONObject()
                .put("sourceTable", table).put("sourceId", sourceId)
                .put("date", sourceDate != null ? sourceDate : JSONObject.NULL)
                .put("documentType", "Costo")
                .put("dateMeaning", "Fecha contable del costo")
                .put("canOpen", false));
            return;
          }
        }
      }
    } else {
      // Any other table name adds nothing.
      return;
    }
    // Allocation or cost-detail rows may carry a zero shipment line, leaving nothing to look up.
    if (lineId <= 0) {
      return;
    }
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_InOutLine"), "M_InOutLine_ID",
        "M_InOut_ID", "Line", "M_Product_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "M_InOut_ID", "DocumentNo",
        "DateAcct", "IsSOTrx", "MovementType", "AD_Client_ID");
    // Checks the line record now; the header is checked once its id comes back in the row.
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_InOutLine"), lineId, null);
    // The join matches both id and client, and the WHERE clause requires the finding's product. A
    // line of another product or client returns no row, so nothing is added.
    String sql = "SELECT l.M_InOutLine_ID,l.Line,l.M_Product_ID,i.M_InOut_ID,i.DateAcct,"
        + "i.DocumentNo,i.IsSOTrx,i.MovementType FROM adempiere.M_InOutLine l "
        + "JOIN adempiere.M_InOut i ON i.M_InOut_ID=l.M_InOut_ID AND i.AD_Client_ID=l.AD_Client_ID "
        + "WHERE l.M_InOutLine_ID=? AND l.AD_Client_ID=? AND l.M_Product_ID=?";
    try (Connection connection = DB.getConnectionRO();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, lineId);
      statement.setInt(2, client);
      statement.setInt(3, product);
      try (ResultSet row = statement.executeQuery()) {
        if (!row.next()) {
          return;
        }
        int headerId = row.getInt(4);
        AssistantSecurity.requireRecordRead(ctx, MInOut.Table_ID, headerId, null);
        int line = row.getInt(2);
        String documentNo = row.getString(6);
        boolean sales = "Y".equals(row.getString(7));
        String documentType = sales ? "Despacho" : "Recepción";
        String label = "Línea " + line + (sales ? " del despacho" : " de la recepción")
            + " N.º " + documentNo;
        // sourceTable and sourceId keep the cited record for deduplication, while table and id
        // point at the openable header document.
        JSONObject reference = new JSONObject()
            .put("sourceTable", table)
            .put("sourceId", sourceId)
            .put("receiptLineId", lineId)
            .put("table", "M_InOut")
            .put("id", headerId)
            .put("documentNo", documentNo)
            .put("line", line)
            .put("lineTable", "M_InOutLine")
            .put("lineId", lineId)
            .put("date", row.getDate(5) != null ? row.getDate(5).toString() : JSONObject.NULL)
            .put("documentDate", row.getDate(5) != null ? row.getDate(5).toString() : JSONObject.NULL)
            .put("documentType", documentType)
            .put("label", label)
            .put("canOpen", true)
            .put("sourceLineTable", "M_InOutLine")
            .put("sourceLineId", lineId);
        // For cost details, the cost's accounting date replaces date, while documentDate keeps the
        // shipment's own date.
        if ("M_CostDetail".equals(table)) {
          reference.put("sourceDate", sourceDate != null ? sourceDate : JSONObject.NULL)
              .put("date", sourceDate != null ? sourceDate : JSONObject.NULL)
              .put("dateMeaning", "Fecha contable del costo");
        }
        if ("C_LandedCostAllocation".equals(table)) {
          // The toString round-trip deep-copies the object, so edits to primary leave reference
          // untouched for the second append below.
          JSONObject primary = new JSONObject(reference.toString()).put("documentType", "Costo adicional");
          // With allocationCharge true, the invoice lookup drops the product filter and accepts
          // only purchase invoices.
          if (invoiceLineId > 0) {
            JSONArray invoices = new JSONArray();
            try {
              resolveInvoiceLine(ctx, product, invoiceLineId, invoices, true);
            } catch (SecurityException ignored) {
              // Keep the shipment context when the invoice cannot be read by this user.
            }
            // A resolved invoice replaces the shipment copy as the primary entry but keeps
            // pointing back at the shipment line.
            if (invoices.length() > 0) {
              primary = invoices.getJSONObject(0)
                  .put("sourceTable", table)
                  .put("sourceId", sourceId)
                  .put("documentType", "Costo adicional · Factura de compra")
                  .put("sourceLineTable", "M_InOutLine")
                  .put("sourceLineId", lineId);
            }
          }
          appendReference(out, primary);
          // A second entry keyed M_InOutLine:lineId lists the shipment line itself;
          // appendReference skips it if that line is already present.
          appendReference(out, new JSONObject(reference.toString())
              .put("sourceTable", "M_InOutLine")
              .put("sourceId", lineId));
        } else {
          appendReference(out, reference);
        }
      }
    }
  }

  /**
   * Treats entries with equal sourceTable and sourceId as duplicates regardless of other fields,
   * so the first one wins. It then appends only while fewer than 40 entries exist.
   */
  private static void appendReference(JSONArray out, JSONObject reference) {
    for (int i = 0; i < out.length(); i++) {
      JSONObject previous = out.getJSONObject(i);
      if (previous.optString("sourceTable").equals(reference.optString("sourceTable"))
          && previous.optInt("sourceId") == reference.optInt("sourceId")) {
        return;
      }
    }
    if (out.length() < MAX_DOCUMENTS * 5) {
      out.put(reference);
    }
  }

  /**
   * Follows the transaction's first non-zero line column, in order shipment, production,
   * inventory, movement. That line's reference is relabelled as coming from the transaction.
   */
  private static void resolveTransaction(Properties ctx, int product, int sourceId, JSONArray out)
      throws java.sql.SQLException {
    int client = Env.getAD_Client_ID(ctx);
    int table = MTable.getTable_ID("M_Transaction");
    AssistantSecurity.requireFields(ctx, table, "M_Transaction_ID", "M_Product_ID",
        "M_InOutLine_ID", "M_ProductionLine_ID", "M_InventoryLine_ID", "M_MovementLine_ID",
        "MovementDate", "AD_Client_ID");
    AssistantSecurity.requireRecordRead(ctx, table, sourceId, null);
    String sql = "SELECT M_InOutLine_ID,M_ProductionLine_ID,M_InventoryLine_ID,M_MovementLine_ID,"
        + "MovementDate FROM adempiere.M_Transaction "
        + "WHERE M_Transaction_ID=? AND AD_Client_ID=? AND M_Product_ID=?";
    try (Connection c = DB.getConnectionRO();
        PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, sourceId);
      p.setInt(2, client);
      p.setInt(3, product);
      try (ResultSet r = p.executeQuery()) {
        if (!r.next()) {
          return;
        }
        String[] tables = { "M_InOutLine", "M_ProductionLine", "M_InventoryLine", "M_MovementLine" };
        // The transaction's MovementDate, used below only when present.
        String sourceDate = r.getDate(5) == null ? null : r.getDate(5).toString();
        for (int i = 1; i <= 4; i++) {
          if (r.getInt(i) > 0) {
            JSONArray resolved = new JSONArray();
            // Recursing through resolveReference applies that line table's own access checks and
            // product filter.
            resolveReference(ctx, null, product, tables[i - 1], r.getInt(i), resolved);
            if (resolved.length() > 0) {
              JSONObject ref = resolved.optJSONObject(0);
              if (ref != null) {
                // The object is modified in place; verificationSources names the transaction that
                // was cited.
                ref.put("sourceTable", "M_Transaction").put("sourceId", sourceId);
                ref.put("verificationSources", new JSONArray().put(new JSONObject()
                    .put("table", "M_Transaction").put("id", sourceId)));
                // Without a MovementDate, the line document's own date stays in date.
                if (sourceDate != null) {
                  ref.put("sourceDate", sourceDate).put("date", sourceDate)
                      .put("dateMeaning", "Fecha del movimiento");
                }
                appendReference(out, ref);
              }
              // Stops after the first line column that produced output, even when its entry was
              // not an object.
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Maps a line table to its header table, key column and display type; any name other than
   * production or inventory is treated as a movement line. All three headers use MovementDate.
   */
  private static void resolveSimpleOrigin(Properties ctx, int product,
      String lineTable, int lineId, JSONArray out) throws java.sql.SQLException {
    String headerTable;
    String key;
    String dateColumn;
    String type;
    if ("M_ProductionLine".equals(lineTable)) {
      headerTable = "M_Production";
      key = "M_Production_ID";
      dateColumn = "MovementDate";
      type = "Producción";
    } else if ("M_InventoryLine".equals(lineTable)) {
      headerTable = "M_Inventory";
      key = "M_Inventory_ID";
      dateColumn = "MovementDate";
      type = "Inventario";
    } else {
      headerTable = "M_Movement";
      key = "M_Movement_ID";
      dateColumn = "MovementDate";
      type = "Movimiento";
    }
    int client = Env.getAD_Client_ID(ctx);
    int lineTableId = MTable.getTable_ID(lineTable);
    int headerTableId = MTable.getTable_ID(headerTable);
    AssistantSecurity.requireFields(ctx, lineTableId, lineTable + "_ID", key,
        "Line", "M_Product_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, headerTableId, key, "DocumentNo",
        dateColumn, "AD_Client_ID");
    AssistantSecurity.requireRecordRead(ctx, lineTableId, lineId, null);
    // The names concatenated here come from the fixed values above and from lineTable, which
    // callers pass only as one of the three literal line tables. The ids are bound as parameters.
    String sql = "SELECT l." + key + ",l.Line,l.M_Product_ID,h.DocumentNo,h." + dateColumn
        + " FROM adempiere." + lineTable + " l "
        + "JOIN adempiere." + headerTable + " h ON h." + key + "=l." + key
        + " AND h.AD_Client_ID=l.AD_Client_ID WHERE l." + lineTable
        + "_ID=? AND l.AD_Client_ID=? AND l.M_Product_ID=?";
    try (Connection c = DB.getConnectionRO();
        PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, lineId);
      p.setInt(2, client);
      p.setInt(3, product);
      try (ResultSet r = p.executeQuery()) {
        // No row means the line belongs to another product or client, and nothing is added.
        if (!r.next()) return;
        int headerId = r.getInt(1);
        AssistantSecurity.requireRecordRead(ctx, headerTableId, headerId, null);
        int line = r.getInt(2);
        String no = r.getString(4);
        String date = r.getDate(5) == null ? null : r.getDate(5).toString();
        // Written straight into out without appendReference; in references the 40-entry cap and
        // seen check run before this call.
        out.put(new JSONObject().put("sourceTable", lineTable).put("sourceId", lineId)
            .put("table", headerTable).put("id", headerId)
            .put("documentNo", no).put("lineTable", lineTable).put("lineId", lineId).put("line", line)
            .put("date", date == null ? JSONObject.NULL : date)
            .put("documentDate", date == null ? JSONObject.NULL : date)
            .put("documentType", type)
            .put("label", type + " N.º " + no).put("canOpen", true));
      }
    }
  }

  /**
   * The plain invoice-line lookup requires the line's product to match the finding's.
   */
  private static void resolveInvoiceLine(Properties ctx, int product, int lineId, JSONArray out)
      throws java.sql.SQLException {
    resolveInvoiceLine(ctx, product, lineId, out, false);
  }

  /**
   * allocationCharge switches the filter: false appends the product condition, true instead
   * requires a purchase invoice. The number of bound parameters must match the chosen SQL.
   */
  private static void resolveInvoiceLine(Properties ctx, int product, int lineId, JSONArray out,
      boolean allocationCharge) throws java.sql.SQLException {
    int client = Env.getAD_Client_ID(ctx);
    int lineTable = MTable.getTable_ID("C_InvoiceLine");
    AssistantSecurity.requireFields(ctx, lineTable, "C_InvoiceLine_ID", "C_Invoice_ID",
        "Line", "M_Product_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "C_Invoice_ID", "DocumentNo",
        "DateAcct", "IsSOTrx", "AD_Client_ID");
    AssistantSecurity.requireRecordRead(ctx, lineTable, lineId, null);
    String sql = "SELECT l.Line,l.M_Product_ID,i.C_Invoice_ID,i.DocumentNo,i.DateAcct,i.IsSOTrx "
        + "FROM adempiere.C_InvoiceLine l "
        + "JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID "
        + "AND i.AD_Client_ID=l.AD_Client_ID WHERE l.C_InvoiceLine_ID=? AND l.AD_Client_ID=?"
        + (allocationCharge ? " AND i.IsSOTrx='N'" : " AND l.M_Product_ID=?");
    try (Connection c = DB.getConnectionRO();
        PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, lineId);
      p.setInt(2, client);
      // The third parameter exists only in the product-filtered form of the SQL.
      if (!allocationCharge) {
        p.setInt(3, product);
      }
      try (ResultSet r = p.executeQuery()) {
        if (!r.next()) return;
        int invoiceId = r.getInt(3);
        AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, invoiceId, null);
        String no = r.getString(4);
        int line = r.getInt(1);
        String date = r.getDate(5) == null ? null : r.getDate(5).toString();
        // IsSOTrx 'Y' gives a sales invoice label, otherwise a purchase invoice label.
        boolean sales = "Y".equals(r.getString(6));
        String documentType = sales ? "Factura de venta" : "Factura de compra";
        out.put(new JSONObject().put("sourceTable", "C_InvoiceLine").put("sourceId", lineId)
            .put("table", "C_Invoice").put("id", invoiceId)
            .put("documentNo", no).put("line", line).put("lineTable", "C_InvoiceLine").put("lineId", lineId)
            .put("date", date == null ? JSONObject.NULL : date)
            .put("documentDate", date == null ? JSONObject.NULL : date)
            .put("documentType", documentType)
            .put("label", "Línea " + line + " de la factura N.º " + no).put("canOpen", true));
      }
    }
  }

  /**
   * A case-sensitive membership test used for structured citations and in addReference;
   * referenceSource supplies canonical names that pass it.
   */
  private static boolean isReferenceTable(String table) {
    return "M_InOutLine".equals(table)
        || "C_LandedCostAllocation".equals(table)
        || "M_CostDetail".equals(table)
        || "C_InvoiceLine".equals(table)
        || "M_Transaction".equals(table)
        || "M_ProductionLine".equals(table)
        || "M_InventoryLine".equals(table)
        || "M_MovementLine".equals(table);
  }

  /** Returns ordered, access-filtered document context for the finding. */
  public static JSONObject describe(Properties ctx, JSONObject finding) {
    // The documents array always exists, even when nothing resolves or the issue type is unknown.
    JSONObject out = new JSONObject().put("documents", new JSONArray());
    JSONObject comparison = new JSONObject();
    // IssueType takes precedence over type; any unlisted type leaves just the empty documents
    // array.
    String type = finding.optString("IssueType", finding.optString("type"));
    // A denied check stops its branch but keeps whatever documents were already added.
    try {
      if ("MARGIN_CHANGE".equals(type)) {
        margin(ctx, finding, out, comparison);
      } else if ("COST_CHANGE".equals(type)) {
        cost(ctx, finding, out);
      } else if ("PRODUCTION_COST_CHANGE".equals(type)) {
        // Production findings point Record_ID directly at a production line, whose full reference
        // object goes into documents.
        resolveSimpleOrigin(ctx, finding.optInt("M_Product_ID"), "M_ProductionLine",
            finding.optInt("Record_ID"), out.getJSONArray("documents"));
      } else if ("ZERO_COST".equals(type) || "NEGATIVE_CLOSING_STOCK".equals(type)) {
        cost(ctx, finding, out);
      }
    } catch (SecurityException ignored) {
      // Records the user may not read are left out of the result.
    } catch (java.sql.SQLException failure) {
      throw new org.adempiere.exceptions.AdempiereException(
          "No fue posible leer los documentos del hallazgo.", failure);
    }
    // Top-level currencyCode and uomName are copied only when the comparison holds them as
    // non-null values.
    if (comparison.length() > 0) {
      out.put("financialComparison", comparison);
      if (comparison.has("currencyCode") && !comparison.isNull("currencyCode")) {
        out.put("currencyCode", comparison.get("currencyCode"));
      }
      if (comparison.has("uomName") && !comparison.isNull("uomName")) {
        out.put("uomName", comparison.get("uomName"));
      }
    }
    return out;
  }

  /**
   * When Evidence exists and its Basis is not INVOICE_LINE, the comparison comes from aggregate
   * evidence amounts plus labels, and no documents are added. Otherwise the sales invoice line is
   * looked up, and its shipment is added when quantities agree.
   */
  private static void margin(Properties ctx, JSONObject finding, JSONObject out, JSONObject comparison)
      throws java.sql.SQLException {
    JSONObject evidence = finding.optJSONObject("Evidence");
    if (evidence != null && !"INVOICE_LINE".equals(evidence.optString("Basis"))) {
      // A missing Basis still enters this branch and defaults to MONTH_WEIGHTED; the period date
      // prefers DateAcct, then DateFrom.
      comparison.put("basis", evidence.optString("Basis", "MONTH_WEIGHTED"))
          .put("salesAmount", amount(evidence, "SalesAmt"))
          .put("shipmentCost", amount(evidence, "ShipmentCost"))
          .put("periodDate", finding.optString("DateAcct", finding.optString("DateFrom")));
      JSONObject labels = new JSONObject();
      // Labels are optional here; a denial leaves the comparison without currency and unit instead
      // of aborting.
      try { labels(ctx, finding, labels); } catch (SecurityException ignored) { }
      if (labels.has("currencyCode")) comparison.put("currencyCode", labels.get("currencyCode"));
      if (labels.has("uomName")) comparison.put("uomName", labels.get("uomName"));
      return;
    }
    int lineId = finding.optInt("Record_ID");
    // The invoice-line path needs a positive Record_ID that names a C_InvoiceLine.
    if (lineId <= 0 || !"C_InvoiceLine".equals(finding.optString("SourceTable"))) {
      return;
    }
    int invoiceTable = MInvoice.Table_ID;
    int lineTable = MTable.getTable_ID("C_InvoiceLine");
    // Every column read by the query below is checked first, on each joined table.
    AssistantSecurity.requireFields(ctx, lineTable, "C_InvoiceLine_ID", "C_Invoice_ID",
        "QtyInvoiced", "M_InOutLine_ID", "M_Product_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, invoiceTable, "C_Invoice_ID", "DocumentNo",
        "DateAcct", "C_Currency_ID", "IsSOTrx", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "M_InOut_ID", "DocumentNo",
        "DateAcct", "IsSOTrx", "MovementType", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_InOutLine"), "M_InOutLine_ID",
        "M_InOut_ID", "MovementQty", "M_Product_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_Product"), "M_Product_ID",
        "C_UOM_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_UOM"), "C_UOM_ID", "Name");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_AcctSchema"), "C_AcctSchema_ID",
        "C_Currency_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Currency"), "C_Currency_ID",
        "ISO_Code");
    AssistantSecurity.requireRecordRead(ctx, lineTable, lineId, null);
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_Product"),
        finding.optInt("M_Product_ID"), null);
    AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("C_AcctSchema"),
        finding.optInt("C_AcctSchema_ID"), null);
    // scope returns SQL predicates for aliases il and i that are appended to the WHERE clause.
    String lineScope = CostReviewSecurity.scope(ctx, "C_InvoiceLine", "il", "C_InvoiceLine_ID",
        "C_Invoice_ID", "M_InOutLine_ID", "QtyInvoiced", "AD_Client_ID");
    String invoiceScope = CostReviewSecurity.scope(ctx, "C_Invoice", "i", "C_Invoice_ID",
        "DocumentNo", "DateAcct", "C_Currency_ID", "IsSOTrx", "AD_Client_ID");
    // The LEFT JOINs keep the invoice row even without a shipment line, product, unit, schema or
    // currency. The schema may belong to client 0 or to the invoice's client, and only sales
    // invoices match.
    String sql = "SELECT il.C_Invoice_ID,i.DocumentNo,i.DateAcct,i.C_Currency_ID,il.QtyInvoiced,"
        + "il.M_InOutLine_ID,io.M_InOut_ID,io.DocumentNo,io.DateAcct,l.MovementQty,"
        + "cs.C_Currency_ID,cur.ISO_Code,u.Name,io.IsSOTrx,io.MovementType "
        + "FROM adempiere.C_InvoiceLine il "
        + "JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=il.AD_Client_ID "
        + "LEFT JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=il.M_InOutLine_ID "
        + "AND l.AD_Client_ID=il.AD_Client_ID AND l.M_Product_ID=il.M_Product_ID "
        + "LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=l.AD_Client_ID "
        + "LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=il.M_Product_ID AND p.AD_Client_ID=il.AD_Client_ID "
        + "LEFT JOIN adempiere.C_UOM u ON u.C_UOM_ID=p.C_UOM_ID "
        + "LEFT JOIN adempiere.C_AcctSchema cs ON cs.C_AcctSchema_ID=? "
        + "AND cs.AD_Client_ID IN(0,i.AD_Client_ID) "
        + "LEFT JOIN adempiere.C_Currency cur ON cur.C_Currency_ID=cs.C_Currency_ID "
        + "WHERE il.C_InvoiceLine_ID=? AND il.AD_Client_ID=? AND i.IsSOTrx='Y' AND "
        + lineScope + " AND " + invoiceScope;
    try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql)) {
      // Parameter order follows the SQL text: the schema id in the join comes before the line and
      // client in WHERE.
      p.setInt(1, finding.optInt("C_AcctSchema_ID"));
      p.setInt(2, lineId); p.setInt(3, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        if (!r.next()) return;
        int invoiceId = r.getInt(1); int shipmentId = r.getInt(7);
        // The invoice is added before the shipment checks, so it stays listed even when the
        // shipment is skipped.
        add(out, "C_Invoice", invoiceId, r.getString(2), "Factura de venta", r.getDate(3));
        BigDecimal iq = r.getBigDecimal(5); BigDecimal sq = r.getBigDecimal(10);
        // compareTo ignores scale, so 5.0 equals 5.00. A mismatch such as 5 against 4, or a
        // missing shipment, ends here and leaves the comparison empty.
        if (shipmentId <= 0 || iq == null || sq == null || iq.compareTo(sq) != 0) return;
        // These checks run only now, and a denial propagates to describe with the invoice already
        // listed.
        AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_InOutLine"), r.getInt(6), null);
        AssistantSecurity.requireRecordRead(ctx, MInOut.Table_ID, shipmentId, null);
        add(out, "M_InOut", shipmentId, r.getString(8),
            "Y".equals(r.getString(14)) ? "Despacho" : "Recepción", r.getDate(9));
        // The amounts again come from Evidence; with org.json, putting a null amount leaves that
        // key absent.
        comparison.put("salesAmount", amount(finding.optJSONObject("Evidence"), "SalesAmt"))
            .put("shipmentCost", amount(finding.optJSONObject("Evidence"), "ShipmentCost"))
            .put("currencyCode", r.getString(12) == null ? JSONObject.NULL : r.getString(12))
            .put("uomName", r.getString(13) == null ? JSONObject.NULL : r.getString(13))
            .put("invoiceNo", r.getString(2)).put("shipmentNo", r.getString(8))
            .put("quantity", iq);
      }
    }
  }

  /**
   * Only cost-detail findings resolve here. A cost detail with a shipment line shows that shipment
   * header; otherwise it shows whichever production, inventory and movement headers exist.
   * Currency and unit labels are added to out afterwards.
   */
  private static void cost(Properties ctx, JSONObject finding, JSONObject out) throws java.sql.SQLException {
    if (!"M_CostDetail".equals(finding.optString("SourceTable"))) return;
    int id = finding.optInt("Record_ID"); if (id <= 0) return;
    AssistantSecurity.requireRecordRead(ctx, MCostDetail.Table_ID, id, null);
    // scope returns an SQL predicate for alias d that is appended to the WHERE clause.
    String scope = CostReviewSecurity.scope(ctx, "M_CostDetail", "d", "M_CostDetail_ID",
        "M_InOutLine_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "M_InOut_ID", "DocumentNo",
        "DateAcct", "IsSOTrx", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_InOutLine"), "M_InOutLine_ID",
        "M_InOut_ID", "AD_Client_ID");
    // Without a shipment line the io columns are null, getInt reads 0, and the origin branch runs
    // instead.
    String sql = "SELECT io.M_InOut_ID,io.DocumentNo,io.DateAcct,io.IsSOTrx,"
        + "d.M_ProductionLine_ID,d.M_InventoryLine_ID,d.M_MovementLine_ID,d.M_InOutLine_ID "
        + "FROM adempiere.M_CostDetail d "
        + "LEFT JOIN adempiere.M_InOutLine l ON l.M_InOutLine_ID=d.M_InOutLine_ID AND l.AD_Client_ID=d.AD_Client_ID "
        + "LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=l.AD_Client_ID "
        + "WHERE d.M_CostDetail_ID=? AND d.AD_Client_ID=? AND " + scope;
    try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, id); p.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        if (r.next()) {
          // Both the shipment line and its header must be readable before the shipment is listed.
          if (r.getInt(1) > 0) {
            AssistantSecurity.requireRecordRead(ctx, MTable.getTable_ID("M_InOutLine"), r.getInt(8), null);
            AssistantSecurity.requireRecordRead(ctx, MInOut.Table_ID, r.getInt(1), null);
            add(out, "M_InOut", r.getInt(1), r.getString(2),
                "Y".equals(r.getString(4)) ? "Despacho de origen" : "Recepción de origen",
                r.getDate(3));
          } else {
            // The origins are tried independently, so a cost detail can list several headers, with
            // the 8-document cap checked before the second and third.
            if (r.getInt(5) > 0)
              fallback(ctx, out, "M_ProductionLine", r.getInt(5), "M_Production", "M_Production_ID", "Producción de origen");
            if (r.getInt(6) > 0 && out.getJSONArray("documents").length() < MAX_DOCUMENTS)
              fallback(ctx, out, "M_InventoryLine", r.getInt(6), "M_Inventory", "M_Inventory_ID", "Inventario de origen");
            if (r.getInt(7) > 0 && out.getJSONArray("documents").length() < MAX_DOCUMENTS)
              fallback(ctx, out, "M_MovementLine", r.getInt(7), "M_Movement", "M_Movement_ID", "Movimiento de origen");
          }
        }
      }
    }
    // Labels go to the top level of out, and they are looked up even when no cost-detail row was
    // found.
    labels(ctx, finding, out);
  }

  /**
   * Reads the header of one line, filtering only on line id and client. The headerTable and key
   * arguments must match the lineTable branch below, since the key is used in the field checks.
   */
  private static void fallback(Properties ctx, JSONObject out, String lineTable,
      int lineId, String headerTable, String key, String label) throws java.sql.SQLException {
    int lineTableId = MTable.getTable_ID(lineTable);
    int headerTableId = MTable.getTable_ID(headerTable);
    AssistantSecurity.requireRecordRead(ctx, lineTableId, lineId, null);
    AssistantSecurity.requireFields(ctx, lineTableId, key, "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, headerTableId, key, "DocumentNo", "MovementDate", "AD_Client_ID");
    String sql;
    // The SQL is chosen by lineTable; any name other than production or inventory uses the
    // movement query.
    if ("M_ProductionLine".equals(lineTable)) {
      sql = "SELECT h.M_Production_ID,h.DocumentNo,h.MovementDate FROM adempiere.M_ProductionLine l "
          + "JOIN adempiere.M_Production h ON h.M_Production_ID=l.M_Production_ID AND h.AD_Client_ID=l.AD_Client_ID "
          + "WHERE l.M_ProductionLine_ID=? AND l.AD_Client_ID=?";
    } else if ("M_InventoryLine".equals(lineTable)) {
      sql = "SELECT h.M_Inventory_ID,h.DocumentNo,h.MovementDate FROM adempiere.M_InventoryLine l "
          + "JOIN adempiere.M_Inventory h ON h.M_Inventory_ID=l.M_Inventory_ID AND h.AD_Client_ID=l.AD_Client_ID "
          + "WHERE l.M_InventoryLine_ID=? AND l.AD_Client_ID=?";
    } else {
      sql = "SELECT h.M_Movement_ID,h.DocumentNo,h.MovementDate FROM adempiere.M_MovementLine l "
          + "JOIN adempiere.M_Movement h ON h.M_Movement_ID=l.M_Movement_ID AND h.AD_Client_ID=l.AD_Client_ID "
          + "WHERE l.M_MovementLine_ID=? AND l.AD_Client_ID=?";
    }
    try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, lineId); p.setInt(2, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) {
        // Header read access is checked before the document is added with the caller's label.
        if (r.next()) { AssistantSecurity.requireRecordRead(ctx, headerTableId, r.getInt(1), null); add(out, headerTable, r.getInt(1), r.getString(2), label, r.getDate(3)); }
      }
    }
  }

  /**
   * Reads the accounting schema's ISO currency code and the product's unit name. The unit name is
   * translated into the context language when a translation row exists, otherwise the base name is
   * used. Keys are written only for non-null values, and a positive product and schema are
   * required.
   */
  private static void labels(Properties ctx, JSONObject finding, JSONObject out) throws java.sql.SQLException {
    int product = finding.optInt("M_Product_ID");
    int schema = finding.optInt("C_AcctSchema_ID");
    if (product <= 0 || schema <= 0) {
      return;
    }
    int productTable = MTable.getTable_ID("M_Product");
    int schemaTable = MTable.getTable_ID("C_AcctSchema");
    AssistantSecurity.requireFields(ctx, productTable, "M_Product_ID", "C_UOM_ID", "AD_Client_ID");
    AssistantSecurity.requireFields(ctx, schemaTable, "C_AcctSchema_ID", "C_Currency_ID", "AD_Client_ID");
    AssistantSecurity.requireRecordRead(ctx, productTable, product, null);
    AssistantSecurity.requireRecordRead(ctx, schemaTable, schema, null);
    // The schema may be system-level (client 0) or the context client's; the product join is LEFT,
    // so the currency still returns without a product row.
    String sql = "SELECT cur.ISO_Code,COALESCE(ut.Name,u.Name) FROM adempiere.C_AcctSchema s "
        + "JOIN adempiere.C_Currency cur ON cur.C_Currency_ID=s.C_Currency_ID "
        + "LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=? AND p.AD_Client_ID=? "
        + "LEFT JOIN adempiere.C_UOM u ON u.C_UOM_ID=p.C_UOM_ID "
        + "LEFT JOIN adempiere.C_UOM_Trl ut ON ut.C_UOM_ID=u.C_UOM_ID AND ut.AD_Language=? "
        + "WHERE s.C_AcctSchema_ID=? AND s.AD_Client_ID IN(0,?)";
    try (Connection c = DB.getConnectionRO(); PreparedStatement p = c.prepareStatement(sql)) {
      p.setInt(1, product); p.setInt(2, Env.getAD_Client_ID(ctx));
      p.setString(3, Env.getAD_Language(ctx)); p.setInt(4, schema); p.setInt(5, Env.getAD_Client_ID(ctx));
      try (ResultSet r = p.executeQuery()) { if (r.next()) { if (r.getString(1) != null) out.put("currencyCode", r.getString(1)); if (r.getString(2) != null) out.put("uomName", r.getString(2)); } }
    }
  }

  /**
   * Converting through toString lets both JSON numbers and numeric strings parse. Null evidence, a
   * missing key or JSON null give null, while a non-numeric string throws NumberFormatException.
   */
  private static BigDecimal amount(JSONObject e, String key) { return e != null && e.has(key) && !e.isNull(key) ? new BigDecimal(e.get(key).toString()) : null; }
  /**
   * Adds a document only with a positive id and a document number, and only while fewer than 8 are
   * present; the date is written as a yyyy-mm-dd string or JSON null.
   */
  private static void add(JSONObject out, String table, int id, String no, String label, Date date) {
    if (id <= 0 || no == null) return; JSONArray docs = out.getJSONArray("documents");
    if (docs.length() >= MAX_DOCUMENTS) return;
    docs.put(new JSONObject().put("table", table).put("id", id).put("documentNo", no)
        .put("label", label).put("date", date == null ? JSONObject.NULL : date.toString()).put("canOpen", true));
  }
}
