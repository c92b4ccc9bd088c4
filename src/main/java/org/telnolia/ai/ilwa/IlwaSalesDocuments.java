/*
 * Creates a sales order draft at most once per client and operation key. The public create opens
 * its own transaction and delegates to the overload, which copies the request, checks write
 * permissions, hashes a canonical form of the request and registers the key in an operation table
 * with insert-or-ignore. It then locks that row: a different user or hash is refused, a row marked
 * DONE returns the earlier order as a replayed Receipt, and otherwise the order is created and the
 * row is marked DONE in the same transaction. Every Receipt is built only after read access to the
 * order is checked again.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Idempotent, user- and payload-bound sales draft creation. */
public final class IlwaSalesDocuments
{
	private IlwaSalesDocuments()
	{
	}

	/**
	 * Holds the order's id, number and status; replayed is true when the order came from an
	 * earlier call with the same key.
	 */
	public static final class Receipt
	{
		public final int orderId;
		public final String documentNo;
		public final String status;
		public final boolean replayed;

		private Receipt(final MOrder order, final boolean replayed)
		{
			this.orderId = order.get_ID();
			this.documentNo = order.getDocumentNo();
			this.status = order.getDocStatus();
			this.replayed = replayed;
		}
	}

	/**
	 * Creates a sales draft in its own transaction. Retries with the same
	 * operation key and payload return the document created the first time.
	 */
	public static Receipt create(final Properties ctx, final UUID operationKey, final IlwaSalesOrderService.Request request)
	{
		// A fresh transaction name per call; Trx.get with true creates the transaction.
		final String trxName = Trx.createTrxName("IlwaSalesDraft");
		final Trx transaction = Trx.get(trxName, true);
		try
		{
			final Receipt result = create(ctx, operationKey, request, trxName);
			// Commits only after the operation row and the order are both written; a commit
			// failure falls into the rollback below.
			transaction.commit(true);
			return result;
		}
		catch (final Exception e)
		{
			// Rolls back on every exception, so a refused or failed call leaves neither an
			// operation row nor an order; unchecked exceptions are rethrown unchanged and checked
			// ones are wrapped.
			transaction.rollback();
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			throw new AdempiereException("No fue posible confirmar la nota de venta Ilwa.", e);
		}
		finally
		{
			transaction.close();
		}
	}

