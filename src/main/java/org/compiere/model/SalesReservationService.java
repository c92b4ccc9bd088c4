/*
 * Keeps sales order line reservations in step with warehouse storage reservations, and records
 * returned quantities that cancel what an order line still owes. Every operation runs inside a
 * named transaction and takes transaction-scoped locks in a fixed order: a shared client lock
 * first, then order rows `FOR UPDATE`, then warehouse/product advisory locks. The reserve target
 * is ordered minus delivered minus cancelled, floored at zero. `setReserved` moves the difference
 * between that target and the persisted `QtyReserved` into or out of `MStorage` rows.
 * `applyReturn` changes the cancelled quantity according to each return movement's disposition,
 * and a reversal undoes the exact amount stored on the original movement.
 */
package org.compiere.model;
import org.adempiere.core.domains.models.X_C_Order;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;

public final class SalesReservationService {

	/**
	 * Column names read and written through the generic PO value accessors; `DEFINITIVE` and
	 * `REPLACEMENT` are the only disposition values `validateDisposition` accepts.
	 */
	public static final String DISPOSITION = "EK_ReturnDisposition";
	public static final String RETURN_MATERIAL = "EK_ReturnMaterial";
	public static final String CANCELLED = "EK_QtyReturnCancelled";
	public static final String APPLIED_CANCELLED = "EK_ReturnCancelledQty";
	public static final String DEFINITIVE = "D";
	public static final String REPLACEMENT = "R";

	private SalesReservationService() {}

	/**
	 * The advisory xact locks and `FOR UPDATE` row locks taken below last only until their
	 * transaction ends, so each locking method calls this first and rejects a null or blank
	 * transaction name.
	 */
	public static void requireTransaction(String trxName) {
		if (trxName == null || trxName.trim().isEmpty())
			throw new AdempiereException("La operación de reservas requiere una transacción documental.");
	}

	/**
	 * Takes the shared lock for the warehouse's client, then a two-key advisory lock on
	 * (warehouse, product), for example (1000000, 145). That lock serializes every storage
	 * reservation change for that product in that warehouse.
	 */
	public static void lockStorage(int warehouseId, int productId, String trxName) {
		requireTransaction(trxName);
		lockClient(DB.getSQLValueEx(trxName,
			"SELECT AD_Client_ID FROM M_Warehouse WHERE M_Warehouse_ID=?", warehouseId), false, trxName);
		try (PreparedStatement ps = DB.prepareStatement(
				"SELECT pg_advisory_xact_lock(?, ?)", trxName)) {
			ps.setInt(1, warehouseId);
			ps.setInt(2, productId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No se pudo bloquear el saldo de bodega", ex);
		}
	}

	public static void lockOrder(int orderId, String trxName) {
		requireTransaction(trxName);
		lockClient(DB.getSQLValueEx(trxName,
			"SELECT AD_Client_ID FROM C_Order WHERE C_Order_ID=?", orderId), false, trxName);
		DB.getSQLValueEx(trxName,
			"SELECT C_Order_ID FROM C_Order WHERE C_Order_ID=? FOR UPDATE", orderId);
	}

	/**
	 * Shared mode lets many document operations of one client run together. An exclusive caller
	 * waits until every shared holder for that client ends its transaction, and new shared
	 * requests wait behind it.
	 */
	public static void lockClient(int clientId, boolean exclusive, String trxName) {
		requireTransaction(trxName);
		if (clientId <= 0)
			throw new AdempiereException("Cliente de reservas inválido.");
		String sql = exclusive
			? "SELECT pg_advisory_xact_lock(?,0)"
			: "SELECT pg_advisory_xact_lock_shared(?,0)";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			// negative key keeps client locks apart from warehouse/product locks
			ps.setInt(1, -clientId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
			}
		} catch (SQLException ex) {
			throw new AdempiereException("No se pudo bloquear la conciliación de reservas", ex);
		}
	}

