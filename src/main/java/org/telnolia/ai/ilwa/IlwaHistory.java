/*
 * Records assistant activity events in AJ_AI_IlwaEvent and builds a short list of documents the
 * current user recently worked on. Writes go through the public record, which opens and commits
 * its own transaction, or through the package-level record, which joins a caller's transaction.
 * Both authorize every referenced window, form, table, record and column before inserting, and a
 * SUGGESTION_APPLIED event also updates IlwaMemory in the same transaction. Reads merge recent
 * sales notes, purchase orders and completed POS invoices, each query filtered by the role's
 * access SQL. canOpen repeats the same checks before a listed entry is reopened.
 */
package org.telnolia.ai.ilwa;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Stores Ilwa events and lists the current user's recent documents. */
public final class IlwaHistory {
  private IlwaHistory() {}

  /** One recent document shown to the user. */
  public static final class Entry {
    /**
     * In every entry built here, id and record hold the same value and form is 0.
     */
    public final int id, window, form, table, record;
    /**
     * updated is the activity time in epoch milliseconds used for ranking; pending marks orders
     * still in draft or in progress.
     */
    public final String description; public final long updated; public final boolean pending;
    /**
     * Short form for undated entries: updated is 0 and pending is false.
     */
    Entry(int id, int window, int form, int table, int record, String description) {
      this(id, window, form, table, record, description, 0, false);
    }
    Entry(int id, int window, int form, int table, int record, String description, long updated,
      boolean pending) {
      this.id=id; this.window=window; this.form=form; this.table=table; this.record=record;
      this.description=description; this.updated=updated; this.pending=pending;
    }
  }

  /**
   * Repeats the inner overload's input checks before any transaction exists, so invalid input, or
   * a context without client or user, returns silently. A negative id, an unknown event type or a
   * target longer than 120 characters is dropped, not rejected.
   */
  public static void record(Properties context, int window, int form, int table, int record,
    String type, String target, int selected, String text) {
    if (context == null || window < 0 || form < 0 || table < 0 || record < 0 || selected < 0
      || !validEvent(type) || (target != null && target.length() > 120)) return;
    int client = Env.getAD_Client_ID(context); int user = Env.getAD_User_ID(context);
    if (client <= 0 || user <= 0) return;
    // The inner record runs all its SQL on this named transaction, so the event insert and the
    // memory update commit or roll back together.
    String trx = Trx.createTrxName("IlwaHistory"); Trx transaction = Trx.get(trx, true);
    try {
      record(context, window, form, table, record, type, target, selected, text, trx);
      transaction.commit(true);
    } catch (Exception exception) {
      transaction.rollback();
      // Runtime exceptions reach the caller unchanged after rollback; only checked exceptions are
      // wrapped.
      throw exception instanceof RuntimeException ? (RuntimeException)exception
        : new IllegalStateException("No se pudo registrar la actividad de Ilwa", exception);
    } finally { transaction.close(); }
  }

  /**
   * Joins the caller's transaction named trx and never commits it. Authorization runs outside the
   * try, so its failures propagate unwrapped, while SQL or memory failures become
   * IllegalStateException.
   */
  static void record(Properties context, int window, int form, int table, int record, String type,
    String target, int selected, String text, String trx) {
    if (context == null || window < 0 || form < 0 || table < 0 || record < 0 || selected < 0
      || !validEvent(type) || (target != null && target.length() > 120)) return;
    int client = Env.getAD_Client_ID(context); int user = Env.getAD_User_ID(context);
    if (client <= 0 || user <= 0) return;
    authorizeEvent(context, window, form, table, record, target, selected);
    String sql = "INSERT INTO AJ_AI_IlwaEvent(AD_Client_ID,AD_Org_ID,CreatedBy,UpdatedBy,"
      + "AD_Window_ID,AD_Form_ID,AD_Table_ID,Record_ID,EventType,TargetKey,SelectedRecord_ID,"
      + "Description) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";
    try (PreparedStatement p = DB.prepareStatement(sql, trx)) {
      // The insert has a three-second timeout. CreatedBy and UpdatedBy are both the current user,
      // and the recent-document queries match on CreatedBy.
      p.setQueryTimeout(3); p.setInt(1, client); p.setInt(2, Env.getAD_Org_ID(context));
      p.setInt(3, user); p.setInt(4, user); p.setInt(5, window); p.setInt(6, form);
      p.setInt(7, table); p.setInt(8, record); p.setString(9, type); p.setString(10, target);
      p.setInt(11, selected);
      // Keeps at most 250 characters, so a 300-character text keeps its first 250; null stays
      // null.
      p.setString(12, text == null ? null : text.substring(0, Math.min(text.length(), 250)));
      p.executeUpdate();
      // Only applied suggestions feed IlwaMemory, keyed by the memoryTarget category, which is
      // empty for unrecognized targets.
      if ("SUGGESTION_APPLIED".equals(type)) IlwaMemory.applied(context,
        memoryTarget(context, window, target), selected, table, record, trx);
    } catch (Exception exception) {
      throw new IllegalStateException("No se pudo registrar la actividad de Ilwa", exception);
    }
  }

