/*
 * Imports paid Mercado Libre sales for one hub connection as sales orders, one per purchase or
 * pack. The public run re-reads the connection through execution, claims the connection's RunLease
 * in its own transaction, and checks that the authorized account is the configured seller. It then
 * collects every order id in the range through search before writing anything. Each purchase is
 * expanded through orders, its shipment costs are fetched, and it becomes one document under
 * advisory locks in its own transaction. Every API call goes through read, which repeats the
 * execution and same checks. Result gathers per-purchase rows and renders them later as HTML.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.telnolia.integration.hub.ShopifyImportErrors.Functional;
import org.compiere.model.MOrder;
import org.compiere.model.MRole;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.json.JSONArray;
import org.json.JSONObject;

/** Costura fija para importar ventas de Mercado Libre. */
public final class HubMercadoLibre {

	/**
	 * Matched exactly against AD_Process.Classname in process(), so renaming the import class
	 * requires the dictionary entry to follow.
	 */
	public static final String PROCESS = "org.telnolia.process.commercial.ImportMercadoLibreOrders";
	private static final CLogger LOG = CLogger.getCLogger(HubMercadoLibre.class);
	/**
	 * Keys that profile() accepts only as non-negative whole numbers; fields() also uses this set
	 * to narrow the shared profile fields.
	 */
	private static final Set<String> FIELDS = Set.of("C_DocTypeTarget_ID", "M_PriceList_ID", "M_Warehouse_ID",
			"SalesRep_ID", "ShippingProduct_ID");
	/**
	 * Always prints UTC ISO-8601 with exactly three fraction digits, so the millisecond boundaries
	 * that search() computes when halving a range reach the API unchanged.
	 */
	private static final DateTimeFormatter API_DATE = new DateTimeFormatterBuilder()
			.appendInstant(3).toFormatter();

	private HubMercadoLibre() {
	}

	/** Valida el JSON de parámetros fijos de esta utilidad. */
	public static JSONObject profile(String settings) {
		// Any runtime failure, including JSON parse errors and the bare exceptions below, becomes
		// one generic message, so callers never learn which key was wrong; null or more than 8000
		// characters is rejected before parsing.
		try {
			if (settings == null || settings.length() > 8000) {
				throw new IllegalArgumentException();
			}
			JSONObject p = new JSONObject(settings);
			for (String key : p.keySet()) {
				Object value = p.get(key);
				// FIELDS keys must be integral and non-negative: 12.5 fails because getDouble
				// gives 12.5 but getInt gives 12, and -1 fails the sign test. The four flags must
				// be Booleans. Any other key is rejected unless it is SellerID as a string of 1 to
				// 20 digits without a leading zero, so "0123" or an unknown key throws.
				if (FIELDS.contains(key)
						? !(value instanceof Number) || p.getDouble(key) != p.getInt(key) || p.getInt(key) < 0
						: "IsComplete".equals(key) || "AutoAddToPriceList".equals(key)
								|| "UseExistingRefreshToken".equals(key)
								|| "EnableTokenRefresh".equals(key)
										? !(value instanceof Boolean)
										: !"SellerID".equals(key) || !(value instanceof String)
												|| !p.getString(key).matches("[1-9][0-9]{0,19}")) {
					throw new IllegalArgumentException();
				}
			}
			// Absent keys are allowed here, which is why callers read with opt* and
			// validateProfile enforces SellerID only when executing.
			return p;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Revisa los parámetros fijos de Mercado Libre.");
		}
	}

	public static boolean usesRefreshToken(HubTypes.Connection row) {
		// The && short-circuits, so settings of other providers are never parsed or validated by
		// this check.
		return "MELI".equals(row.provider) && profile(row.settings).optBoolean("UseExistingRefreshToken");
	}

	public static boolean authorizationPending(HubTypes.Connection row) {
		// Authorization is pending when an OAuth connection reuses an existing refresh token but
		// EnableTokenRefresh is false or absent.
		return "OAUTH".equals(row.authType) && usesRefreshToken(row)
				&& !profile(row.settings).optBoolean("EnableTokenRefresh");
	}

