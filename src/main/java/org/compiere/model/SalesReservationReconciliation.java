/*
 * Rebuilds the reserved quantities of one client's sales order lines and its storage rows so that
 * each warehouse, product and attribute-instance total in storage equals what the order lines
 * should reserve. Callers either use reconcile for the context's client under its role, or check
 * requireSystemScheduler, loop over activeClients and call reconcileSystemClient with no role
 * filter. Both paths reach reconcileClient. It locks the client and its orders, computes the
 * desired totals and adds amounts the role cannot touch, validates every change, writes, and then
 * re-reads storage to check the result.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Reconciliación controlada de reservas de ventas y el contenedor de bodega.
 * El motor aplica el estado autorizado y altera únicamente saldos de reserva.
 */
public final class SalesReservationReconciliation {

	/**
	 * The class holds only static methods and is never instantiated.
	 */
	private SalesReservationReconciliation() {
	}

	/** Ejecuta una actualización para la compañía activa del contexto. */
	public static int reconcile(Properties ctx, String trxName) {
		// Zero or a negative value means System or no client; those callers must use the scheduler
		// path.
		int clientId = Env.getAD_Client_ID(ctx);
		if (clientId <= 0)
			throw new AdempiereException("Seleccione una compañía o ejecute la agenda global de System.");
		MRole role = MRole.getDefault(ctx, false);
		if (role.getAD_Client_ID() != clientId || !role.isClientAccess(clientId, true))
			throw new AdempiereException("El rol no tiene acceso de escritura al cliente activo.");
		// Compares against this exact predicate, which is what the role returns when it has no
		// writable organization.
		if ("AD_Org_ID=-1".equals(role.getOrgWhere(true)))
			throw new AdempiereException("El rol no tiene organizaciones con permiso de escritura.");
		// The false flags ask for write access, not read-only access, to orders and to both
		// QtyReserved columns.
		if (!role.isTableAccess(MOrder.Table_ID, false)
			|| !role.isColumnAccess(MOrderLine.Table_ID, MColumn.getColumn_ID("C_OrderLine", "QtyReserved"), false)
			|| !role.isColumnAccess(MStorage.Table_ID, MColumn.getColumn_ID("M_Storage", "QtyReserved"), false))
			throw new AdempiereException("El rol no permite actualizar las reservas de ventas y bodega.");
		return reconcileClient(ctx, clientId, role, trxName);
	}

