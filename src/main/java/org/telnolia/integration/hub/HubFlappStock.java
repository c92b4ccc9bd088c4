/*
 * Lists the client's active warehouses with their Flapp stock configuration, keeping only those
 * the current role can manage. It saves one warehouse's active flag and threshold, and the write
 * succeeds only if the stored values still match the ones read earlier. It also captures the
 * initial stock image inside one repeatable-read transaction. Every entry point goes through
 * require, which checks the hub policy and warehouse column access and returns the role used for
 * the organization and record checks. loadInitial counts the in-scope products under the same
 * snapshot as the capture, and a count mismatch aborts before the commit.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.flapp.FlappStockCapture;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Loads and saves Flapp stock settings for the warehouses an administrator's role can manage. */
public final class HubFlappStock {

  /**
   * A null threshold means the warehouse has no configuration row yet, because load uses a left
   * join. save takes that null to mean insert, and otherwise uses active and threshold as the
   * values the row must still hold.
   */
  public record Warehouse(int id, String name, boolean active, BigDecimal threshold) {}

  private HubFlappStock() {}

  public static Map<Integer, Warehouse> warehouses(Properties ctx) {
    return AssistantSecurity.readAuthorized(ctx, () -> load(ctx));
  }

  /**
   * Runs the scope check with a null transaction and returns the number of Webstore products an
   * initial load would cover. It throws if the warehouse is out of scope or any product, storage
   * or locator row is unreadable.
   */
  public static int previewInitial(Properties ctx, int warehouse) {
    return AssistantSecurity.readAuthorized(ctx, () -> requireInitialScope(ctx, warehouse, null));
  }

  /** Captures the complete initial image from one repeatable snapshot. */
  @SuppressWarnings("java:S2077")
  public static FlappStockCapture.InitialResult loadInitial(Properties ctx, int warehouse) {
    var tx = Trx.createTrxName("FlappStockInitial");
    var trx = Trx.get(tx, true);
    try {
      var db = trx.getConnection();
      try (var isolation = db.createStatement()) {
        // The isolation level must be set before any other query in the transaction, so that the
        // scope count and the capture read the same snapshot.
        isolation.execute("SET TRANSACTION ISOLATION LEVEL REPEATABLE READ");
      }
      // Taken before the scope check and the capture, so both run after it is held in the same
      // transaction.
      FlappStockCapture.lockInitial(tx);
      int expected = AssistantSecurity.readAuthorized(ctx, () -> requireInitialScope(ctx, warehouse, tx));
      var result = FlappStockCapture.captureInitial(db, Env.getAD_Client_ID(ctx), warehouse);
      // If the scope check counted 12 products but the capture returned 11, the data changed
      // between the two reads, and the exception below triggers a rollback.
      if (result.products() != expected) {
        throw new IllegalStateException("Cambió el alcance de la carga inicial de Flapp.");
      }
      trx.commit(true);
      return result;
    } catch (java.sql.SQLException failure) {
      trx.rollback();
      throw new IllegalStateException("No se pudo confirmar la carga inicial de Flapp.", failure);
    } catch (RuntimeException failure) {
      trx.rollback();
      throw failure;
    } finally {
      trx.close();
    }
  }