	/**
	 * The table name is checked against three fixed names before it is concatenated into the SQL.
	 * The row is then locked and its stored `DocStatus` compared with the status the caller
	 * expects. A missing row (null) or a status changed by another transaction since the document
	 * was loaded is rejected.
	 */
	public static void lockDocument(PO document, String status) {
		requireTransaction(document.get_TrxName());
		lockClient(document.getAD_Client_ID(), false, document.get_TrxName());
		String table = document.get_TableName();
		if (!"C_Order".equals(table) && !"M_InOut".equals(table) && !"C_Invoice".equals(table))
			throw new IllegalArgumentException("Unsupported reservation document");
		String persisted = DB.getSQLValueStringEx(document.get_TrxName(),
			"SELECT DocStatus FROM " + table + " WHERE " + table + "_ID=? FOR UPDATE", document.get_ID());
		if (persisted == null || !persisted.equals(status))
			throw new AdempiereException("El documento cambió en otra operación. Actualícelo antes de procesar.");
	}

	/**
	 * When a movement line has no order line but has an RMA line, the order line is taken from the
	 * shipment line the RMA line points to. Order ids go into a sorted set, so each order is
	 * locked once and in ascending id order.
	 */
	public static void lockMovementOrders(MInOutLine[] lines, String trxName) {
		TreeSet<Integer> ids = new TreeSet<>();
		for (MInOutLine line : lines) {
			int lineId = line.getC_OrderLine_ID();
			if (lineId == 0 && line.getM_RMALine_ID() > 0)
				lineId = DB.getSQLValueEx(trxName,
					"SELECT io.C_OrderLine_ID FROM M_RMALine r "
					+ "JOIN M_InOutLine io ON io.M_InOutLine_ID=r.M_InOutLine_ID "
					+ "WHERE r.M_RMALine_ID=?", line.getM_RMALine_ID());
			if (lineId > 0) {
				int id = DB.getSQLValueEx(trxName,
					"SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", lineId);
				if (id > 0)
					ids.add(id);
			}
		}
		for (int id : ids)
			lockOrder(id, trxName);
	}

