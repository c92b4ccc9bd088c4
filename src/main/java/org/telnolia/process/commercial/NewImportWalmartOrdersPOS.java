/*
 * Imports Walmart purchase orders for a date range as draft sales orders, each in its own
 * transaction. prepare validates the parameters and records an authorization stamp. doIt reads the
 * orders through HubWalmart and passes each one to processOne. processOne skips fully cancelled or
 * unreconciled orders, takes an advisory lock, checks the AJ_WalmartImportedOrder registry for
 * duplicates, builds the order with createDocument, registers it and commits. checkedConnection
 * re-reads the connection and compares the stamp at each step, so a permission change aborts the
 * whole run, while other failures are counted and reported per order. The counters and the capped
 * result list feed getSummary, the progress listener and getReportHtml.
 */
package org.telnolia.process.commercial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubTypes;
import org.telnolia.integration.hub.HubWalmart;
import org.telnolia.integration.hub.WalmartOrders;
import org.compiere.model.MBPartner;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONObject;

/**
 * Crea notas de venta borrador desde pedidos Walmart sin completarlas.
 */
public final class NewImportWalmartOrdersPOS extends SvrProcess {

	/** Conexión seleccionada en el proceso. */
	private int connectionId;

	/** Fecha inicial. */
	private LocalDate from;

	/** Fecha final. */
	private LocalDate to;

	/**
	 * Baseline captured in prepare; checkedConnection and getReportHtml throw SecurityException
	 * when the current stamp differs.
	 */
	private String authorizationStamp;
	/**
	 * Incremented for every order that gets past the connection check in processOne, so it can
	 * exceed the sum of the four outcome counters only when a run is aborted mid-order.
	 */
	private int consulted;
	private int created;
	private int duplicates;
	private int excluded;
	private int failed;
	/**
	 * Per-order report rows, capped at 500 by add; the counters keep counting past the cap.
	 */
	private final List<Result> results = new ArrayList<>();
	/**
	 * No-op default so the process can run without a listener.
	 */
	private Consumer<HubTypes.ImportProgress> progress = value -> {
	};

	public void setProgressListener(final Consumer<HubTypes.ImportProgress> value) {
		this.progress = Objects.requireNonNull(value);
	}

	public int getFailedCount() {
		return failed;
	}

	public String getSummary() {
		return "Walmart: " + consulted + " consultados, " + created + " creados, " + duplicates + " duplicados, "
				+ excluded + " omitidos y " + failed + " fallidos.";
	}