  /**
   * Partner fields give VENDOR only when the window is the purchase window registered on C_Order,
   * and CUSTOMER otherwise, so window 0 always gives CUSTOMER. Product and price-list fields give
   * PRODUCT and PRICE_LIST. Any other key, including null, gives an empty string.
   */
  static String memoryTarget(Properties context, int window, String target) {
    if ("C_BPartner_ID".equals(target) || "pos-field-partner".equals(target))
      return window > 0 && window == MTable.get(context, "C_Order").getPO_Window_ID()
        ? "VENDOR" : "CUSTOMER";
    if ("M_Product_ID".equals(target) || "pos-field-product".equals(target)) return "PRODUCT";
    return "M_PriceList_ID".equals(target) ? "PRICE_LIST" : "";
  }

  /**
   * Without a client or user the result is empty, and requireRole is not reached.
   */
  public static List<Entry> recent(Properties context) {
    if (context == null || Env.getAD_Client_ID(context) <= 0 || Env.getAD_User_ID(context) <= 0)
      return Collections.emptyList();
    AssistantSecurity.requireRole(context);
    // Each source returns at most five rows, so up to fifteen candidates are merged before the
    // cut.
    List<Entry> result = recentOrders(context, false);
    result.addAll(recentOrders(context, true));
    result.addAll(recentInvoices(context));
    // Sorting on !pending puts pending entries first because false orders before true. Ties go to
    // the newest activity, then to ascending table and record ids, so a draft order from last week
    // still precedes a completed invoice from today.
    result.sort(Comparator.comparing((Entry entry) -> !entry.pending)
      .thenComparing(Comparator.comparingLong((Entry entry) -> entry.updated).reversed())
      .thenComparingInt(entry -> entry.table).thenComparingInt(entry -> entry.record));
    // Copies the first five so the caller does not hold a view of the larger list.
    return new ArrayList<>(result.subList(0, Math.min(5, result.size())));
  }

