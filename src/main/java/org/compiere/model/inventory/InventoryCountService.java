/*
 * Selects the stock rows of one warehouse for an inventory count and draws a random subset of
 * products from them. select checks the role's client, organisation, table, record and column
 * access, builds one parameterised SQL query from a Filter, and then drops rows whose product,
 * locator, organisations, attribute set instance or UOM the role cannot read. sample works on a
 * Candidate list such as select returns. It groups the rows by product and picks up to the
 * requested number of distinct products, either uniformly or weighted by recent outbound movement
 * counts. It then returns every row of each chosen product. No state is kept between calls.
 */
package org.compiere.model.inventory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MColumn;
import org.compiere.model.MLocator;
import org.compiere.model.MProduct;
import org.compiere.model.MProductCategory;
import org.compiere.model.MRole;
import org.compiere.model.MStorage;
import org.compiere.model.MTable;
import org.compiere.model.MTransaction;
import org.compiere.model.MUOM;
import org.compiere.model.MWarehouse;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Product selection and random sampling for inventory counts.
 */
public final class InventoryCountService {

	/**
	 * Only static methods are offered, so no instance is ever created.
	 */
	private InventoryCountService() {}

	/**
	 * Selection criteria for select. An id of zero or less means no filter on that id, and a null
	 * or empty productIds means no product list restriction. stockCondition takes ">", "<", "=",
	 * "N" or blank, and asiCondition takes "B", "A", "W" or blank; any other code makes select
	 * throw.
	 */
	public static final class Filter {
		public int warehouseId, locatorId, productId, categoryId, familyId, subfamilyId, vendorId;
		public Set<Integer> productIds;
		public boolean includeWithoutStorage = true;
		public String productSearch = "", productValue = "", locatorValue = "", stockCondition = "", asiCondition = "B";
	}

	/**
	 * One count row per product, locator and attribute set instance; asiId is 0 when the stock has
	 * no instance. stock is never null because a null becomes zero. cost is null when the role
	 * cannot read the product's CurrentCostPrice.
	 */
	public static final class Candidate {
		public final int productId, locatorId, asiId, uomId, attributeSetId;
		public final String code, name, locator, asi, uom;
		public final BigDecimal stock, cost;
		Candidate(int productId, int locatorId, int asiId, int uomId, int attributeSetId,
				String code, String name, String locator, String asi, String uom, BigDecimal stock, BigDecimal cost) {
			this.productId = productId; this.locatorId = locatorId; this.asiId = asiId; this.uomId = uomId;
			this.attributeSetId = attributeSetId; this.code = code; this.name = name; this.locator = locator;
			this.asi = asi; this.uom = uom; this.stock = stock == null ? Env.ZERO : stock; this.cost = cost;
		}
	}