	/** Expone unicamente los campos que esta utilidad consume. */
	public static Map<String, String> fields() {
		Map<String, String> fields = HubSalesProfile.fields();
		// Drops every shared profile field this import does not consume, leaving at most the five
		// keys of FIELDS.
		fields.keySet().retainAll(FIELDS);
		return fields;
	}

	/** Valida los campos que la utilidad consume de los datos base. */
	public static void validateProfile(Properties ctx, HubTypes.Connection row, boolean execute) {
		// Parsing first makes malformed settings fail with this class's message before the shared
		// validation runs.
		JSONObject p = profile(row.settings);
		HubSalesProfile.validateProfile(ctx, row, execute, false);
		// The warehouse, and the seller below, are demanded only when execute is true; validation
		// without execution leaves them to later.
		if (execute && DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_Warehouse"
				+ " WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=?", p.getInt("M_Warehouse_ID"), row.clientId, row.orgId) != 1) {
			throw new IllegalArgumentException("La bodega debe pertenecer a la organización de esta conexión.");
		}
		if (execute && p.optString("SellerID").isEmpty()) {
			throw new IllegalArgumentException("Configura el ID del vendedor de esta cuenta de Mercado Libre.");
		}
		// Checked only when a document type is configured; it must be a standard sales order:
		// sales transaction, base SOO and subtype SO.
		if (p.optInt("C_DocTypeTarget_ID") > 0) {
			HubPolicy.columns(ctx, "C_DocType", false, "DocSubTypeSO");
			if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.C_DocType"
					+ " WHERE C_DocType_ID=? AND IsSOTrx='Y' AND DocBaseType='SOO' AND DocSubTypeSO='SO'", p.getInt("C_DocTypeTarget_ID")) != 1) {
				throw new IllegalArgumentException("Selecciona un tipo de documento de Nota de venta (orden estándar). Esta importación no usa documentos POS ni emite boletas directamente.");
			}
		}
		// Checked only when a price list is configured; it must include tax.
		if (p.optInt("M_PriceList_ID") > 0) {
			HubPolicy.columns(ctx, "M_PriceList", false, "IsTaxIncluded", "C_Currency_ID");
			if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_PriceList WHERE M_PriceList_ID=? AND IsTaxIncluded='Y'", p.getInt("M_PriceList_ID")) != 1) {
				throw new IllegalArgumentException("Mercado Libre requiere una lista de venta con impuestos incluidos. La moneda debe coincidir con cada pedido.");
			}
		}
	}

	/** Resuelve el proceso de importación y exige que el rol tenga acceso a él. */
	public static int process(Properties ctx) {
		// The role comes from the policy check; the lowest active AD_Process_ID with the matching
		// class name is used.
		MRole role = HubPolicy.require(ctx, true);
		int id = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM adempiere.AD_Process"
				+ " WHERE Classname=? AND IsActive='Y' ORDER BY AD_Process_ID LIMIT 1", PROCESS);
		if (id <= 0) {
			throw new IllegalArgumentException("Falta instalar el proceso de importación de Mercado Libre en el diccionario.");
		}
		// Comparing with Boolean.TRUE treats a null answer the same as denied access.
		if (!Boolean.TRUE.equals(role.getProcessAccess(id))) {
			throw new SecurityException("Tu rol necesita permiso para ejecutar la importación de Mercado Libre.");
		}
		return id;
	}

	/** Vuelve a leer permisos, contexto de escritura y vigencia inmediatamente antes de llamar a Mercado Libre. */
	public static HubTypes.Connection execution(Properties ctx, int id) {
		// Loads the connection fresh on every call, so run() can call this repeatedly to see
		// permission, activity, organization or profile changes. The checks run in order: policy,
		// process access, provider, profile, links, organization, then table access.
		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubTypes.Connection row = new HubService().get(ctx, id, false);
			HubPolicy.require(ctx, true);
			process(ctx);
			if (!row.active || !"MELI".equals(row.provider)) {
				throw new IllegalArgumentException("Selecciona una cuenta activa de Mercado Libre.");
			}
			validateProfile(ctx, row, true);
			HubSalesLinks.require(ctx);
			if (row.orgId != Env.getAD_Org_ID(ctx)) {
				throw new IllegalArgumentException("Cambia a la organización de esta conexión antes de importar.");
			}
			// Orders and their lines need both read and write access; the tables in the next list
			// are only read.
			for (String table : new String[] { "C_Order", "C_OrderLine" }) {
				HubSalesProfile.readAll(ctx, table);
				HubSalesProfile.writeAll(ctx, table);
			}
			for (String table : new String[] { "AD_User", "M_Product", "M_PriceList", "M_PriceList_Version",
					"M_ProductPrice", "C_Currency", "C_BPartner", "C_BPartner_Location" }) {
				HubSalesProfile.readAll(ctx, table);
			}
			JSONObject p = profile(row.settings);
			// Write access on prices is demanded only when AutoAddToPriceList is set, and on
			// invoices and shipments only when IsComplete is set.
			if (p.optBoolean("AutoAddToPriceList")) {
				HubSalesProfile.writeAll(ctx, "M_ProductPrice");
			}
			if (p.optBoolean("IsComplete")) {
				for (String table : new String[] { "C_Invoice", "C_InvoiceLine", "M_InOut", "M_InOutLine" }) {
					HubSalesProfile.writeAll(ctx, table);
				}
			}
			return row;
		});
	}

	/**
	 * Lets the package-level run() take any source of API responses; the public run() passes a
	 * lambda over read().
	 */
	@FunctionalInterface
	interface Reader {
		JSONObject get(String path) throws IOException;
	}

	/**
	 * Each call re-runs execution() and same() against the row from the start of the run, then
	 * refreshes OAuth. A refresh IllegalStateException becomes a fatal RemoteFailure that stops
	 * the purchase loop.
	 */
	private static JSONObject read(Properties ctx, HubTypes.Connection row, String path) throws IOException {
		checkInterrupted();
		HubTypes.Connection current = execution(ctx, row.id);
		same(row, current);
		MAJAPIAuthentication auth;
		try {
			auth = HubOAuth.refresh(ctx, current);
		} catch (IllegalStateException e) {
			RemoteFailure failure = new RemoteFailure("No se pudo obtener la autorización de Mercado Libre. Revisa su estado en el hub y vuelve a autorizar la cuenta si corresponde.", true);
			failure.initCause(e);
			throw failure;
		}
		HttpURLConnection request = HubHttp.open(auth, "MELI", path);
		request.setConnectTimeout(row.timeout);
		request.setReadTimeout(row.timeout);
		request.setRequestProperty("Accept", "application/json");
		// The body is capped at 4 * 1024 * 1024 = 4,194,304 bytes.
		HubHttp.Reply response = HubHttp.read(request, 4 * 1024 * 1024);
		checkInterrupted();
		// Only 404 is non-fatal, so a missing order, pack or shipment fails just that purchase;
		// 401, 403, 429 and any other status end the loop.
		if (response.status != 200) {
			String message = response.status == 401
					? "La autorización de Mercado Libre venció o fue revocada. Ingresa un access token nuevo si usas Bearer; si usas OAuth, vuelve a autorizar la conexión."
					: response.status == 403
							? "Mercado Libre rechazó el acceso. Revisa que la aplicación tenga lectura de ventas y que la cuenta autorizada sea el vendedor configurado."
							: response.status == 429
									? "Mercado Libre limitó temporalmente las consultas. Reintenta más tarde con un rango menor."
									: response.status == 404
											? "Mercado Libre no encontró la orden, carrito o envío solicitado."
											: "Mercado Libre no pudo entregar los datos (HTTP " + response.status
													+ "). Reintenta cuando el servicio esté disponible.";
			throw new RemoteFailure(message, response.status != 404);
		}
		// A body that is not a JSON object becomes a fatal RemoteFailure.
		try {
			return new JSONObject(response.body());
		} catch (RuntimeException e) {
			throw new RemoteFailure("Mercado Libre entregó una respuesta inválida o incompleta. No se importaron esos datos.", true);
		}
	}

	/** Importa las ventas del rango como notas de venta usando la conexión vigente al momento de iniciar. */
	public static HubTypes.TestResult run(Properties ctx, int id, Timestamp from, Timestamp to,
			Consumer<HubTypes.ImportProgress> progress) {
		// The lambda captures this row, so every later read compares against the connection as it
		// was when the run began.
		HubTypes.Connection row = execution(ctx, id);
		return run(ctx, row, from, to, progress, path -> read(ctx, row, path));
	}

	/** Recibe por separado el lector de la API de Mercado Libre. */
	static HubTypes.TestResult run(Properties ctx, HubTypes.Connection row, Timestamp from, Timestamp to,
			Consumer<HubTypes.ImportProgress> progress, Reader api) {
		validateDates(from, to);
		long started = System.currentTimeMillis();
		// Fails if the connection changed between the caller obtaining the row and the lease
		// claim.
		same(row, execution(ctx, row.id));
		HubPolicy.record(ctx, row, true);
		HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
		HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
		// The claim succeeds only if exactly one row matches the same revision, is active and has
		// no lease. A count other than 1 means it changed or another run holds it. The STARTED
		// audit commits with the lease, and any failure rolls both back.
		String lease = UUID.randomUUID().toString();
		String tx = Trx.createTrxName("MeliRunClaim");
		Trx claim = Trx.get(tx, true);
		try {
			if (DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=? WHERE AJ_HubConnection_ID=?"
					+ " AND AD_Client_ID=? AND Revision=? AND IsActive='Y' AND RunLease IS NULL",
					new Object[] { lease, row.id, row.clientId, row.revision }, tx) != 1) {
				throw new IllegalArgumentException("La conexión cambió o tiene una importación en curso.");
			}
			HubService.audit(ctx, row.id, "RUN", "STARTED", 0L, tx);
			claim.commit(true);
		} catch (Exception e) {
			claim.rollback();
			throw new IllegalStateException("No se pudo reservar la importación. Actualiza y revisa si existe otra ejecución.", e);
		} finally {
			claim.close();
		}
		Result result = new Result(ctx, row);
		// Stays ERROR if something escapes before an outcome is computed, so the release audit
		// never reports success by default.
		String outcome = "ERROR";
		try {
			progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.READING, 0, 0, 0));
			String seller = profile(row.settings).getString("SellerID");
			// The /users/me id must equal the configured SellerID before any order is read.
			if (!seller.equals(MercadoLibreSale.id(api.get("/users/me").get("id")))) {
				throw new Functional("La cuenta autorizada no corresponde al ID del vendedor configurado. Autoriza la cuenta correcta o corrige la conexión.");
			}
			// Keeps search order and removes ids repeated across halved slices.
			Set<String> orders = new LinkedHashSet<>();
			search(api, seller, from.toInstant(), to.toInstant(), orders, 0);
			// Holds purchase keys already handled, so when a pack is reached again through another
			// member order it is skipped without being counted.
			Set<String> purchases = new LinkedHashSet<>();
			for (String orderId : orders) {
				// An interruption here becomes a Functional failure recorded under "Consulta de
				// ventas", whereas checkInterrupted() throws SecurityException and aborts the run.
				if (Thread.currentThread().isInterrupted()) {
					throw new Functional("La importación se interrumpió. Revisa los documentos ya confirmados antes de reintentar.");
				}
				String reference = "Orden " + orderId;
				try {
					same(row, execution(ctx, row.id));
					JSONObject first = api.get("/orders/" + orderId);
					if (!orderId.equals(MercadoLibreSale.id(first.get("id")))) {
						throw new Functional("Mercado Libre entregó una orden distinta a la solicitada. No se importó la compra.");
					}
					String key = MercadoLibreSale.key(first);
					// A key "pack:77" gives "Carrito 77"; any other key gives "Orden" plus the
					// text after its first colon.
					reference = (key.startsWith("pack:") ? "Carrito " : "Orden ") + key.substring(key.indexOf(':') + 1);
					if (!purchases.add(key)) {
						continue;
					}
					List<JSONObject> complete = orders(api, seller, key, first);
					// Keyed by shipment id, so orders of a pack sharing one shipment fetch its
					// costs once.
					Map<String, JSONObject> costs = new LinkedHashMap<>();
					for (JSONObject order : complete) {
						JSONObject shipment = order.optJSONObject("shipping");
						if (shipment != null && !shipment.isNull("id")) {
							String shipmentId = MercadoLibreSale.id(shipment.get("id"));
							if (!costs.containsKey(shipmentId)) {
								costs.put(shipmentId, api.get("/shipments/" + shipmentId + "/costs"));
							}
						}
					}
					MercadoLibreSale sale = MercadoLibreSale.from(seller, key, complete, costs);
					progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.IMPORTING,
							result.created, result.skipped, result.failed));
					if (!sale.paid) {
						result.skip(reference, "La compra aún no está pagada; no se creó una nota de venta.");
						continue;
					}
					document(ctx, row, sale, reference, result);
				} catch (SecurityException e) {
					throw e;
				} catch (Exception e) {
					result.failure(reference, e);
					// I/O errors and fatal remote failures stop reading further purchases; other
					// errors, including 404 and document failures, only mark this purchase.
					if (e instanceof IOException || (e instanceof RemoteFailure && ((RemoteFailure) e).fatal)) {
						break;
					}
				}
			}
			// With 3 created, 0 skipped and 1 failed the outcome is PARTIAL; with 0, 0 and 2 it is
			// ERROR. With no failures it is OK even if nothing was found.
			outcome = result.failed == 0 ? "OK" : result.created + result.skipped > 0 ? "PARTIAL" : "ERROR";
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			// Reached by failures outside a single purchase, such as a seller mismatch, a search
			// failure or an interruption between purchases.
			result.failure("Consulta de ventas", e);
			outcome = result.created + result.skipped > 0 ? "PARTIAL" : "ERROR";
		} finally {
			// The release runs in its own transaction and clears only this run's lease, never one
			// taken by another run. An error here replaces any exception still propagating.
			String releaseTx = Trx.createTrxName("MeliRunRelease");
			Trx release = Trx.get(releaseTx, true);
			try {
				DB.executeUpdateEx("UPDATE adempiere.AJ_HubConnection SET RunLease=NULL"
						+ " WHERE AJ_HubConnection_ID=? AND AD_Client_ID=? AND RunLease=?",
						new Object[] { row.id, row.clientId, lease }, releaseTx);
				HubService.audit(ctx, row.id, "RUN", outcome, System.currentTimeMillis() - started, releaseTx);
				release.commit(true);
			} catch (Exception e) {
				release.rollback();
				throw new IllegalStateException("No se pudo cerrar la reserva de importación. Revisa los documentos y el estado de la conexión antes de reintentar.", e);
			} finally {
				release.close();
			}
		}
		// Checks again after release so a report is not returned for a connection that changed
		// during the run.
		same(row, execution(ctx, row.id));
		progress.accept(new HubTypes.ImportProgress(HubTypes.ImportPhase.FINISHED,
				result.created, result.skipped, result.failed));
		return new HubTypes.TestResult(outcome,
				"Importación finalizada: " + result.created + " notas creadas, " + result.skipped
						+ " omitidas y " + result.failed + " fallidas.",
				started, result::html);
	}

	static void validateDates(Timestamp from, Timestamp to) {
		// The limit is 31 × 86,400,000 = 2,678,400,000 ms; equal from and to are allowed.
		if (from == null || to == null || to.before(from) || to.getTime() - from.getTime() > 31L * 24 * 60 * 60 * 1000) {
			throw new IllegalArgumentException("Indica un rango válido de hasta 31 días.");
		}
	}

	/** Descubre todo el rango antes de crear documentos; lo divide en mitades si hay más de 1000 ventas. */
	static void search(Reader api, String seller, Instant from, Instant to, Set<String> result,
			int depth) throws IOException {
		String base = "/orders/search?seller=" + seller + "&order.date_created.from="
				+ HubHttp.encode(API_DATE.format(from)) + "&order.date_created.to="
				+ HubHttp.encode(API_DATE.format(to)) + "&sort=date_desc&limit=50";
		// -1 marks that the first page has not been read, which is the only point where the range
		// may be split.
		int total = -1;
		int read = 0;
		Set<String> local = new LinkedHashSet<>();
		do {
			checkInterrupted();
			JSONObject page = api.get(base + "&offset=" + read);
			JSONObject paging = page.getJSONObject("paging");
			int expected = paging.getInt("total");
			if (expected < 0) {
				throw new Functional("La paginación de Mercado Libre no es válida.");
			}
			// Above 1000 the range is halved with inclusive bounds. A 10,000 ms span gives middle
			// = from + 5000, then [from, from+5000] and [from+5001, to], so no millisecond
			// overlaps. A span under 2 ms or depth 32 stops the recursion.
			if (total < 0 && expected > 1000) {
				long span = to.toEpochMilli() - from.toEpochMilli();
				if (span < 2 || depth >= 32) {
					throw new Functional("Hay demasiadas ventas en el mismo instante. Selecciona un rango menor o solicita revisión.");
				}
				Instant middle = Instant.ofEpochMilli(from.toEpochMilli() + span / 2);
				search(api, seller, from, middle, result, depth + 1);
				search(api, seller, middle.plusMillis(1), to, result, depth + 1);
				return;
			}
			// The total must not change between pages of one slice, otherwise pages could skip or
			// repeat orders.
			if (total >= 0 && expected != total) {
				throw new Functional("Las ventas cambiaron durante la consulta. Reintenta el rango para obtener un resultado consistente.");
			}
			total = expected;
			JSONArray rows = page.getJSONArray("results");
			// More than 50 rows, or an empty page while rows remain, is refused before any
			// document is created.
			if (rows.length() > 50 || (rows.length() == 0 && read < total)) {
				throw new Functional("Mercado Libre entregó una página incompleta. No se inició la creación de notas de venta.");
			}
			for (int i = 0; i < rows.length(); i++) {
				// A repeat within one slice throws, whereas ids repeated across slices are merged
				// by the shared result set.
				if (!local.add(MercadoLibreSale.id(rows.getJSONObject(i).get("id")))) {
					throw new Functional("Mercado Libre repitió órdenes entre páginas. Reintenta la consulta.");
				}
			}
			read += rows.length();
			if (read > total) {
				throw new Functional("El total de páginas de Mercado Libre es inconsistente.");
			}
		} while (read < total);
		// Ids are added only after a slice is fully read; the 10,000 cap counts all slices merged
		// so far.
		result.addAll(local);
		if (result.size() > 10_000) {
			throw new Functional("El rango supera 10.000 órdenes. Divide la importación en períodos menores.");
		}
	}

	/** Obtiene y verifica todas las órdenes de un carrito; una falla parcial bloquea todo el documento. */
	static List<JSONObject> orders(Reader api, String seller, String key, JSONObject first)
			throws IOException {
		List<JSONObject> result = new ArrayList<>();
		String firstId = MercadoLibreSale.id(first.get("id"));
		// A key without the pack prefix is a single order and needs no further requests.
		if (!key.startsWith("pack:")) {
			result.add(first);
			return result;
		}
		// The pack id is the text after the five characters of "pack:".
		String packId = key.substring(5);
		JSONObject pack = api.get("/packs/" + packId);
		if (!"released".equals(pack.optString("status"))) {
			throw new Functional("El carrito aún no está liberado o está en proceso de cancelación. Revisa su estado antes de importar.");
		}
		if (!packId.equals(MercadoLibreSale.id(pack.get("id")))) {
			throw new Functional("Mercado Libre entregó otro carrito. No se importó la compra.");
		}
		JSONArray members = pack.getJSONArray("orders");
		if (members.length() == 0 || members.length() > 100) {
			throw new Functional("El carrito no tiene órdenes o supera el límite de 100.");
		}
		Set<String> ids = new LinkedHashSet<>();
		for (int i = 0; i < members.length(); i++) {
			if (!ids.add(MercadoLibreSale.id(members.getJSONObject(i).get("id")))) {
				throw new Functional("El carrito tiene órdenes repetidas.");
			}
		}
		// The order that led here must be a member, otherwise the pack is stale.
		if (!ids.contains(firstId)) {
			throw new Functional("El carrito no contiene la orden consultada. Reintenta cuando Mercado Libre termine de actualizarlo.");
		}
		// Follows the pack's order list and reuses the already fetched first order. Every member
		// must match its id, the seller and the same purchase key, or the whole pack fails and
		// nothing partial is built.
		for (String id : ids) {
			JSONObject order = id.equals(firstId) ? first : api.get("/orders/" + id);
			if (!id.equals(MercadoLibreSale.id(order.get("id")))
					|| !seller.equals(MercadoLibreSale.id(order.getJSONObject("seller").get("id")))
					|| !key.equals(MercadoLibreSale.key(order))) {
				throw new Functional("Una orden del carrito no corresponde a esta compra y vendedor. No se importó parcialmente.");
			}
			result.add(order);
		}
		return result;
	}

	static void checkInterrupted() {
		// Reads the interrupt flag without clearing it; the SecurityException makes run() abort
		// instead of recording a failed row.
		if (Thread.currentThread().isInterrupted()) {
			throw new SecurityException("La importación fue cancelada. Revisa las notas confirmadas antes de reintentar.");
		}
	}

	/** Detecta cambios en la conexión, incluido el secreto controlado por su identificador. */
	private static void same(HubTypes.Connection expected, HubTypes.Connection current) {
		// Compares revision, credential, client, organization and the raw settings text, so even a
		// reformatted but equivalent settings string counts as a change.
		if (expected.revision != current.revision || expected.credentialId != current.credentialId
				|| expected.clientId != current.clientId || expected.orgId != current.orgId
				|| !expected.settings.equals(current.settings)) {
			throw new SecurityException("La conexión cambió durante la importación. Actualiza antes de continuar.");
		}
	}

	private static void document(Properties ctx, HubTypes.Connection row, MercadoLibreSale sale,
			String reference, Result result) {
		checkInterrupted();
		// The prefix identifies the purchase for this seller; the description adds the fingerprint
		// of its content.
		String prefix = "MercadoLibre:" + sale.seller + ":" + sale.key + "|";
		String description = prefix + sale.fingerprint;
		String tx = Trx.createTrxName("MeliSale");
		Trx trx = Trx.get(tx, true);
		try {
			same(row, execution(ctx, row.id));
			// A sorted set makes every run take the purchase lock and order locks in the same
			// order, so two imports sharing orders wait on each other instead of deadlocking.
			Set<String> locks = new TreeSet<>();
			locks.add(prefix);
			for (String order : sale.orderIds()) {
				locks.add(sale.orderMarker(order));
			}
			// Transaction-scoped advisory locks last until commit or rollback. The client id in
			// the text separates clients, and each lock waits at most 30 seconds.
			try (PreparedStatement lock = trx.getConnection()
					.prepareStatement("SELECT pg_advisory_xact_lock(hashtextextended(?,0))")) {
				lock.setQueryTimeout(30);
				for (String identity : locks) {
					lock.setString(1, row.clientId + ":" + identity);
					lock.execute();
				}
			}
			// The duplicate check runs after the locks, so two concurrent runs cannot both find
			// nothing and create the same sale; rollback releases the locks.
			int existing = HubSalesLinks.existing(ctx, row, sale.seller, sale.orderIds(), sale.key,
					sale.fingerprint, tx);
			if (existing > 0) {
				result.skip(reference, "Ya importada; no se modificó la nota existente.", existing);
				trx.rollback();
				return;
			}
			checkInterrupted();
			MOrder order = HubSalesDocuments.create(ctx, row, sale, description, tx);
			// The connection and write access on the new order are checked again before the link
			// is recorded and committed.
			same(row, execution(ctx, row.id));
			AssistantSecurity.requireRecordWrite(ctx, HubPolicy.table("C_Order"), order.get_ID(), tx);
			HubSalesLinks.record(ctx, row, sale.seller, sale.orderIds(), sale.key, sale.fingerprint,
					order, tx);
			String inactiveProduct = HubSalesDocuments.inactiveProductMessage(order);
			String status = order.getDocStatus().equals(MOrder.STATUS_Completed)
					? "Nota de venta completada según la opción configurada."
					: "Nota de venta en borrador.";
			if (inactiveProduct != null) {
				status += " " + inactiveProduct;
			}
			checkInterrupted();
			// Counters and the row are updated only after the commit succeeds, so a failed commit
			// is reported by the caller as a failure.
			trx.commit(true);
			result.created++;
			result.rows.add(new Row(reference, "Creada", order.get_ID(), status));
		} catch (Exception e) {
			// Any failure discards the order and links together; checked exceptions are wrapped so
			// callers handle only runtime ones.
			trx.rollback();
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new IllegalStateException("No se pudo crear la nota de venta.", e);
		} finally {
			trx.close();
		}
	}

	private static final class RemoteFailure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		/**
		 * True ends the purchase loop in run(); false fails only the current purchase.
		 */
		final boolean fatal;

		RemoteFailure(String message, boolean fatal) {
			super(message);
			this.fatal = fatal;
		}
	}

	private static final class Row {
		final String reference;
		final String state;
		final String message;
		/**
		 * Zero means no sales order to link in the report.
		 */
		final int order;

		Row(String reference, String state, int order, String message) {
			this.reference = reference;
			this.state = state;
			this.order = order;
			this.message = message;
		}
	}

	private static final class Result {
		final Properties ctx;
		final HubTypes.Connection connection;
		final String authorization;
		final List<Row> rows = new ArrayList<>();
		int created;
		int skipped;
		int failed;

		Result(Properties ctx, HubTypes.Connection connection) {
			// Copies the context so later changes to the caller's Properties do not affect
			// rendering, and stamps the authorization that html() compares against.
			this.ctx = new Properties();
			this.ctx.putAll(ctx);
			this.connection = connection;
			this.authorization = AssistantSecurity.authorizationStamp(this.ctx);
		}

		void skip(String reference, String reason) {
			skip(reference, reason, 0);
		}

		void skip(String reference, String reason, int order) {
			skipped++;
			rows.add(new Row(reference, "Omitida", order, reason));
		}

		void failure(String reference, Throwable failure) {
			failed++;
			// The same correlation id goes into the logged diagnostic and the generic message, so
			// a reported failure can be matched to its log entry.
			String correlation = UUID.randomUUID().toString();
			String message = failure instanceof RemoteFailure ? failure.getMessage()
					: failure instanceof IOException
							? "No se pudo terminar la consulta a Mercado Libre. Revisa la conexión y reintenta; las notas ya confirmadas se conservaron."
							: ShopifyImportErrors.message(failure, "Importación de la compra", correlation);
			LOG.warning(ShopifyImportErrors.diagnostic(failure, "Mercado Libre", correlation));
			rows.add(new Row(reference, "No importada", 0, message));
		}

		String html() {
			// Rendering refuses if permissions or the connection changed since the run, and checks
			// read access on each order before loading its document number.
			return AssistantSecurity.readAuthorized(ctx, () -> {
				if (!authorization.equals(AssistantSecurity.authorizationStamp(ctx))) {
					throw new SecurityException("Los permisos cambiaron. Ejecuta o consulta nuevamente la importación con tus permisos actuales.");
				}
				same(connection, execution(ctx, connection.id));
				StringBuilder html = new StringBuilder("<!doctype html><html lang='es'><meta charset='utf-8'>"
						+ "<style>body{font:14px Arial;color:#16354a}table{border-collapse:collapse;width:100%}"
						+ "td,th{border:1px solid #d8e0e7;padding:8px;text-align:left}th{background:#eef4f7}</style><body>");
				html.append("<p>Notas creadas: ").append(created).append(" · Omitidas: ").append(skipped)
						.append(" · Fallidas: ").append(failed).append("</p><table><tr><th>Compra</th>"
								+ "<th>Resultado</th><th>Nota de venta</th><th>Detalle</th></tr>");
				for (Row row : rows) {
					String document = "";
					if (row.order > 0) {
						AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("C_Order"), row.order);
						document = new MOrder(ctx, row.order, null).getDocumentNo();
					}
					// Every value is escaped, including texts taken from remote failure messages.
					html.append("<tr><td>").append(escape(row.reference)).append("</td><td>")
							.append(escape(row.state)).append("</td><td>").append(escape(document))
							.append("</td><td>").append(escape(row.message)).append("</td></tr>");
				}
				return html.append("</table><p>Una nota por carrito del vendedor. Las comisiones de Mercado"
						+ " Libre no se descuentan de la venta. Los cambios, cancelaciones y devoluciones"
						+ " requieren revisión de los documentos existentes.</p></body></html>").toString();
			});
		}
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// null becomes an empty cell.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