  /**
   * Returns up to five orders of one kind that the user created or has an active event on. An
   * unresolved window or table, or a role without window access, gives an empty list; failed read
   * checks propagate.
   */
  private static List<Entry> recentOrders(Properties context, boolean purchase) {
    int window = purchase ? purchaseWindow() : noteWindow(); int table = orderTable();
    MRole role = MRole.getDefault(context, false);
    if (window <= 0 || table <= 0 || role.getWindowAccess(window) == null) return new ArrayList<>();
    AssistantSecurity.requireWindowRead(context, window); AssistantSecurity.requireTableRead(context, table);
    // Every column the query reads or filters on must be active and readable by the role,
    // otherwise the query is not run.
    requireColumns(context, table, "C_Order_ID", "DocumentNo", "DocStatus", "Updated", "CreatedBy",
      "AD_Client_ID", "IsSOTrx", "C_DocTypeTarget_ID");
    // addAccessSQL adds the role's restrictions to the base query; the document-type predicate and
    // the user filter are appended after it. ActivityAt is the user's latest active event on the
    // order, or the order's Updated when there is none.
    String sql = role.addAccessSQL("SELECT C_Order.C_Order_ID,C_Order.DocumentNo,C_Order.DocStatus,"
      + "COALESCE((SELECT MAX(e.Created) FROM AJ_AI_IlwaEvent e WHERE e.AD_Client_ID=? AND e.CreatedBy=? "
      + "AND e.AD_Table_ID=? AND e.Record_ID=C_Order.C_Order_ID AND e.IsActive='Y'),C_Order.Updated) AS ActivityAt "
      + "FROM C_Order WHERE C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='" + (purchase ? "N" : "Y") + "'",
      "C_Order", true, false) + (purchase ? purchasePredicate() : notePredicate())
      + " AND (C_Order.CreatedBy=? OR EXISTS (SELECT 1 FROM AJ_AI_IlwaEvent e WHERE e.AD_Client_ID=? "
      + "AND e.CreatedBy=? AND e.AD_Table_ID=? AND e.Record_ID=C_Order.C_Order_ID AND e.IsActive='Y')) "
      + "ORDER BY CASE WHEN C_Order.DocStatus IN ('DR','IP') THEN 0 ELSE 1 END,"
      + "ActivityAt DESC,C_Order.C_Order_ID DESC FETCH FIRST 5 ROWS ONLY";
    int client = Env.getAD_Client_ID(context); int user = Env.getAD_User_ID(context);
    List<Entry> result = new ArrayList<>();
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setQueryTimeout(3); int i = 1;
      // Binds in placeholder order: client, user and table for ActivityAt; client for the order
      // filter; user for CreatedBy; then client, user and table for EXISTS.
      for (int value : new int[] { client, user, table, client, user, client, user, table })
        p.setInt(i++, value);
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) { int id = r.getInt(1);
          // Column 4 is ActivityAt. pending is true only for DR and IP, matching the SQL ordering.
          result.add(new Entry(id, window, 0, table, id, (purchase ? "Orden de compra "
            : "Nota de venta ") + r.getString(2) + " · " + status(r.getString(3)),
            r.getTimestamp(4).getTime(), "DR".equals(r.getString(3)) || "IP".equals(r.getString(3)))); }
      }
    } catch (Exception exception) { throw new IllegalStateException("No se pudo consultar la actividad reciente", exception); }
    return result;
  }

  /** Checks that the current role can still read the entry's window and record. */
  public static boolean canOpen(Properties context, Entry item) {
    if (context == null || item == null || item.record <= 0) return false;
    // A denied window or record read returns false. The later requireColumns call can still throw
    // SecurityException.
    try { AssistantSecurity.requireWindowRead(context, item.window);
      AssistantSecurity.requireRecordRead(context, item.table, item.record); }
    catch (SecurityException denied) { return false; }
    // Passes requireComplete as false, so closed invoices can be reopened as well as completed
    // ones.
    if (item.table == MInvoice.Table_ID) return invoiceAllowed(context, item.record, item.window, false);
    // An order entry must carry the C_Order table and either the purchase window or the sales-note
    // window. The query then confirms that the record still matches the client, the sales flag,
    // the role's access and the document type.
    boolean purchase = item.window == purchaseWindow();
    if (item.table != orderTable() || (!purchase && item.window != noteWindow())) return false;
    MRole role = MRole.getDefault(context, false);
    if (role.getWindowAccess(item.window) == null) return false;
    requireColumns(context, item.table, "C_Order_ID", "AD_Client_ID", "IsSOTrx", "C_DocTypeTarget_ID");
    String sql = role.addAccessSQL("SELECT C_Order.C_Order_ID FROM C_Order WHERE C_Order.C_Order_ID=? "
      + "AND C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='" + (purchase ? "N" : "Y") + "'", "C_Order", true, false)
      + (purchase ? purchasePredicate() : notePredicate());
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setQueryTimeout(3); p.setInt(1, item.record); p.setInt(2, Env.getAD_Client_ID(context));
      try (ResultSet r = p.executeQuery()) { return r.next(); }
    } catch (Exception exception) { throw new IllegalStateException("No se pudo verificar el acceso al documento", exception); }
  }

  /** True when the sales invoice is readable and completed. */
  public static boolean completedInvoice(Properties context, int invoice) {
    // Unlike canOpen, a closed invoice fails here because completion is required.
    return invoiceAllowed(context, invoice, invoiceWindow(), true);
  }

  private static int invoiceWindow() {
    return DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM AD_Table WHERE TableName='C_Invoice'");
  }

  private static boolean invoiceAllowed(Properties context, int invoice, int window, boolean requireComplete) {
    // An entry whose window is not the invoice window registered on AD_Table is refused before any
    // security check.
    if (context == null || invoice <= 0 || window <= 0 || window != invoiceWindow()) return false;
    try { AssistantSecurity.requireWindowRead(context, window);
      AssistantSecurity.requireRecordRead(context, MInvoice.Table_ID, invoice); }
    catch (SecurityException denied) { return false; }
    MRole role = MRole.getDefault(context, false);
    if (role.getWindowAccess(window) == null) return false;
    requireColumns(context, MInvoice.Table_ID, "C_Invoice_ID", "DocStatus", "AD_Client_ID", "IsSOTrx");
    String sql = role.addAccessSQL("SELECT C_Invoice.C_Invoice_ID,C_Invoice.DocStatus FROM C_Invoice WHERE "
      + "C_Invoice.C_Invoice_ID=? AND C_Invoice.AD_Client_ID=? AND C_Invoice.IsSOTrx='Y'", "C_Invoice", true, false);
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setQueryTimeout(3); p.setInt(1, invoice); p.setInt(2, Env.getAD_Client_ID(context));
      // False when no sales invoice of this client passes the role's access SQL; otherwise its
      // status decides.
      try (ResultSet r = p.executeQuery()) { return r.next()
        && invoiceStatusAllowed(r.getString(2), requireComplete); }
    } catch (Exception exception) { throw new IllegalStateException("No se pudo verificar la factura POS", exception); }
  }

  /** Completed always passes; closed passes only when completion is not required. */
  static boolean invoiceStatusAllowed(String status, boolean requireComplete) {
    // CO passes with either flag. CL passes with false and fails with true. DR or null always
    // fails.
    return "CO".equals(status) || (!requireComplete && "CL".equals(status));
  }

  /**
   * Lists up to five completed or closed sales invoices on which the user recorded
   * ACTION_COMPLETED; merely opening an invoice does not list it.
   */
  private static List<Entry> recentInvoices(Properties context) {
    int window = invoiceWindow(); MRole role = MRole.getDefault(context, false);
    List<Entry> out = new ArrayList<>();
    if (window <= 0 || role.getWindowAccess(window) == null) return out;
    AssistantSecurity.requireWindowRead(context, window); AssistantSecurity.requireTableRead(context, MInvoice.Table_ID);
    requireColumns(context, MInvoice.Table_ID, "C_Invoice_ID", "DocumentNo", "DocStatus", "AD_Client_ID", "IsSOTrx");
    // The ActivityAt subquery and the EXISTS clause share their conditions, so every returned row
    // has a non-null completion time for getTimestamp(4).
    String sql = role.addAccessSQL("SELECT C_Invoice.C_Invoice_ID,C_Invoice.DocumentNo,C_Invoice.DocStatus,"
      + "(SELECT MAX(e.Created) FROM AJ_AI_IlwaEvent e WHERE e.AD_Client_ID=? AND e.CreatedBy=? AND e.AD_Table_ID=? AND e.Record_ID=C_Invoice.C_Invoice_ID AND e.EventType='ACTION_COMPLETED' AND e.IsActive='Y') AS ActivityAt "
      + "FROM C_Invoice WHERE C_Invoice.AD_Client_ID=? AND C_Invoice.IsSOTrx='Y' AND C_Invoice.DocStatus IN ('CO','CL')", "C_Invoice", true, false)
      + " AND EXISTS (SELECT 1 FROM AJ_AI_IlwaEvent e WHERE e.AD_Client_ID=? AND e.CreatedBy=? AND e.AD_Table_ID=? AND e.Record_ID=C_Invoice.C_Invoice_ID AND e.EventType='ACTION_COMPLETED' AND e.IsActive='Y') "
      + "ORDER BY ActivityAt DESC,C_Invoice.C_Invoice_ID DESC FETCH FIRST 5 ROWS ONLY";
    // Binds client, user and table for ActivityAt, client for the invoice filter, then client,
    // user and table for EXISTS.
    try (PreparedStatement p = DB.prepareStatement(sql, null)) { p.setQueryTimeout(3); int c=Env.getAD_Client_ID(context), u=Env.getAD_User_ID(context), t=MInvoice.Table_ID, i=1;
      // Invoice entries are never pending, so in recent they sort after draft or in-progress
      // orders.
      for (int v : new int[]{c,u,t,c,c,u,t}) p.setInt(i++, v); try (ResultSet r=p.executeQuery()) { while (r.next()) { int id=r.getInt(1); out.add(new Entry(id, window, 0, MInvoice.Table_ID, id, "Venta POS "+r.getString(2)+" · "+status(r.getString(3)), r.getTimestamp(4).getTime(), false)); } } }
    catch (Exception exception) { throw new IllegalStateException("No se pudo consultar el resultado de las ventas POS", exception); }
    return out;
  }

  /**
   * Keeps orders whose target document type is a sales order of subtype SO.
   */
  private static String notePredicate() { return " AND EXISTS (SELECT 1 FROM C_DocType d WHERE d.C_DocType_ID=C_Order.C_DocTypeTarget_ID AND d.DocBaseType='SOO' AND d.DocSubTypeSO='SO')"; }

  /**
   * Uses the newest active, published system-level SALES_ORDER_BASIC training guide; without one
   * the window is not positive and notes are not listed.
   */
  private static int noteWindow() { return DB.getSQLValueEx(null, "SELECT AD_Window_ID FROM AJ_AI_TrainingGuide WHERE AD_Client_ID=0 AND Value='SALES_ORDER_BASIC' AND IsActive='Y' AND IsPublished='Y' ORDER BY VersionNo DESC FETCH FIRST 1 ROW ONLY"); }

  private static int purchaseWindow() { return DB.getSQLValueEx(null, "SELECT PO_Window_ID FROM AD_Table WHERE TableName='C_Order'"); }

  /**
   * Keeps orders whose target document type has base type POO.
   */
  private static String purchasePredicate() { return " AND EXISTS (SELECT 1 FROM C_DocType d WHERE d.C_DocType_ID=C_Order.C_DocTypeTarget_ID AND d.DocBaseType='POO')"; }

  private static int orderTable() { return DB.getSQLValueEx(null, "SELECT AD_Table_ID FROM AD_Table WHERE TableName='C_Order'"); }

  /**
   * Stops at the first name that is not an active column of the table or that fails the column
   * read check.
   */
  private static void requireColumns(Properties context, int table, String... names) {
    for (String name : names) {
      int column = DB.getSQLValueEx(null,
        "SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'", table, name);
      if (column <= 0) throw new SecurityException("La columna requerida no está disponible.");
      AssistantSecurity.requireColumnRead(context, table, column);
    }
  }

  /**
   * The role is always checked; the window, form, table and record are checked only when positive,
   * so 0 means not applicable.
   */
  private static void authorizeEvent(Properties context, int window, int form, int table, int record,
    String target, int selected) {
    AssistantSecurity.requireRole(context);
    if (window > 0) AssistantSecurity.requireWindowRead(context, window);
    if (form > 0) AssistantSecurity.requireFormRead(context, form);
    if (table > 0) AssistantSecurity.requireTableRead(context, table);
    if (record > 0) AssistantSecurity.requireRecordRead(context, table, record);
    // The target is checked only when it names an active column, so keys such as pos-field-partner
    // skip this step.
    if (table > 0 && target != null) {
      int column = DB.getSQLValueEx(null,
        "SELECT AD_Column_ID FROM AD_Column WHERE AD_Table_ID=? AND ColumnName=? AND IsActive='Y'",
        table, target);
      if (column > 0) AssistantSecurity.requireColumnRead(context, table, column);
    }
    String memoryTarget = memoryTarget(context, window, target);
    // A selected record is checked against its category's table; for example, a VENDOR or CUSTOMER
    // target checks the id on C_BPartner.
    if (selected > 0 && !memoryTarget.isEmpty()) {
      String tableName = "CUSTOMER".equals(memoryTarget) || "VENDOR".equals(memoryTarget)
        ? "C_BPartner" : "PRODUCT".equals(memoryTarget) ? "M_Product" : "M_PriceList";
      int selectedTable = MTable.get(context, tableName).getAD_Table_ID();
      AssistantSecurity.requireRecordRead(context, selectedTable, selected);
    }
  }

  /**
   * Unknown codes are returned unchanged.
   */
  private static String status(String status) { return "DR".equals(status) ? "borrador"
    : "IP".equals(status) ? "en proceso" : "CO".equals(status) ? "completada"
    : "CL".equals(status) ? "cerrada" : "VO".equals(status) ? "anulada" : "RE".equals(status) ? "revertida" : status; }

  /**
   * Only these five types are stored; null or any other value makes record return without writing.
   */
  private static boolean validEvent(String type) {
    return "SCENE_OPENED".equals(type) || "SUGGESTION_APPLIED".equals(type)
      || "ACTION_REQUESTED".equals(type) || "ACTION_COMPLETED".equals(type)
      || "ERROR_OBSERVED".equals(type);
  }
}