	/**
	 * Locks two storage keys per line: the movement's own warehouse, found from its locator, and
	 * the warehouse of the originating order line, where `setReserved` keeps that line's
	 * reservation. Both use the same RMA fallback as `lockMovementOrders`.
	 */
	public static void lockMovementStorage(MInOutLine[] lines, String trxName) {
		TreeMap<String, int[]> keys = new TreeMap<>();
		for (MInOutLine movement : lines) {
			int warehouseId = org.compiere.model.MLocator.get(movement.getCtx(), movement.getM_Locator_ID()).getM_Warehouse_ID();
			addStorageKey(keys, warehouseId, movement.getM_Product_ID());
			int orderLineId = movement.getC_OrderLine_ID();
			if (orderLineId == 0 && movement.getM_RMALine_ID() > 0)
				orderLineId = DB.getSQLValueEx(trxName,
					"SELECT io.C_OrderLine_ID FROM M_RMALine r "
					+ "JOIN M_InOutLine io ON io.M_InOutLine_ID=r.M_InOutLine_ID "
					+ "WHERE r.M_RMALine_ID=?", movement.getM_RMALine_ID());
			if (orderLineId > 0) {
				int sourceWarehouse = DB.getSQLValueEx(trxName,
					"SELECT M_Warehouse_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLineId);
				addStorageKey(keys, sourceWarehouse, movement.getM_Product_ID());
			}
		}
		for (int[] key : keys.values())
			lockStorage(key[0], key[1], trxName);
	}

	/**
	 * Zero padding makes string order match numeric order, so warehouse 2 sorts before warehouse
	 * 10. Equal pairs collapse to one entry, and pairs with a non-positive id are never locked.
	 */
	private static void addStorageKey(Map<String, int[]> keys, int warehouse, int product) {
		if (warehouse > 0 && product > 0)
			keys.put(String.format(Locale.ROOT, "%010d:%010d", warehouse, product),
				new int[]{warehouse, product});
	}

	public static boolean isOpen(String status) {
		return X_C_Order.DOCSTATUS_Completed.equals(status)
			|| X_C_Order.DOCSTATUS_InProgress.equals(status)
			|| X_C_Order.DOCSTATUS_WaitingPayment.equals(status);
	}

	public static boolean isTerminal(String status) {
		return X_C_Order.DOCSTATUS_Closed.equals(status)
			|| X_C_Order.DOCSTATUS_Voided.equals(status)
			|| X_C_Order.DOCSTATUS_Reversed.equals(status);
	}

	/**
	 * A flag on the invoice itself wins. Otherwise the target document type is used when set,
	 * falling back to the actual document type.
	 */
	public static boolean isMaterialReturn(MInvoice invoice) {
		if (invoice.get_ValueAsBoolean(RETURN_MATERIAL))
			return true;
		int docTypeId = invoice.getC_DocTypeTarget_ID() > 0 ? invoice.getC_DocTypeTarget_ID()
				: invoice.getC_DocType_ID();
		MDocType type = MDocType.get(invoice.getCtx(), docTypeId);
		return type != null && type.get_ValueAsBoolean(RETURN_MATERIAL);
	}

	/**
	 * Example: ordered 10, delivered 4, cancelled 3 gives 3. With delivered 8 the result would be
	 * -1, which is floored to 0. A non-reservable line, or an ordered quantity of zero or less,
	 * always yields 0.
	 */
	public static BigDecimal target(boolean reservable, BigDecimal ordered, BigDecimal delivered,
		BigDecimal cancelled) {
		return reservable && ordered.signum() > 0
			? ordered.subtract(delivered).subtract(cancelled).max(Env.ZERO)
			: Env.ZERO;
	}

	/**
	 * Fails loudly when the column is absent from the PO instead of treating it as zero; a null
	 * value counts as zero.
	 */
	public static BigDecimal cancelled(MOrderLine line) {
		if (line.get_ColumnIndex(CANCELLED) < 0)
			throw new AdempiereException("Falta instalar el diccionario de reservas: " + CANCELLED);
		Object value = line.get_Value(CANCELLED);
		return value == null ? Env.ZERO : (BigDecimal) value;
	}

	/**
	 * Resolution order: the line's own order line, then the shipment line's order line when no
	 * original invoice line is referenced, then the referenced invoice line's order line. Both
	 * lookups are restricted to the line's client, and `Math.max` turns a negative lookup result
	 * into 0, meaning no order line.
	 */
	public static int orderLineId(MInvoiceLine line) {
		if (line.getC_OrderLine_ID() > 0)
			return line.getC_OrderLine_ID();
		int ref = line.getRef_InvoiceLine_ID();
		if (ref <= 0)
			return line.getM_InOutLine_ID() <= 0 ? 0 : Math.max(0, DB.getSQLValueEx(
				line.get_TrxName(), "SELECT C_OrderLine_ID FROM M_InOutLine "
					+ "WHERE M_InOutLine_ID=? AND AD_Client_ID=?", line.getM_InOutLine_ID(),
				line.getAD_Client_ID()));
		return Math.max(0, DB.getSQLValueEx(line.get_TrxName(),
			"SELECT C_OrderLine_ID FROM C_InvoiceLine WHERE C_InvoiceLine_ID=? AND AD_Client_ID=?",
			ref, line.getAD_Client_ID()));
	}

	/**
	 * Without an order line only a definitive return is allowed. With one, the line must belong to
	 * a sales order of the same client, and a replacement additionally needs that order to be open
	 * per `isOpen`.
	 */
	public static void validateDisposition(String choice, int orderLineId, int clientId,
		String trxName) {
		if (!DEFINITIVE.equals(choice) && !REPLACEMENT.equals(choice))
			throw new AdempiereException("Seleccione devolución Definitiva o Con reposición en cada línea.");
		if (orderLineId <= 0) {
			if (REPLACEMENT.equals(choice))
				throw new AdempiereException("La reposición requiere una línea de orden de venta original.");
			return;
		}
		String status = DB.getSQLValueStringEx(trxName,
			"SELECT o.DocStatus FROM C_Order o JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID "
				+ "WHERE ol.C_OrderLine_ID=? AND ol.AD_Client_ID=? AND o.IsSOTrx='Y'",
			orderLineId, clientId);
		if (status == null)
			throw new AdempiereException("La línea de devolución no pertenece a una venta del cliente.");
		if (REPLACEMENT.equals(choice) && !isOpen(status))
			throw new AdempiereException("Sin reserva: orden cerrada o no disponible para reposición.");
	}

	/**
	 * Lines without a product or with a non-stocked product skip every check. Otherwise the
	 * referenced source line must match the client, the invoice named by `AJ_RefDoc_ID`, the
	 * product and the resolved order line before the disposition is validated.
	 */
	public static void validateCreditReturnLine(MInvoice invoice, MInvoiceLine line) {
		if (line.getM_Product_ID() <= 0 || !line.getM_Product().isStocked())
			return;
		int sourceId = line.getRef_InvoiceLine_ID();
		if (sourceId <= 0)
			throw new AdempiereException("Seleccione la línea de factura original para la devolución.");
		MInvoiceLine source = new MInvoiceLine(invoice.getCtx(), sourceId, invoice.get_TrxName());
		if (source.getAD_Client_ID() != invoice.getAD_Client_ID()
				|| source.getC_Invoice_ID() != invoice.get_ValueAsInt("AJ_RefDoc_ID")
				|| source.getM_Product_ID() != line.getM_Product_ID()
				|| orderLineId(source) != orderLineId(line))
			throw new AdempiereException("La devolución no coincide con la factura y línea de venta originales.");
		if (line.getQtyInvoiced().signum() <= 0)
			throw new AdempiereException("La cantidad de devolución debe ser positiva.");
		validateDisposition(line.get_ValueAsString(DISPOSITION), orderLineId(source),
			invoice.getAD_Client_ID(), invoice.get_TrxName());
	}

	/**
	 * Example: a definitive return of 5 moves cancelled from 0 to 5 and stores 5 on the movement.
	 * Its reversal stores -5 and brings cancelled back to 0. A replacement return stores 0,
	 * leaving the line's reserve target as it was.
	 */
	public static void applyReturn(MInOutLine movement, MOrderLine orderLine, boolean reversal) {
		if (orderLine == null || !orderLine.isSOTrx() || orderLine.getParent().isReturnOrder())
			return;
		BigDecimal adjustment = Env.ZERO;
		if (reversal) {
			MInOutLine original = new MInOutLine(movement.getCtx(), movement.getReversalLine_ID(), movement.get_TrxName());
			Object prior = original.get_Value(APPLIED_CANCELLED);
			adjustment = prior == null ? Env.ZERO : ((BigDecimal) prior).negate();
		} else {
			String choice = movement.get_ValueAsString(DISPOSITION);
			validateDisposition(choice, orderLine.get_ID(), orderLine.getAD_Client_ID(), movement.get_TrxName());
			if (DEFINITIVE.equals(choice))
				adjustment = movement.getMovementQty();
		}
		// Only the movement is saved here. The new cancelled value stays in memory on `orderLine`,
		// so it persists only if that object is saved afterwards.
		BigDecimal next = cancelled(orderLine).add(adjustment);
		if (next.signum() < 0)
			throw new AdempiereException("La reversión excede la cantidad cancelada por devolución.");
		orderLine.set_ValueOfColumn(CANCELLED, next);
		// Storing the applied amount on the movement is what lets a later reversal negate exactly
		// this amount instead of recomputing it.
		movement.set_ValueOfColumn(APPLIED_CANCELLED, adjustment);
		movement.saveEx();
	}

	/**
	 * The reservation a line should hold now: the reserve target with eligibility taken from its
	 * order being open (completed, in progress or waiting payment).
	 */
	public static BigDecimal reservationTarget(MOrderLine line) {
		MOrder order = line.getParent();
		boolean stocked = line.getProduct() != null && line.getProduct().isStocked();
		return target(isOpen(order.getDocStatus()) && order.isBinding() && !order.isReturnOrder()
			&& stocked, line.getQtyOrdered(), line.getQtyDelivered(), cancelled(line));
	}

	/**
	 * Same target as `reservationTarget`, but eligibility comes from the caller rather than the
	 * order's status. A positive target also enforces a mandatory attribute set instance on the
	 * product.
	 */
	public static void reserve(MOrderLine line, boolean eligible) {
		MOrder order = line.getParent();
		boolean stocked = line.getProduct() != null && line.getProduct().isStocked();
		BigDecimal desired = target(eligible && order.isBinding() && !order.isReturnOrder()
			&& stocked, line.getQtyOrdered(), line.getQtyDelivered(), cancelled(line));
		if (desired.signum() > 0)
			MAttributeSet.validateAttributeSetInstanceMandatory(line.getProduct(),
				MOrderLine.Table_ID, true, line.getM_AttributeSetInstance_ID());
		setReserved(line, desired);
	}

	/**
	 * The previous quantity is re-read from the locked database row rather than taken from the
	 * in-memory line, so the storage delta matches what is actually stored. If the delta is zero
	 * or the product is not stocked, only the field is set.
	 */
	public static void setReserved(MOrderLine line, BigDecimal desired) {
		requireTransaction(line.get_TrxName());
		lockOrder(line.getC_Order_ID(), line.get_TrxName());
		BigDecimal previous = DB.getSQLValueBDEx(line.get_TrxName(),
			"SELECT QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=? FOR UPDATE", line.get_ID());
		if (previous == null)
			throw new AdempiereException("No existe la línea de reserva.");
		BigDecimal difference = desired.subtract(previous);
		if (difference.signum() == 0 || line.getProduct() == null || !line.getProduct().isStocked()) {
			line.setQtyReserved(desired);
			return;
		}
		int asi = reservationASI(line);
		lockStorage(line.getM_Warehouse_ID(), line.getM_Product_ID(), line.get_TrxName());
		MWarehouse warehouse = MWarehouse.get(line.getCtx(), line.getM_Warehouse_ID());
		if (warehouse.getAD_Client_ID() != line.getAD_Client_ID())
			throw new AdempiereException("La bodega de reserva pertenece a otro cliente.");
		// Release: every storage row in the line's warehouse holding reserved quantity for this
		// product and instance is summed first. A shortfall aborts before any row changes;
		// otherwise rows are drained in locator order. Example: releasing 7 from rows holding 5
		// and 4 leaves 0 and 2.
		if (difference.signum() < 0) {
			BigDecimal remaining = difference.negate();
			List<MStorage> rows = new Query(line.getCtx(), MStorage.Table_Name,
				"AD_Client_ID=? AND M_Product_ID=? AND COALESCE(M_AttributeSetInstance_ID,0)=? "
				+ "AND QtyReserved>0 AND M_Locator_ID IN (SELECT M_Locator_ID FROM M_Locator "
				+ "WHERE M_Warehouse_ID=?)", line.get_TrxName())
				.setParameters(line.getAD_Client_ID(), line.getM_Product_ID(), asi,
					line.getM_Warehouse_ID())
				.setOrderBy(MStorage.COLUMNNAME_M_Locator_ID)
				.list();
			BigDecimal available = Env.ZERO;
			for (MStorage row : rows)
				available = available.add(row.getQtyReserved());
			if (available.compareTo(remaining) < 0)
				throw new AdempiereException("Reserva de bodega inconsistente. Ejecute el "
					+ "diagnóstico antes de conciliar. Producto=" + line.getM_Product_ID()
					+ ", bodega=" + line.getM_Warehouse_ID());
			for (MStorage row : rows) {
				BigDecimal taken = remaining.min(row.getQtyReserved());
				row.setQtyReserved(row.getQtyReserved().subtract(taken));
				row.saveEx();
				remaining = remaining.subtract(taken);
				if (remaining.signum() == 0)
					break;
			}
		} else if (!MStorage.add(line.getCtx(), warehouse.get_ID(),
				warehouse.getDefaultLocator().get_ID(), line.getM_Product_ID(), asi, asi,
				Env.ZERO, difference, Env.ZERO, line.get_TrxName()))
			throw new AdempiereException("No se pudo actualizar la reserva de bodega.");
		// Sets the field only; saving the order line is left to the caller.
		line.setQtyReserved(desired);
	}

	/**
	 * The instance id is used only when the product's attribute set is instance-based; otherwise
	 * 0, which matches the `COALESCE(...,0)` filter used when releasing storage.
	 */
	public static int reservationASI(MOrderLine line) {
		MProduct product = line.getProduct();
		if (product == null || product.getM_AttributeSet_ID() <= 0)
			return 0;
		MAttributeSet set = MAttributeSet.get(line.getCtx(), product.getM_AttributeSet_ID());
		return set != null && set.isInstanceAttribute() ? line.getM_AttributeSetInstance_ID() : 0;
	}
}
