/*
 * Builds a preview of Mercado Libre stock changes from one local warehouse and later publishes it.
 * prepare pages through the warehouse's available lines and resolves each SKU to exactly one
 * remote target: an item, a variation, a Flex address or a seller warehouse. Each resolved SKU
 * becomes an Entry; anything rejected becomes an Omission label, and so does every SKU that shares
 * a remote target with another. The Plan it returns is bound to the connection, the caller's
 * authorization stamp and a five-minute age limit. publish runs a Plan at most once under a stock
 * lease, re-checking local and remote state before every write.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Actualización de inventario de Mercado Libre usando Eureka Stock como autoridad. */
public final class HubMercadoLibreStock {
	/**
	 * Five minutes, 300,000 ms; check enforces it only until the plan is used, so a review after
	 * publishing still works.
	 */
	private static final long PREVIEW_TTL_MS = 5L * 60L * 1000L;
	/**
	 * One size pages both entries and omissions, so page n shows entries and omissions from index
	 * n*40 up to n*40+39.
	 */
	public static final int REVIEW_PAGE_SIZE = 40;

	/**
	 * Lets prepare and publish open a different Api; the public overloads always pass authorized.
	 */
	@FunctionalInterface
	interface ApiFactory {
		Api open(Properties ctx, HubTypes.Connection connection) throws IOException;
	}

	private HubMercadoLibreStock() {
	}

	/**
	 * before is the remote quantity seen during the preview, after is the eligible local quantity
	 * to publish; they differ only when an update is needed.
	 */
	public record Row(String sku, String listing, String destination, int before, int after) {
	}

	/**
	 * productId lets publish detect that the SKU now points at another local product. Every entry
	 * and omission from one warehouse page holds the same sources map instance.
	 */
	private record Entry(Row row, int productId, Target target,
			Map<String, Set<Integer>> sources) {
	}

	private record Omission(String label, Map<String, Set<Integer>> sources) {
	}

	/**
	 * compared is the total entry count and totalOmitted the total omission count, while rows and
	 * omitted hold just the requested page; more is true when either list continues past it.
	 */
	public record Review(List<Row> rows, List<String> omitted, int compared, int changes, int totalOmitted,
			boolean more) {
	}

	/**
	 * An empty location means an item-level target; otherwise location is selling_address (Flex)
	 * or seller_warehouse. version comes from the stock response and is sent as x-version. Record
	 * equality over all fields is how publish detects any remote change.
	 */
	record Target(String item, long variation, List<Long> variants, String userProduct, String location,
			String store, String node, String version, int quantity) {
		String description() {
			if ("seller_warehouse".equals(location))
				return "Depósito " + store;
			if ("selling_address".equals(location))
				return "Flex";
			return "Stock de la publicación";
		}

		String key() {
			// Duplicate detection relies on this key: an item without variations gives "MLA1/0",
			// and a distributed target gives userProduct/location/store, so two SKUs reaching the
			// same stock collide.
			return userProduct.isEmpty() ? item + "/" + variation : userProduct + "/" + location + "/" + store;
		}

		/**
		 * A warehouse payload names only the matched store and node. A variation payload lists
		 * every known variant id but puts available_quantity on the targeted one only, e.g.
		 * variants [11, 12] with target 12 give [{id:11},{id:12,available_quantity:q}].
		 */
		JSONObject payload(int quantity) {
			if ("seller_warehouse".equals(location)) {
				JSONObject locationPayload = new JSONObject().put("store_id", store)
						.put("network_node_id", node).put("quantity", quantity);
				return new JSONObject().put("locations", new JSONArray().put(locationPayload));
			}
			if ("selling_address".equals(location))
				return new JSONObject().put("quantity", quantity);
			if (variation == 0)
				return new JSONObject().put("available_quantity", quantity);
			JSONArray variations = new JSONArray();
			for (long variant : variants) {
				JSONObject entry = new JSONObject().put("id", variant);
				if (variant == variation)
					entry.put("available_quantity", quantity);
				variations.put(entry);
			}
			return new JSONObject().put("variations", variations);
		}

		/**
		 * Item-level targets are written through the item resource; every other target goes
		 * through the user-product stock resource for its location type.
		 */
		String path() {
			if (location.isEmpty())
				return "/items/" + item;
			return "/user-products/" + userProduct + "/stock/type/" + location;
		}
	}

	/**
	 * Immutable snapshot of a preview. The used flag is flipped by compareAndSet in publish, so
	 * even concurrent callers get at most one publication per plan.
	 */
	public static final class Plan {
		private final HubTypes.Connection connection;
		private final String stamp;
		private final int warehouse;
		private final String store;
		private final List<Entry> entries;
		private final List<Omission> omitted;
		private final int changes;
		/**
		 * Start of the age limit checked in check.
		 */
		private final long created = System.currentTimeMillis();
		private final AtomicBoolean used = new AtomicBoolean();