	/** Runs within the caller's ADempiere transaction. */
	static Receipt create(final Properties ctx, final UUID operationKey, final IlwaSalesOrderService.Request request, final String trxName)
	{
		// The same copied request is used for the hash and for order creation.
		final IlwaSalesOrderService.Request snapshot = snapshot(request);
		final MRole role = require(ctx, operationKey, snapshot);
		if (trxName == null || Trx.get(trxName, false) == null)
			throw new IllegalArgumentException("Se requiere una transacción activa.");
		final String requestHash = hash(snapshot);
		final int clientId = Env.getAD_Client_ID(ctx);
		final int userId = Env.getAD_User_ID(ctx);
		// With true as the third argument PostgreSQL scopes the setting to this transaction, so
		// waits on the locks below fail after 15 seconds.
		DB.getSQLValueStringEx(trxName, "SELECT set_config('lock_timeout','15s',true)");
		// On a retry or a concurrent call with the same client and key the insert does nothing,
		// keeping the first caller's CreatedBy and RequestHash; a commercial source id of 0 is
		// stored as null.
		DB.executeUpdateEx("INSERT INTO adempiere.AJ_IlwaDocumentOperation"
			+ " (AD_Client_ID,CreatedBy,UpdatedBy,OperationKey,OperationType,RequestHash,CommercialSource_ID)"
			+ " VALUES(?,?,?,?::uuid,'SALES_DRAFT',?,NULLIF(?,0))"
			+ " ON CONFLICT (AD_Client_ID,OperationKey) DO NOTHING",
			new Object[] {clientId, userId, userId, operationKey.toString(), requestHash, BigDecimal.valueOf(snapshot.commercialSourceId)},
			trxName);
		final int existingDocument;
		// FOR UPDATE makes a concurrent call with the same key wait until this transaction ends,
		// then read the committed status instead of creating a second order.
		try (final PreparedStatement statement = DB.prepareStatement("SELECT CreatedBy,RequestHash,Status,COALESCE(ResultDocument_ID,0)"
			+ " FROM adempiere.AJ_IlwaDocumentOperation"
			+ " WHERE AD_Client_ID=? AND OperationKey=?::uuid AND OperationType='SALES_DRAFT' AND IsActive='Y' FOR UPDATE", trxName))
		{
			statement.setInt(1, clientId);
			statement.setString(2, operationKey.toString());
			try (final ResultSet rows = statement.executeQuery())
			{
				// A missing or inactive row is refused the same way as a row owned by another
				// user.
				if (!rows.next() || rows.getInt(1) != userId)
					throw new SecurityException("La operación no pertenece a este usuario.");
				if (!requestHash.equals(rows.getString(2)))
					throw new AdempiereException("Esta clave ya corresponde a otra solicitud; no se creó otra venta.");
				// Replay happens only for DONE rows with a document; any other status yields 0 and
				// leads to creation.
				existingDocument = "DONE".equals(rows.getString(3)) ? rows.getInt(4) : 0;
			}
		}
		catch (final SQLException e)
		{
			throw new AdempiereException("No se pudo comprobar el estado de la operación Ilwa.", e);
		}
		// A replayed order must still belong to the client and pass the current role's
		// organization and record access.
		if (existingDocument > 0)
		{
			authorizeReceipt(ctx, existingDocument, trxName);
			final MOrder existing = new MOrder(ctx, existingDocument, trxName);
			if (existing.getAD_Client_ID() == clientId && role.isOrgAccess(existing.getAD_Org_ID(), true)
				&& role.isRecordAccess(MOrder.Table_ID, existingDocument, false))
				return receipt(ctx, existing, true, trxName);
			throw new SecurityException("El rol actual no puede acceder a la nota de venta de esta operación.");
		}
		final MOrder order = IlwaSalesOrderService.create(ctx, snapshot, trxName);
		// The CreatedBy and PENDING conditions make the update hit exactly one row; any other
		// count throws, and the public create then rolls back the new order too.
		final int updated = DB.executeUpdateEx("UPDATE adempiere.AJ_IlwaDocumentOperation"
			+ " SET Status='DONE',ResultDocument_ID=?,Updated=now(),UpdatedBy=?"
			+ " WHERE AD_Client_ID=? AND OperationKey=?::uuid AND CreatedBy=? AND Status='PENDING'",
			new Object[] {order.get_ID(), userId, clientId, operationKey.toString(), userId}, trxName);
		if (updated != 1)
			throw new AdempiereException("La operación cambió antes de guardar su comprobante.");
		return receipt(ctx, order, false, trxName);
	}

	/**
	 * Rejects a null request before any other check.
	 */
	private static IlwaSalesOrderService.Request snapshot(final IlwaSalesOrderService.Request request)
	{
		if (request == null)
			throw new IllegalArgumentException("La solicitud es obligatoria.");
		return new IlwaSalesOrderService.Request(request.clientId, request.businessPartnerId, request.shipToLocationId,
			request.billToLocationId, request.warehouseId, request.organizationId, request.documentTypeId, request.priceListId,
			request.currencyId, request.dateOrdered, request.lines, request.commercialSourceId);
	}

	/**
	 * Requires write access to the sales order window and to order and line tables, the assistant
	 * execute capability, the context's client, and a positive organization the role may access.
	 */
	private static MRole require(final Properties ctx, final UUID operationKey, final IlwaSalesOrderService.Request request)
	{
		final MRole role = AssistantSecurity.requireRole(ctx);
		if (operationKey == null || request == null)
			throw new IllegalArgumentException("La solicitud y su identificador son obligatorios.");
		AssistantSecurity.requireWindowWrite(ctx, salesOrderWindow(ctx));
		AssistantSecurity.requireTableWrite(ctx, MOrder.Table_ID);
		AssistantSecurity.requireTableWrite(ctx, MOrderLine.Table_ID);
		if (!AssistantCapabilities.ilwaExecute(ctx)
			|| request.clientId != Env.getAD_Client_ID(ctx)
			|| request.organizationId <= 0 || !role.isOrgAccess(request.organizationId, true)
			|| !role.isTableAccess(MOrder.Table_ID, false) || !role.isTableAccess(MOrderLine.Table_ID, false))
			throw new SecurityException("El usuario no puede crear esta nota de venta con Ilwa.");
		return role;
	}