  /**
   * tx is null for the preview and the capture transaction for loadInitial. The result is the
   * count of distinct products that pass the filter.
   */
  private static int requireInitialScope(Properties ctx, int warehouse, String tx) {
    var role = require(ctx);
    var client = Env.getAD_Client_ID(ctx);
    // Only an active, configured warehouse that the role can manage is in scope.
    var organization = DB.getSQLValueEx(tx, """
        SELECT w.AD_Org_ID FROM adempiere.M_Warehouse w
        JOIN adempiere.AJ_FlappStockConfig cfg USING (AD_Client_ID, M_Warehouse_ID)
        WHERE w.AD_Client_ID=? AND w.M_Warehouse_ID=? AND w.IsActive='Y'
        """, client, warehouse);
    // A negative value means no active warehouse with a configuration row matched. Either case
    // ends in the same SecurityException.
    if (organization < 0 || !canManage(role, HubPolicy.table("M_Warehouse"), organization, warehouse)) {
      throw new SecurityException("Guarda la configuración de una bodega que tu rol pueda administrar.");
    }
    var products = HubPolicy.table("M_Product");
    var locators = HubPolicy.table("M_Locator");
    var storage = HubPolicy.table("M_Storage");
    // The role must be able to see every column the scope query reads.
    AssistantSecurity.requireFields(ctx, products, "M_Product_ID", "AD_Client_ID", "AD_Org_ID",
        "IsActive", "IsStocked", "ProductType", "IsWebStoreFeatured");
    AssistantSecurity.requireFields(ctx, locators, "M_Locator_ID", "M_Warehouse_ID", "AD_Client_ID", "AD_Org_ID");
    AssistantSecurity.requireFields(ctx, storage, "M_Storage_ID", "M_Product_ID", "M_Locator_ID",
        "QtyOnHand", "AD_Client_ID", "AD_Org_ID");
    // The left join keeps products that have no storage in this warehouse, returning nulls for the
    // storage and locator columns. Ordering by product lets the loop count each product once.
    try (var query = DB.prepareStatement("""
        WITH products AS (
            SELECT p.M_Product_ID,p.AD_Client_ID,p.AD_Org_ID
            FROM adempiere.M_Product p WHERE p.AD_Client_ID=?
            AND p.IsActive='Y' AND p.IsStocked='Y' AND p.ProductType='I' AND p.IsWebStoreFeatured='Y'
        )
        SELECT p.M_Product_ID,p.AD_Org_ID,s.M_Storage_ID,s.AD_Org_ID,l.M_Locator_ID,l.AD_Org_ID
        FROM products p
        LEFT JOIN (
            adempiere.M_Storage s JOIN adempiere.M_Locator l
              ON l.AD_Client_ID=s.AD_Client_ID AND l.M_Locator_ID=s.M_Locator_ID AND l.M_Warehouse_ID=?
        ) ON s.AD_Client_ID=p.AD_Client_ID AND s.M_Product_ID=p.M_Product_ID
        ORDER BY p.M_Product_ID
        """, tx)) {
      query.setInt(1, client);
      query.setInt(2, warehouse);
      var count = 0;
      var last = 0;
      try (var rows = query.executeQuery()) {
        while (rows.next()) {
          var product = rows.getInt(1);
          // With product IDs 5, 5, 7 in row order, the product check runs twice and count ends at
          // 2.
          if (product != last) {
            requireReadable(role, products, product, rows.getInt(2));
            last = product;
            count++;
          }
          // JDBC getInt returns 0 for SQL NULL, so products with no storage in the warehouse skip
          // the storage and locator checks.
          var stock = rows.getInt(3);
          if (stock > 0) {
            requireReadable(role, storage, stock, rows.getInt(4));
            requireReadable(role, locators, rows.getInt(5), rows.getInt(6));
          }
        }
      }
      return count;
    } catch (java.sql.SQLException failure) {
      throw new IllegalStateException("No se pudo validar el alcance de la carga inicial de Flapp.", failure);
    }
  }

  /** A row hidden by role read grants would make the saved image incomplete or wrong. */
  private static void requireReadable(MRole role, int table, int record, int organization) {
    // Organization access is checked with false here, unlike canManage, which passes true. Record
    // access is passed true in both.
    if (role.isOrgAccess(organization, false) && role.isRecordAccess(table, record, true)) return;
    throw new SecurityException("Tu rol debe poder consultar todo el stock Webstore de la bodega.");
  }

  private static Map<Integer, Warehouse> load(Properties ctx) {
    var role = require(ctx);
    var table = HubPolicy.table("M_Warehouse");
    // PostgreSQL to_regclass returns NULL when the table does not exist, so 1 means the
    // configuration table is installed.
    var installed = DB.getSQLValueEx(null,
        "SELECT CASE WHEN to_regclass('adempiere.aj_flappstockconfig') IS NULL THEN 0 ELSE 1 END\n") == 1;
    if (!installed) {
      throw new IllegalArgumentException("Instala la configuración de Flapp en la base de datos para habilitar esta opción.");
    }
    // Insertion order keeps the SQL order: by name, then by ID.
    var result = new LinkedHashMap<Integer, Warehouse>();
    try (var query = DB.prepareStatement("""
        SELECT w.M_Warehouse_ID,w.AD_Org_ID,w.Name,c.IsActive,c.StockThreshold
        FROM adempiere.M_Warehouse w
        LEFT JOIN adempiere.AJ_FlappStockConfig c
          ON c.AD_Client_ID=w.AD_Client_ID AND c.M_Warehouse_ID=w.M_Warehouse_ID
        WHERE w.AD_Client_ID=? AND w.IsActive='Y'
        ORDER BY w.Name,w.M_Warehouse_ID
        """, null)) {
      query.setInt(1, Env.getAD_Client_ID(ctx));
      try (var rows = query.executeQuery()) {
        while (rows.next()) {
          int id = rows.getInt(1);
          if (canManage(role, table, rows.getInt(2), id)) {
            // Without a configuration row, IsActive is null, which maps to false, and the
            // threshold stays null.
            result.put(id, new Warehouse(id, rows.getString(3), "Y".equals(rows.getString(4)),
                rows.getBigDecimal(5)));
          }
        }
      }
      return result;
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException("No se pudo consultar la configuración de Flapp.", e);
    }
  }