		private Plan(HubTypes.Connection connection, String stamp, int warehouse, String store,
				List<Entry> entries, List<Omission> omitted) {
			this.connection = connection;
			this.stamp = stamp;
			this.warehouse = warehouse;
			this.store = store;
			this.entries = List.copyOf(entries);
			this.omitted = List.copyOf(omitted);
			// publish refuses a plan where this is zero, since it would have nothing to write.
			this.changes = (int) entries.stream().filter(entry -> entry.row().before() != entry.row().after()).count();
		}

		/**
		 * Reuses the age, permission stamp, connection and warehouse checks that publish performs
		 * first.
		 */
		public void authorize(Properties ctx) {
			HubMercadoLibreStock.check(ctx, this);
		}

		public Review review(Properties ctx, int page) {
			authorize(ctx);
			// The last valid page is derived from the longer list: with 85 entries and 10
			// omissions the limit is 85/40 = 2, and page 2 shows entries 80 to 84 and no
			// omissions.
			if (page < 0 || page > Math.max(entries.size(), omitted.size()) / REVIEW_PAGE_SIZE)
				throw new IllegalArgumentException("Página de stock inválida.");
			int start = page * REVIEW_PAGE_SIZE;
			int end = start + REVIEW_PAGE_SIZE;
			List<Entry> visibleEntries = entries.subList(Math.min(start, entries.size()),
					Math.min(end, entries.size()));
			List<Omission> visibleOmitted = omitted.subList(Math.min(start, omitted.size()),
					Math.min(end, omitted.size()));
			// Identity-based set, because one map instance is shared by all rows of a warehouse
			// page; each distinct map is revalidated once, and maps with equal contents from
			// different pages are still revalidated separately.
			Set<Map<String, Set<Integer>>> sources = Collections.newSetFromMap(new IdentityHashMap<>());
			visibleEntries.forEach(entry -> sources.add(entry.sources()));
			visibleOmitted.forEach(entry -> sources.add(entry.sources()));
			AssistantSecurity.readAuthorized(ctx, () -> {
				sources.forEach(source -> HubShopifyStock.revalidateSources(ctx, source));
				return null;
			});
			// more is computed from end, so a page that reaches exactly the end of both lists
			// reports false.
			return new Review(visibleEntries.stream().map(Entry::row).toList(),
					visibleOmitted.stream().map(Omission::label).toList(), entries.size(), changes,
					omitted.size(), end < entries.size() || end < omitted.size());
		}
	}

