/*
 * Keeps a per-warehouse, per-product stock-on-hand table current for each configured warehouse,
 * filled in three ways. An inventory movement adds an event row inside its own transaction.
 * captureNext later drains the events in batches and recomputes quantities from storage. An
 * initial load recomputes every product of one warehouse. Batch capture and initial load share one
 * advisory lock, so they never run at the same time. The initial load must call lockInitial and
 * then captureInitial within the same database transaction.
 */
package org.telnolia.integration.flapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MTransaction;
import org.compiere.util.DB;
import org.compiere.util.Trx;

/** Event queue, bounded capture work and initial load for Flapp stock. */
public final class FlappStockCapture {
    private static final int BATCH_SIZE = 200;
    /**
     * Transaction-scoped and non-blocking: it returns false at once if another transaction holds
     * this key pair, and it is released only at commit or rollback.
     */
    private static final String CAPTURE_LOCK = "pg_try_advisory_xact_lock(1476247367, 1)";
    private static final String ELIGIBLE = """
            p.IsActive='Y' AND p.IsStocked='Y' AND p.ProductType='I' AND p.IsWebStoreFeatured='Y'
            """;
    /**
     * Parameters are transaction id, product, locator and client. If the locator's warehouse has
     * no active config, the warehouse is inactive or the product is not eligible, the SELECT
     * yields no row and nothing is queued. A repeated transaction id is ignored.
     */
    private static final String ENQUEUE = """
            INSERT INTO adempiere.AJ_FlappStockEvent
                (M_Transaction_ID, AD_Client_ID, M_Warehouse_ID, M_Product_ID)
            SELECT ?, cfg.AD_Client_ID, cfg.M_Warehouse_ID, p.M_Product_ID
            FROM adempiere.M_Locator l
            JOIN adempiere.AJ_FlappStockConfig cfg
              ON cfg.AD_Client_ID=l.AD_Client_ID AND cfg.M_Warehouse_ID=l.M_Warehouse_ID
            JOIN adempiere.M_Warehouse w
              ON w.AD_Client_ID=cfg.AD_Client_ID AND w.M_Warehouse_ID=cfg.M_Warehouse_ID
            JOIN adempiere.M_Product p ON p.AD_Client_ID=cfg.AD_Client_ID AND p.M_Product_ID=?
            WHERE l.M_Locator_ID=? AND cfg.AD_Client_ID=? AND cfg.IsActive='Y' AND w.IsActive='Y'
              AND\s""" + ELIGIBLE + """
            ON CONFLICT (M_Transaction_ID) DO NOTHING
            """;
    /**
     * A fragment that continues a WITH clause: it needs an earlier `affected` CTE and leaves the
     * final statement to the caller. Stock is summed over every locator of the warehouse, and a
     * product with no storage rows gets 0. Rows dropped by the warehouse and eligibility filter
     * keep their old current row. PostgreSQL runs a data-modifying CTE even when nothing reads it,
     * so the upsert also happens under CAPTURE's DELETE.
     */
    private static final String UPSERT = """
            , quantities AS (
                SELECT a.AD_Client_ID, a.M_Warehouse_ID, a.M_Product_ID,
                       cfg.StockThreshold, COALESCE(stock.QtyOnHand, 0) AS QtyOnHand
                FROM affected a
                JOIN adempiere.AJ_FlappStockConfig cfg USING (AD_Client_ID, M_Warehouse_ID)
                JOIN adempiere.M_Warehouse w USING (AD_Client_ID, M_Warehouse_ID)
                JOIN adempiere.M_Product p USING (AD_Client_ID, M_Product_ID)
                CROSS JOIN LATERAL (
                    SELECT SUM(s.QtyOnHand) AS QtyOnHand
                    FROM adempiere.M_Storage s
                    JOIN adempiere.M_Locator l ON l.AD_Client_ID=s.AD_Client_ID AND l.M_Locator_ID=s.M_Locator_ID
                    WHERE s.AD_Client_ID=a.AD_Client_ID AND s.M_Product_ID=a.M_Product_ID
                      AND l.M_Warehouse_ID=a.M_Warehouse_ID
                ) stock
                WHERE w.IsActive='Y' AND
            """ + ELIGIBLE + """
            ), captured AS (
                INSERT INTO adempiere.AJ_FlappStockCurrent
                    (AD_Client_ID, M_Warehouse_ID, M_Product_ID, QtyOnHand, StockThreshold, CapturedAt)
                SELECT AD_Client_ID, M_Warehouse_ID, M_Product_ID, QtyOnHand, StockThreshold, statement_timestamp()
                FROM quantities
                ON CONFLICT (AD_Client_ID, M_Warehouse_ID, M_Product_ID) DO UPDATE
                SET QtyOnHand=EXCLUDED.QtyOnHand, StockThreshold=EXCLUDED.StockThreshold, CapturedAt=EXCLUDED.CapturedAt
                RETURNING QtyOnHand, StockThreshold
            )
            """;
    /**
     * Takes the oldest events by transaction id. DISTINCT turns, say, 200 events on 3 products
     * into 3 recomputations. All 200 events are still deleted, including those whose config is no
     * longer active.
     */
    private static final String CAPTURE = """
            WITH batch AS (
                SELECT M_Transaction_ID, AD_Client_ID, M_Warehouse_ID, M_Product_ID
                FROM adempiere.AJ_FlappStockEvent
                ORDER BY M_Transaction_ID
                LIMIT ?
            ), affected AS (
                SELECT DISTINCT b.AD_Client_ID, b.M_Warehouse_ID, b.M_Product_ID
                FROM batch b JOIN adempiere.AJ_FlappStockConfig cfg USING (AD_Client_ID, M_Warehouse_ID)
                WHERE cfg.IsActive='Y'
            )
            """ + UPSERT + """
            DELETE FROM adempiere.AJ_FlappStockEvent e
            USING batch b WHERE e.M_Transaction_ID=b.M_Transaction_ID
            """;
    /**
     * Pairs every product of the client with the one config row; eligibility is filtered later.
     * Example: captured quantities 0, 5 and 12 with threshold 5 give (3, 1, 2).
     */
    private static final String INITIAL = """
            WITH affected AS (
                SELECT p.AD_Client_ID, cfg.M_Warehouse_ID, p.M_Product_ID
                FROM adempiere.AJ_FlappStockConfig cfg
                JOIN adempiere.M_Product p USING (AD_Client_ID)
                WHERE cfg.AD_Client_ID=? AND cfg.M_Warehouse_ID=?
            )
            """ + UPSERT + """
            SELECT count(*), count(*) FILTER (WHERE QtyOnHand=0),
                   count(*) FILTER (WHERE QtyOnHand>=StockThreshold)
            FROM captured
            """;

