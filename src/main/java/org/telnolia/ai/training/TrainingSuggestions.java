/*
 * Returns up to three sample records, each an id with a name, that a user can pick to fill a
 * training field. The record type is chosen by a configured key, which must be one of the catalog
 * constants. `examples` is the entry point and routes the key three ways: the POS key goes to
 * `posProducts` with a price list and warehouse, the purchase keys go to `IlwaSuggestions` through
 * `purchaseExamples`, and the three SQL keys build a role-scoped query over the client's rows,
 * ordered by the most recent visible sales order. `load` keeps only the labels.
 */
package org.telnolia.ai.training;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.ai.ilwa.IlwaSuggestions;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Entrega hasta tres ejemplos de clientes, proveedores, productos o listas de precios para
 * completar campos del entrenamiento.
 */
public final class TrainingSuggestions {
  /**
   * The three SQL constants serve as catalog keys. `validate` compares stored text against them
   * exactly, while `examples` runs its own longer queries for them rather than executing these
   * strings.
   */
  public static final String CUSTOMERS =
      "SELECT C_BPartner_ID, Name FROM C_BPartner WHERE AD_Client_ID=? AND IsActive='Y' AND IsCustomer='Y'";
  public static final String PRODUCTS =
      "SELECT M_Product_ID, Name FROM M_Product WHERE AD_Client_ID=? AND IsActive='Y' AND IsSold='Y'";
  public static final String PRICE_LISTS =
      "SELECT M_PriceList_ID, Name FROM M_PriceList WHERE AD_Client_ID=? AND IsActive='Y' AND IsSOPriceList='Y'";
  /**
   * The remaining keys are plain tokens, not SQL. `POS_PRODUCTS` is routed to `posProducts`, and
   * the other four are routed to `IlwaSuggestions`.
   */
  public static final String POS_PRODUCTS = "POS_PRODUCTS_WITH_PRICE_AND_STOCK";
  public static final String PURCHASE_VENDORS = "PURCHASE_VENDORS";
  public static final String PURCHASE_PRODUCTS = "PURCHASE_PRODUCTS";
  public static final String PURCHASE_PRICE_LISTS = "PURCHASE_PRICE_LISTS";
  public static final String VENDOR = "VENDOR";

  private TrainingSuggestions() {}

  /** Valida una sugerencia almacenada usando el catálogo de consultas incorporado. */
  public static void validate(String sql) {
    // Null or blank text means no suggestion is configured and passes validation; `examples` then
    // returns an empty list for it.
    if (sql == null || sql.trim().isEmpty()) return;
    // Each comparison uses the trimmed text but is otherwise exact and case-sensitive, so
    // "vendor", or a customer query with an extra space between words, is rejected.
    if (!CUSTOMERS.equals(sql.trim())
        && !PRODUCTS.equals(sql.trim())
        && !PRICE_LISTS.equals(sql.trim())
        && !POS_PRODUCTS.equals(sql.trim())
        && !PURCHASE_VENDORS.equals(sql.trim())
        && !PURCHASE_PRODUCTS.equals(sql.trim())
        && !PURCHASE_PRICE_LISTS.equals(sql.trim())
        && !VENDOR.equals(sql.trim())) {
      throw new IllegalArgumentException(
          "Sugerencia no admitida. Usa una consulta del catálogo de clientes, proveedores, productos o listas.");
    }
  }

  /**
   * Añade los filtros de acceso del rol a la parte principal de la consulta, antes del primer
   * EXISTS, y conserva intacto el resto.
   */
  private static String scope(MRole role, String sql, String table) {
    // Only the first " AND EXISTS (" splits the query. `addAccessSQL` receives just the head, so
    // the role filters join the main WHERE instead of landing inside a subquery. The tail with
    // every EXISTS clause is then appended unchanged. With no match, the whole text is scoped.
    int nested = sql.indexOf(" AND EXISTS (");
    return nested < 0
        ? role.addAccessSQL(sql, table, true, false)
        : role.addAccessSQL(sql.substring(0, nested), table, true, false) + sql.substring(nested);
  }

  /** Devuelve hasta tres propuestas como texto. */
  public static List<String> load(Properties context, String configured, int priceList)
      throws Exception {
    List<String> labels = new ArrayList<>();
    for (Example example : examples(context, configured, priceList))
      labels.add(example.label);
    return labels;
  }

  /** Ejemplo que combina el identificador del registro y la etiqueta que se ofrece. */
  public static final class Example {
    /** Identificador del registro. */
    public final int id;
    /** Nombre que se muestra como propuesta. */
    public final String label;

    public Example(int id, String label) {
      this.id = id;
      this.label = label;
    }
  }