	/**
	 * Runs under readAuthorized: it requires an administrator, loads and records the connection,
	 * and demands an active MELI connection in the caller's organization with a SellerID. It also
	 * checks access to the lease and audit columns publish writes. requireCurrent calls it again
	 * at every checkpoint.
	 */
	public static HubTypes.Connection execution(Properties ctx, int connectionId) {
		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubPolicy.requireAdministrator(ctx);
			HubTypes.Connection connection = new HubService().get(ctx, connectionId, true);
			HubPolicy.record(ctx, connection, true);
			if (!connection.active || !"MELI".equals(connection.provider)
					|| connection.orgId != Env.getAD_Org_ID(ctx))
				throw new IllegalArgumentException(
						"Selecciona una cuenta activa de Mercado Libre de tu organización.");
			JSONObject settings = HubMercadoLibre.profile(connection.settings);
			if (settings.optString("SellerID").isEmpty())
				throw new IllegalArgumentException("Configura el ID del vendedor en la conexión.");
			HubPolicy.columns(ctx, "AJ_HubConnection", true, "RunLease");
			HubPolicy.columns(ctx, "AJ_HubAudit", true, "Action", "Result", "DurationMs", "AJ_HubConnection_ID");
			return connection;
		});
	}

	public static Plan prepare(Properties ctx, int connectionId, int warehouseId, String store,
			IntConsumer scanned) throws IOException {
		return prepare(ctx, connectionId, warehouseId, store, scanned, HubMercadoLibreStock::authorized);
	}

	static Plan prepare(Properties ctx, int connectionId, int warehouseId, String store,
			IntConsumer scanned, ApiFactory apiFactory) throws IOException {
		// The store must be empty or a number of 1 to 20 digits without a leading zero; it is
		// later compared as text with store_id values.
		if (!store.isEmpty() && !store.matches("[1-9][0-9]{0,19}"))
			throw new IllegalArgumentException("El ID del depósito de Mercado Libre debe ser numérico.");
		HubTypes.Connection connection = execution(ctx, connectionId);
		HubShopifyStock.requireWarehouse(ctx, warehouseId, connection.orgId);
		// Captured once; requireCurrent aborts with SecurityException as soon as the caller's
		// current stamp differs.
		String stamp = AssistantSecurity.authorizationStamp(ctx);
		String seller = HubMercadoLibre.profile(connection.settings)
				.getString("SellerID");
		Api api = apiFactory.open(ctx, connection);
		// Whether the account has the warehouse_management tag decides whether a store is required
		// or forbidden.
		boolean multiOrigin = multiOrigin(api, seller);
		if (multiOrigin && store.isEmpty())
			throw new IllegalArgumentException(
					"Indica el ID del depósito de Mercado Libre para esta cuenta multiorigen.");
		if (!multiOrigin && !store.isEmpty())
			throw new IllegalArgumentException(
					"Deja vacío el depósito de destino para esta cuenta sin multiorigen.");

		List<Entry> entries = new ArrayList<>();
		List<Omission> omitted = new ArrayList<>();
		// previous is a keyset cursor holding the last local line id handled; each page is
		// requested after it.
		int previous = 0;
		int processed = 0;
		while (true) {
			HubMercadoLibre.checkInterrupted();
			requireCurrent(ctx, connection, stamp);
			HubShopifyStock.requireWarehouse(ctx, warehouseId, connection.orgId);
			Map<String, Set<Integer>> sources = new LinkedHashMap<>();
			// Copy of the cursor, because the lambda can only capture an effectively final
			// variable.
			int after = previous;
			List<HubShopifyStock.Line> page = AssistantSecurity.readAuthorized(ctx,
					() -> HubShopifyStock.availableWarehousePage(ctx, connection, warehouseId, after,
							sources));
			// Pages hold 50 lines; any extra line only signals that another page follows.
			List<HubShopifyStock.Line> selected =
					page.subList(0, Math.min(page.size(), HubShopifyStock.PAGE_SIZE));
			for (HubShopifyStock.Line local : selected) {
				HubMercadoLibre.checkInterrupted();
				String sku = local.sku;
				try {
					// SKUs that are blank, longer than 120 characters, or contain '%' or control
					// characters are omitted before any remote search uses them.
					if (sku == null || sku.isBlank() || sku.length() > 120 || sku.indexOf('%') >= 0
							|| sku.chars().anyMatch(Character::isISOControl))
						throw new Excluded("el producto necesita un código SKU válido.");
					int quantity = eligibleQuantity(local);
					Target target = resolve(api, seller, sku, multiOrigin, store);
					String listing = target.item() + (target.variation() == 0 ? ""
							: " / " + target.variation());
					entries.add(new Entry(new Row(sku, listing, target.description(), target.quantity(),
							quantity), local.id, target, sources));
				} catch (Excluded failure) {
					// The product name labels the omission when there is no usable SKU.
					String label = sku != null && !sku.isBlank() ? sku : local.name;
					omitted.add(new Omission(label + " · " + failure.getMessage(), sources));
				}
				// The progress count includes omitted lines, so it tracks lines scanned rather
				// than entries.
				scanned.accept(++processed);
				// The cursor also advances past omitted lines, so the next page never returns them
				// again.
				previous = local.id;
			}
			if (page.size() <= HubShopifyStock.PAGE_SIZE)
				break;
		}
		// Every SKU on a shared key is dropped, not just the later ones: if A and B both resolve
		// to MLA1/0, both become omissions.
		Set<String> targets = new LinkedHashSet<>();
		Set<String> duplicates = new LinkedHashSet<>();
		for (Entry entry : entries)
			if (!targets.add(entry.target().key()))
				duplicates.add(entry.target().key());
		entries.removeIf(entry -> {
			if (!duplicates.contains(entry.target().key()))
				return false;
			omitted.add(new Omission(entry.row().sku()
					+ " · varios SKU de la bodega apuntan al mismo stock.", entry.sources()));
			return true;
		});
		// Last permission and connection check, so a plan is never returned under a stale stamp or
		// revision.
		requireCurrent(ctx, connection, stamp);
		return new Plan(connection, stamp, warehouseId, store, entries, omitted);
	}

	public static String publish(Properties ctx, Plan plan, IntConsumer changed) throws IOException {
		return publish(ctx, plan, changed, HubMercadoLibreStock::authorized);
	}

	/**
	 * Order per changed row: confirm permissions, connection and warehouse, compare the local
	 * line, re-resolve the remote target, compare local again, then write with the preview
	 * version. Rows that changed in between are skipped, not overwritten.
	 */
	static String publish(Properties ctx, Plan plan, IntConsumer changed, ApiFactory apiFactory) throws IOException {
		HubTypes.Connection connection = check(ctx, plan);
		HubMercadoLibre.checkInterrupted();
		// Refuses plans with nothing to change; otherwise this flips used, so a second or
		// concurrent publish of the same plan fails here.
		if (plan.changes == 0 || !plan.used.compareAndSet(false, true))
			throw new IllegalArgumentException("Genera una nueva vista previa antes de publicar.");
		// A fresh lease token marks the run as STARTED; the finally block closes the same lease
		// with the final result and elapsed time.
		String lease = UUID.randomUUID().toString();
		long started = System.currentTimeMillis();
		HubService.stockLease(ctx, connection, lease, true, "STARTED", 0);
		int updated = 0;
		int accepted = 0;
		int skipped = 0;
		// Stays ERROR unless the loop and the final requireCurrent complete.
		String result = "ERROR";
		try {
			Api api = apiFactory.open(ctx, connection);
			String seller = HubMercadoLibre.profile(connection.settings)
					.getString("SellerID");
			// Read again instead of taken from the plan; if the account setting changed, resolve
			// yields a different target and the equality check skips the row.
			boolean multiOrigin = multiOrigin(api, seller);
			for (Entry entry : plan.entries) {
				Row row = entry.row();
				// Unchanged rows make no calls and are not counted in the progress callback.
				if (row.before() == row.after())
					continue;
				HubMercadoLibre.checkInterrupted();
				requireCurrent(ctx, connection, plan.stamp);
				HubShopifyStock.requireWarehouse(ctx, plan.warehouse, connection.orgId);
				try {
					// The first local read avoids remote calls when local stock already moved; the
					// second read catches changes that happened while the remote target was being
					// resolved.
					HubShopifyStock.Line local = local(ctx, connection, plan.warehouse, row.sku());
					if (entry.productId() != local.id || row.after() != eligibleQuantity(local))
						throw new Excluded("cambió el stock de Eureka desde la consulta.");
					Target current = resolve(api, seller, row.sku(), multiOrigin, plan.store);
					local = local(ctx, connection, plan.warehouse, row.sku());
					// Target equality covers version and remote quantity too, so any remote stock
					// change since the preview skips the row.
					if (!entry.target().equals(current) || entry.productId() != local.id
							|| row.after() != eligibleQuantity(local))
						throw new Excluded("cambió el stock o el destino desde la consulta.");
					requireCurrent(ctx, connection, plan.stamp);
					HubMercadoLibre.checkInterrupted();
					String response = update(api, current, seller, row);
					// Only update's Flex 204 result starts with this prefix; every other
					// successful return counts as updated.
					if (response.startsWith("Aceptado"))
						accepted++;
					else
						updated++;
				} catch (Excluded | Conflict ignored) {
					skipped++;
				}
				changed.accept(updated + accepted + skipped);
			}
			requireCurrent(ctx, connection, plan.stamp);
			result = skipped == 0 ? "OK" : "PARTIAL";
			return summary(plan, updated, accepted, skipped);
		} catch (IOException | IllegalArgumentException failure) {
			throw new IOException(failure.getMessage() + "\n"
					+ summary(plan, updated, accepted, skipped), failure);
		} finally {
			// An exception thrown from this finally replaces both a normal return and any
			// exception already being thrown.
			try {
				HubService.stockLease(ctx, connection, lease, false, result, System.currentTimeMillis() - started);
			} catch (RuntimeException failure) {
				throw new IOException("No se pudo cerrar el estado de la publicación. Consulta el stock en Mercado Libre.\n"
						+ summary(plan, updated, accepted, skipped), failure);
			}
		}
	}

	private static String summary(Plan plan, int updated, int accepted, int skipped) {
		// Rows neither written nor skipped, for example changes 10, updated 4, accepted 1 and
		// skipped 2 after an abort leave 3 pending or unconfirmed.
		int unresolved = plan.changes - updated - accepted - skipped;
		return "Actualizados: " + updated + ". Flex aceptados: " + accepted + ". Sin cambios en la vista previa: "
				+ (plan.entries.size() - plan.changes) + ". Omitidos en la consulta: "
				+ plan.omitted.size() + ". Omitidos por cambios posteriores: " + skipped
				+ ". Pendientes o sin confirmar: " + unresolved + ".";
	}

	/**
	 * The age limit only blocks a plan that has not been used yet; the permission, connection and
	 * warehouse checks always run.
	 */
	private static HubTypes.Connection check(Properties ctx, Plan plan) {
		if (System.currentTimeMillis() - plan.created > PREVIEW_TTL_MS && !plan.used.get())
			throw new IllegalArgumentException("La vista previa venció. Vuelve a consultar.");
		HubTypes.Connection connection = requireCurrent(ctx, plan.connection, plan.stamp);
		HubShopifyStock.requireWarehouse(ctx, plan.warehouse, connection.orgId);
		return connection;
	}

	/**
	 * Besides the stamp and every check in execution, the client, revision and credential must
	 * match the snapshot, so any edit to the connection invalidates the plan.
	 */
	private static HubTypes.Connection requireCurrent(Properties ctx, HubTypes.Connection original,
			String stamp) {
		if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
			throw new SecurityException("Los permisos cambiaron. Vuelve a consultar.");
		HubTypes.Connection current = execution(ctx, original.id);
		if (current.clientId != original.clientId || current.revision != original.revision
				|| current.credentialId != original.credentialId)
			throw new IllegalArgumentException("La conexión cambió. Vuelve a consultar.");
		return current;
	}

	private static HubShopifyStock.Line local(Properties ctx, HubTypes.Connection connection,
			int warehouseId, String sku) {
		// A fresh map is passed because these sources are not shown in a review.
		var matches = AssistantSecurity.readAuthorized(ctx,
				() -> HubShopifyStock.availableExact(ctx, connection, warehouseId, sku, new LinkedHashMap<>()));
		// Exactly one line must come back and its SKU must equal the requested one exactly.
		if (matches.size() != 1 || !sku.equals(matches.get(0).sku))
			throw new Excluded("el SKU debe corresponder a un único producto activo y almacenable en la bodega.");
		return matches.get(0);
	}

	/**
	 * Duplicate local SKUs are excluded. intValueExact accepts 3.0 as 3 but throws for 3.5 or for
	 * values outside the int range; negative values are excluded after that.
	 */
	private static int eligibleQuantity(HubShopifyStock.Line line) {
		if (line.duplicate)
			throw new Excluded("el código SKU está duplicado en Eureka.");
		try {
			int value = line.local.intValueExact();
			if (value >= 0)
				return value;
		} catch (ArithmeticException failure) {
			throw new Excluded("el disponible de Eureka debe ser entero y estar dentro de rango.");
		}
		throw new Excluded("el disponible de Eureka es negativo.");
	}

	/**
	 * Checks that the token belongs to the configured seller before trusting any other answer,
	 * then reads the warehouse_management tag; missing tags abort instead of defaulting to false.
	 */
	private static boolean multiOrigin(Api api, String seller) throws IOException {
		JSONObject user = api.get("/users/me").json();
		if (!seller.equals(user.optString("id")))
			throw new IOException("La autorización de Mercado Libre pertenece a otro vendedor.");
		JSONArray tags = user.optJSONArray("tags");
		if (tags == null)
			throw new IOException("Mercado Libre no informó la configuración de la cuenta.");
		return contains(tags, "warehouse_management");
	}

	/**
	 * Malformed listing JSON aborts the preview or the publish run as an IOException, while
	 * Excluded passes through so only that row is omitted.
	 */
	static Target resolve(Api api, String seller, String sku, boolean multiOrigin, String store) throws IOException {
		try {
			return find(api, seller, sku, multiOrigin, store);
		} catch (JSONException failure) {
			throw new IOException("Mercado Libre devolvió datos de publicación incompletos.", failure);
		}
	}

	private static Target find(Api api, String seller, String sku, boolean multiOrigin, String store)
			throws IOException {
		// Both searches feed one ordered set, so a listing found under seller_sku and under sku is
		// fetched once. With limit=20, a total above the returned count excludes the SKU instead
		// of guessing.
		Set<String> itemIds = new LinkedHashSet<>();
		for (var search : List.of("seller_sku", "sku")) {
			JSONObject result = api.get("/users/" + seller + "/items/search?" + search + "="
					+ HubHttp.encode(sku) + "&limit=20").json();
			JSONArray ids = result.getJSONArray("results");
			if (result.getJSONObject("paging").getInt("total") > ids.length())
				throw new Excluded("demasiadas publicaciones coinciden con el SKU.");
			for (int i = 0; i < ids.length(); i++) {
				String id = ids.getString(i);
				// Ids are validated before being put into a request path.
				if (!id.matches("ML[A-Z][1-9][0-9]{0,19}"))
					throw new IOException("Mercado Libre devolvió un identificador de publicación inválido.");
				itemIds.add(id);
			}
		}
		List<Target> targets = new ArrayList<>();
		for (String id : itemIds) {
			JSONObject item = api.get("/items/" + id + "?include_attributes=all").json();
			if (!seller.equals(item.optString("seller_id")) || !id.equals(item.optString("id")))
				throw new IOException("La publicación consultada no corresponde al vendedor autorizado.");
			// Closed or other listings are ignored; only active and paused listings can be
			// targets.
			if (!Set.of("active", "paused").contains(item.optString("status")))
				continue;
			JSONArray variations = item.getJSONArray("variations");
			if (variations.isEmpty()) {
				if (sku.equals(skuOf(item)))
					targets.add(target(api, seller, id, item, item, 0, List.of(), multiOrigin, store));
				continue;
			}
			// All variant ids are gathered first because the payload and the later response check
			// need the complete list; zero, negative or repeated ids abort.
			List<Long> variants = new ArrayList<>();
			for (int i = 0; i < variations.length(); i++) {
				long variant = variations.getJSONObject(i).getLong("id");
				if (variant <= 0 || variants.contains(variant))
					throw new IOException("Mercado Libre devolvió variantes ambiguas.");
				variants.add(variant);
			}
			for (int i = 0; i < variations.length(); i++) {
				JSONObject variation = variations.getJSONObject(i);
				// variants.get(i) is aligned with index i of the same array gathered above.
				if (sku.equals(skuOf(variation)))
					targets.add(target(api, seller, id, item, variation, variants.get(i), variants, multiOrigin, store));
			}
		}
		// Zero or several matches among all listings and variations exclude the SKU.
		if (targets.size() != 1)
			throw new Excluded(targets.isEmpty()
					? "no hay una publicación activa o pausada con ese SKU exacto."
					: "hay más de una publicación o variante activa con ese SKU.");
		return targets.get(0);
	}

	/**
	 * Prefers a non-blank SELLER_SKU attribute value, then seller_custom_field, then the empty
	 * string, which never equals a valid SKU.
	 */
	private static String skuOf(JSONObject publication) {
		JSONArray attributes = publication.optJSONArray("attributes");
		if (attributes != null)
			for (int i = 0; i < attributes.length(); i++) {
				JSONObject attribute = attributes.getJSONObject(i);
				String value = attribute.optString("value_name", "");
				if ("SELLER_SKU".equals(attribute.optString("id")) && !value.isBlank())
					return value;
			}
		return publication.optString("seller_custom_field", "");
	}

	private static Target target(Api api, String seller, String id, JSONObject item,
			JSONObject source, long variation, List<Long> variants, boolean multiOrigin, String store)
					throws IOException {
		String userProduct = source.optString("user_product_id", "");
		if (!userProduct.isEmpty()
				&& !userProduct.matches("ML[A-Z]U[1-9][0-9]{0,19}"))
			throw new IOException("Mercado Libre devolvió un identificador de inventario inválido.");
		String shipping = item.getJSONObject("shipping").getString("logistic_type");
		boolean full = "fulfillment".equals(shipping);
		// A plain account with a non-fulfillment listing and no store is written at item level
		// using the listing's available_quantity, without user-product stock.
		if (!multiOrigin && !full && store.isEmpty())
			return new Target(id, variation, List.copyOf(variants), userProduct, "", "", "", "",
					amount(source, "available_quantity"));
		// Every other case needs a distributed inventory id to address.
		if (userProduct.isEmpty())
			throw new Excluded("la publicación carece de inventario distribuido identificable.");
		if (multiOrigin && store.isEmpty())
			throw new Excluded("indica el ID del depósito de Mercado Libre para esta cuenta multiorigen.");
		if (!multiOrigin && !store.isEmpty())
			throw new Excluded("deja vacío el depósito de destino para esta cuenta sin multiorigen.");
		// Without warehouse management, a fulfillment listing is excluded unless its id starts
		// with MLC or MLA and it carries the self_service_in tag; only then is its Flex stock
		// used.
		if (!multiOrigin && (!id.startsWith("MLC") && !id.startsWith("MLA")
				|| !contains(item.optJSONArray("tags"), "self_service_in")))
			throw new Excluded("el stock Full lo administra Mercado Libre.");
		// The version of this stock response becomes the target's version and is sent back with
		// the write.
		Response response = api.get("/user-products/" + userProduct + "/stock");
		JSONObject stock = response.json();
		// The stock must belong to the same user product and seller before any quantity is read
		// from it.
		if (!userProduct.equals(stock.optString("id")) || !seller.equals(stock.optString("user_id")))
			throw new IOException("El inventario consultado no corresponde al vendedor autorizado.");
		if (!response.version().matches("[0-9]{1,19}"))
			throw new IOException("Mercado Libre no devolvió la versión del inventario.");
		String location = multiOrigin ? "seller_warehouse" : "selling_address";
		JSONArray locations = stock.getJSONArray("locations");
		Target match = null;
		// Exactly one location of the wanted type, and for warehouses the wanted store_id, may
		// match; a second match excludes the SKU.
		for (int i = 0; i < locations.length(); i++) {
			JSONObject candidate = locations.getJSONObject(i);
			if (!location.equals(candidate.optString("type")))
				continue;
			if (multiOrigin && !store.equals(candidate.optString("store_id")))
				continue;
			if (match != null)
				throw new Excluded("el destino de inventario es ambiguo.");
			String node = multiOrigin ? candidate.optString("network_node_id", "") : "";
			// A warehouse write needs its network node, so a blank node or one longer than 100
			// characters excludes the SKU.
			if (multiOrigin && (node.isBlank() || node.length() > 100))
				throw new Excluded("el depósito carece de un nodo de inventario válido.");
			match = new Target(id, variation, List.copyOf(variants), userProduct, location, store, node,
					response.version(), amount(candidate, "quantity"));
		}
		if (match == null)
			throw new Excluded("la publicación carece de stock en el depósito o ubicación Flex seleccionados.");
		return match;
	}

	/**
	 * A transport failure leaves the write unconfirmed and aborts the run. 409 becomes Conflict
	 * and a Flex 204 is reported as accepted; otherwise only 200 passes, and the echoed quantity
	 * must equal row.after().
	 */
	static String update(Api api, Target target, String seller, Row row) throws IOException {
		Response response;
		try {
			response = api.request(target.path(), target.payload(row.after()), target.version());
		} catch (IOException failure) {
			throw new IOException("Resultado sin confirmar para "
					+ row.sku() + ". Consulta Mercado Libre antes de volver a publicar.", failure);
		}
		if (response.status() == 409)
			throw new Conflict("Mercado Libre detectó un cambio simultáneo para "
					+ row.sku() + ". Vuelve a consultar.");
		if ("selling_address".equals(target.location())
				&& response.status() == 204)
			return "Aceptado por Mercado Libre. Actualización Flex pendiente de reflejarse (" + row.after() + ")";
		response.requireOk();
		try {
			JSONObject result = response.json();
			int actual;
			if ("seller_warehouse".equals(target.location())) {
				if (!target.userProduct().equals(result.optString("id"))
						|| !seller.equals(result.optString("user_id")))
					throw new IOException("La respuesta corresponde a otro inventario.");
				// -1 is a sentinel that never equals a valid after value, so a missing store/node
				// pair fails the check below.
				actual = -1;
				JSONArray locations = result.getJSONArray("locations");
				for (int i = 0; i < locations.length(); i++) {
					JSONObject loaded = locations.getJSONObject(i);
					if (target.store().equals(loaded.optString("store_id"))
							&& target.node().equals(loaded.optString("network_node_id"))) {
						actual = amount(loaded, "quantity");
						break;
					}
				}
			} else {
				if (!target.item().equals(result.optString("id"))
						|| !seller.equals(result.optString("seller_id")))
					throw new IOException("La respuesta corresponde a otra publicación.");
				actual = target.variation() == 0 ? amount(result, "available_quantity") : -1;
				if (target.variation() != 0) {
					JSONArray loaded = result.getJSONArray("variations");
					Set<Long> ids = new LinkedHashSet<>();
					for (int i = 0; i < loaded.length(); i++) {
						long id = loaded.getJSONObject(i).getLong("id");
						ids.add(id);
						if (id == target.variation())
							actual = amount(loaded.getJSONObject(i), "available_quantity");
					}
					// The variant set must still match the preview's exactly, in any order.
					if (!ids.equals(new LinkedHashSet<>(target.variants())))
						throw new IOException("Cambió el conjunto de variantes.");
				}
			}
			if (actual != row.after())
				throw new IOException("La cantidad devuelta difiere de la solicitada.");
		} catch (IOException | IllegalArgumentException | JSONException failure) {
			throw new IOException(
					"Mercado Libre respondió al ajuste de "
							+ row.sku() + ", pero la cantidad final quedó sin confirmar. Consulta el stock antes de volver a publicar.",
					failure);
		}
		return row.before() + " → " + row.after();
	}

	/**
	 * Parses the value's text as BigDecimal, so 5 and 5.0 give 5 while 5.5, text or a missing
	 * field are excluded, and a negative value is excluded too.
	 */
	private static int amount(JSONObject publication, String field) {
		try {
			BigDecimal value = new BigDecimal(publication.get(field).toString());
			int amount = value.intValueExact();
			if (amount >= 0)
				return amount;
		} catch (JSONException | ArithmeticException | NumberFormatException ignored) {
			throw new Excluded("Mercado Libre no informó una cantidad entera válida.");
		}
		throw new Excluded("Mercado Libre informó una cantidad negativa.");
	}

	/**
	 * A null array counts as not containing the value.
	 */
	private static boolean contains(JSONArray values, String expected) {
		if (values == null)
			return false;
		for (int i = 0; i < values.length(); i++)
			if (expected.equals(values.optString(i)))
				return true;
		return false;
	}

	/**
	 * Marks a per-row rejection; prepare turns it into an omission and publish counts it as
	 * skipped.
	 */
	private static final class Excluded extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		private Excluded(String message) {
			super(message);
		}
	}

	/**
	 * Extends IOException so update can throw it, and publish treats it as a skipped row instead
	 * of a fatal error.
	 */
	private static final class Conflict extends IOException {
		private static final long serialVersionUID = 1L;

		private Conflict(String message) {
			super(message);
		}
	}


	/**
	 * version holds the inventory version returned with the reply; it is empty when none came
	 * back.
	 */
	record Response(int status, String version, String body) {
		/**
		 * Only 200 succeeds; authorization, rate-limit and other statuses get separate messages.
		 */
		void requireOk() throws IOException {
			if (status == 200)
				return;
			if (status == 401 || status == 403)
				throw new IOException("Revisa la autorización de Mercado Libre y el permiso de escritura de publicaciones.");
			if (status == 429)
				throw new IOException("Mercado Libre limitó las solicitudes. Vuelve a consultar más tarde.");
			throw new IOException("Mercado Libre respondió HTTP " + status
					+ ". Consulta la publicación antes de volver a intentar.");
		}

		JSONObject json() throws IOException {
			try {
				return new JSONObject(body);
			} catch (JSONException failure) {
				throw new IOException("Mercado Libre devolvió una respuesta inválida.", failure);
			}
		}
	}

	/**
	 * request is the only abstract method; a null body means a read and a non-null body a write.
	 */
	@FunctionalInterface
	interface Api {
		Response request(String path, JSONObject body, String version) throws IOException;

		/**
		 * Only reads are retried. On 429 it waits 1 s, 2 s, 4 s and 8 s, so at most five requests
		 * are made; a 429 that persists then fails in requireOk.
		 */
		default Response get(String path) throws IOException {
			Response response = request(path, null, "");
			int delay = 1_000;
			while (response.status() == 429 && delay <= 8_000) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException interrupted) {
					// Restores the interrupt flag that sleep cleared before aborting.
					Thread.currentThread().interrupt();
					throw new IOException("La consulta de stock se interrumpió.", interrupted);
				}
				response = request(path, null, "");
				delay *= 2;
			}
			response.requireOk();
			return response;
		}
	}

	/**
	 * Refreshes credentials once when the Api is opened; request may refresh them again later.
	 */
	private static Api authorized(Properties ctx, HubTypes.Connection connection) throws IOException {
		return new AuthorizedApi(ctx, connection, HubOAuth.refresh(ctx, connection));
	}

	private static final class AuthorizedApi implements Api {
		private final Properties ctx;
		private final HubTypes.Connection connection;
		private MAJAPIAuthentication authentication;

		private AuthorizedApi(Properties ctx, HubTypes.Connection connection,
				MAJAPIAuthentication authentication) {
			this.ctx = ctx;
			this.connection = connection;
			this.authentication = authentication;
		}

		@Override
		public Response request(String path, JSONObject body, String version) throws IOException {
			HubMercadoLibre.checkInterrupted();
			// An OAuth token with no expiry, or one expiring within 60 seconds, is refreshed
			// before the call and replaces the stored authentication.
			if ("OAUTH".equals(connection.authType) && (authentication.getValidTo() == null
					|| authentication.getValidTo().getTime() <= System.currentTimeMillis() + 60_000))
				authentication = HubOAuth.refresh(ctx, connection);
			HubMercadoLibre.checkInterrupted();
			HttpURLConnection request = HubHttp.open(authentication, "MELI", path, body == null ? "GET" : "PUT");
			request.setConnectTimeout(connection.timeout);
			request.setReadTimeout(connection.timeout);
			request.setRequestProperty("Accept", "application/json");
			try {
				if (body != null) {
					request.setDoOutput(true);
					request.setRequestProperty("Content-Type", "application/json");
					// x-version is sent only for targets that carry an inventory version;
					// item-level targets have an empty one.
					if (!version.isEmpty())
						request.setRequestProperty("x-version", version);
					byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
					// The body length is fixed up front, so the body is streamed with its exact
					// size instead of chunked.
					request.setFixedLengthStreamingMode(bytes.length);
					try (OutputStream out = request.getOutputStream()) {
						out.write(bytes);
					}
				}
				// Reads the reply with a limit of 1 << 20, that is 1,048,576 bytes.
				HubHttp.Reply reply = HubHttp.read(request, 1 << 20);
				return new Response(reply.status, reply.version, reply.body());
			} finally {
				// The connection is disconnected whether the write or the read fails or succeeds.
				request.disconnect();
			}
		}
	}

}