    public record InitialResult(int products, int zeroStock, int atOrAboveThreshold) {
    }

    private FlappStockCapture() {
    }

    /**
     * The insert runs in the movement's own transaction, so the event commits or rolls back
     * together with the stock change.
     */
    static void enqueue(MTransaction movement) {
        String tx = movement.get_TrxName();
        if (tx == null) throw new IllegalStateException(
                "El movimiento de inventario requiere una transacci\u00f3n para registrar stock Flapp.");
        DB.executeUpdateEx(ENQUEUE,
                new Object[]{movement.getM_Transaction_ID(), movement.getM_Product_ID(),
                        movement.getM_Locator_ID(), movement.getAD_Client_ID()}, tx);
    }

    /**
     * Returns how many events were deleted. It returns 0 when the event table is absent or another
     * capture or initial load holds the lock.
     */
    public static int captureNext() {
        String tx = Trx.createTrxName("FlappStockCapture");
        Trx trx = Trx.get(tx, true);
        try {
            // The CASE checks for the table first, so the lock is only attempted once the table
            // exists.
            int ready = DB.getSQLValueEx(tx, """
                    SELECT CASE WHEN to_regclass('adempiere.aj_flappstockevent') IS NULL THEN 0
                                WHEN
                    """ + CAPTURE_LOCK + " THEN 1 ELSE 0 END");
            int count = 0;
            if (ready == 1) {
                try (PreparedStatement capture = trx.getConnection().prepareStatement(CAPTURE)) {
                    capture.setInt(1, BATCH_SIZE);
                    // The count comes from the outer DELETE, not from the upsert.
                    count = capture.executeUpdate();
                }
            }
            // Commits even when no work ran, which also releases the advisory lock.
            trx.commit(true);
            return count;
        } catch (SQLException failure) {
            trx.rollback();
            throw new AdempiereException("No se pudo confirmar el registro de stock Flapp.", failure);
        } catch (RuntimeException failure) {
            trx.rollback();
            throw failure;
        } finally {
            trx.close();
        }
    }

    /**
     * The lock is held until transaction tx ends. captureInitial must then run on that
     * transaction's connection to stay protected from concurrent batches.
     */
    public static void lockInitial(String tx) {
        if (DB.getSQLValueEx(tx, "SELECT CASE WHEN " + CAPTURE_LOCK + " THEN 1 ELSE 0 END") != 1) {
            throw new IllegalArgumentException(
                    "Hay una captura de stock en curso. Vuelve a intentar la carga.");
        }
    }

    public static InitialResult captureInitial(Connection connection, int client, int warehouse)
            throws SQLException {
        try (PreparedStatement capture = connection.prepareStatement(INITIAL)) {
            capture.setInt(1, client);
            capture.setInt(2, warehouse);
            try (ResultSet row = capture.executeQuery()) {
                // An aggregate without GROUP BY always returns one row, so all counts are 0 when
                // nothing was captured.
                row.next();
                return new InitialResult(row.getInt(1), row.getInt(2), row.getInt(3));
            }
        }
    }
}