	/**
	 * The order must be a sales transaction of the context's client, besides passing the read
	 * checks.
	 */
	private static Receipt receipt(final Properties ctx, final MOrder order, final boolean replayed, final String trxName)
	{
		authorizeReceipt(ctx, order.get_ID(), trxName);
		if (order.getAD_Client_ID() != Env.getAD_Client_ID(ctx) || !order.isSOTrx())
			throw new SecurityException("El comprobante no corresponde a una venta autorizada.");
		return new Receipt(order, replayed);
	}

	/**
	 * Loads the order by id; access is checked before loading and again inside the receipt
	 * builder.
	 */
	static Receipt receipt(final Properties ctx, final int orderId, final boolean replayed, final String trxName)
	{
		authorizeReceipt(ctx, orderId, trxName);
		return receipt(ctx, new MOrder(ctx, orderId, trxName), replayed, trxName);
	}

	/**
	 * Requires read access to the sales order window, to the fields a Receipt exposes, and to the
	 * specific record.
	 */
	private static void authorizeReceipt(final Properties ctx, final int orderId, final String trxName)
	{
		AssistantSecurity.requireWindowRead(ctx, salesOrderWindow(ctx));
		AssistantSecurity.requireFields(ctx, MOrder.Table_ID, "C_Order_ID", "AD_Client_ID", "AD_Org_ID", "IsSOTrx", "DocumentNo", "DocStatus");
		AssistantSecurity.requireRecordRead(ctx, MOrder.Table_ID, orderId, trxName);
	}

	/**
	 * The window is the one the dictionary assigns to C_Order; a missing table or window is
	 * refused.
	 */
	private static int salesOrderWindow(final Properties ctx)
	{
		final MTable header = MTable.get(ctx, "C_Order");
		if (header == null || header.getAD_Window_ID() <= 0)
			throw new SecurityException("La ventana de ventas no está disponible.");
		return header.getAD_Window_ID();
	}

	/**
	 * Accepts 1 to 500 lines with a date, and each line needs a quantity and a price.
	 */
	private static String hash(final IlwaSalesOrderService.Request request)
	{
		if (request.dateOrdered == null || request.lines.isEmpty() || request.lines.size() > 500)
			throw new IllegalArgumentException("Fecha o cantidad de líneas inválida.");
		final JSONArray lines = new JSONArray();
		for (final IlwaSalesOrderService.Line line : request.lines)
		{
			if (line == null || line.quantity == null || line.price == null)
				throw new IllegalArgumentException("Línea incompleta.");
			// stripTrailingZeros makes 2.50 and 2.5 hash alike, and toPlainString avoids exponent
			// notation such as 1E+2 for 100.
			lines.put(new JSONArray().put(line.productId).put(line.uomId)
				.put(line.quantity.stripTrailingZeros().toPlainString())
				.put(line.price.stripTrailingZeros().toPlainString())
				.put(line.discountProduct).put(line.negativePriceApproved));
		}
		// Field order is part of the hash; reordering or adding fields changes every hash, so
		// retries of rows already stored would be refused as another request. The date enters as
		// epoch milliseconds and a null currency as JSON null.
		final JSONArray canonical = new JSONArray()
			.put(request.clientId).put(request.organizationId).put(request.businessPartnerId)
			.put(request.shipToLocationId).put(request.billToLocationId).put(request.warehouseId)
			.put(request.documentTypeId).put(request.priceListId).put(request.currencyId == null ? JSONObject.NULL : request.currencyId)
			.put(request.dateOrdered.getTime()).put(request.commercialSourceId).put(lines);
		try
		{
			final byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
			final StringBuilder hash = new StringBuilder(64);
			// Writes each byte as two lowercase hex digits, giving 64 characters; masking with
			// 0xff turns byte -1 into 255, written "ff".
			for (final byte value : digest)
				hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
			return hash.toString();
		}
		catch (final NoSuchAlgorithmException impossible)
		{
			// Every Java platform must provide SHA-256, so this is not expected to run.
			throw new IllegalStateException("SHA-256 no está disponible.", impossible);
		}
	}
}
