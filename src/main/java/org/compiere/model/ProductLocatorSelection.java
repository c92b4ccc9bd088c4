/*
 * Picks one default storage location for a product in a warehouse and returns its locator id
 * without reserving stock. The method first checks the ids and access, then builds one SQL query.
 * That query ranks the warehouse's active locators by stock on hand, the product's own locator,
 * recent movement history and the locator's default flag. It then walks the ranked rows and
 * returns the first locator the role may open. The stock and history parts are added only when the
 * role can read every column they use.
 */
package org.compiere.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.production.ProductionAccess;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Suggests a deterministic default storage location for a product in a
 * warehouse without reserving inventory.
 */
public final class ProductLocatorSelection {
	private ProductLocatorSelection() {
	}

	/**
	 * Selects the first permitted warehouse locator by priority:
	 * current stock, then product default, then recent storage movement.
	 * Among locators with stock, products whose material policy clears
	 * locations prefer the smallest quantity, others the largest.
	 *
	 * @param ctx rich context
	 * @param productId selected product
	 * @param warehouseId selected warehouse
	 * @param trxName transaction name
	 * @return locator id, or zero when no locator or access is available
	 */
	public static int select(Properties ctx, int productId, int warehouseId, String trxName) {
		// Non-positive ids return zero before any record is loaded or any access check runs.
		if (productId <= 0 || warehouseId <= 0)
			return 0;
		MProduct product = new MProduct(ctx, productId, trxName);
		ProductionAccess.requireRecord(ctx, product, false);
		ProductionAccess.requireRecord(ctx, new MWarehouse(ctx, warehouseId, trxName), false);
		MRole role = MRole.getDefault(ctx, false);
		// Missing locator table access throws, unlike bad ids, which quietly return zero.
		if (role == null || !role.isTableAccess(MLocator.Table_ID, true))
			throw new AdempiereException("Su rol no permite consultar ubicaciones.");

		// Each flag controls three things together: its LEFT JOIN, its ordering tier and its bound
		// parameter, so the SQL and the bindings stay in step.
		boolean canStock = readable(role, MStorage.Table_ID, "QtyOnHand")
			&& readable(role, MStorage.Table_ID, "M_Product_ID")
			&& readable(role, MStorage.Table_ID, "M_Locator_ID");
		boolean canHistory = readable(role, MTransaction.Table_ID, "M_Product_ID")
			&& readable(role, MTransaction.Table_ID, "M_Locator_ID")
			&& readable(role, MTransaction.Table_ID, "MovementQty")
			&& readable(role, MTransaction.Table_ID, "Created");
		// When the product's locator column is not readable, zero is bound to the tier-1
		// comparison instead of the product's value.
		int preferred = readable(role, MProduct.Table_ID, "M_Locator_ID")
			? product.getM_Locator_ID() : 0;

		// Each source is wrapped by addAccessSQL before being nested, so stock and history totals
		// only count rows the role may read.
		String locators = role.addAccessSQL("SELECT l.* FROM adempiere.M_Locator l "
			+ "WHERE l.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
			+ " AND l.M_Warehouse_ID=? AND l.IsActive='Y'", "l", MRole.SQL_FULLYQUALIFIED,
			MRole.SQL_RO);
		String storage = canStock ? role.addAccessSQL("SELECT s.* FROM adempiere.M_Storage s "
			+ "WHERE s.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
			+ " AND s.M_Product_ID=? AND s.QtyOnHand>0", "s", MRole.SQL_FULLYQUALIFIED,
			MRole.SQL_RO) : null;
		String moves = canHistory ? role.addAccessSQL("SELECT t.* FROM adempiere.M_Transaction t "
			+ "WHERE t.AD_Client_ID=" + Env.getAD_Client_ID(ctx)
			+ " AND t.M_Product_ID=? AND t.MovementQty<>0", "t", MRole.SQL_FULLYQUALIFIED,
			MRole.SQL_RO) : null;
		// the material policy is only consulted when stock is used for ordering
		String stockDirection = canStock && MaterialManagementPolicy.clearsLocations(product) ? "ASC" : "DESC";
		// Ranking runs 0 for a locator with stock, 1 for the product's locator, 2 for one with
		// movement history, 3 for one flagged IsDefault and 4 for the rest. Ties fall to quantity,
		// then latest movement, then newest locator. For example, with A holding 5 and B holding
		// 20, B comes first under DESC and A first under ASC.
		String sql = "SELECT l.M_Locator_ID FROM (" + locators + ") l "
			+ (canStock ? "LEFT JOIN (SELECT M_Locator_ID,SUM(QtyOnHand) AS qty FROM (" + storage
				+ ") permitted_stock GROUP BY M_Locator_ID) s ON s.M_Locator_ID=l.M_Locator_ID " : "")
			+ (canHistory ? "LEFT JOIN (SELECT M_Locator_ID,MAX(Created) AS seen FROM (" + moves
				+ ") permitted_history GROUP BY M_Locator_ID) h ON h.M_Locator_ID=l.M_Locator_ID " : "")
			+ "ORDER BY CASE " + (canStock ? "WHEN s.qty>0 THEN 0 " : "")
			+ "WHEN l.M_Locator_ID=? THEN 1 " + (canHistory ? "WHEN h.seen IS NOT NULL THEN 2 " : "") +
			"WHEN l.IsDefault='Y' THEN 3 ELSE 4 END, "
			+ (canStock ? "CASE WHEN s.qty>0 THEN s.qty END " + stockDirection + " NULLS LAST, " : "")
			+ (canHistory ? "h.seen DESC NULLS LAST, " : "")
			+ "l.Created DESC,l.M_Locator_ID DESC";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			// Parameters must be bound in the order their placeholders appear in the text:
			// warehouse, stock product, history product, then the preferred locator in ORDER BY.
			int index = 1;
			ps.setInt(index++, warehouseId);
			if (canStock) ps.setInt(index++, productId);
			if (canHistory) ps.setInt(index++, productId);
			ps.setInt(index, preferred);
			try (ResultSet rs = ps.executeQuery()) {
				// Rows the role cannot open are skipped, and the next-ranked row is tried. If no
				// row passes, the method falls through to zero.
				while (rs.next()) {
					int locatorId = rs.getInt(1);
					if (role.isRecordAccess(MLocator.Table_ID, locatorId, true))
						return locatorId;
				}
			}
		} catch (SQLException error) {
			throw new AdempiereException("No fue posible sugerir una ubicación del producto.", error);
		}
		return 0;
	}

	/**
	 * A column counts as readable only if it exists in the dictionary (id above zero) and both its
	 * table and the column itself are readable by the role.
	 */
	private static boolean readable(MRole role, int tableId, String columnName) {
		int column = MColumn.getColumn_ID(MTable.get(role.getCtx(), tableId).getTableName(), columnName);
		return column > 0 && role.isTableAccess(tableId, true)
			&& role.isColumnAccess(tableId, column, true);
	}
}