	/** Verifica que el contexto corresponda a una agenda y un rol de System autorizados para el proceso. */
	public static void requireSystemScheduler(Properties ctx, int processId) {
		// Client, role and organization must all be System (0), and a real process ID must be
		// given.
		if (Env.getAD_Client_ID(ctx) != 0 || Env.getAD_Role_ID(ctx) != 0 || Env.getAD_Org_ID(ctx) != 0 || processId <= 0)
			throw new AdempiereException("La conciliación global requiere una agenda y un rol de System.");
		int schedulerId = Env.getContextAsInt(ctx, "#AD_Scheduler_ID");
		int userId = Env.getAD_User_ID(ctx);
		// Exactly one row must match: an active System scheduler for an active process with this
		// class name, run by an active System user holding role 0. That user must be the
		// scheduler's supervisor, or else its creator or updater, with 100 as the last fallback.
		int matches = DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM AD_Scheduler s "
					+ "JOIN AD_Process p ON p.AD_Process_ID=s.AD_Process_ID "
					+ "JOIN AD_User u ON u.AD_User_ID=? AND u.AD_Client_ID=0 AND u.IsActive='Y' "
					+ "JOIN AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID AND ur.AD_Role_ID=0 AND ur.IsActive='Y' "
					+ "JOIN AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.AD_Client_ID=0 AND r.IsActive='Y' "
					+ "WHERE s.AD_Scheduler_ID=? AND s.AD_Client_ID=0 AND s.AD_Org_ID=0 AND s.IsActive='Y' "
					+ "AND p.AD_Process_ID=? AND p.IsActive='Y' "
					+ "AND p.Classname='org.telnolia.process.logistics.EKProcessUpdateQtyReserved' "
					+ "AND COALESCE(NULLIF(s.Supervisor_ID,0),NULLIF(s.CreatedBy,0),NULLIF(s.UpdatedBy,0),100)=?",
				userId, schedulerId, processId, userId);
		// checkProcessAccess returns a Boolean, so a null result also counts as denied.
		if (matches != 1 || !Boolean.TRUE.equals(MRole.getDefault(ctx, false).checkProcessAccess(processId)))
			throw new AdempiereException("La agenda, el usuario o el rol no autorizan la conciliación global de reservas.");
	}

	/** Enumera todas las compañías activas. Se requiere autoridad global antes de usar esta API. */
	public static List<Integer> activeClients(Properties systemCtx, int processId) {
		requireSystemScheduler(systemCtx, processId);
		List<Integer> clients = new ArrayList<Integer>();
		// Runs without a transaction and returns the IDs in ascending order, so clients are always
		// processed in the same order.
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT AD_Client_ID FROM AD_Client WHERE AD_Client_ID>0 AND IsActive='Y' ORDER BY AD_Client_ID", null);
				ResultSet rows = statement.executeQuery()) {
			while (rows.next())
				clients.add(rows.getInt(1));
		} catch (SQLException exception) {
			throw new AdempiereException("No se pudieron consultar las compañías activas.", exception);
		}
		return clients;
	}

	/** Reconcilia una compañía desde contexto de System. El llamador debe proporcionar una transacción. */
	public static int reconcileSystemClient(Properties systemCtx, int processId, int clientId, String trxName) {
		requireSystemScheduler(systemCtx, processId);
		// A non-positive ID skips the query, leaves the count at 0, and is rejected.
		int active = clientId <= 0 ? 0 : DB.getSQLValueEx(trxName,
			"SELECT COUNT(*) FROM AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
		if (active != 1)
			throw new AdempiereException("La compañía no existe o está inactiva.");
		// Works on a copy so the scheduler's own context keeps its System client; organization 0
		// and no default warehouse avoid carrying over scope from the caller.
		Properties ctx = new Properties();
		ctx.putAll(systemCtx);
		Env.setContext(ctx, "#AD_Client_ID", clientId);
		Env.setContext(ctx, "#AD_Org_ID", 0);
		ctx.remove("#M_Warehouse_ID");
		// A null role makes every ID subquery and locator search unfiltered.
		return reconcileClient(ctx, clientId, null, trxName);
	}

	/**
	 * Returns how many distinct products had a line or storage reservation changed. Every check
	 * that can fail without writing runs before the first saveEx.
	 */
	private static int reconcileClient(Properties ctx, int clientId, MRole role, String trxName) {
		SalesReservationService.requireTransaction(trxName);
		// Each ID string is a subquery with its own client placeholders: orders and warehouses
		// have one, lines and storage two each because they nest another subquery. That is why
		// some queries below bind clientId twice.
		String orderIds = accessibleIds(role, "C_Order", "C_Order.AD_Client_ID=? AND C_Order.IsSOTrx='Y'");
		String lineIds = accessibleIds(role, "C_OrderLine",
			"C_OrderLine.AD_Client_ID=? AND C_OrderLine.C_Order_ID IN (" + orderIds + ")");
		String warehouseIds = accessibleIds(role, "M_Warehouse", "M_Warehouse.AD_Client_ID=?");
		String storageIds = accessibleIds(role, "M_Storage",
			"M_Storage.AD_Client_ID=? AND M_Storage.M_Locator_ID IN "
			+ "(SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID IN (" + warehouseIds + "))");

		// Locks the client before any balance is read, so concurrent reservation changes cannot
		// slip in between reading and rebuilding.
		SalesReservationService.lockClient(clientId, true, trxName);
		Map<Integer, MWarehouse> warehouses = new HashMap<Integer, MWarehouse>();
		for (MWarehouse warehouse : new Query(ctx, MWarehouse.Table_Name,
				"M_Warehouse_ID IN (" + warehouseIds + ")", trxName)
				.setParameters(clientId).<MWarehouse>list())
			warehouses.put(warehouse.get_ID(), warehouse);

		// Four placeholders: client and warehouse list for distribution lines, then the same for
		// production BOM lines. Those reservations also count in storage and are not rebuilt here,
		// so any nonzero one aborts the run.
		int otherReservations = DB.getSQLValueEx(trxName,
			"SELECT (SELECT COUNT(*) FROM DD_OrderLine dl JOIN M_Locator loc ON loc.M_Locator_ID=dl.M_Locator_ID "
				+ "WHERE dl.AD_Client_ID=? AND dl.QtyReserved<>0 AND loc.M_Warehouse_ID IN (" + warehouseIds + ")) "
				+ "+ (SELECT COUNT(*) FROM PP_Order_BOMLine WHERE AD_Client_ID=? AND QtyReserved<>0 "
				+ "AND M_Warehouse_ID IN (" + warehouseIds + "))",
			clientId, clientId, clientId, clientId);
		if (otherReservations > 0)
			throw new AdempiereException("Hay reservas de producción o distribución. No se modificó la bodega; revise esas reservas antes de actualizar ventas.");

		// Takes completed orders plus any order that still has a line reservation, sorted by ID so
		// order locks are always taken in the same sequence.
		List<MOrder> orders = new Query(ctx, MOrder.Table_Name,
			"C_Order_ID IN (" + orderIds + ") AND (DocStatus='CO' OR EXISTS "
				+ "(SELECT 1 FROM C_OrderLine ol WHERE ol.C_Order_ID=C_Order.C_Order_ID "
				+ "AND ol.AD_Client_ID=C_Order.AD_Client_ID AND ol.QtyReserved<>0))", trxName)
			.setParameters(clientId).setOrderBy("C_Order_ID").list();
		Map<String, BigDecimal> desired = new TreeMap<String, BigDecimal>();
		Map<MOrderLine, BigDecimal> changedOrderLines = new LinkedHashMap<MOrderLine, BigDecimal>();
		Map<Integer, MOrder> ordersById = new HashMap<Integer, MOrder>();
		for (MOrder order : orders) {
			ordersById.put(order.get_ID(), order);
			SalesReservationService.lockOrder(order.get_ID(), trxName);
		}
		// Takes lines still holding a reservation or belonging to a completed order. The order IDs
		// come from the same filters as the orders query, so each line's order should be in
		// ordersById.
		List<MOrderLine> allLines = new Query(ctx, MOrderLine.Table_Name,
			"C_OrderLine_ID IN (" + lineIds + ") AND (QtyReserved<>0 OR EXISTS "
				+ "(SELECT 1 FROM C_Order o WHERE o.C_Order_ID=C_OrderLine.C_Order_ID "
				+ "AND o.DocStatus='CO'))", trxName)
			.setParameters(clientId, clientId).setOrderBy("C_Order_ID,C_OrderLine_ID").list();
		Set<Integer> changedProductIds = new HashSet<Integer>();
		for (MOrderLine line : allLines) {
			MOrder order = ordersById.get(line.getC_Order_ID());
			line.setHeaderInfo(order);
			boolean stockedProduct = line.getProduct() != null && line.getProduct().isStocked();
			BigDecimal oldReservation = line.getQtyReserved();
			BigDecimal target = SalesReservationService.reservationTarget(line);
			// Only lines whose target differs from the stored value are queued for saving. Their
			// products still count toward the return value.
			if (target.compareTo(oldReservation) != 0) {
				changedOrderLines.put(line, target);
				if (line.getM_Product_ID() > 0)
					changedProductIds.add(line.getM_Product_ID());
			}
			// Non-stocked products never reserve storage, and lines with zero before and after add
			// nothing to the totals.
			if (!stockedProduct || (target.signum() == 0 && oldReservation.signum() == 0))
				continue;
			// The line's warehouse must be among the role's writable warehouses, otherwise its
			// reservation could not be rebuilt.
			if (!warehouses.containsKey(line.getM_Warehouse_ID()))
				throw new AdempiereException("Una venta autorizada utiliza una bodega sin permiso de escritura. No se modificaron las reservas.");
			String key = key(line.getM_Warehouse_ID(), line.getM_Product_ID(), SalesReservationService.reservationASI(line));
			// Targets add up per key. For example, lines of 3 and 2 for warehouse 100, product 200
			// and instance 0 give a desired total of 5.
			desired.merge(key, target, BigDecimal::add);
		}

		// Reservas de ventas fuera del alcance del rol que siguen ocupando bodegas accesibles
		String salesInSharedBins = "SELECT ol.M_Warehouse_ID,ol.M_Product_ID,"
			+ "CASE WHEN mas.IsInstanceAttribute='Y' THEN COALESCE(ol.M_AttributeSetInstance_ID,0) ELSE 0 END,"
			+ "SUM(ol.QtyReserved),MIN(ol.QtyReserved) "
			+ "FROM C_OrderLine ol JOIN C_Order o ON o.C_Order_ID=ol.C_Order_ID AND o.AD_Client_ID=ol.AD_Client_ID "
			+ "JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID AND p.IsStocked='Y' "
			+ "LEFT JOIN M_AttributeSet mas ON mas.M_AttributeSet_ID=p.M_AttributeSet_ID "
			+ "WHERE ol.AD_Client_ID=? AND o.IsSOTrx='Y' AND ol.QtyReserved<>0 "
			+ "AND ol.M_Warehouse_ID IN (" + warehouseIds + ") AND ol.C_OrderLine_ID NOT IN ("
			+ lineIds + ") GROUP BY ol.M_Warehouse_ID,ol.M_Product_ID,3";
		// Sales lines outside the role's reach still reserve stock in these warehouses, so their
		// totals are added to desired. Parameters: line client, warehouse list, and the two
		// line-subquery placeholders.
		addProtectedAggregates(salesInSharedBins, desired, trxName,
			clientId, clientId, clientId, clientId);

		Map<String, BigDecimal> protectedStorage = new TreeMap<String, BigDecimal>();
		// Holds reserved quantities on storage rows in accessible warehouses that the role cannot
		// write. These amounts stay untouched and are subtracted when rebuilding.
		addProtectedAggregates("SELECT loc.M_Warehouse_ID,s.M_Product_ID,COALESCE(s.M_AttributeSetInstance_ID,0),"
			+ "SUM(s.QtyReserved),MIN(s.QtyReserved) "
			+ "FROM M_Storage s JOIN M_Locator loc ON loc.M_Locator_ID=s.M_Locator_ID "
			+ "WHERE s.AD_Client_ID=? AND s.QtyReserved<>0 AND loc.M_Warehouse_ID IN (" + warehouseIds + ") "
			+ "AND s.M_Storage_ID NOT IN (" + storageIds + ") GROUP BY loc.M_Warehouse_ID,s.M_Product_ID,3",
			protectedStorage, trxName, clientId, clientId, clientId, clientId);

		List<MStorage> storageRows = new Query(ctx, MStorage.Table_Name,
			"M_Storage_ID IN (" + storageIds + ") AND QtyReserved<>0", trxName)
			.setParameters(clientId, clientId).setOrderBy("M_Locator_ID,M_Product_ID,M_AttributeSetInstance_ID").list();
		// Actual totals start from the protected amounts so both sides of the comparison cover the
		// whole warehouse.
		Map<String, BigDecimal> actualStorage = new TreeMap<String, BigDecimal>(protectedStorage);
		Map<String, List<MStorage>> rowsByKey = new TreeMap<String, List<MStorage>>();
		Set<String> negativeRows = new HashSet<String>();
		for (MStorage row : storageRows) {
			// Keys use the locator's warehouse, so rows in several locators of one warehouse merge
			// into one total.
			int warehouseId = MLocator.get(ctx, row.getM_Locator_ID()).getM_Warehouse_ID();
			String key = key(warehouseId, row.getM_Product_ID(), row.getM_AttributeSetInstance_ID());
			actualStorage.merge(key, row.getQtyReserved(), BigDecimal::add);
			rowsByKey.computeIfAbsent(key, ignored -> new ArrayList<MStorage>()).add(row);
			// A negative row makes its key dirty even when the sum matches, for example rows of 4
			// and -1 against a desired 3.
			if (row.getQtyReserved().signum() < 0)
				negativeRows.add(key);
			// Storage keys with no sales line get a desired value of zero, so their reservation is
			// cleared.
			desired.putIfAbsent(key, Env.ZERO);
		}

		Set<String> dirtyKeys = new TreeSet<String>();
		for (String protectedKey : protectedStorage.keySet())
			desired.putIfAbsent(protectedKey, Env.ZERO);
		for (Map.Entry<String, BigDecimal> entry : desired.entrySet()) {
			if (entry.getValue().compareTo(actualStorage.getOrDefault(entry.getKey(), Env.ZERO)) != 0
				|| negativeRows.contains(entry.getKey())) {
				dirtyKeys.add(entry.getKey());
				changedProductIds.add(ids(entry.getKey())[1]);
			}
		}
		Map<Integer, MLocator> locatorByWarehouse = new HashMap<Integer, MLocator>();
		// Checks every dirty key before any write, so a refused key leaves all lines and storage
		// unchanged.
		for (String key : dirtyKeys) {
			int[] parts = ids(key);
			BigDecimal desiredWarehouse = desired.get(key);
			// Only the part above the protected amount can be written. A desired 5 with 2
			// protected puts 3 in a writable locator, while a desired 1 with 2 protected is
			// negative and rejected.
			BigDecimal proposedReservation = desiredWarehouse.subtract(protectedStorage.getOrDefault(key, Env.ZERO));
			if (proposedReservation.signum() < 0)
				throw new AdempiereException("La diferencia de bodega requiere modificar saldos fuera de los permisos del rol. No se modificaron las reservas.");
			if (proposedReservation.signum() > 0) {
				// One destination per warehouse: the default locator first, then the lowest ID,
				// access-filtered only when a role is present.
				MLocator destination = locatorByWarehouse.get(parts[0]);
				if (destination == null) {
					Query destinationQuery = new Query(ctx, MLocator.Table_Name,
						"AD_Client_ID=? AND M_Warehouse_ID=? AND IsActive='Y'", trxName)
						.setParameters(clientId, parts[0]).setOrderBy("IsDefault DESC,M_Locator_ID");
					if (role != null)
						destinationQuery.setApplyAccessFilter(true, true);
					destination = destinationQuery.first();
					if (destination == null)
						throw new AdempiereException(role == null
							? "La bodega no tiene una ubicación activa para reconstruir las reservas."
							: "La bodega no tiene una ubicación con permiso de escritura para el rol.");
					locatorByWarehouse.put(parts[0], destination);
				}
				// An existing storage row at the destination must also be writable by the role,
				// because MStorage.add updates it.
				MStorage destinationRow = MStorage.get(ctx, destination.get_ID(), parts[1], parts[2], trxName);
				if (role != null && destinationRow != null
					&& (!role.isOrgAccess(destinationRow.getAD_Org_ID(), true)
						|| !role.isRecordAccess(MStorage.Table_ID, destinationRow.get_ID(), false)))
					throw new AdempiereException("El saldo de reserva de la ubicación está protegido para el rol.");
			}
			// Locks the storage for this warehouse and product before the write phase.
			SalesReservationService.lockStorage(parts[0], parts[1], trxName);
		}
		for (Map.Entry<MOrderLine, BigDecimal> change : changedOrderLines.entrySet()) {
			change.getKey().setQtyReserved(change.getValue());
			change.getKey().saveEx();
		}
		// Every writable row of a dirty key is set to zero, then the net amount is added to a
		// single row at the chosen locator.
		for (String key : dirtyKeys) {
			for (MStorage row : rowsByKey.getOrDefault(key, Collections.emptyList())) {
				row.setQtyReserved(Env.ZERO);
				row.saveEx();
			}
			BigDecimal reservation = desired.get(key).subtract(protectedStorage.getOrDefault(key, Env.ZERO));
			if (reservation.signum() == 0)
				continue;
			int[] parts = ids(key);
			// The destination was cached in the check loop whenever the amount is positive. The
			// call adds only a reservation delta, with zero changes to on-hand and ordered
			// quantities.
			if (!MStorage.add(ctx, parts[0], locatorByWarehouse.get(parts[0]).get_ID(), parts[1], parts[2],
					parts[2], Env.ZERO, reservation, Env.ZERO, trxName))
				throw new AdempiereException("No se pudo reconstruir la reserva del producto " + parts[1]
					+ " en la bodega " + parts[0] + ".");
		}

		// Re-reads writable storage after the writes, starting from the protected totals, and
		// compares the result with desired in both directions.
		Map<String, BigDecimal> verification = new TreeMap<String, BigDecimal>(protectedStorage);
		List<MStorage> verifiedRows = new Query(ctx, MStorage.Table_Name,
			"M_Storage_ID IN (" + storageIds + ") AND QtyReserved<>0", trxName)
			.setParameters(clientId, clientId).list();
		for (MStorage row : verifiedRows) {
			int warehouseId = MLocator.get(ctx, row.getM_Locator_ID()).getM_Warehouse_ID();
			verification.merge(key(warehouseId, row.getM_Product_ID(), row.getM_AttributeSetInstance_ID()),
				row.getQtyReserved(), BigDecimal::add);
		}
		// The writes made so far are still inside trxName. Throwing here is what tells the caller
		// not to commit them.
		for (String key : desired.keySet()) {
			if (desired.get(key).compareTo(verification.getOrDefault(key, Env.ZERO)) != 0)
				throw new AdempiereException("La reserva reconstruida no coincide con las líneas. Clave=" + key);
		}
		for (String key : verification.keySet()) {
			if (!desired.containsKey(key))
				throw new AdempiereException("Quedó una reserva de bodega sin línea. Clave=" + key);
		}
		return changedProductIds.size();
	}

	/**
	 * Without a role the subquery is returned as it is. With a role, addAccessSQL adds the role's
	 * fully qualified read-write filters.
	 */
	private static String accessibleIds(MRole role, String table, String predicate) {
		String sql = "SELECT " + table + "." + table + "_ID FROM " + table + " WHERE " + predicate;
		return role == null ? sql : role.addAccessSQL(sql, table, true, true);
	}

	/**
	 * Binds the integer parameters in order. Each row gives warehouse, product and instance as the
	 * key, the sum to merge, and the minimum used to catch negative rows the role cannot correct.
	 */
	private static void addProtectedAggregates(String sql, Map<String, BigDecimal> totals,
			String trxName, int... parameters) {
		try (PreparedStatement statement = DB.prepareStatement(sql, trxName)) {
			for (int index = 0; index < parameters.length; index++)
				statement.setInt(index + 1, parameters[index]);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					if (rows.getBigDecimal(5).signum() < 0)
						throw new AdempiereException("Hay reservas negativas protegidas por permisos. Se requiere un rol autorizado para corregirlas.");
					totals.merge(key(rows.getInt(1), rows.getInt(2), rows.getInt(3)),
						rows.getBigDecimal(4), BigDecimal::add);
				}
			}
		} catch (SQLException exception) {
			throw new AdempiereException("No se pudo calcular la reserva que debe conservarse en las bodegas compartidas.", exception);
		}
	}

	/**
	 * Zero-padding to ten digits makes TreeMap's string order follow numeric order; key(100,200,0)
	 * gives 0000000100:0000000200:0000000000.
	 */
	private static String key(int warehouseId, int productId, int asi) {
		return String.format(Locale.ROOT, "%010d:%010d:%010d", warehouseId, productId, asi);
	}

	/**
	 * The reverse of key: returns warehouse, product and instance IDs in that order.
	 */
	private static int[] ids(String key) {
		String[] parts = key.split(":");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
	}
}
