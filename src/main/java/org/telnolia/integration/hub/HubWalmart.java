/*
 * Reads Walmart Chile marketplace orders and runs the Walmart order import for a hub connection. A
 * connection's settings string holds a JSON object of record ids keyed as in FIELDS. profile
 * parses it, and validateProfile checks each id against the client's active records, with stricter
 * checks before an import runs. read pulls orders page by page through WalmartClient and collect,
 * and drops the batch if the connection's revision moved meanwhile. run first calls execution for
 * permission and profile checks, claims the connection's RunLease, and starts
 * NewImportWalmartOrdersPOS with the connection id and date range. It always releases the lease
 * and writes an audit row afterwards.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.process.commercial.NewImportWalmartOrdersPOS;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONObject;

public final class HubWalmart {
	public static final String PROCESS = "org.telnolia.process.commercial.NewImportWalmartOrdersPOS";
	/**
	 * Setting keys mapped to the labels shown in error messages. Insertion order is part of the
	 * contract, because validateProfile pairs each key with the table and id column at the same
	 * position in its own arrays.
	 */
	private static final Map<String, String> FIELDS = new LinkedHashMap<>();
	/**
	 * Paging limits for collect: at most 100 pages of 100 orders, 10,000 orders in total, and two
	 * minutes of wall time per read.
	 */
	private static final int PAGE_SIZE = 100;
	private static final int MAX_PAGES = 100;
	private static final int MAX_ORDERS = 10000;
	private static final long MAX_MILLIS = 120000;

	static {
		FIELDS.put("C_DocTypeTarget_ID", "Documento de venta");
		FIELDS.put("M_PriceList_ID", "Lista de precios CLP con IVA incluido");
		FIELDS.put("M_Warehouse_ID", "Bodega");
		FIELDS.put("SalesRep_ID", "Vendedor con socio asociado");
		FIELDS.put("ShippingProduct_ID", "Producto de flete");
	}

	private HubWalmart() {
	}

	public static Map<String, String> fields() {
		return Collections.unmodifiableMap(FIELDS);
	}

	/**
	 * Only the five setting keys may be looked up; the candidate list itself comes from
	 * HubShopify.choices with the same arguments.
	 */
	public static Map<Integer, String> choices(final Properties ctx, final String key, final String search, final int selected) {
		if (!FIELDS.containsKey(key)) throw new IllegalArgumentException("Parámetro Walmart no admitido.");
		return HubShopify.choices(ctx, key, search, selected);
	}

	/**
	 * Any parse or type problem, including malformed JSON or a value over 2000 characters, is
	 * rethrown as one generic IllegalArgumentException so the caller sees a single message.
	 * Missing keys are allowed here; only execute mode in validateProfile demands all five.
	 */
	public static JSONObject profile(final String value) {
		try {
			if (value == null || value.length() > 2000) throw new IllegalArgumentException();
			final JSONObject settings = new JSONObject(value);
			for (String key : settings.keySet()) {
				if (!FIELDS.containsKey(key)) throw new IllegalArgumentException();
				final Object raw = settings.get(key);
				// Each value must be a whole non-negative number. 12 passes; 12.5 fails because
				// getDouble gives 12.5 while getInt gives 12; a quoted "12" fails the Number test.
				if (!(raw instanceof Number) || settings.getDouble(key) != settings.getInt(key) || settings.getInt(key) < 0)
					throw new IllegalArgumentException();
			}
			return settings;
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("Revisa los parámetros fijos de Walmart.");
		}
	}

	/**
	 * Every id that is set (greater than zero) needs record read access and exactly one active row
	 * for the connection's client. With execute true, all five ids and the business rules the
	 * import relies on are also required. On success the settings are stored back in their parsed
	 * JSON form.
	 */
	public static void validateProfile(final Properties ctx, final HubTypes.Connection row, final boolean execute) {
		final JSONObject settings = profile(row.settings);
		// Position i here matches the i-th key of FIELDS, so SalesRep_ID is checked in AD_User and
		// ShippingProduct_ID in M_Product.
		final String[] tables = { "C_DocType", "M_PriceList", "M_Warehouse", "AD_User", "M_Product" };
		final String[] ids = { "C_DocType_ID", "M_PriceList_ID", "M_Warehouse_ID", "AD_User_ID", "M_Product_ID" };
		int index = 0;
		for (String key : FIELDS.keySet()) {
			final int id = settings.optInt(key);
			if (id > 0) {
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table(tables[index]), id);
				if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere." + tables[index] + " WHERE " + ids[index]
				    + "=? AND AD_Client_ID=? AND IsActive='Y'", id, row.clientId) != 1)
					throw new IllegalArgumentException("Un parámetro de Walmart está inactivo: " + FIELDS.get(key));
			}
			index++;
		}
		if (execute) {
			for (String key : FIELDS.keySet()) {
				if (settings.optInt(key) <= 0) throw new IllegalArgumentException("Completa el parámetro de Walmart: " + FIELDS.get(key));
			}
			// The import must run in the organization that owns the connection, and the warehouse
			// must belong to that same organization.
			if (row.orgId <= 0 || Env.getAD_Org_ID(ctx) != row.orgId)
				throw new IllegalArgumentException("Cambia a la organización propietaria de la cuenta Walmart.");
			if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=?",
			    settings.getInt("M_Warehouse_ID"), row.clientId, row.orgId) != 1)
				throw new IllegalArgumentException("La bodega debe pertenecer a la organización de esta conexión Walmart.");
			if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.C_DocType WHERE C_DocType_ID=? AND AD_Client_ID=? "
			    + "AND IsSOTrx='Y' AND DocBaseType='SOO' AND IsActive='Y'", settings.getInt("C_DocTypeTarget_ID"), row.clientId) != 1)
				throw new IllegalArgumentException("Selecciona un tipo de orden de venta activo.");
			if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_PriceList p JOIN adempiere.C_Currency c "
			    + "ON c.C_Currency_ID=p.C_Currency_ID WHERE p.M_PriceList_ID=? AND p.AD_Client_ID=? AND p.IsActive='Y' "
			    + "AND p.IsSOPriceList='Y' AND p.IsTaxIncluded='Y' AND c.ISO_Code='CLP'",
			    settings.getInt("M_PriceList_ID"), row.clientId) != 1)
				throw new IllegalArgumentException("Los importes Walmart requieren una lista de venta CLP con IVA incluido.");
			// Column access to AD_User is checked before its business partner link is read
			// directly by SQL; a zero or missing partner makes the sales rep unusable.
			HubPolicy.columns(ctx, "AD_User", false, "AD_User_ID", "AD_Client_ID", "C_BPartner_ID", "IsActive");
			final int partner = DB.getSQLValueEx(null, "SELECT C_BPartner_ID FROM adempiere.AD_User WHERE AD_User_ID=? "
			    + "AND AD_Client_ID=? AND IsActive='Y'", settings.getInt("SalesRep_ID"), row.clientId);
			if (partner <= 0) throw new IllegalArgumentException("El vendedor debe tener un socio de negocio asociado.");
			AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_BPartner"), partner);
		}
		row.settings = settings.toString();
	}

	public static final class Batch {

		public final List<WalmartOrders.Order> orders;
		public final int pages;
		public final int reportedCount;

		private Batch(final List<WalmartOrders.Order> orders, final int pages, final int reportedCount) {
			this.orders = List.copyOf(orders);
			this.pages = pages;
			this.reportedCount = reportedCount;
		}
	}

	@FunctionalInterface
	interface PageReader {
		String read(String cursor, int limit) throws IOException;
	}

	/**
	 * Checks the range, loads the connection, requires it to be active with provider WALMART, then
	 * validates its fixed settings and credential before collecting all pages. The connection is
	 * loaded again afterwards. If it was deactivated or its revision changed while pages were
	 * read, the whole batch is discarded.
	 */
	public static Batch read(final Properties ctx, final int connectionId, final Instant from, final Instant to) throws IOException {
		validateRange(from, to);
		final HubTypes.Connection row = new HubService().get(ctx, connectionId, true);
		if (!row.active || !"WALMART".equals(row.provider))
			throw new IllegalArgumentException("Selecciona una conexión Walmart Chile activa.");
		new Connector().validate(row);
		final MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, false);
		auth.validateForUse();
		final WalmartClient client = new WalmartClient();
		final Batch batch = collect(from, to, (cursor, limit) -> client.orders(row, auth, from, to, limit, cursor));
		final HubTypes.Connection current = new HubService().get(ctx, connectionId, true);
		if (!current.active || current.revision != row.revision)
			throw new IllegalArgumentException("La conexión Walmart cambió durante la consulta.");
		return batch;
	}

	/**
	 * Follows nextCursor until a page returns none. It takes a PageReader, so paging can be driven
	 * without HTTP. For example, 250 orders arrive as pages of 100, 100 and 50, the third with a
	 * null cursor, giving a Batch with pages 3. reportedCount keeps the totalCount of the last
	 * page read.
	 */
	static Batch collect(final Instant from, final Instant to, final PageReader reader) throws IOException {
		validateRange(from, to);
		final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAX_MILLIS);
		final Set<String> cursors = new HashSet<>();
		final Set<String> ids = new HashSet<>();
		final List<WalmartOrders.Order> orders = new ArrayList<>();
		String cursor = null;
		int pages = 0;
		int reportedCount = 0;
		// Both the page count and a monotonic deadline bound the loop. Running out of either falls
		// through to the exception below instead of returning a partial batch.
		while (pages < MAX_PAGES && System.nanoTime() < deadline) {
			final WalmartOrders.Page page = WalmartOrders.parse(reader.read(cursor, PAGE_SIZE), PAGE_SIZE);
			pages++;
			reportedCount = page.totalCount;
			for (WalmartOrders.Order order : page.orders) {
				// A purchase order id seen twice, or an order timestamp outside from..to
				// inclusive, fails the whole batch rather than being skipped.
				if (!ids.add(order.purchaseOrderId)) throw new IllegalStateException("Walmart repitió un pedido entre páginas.");
				if (order.orderedAt.isBefore(from) || order.orderedAt.isAfter(to))
					throw new IllegalStateException("Walmart devolvió un pedido fuera del rango UTC solicitado.");
				orders.add(order);
				// The check runs after adding, so the 10,001st order is the one that fails.
				if (orders.size() > MAX_ORDERS) throw new IllegalStateException("La consulta Walmart excedió 10.000 pedidos.");
			}
			cursor = page.nextCursor;
			// A cursor already seen would loop back over the same pages, so it is rejected.
			if (cursor != null && !cursors.add(cursor)) throw new IllegalStateException("Walmart repitió un cursor de paginación.");
			if (cursor == null) return new Batch(orders, pages, reportedCount);
		}
		throw new IllegalStateException("La consulta Walmart excedió el límite de páginas o tiempo.");
	}

	/**
	 * Inclusive range of at most 31 days measured in exact time; from equal to to is allowed.
	 */
	private static void validateRange(final Instant from, final Instant to) {
		if (from == null || to == null || to.isBefore(from) || to.isAfter(from.plus(31, ChronoUnit.DAYS)))
			throw new IllegalArgumentException("Indica un rango UTC de hasta 31 días.");
	}

	/**
	 * Finds the active process registered for the importer class, taking the lowest id if several
	 * match, and requires the role to have access to it.
	 */
	public static int process(final Properties ctx) {
		final MRole role = HubPolicy.require(ctx, true);
		final int id = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process WHERE Classname=? "
		    + "AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", PROCESS);
		if (id <= 0 || !Boolean.TRUE.equals(role.getProcessAccess(id)))
			throw new SecurityException("Tu rol necesita permiso para ejecutar la importación Walmart.");
		return id;
	}

	/**
	 * Reloads the connection under AssistantSecurity.readAuthorized and repeats every pre-run
	 * check: provider, process access and full profile. It also checks write access to the order
	 * and import record tables, and read access to product, partner and price data. run calls it
	 * before and after the import.
	 */
	public static HubTypes.Connection execution(final Properties ctx, final int id) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			final HubTypes.Connection row = new HubService().get(ctx, id, false);
			if (!row.active || !"WALMART".equals(row.provider))
				throw new IllegalArgumentException("Selecciona una conexión Walmart activa.");
			process(ctx);
			validateProfile(ctx, row, true);
			for (String table : new String[] { "C_Order", "C_OrderLine", "AJ_WalmartImportedOrder" }) checkTable(ctx, table, true);
			for (String table : new String[] { "M_Product", "C_BPartner", "C_BPartner_Location", "M_PriceList", "M_PriceList_Version", "M_ProductPrice" })
				checkTable(ctx, table, false);
			return row;
		});
	}

	/**
	 * With write false, isTableAccess is asked for read-only access. Every active AD_Column of the
	 * table is then passed to HubPolicy.columns, so access is required on all of its columns.
	 */
	private static void checkTable(final Properties ctx, final String table, final boolean write) {
		final int id = HubPolicy.table(table);
		final MRole role = HubPolicy.require(ctx, write);
		if (!role.isTableAccess(id, !write)) throw new SecurityException("Falta acceso a datos de la importación Walmart.");
		final List<String> names = new ArrayList<>();
		try (PreparedStatement statement = DB.prepareStatement("SELECT ColumnName FROM adempiere.AD_Column "
		    + "WHERE AD_Table_ID=? AND IsActive='Y'", null)) {
			statement.setInt(1, id);
			try (ResultSet columns = statement.executeQuery()) {
				while (columns.next()) names.add(columns.getString(1));
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron comprobar los campos de la importación Walmart.", ex);
		}
		// A table with no registered active columns is treated as a permission failure.
		if (names.isEmpty()) throw new SecurityException("Faltan campos nativos para la importación Walmart.");
		HubPolicy.columns(ctx, table, write, names.toArray(new String[0]));
	}

/**
 * Returns outcome ERROR, PARTIAL when some orders failed, or OK, together with the importer's
 * summary and report.
 */
public static HubTypes.TestResult run(final java.util.Properties ctx, final int id, final java.time.LocalDate from,
		final java.time.LocalDate to, final java.util.function.Consumer<HubTypes.ImportProgress> progress) {
	final HubTypes.Connection row = execution(ctx, id);
	// Dates are whole UTC days and both ends count, so to may be at most 30 days after from. 1 to
	// 31 January is accepted; 1 January to 1 February is not.
	if (from == null || to == null || to.isBefore(from) || to.isAfter(from.plusDays(30)))
		throw new IllegalArgumentException("Selecciona un rango UTC de hasta 31 días.");
	HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
	HubPolicy.columns(ctx, "AD_PInstance", true, "AD_Process_ID", "Record_ID", "AD_User_ID", "IsProcessing");
	HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
	HubPolicy.record(ctx, row, true);
	final String lease = java.util.UUID.randomUUID().toString();
	final long start = System.currentTimeMillis();
	// Claim the run lease so only one import runs per connection at a time.
	final String tx = org.compiere.util.Trx.createTrxName("WalmartRunClaim");
	final org.compiere.util.Trx claim = org.compiere.util.Trx.get(tx, true);
	try {
		// The UPDATE matches only if the revision read by execution is current, the connection is
		// active and no lease is held. A second concurrent run therefore updates zero rows and
		// fails here.
		if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? "
					+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
				new Object[] { lease, id, row.clientId, row.revision }, tx) != 1)
			throw new IllegalArgumentException("La conexión cambió o tiene una importación en curso.");
		org.telnolia.integration.hub.HubService.audit(ctx, id, "RUN", "STARTED", 0, tx);
		// Committing in its own transaction makes the lease and the STARTED audit visible to other
		// sessions before the long import begins.
		claim.commit(true);
	} catch (Exception ex) {
		claim.rollback();
		throw ex instanceof RuntimeException ? (RuntimeException) ex
				: new IllegalStateException("No se pudo reservar la importación.", ex);
	} finally {
		claim.close();
	}
	// Stays ERROR unless the import returns normally, so the audit written in finally records
	// ERROR for any exception thrown below.
	String outcome = "ERROR";
	try {
		final int process = process(ctx);
		final org.compiere.model.MPInstance instance = new org.compiere.model.MPInstance(ctx, process, 0);
		instance.saveEx();
		final org.compiere.process.ProcessInfo info = new org.compiere.process.ProcessInfo("Importación Walmart",
				process);
		info.setAD_PInstance_ID(instance.get_ID());
		info.setAD_Client_ID(row.clientId);
		info.setAD_User_ID(org.compiere.util.Env.getAD_User_ID(ctx));
		info.setParameter(new org.compiere.process.ProcessInfoParameter[] {
				new org.compiere.process.ProcessInfoParameter("AJ_HubConnection_ID",
						java.math.BigDecimal.valueOf(id), null, null, null),
				new org.compiere.process.ProcessInfoParameter("FromDate", from.toString(), null, null, null),
				new org.compiere.process.ProcessInfoParameter("ToDate", to.toString(), null, null, null) });
		final NewImportWalmartOrdersPOS importer = new NewImportWalmartOrdersPOS();
		importer.setProgressListener(progress);
		importer.startProcess(ctx, info, null);
		// Rechecks connection, permissions and profile after the import. If they no longer hold,
		// the call throws and the run is audited as ERROR.
		execution(ctx, id);
		outcome = info.isError() ? "ERROR"
				: importer.getFailedCount() > 0 ? "PARTIAL" : "OK";
		return new HubTypes.TestResult(outcome, info.isError()
				? "La importación Walmart terminó con error; revisa las notas creadas antes de reintentar."
				: importer.getSummary(), start, importer::getReportHtml);
	} finally {
		// Release the lease and record the outcome, whatever the import did.
		final String releaseTx = org.compiere.util.Trx.createTrxName("WalmartRunRelease");
		final org.compiere.util.Trx release = org.compiere.util.Trx.get(releaseTx, true);
		try {
			// Clearing only where RunLease equals this run's lease leaves any other lease
			// untouched. The audit duration is measured from before the claim.
			DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL "
					+ "WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",
					new Object[] { id, row.clientId, lease }, releaseTx);
			org.telnolia.integration.hub.HubService.audit(ctx, id, "RUN", outcome,
					System.currentTimeMillis() - start, releaseTx);
			release.commit(true);
		} catch (Exception ex) {
			release.rollback();
			throw new IllegalStateException("No se pudo cerrar la importación Walmart; revisa su estado antes de reintentar.",
					ex);
		} finally {
			release.close();
		}
	}
}

	/**
	 * Hub connector for Walmart connections: it validates the fixed connection shape and runs a
	 * live credential test.
	 */
	public static final class Connector implements HubConnector {
		private final WalmartClient client = new WalmartClient();

		@Override
		public void validate(final HubTypes.Connection row) {
			HubHttp.base(row.baseUrl, "WALMART");
			if (!"https://marketplace.walmartapis.com".equals(row.baseUrl) || !"MARKETPLACE".equals(row.category)
			    || !"BASIC".equals(row.authType) || !Set.of("TEST", "PROD").contains(row.environment)
			    || row.timeout < 1000 || row.timeout > 30000 || !row.operations.isEmpty())
				throw new IllegalArgumentException("Walmart requiere Marketplace, Client ID/Secret y timeout de 1 a 30 segundos.");
		}

		@Override
		public HubTypes.TestResult test(final HubTypes.Connection row, final MAJAPIAuthentication auth) throws IOException {
			validate(row);
			final long start = System.currentTimeMillis();
			try {
				client.probe(row, auth);
			} catch (WalmartClient.WalmartException ex) {
				return new HubTypes.TestResult(ex.status, ex.getMessage(), start);
			}
			return new HubTypes.TestResult("OK", "Autenticación y lectura de pedidos Walmart Chile verificadas.", start);
		}

		@Override
		public boolean authorizationRequired() {
			return false;
		}
	}
}