  public static void save(Properties ctx, Warehouse previous, boolean active, BigDecimal threshold) {
    var role = require(ctx);
    var client = Env.getAD_Client_ID(ctx);
    int warehouse = previous.id();
    // The organization read here is bound into the write's WHERE clause. If the warehouse changes
    // organization or is deactivated before the write, no row changes and the call fails.
    var organization = DB.getSQLValueEx(null, """
        SELECT AD_Org_ID FROM adempiere.M_Warehouse
        WHERE AD_Client_ID=? AND M_Warehouse_ID=? AND IsActive='Y'
        """, client, warehouse);
    if (organization < 0 || !canManage(role, HubPolicy.table("M_Warehouse"), organization, warehouse)) {
      throw new SecurityException("Tu rol no puede configurar Flapp para esta bodega.");
    }
    // Checked after authorization. A threshold of 0 is accepted, while -1 or null is rejected.
    if (threshold == null || threshold.signum() < 0) {
      throw new IllegalArgumentException("Ingresa un umbral mayor o igual a cero.");
    }
    String state = active ? "Y" : "N";
    int changed;
    if (previous.threshold() == null) {
      // A concurrent insert leaves nothing changed here and is rejected below.
      changed = DB.executeUpdateEx("""
          INSERT INTO adempiere.AJ_FlappStockConfig (AD_Client_ID, M_Warehouse_ID, IsActive, StockThreshold)
          SELECT w.AD_Client_ID,w.M_Warehouse_ID,?,?
          FROM adempiere.M_Warehouse w
          WHERE w.AD_Client_ID=? AND w.M_Warehouse_ID=? AND w.AD_Org_ID=? AND w.IsActive='Y'
          ON CONFLICT (AD_Client_ID, M_Warehouse_ID) DO NOTHING
          """, new Object[] {state, threshold, client, warehouse, organization}, null);
    } else {
      // The row must still hold the previous values. For example, if previous is (Y, 10) but
      // another user has saved (Y, 15), zero rows change and the call is rejected below.
      changed = DB.executeUpdateEx("""
          UPDATE adempiere.AJ_FlappStockConfig c SET IsActive=?,StockThreshold=?
          FROM adempiere.M_Warehouse w
          WHERE c.AD_Client_ID=? AND c.M_Warehouse_ID=? AND c.IsActive=? AND c.StockThreshold=?
            AND w.AD_Client_ID=c.AD_Client_ID AND w.M_Warehouse_ID=c.M_Warehouse_ID
            AND w.AD_Org_ID=? AND w.IsActive='Y'
          """, new Object[] {state, threshold, client,
          warehouse, previous.active() ? "Y" : "N", previous.threshold(), organization}, null);
    }
    // A count of zero also covers an insert skipped by a conflict or by a warehouse that no longer
    // matches.
    if (changed != 1) {
      throw new IllegalArgumentException("La configuración de la bodega cambió. Vuelve a abrir Flapp y revisa sus datos.");
    }
  }

  /**
   * Checks the administrator policy, then warehouse column access, then returns the role.
   */
  private static MRole require(Properties ctx) {
    HubPolicy.requireAdministrator(ctx);
    HubPolicy.columns(ctx, "M_Warehouse", false, "M_Warehouse_ID", "Name", "AD_Client_ID", "AD_Org_ID", "IsActive");
    return HubPolicy.require(ctx, true);
  }

  private static boolean canManage(MRole role, int table, int organization, int warehouse) {
    // Organization access is requested with true, and record access for the warehouse is checked
    // against the M_Warehouse table.
    return role.isOrgAccess(organization, true) && role.isRecordAccess(table, warehouse, true);
  }
}