	/**
	 * Runs inside AssistantSecurity.readAuthorized and refuses to render if the stamp changed
	 * since prepare. Each created row's C_Order must still be readable, and every text cell is
	 * HTML-escaped.
	 */
	public String getReportHtml() {
		return AssistantSecurity.readAuthorized(getCtx(), () -> {
			HubWalmart.execution(getCtx(), connectionId);
			if (!this.authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
				throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
			final StringBuilder html = new StringBuilder("<h3>Importación Walmart</h3><p>")
					.append(escape(getSummary())).append(
							"</p><table><thead><tr><th>Pedido</th><th>Resultado</th><th>Nota de venta</th></tr></thead><tbody>");
			for (Result result : this.results) {
				// Excluded, failed and duplicate rows carry orderId 0, so only created orders are
				// checked.
				if (result.orderId > 0)
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), result.orderId);
				html.append("<tr><td>").append(escape(result.number)).append("</td><td>").append(escape(result.message))
						.append("</td><td>").append(escape(result.document)).append("</td></tr>");
			}
			html.append("</tbody></table>");
			// True only when more than 500 orders were consulted, because add stopped storing rows
			// at 500.
			if (this.consulted > this.results.size())
				html.append("<p>Detalle limitado a 500 pedidos; los totales incluyen toda la ejecución.</p>");
			return html.toString();
		});
	}

	@Override
	protected void prepare() {
		// Any parameter other than the three known names is rejected rather than ignored.
		for (final ProcessInfoParameter parameter : getParameter()) {
			switch (parameter.getParameterName()) {
			case "AJ_HubConnection_ID":
				this.connectionId = parameter.getParameterAsInt();
				break;

			case "FromDate":
				this.from = LocalDate.parse(parameter.getParameterAsString());
				break;

			case "ToDate":
				this.to = LocalDate.parse(parameter.getParameterAsString());
				break;

			default:
				throw new IllegalArgumentException("Parámetro Walmart no admitido.");
			}
		}
		// The range may span at most 31 calendar days: with from on day D, to must fall between D
		// and D+30 inclusive.
		if (this.connectionId <= 0 || this.from == null || this.to == null || this.to.isBefore(this.from)
				|| this.to.isAfter(this.from.plusDays(30)))
			throw new IllegalArgumentException("Parámetros de importación Walmart inválidos.");
		// Fetches the connection once before running and takes the stamp that every later check is
		// compared against.
		HubWalmart.execution(getCtx(), this.connectionId);
		this.authorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
	}

	/**
	 * Lee los pedidos del rango de fechas en UTC y procesa cada orden en su
	 * propia transacción.
	 */
	@Override
	protected String doIt() throws Exception {
		// The row fetched here supplies the revision that processOne requires to stay unchanged
		// for the whole run.
		HubTypes.Connection row = checkedConnection();
		this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING, 0, 0, 0));
		// The window runs from midnight UTC of the first day to one millisecond before midnight
		// UTC after the last day, so both end days are fully included.
		final WalmartOrders.Order[] orders = HubWalmart.read(getCtx(), this.connectionId,
				this.from.atStartOfDay(ZoneOffset.UTC).toInstant(),
				this.to.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().minusMillis(1)).orders
				.toArray(new WalmartOrders.Order[0]);
		// SecurityException, an interrupt or a connection revision change thrown from processOne
		// ends the loop. Orders already committed stay committed.
		for (WalmartOrders.Order order : orders)
			processOne(order, row);
		this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED, this.created,
				this.duplicates + this.excluded, this.failed));
		return getSummary();
	}

	/**
	 * Outcomes are mutually exclusive per order: excluded, failed, duplicate or created. Only
	 * SecurityException and exceptions raised before the transaction opens escape to doIt.
	 */
	private void processOne(final WalmartOrders.Order source, final HubTypes.Connection original) {
		final HubTypes.Connection row = checkedConnection();
		// Any edit to the connection during the import stops the run. This check sits outside the
		// try, so it is never counted as a per-order failure.
		if (row.revision != original.revision)
			throw new IllegalStateException("La conexión Walmart cambió durante la importación.");
		this.consulted++;
		final String number = source.purchaseOrderId;
		// allMatch is true on an empty list, so an order without lines counts as excluded.
		if (source.lines.stream().allMatch(WalmartOrders.Line::cancelled)) {
			this.excluded++;
			add(number, "Omitido: todas las líneas están canceladas.", 0, "");
			updateProgress();
			return;
		}
		// Rejected before any transaction or lock is opened, so no database work is done for it.
		if (!source.reconciled()) {
			this.failed++;
			add(number, "Pedido no conciliado: revisa importes o estados en Walmart.", 0, "");
			updateProgress();
			return;
		}

		final String tx = Trx.createTrxName("WalmartOrder");
		final Trx transaction = Trx.get(tx, true);
		try {
			// Must run before the registry lookup so that two concurrent imports of the same order
			// serialize. The second one then sees the first one's registry row and reports it as a
			// duplicate.
			lock(row, number, tx);
			final int existing = DB.getSQLValueEx(tx,
					"SELECT C_Order_ID FROM adempiere.AJ_WalmartImportedOrder "
							+ "WHERE AD_Client_ID=? AND PurchaseOrderId=?",
					row.clientId, number);
			if (existing > 0) {
				// A SecurityException here propagates after rollback, aborting the run instead of
				// counting a duplicate.
				AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), existing, tx);
				transaction.rollback();
				this.duplicates++;
				add(number, "Duplicado", 0, "");
				return;
			}
			final int documentId = createDocument(row, source, tx);
			// The registry row is written in the same transaction as the order, so either both
			// persist or neither does.
			final int registryId = DB.getNextID(row.clientId, "AJ_WalmartImportedOrder", tx);
			DB.executeUpdateEx("INSERT INTO adempiere.AJ_WalmartImportedOrder(AJ_WalmartImportedOrder_ID,AD_Client_ID,"
					+ "AD_Org_ID,AJ_HubConnection_ID,PurchaseOrderId,C_Order_ID,CreatedBy,UpdatedBy)"
					+ " VALUES(?,?,?,?,?,?,?,?)", new Object[] { registryId, row.clientId, row.orgId, row.id, number,
							documentId, Env.getAD_User_ID(getCtx()), Env.getAD_User_ID(getCtx()) }, tx);
			final String document = DB.getSQLValueStringEx(tx,
					"SELECT DocumentNo FROM adempiere.C_Order WHERE C_Order_ID=? AND AD_Client_ID=?", documentId,
					row.clientId);
			// Last check before commit. A permission change rolls back and aborts; an interrupt
			// rolls back this order and is counted as failed.
			checkedConnection();
			if (!transaction.commit(true))
				throw new IllegalStateException("No se confirmó la nota de venta.");
			this.created++;
			add(number, "Creada en borrador", documentId, document);
		} catch (Exception failure) {
			// Rollback also releases the advisory lock. The finally block closes the transaction
			// and reports progress even on the duplicate return.
			transaction.rollback();
			if (failure instanceof SecurityException)
				throw (SecurityException) failure;
			this.failed++;
			add(number, reason(failure), 0, "");
		} finally {
			transaction.close();
			updateProgress();
		}
	}

	private HubTypes.Connection checkedConnection() {
		// isInterrupted does not clear the flag, so after one interrupt every later call keeps
		// throwing, and the next processOne stops the loop.
		if (Thread.currentThread().isInterrupted())
			throw new IllegalStateException("Importación interrumpida; revisa las notas creadas.");
		final HubTypes.Connection row = HubWalmart.execution(getCtx(), this.connectionId);
		if (!this.authorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
			throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
		return row;
	}

	private void lock(final HubTypes.Connection row, final String number, final String tx)
			throws Exception {
		// Uses the connection of transaction tx, so the transaction-scoped advisory lock is held
		// until that transaction commits or rolls back. The key "WALMART:<client>:<order>" is
		// hashed to a bigint; the 30-second timeout bounds the wait behind another importer.
		try (PreparedStatement statement = Trx.get(tx, false).getConnection()
				.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
			statement.setQueryTimeout(30);
			statement.setString(1, "WALMART:" + row.clientId + ":" + number);
			statement.execute();
		}
	}

	private int createDocument(final HubTypes.Connection row, final WalmartOrders.Order source,
			final String tx) {
		final Properties ctx = getCtx();
		final JSONObject profile = HubWalmart.profile(row.settings);
		// The customer is the business partner linked to the sales-rep user named in the profile.
		// The first active location by ID is used, and each resolved record must be readable.
		final int partner = DB.getSQLValueEx(tx,
				"SELECT C_BPartner_ID FROM adempiere.AD_User "
						+ "WHERE AD_Client_ID=? AND AD_User_ID=? AND IsActive='Y'",
				row.clientId, profile.getInt("SalesRep_ID"));
		if (partner <= 0)
			throw new IllegalArgumentException("El vendedor no tiene socio de negocio activo.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner, tx);
		final int location = DB.getSQLValueEx(tx,
				"SELECT C_BPartner_Location_ID FROM adempiere.C_BPartner_Location "
						+ "WHERE AD_Client_ID=? AND C_BPartner_ID=? AND IsActive='Y' "
						+ "ORDER BY C_BPartner_Location_ID LIMIT 1",
				row.clientId, partner);
		if (location <= 0)
			throw new IllegalArgumentException("El socio de negocio no tiene ubicación activa.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner_Location"), location, tx);
		final int list = profile.getInt("M_PriceList_ID");
		final Timestamp timestamp = Timestamp.from(source.orderedAt);
		// Chooses the newest active version whose ValidFrom is at or before the order time,
		// breaking ties by the highest ID.
		final int version = DB.getSQLValueEx(tx,
				"SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version "
						+ "WHERE M_PriceList_ID=? AND IsActive='Y' AND ValidFrom<=? "
						+ "ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC LIMIT 1",
				list, timestamp);
		if (version <= 0)
			throw new IllegalArgumentException("La lista de precios no tiene versión vigente para la fecha del pedido.");
		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_PriceList_Version"), version, tx);

		MOrder order = new MOrder(ctx, 0, tx);
		order.setAD_Org_ID(row.orgId);
		order.setIsSOTrx(true);
		order.setBPartner(new MBPartner(ctx, partner, tx));
		order.setC_DocTypeTarget_ID(profile.getInt("C_DocTypeTarget_ID"));
		order.setM_Warehouse_ID(profile.getInt("M_Warehouse_ID"));
		order.setM_PriceList_ID(list);
		order.setIsTaxIncluded(true);
		order.setC_Currency_ID(new MPriceList(ctx, list, tx).getC_Currency_ID());
		order.setSalesRep_ID(profile.getInt("SalesRep_ID"));
		order.setC_BPartner_ID(partner);
		order.setC_BPartner_Location_ID(location);
		order.setDateOrdered(timestamp);
		order.setDatePromised(timestamp);
		order.setDateAcct(timestamp);
		// POReference keeps at most the first 20 characters; the description keeps the full
		// identifier.
		order.setPOReference(source.purchaseOrderId.substring(0, Math.min(source.purchaseOrderId.length(), 20)));
		order.setDescription("Walmart: " + source.purchaseOrderId);
		// The header is saved first so that MOrderLine(order) can attach lines to it.
		order.saveEx();

			BigDecimal freight = BigDecimal.ZERO;
			int lineNo = 10;
			// Cancelled lines add neither product nor freight. A zero-gross line adds no order
			// line but still consumes a line number and contributes its freight.
			for (WalmartOrders.Line line : source.lines) {
				if (line.cancelled())
					continue;
				final int product = product(row, line.sku, tx);
				ensurePriced(version, product, tx);
				final BigDecimal gross = productGross(line);
				if (gross.signum() < 0)
					throw new IllegalArgumentException("El importe de producto Walmart es negativo.");
				// Unit price is gross divided by quantity to 12 decimals, HALF_UP: gross 100 over
				// quantity 3 gives 33.333333333333. A zero quantity throws ArithmeticException,
				// which is reported with the generic reason.
				if (gross.signum() > 0)
					addLine(order, product, line.quantity, gross.divide(line.quantity, 12, RoundingMode.HALF_UP), lineNo,
							null);
				lineNo += 10;
				freight = freight.add(freightGross(line));
			}
			if (freight.signum() < 0)
				throw new IllegalArgumentException("El flete Walmart es negativo.");
			// All freight is summed into one quantity-1 line placed after the product lines.
			if (freight.signum() > 0) {
				final int shipping = profile.getInt("ShippingProduct_ID");
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), shipping, tx);
				ensurePriced(version, shipping, tx);
				addLine(order, shipping, BigDecimal.ONE, freight, lineNo, "Flete Walmart");
			}
			// The order is re-read so the grand total reflects the saved lines. compareTo ignores
			// scale, so 10.0 matches 10.00, and any other difference rolls back the whole order.
			order = new MOrder(ctx, order.get_ID(), tx);
			if (order.getGrandTotal().compareTo(source.total) != 0)
				throw new IllegalArgumentException("El total de la nota de venta no coincide con Walmart.");
			if (!MOrder.DOCSTATUS_Drafted.equals(order.getDocStatus()))
				throw new IllegalStateException("La nota de venta no quedó en borrador.");
		return order.getC_Order_ID();
	}

	/**
	 * Example: product 100, discount -10, productTax 5, tax 16 and embeddedTax 16 give 100 - 10 +
	 * 5 + 0 = 95.
	 */
	static BigDecimal productGross(final WalmartOrders.Line line) {
		return line.amounts.product.add(line.amounts.discount).add(line.productTax)
				.add(line.amounts.tax.subtract(line.embeddedTax));
	}

	static BigDecimal freightGross(final WalmartOrders.Line line) {
		return line.amounts.shipping.add(line.amounts.shippingDiscount).add(line.shippingTax);
	}

	/**
	 * Checks field access on M_Product before querying. A failed lookup by both Value and SKU
	 * raises an error that reason passes through to the report.
	 */
	private int product(final HubTypes.Connection row, final String sku, final String tx) {
		AssistantSecurity.requireFields(getCtx(), HubPolicy.table("M_Product"), "M_Product_ID", "AD_Client_ID",
				"IsActive", "Value", "SKU");
		final int id = resolveProduct(field -> lookup(row, sku, field, tx));
		if (id <= 0)
			throw new IllegalArgumentException(
					"No existe un producto activo para el SKU Walmart: '" + safeSku(sku) + "'.");
		return id;
	}

	/** Value tiene prioridad; SKU sólo se usa cuando Value no encontró coincidencia. */
	static int resolveProduct(final Function<String, Integer> find) {
		final int id = find.apply("Value");
		return id > 0 ? id : find.apply("SKU");
	}

	/**
	 * field is concatenated into the SQL; resolveProduct passes only "Value" or "SKU". LIMIT 2 is
	 * enough to detect ambiguity, and a Value ambiguity throws rather than falling back to SKU.
	 */
	private int lookup(final HubTypes.Connection row, final String sku, final String field, final String tx) {
		final String sql = "SELECT M_Product_ID FROM adempiere.M_Product "
				+ "WHERE AD_Client_ID=? AND IsActive='Y' AND " + field + "=? ORDER BY M_Product_ID LIMIT 2";
		try (PreparedStatement statement = DB.prepareStatement(sql, tx)) {
			statement.setInt(1, row.clientId);
			statement.setString(2, sku);
			try (ResultSet found = statement.executeQuery()) {
				if (!found.next())
					return 0;
				final int id = found.getInt(1);
				AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"), id, tx);
				if (found.next()) {
					// The second match is checked for read access before the ambiguity error is
					// raised.
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_Product"), found.getInt(1), tx);
					throw new IllegalArgumentException(
							"El SKU Walmart coincide con varios productos en " + field + ": '" + safeSku(sku) + "'.");
				}
				return id;
			}
		} catch (SQLException failure) {
			// Wrapped as IllegalStateException, so the report shows the generic reason.
			throw new IllegalStateException("No se pudo resolver el producto Walmart.", failure);
		}
	}

	private void ensurePriced(final int version, final int product, final String tx) {
		// Counts only active price rows of the caller's client that pass the role access filter.
		if (!new Query(getCtx(), "M_ProductPrice", "M_PriceList_Version_ID=? AND M_Product_ID=?", tx)
				.setClient_ID().setOnlyActiveRecords(true).setApplyAccessFilter(true)
				.setParameters(version, product).match())
			throw new IllegalArgumentException("Un producto Walmart no existe en la lista de precios vigente.");
	}

	private void addLine(final MOrder order, final int product, final BigDecimal quantity, final BigDecimal price,
			final int lineNo, final String description) {
		final MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product, true);
		line.setQty(quantity);
		// Actual, entered, list and limit prices are all set to the same value, so the line
		// carries no discount relative to list.
		line.setPrice(price);
		line.setPriceEntered(price);
		line.setPriceList(price);
		line.setPriceLimit(price);
		line.setLine(lineNo);
		if (description != null)
			line.setDescription(description);
		line.saveEx();
	}

	/**
	 * Only this class's own IllegalArgumentException messages with these prefixes reach the
	 * report. SQL, state, arithmetic and the not-in-draft errors get the generic text.
	 */
	private String reason(final Throwable failure) {
		if (failure instanceof IllegalArgumentException && failure.getMessage() != null && (failure.getMessage().startsWith("No existe un producto")
				|| failure.getMessage().startsWith("El SKU Walmart") || failure.getMessage().startsWith("Un producto Walmart")
				|| failure.getMessage().startsWith("El total de la nota")
				|| failure.getMessage().startsWith("El vendedor") || failure.getMessage().startsWith("El socio de negocio")
				|| failure.getMessage().startsWith("La lista de precios") || failure.getMessage().startsWith("El importe de producto")
				|| failure.getMessage().startsWith("El flete Walmart")))
			return failure.getMessage();
		return "Pedido no importado: datos o configuración inválidos; revisa el registro técnico.";
	}

	/**
	 * One report row; non-created outcomes carry orderId 0 and an empty document number.
	 */
	private static final class Result {
		final String number;
		final String message;
		final String document;
		final int orderId;

		Result(final String number, final String message, final int orderId, final String document) {
			this.number = number;
			this.message = message;
			this.orderId = orderId;
			this.document = document;
		}
	}

	private void updateProgress() {
		// Duplicates and excluded orders are reported together as skipped, as in the FINISHED
		// event.
		this.progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING, this.created,
				this.duplicates + this.excluded, this.failed));
	}

	private void add(final String number, final String message, final int orderId, final String document) {
		if (this.results.size() < 500)
			this.results.add(new Result(number, message, orderId, document));
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped twice.
	 */
	private static String escape(final String value) {
		return (value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	private static String safeSku(final String value) {
		// Control characters become '?' so a SKU cannot break the single-line error message.
		return value == null ? "" : value.replaceAll("[\\p{Cntrl}]", "?");
	}
}