	/**
	 * Returns the matching rows ordered by locator, product, descending stock and instance. Every
	 * access check runs before the query, so a role lacking any needed read right gets an
	 * exception rather than a partial list; an empty list means nothing matched.
	 */
	public static List<Candidate> select(Properties ctx, Filter f, String trxName) {
		if (f == null || f.warehouseId <= 0)
			throw new AdempiereException("Inventario: seleccione una bodega.");
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isClientAccess(Env.getAD_Client_ID(ctx), false))
			throw new AdempiereException("La compañía no está autorizada para este rol.");
		requireRead(role, MWarehouse.Table_ID, f.warehouseId, "bodega");
		int clientId = Env.getAD_Client_ID(ctx);
		// A warehouse of another client yields no row, which getSQLValueEx reports as -1, and the
		// COALESCE maps a null organisation to -1 as well, so both cases fail the check below.
		int warehouseOrg = DB.getSQLValueEx(trxName,
				"SELECT COALESCE(AD_Org_ID,-1) FROM M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=?",
				f.warehouseId, clientId);
		if (warehouseOrg < 0 || !role.isOrgAccess(warehouseOrg, false))
			throw new AdempiereException("La bodega no pertenece a la compañía u organización activa.");
		// With locatorId zero, only table access to locators is required.
		requireRead(role, MLocator.Table_ID, f.locatorId, "ubicación");
		// Every column the query reads must exist and be readable by the role; a column that
		// cannot be resolved also fails.
		requireColumn(ctx, role, MProduct.Table_ID, "Value");
		requireColumn(ctx, role, MProduct.Table_ID, "Name");
		requireColumn(ctx, role, MProduct.Table_ID, "C_UOM_ID");
		requireColumn(ctx, role, MProduct.Table_ID, "M_AttributeSet_ID");
		requireColumn(ctx, role, MProduct.Table_ID, "M_Product_Category_ID");
		requireColumn(ctx, role, MLocator.Table_ID, "Value");
		requireColumn(ctx, role, MStorage.Table_ID, "QtyOnHand");
		requireColumn(ctx, role, MAttributeSetInstance.Table_ID, "Description");
		requireColumn(ctx, role, MUOM.Table_ID, "Name");
		// Group, class and category columns are only required when the filter actually uses them.
		if (f.familyId > 0) requireColumn(ctx, role, MProduct.Table_ID, "M_Product_Group_ID");
		if (f.subfamilyId > 0) requireColumn(ctx, role, MProduct.Table_ID, "M_Product_Class_ID");
		if (f.categoryId > 0) requireCategoryTree(ctx, role, f.categoryId, trxName);
		// A role without this column still gets results, with the query selecting NULL as cost
		// instead of the price.
		boolean canCost = role.isColumnAccess(MProduct.Table_ID,
				MColumn.getColumn_ID(MProduct.Table_Name, "CurrentCostPrice"), true);
		// Stock and instance codes become fixed SQL text from a closed set of choices, so no user
		// text reaches the SQL string directly.
		String stock = stockCondition(f.stockCondition), asiCondition = asiCondition(f.asiCondition);
		// The search is wrapped in % when bound and matches anywhere in "value name". The product
		// and locator codes are bound as given, so they match exactly unless the user includes %
		// or _ themselves.
		String search = f.productSearch == null ? "" : f.productSearch.trim().toLowerCase();
		String productCode = f.productValue == null ? "" : f.productValue.trim().toUpperCase();
		String locatorCode = f.locatorValue == null ? "" : f.locatorValue.trim().toUpperCase();
		// Matches the chosen category and all its descendants through the parent link; UNION drops
		// repeated ids.
		String cat = f.categoryId > 0 ? " AND x.M_Product_Category_ID IN (WITH RECURSIVE tree AS (SELECT M_Product_Category_ID FROM M_Product_Category WHERE M_Product_Category_ID=? UNION SELECT c.M_Product_Category_ID FROM M_Product_Category c JOIN tree t ON c.M_Product_Category_Parent_ID=t.M_Product_Category_ID) SELECT M_Product_Category_ID FROM tree)" : "";
		String fam = f.familyId > 0 ? " AND x.M_Product_Group_ID=?" : "";
		String sub = f.subfamilyId > 0 ? " AND x.M_Product_Class_ID=?" : "";
		String loc = f.locatorId > 0 ? " AND x.M_Locator_ID=?" : "";
		String vendor = f.vendorId > 0 ? " AND EXISTS (SELECT 1 FROM M_Product_PO ppo WHERE ppo.M_Product_ID=x.M_Product_ID AND ppo.C_BPartner_ID=?)" : "";
		String product = f.productId > 0 ? " AND x.M_Product_ID=?" : "";
		String products = f.productIds == null || f.productIds.isEmpty() ? ""
				: " AND x.M_Product_ID IN (" + placeholders(f.productIds.size()) + ")";
		// existing holds real storage rows of the warehouse. zeroes adds stocked items that have
		// no storage anywhere in the warehouse, placed on each default locator with zero stock and
		// instance 0. When zeroes is disabled it becomes a typed row set with no rows, so the
		// UNION ALL still lines up. The filter fragments are appended in the same order in which
		// their parameters are bound below.
		String sql = "WITH existing AS (SELECT p.M_Product_ID,p.Value,p.Name,p.C_UOM_ID,p.M_AttributeSet_ID,p.M_Product_Category_ID,p.M_Product_Group_ID,p.M_Product_Class_ID,l.M_Locator_ID,l.Value AS LocatorValue,COALESCE(s.M_AttributeSetInstance_ID,0) AS ASI_ID,COALESCE(s.QtyOnHand,0) AS Stock,"
			+ (canCost ? "COALESCE(p.CurrentCostPrice,0)" : "NULL::numeric") + " AS Cost,p.AD_Org_ID AS ProductOrg,l.AD_Org_ID AS LocatorOrg FROM M_Product p JOIN M_Storage s ON s.M_Product_ID=p.M_Product_ID JOIN M_Locator l ON l.M_Locator_ID=s.M_Locator_ID WHERE p.AD_Client_ID=? AND p.IsActive='Y' AND p.IsStocked='Y' AND p.ProductType='I' AND l.M_Warehouse_ID=? ), "
			+ (f.includeWithoutStorage
				? "zeroes AS (SELECT p.M_Product_ID,p.Value,p.Name,p.C_UOM_ID,p.M_AttributeSet_ID,p.M_Product_Category_ID,p.M_Product_Group_ID,p.M_Product_Class_ID,l.M_Locator_ID,l.Value AS LocatorValue,0 AS ASI_ID,0 AS Stock,"
				+ (canCost ? "COALESCE(p.CurrentCostPrice,0)" : "NULL::numeric") + " AS Cost,p.AD_Org_ID AS ProductOrg,l.AD_Org_ID AS LocatorOrg FROM M_Product p JOIN M_Locator l ON l.M_Warehouse_ID=? AND l.IsDefault='Y' WHERE p.AD_Client_ID=? AND p.IsActive='Y' AND p.IsStocked='Y' AND p.ProductType='I' AND NOT EXISTS (SELECT 1 FROM M_Storage s JOIN M_Locator sl ON sl.M_Locator_ID=s.M_Locator_ID WHERE s.M_Product_ID=p.M_Product_ID AND sl.M_Warehouse_ID=?) ) "
				: "zeroes AS (SELECT NULL::integer AS M_Product_ID,NULL::varchar AS Value,NULL::varchar AS Name,NULL::integer AS C_UOM_ID,NULL::integer AS M_AttributeSet_ID,NULL::integer AS M_Product_Category_ID,NULL::integer AS M_Product_Group_ID,NULL::integer AS M_Product_Class_ID,NULL::integer AS M_Locator_ID,NULL::varchar AS LocatorValue,0 AS ASI_ID,0 AS Stock,NULL::numeric AS Cost,NULL::integer AS ProductOrg,NULL::integer AS LocatorOrg WHERE FALSE) ")
			+ ", all_rows AS (SELECT * FROM existing UNION ALL SELECT * FROM zeroes) SELECT x.M_Product_ID,x.M_Locator_ID,x.ASI_ID,x.C_UOM_ID,x.M_AttributeSet_ID,x.Value,x.Name,x.LocatorValue,COALESCE(asi.Description,''),COALESCE(u.Name,''),x.Stock,x.Cost,x.ProductOrg,x.LocatorOrg FROM all_rows x LEFT JOIN M_AttributeSetInstance asi ON asi.M_AttributeSetInstance_ID=x.ASI_ID LEFT JOIN C_UOM u ON u.C_UOM_ID=x.C_UOM_ID WHERE 1=1"
			+ product + loc + (locatorCode.isEmpty() ? "" : " AND UPPER(x.LocatorValue) LIKE ?") + cat.replace("p.", "x.") + fam.replace("p.", "x.") + sub.replace("p.", "x.")
			+ vendor + products
			+ (productCode.isEmpty() ? "" : " AND UPPER(x.Value) LIKE ?") + (search.isEmpty() ? "" : " AND LOWER(x.Value||' '||x.Name) LIKE ?")
			+ " AND (" + stock + ") AND (" + asiCondition + ") ORDER BY x.M_Locator_ID,x.M_Product_ID,x.Stock DESC,x.ASI_ID";
		List<Candidate> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			int i = 1; ps.setInt(i++, Env.getAD_Client_ID(ctx)); ps.setInt(i++, f.warehouseId);
			// These three values belong to zeroes: the warehouse for the default locator join, the
			// client, and the warehouse for the NOT EXISTS test.
			if (f.includeWithoutStorage) { ps.setInt(i++, f.warehouseId); ps.setInt(i++, Env.getAD_Client_ID(ctx)); ps.setInt(i++, f.warehouseId); }
			// Binding must follow the WHERE order exactly: product, locator, locator code,
			// category, family, subfamily, vendor, product list, product code, search.
			if (f.productId > 0) ps.setInt(i++, f.productId); if (f.locatorId > 0) ps.setInt(i++, f.locatorId); if (!locatorCode.isEmpty()) ps.setString(i++, locatorCode);
			if (f.categoryId > 0) ps.setInt(i++, f.categoryId); if (f.familyId > 0) ps.setInt(i++, f.familyId); if (f.subfamilyId > 0) ps.setInt(i++, f.subfamilyId); if (f.vendorId > 0) ps.setInt(i++, f.vendorId);
			if (f.productIds != null) for (Integer id : f.productIds) ps.setInt(i++, id);
			if (!productCode.isEmpty()) ps.setString(i++, productCode); if (!search.isEmpty()) ps.setString(i++, "%" + search + "%");
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) {
				// Column 13 is the product's organisation and column 14 the locator's.
				int pid = rs.getInt(1), lid = rs.getInt(2), productOrg = rs.getInt(13), locatorOrg = rs.getInt(14), asi = rs.getInt(3), uom = rs.getInt(4);
				// Record-level access is checked here per row because the query does not restrict
				// by role; an instance id of 0 means no instance and is not checked.
				if (role.isOrgAccess(productOrg, false) && role.isOrgAccess(locatorOrg, false)
						&& role.isRecordAccess(MProduct.Table_ID, pid, true)
						&& role.isRecordAccess(MLocator.Table_ID, lid, true)
						&& (asi <= 0 || role.isRecordAccess(MAttributeSetInstance.Table_ID, asi, true))
						&& role.isRecordAccess(MUOM.Table_ID, uom, true))
					result.add(new Candidate(pid, lid, rs.getInt(3), rs.getInt(4), rs.getInt(5), rs.getString(6), rs.getString(7),
						rs.getString(8), rs.getString(9), rs.getString(10), rs.getBigDecimal(11), rs.getBigDecimal(12)));
			}}
		} catch (Exception e) { throw new AdempiereException("No fue posible seleccionar productos para inventario.", e); }
		return result;
	}

	/**
	 * Throws when productCount is zero or less, and returns an empty list for null or empty
	 * candidates. The result holds whole products: all rows of each chosen product, grouped in
	 * draw order.
	 */
	public static List<Candidate> sample(Properties ctx, List<Candidate> candidates, int productCount,
			boolean weighted, String trxName) {
		if (productCount <= 0) throw new AdempiereException("Inventario: la cantidad del sorteo debe ser mayor que cero.");
		if (candidates == null || candidates.isEmpty()) return Collections.emptyList();
		Map<Integer, List<Candidate>> byProduct = new HashMap<>();
		// A product stocked on several locators or instances counts once in the draw.
		for (Candidate c : candidates) byProduct.computeIfAbsent(c.productId, k -> new ArrayList<>()).add(c);
		List<Integer> productIds = new ArrayList<>(byProduct.keySet());
		// In the unweighted draw the empty map is never read.
		Map<Integer, Long> weights = weighted ? rotationWeights(ctx, productIds, candidates, trxName) : new HashMap<>();
		List<Integer> chosen = new ArrayList<>();
		// Asking for more products than exist returns all of them in random order; for example, 10
		// requested from 4 products gives all 4.
		int limit = Math.min(productCount, productIds.size());
		while (chosen.size() < limit && !productIds.isEmpty()) {
			int index = weighted ? weightedIndex(productIds, weights) : ThreadLocalRandom.current().nextInt(productIds.size());
			// Removing the drawn id makes this sampling without replacement, so a product is never
			// picked twice.
			chosen.add(productIds.remove(index));
		}
		List<Candidate> result = new ArrayList<>();
		for (Integer id : chosen) result.addAll(byProduct.get(id));
		return result;
	}

	/**
	 * Every product starts with weight 1. A product with movements gets 1 plus the number of its
	 * C- and P- transactions in the last 30 days at any candidate locator; 5 such movements give
	 * weight 6. Weights are therefore never below 1, and every product stays drawable.
	 */
	private static Map<Integer, Long> rotationWeights(Properties ctx, List<Integer> productIds,
			List<Candidate> candidates, String trxName) {
		MRole role = MRole.getDefault(ctx, false);
		if (!role.isTableAccess(MTransaction.Table_ID, true))
			throw new AdempiereException("Su rol no permite consultar la rotación del inventario.");
		// Each column the query reads must exist and be readable, otherwise weighting is refused.
		for (String col : new String[]{"M_Product_ID", "M_Locator_ID", "MovementDate", "MovementType"}) {
			int colId = MColumn.getColumn_ID(MTransaction.Table_Name, col);
			if (colId <= 0 || !role.isColumnAccess(MTransaction.Table_ID, colId, true))
				throw new AdempiereException("Su rol no permite utilizar la rotación del inventario.");
		}
		Map<Integer, Long> weights = new HashMap<>();
		for (Integer id : productIds) weights.put(id, 1L);
		if (productIds.isEmpty()) return weights;
		StringBuilder products = new StringBuilder(), locators = new StringBuilder();
		Set<Integer> locatorIds = new HashSet<>();
		// Locators come from all candidates, so a product's movements at another candidate's
		// locator also count.
		for (Candidate c : candidates) locatorIds.add(c.locatorId);
		for (int i = 0; i < productIds.size(); i++) { if (i > 0) products.append(','); products.append('?'); }
		for (int i = 0; i < locatorIds.size(); i++) { if (i > 0) locators.append(','); locators.append('?'); }
		// The role's access rules are applied to the transaction subquery before counting.
		String transactions = role.addAccessSQL("SELECT t.AD_Client_ID,t.M_Product_ID,t.M_Locator_ID,t.MovementDate,t.MovementType FROM adempiere.M_Transaction t WHERE t.AD_Client_ID=" + Env.getAD_Client_ID(ctx), "t", true, false);
		String sql = "SELECT t.M_Product_ID,COUNT(*) FROM (" + transactions + ") t JOIN M_Locator l ON l.M_Locator_ID=t.M_Locator_ID WHERE t.AD_Client_ID=? AND t.M_Product_ID IN (" + products
			+ ") AND t.M_Locator_ID IN (" + locators
			+ ") AND t.MovementDate>=CURRENT_TIMESTAMP-INTERVAL '30 days' AND t.MovementDate<CURRENT_TIMESTAMP AND t.MovementType IN ('C-','P-') GROUP BY t.M_Product_ID";
		// Parameters are bound in query order: client, then product ids, then locator ids.
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			int i = 1; ps.setInt(i++, Env.getAD_Client_ID(ctx));
			for (Integer id : productIds) ps.setInt(i++, id);
			for (Integer id : locatorIds) ps.setInt(i++, id);
			// Products with no matching movements keep their starting weight of 1.
			try (ResultSet rs = ps.executeQuery()) { while (rs.next()) weights.put(rs.getInt(1), 1L + rs.getLong(2)); }
		} catch (Exception e) { throw new AdempiereException("No fue posible calcular la rotación del inventario.", e); }
		return weights;
	}

	/**
	 * Needs read access to the root category, then walks its descendants in the current client and
	 * client 0, carrying the path of ids. A child already on the path marks a cycle and stops
	 * descent there, so the walk always ends; any cycle found rejects the filter.
	 */
	private static void requireCategoryTree(Properties ctx, MRole role, int rootId, String trxName) {
		requireRead(role, MProductCategory.Table_ID, rootId, "categoría");
		String cycleCheck = "WITH RECURSIVE tree AS (SELECT c.M_Product_Category_ID,CAST(ARRAY[c.M_Product_Category_ID] AS numeric[]) AS path,FALSE AS cycle FROM adempiere.M_Product_Category c WHERE c.M_Product_Category_ID=? AND c.AD_Client_ID IN (0,?) UNION ALL SELECT c.M_Product_Category_ID,t.path||c.M_Product_Category_ID,c.M_Product_Category_ID=ANY(t.path) FROM adempiere.M_Product_Category c JOIN tree t ON c.M_Product_Category_Parent_ID=t.M_Product_Category_ID WHERE NOT t.cycle AND c.AD_Client_ID IN (0,?)) SELECT COUNT(*) FROM tree WHERE cycle";
		if (DB.getSQLValueEx(trxName, cycleCheck, rootId, Env.getAD_Client_ID(ctx), Env.getAD_Client_ID(ctx)) > 0)
			throw new AdempiereException("El árbol de categorías tiene un ciclo. Corrija la categoría antes de crear la lista de conteo.");
	}

	/**
	 * Draws an index with probability proportional to its weight. With weights 1, 3 and 6 the
	 * total is 10 and n falls in 0..9. For n = 2, subtracting 1 leaves 1 and subtracting 3 leaves
	 * -2, so index 1 is returned; it covers n = 1..3, a 3 in 10 chance.
	 */
	private static int weightedIndex(List<Integer> ids, Map<Integer, Long> weights) {
		long total = 0;
		for (Integer id : ids) total += Math.max(1L, weights.get(id));
		long n = ThreadLocalRandom.current().nextLong(total);
		for (int i = 0; i < ids.size(); i++) { n -= Math.max(1L, weights.get(ids.get(i))); if (n < 0) return i; }
		return ids.size() - 1;
	}

	/**
	 * Builds the comma-separated markers for an IN list: 3 gives "?,?,?" and 0 gives an empty
	 * string.
	 */
	private static String placeholders(int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++) { if (i > 0) b.append(','); b.append('?'); }
		return b.toString();
	}
	/**
	 * Blank means any stock; ">" positive, "<" negative, "=" zero, and "N" (any case) non-zero.
	 */
	private static String stockCondition(String v) {
		if (v == null || v.trim().isEmpty()) return "TRUE";
		if (">".equals(v)) return "x.Stock>0";
		if ("<".equals(v)) return "x.Stock<0";
		if ("=".equals(v)) return "x.Stock=0";
		if ("N".equalsIgnoreCase(v)) return "x.Stock<>0";
		throw new AdempiereException("Condición de stock no válida.");
	}
	/**
	 * Blank or "B" keeps all rows, "A" only rows with an instance, and "W" only rows without one;
	 * case is ignored.
	 */
	private static String asiCondition(String v) {
		if (v == null || v.trim().isEmpty() || "B".equalsIgnoreCase(v)) return "TRUE";
		if ("A".equalsIgnoreCase(v)) return "x.ASI_ID>0";
		if ("W".equalsIgnoreCase(v)) return "x.ASI_ID=0";
		throw new AdempiereException("Condición de ASI no válida.");
	}
	/**
	 * An id of zero or less checks table access only.
	 */
	private static void requireRead(MRole role, int table, int id, String label) {
		if (!role.isTableAccess(table, true) || (id > 0 && !role.isRecordAccess(table, id, true)))
			throw new AdempiereException("No tiene acceso de lectura a la " + label + ".");
	}
	/**
	 * Resolves the table name from its id, then the column id, so an unknown column fails with the
	 * same message as a denied one.
	 */
	private static void requireColumn(Properties ctx, MRole role, int table, String column) {
		String name = MTable.getTableName(ctx, table);
		int colId = MColumn.getColumn_ID(name, column);
		if (colId <= 0 || !role.isTableAccess(table, true) || !role.isColumnAccess(table, colId, true))
			throw new AdempiereException("No tiene acceso de lectura al campo " + column + ".");
	}
}
