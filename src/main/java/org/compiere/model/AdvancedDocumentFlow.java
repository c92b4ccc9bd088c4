/*
 * Reads and checks the chain of documents behind an order (the order, its shipments or receipts,
 * its invoices and its payments), creates a draft shipment from pending order lines, and prepares
 * values for a new invoice or payment. read and resolveOrderIds go through readInternal.
 * readInternal first confirms that the role is actively assigned, then checks client, record, org,
 * table and SQL access on the order, on every order line and on every linked document. Last, it
 * records the window each stage opens in. openOrCreateShipment runs in its own transaction, locks
 * the order row, and then builds the shipment with the same checks. Every refusal is a
 * SecurityException built by denied.
 */
package org.compiere.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Role-checked read/create access to the order document flow. */
public final class AdvancedDocumentFlow
{
	/**
	 * Each stage names its table and primary key column; load, windowId, requireSqlAccess and the
	 * column checks all rely on this pairing.
	 */
	public enum Stage
	{
		ORDER("C_Order", "C_Order_ID"),
		SHIPMENT("M_InOut", "M_InOut_ID"),
		INVOICE("C_Invoice", "C_Invoice_ID"),
		PAYMENT("C_Payment", "C_Payment_ID");

		private final String tableName;
		private final String keyColumn;

		Stage(String tableName, String keyColumn)
		{
			this.tableName = tableName;
			this.keyColumn = keyColumn;
		}

		public String getTableName()
		{
			return tableName;
		}

		public String getKeyColumn()
		{
			return keyColumn;
		}
	}

	/** Immutable snapshot of the documents linked to an order. */
	public static final class Snapshot
	{
		private final int orderId;
		private final boolean sales;
		/**
		 * The constructor puts a value in this map for every Stage, so getIds never returns null
		 * for a non-null stage.
		 */
		private final EnumMap<Stage, List<Integer>> ids;
		private final EnumMap<Stage, Integer> windows;
		/**
		 * Copies the caller's maps defensively. A stage missing from ids becomes an empty
		 * unmodifiable list, and a missing window becomes 0.
		 */
		private Snapshot(int orderId, boolean sales, Map<Stage, List<Integer>> ids,
				Map<Stage, Integer> windows)
		{
			this.orderId = orderId;
			this.sales = sales;
			this.ids = new EnumMap<>(Stage.class);
			this.windows = new EnumMap<>(Stage.class);
			for (Stage stage : Stage.values())
			{
				List<Integer> stageIds = ids.get(stage);
				this.ids.put(stage, stageIds == null ? Collections.<Integer>emptyList()
					: Collections.unmodifiableList(new ArrayList<>(stageIds)));
				this.windows.put(stage, windows.get(stage) == null ? 0 : windows.get(stage));
			}
		}
		public int getOrderId()
		{
			return orderId;
		}
		public boolean isSales()
		{
			return sales;
		}
		public List<Integer> getIds(Stage stage)
		{
			if (stage == null)
				throw new IllegalArgumentException("stage");
			return ids.get(stage);
		}
		/**
		 * readInternal fills a window for every stage and throws instead of storing 0, so
		 * snapshots built there always hold positive window ids.
		 */
		public int getWindowId(Stage stage)
		{
			if (stage == null)
				throw new IllegalArgumentException("stage");
			return windows.get(stage);
		}
	}

	private AdvancedDocumentFlow() { }