  /** Ejemplos con identificador y texto, sin almacén. */
  public static List<Example> examples(Properties context, String configured, int priceList)
      throws Exception {
    // With warehouse 0, the POS key yields an empty list, because `posProducts` returns early when
    // warehouse <= 0.
    return examples(context, configured, priceList, 0);
  }

  /**
   * Ejemplos con identificador y texto. El almacén solo se usa para los productos POS con precio y
   * stock.
   */
  public static List<Example> examples(
      Properties context, String configured, int priceList, int warehouse) throws Exception {
    // Checked before validate on the trimmed key, so a padded key also takes the POS path.
    if (configured != null && POS_PRODUCTS.equals(configured.trim()))
      return posProducts(context, priceList, warehouse);
    // Unknown keys throw here, but only after the POS key has already been handled above.
    validate(configured);
    List<Example> result = new ArrayList<>();
    // A blank key that passed validation produces no suggestions and needs no security checks.
    if (configured == null || configured.trim().isEmpty()) return result;
    if (VENDOR.equals(configured.trim())
        || PURCHASE_VENDORS.equals(configured.trim())
        || PURCHASE_PRODUCTS.equals(configured.trim())
        || PURCHASE_PRICE_LISTS.equals(configured.trim()))
      return purchaseExamples(context, configured.trim(), priceList);
    MRole role = AssistantSecurity.requireRole(context);
    int client = Env.getAD_Client_ID(context);
    // Read access to `C_Order` is required for all three SQL keys. The role-scoped sales-order
    // subquery below is embedded, with its own client placeholder, in both the filter and the
    // ordering of the customer and product queries.
    AssistantSecurity.requireTableRead(context, MTable.get(context, "C_Order").getAD_Table_ID());
    // Pedidos de venta visibles para el rol; filtran y ordenan las sugerencias.
    String orders =
        role.addAccessSQL(
            "SELECT C_Order.C_Order_ID FROM C_Order WHERE C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='Y'",
            "C_Order",
            true,
            false);
    String sql;
    // Clientes con dirección de facturación y pedidos visibles.
    if (CUSTOMERS.equals(configured.trim())) {
      String table = "C_BPartner";
      AssistantSecurity.requireTableRead(context, MTable.get(context, table).getAD_Table_ID());
      sql =
          "SELECT C_BPartner.C_BPartner_ID,C_BPartner.Name FROM C_BPartner WHERE C_BPartner.AD_Client_ID=? AND C_BPartner.IsActive='Y' AND C_BPartner.IsCustomer='Y' AND EXISTS (SELECT 1 FROM C_BPartner_Location l WHERE l.C_BPartner_ID=C_BPartner.C_BPartner_ID AND l.IsActive='Y' AND l.IsBillTo='Y') AND EXISTS (SELECT 1 FROM C_Order o WHERE o.C_BPartner_ID=C_BPartner.C_BPartner_ID AND o.C_Order_ID IN ("
              + orders
              + "))";
      // ORDER BY is appended after scoping so that the role filters stay inside the WHERE clause.
      // Customers without a matching visible order are already excluded, and ties fall back to the
      // highest partner id.
      sql =
          scope(role, sql, table)
              + " ORDER BY (SELECT MAX(o.DateOrdered) FROM C_Order o WHERE o.C_BPartner_ID=C_BPartner.C_BPartner_ID AND o.C_Order_ID IN ("
              + orders
              + ")) DESC,C_BPartner.C_BPartner_ID DESC";
    }
    // Productos con precio en la versión vigente de la lista y ventas previas.
    else if (PRODUCTS.equals(configured.trim())) {
      int listTable = MTable.get(context, "M_PriceList").getAD_Table_ID();
      try {
        // If read access to the chosen price list is denied, the method returns an empty list
        // instead of throwing. Other failures still propagate.
        AssistantSecurity.requireRecordRead(context, listTable, priceList);
      } catch (SecurityException denied) {
        return result;
      }
      // The price list must be positive and must match exactly one active sales price list of this
      // client. For example, a purchase-only list counts 0 and yields no products.
      if (priceList <= 0
          || DB.getSQLValueEx(
                  null,
                  "SELECT COUNT(*) FROM M_PriceList WHERE M_PriceList_ID=? AND AD_Client_ID=? AND IsActive='Y' AND IsSOPriceList='Y'",
                  priceList,
                  client)
              != 1) return result;
      String table = "M_Product";
      AssistantSecurity.requireTableRead(context, MTable.get(context, table).getAD_Table_ID());
      // A product qualifies only if it has a positive standard price in the list's version with
      // the latest ValidFrom not in the future, and has appeared on a visible sales order line.
      sql =
          "SELECT M_Product.M_Product_ID,M_Product.Name FROM M_Product WHERE M_Product.AD_Client_ID=? AND M_Product.IsActive='Y' AND M_Product.IsSold='Y' AND EXISTS (SELECT 1 FROM M_ProductPrice pp JOIN M_PriceList_Version v ON v.M_PriceList_Version_ID=pp.M_PriceList_Version_ID WHERE pp.M_Product_ID=M_Product.M_Product_ID AND pp.IsActive='Y' AND pp.PriceStd>0 AND v.M_PriceList_ID=? AND v.IsActive='Y' AND v.ValidFrom<=CURRENT_TIMESTAMP AND v.ValidFrom=(SELECT MAX(v2.ValidFrom) FROM M_PriceList_Version v2 WHERE v2.M_PriceList_ID=v.M_PriceList_ID AND v2.IsActive='Y' AND v2.ValidFrom<=CURRENT_TIMESTAMP)) AND EXISTS (SELECT 1 FROM C_OrderLine ol WHERE ol.M_Product_ID=M_Product.M_Product_ID AND ol.C_Order_ID IN ("
              + orders
              + "))";
      sql =
          scope(role, sql, table)
              + " ORDER BY (SELECT MAX(o.DateOrdered) FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID WHERE ol.M_Product_ID=M_Product.M_Product_ID AND o.C_Order_ID IN ("
              + orders
              + ")) DESC,M_Product.M_Product_ID DESC";
    }
    // Listas de precios de venta en CLP.
    else {
      String table = "M_PriceList";
      AssistantSecurity.requireTableRead(context, MTable.get(context, table).getAD_Table_ID());
      sql =
          scope(
                  role,
                  "SELECT M_PriceList.M_PriceList_ID,M_PriceList.Name FROM M_PriceList WHERE M_PriceList.AD_Client_ID=? AND M_PriceList.IsActive='Y' AND M_PriceList.IsSOPriceList='Y' AND EXISTS (SELECT 1 FROM C_Currency c WHERE c.C_Currency_ID=M_PriceList.C_Currency_ID AND c.ISO_Code='CLP')",
                  table)
              + " ORDER BY M_PriceList.Updated DESC,M_PriceList.M_PriceList_ID DESC";
    }
    // Both FETCH FIRST and `setMaxRows` cap the result at three rows, and the query is given a
    // three-second timeout.
    try (PreparedStatement p = DB.prepareStatement(sql + " FETCH FIRST 3 ROWS ONLY", null)) {
      p.setQueryTimeout(3);
      p.setMaxRows(3);
      // Placeholders are bound in text order. Customers use the client three times: the main
      // filter, the EXISTS order subquery and the ORDER BY subquery. Products use the client, then
      // the price list, then the client twice for the two order subqueries. Price lists use only
      // the client.
      p.setInt(1, client);
      if (CUSTOMERS.equals(configured.trim())) {
        p.setInt(2, client);
        p.setInt(3, client);
      }
      if (PRODUCTS.equals(configured.trim())) {
        p.setInt(2, priceList);
        p.setInt(3, client);
        p.setInt(4, client);
      }
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) result.add(new Example(r.getInt(1), r.getString(2)));
      }
    }
    return result;
  }

  /** Obtiene hasta tres sugerencias de compras mediante IlwaSuggestions. */
  private static List<Example> purchaseExamples(
      Properties context, String configured, int priceList) {
    // VENDOR and `PURCHASE_VENDORS` both map to "CUSTOMER" and `PURCHASE_PRODUCTS` maps to
    // "PRODUCT". Any other key reaching here, which can only be `PURCHASE_PRICE_LISTS`, maps to
    // "PRICE_LIST".
    String key =
        VENDOR.equals(configured) || PURCHASE_VENDORS.equals(configured)
            ? "CUSTOMER"
            : PURCHASE_PRODUCTS.equals(configured) ? "PRODUCT" : "PRICE_LIST";
    List<Example> result = new ArrayList<>();
    for (IlwaSuggestions.Choice choice :
        IlwaSuggestions.list(context, key, priceList, 0, false, 3, true))
      result.add(new Example(choice.id, choice.label));
    return result;
  }

  /**
   * Productos vendibles con precio vigente en la lista y stock en el almacén (o no inventariables),
   * ordenados por la venta más reciente.
   */
  private static List<Example> posProducts(Properties context, int priceList, int warehouse)
      throws Exception {
    List<Example> result = new ArrayList<>();
    int client = Env.getAD_Client_ID(context);
    MRole role = AssistantSecurity.requireRole(context);
    // All four table-read checks run before the warehouse test, so a missing table permission
    // throws even when warehouse is 0.
    AssistantSecurity.requireTableRead(context, MTable.get(context, "M_Warehouse").getAD_Table_ID());
    AssistantSecurity.requireTableRead(context, MTable.get(context, "M_PriceList").getAD_Table_ID());
    AssistantSecurity.requireTableRead(context, MTable.get(context, "M_Product").getAD_Table_ID());
    AssistantSecurity.requireTableRead(context, MTable.get(context, "C_Order").getAD_Table_ID());
    if (warehouse <= 0) return result;
    try {
      // If record read is denied on either the warehouse or the price list, the method returns an
      // empty list instead of throwing.
      AssistantSecurity.requireRecordRead(
          context, MTable.get(context, "M_Warehouse").getAD_Table_ID(), warehouse);
      AssistantSecurity.requireRecordRead(
          context, MTable.get(context, "M_PriceList").getAD_Table_ID(), priceList);
    } catch (SecurityException denied) {
      return result;
    }
    String allowedWarehouse =
        role.addAccessSQL(
            "SELECT M_Warehouse.M_Warehouse_ID FROM M_Warehouse WHERE M_Warehouse.AD_Client_ID=? AND M_Warehouse.M_Warehouse_ID=? AND M_Warehouse.IsActive='Y'",
            "M_Warehouse",
            true,
            false);
    // The role-scoped lookup must return the warehouse id itself. Any other result, such as no
    // row, means the warehouse is not usable here.
    if (DB.getSQLValueEx(null, allowedWarehouse, client, warehouse) != warehouse) return result;
    String allowedList =
        role.addAccessSQL(
            "SELECT M_PriceList.M_PriceList_ID FROM M_PriceList WHERE M_PriceList.M_PriceList_ID=? AND M_PriceList.AD_Client_ID=? AND M_PriceList.IsActive='Y' AND M_PriceList.IsSOPriceList='Y'",
            "M_PriceList",
            true,
            false);
    // The same pattern applies to the price list, which must also be an active sales list of this
    // client.
    if (DB.getSQLValueEx(null, allowedList, priceList, client) != priceList) return result;
    // Sales orders visible to the role; this list feeds only the ORDER BY, not the product filter.
    String orders =
        role.addAccessSQL(
            "SELECT C_Order.C_Order_ID FROM C_Order WHERE C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='Y'",
            "C_Order",
            true,
            false);
    // Limita el catálogo a la versión vigente más reciente de la lista.
    String sql =
        role.addAccessSQL(
                "SELECT M_Product.M_Product_ID,M_Product.Name FROM M_Product WHERE M_Product.AD_Client_ID=? AND M_Product.IsActive='Y' AND M_Product.IsSold='Y'",
                "M_Product",
                true,
                false)
            + " AND EXISTS (SELECT 1 FROM M_ProductPrice pp JOIN M_PriceList_Version v ON v.M_PriceList_Version_ID=pp.M_PriceList_Version_ID WHERE pp.M_Product_ID=M_Product.M_Product_ID AND pp.IsActive='Y' AND pp.PriceStd>0 AND v.M_PriceList_ID=? AND v.IsActive='Y' AND v.M_PriceList_Version_ID=(SELECT v2.M_PriceList_Version_ID FROM M_PriceList_Version v2 WHERE v2.M_PriceList_ID=v.M_PriceList_ID AND v2.IsActive='Y' AND v2.ValidFrom<=CURRENT_DATE ORDER BY v2.ValidFrom DESC,v2.M_PriceList_Version_ID DESC LIMIT 1)) AND (M_Product.IsStocked='N' OR COALESCE((SELECT SUM(st.QtyOnHand) FROM M_Storage st JOIN M_Locator loc ON loc.M_Locator_ID=st.M_Locator_ID WHERE st.M_Product_ID=M_Product.M_Product_ID AND st.AD_Client_ID=? AND loc.M_Warehouse_ID=?),0)>0) ORDER BY (SELECT MAX(o.DateOrdered) FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID WHERE ol.M_Product_ID=M_Product.M_Product_ID AND o.C_Order_ID IN ("
                + orders
                + ")) DESC NULLS LAST,M_Product.Updated DESC,M_Product.M_Product_ID DESC FETCH FIRST 3 ROWS ONLY";
    // Placeholders are bound in this order: client for the main filter, the price list, client and
    // warehouse for the storage sum, then client for the order subquery. The version chosen is the
    // latest ValidFrom on or before today, with ties going to the higher version id. Stocked
    // products need total QtyOnHand above zero across the warehouse's locators, while non-stocked
    // products always pass. NULLS LAST puts never-sold products after sold ones, ordered by
    // Updated.
    try (PreparedStatement p = DB.prepareStatement(sql, null)) {
      p.setQueryTimeout(3);
      p.setMaxRows(3);
      p.setInt(1, client);
      p.setInt(2, priceList);
      p.setInt(3, client);
      p.setInt(4, warehouse);
      p.setInt(5, client);
      try (ResultSet r = p.executeQuery()) {
        while (r.next()) result.add(new Example(r.getInt(1), r.getString(2)));
      }
    }
    return result;
  }
}