	/**
	 * Rejects a null context and a non-positive id before any database work, then runs the
	 * read-only check chain; for example, orderId 0 is refused here.
	 */
	public static Snapshot read(Properties ctx, int orderId)
	{
		if (ctx == null)
			throw denied("Falta contexto");
		if (orderId <= 0)
			throw denied("Pedido inválido");
		return readInternal(ctx, orderId, null, false);
	}
	/**
	 * Starts from a document at any stage and returns the orders it links to. The document must
	 * belong to the active client, pass record, SQL, column and window checks, and every candidate
	 * order must pass a full readInternal. A single failing order throws for the whole call rather
	 * than being skipped.
	 */
	public static List<Integer> resolveOrderIds(Properties ctx, Stage stage, int recordId)
	{
		if (ctx == null || stage == null || recordId <= 0)
			throw denied("Documento inválido");
		requireAssignedRole(ctx);
		PO source = load(stage, ctx, recordId, null);
		if (source == null || source.get_ID() != recordId
			|| source.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw denied("Documento no pertenece a la compañía activa");
		requireRecord(ctx, source.get_Table_ID(), recordId, source.getAD_Org_ID(), false);
		requireSqlAccess(ctx, stage.getTableName(), recordId, null);
		requireColumn(ctx, source.get_Table_ID(), stage.getKeyColumn(), false);
		requireColumn(ctx, source.get_Table_ID(), "AD_Client_ID", false);
		requireColumn(ctx, source.get_Table_ID(), "AD_Org_ID", false);
		if (stage != Stage.ORDER)
			requireColumn(ctx, source.get_Table_ID(), "C_Order_ID", false);
		requireColumn(ctx, source.get_Table_ID(), stage == Stage.PAYMENT ? "IsReceipt" : "IsSOTrx", false);
		if (stage == Stage.PAYMENT)
			requireColumn(ctx, source.get_Table_ID(), "C_Invoice_ID", false);
		// Payments carry their direction in IsReceipt; the other stages use IsSOTrx. Each cast
		// matches the class that load returns for that stage.
		boolean sourceSales = stage == Stage.PAYMENT
			? ((MPayment) source).get_ValueAsBoolean("IsReceipt")
			: stage == Stage.ORDER
				? ((MOrder) source).isSOTrx()
				: stage == Stage.SHIPMENT
					? ((MInOut) source).isSOTrx()
					: ((MInvoice) source).isSOTrx();
		// The source document's window must be accessible to the role.
		windowId(stage, MRole.getDefault(ctx, false), sourceSales);
		List<Integer> candidates = linkedOrderIds(stage, recordId);
		List<Integer> authorized = new ArrayList<>();
		for (Integer orderId : candidates)
		{
			Snapshot snapshot = readInternal(ctx, orderId, null, false);
			// A shipment or invoice must match its order's sales/purchase direction. Payments are
			// not compared here.
			if ((stage == Stage.SHIPMENT || stage == Stage.INVOICE)
				&& snapshot.isSales() != sourceSales)
				throw denied("La dirección del documento no corresponde al pedido");
			authorized.add(orderId);
		}
		return authorized;
	}

	/**
	 * Runs one SQL lookup per stage outside any transaction. The number of bound parameters
	 * differs by stage: ORDER binds 1, SHIPMENT and INVOICE bind 2, and PAYMENT binds 4. The loop
	 * drops ids of zero or less, so a missing header link adds nothing.
	 */
	private static List<Integer> linkedOrderIds(Stage stage, int recordId)
	{
		String sql;
		switch (stage)
		{
			case ORDER:
				sql = "SELECT C_Order_ID FROM C_Order WHERE C_Order_ID=?";
				break;
			case SHIPMENT:
				// The union merges orders reached through shipment lines with the header's own
				// C_Order_ID, removing duplicates.
				sql = "SELECT DISTINCT ol.C_Order_ID FROM M_InOut io "
					+ "JOIN M_InOutLine il ON il.M_InOut_ID=io.M_InOut_ID "
					+ "JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID "
					+ "WHERE io.M_InOut_ID=? UNION SELECT io.C_Order_ID FROM M_InOut io "
					+ "WHERE io.M_InOut_ID=? AND io.C_Order_ID>0 ORDER BY 1";
				break;
			case INVOICE:
				sql = "SELECT DISTINCT ol.C_Order_ID FROM C_Invoice i "
					+ "JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID "
					+ "JOIN C_OrderLine ol ON ol.C_OrderLine_ID=il.C_OrderLine_ID "
					+ "WHERE i.C_Invoice_ID=? UNION SELECT i.C_Order_ID FROM C_Invoice i "
					+ "WHERE i.C_Invoice_ID=? AND i.C_Order_ID>0 ORDER BY 1";
				break;
			case PAYMENT:
				// Matches the order set on the payment, plus any order reached by header or line
				// from an invoice. That invoice must point at the payment, be the payment's own
				// invoice, or be allocated to the payment.
				sql = "SELECT DISTINCT o.C_Order_ID FROM C_Order o "
					+ "WHERE o.C_Order_ID=(SELECT p.C_Order_ID FROM C_Payment p "
					+ "WHERE p.C_Payment_ID=? AND p.C_Order_ID>0) OR EXISTS ("
					+ "SELECT 1 FROM C_Invoice i LEFT JOIN C_InvoiceLine il "
					+ "ON il.C_Invoice_ID=i.C_Invoice_ID LEFT JOIN C_OrderLine ol "
					+ "ON ol.C_OrderLine_ID=il.C_OrderLine_ID "
					+ "WHERE (i.C_Order_ID=o.C_Order_ID OR ol.C_Order_ID=o.C_Order_ID) "
					+ "AND (i.C_Payment_ID=? OR i.C_Invoice_ID IN ("
					+ "SELECT p.C_Invoice_ID FROM C_Payment p "
					+ "WHERE p.C_Payment_ID=? AND p.C_Invoice_ID>0) "
					+ "OR i.C_Invoice_ID IN (SELECT a.C_Invoice_ID "
					+ "FROM C_AllocationLine a WHERE a.C_Payment_ID=? AND "
					+ "a.C_Invoice_ID>0))) ORDER BY o.C_Order_ID";
				break;
			default:
				throw denied("Etapa no soportada");
		}
		List<Integer> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, null))
		{
			ps.setInt(1, recordId);
			if (stage == Stage.SHIPMENT || stage == Stage.INVOICE)
				ps.setInt(2, recordId);
			if (stage == Stage.PAYMENT)
			{
				ps.setInt(2, recordId);
				ps.setInt(3, recordId);
				ps.setInt(4, recordId);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					if (rs.getInt(1) > 0)
						result.add(rs.getInt(1));
			}
			return result;
		}
		catch (SQLException error)
		{
			throw new AdempiereException("No se pudieron resolver los pedidos asociados.", error);
		}
	}

	/**
	 * Builds an ordered column-to-value map for a new invoice or payment without saving anything.
	 * The order must pass a read-only snapshot, be completed or closed, and be writable. Its
	 * non-null columns must be readable, and the target table, org, window and each filled column
	 * must be writable.
	 */
	public static Map<String, Object> preparationValues(Properties ctx, int orderId, Stage stage)
	{
		if (stage != Stage.INVOICE && stage != Stage.PAYMENT)
			throw denied("Solo se puede preparar factura o pago");
		Snapshot source = read(ctx, orderId);
		MOrder order = new MOrder(ctx, orderId, null);
		if (!MOrder.DOCSTATUS_Completed.equals(order.getDocStatus())
			&& !MOrder.DOCSTATUS_Closed.equals(order.getDocStatus()))
			throw denied("El pedido debe estar completado o cerrado para preparar");
		requireRecord(ctx, MOrder.Table_ID, orderId, order.getAD_Org_ID(), true);
		requireSourceColumns(ctx, order);
		int targetTable = stage == Stage.INVOICE ? MInvoice.Table_ID : MPayment.Table_ID;
		requireDestination(ctx, targetTable, order.getAD_Org_ID(), order.isSOTrx());
		String[] common = { "C_Order_ID", "C_BPartner_ID", "C_Currency_ID" };
		for (String column : common)
			requireColumn(ctx, targetTable, column, true);
		Map<String, Object> values = new LinkedHashMap<>();
		// An invoice always gets C_Order_ID. A payment gets it only while the order has no
		// invoices; for example, if invoice 1001 exists, the payment map omits the key.
		if (stage == Stage.INVOICE || source.getIds(Stage.INVOICE).isEmpty())
			values.put("C_Order_ID", orderId);
		// Uses the bill-to partner, not the order's ship-to partner.
		values.put("C_BPartner_ID", order.getBill_BPartner_ID());
		values.put("C_Currency_ID", order.getC_Currency_ID());
		if (stage == Stage.INVOICE)
		{
			for (String column : new String[] { "C_BPartner_Location_ID", "M_PriceList_ID", "C_PaymentTerm_ID" })
				requireColumn(ctx, targetTable, column, true);
			values.put("C_BPartner_Location_ID", order.getBill_Location_ID());
			values.put("M_PriceList_ID", order.getM_PriceList_ID());
			values.put("C_PaymentTerm_ID", order.getC_PaymentTerm_ID());
		}
		else
		{
			requireColumn(ctx, targetTable, "IsReceipt", true);
			// The direction carries over: a sales order yields a receipt (true), a purchase order
			// a disbursement (false).
			values.put("IsReceipt", order.isSOTrx());
		}
		return values;
	}

	/**
	 * Owns the transaction: it commits on success, rolls back on any exception and always closes.
	 * A checked exception is wrapped, and a rollback failure is attached to it as suppressed.
	 */
	public static List<Integer> openOrCreateShipment(Properties ctx, int orderId)
	{
		if (ctx == null)
			throw denied("Falta contexto");
		if (orderId <= 0)
			throw denied("Pedido inválido");
		String trxName = Trx.createTrxName("AdvancedDocumentFlow");
		Trx trx = Trx.get(trxName, true);
		try
		{
			List<Integer> result = openOrCreateShipment(ctx, orderId, trxName);
			trx.commit(true);
			return result;
		}
		catch (Exception failure)
		{
			try
			{
				trx.rollback();
			}
			catch (Exception rollback) { failure.addSuppressed(rollback); }
			if (failure instanceof RuntimeException)
				throw (RuntimeException) failure;
			throw new RuntimeException("No se pudo crear el borrador", failure);
		}
		finally
		{
			trx.close();
		}
	}

	/**
	 * The caller supplies the transaction. The order row is locked first, so a second concurrent
	 * call fails instead of creating a duplicate shipment, and the snapshot reads inside the same
	 * transaction with write checks.
	 */
	static List<Integer> openOrCreateShipment(Properties ctx, int orderId, String trxName)
	{
		lockOrder(ctx, orderId, trxName);
		Snapshot before = readInternal(ctx, orderId, trxName, true);
		List<Integer> existing = before.getIds(Stage.SHIPMENT);
		// Existing shipments are returned as they are and nothing new is created.
		if (!existing.isEmpty())
			return existing;
		MOrder order = new MOrder(ctx, orderId, trxName);
		requireOrderForWrite(ctx, order);
		if (!MOrder.DOCSTATUS_Completed.equals(order.getDocStatus())
			&& !MOrder.DOCSTATUS_Closed.equals(order.getDocStatus()))
			throw denied("El pedido debe estar completado o cerrado para crear");
		if (order.getM_Warehouse_ID() <= 0 || order.getC_DocTypeTarget_ID() <= 0)
			throw denied("El pedido no tiene almacén o tipo documental válido");
		MDocType orderType = MDocType.get(ctx, order.getC_DocTypeTarget_ID());
		// The order's document type must be active, match the order's direction and name a
		// shipment document type.
		if (orderType == null || !orderType.isActive() || orderType.isSOTrx() != order.isSOTrx()
			|| orderType.getC_DocTypeShipment_ID() <= 0)
			throw denied("El tipo documental del pedido no es válido");
		MDocType destinationType = MDocType.get(ctx, orderType.getC_DocTypeShipment_ID());
		// Sales orders need a material delivery type and purchase orders a material receipt type.
		String baseType = order.isSOTrx() ? MDocType.DOCBASETYPE_MaterialDelivery
			: MDocType.DOCBASETYPE_MaterialReceipt;
		if (!destinationType.isActive()
			|| !baseType.equals(destinationType.getDocBaseType())
			|| destinationType.isSOTrx() != order.isSOTrx()
			|| !(destinationType.getAD_Client_ID() == 0
			|| destinationType.getAD_Client_ID() == order.getAD_Client_ID()))
			throw denied("Configura un tipo de recepción o entrega válido para esta orden.");
		MWarehouse warehouse = MWarehouse.get(ctx, order.getM_Warehouse_ID());
		if (warehouse == null || !warehouse.isActive()
			|| warehouse.getAD_Client_ID() != order.getAD_Client_ID()
			|| !MRole.getDefault(ctx, false).isOrgAccess(warehouse.getAD_Org_ID(), true))
			throw denied("El almacén no está disponible para este rol.");
		requireSourceColumns(ctx, order);
		// The current time becomes the movement date.
		MInOut shipment = new MInOut(order, destinationType.get_ID(),
			new Timestamp(System.currentTimeMillis()));
		if (shipment.getC_DocType_ID() <= 0 || shipment.getM_Warehouse_ID() <= 0)
			throw denied("El pedido no tiene tipo documental o almacén válido");
		MDocType shipmentType = MDocType.get(ctx, shipment.getC_DocType_ID());
		if (shipmentType == null || !shipmentType.isActive()
			|| shipmentType.isSOTrx() != order.isSOTrx())
			throw denied("El tipo documental de entrega no corresponde al pedido");
		// Before saving, the shipment window must be editable and every column the constructor set
		// must be writable.
		requireWindowWrite(ctx, MInOut.Table_ID, order.isSOTrx());
		requireChangedColumns(ctx, shipment, true);
		// The header is saved before its lines. If no line qualifies, the exception below makes
		// the wrapper roll the header back.
		shipment.saveEx(trxName);
		int lineCount = 0;
		for (MOrderLine orderLine : order.getLines(true, null))
		{
			requireRecord(ctx, MOrderLine.Table_ID, orderLine.get_ID(),
				orderLine.getAD_Org_ID(), true);
			if (orderLine.getAD_Client_ID() != order.getAD_Client_ID())
				throw denied("Línea de otra compañía.");
			requireSourceColumns(ctx, orderLine);
			// A zero or null pending quantity skips the line; a negative one is refused because
			// this path creates no returns.
			BigDecimal pending = orderLine.getQtyToDelivery();
			if (pending == null || pending.signum() == 0)
				continue;
			if (pending.signum() < 0)
				throw denied("Esta acción no genera devoluciones; revisa las cantidades pendientes.");
			MInOutLine line = new MInOutLine(shipment);
			line.setOrderLine(orderLine, 0, pending);
			line.setQty(pending);
			// Entered quantity keeps the order line's entered/ordered ratio.
			if (orderLine.getQtyOrdered() == null || orderLine.getQtyOrdered().signum() == 0
				|| orderLine.getQtyEntered().compareTo(orderLine.getQtyOrdered()) == 0)
				line.setQtyEntered(pending);
			else
				line.setQtyEntered(pending.multiply(orderLine.getQtyEntered())
					.divide(orderLine.getQtyOrdered(), 12, RoundingMode.HALF_UP));
			requireChangedColumns(ctx, line, true);
			line.saveEx(trxName);
			lineCount++;
		}
		if (lineCount == 0)
			throw denied("El pedido no tiene líneas pendientes");
		return Collections.singletonList(shipment.getM_InOut_ID());
	}

	/**
	 * The write flag applies only to the order and its lines; linked documents are always checked
	 * read-only. Every order line must pass record and SQL access, or the whole read is refused.
	 */
	private static Snapshot readInternal(Properties ctx, int orderId, String trxName,
			boolean write)
	{
		MRole role = MRole.getDefault(ctx, false);
		if (role == null)
			throw denied("No hay rol activo");
		requireAssignedRole(ctx);
		MOrder order = new MOrder(ctx, orderId, trxName);
		// The order must exist and belong to the active client.
		if (order.get_ID() != orderId
			|| order.getAD_Client_ID() != Env.getAD_Client_ID(ctx))
			throw denied("El pedido no pertenece a la compañía activa");
		requireRecord(ctx, MOrder.Table_ID, orderId, order.getAD_Org_ID(), write);
		requireSqlAccess(ctx, "C_Order", orderId, trxName);
		requireColumn(ctx, MOrder.Table_ID, "C_Order_ID", false);
		requireColumn(ctx, MOrder.Table_ID, "AD_Client_ID", false);
		requireColumn(ctx, MOrder.Table_ID, "AD_Org_ID", false);
		for (MOrderLine line : order.getLines(true, null))
		{
			requireRecord(ctx, MOrderLine.Table_ID, line.get_ID(),
				line.getAD_Org_ID(), write);
			requireSqlAccess(ctx, "C_OrderLine", line.get_ID(), trxName);
		}

		EnumMap<Stage, List<Integer>> flow = new EnumMap<>(Stage.class);
		flow.put(Stage.ORDER, Collections.singletonList(orderId));
		flow.put(Stage.SHIPMENT, idsForOrder(ctx, "M_InOut", "M_InOut_ID",
			"M_InOutLine", "M_InOut_ID", "C_OrderLine_ID", orderId, trxName));
		flow.put(Stage.INVOICE, idsForOrder(ctx, "C_Invoice", "C_Invoice_ID",
			"C_InvoiceLine", "C_Invoice_ID", "C_OrderLine_ID", orderId, trxName));
		// Payments are found through the invoice list, so this must run after the INVOICE entry is
		// filled.
		flow.put(Stage.PAYMENT, paymentIds(orderId, flow.get(Stage.INVOICE), trxName));
		// Each linked record must load, belong to the order's client and, for shipments and
		// invoices, match the order's direction.
		for (Stage stage : Stage.values())
			for (Integer id : flow.get(stage))
			{
				PO record = load(stage, ctx, id, trxName);
				if (record == null || record.getAD_Client_ID() != order.getAD_Client_ID())
					throw denied("Asociación no autorizada");
				if (stage == Stage.SHIPMENT && ((MInOut) record).isSOTrx() != order.isSOTrx())
					throw denied("La entrega no corresponde a la dirección del pedido");
				if (stage == Stage.INVOICE && ((MInvoice) record).isSOTrx() != order.isSOTrx())
					throw denied("La factura no corresponde a la dirección del pedido");
				requireRecord(ctx, record.get_Table_ID(), id,
					record.getAD_Org_ID(), false);
				requireSqlAccess(ctx, stage.getTableName(), id, trxName);
			}
		// Every stage's window follows the order's direction, not each document's own.
		EnumMap<Stage, Integer> windows = new EnumMap<>(Stage.class);
		for (Stage stage : Stage.values())
			windows.put(stage, windowId(stage, role, order.isSOTrx()));
		return new Snapshot(orderId, order.isSOTrx(), flow, windows);
	}

	/**
	 * Finds headers linked to the order either directly by C_Order_ID or through any line that
	 * points at one of the order's lines. The table and column names come from fixed literals
	 * passed by readInternal, and the order id is bound twice.
	 */
	private static List<Integer> idsForOrder(Properties ctx, String header, String headerKey,
			String lineTable, String lineHeaderKey, String orderLineKey, int orderId,
			String trxName)
	{
		String sql = "SELECT DISTINCT h." + headerKey + " FROM " + header + " h "
			+ "WHERE h.C_Order_ID=? OR EXISTS (SELECT 1 FROM " + lineTable + " l "
			+ "JOIN C_OrderLine ol ON ol.C_OrderLine_ID=l." + orderLineKey + " "
			+ "WHERE l." + lineHeaderKey + "=h." + headerKey + " AND ol.C_Order_ID=?) "
			+ "ORDER BY h." + headerKey;
		List<Integer> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, orderId);
			ps.setInt(2, orderId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					result.add(rs.getInt(1));
			}
			return result;
		}
		catch (SQLException e)
		{
			throw new RuntimeException("No se pudo leer el flujo", e);
		}
	}

	private static List<Integer> paymentIds(int orderId, List<Integer> invoices,
			String trxName)
	{
		// Invoice ids are joined into the IN lists. An empty list becomes "0" so the SQL stays
		// valid; for example, [1001, 1002] gives "1001,1002".
		String invoiceIds = invoices.isEmpty() ? "0" : invoices.stream()
			.map(String::valueOf).collect(Collectors.joining(","));
		String sql = "SELECT DISTINCT p.C_Payment_ID FROM C_Payment p "
			+ "WHERE p.C_Order_ID=? OR p.C_Invoice_ID IN (" + invoiceIds + ") "
			+ "OR EXISTS (SELECT 1 FROM C_AllocationLine a "
			+ "WHERE a.C_Payment_ID=p.C_Payment_ID AND a.C_Invoice_ID IN ("
			+ invoiceIds + ")) OR EXISTS (SELECT 1 FROM C_Invoice i "
			+ "WHERE i.C_Payment_ID=p.C_Payment_ID AND i.C_Invoice_ID IN ("
			+ invoiceIds + ")) ORDER BY p.C_Payment_ID";
		List<Integer> result = new ArrayList<>();
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName))
		{
			ps.setInt(1, orderId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					result.add(rs.getInt(1));
			}
			return result;
		}
		catch (SQLException error)
		{
			throw new AdempiereException("No se pudieron leer los pagos asociados.", error);
		}
	}

	/**
	 * Returns the model class for each stage; callers cast to it.
	 */
	private static PO load(Stage stage, Properties ctx, int id, String trxName)
	{
		switch (stage)
		{
			case ORDER:
				return new MOrder(ctx, id, trxName);
			case SHIPMENT:
				return new MInOut(ctx, id, trxName);
			case INVOICE:
				return new MInvoice(ctx, id, trxName);
			case PAYMENT:
				return new MPayment(ctx, id, trxName);
			default:
				return null;
		}
	}

	/**
	 * Checks table access, then reads AD_Window_ID for sales or PO_Window_ID for purchase. The
	 * role needs some access entry for that window, read-only or not. Throws instead of returning
	 * 0.
	 */
	private static int windowId(Stage stage, MRole role, boolean sales)
	{
		int tableId = MTable.getTable_ID(stage.getTableName());
		if (tableId <= 0 || !role.isTableAccess(tableId, true))
			throw denied("Tabla no autorizada");
		String column = sales ? "AD_Window_ID" : "PO_Window_ID";
		int id = DB.getSQLValueEx(null,
			"SELECT COALESCE(" + column + ",0) FROM adempiere.AD_Table "
			+ "WHERE AD_Table_ID=? AND IsActive='Y'", tableId);
		if (id <= 0 || role.getWindowAccess(id) == null)
			throw denied("Ventana no autorizada");
		return id;
	}

	/**
	 * Builds a key lookup from the table-name convention, such as "SELECT C_Order.C_Order_ID FROM
	 * C_Order WHERE C_Order.C_Order_ID=?". The role's addAccessSQL then adds its restrictions, and
	 * a filtered-out row yields something other than id.
	 */
	private static void requireSqlAccess(Properties ctx, String table, int id, String trxName)
	{
		String sql = "SELECT " + table + "." + table + "_ID FROM " + table
			+ " WHERE " + table + "." + table + "_ID=?";
		sql = MRole.getDefault(ctx, false).addAccessSQL(sql, table,
			true, false);
		if (DB.getSQLValueEx(trxName, sql, id) != id)
			throw denied("Registro no autorizado por el rol.");
	}

	/**
	 * write is passed inverted as the read-only argument for table and record access, but as-is
	 * for org access.
	 */
	private static void requireRecord(Properties ctx, int tableId, int id,
			int orgId, boolean write)
	{
		MRole role = MRole.getDefault(ctx, false);
		if (tableId <= 0 || id <= 0 || role == null
			|| !role.isTableAccess(tableId, !write)
			|| !role.isOrgAccess(orgId, write)
			|| !role.isRecordAccess(tableId, id, !write))
			throw denied("Registro no autorizado");
	}

	/**
	 * Checks that the order is writable, that both shipment tables are writable, and that each
	 * column the shipment and its lines need is writable.
	 */
	private static void requireOrderForWrite(Properties ctx, MOrder order)
	{
		requireRecord(ctx, MOrder.Table_ID, order.get_ID(), order.getAD_Org_ID(), true);
		if (!MRole.getDefault(ctx, false).isTableAccess(MInOut.Table_ID, false)
			|| !MRole.getDefault(ctx, false).isTableAccess(MInOutLine.Table_ID, false))
			throw denied("El rol no puede crear entregas");
		for (String column : new String[] { "M_InOut_ID", "AD_Client_ID", "AD_Org_ID",
			"C_Order_ID", "M_Warehouse_ID", "C_DocType_ID", "MovementDate", "DocAction" })
			requireColumn(ctx, MInOut.Table_ID, column, true);
		for (String column : new String[] { "M_InOutLine_ID", "M_InOut_ID", "C_OrderLine_ID",
			"M_Product_ID", "M_Locator_ID", "C_UOM_ID", "MovementQty", "QtyEntered" })
			requireColumn(ctx, MInOutLine.Table_ID, column, true);
	}

	private static void requireWindowWrite(Properties ctx, int tableId, boolean sales)
	{
		MRole role = MRole.getDefault(ctx, false);
		int id = DB.getSQLValueEx(null, "SELECT COALESCE(" + (sales ? "AD_Window_ID" : "PO_Window_ID") + ",0) FROM adempiere.AD_Table WHERE AD_Table_ID=? AND IsActive='Y'", tableId);
		// getWindowAccess must return exactly TRUE (read-write); null or false means no edit.
		if (id <= 0 || !Boolean.TRUE.equals(role.getWindowAccess(id)))
			throw denied("Ventana no editable");
	}
	/**
	 * Combines table and org write access with an editable window for the destination table.
	 */
	private static void requireDestination(Properties ctx, int tableId, int orgId, boolean sales)
	{
		MRole role = MRole.getDefault(ctx, false);
		if (role == null || !role.isTableAccess(tableId, false) || !role.isOrgAccess(orgId, true))
			throw denied("Destino no editable");
		requireWindowWrite(ctx, tableId, sales);
	}

	private static void requireColumn(Properties ctx, int tableId, String columnName, boolean write)
	{
		// A column name unknown for the table resolves to an id of zero or less and is refused.
		int columnId = MColumn.getColumn_ID(MTable.getTableName(ctx, tableId), columnName);
		MRole role = MRole.getDefault(ctx, false);
		if (columnId <= 0 || role == null
			|| !role.isColumnAccess(tableId, columnId, !write))
			throw denied("Columna no autorizada: " + columnName);
	}

	/**
	 * Only columns with a non-null value are checked, and for read access only, since those values
	 * may be copied onward.
	 */
	private static void requireSourceColumns(Properties ctx, PO record)
	{
		MRole role = MRole.getDefault(ctx, false);
		for (int i = 0; i < record.get_ColumnCount(); i++)
		{
			if (record.get_Value(i) == null)
				continue;
			String name = record.get_ColumnName(i);
			int columnId = MColumn.getColumn_ID(MTable.getTableName(ctx,
				record.get_Table_ID()), name);
			if (columnId <= 0 || !role.isColumnAccess(record.get_Table_ID(), columnId, true))
				throw denied("Columna de origen no autorizada: " + name);
		}
	}
	/**
	 * Only columns changed since the record was loaded or built are checked.
	 */
	private static void requireChangedColumns(Properties ctx, PO record, boolean write)
	{
		MRole role = MRole.getDefault(ctx, false);
		for (int i = 0; i < record.get_ColumnCount(); i++)
		{
			if (!record.is_ValueChanged(i))
				continue;
			String name = record.get_ColumnName(i);
			int columnId = MColumn.getColumn_ID(MTable.getTableName(ctx, record.get_Table_ID()), name);
			if (columnId <= 0 || !role.isColumnAccess(record.get_Table_ID(), columnId, !write))
				throw denied("Columna de destino no autorizada: " + name);
		}
	}
	/**
	 * Requires the advanced UI feature for the client. It then requires exactly one active
	 * user–role row whose role belongs to the active client and whose user belongs to that client
	 * or to the system client (0).
	 */
	private static void requireAssignedRole(Properties ctx)
	{
		if (!MClientCustomization.isAdvancedUIEnabled(ctx))
			throw denied("Esta compañía no tiene habilitada la versión avanzada.");
		int user = Env.getAD_User_ID(ctx);
		int role = Env.getAD_Role_ID(ctx);
		int client = Env.getAD_Client_ID(ctx);
		if (user <= 0 || role <= 0 || 1 != DB.getSQLValueEx(null,
				"SELECT COUNT(*) FROM adempiere.AD_User u "
				+ "JOIN adempiere.AD_User_Roles ur ON ur.AD_User_ID=u.AD_User_ID "
				+ "AND ur.AD_Role_ID=? AND ur.IsActive='Y' "
				+ "JOIN adempiere.AD_Role r ON r.AD_Role_ID=ur.AD_Role_ID AND r.IsActive='Y' "
				+ "WHERE u.AD_User_ID=? AND u.IsActive='Y' AND r.AD_Client_ID=? "
				+ "AND u.AD_Client_ID IN (0,?)", role, user, client, client))
			throw denied("El rol no está asignado activamente al usuario");
	}

	/**
	 * NOWAIT makes the statement fail at once if another transaction holds the row. A missing
	 * order or one from another client returns nothing above 0 and is refused.
	 */
	private static void lockOrder(Properties ctx, int orderId, String trxName)
	{
		if (DB.getSQLValueEx(trxName, "SELECT C_Order_ID FROM C_Order WHERE C_Order_ID=? AND AD_Client_ID=? FOR UPDATE NOWAIT",
			orderId, Env.getAD_Client_ID(ctx)) <= 0)
			throw denied("Pedido no encontrado");
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw denied(...)".
	 */
	private static SecurityException denied(String message)
	{
		return new SecurityException(message);
	}
}
