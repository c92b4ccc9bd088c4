/*
 * Compares warehouse stock in the local database with Shopify inventory levels for configured
 * warehouse-to-location pairs, and only reads. settings() pulls the stock profile out of a
 * connection, and mappings(), validateSettings() and validateProfile() enforce its shape and
 * warehouse ownership. preview() loads one page of products through local(), which records every
 * product, storage and locator id it touched. It then gets a credential (refreshing OAuth and
 * checking scopes) and runs one GraphQL lookup per eligible line, which compare() turns into an
 * outcome. Preview.html() later re-reads the connection and re-checks those remembered ids before
 * rendering. Connection revision checks before, during and after the remote loop reject results
 * when the connection was edited meanwhile.
 */
package org.telnolia.integration.hub;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.telnolia.ai.AssistantSecurity;
import org.telnolia.domains.models.MAJAPIAuthentication;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shopify stock adapter. It only reads and compares stock; it never publishes quantities. */
public final class HubShopifyStock {

	/**
	 * Value of IntegrationType that marks a stock-only connection; isStock treats a missing
	 * IntegrationType as "ORDERS", so such a connection is not stock-only.
	 */
	public static final String TYPE = "STOCK";
	/**
	 * Used in the GraphQL endpoint path and the only ApiVersion validateSettings accepts; an
	 * absent ApiVersion defaults to it and passes.
	 */
	public static final String VERSION = "2026-10";
	/**
	 * Key under which a non-stock Shopify connection carries a nested stock profile; enabled()
	 * checks for it and settings() descends into it.
	 */
	public static final String PROFILE = "StockProfile";
	public static final String MAPPINGS = "Mappings";
	/**
	 * Every accepted location id starts with this prefix, so label() and the duplicate message can
	 * strip it to show only the numeric part.
	 */
	public static final String LOCATION_PREFIX = "gid://shopify/Location/";

	/**
	 * Immutable warehouse-to-location pair; label() assumes locationId already passed
	 * validateLocationId, because substring throws on a string shorter than the prefix.
	 */
	public record Mapping(int warehouseId, String locationId) implements Serializable {
		public String label() {
			return "Bodega Eureka #" + warehouseId + " → Sucursal Shopify " + locationId.substring(LOCATION_PREFIX.length());
		}
	}

	public static List<Mapping> mappings(JSONObject profile) {
		JSONArray entries = profile.has(MAPPINGS) ? profile.getJSONArray(MAPPINGS)
				: new JSONArray().put(profile);
		// In the flat shape the wrapped array always has one element, so only a Mappings array can
		// fall outside 1..50.
		if (entries.isEmpty() || entries.length() > 50)
			throw new IllegalArgumentException("Configura entre 1 y 50 parejas de bodega y sucursal.");
		// A profile holding Mappings and a flat pair key at the same time is rejected, so only one
		// format is ever read.
		if (profile.has(MAPPINGS)
				&& (profile.has("M_Warehouse_ID") || profile.has("LocationId")))
			throw new IllegalArgumentException("La configuración mezcla dos formatos de bodegas.");
		List<Mapping> result = new ArrayList<>();
		Set<Integer> warehouses = new HashSet<>();
		Set<String> locations = new HashSet<>();
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			// In the array shape each entry must have exactly these two keys. In the flat shape
			// the entry is the whole profile, so other keys pass here and validateSettings checks
			// them.
			if (profile.has(MAPPINGS) && !entry.keySet().equals(Set.of("M_Warehouse_ID", "LocationId")))
				throw new IllegalArgumentException("Revisa las parejas de bodega y sucursal.");
			int warehouse = entry.optInt("M_Warehouse_ID");
			// The warehouse must be a positive, integral JSON number. A string "5" fails
			// instanceof, and 3.5 fails because optInt gives 3 while getDouble gives 3.5.
			if (!(entry.opt("M_Warehouse_ID") instanceof Number) || warehouse <= 0
					|| entry.getDouble("M_Warehouse_ID") != warehouse)
				throw new IllegalArgumentException("Selecciona una bodega de Eureka en cada fila.");
			String location = entry.optString("LocationId");
			validateLocationId(location);
			// Both sets reject repeats, so each warehouse maps to one location and each location
			// to one warehouse.
			if (!warehouses.add(warehouse))
				throw new IllegalArgumentException("La bodega Eureka #" + warehouse + " ya está configurada.");
			if (!locations.add(location))
				throw new IllegalArgumentException("La sucursal Shopify "
						+ location.substring(LOCATION_PREFIX.length()) + " ya está configurada.");
			result.add(new Mapping(warehouse, location));
		}
		return List.copyOf(result);
	}

	/**
	 * Picks the pair for a warehouse. Zero means "not specified" and resolves only when exactly
	 * one pair exists; with two pairs, zero matches no warehouseId and throws.
	 */
	static Mapping mapping(HubTypes.Connection row, int warehouse) {
		List<Mapping> choices = mappings(settings(row));
		if (warehouse == 0 && choices.size() == 1)
			return choices.get(0);
		return choices.stream().filter(pair -> pair.warehouseId() == warehouse).findFirst().orElseThrow(
				() -> new IllegalArgumentException("Selecciona una bodega configurada para esta conexión."));
	}
	/**
	 * inventoryGranted requires all three handles; extra granted scopes do not matter.
	 */
	private static final List<String> INVENTORY_SCOPES = List.of("read_products", "read_locations",
			"write_inventory");
	/**
	 * Requested as optional scopes in the install link built by authorizationUrl, URL-encoded
	 * there.
	 */
	private static final String OPTIONAL_STOCK_SCOPES = "read_locations,write_inventory";
	/**
	 * Rows per preview page, and also the cap on SelectedSkus and on selectedProducts; preview
	 * offsets must be multiples of it.
	 */
	public static final int PAGE_SIZE = 50;
	/**
	 * A single query touching shop, granted scopes, locations and variants, so a missing
	 * permission surfaces in test() as a GraphQL error; test() only checks that the arrays exist.
	 */
	private static final String PROBE = "query EurekaStockProbe { shop { id } "
			+ "currentAppInstallation { accessScopes { handle } } "
			+ "locations(first: 1) { nodes { id } } "
			+ "productVariants(first: 1) { nodes { inventoryItem { id tracked } } } }";

	/**
	 * Returns the location and up to 10 variants matching the SKU search; compare() uses
	 * hasNextPage to flag ambiguity, and only the two quantity names QuantityName allows are
	 * requested.
	 */
	static final String LOOKUP = "query EurekaStock($sku: String!, $location: ID!) { "
			+ "location(id: $location) { id name isActive } "
			+ "productVariants(first: 10, query: $sku) { pageInfo { hasNextPage } nodes { sku inventoryItem { id tracked "
			+ "inventoryLevel(locationId: $location) { quantities(names: [\"available\", \"on_hand\"]) "
			+ "{ name quantity } } } } } }";

	private HubShopifyStock() {

	}

	/**
	 * Carries the HTTP status of a non-200 reply so test() can map it to a result category; it is
	 * an IOException, so other callers see it as an I/O failure.
	 */
	private static final class RemoteFailure extends IOException {

		private static final long serialVersionUID = 1L;
		private final int status;

		private RemoteFailure(int status) {

			super("Shopify respondió HTTP " + status + " a la consulta de stock.");
			this.status = status;
		}
	}

	/**
	 * Parses the raw settings, so malformed JSON throws JSONException rather than returning false.
	 */
	public static boolean isStock(HubTypes.Connection row) {

		return "SHOPIFY".equals(row.provider) && TYPE
				.equals(new JSONObject(row.settings).optString("IntegrationType", "ORDERS"));
	}

	/**
	 * Stock is enabled on stock-only Shopify connections and on Shopify
	 * connections that carry a StockProfile.
	 */
	public static boolean enabled(HubTypes.Connection row) {

		// && binds tighter than ||: true for stock-only connections, or any Shopify connection
		// whose settings contain PROFILE.
		return isStock(row) || "SHOPIFY".equals(row.provider)
				&& new JSONObject(row.settings).has(PROFILE);
	}

	/**
	 * For non-stock connections getJSONObject throws when PROFILE is absent, so call this only
	 * after enabled() is true.
	 */
	public static JSONObject settings(HubTypes.Connection row) {

		JSONObject profile = HubShopify.profile(row.settings);
		return isStock(row) ? profile : profile.getJSONObject(PROFILE);
	}

	/**
	 * Builds the Shopify install link that requests the optional stock scopes. It requires an
	 * administrator, and a connection that is active, not a draft, OAuth, stock-enabled and in the
	 * context organization. The credential must also already be authorized for the configured app
	 * client.
	 */
	public static String authorizationUrl(Properties ctx, int id) {

		HubPolicy.requireAdministrator(ctx);
		HubTypes.Connection row = new HubService().get(ctx, id, false);
		HubPolicy.record(ctx, row, true);
		if (!row.active || row.draft || !"OAUTH".equals(row.authType) || !enabled(row)
				|| row.orgId != Env.getAD_Org_ID(ctx))
			throw new IllegalArgumentException(
					"Configura stock en la conexión OAuth de pedidos de esta organización.");
		HubShopifySettings.App app = HubShopifySettings.app();
		MAJAPIAuthentication auth = HubService.requireCredential(ctx, row, true);
		if (auth.getValidTo() == null || !app.clientId().equals(auth.getUserName()))
			throw new IllegalArgumentException("Autoriza primero la conexión de Shopify.");
		String shop = HubShopifyInstall.shop(URI.create(row.baseUrl).getHost());
		// The store handle is the host text before the first dot; for example "acme.myshopify.com"
		// gives "acme".
		String store = shop.substring(0, shop.indexOf('.'));
		return "https://admin.shopify.com/store/" + store + "/oauth/install"
				+ "?client_id=" + HubHttp.encode(app.clientId())
				+ "&optional_scopes=" + HubHttp.encode(OPTIONAL_STOCK_SCOPES);
	}

	/**
	 * OAuth connections refresh their token and must hold the inventory scopes; bearer connections
	 * use the stored credential with no scope query. validateForUse runs before any remote call in
	 * both cases.
	 */
	static MAJAPIAuthentication credential(Properties ctx, HubTypes.Connection row,
			HubShopify.Transport transport) throws IOException {

		boolean central = "OAUTH".equals(row.authType);
		MAJAPIAuthentication auth = central ? HubShopifyOAuth.refresh(ctx, row)
				: HubService.requireCredential(ctx, row, false);
		auth.validateForUse();
		if (central && !stockGranted(row, auth, transport))
			throw new IllegalArgumentException(
					"Faltan permisos de inventario. Pulsa Autorizar stock en Shopify.");
		return auth;
	}

	/**
	 * Issues a query that returns only the granted scope handles.
	 */
	static boolean stockGranted(HubTypes.Connection row, MAJAPIAuthentication auth,
			HubShopify.Transport transport) throws IOException {

		return inventoryGranted(read(row, auth,
				"query EurekaInventoryPermissions { currentAppInstallation { accessScopes { handle } } }",
				null, transport));
	}

	/**
	 * Throws JSONException if currentAppInstallation or accessScopes is missing from the data.
	 */
	static boolean inventoryGranted(JSONObject data) {

		Set<String> scopes = new HashSet<>();
		for (Object scope : data.getJSONObject("currentAppInstallation").getJSONArray("accessScopes"))
			scopes.add(((JSONObject) scope).getString("handle"));
		return scopes.containsAll(INVENTORY_SCOPES);
	}

	/**
	 * validateProfile runs outside the try, so profile errors propagate as exceptions. Only
	 * IllegalArgumentException from credential(), such as missing scopes, becomes an UNAUTHORIZED
	 * result. start is taken before the token refresh, so elapsed time includes it.
	 */
	public static HubTypes.TestResult testSharedAuthorization(Properties ctx, int id) throws IOException {

		HubTypes.Connection row = new HubService().get(ctx, id, true);
		if (!row.active || !"OAUTH".equals(row.authType) || !enabled(row))
			throw new IllegalArgumentException("Habilita stock en la conexión OAuth.");
		validateProfile(ctx, row);
		long start = System.currentTimeMillis();
		try {
			return test(row, credential(ctx, row, HubShopify::post), HubShopify::post);
		} catch (IllegalArgumentException denied) {
			return new HubTypes.TestResult("UNAUTHORIZED", denied.getMessage(), start);
		}
	}

	/**
	 * Whitelists keys so settings of another integration type cannot ride along. IntegrationType
	 * is mandatory (getString throws when absent), so a nested PROFILE must also say STOCK. Then
	 * it checks pairs, QuantityName and the SKU list.
	 */
	static void validateSettings(JSONObject p) {

		for (String key : p.keySet())
			if (!Set.of("IntegrationType", "ApiVersion", "M_Warehouse_ID", "LocationId", "QuantityName",
					"SelectedSkus", MAPPINGS).contains(key))
				throw new IllegalArgumentException(
						"La conexión de stock contiene parámetros de otro tipo de integración.");
		if (!TYPE.equals(p.getString("IntegrationType")) || !VERSION.equals(p.optString("ApiVersion", VERSION)))
			throw new IllegalArgumentException("Stock utiliza Admin GraphQL " + VERSION + ".");
		mappings(p);
		if (!Set.of("available", "on_hand").contains(p.optString("QuantityName")))
			throw new IllegalArgumentException("Selecciona disponible o físico para comparar stock.");
		selectedSkus(p);
	}

	/**
	 * Requires the prefix followed by a 1-20 digit number without a leading zero; for example
	 * ".../Location/0" and ".../Location/012" are rejected.
	 */
	public static void validateLocationId(String locationId) {

		if (locationId == null || !locationId.startsWith(LOCATION_PREFIX) || !locationId
				.substring(LOCATION_PREFIX.length()).matches("[1-9][0-9]{0,19}"))
			throw new IllegalArgumentException(
					"Ingresa el número de la sucursal de Shopify que aparece después de /locations/.");
	}

	/**
	 * An absent key returns an empty list, which local() treats as "no SKU filter". Otherwise each
	 * entry must be a string, non-blank, at most 80 characters, without surrounding whitespace or
	 * control characters, and unique, with at most 50 entries.
	 */
	public static List<String> selectedSkus(JSONObject settings) {

		List<String> values = new ArrayList<>();
		if (!settings.has("SelectedSkus"))
			return values;
		JSONArray array = settings.getJSONArray("SelectedSkus");
		if (array.length() > PAGE_SIZE)
			throw new IllegalArgumentException("Selecciona hasta 50 SKU por conexión de stock.");
		for (int i = 0; i < array.length(); i++) {
			Object raw = array.get(i);
			if (!(raw instanceof String sku))
				throw new IllegalArgumentException("Cada SKU debe ser un texto.");
			if (sku.isBlank() || sku.length() > 80 || !sku.equals(sku.trim())
					|| sku.chars().anyMatch(Character::isISOControl) || values.contains(sku))
				throw new IllegalArgumentException(
						"Revisa los SKU: deben ser únicos, sin saltos de línea y de hasta 80 caracteres.");
			values.add(sku);
		}
		return Collections.unmodifiableList(values);
	}

	/**
	 * Runs the full configuration check: stock enabled, BEARER or OAUTH auth, valid settings, and
	 * every mapped warehouse owned by the organization.
	 */
	public static void validateProfile(Properties ctx, HubTypes.Connection row) {

		if (!enabled(row))
			throw new IllegalArgumentException("Habilita la actualización de stock en la conexión.");
		if (!Set.of("BEARER", "OAUTH").contains(row.authType))
			throw new IllegalArgumentException(
					"Para habilitar Stock selecciona la aplicación de Eureka con OAuth o usa un token Bearer con permisos de inventario.");
		JSONObject p = settings(row);
		validateSettings(p);
		// A connection not yet saved (id 0) has no organization of its own, so the context
		// organization is used instead.
		int org = row.id == 0 ? Env.getAD_Org_ID(ctx) : row.orgId;
		for (Mapping pair : mappings(p))
			requireWarehouse(ctx, pair.warehouseId(), org);
	}

	/**
	 * Checks role read access to the record and to the columns, then requires exactly one active
	 * row in the context client and the given organization; an organization of zero or less is
	 * rejected outright.
	 */
	static void requireWarehouse(Properties ctx, int warehouse, int org) {

		AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Warehouse"), warehouse);
		AssistantSecurity.requireFields(ctx, HubPolicy.table("M_Warehouse"), "M_Warehouse_ID", "Name",
				"AD_Client_ID", "AD_Org_ID", "IsActive");
		if (org <= 0 || DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.M_Warehouse "
				+ "WHERE M_Warehouse_ID=? AND AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y'", warehouse,
				Env.getAD_Client_ID(ctx), org) != 1)
			throw new IllegalArgumentException(
					"La bodega debe estar activa y pertenecer a la organización de esta conexión.");
	}

	/**
	 * Product picker for SKUs. Results are keyed by Value in name order, at most 50. Blank Values
	 * are skipped and a later row with the same Value replaces the earlier one. Every row returned
	 * must pass record read access or the whole search throws.
	 */
	public static Map<String, String> products(Properties ctx, String search) {

		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubPolicy.requireAdministrator(ctx);
			int table = HubPolicy.table("M_Product");
			AssistantSecurity.requireFields(ctx, table, "M_Product_ID", "Value", "Name", "IsActive",
					"ProductType", "IsStocked", "AD_Client_ID", "AD_Org_ID");
			if (search == null || search.length() > 120)
				throw new IllegalArgumentException("Acota la búsqueda del producto.");
			String sql = HubPolicy.access(HubPolicy.require(ctx, false), "SELECT M_Product_ID,Value,Name "
					+ "FROM adempiere.M_Product WHERE AD_Client_ID=? AND IsActive='Y' "
					+ "AND ProductType='I' AND IsStocked='Y' "
					+ "AND (Value ILIKE ? OR Name ILIKE ?)", "M_Product") + " ORDER BY Name,M_Product_ID LIMIT 50";
			Map<String, String> result = new LinkedHashMap<>();
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				statement.setInt(1, Env.getAD_Client_ID(ctx));
				statement.setString(2, "%" + search + "%");
				statement.setString(3, "%" + search + "%");
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						AssistantSecurity.requireRecordRead(ctx, table, rows.getInt(1));
						String sku = rows.getString(2);
						if (sku != null && !sku.isBlank())
							result.put(sku, rows.getString(3) + " · " + sku);
					}
				}
			} catch (SQLException failure) {
				throw new IllegalStateException("No se pudieron buscar los productos.", failure);
			}
			return result;
		});
	}

	/**
	 * Resolves chosen product ids into SKU labels. Duplicate ids collapse in the set, and an empty
	 * selection returns before any query. found counts the rows, so a missing row means a product
	 * is inactive, not stocked, or in another client.
	 */
	public static Map<String, String> selectedProducts(Properties ctx, Collection<Integer> selected) {

		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubPolicy.requireAdministrator(ctx);
			int table = HubPolicy.table("M_Product");
			AssistantSecurity.requireFields(ctx, table, "M_Product_ID", "Value", "Name", "IsActive",
					"ProductType", "IsStocked", "AD_Client_ID", "AD_Org_ID");
			// The stamp is compared again after the query, so a permission change during the read
			// raises SecurityException instead of returning stale labels.
			String stamp = AssistantSecurity.authorizationStamp(ctx);
			Set<Integer> ids = new LinkedHashSet<>(selected);
			if (ids.isEmpty())
				return new LinkedHashMap<>();
			if (ids.size() > PAGE_SIZE || ids.stream().anyMatch(productId -> productId == null || productId <= 0))
				throw new IllegalArgumentException("Selecciona hasta 50 productos válidos.");
			for (int id : ids)
				AssistantSecurity.requireRecordRead(ctx, table, id);
			String sql = "SELECT M_Product_ID,Value,Name FROM adempiere.M_Product "
					+ "WHERE AD_Client_ID=? AND IsActive='Y' AND ProductType='I' AND IsStocked='Y' "
					+ "AND M_Product_ID IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			Map<String, String> result = new LinkedHashMap<>();
			int found = 0;
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				statement.setInt(1, Env.getAD_Client_ID(ctx));
				int index = 2;
				for (int id : ids)
					statement.setInt(index++, id);
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next()) {
						String sku = rows.getString(2);
						// The result is keyed by SKU, so a blank or shared Value among the
						// selection cannot be represented and is rejected.
						if (sku == null || sku.isBlank() || result.containsKey(sku))
							throw new IllegalArgumentException(
									"Los productos necesitan códigos únicos y no vacíos para actualizar stock.");
						result.put(sku, rows.getString(3) + " · " + sku);
						found++;
					}
				}
			} catch (SQLException failure) {
				throw new IllegalStateException("No se pudo comprobar la selección de productos.", failure);
			}
			if (!stamp.equals(AssistantSecurity.authorizationStamp(ctx)))
				throw new SecurityException("Los permisos cambiaron; vuelve a buscar los productos.");
			if (found != ids.size())
				throw new IllegalArgumentException(
						"Un producto seleccionado está inactivo o no es almacenable. Vuelve a buscar.");
			return result;
		});
	}

	/**
	 * Warehouse picker for one organization, matching by name or by the currently selected id.
	 * Rows without record access are dropped silently rather than failing.
	 */
	public static Map<Integer, String> warehouses(Properties ctx, String search, int selected, int organization) {

		return AssistantSecurity.readAuthorized(ctx, () -> {
			HubPolicy.requireAdministrator(ctx);
			if (!HubPolicy.require(ctx, false).isOrgAccess(organization, false))
				throw new SecurityException("No tienes acceso a esta organización.");
			int table = HubPolicy.table("M_Warehouse");
			AssistantSecurity.requireFields(ctx, table, "M_Warehouse_ID", "Name", "AD_Client_ID", "AD_Org_ID",
					"IsActive");
			MRole role = HubPolicy.require(ctx, false);
			Map<Integer, String> result = new LinkedHashMap<>();
			String sql = HubPolicy.access(role, "SELECT M_Warehouse_ID,Name FROM adempiere.M_Warehouse "
					+ "WHERE AD_Client_ID=? AND AD_Org_ID=? AND IsActive='Y' "
					+ "AND (Name ILIKE ? OR M_Warehouse_ID=?)", "M_Warehouse")
					+ " ORDER BY (M_Warehouse_ID=?) DESC,Name,M_Warehouse_ID LIMIT 50";
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				statement.setInt(1, Env.getAD_Client_ID(ctx));
				statement.setInt(2, organization);
				statement.setString(3, "%" + search + "%");
				statement.setInt(4, selected);
				statement.setInt(5, selected);
				try (ResultSet rows = statement.executeQuery()) {
					while (rows.next())
						if (role.isRecordAccess(table, rows.getInt(1), true))
							result.put(rows.getInt(1), rows.getString(2));
				}
			} catch (SQLException ex) {
				throw new IllegalStateException("No se pudieron consultar las bodegas.", ex);
			}
			return result;
		});
	}

	/**
	 * Sends a GraphQL POST with the connection's token; the last argument, 256 KiB, is passed
	 * through to the transport. A non-200 reply becomes RemoteFailure. Any top-level "errors" key
	 * is rejected even when data is present, and unparsable JSON or a missing "data" becomes
	 * IllegalArgumentException.
	 */
	static JSONObject read(HubTypes.Connection row, MAJAPIAuthentication auth, String query, JSONObject variables,
			HubShopify.Transport transport) throws IOException {

		String token = auth.getAccessToken();
		if (token == null || token.isBlank())
			throw new IllegalArgumentException("Configura el token de stock de esta tienda.");
		JSONObject body = new JSONObject().put("query", query);
		if (variables != null)
			body.put("variables", variables);
		HubHttp.Reply reply = transport.post(row, "/admin/api/" + VERSION + "/graphql.json", body.toString(),
				"application/json", token, 256 * 1024);
		if (reply.status != 200)
			throw new RemoteFailure(reply.status);
		try {
			JSONObject json = new JSONObject(reply.body());
			if (json.has("errors"))
				throw new IllegalArgumentException(
						"Shopify rechazó la consulta de inventario. Revisa permisos e instalación de la aplicación.");
			return json.getJSONObject("data");
		} catch (JSONException ex) {
			throw new IllegalArgumentException("Shopify devolvió una respuesta de inventario inválida.");
		}
	}

	/**
	 * Turns every failure into a TestResult instead of throwing. RemoteFailure and
	 * SocketTimeoutException are caught before their IOException parent so they keep distinct
	 * statuses.
	 */
	static HubTypes.TestResult test(HubTypes.Connection row, MAJAPIAuthentication auth,
			HubShopify.Transport transport) {

		long start = System.currentTimeMillis();
		try {
			JSONObject data = read(row, auth, PROBE, null, transport);
			// Thrown as JSONException so an unexpected shop id lands in the INVALID_RESPONSE
			// branch.
			if (!data.getJSONObject("shop").getString("id").startsWith("gid://shopify/Shop/"))
				throw new JSONException("Invalid shop");
			if (!inventoryGranted(data))
				return new HubTypes.TestResult("UNAUTHORIZED",
						"La aplicación de stock requiere read_products, read_locations y write_inventory.",
						start);
			// These calls only assert that the arrays exist; a missing one throws JSONException
			// and reports INVALID_RESPONSE.
			data.getJSONObject("locations").getJSONArray("nodes");
			data.getJSONObject("productVariants").getJSONArray("nodes");
			List<Mapping> pairs = mappings(settings(row));
			// One remote call per pair, up to 50; the first missing or inactive location ends the
			// test with ERROR.
			for (Mapping pair : pairs) {
				JSONObject location = read(row, auth,
						"query EurekaLocation($id: ID!) { location(id: $id) { id isActive } }",
						new JSONObject().put("id", pair.locationId()), transport).optJSONObject("location");
				if (location == null || !pair.locationId().equals(location.optString("id"))
						|| !location.optBoolean("isActive"))
					return new HubTypes.TestResult("ERROR",
							pair.label() + ": la sucursal no existe o está inactiva.", start);
			}
			return new HubTypes.TestResult("OK", "Permisos y " + pairs.size()
					+ " sucursal(es) verificados. No se modificaron cantidades.", start);
		} catch (RemoteFailure ex) {
			return new HubTypes.TestResult(
					ex.status == 401 || ex.status == 403 ? "UNAUTHORIZED"
							: ex.status >= 300 && ex.status < 400 ? "REDIRECT" : "ERROR",
					ex.getMessage(), start);
		} catch (SocketTimeoutException ex) {
			return new HubTypes.TestResult("TIMEOUT", "Shopify no respondió dentro del tiempo configurado.", start);
		} catch (IOException ex) {
			return new HubTypes.TestResult("ERROR", "No se pudo completar la consulta HTTPS de inventario.", start);
		} catch (IllegalArgumentException ex) {
			return new HubTypes.TestResult("UNAUTHORIZED", ex.getMessage(), start);
		} catch (JSONException ex) {
			return new HubTypes.TestResult("INVALID_RESPONSE", "Respuesta de inventario inválida.", start);
		}
	}

	/**
	 * Checks column access for every column local() reads from products, locators and storage,
	 * throwing if any is denied.
	 */
	private static void sources(Properties ctx) {

		AssistantSecurity.requireFields(ctx, HubPolicy.table("M_Product"), "M_Product_ID", "Value", "Name",
				"IsActive", "ProductType", "IsStocked", "AD_Client_ID", "AD_Org_ID");
		AssistantSecurity.requireFields(ctx, HubPolicy.table("M_Locator"), "M_Locator_ID", "M_Warehouse_ID",
				"AD_Client_ID", "AD_Org_ID");
		AssistantSecurity.requireFields(ctx, HubPolicy.table("M_Storage"), "M_Storage_ID", "M_Product_ID",
				"M_Locator_ID", "QtyOnHand", "QtyReserved", "AD_Client_ID", "AD_Org_ID");
	}

	/**
	 * One product row of a preview. local starts at zero and accumulates storage rows, and remote
	 * stays null until compare() finds the named quantity. inventoryItemId is set only when a
	 * comparison finished.
	 */
	static final class Line {

		int id;
		String sku;
		String name;
		String inventoryItemId;
		String outcome = "";
		boolean stocked;
		boolean duplicate;
		BigDecimal local = BigDecimal.ZERO;
		BigDecimal remote;

		Line(int id, String sku, String name, boolean stocked) {

			this.id = id;
			this.sku = sku;
			this.name = name;
			this.stocked = stocked;
		}
	}

	/**
	 * A rendered-later snapshot of one page; records holds every source id read, so html() can
	 * re-check access before showing numbers.
	 */
	public static final class Preview {

		/**
		 * True when local() returned 51 rows, i.e. at least one more page exists.
		 */
		public final boolean more;
		private final HubTypes.Connection connection;
		private final Mapping pair;
		private final List<Line> lines;
		private final Map<String, Set<Integer>> records;
		private final String location;
		private final boolean onlyWithStock;
		/**
		 * Creation time, printed in the header so the reader knows when the figures were taken.
		 */
		private final Timestamp at = new Timestamp(System.currentTimeMillis());

		private Preview(HubTypes.Connection connection, Mapping pair, List<Line> lines,
				Map<String, Set<Integer>> records, String location, boolean more, boolean onlyWithStock) {

			this.connection = connection;
			this.pair = pair;
			this.lines = lines;
			this.records = records;
			this.location = location;
			this.more = more;
			this.onlyWithStock = onlyWithStock;
		}

		/**
		 * Refuses to render if the connection was deactivated, disabled or changed revision since
		 * the preview. It also re-runs profile, field and per-record checks. Every database or
		 * remote string goes through escape().
		 */
		public String html(Properties ctx) {
			return AssistantSecurity.readAuthorized(ctx, () -> {
			HubTypes.Connection current = new HubService().get(ctx, connection.id, true);
			if (!current.active || current.revision != connection.revision
					|| !HubShopifyStock.enabled(current))
				throw new SecurityException("La conexión cambió; genera una nueva vista previa.");
			HubShopifyStock.validateProfile(ctx, current);
			HubShopifyStock.sources(ctx);
			HubShopifyStock.revalidateSources(ctx, records);
			StringBuilder html = new StringBuilder("<!doctype html><html lang='es'><meta charset='utf-8'>"
					+ "<style>body{font:14px Arial;color:#243444;padding:16px}"
					+ "table{border-collapse:collapse;width:100%}td,th{padding:8px;border:1px solid #dce3e9;"
					+ "text-align:left}th{background:#eef3f8}</style><h2>Vista previa de stock</h2>");
			JSONObject stock = HubShopifyStock.settings(current);
			// The name is read with the connection's client; a missing row gives null, which
			// escape() renders as empty.
			String warehouse = DB.getSQLValueStringEx(null,
					"SELECT Name FROM adempiere.M_Warehouse WHERE M_Warehouse_ID=? AND AD_Client_ID=?",
					pair.warehouseId(), current.clientId);
			html.append("<p>Bodega: ").append(HubShopifyStock.escape(warehouse)).append("</p>")
					.append("<p>Filtro: ").append(onlyWithStock
							? "Solo artículos con stock mayor que cero en esta bodega"
							: "Todos los artículos activos")
					.append("</p>");
			html.append("<p>").append(HubShopifyStock.escape(connection.name)).append(" · ")
					.append(HubShopifyStock.escape(location)).append(" · ").append(at)
					.append("</p><p>Cantidad: ").append(HubShopifyStock.escape(stock.getString("QuantityName")))
					.append(". Lectura de hasta 50 artículos activos por página. No modifica stock. "
							+ "Las diferencias requieren validar reservas y pedidos pendientes antes de una "
							+ "futura publicación.</p><table><tr><th>SKU</th><th>Producto</th><th>Eureka</th>"
							+ "<th>Shopify</th><th>Diferencia</th><th>Resultado</th></tr>");
			// Difference is local minus remote; for example Eureka 12 and Shopify 15 show -3.
			// Lines without a remote quantity show a dash in both columns.
			for (Line line : lines)
				html.append("<tr><td>").append(HubShopifyStock.escape(line.sku)).append("</td><td>")
						.append(HubShopifyStock.escape(line.name)).append("</td><td>")
						.append(line.local.toPlainString()).append("</td><td>")
						.append(line.remote == null ? "—" : line.remote.toPlainString()).append("</td><td>")
						.append(line.remote == null ? "—"
								: line.local.subtract(line.remote).toPlainString())
						.append("</td><td>").append(HubShopifyStock.escape(line.outcome))
						.append("</td></tr>");
			if (lines.isEmpty())
				html.append("<tr><td colspan='6'>No hay productos para este filtro.</td></tr>");
			return html.append("</table></html>").toString();
			});
		}
	}

	/**
	 * Convenience overloads: warehouse 0 selects the only configured pair, revision -1 skips the
	 * revision check, and HubShopify::post is the transport.
	 */
	public static Preview preview(Properties ctx, int id, String search, int offset) throws IOException {

		return preview(ctx, id, 0, -1, search, offset, false, HubShopify::post);
	}

	public static Preview preview(Properties ctx, int id, String search, int offset,
			boolean onlyWithStock) throws IOException {

		return preview(ctx, id, 0, -1, search, offset, onlyWithStock, HubShopify::post);
	}

	/**
	 * Package-private so a different transport can be injected.
	 */
	static Preview preview(Properties ctx, int id, String search, int offset,
			HubShopify.Transport transport) throws IOException {

		return preview(ctx, id, 0, -1, search, offset, false, transport);
	}

	public static Preview preview(Properties ctx, int id, int warehouse, int revision, String search,
			int offset, boolean onlyWithStock) throws IOException {

		return preview(ctx, id, warehouse, revision, search, offset, onlyWithStock, HubShopify::post);
	}

	/**
	 * Offset must be 0..100000 and a multiple of 50; for example offset 75 is rejected.
	 */
	static Preview preview(Properties ctx, int id, int warehouse, int revision, String search,
			int offset, boolean onlyWithStock, HubShopify.Transport transport) throws IOException {

		if (search == null || search.length() > 120 || offset < 0 || offset > 100000 || offset % PAGE_SIZE != 0)
			throw new IllegalArgumentException("Revisa el filtro o la página de stock.");
		HubTypes.Connection row = new HubService().get(ctx, id, true);
		if (!row.active || !enabled(row))
			throw new IllegalArgumentException("Selecciona una conexión de stock activa.");
		validateProfile(ctx, row);
		// A non-negative revision must match the stored one, so a page opened from an older screen
		// is refused.
		if (revision >= 0 && row.revision != revision)
			throw new IllegalArgumentException("La conexión cambió. Vuelve a abrir Stock.");
		Mapping pair = mapping(row, warehouse);
		JSONObject settings = settings(row);
		// Filled by local() with every product, storage and locator id it read; the Preview keeps
		// it for revalidation.
		Map<String, Set<Integer>> records = new LinkedHashMap<>();
		// local() returns up to 51 rows; the 51st only signals that a next page exists and is
		// removed below.
		List<Line> lines = AssistantSecurity.readAuthorized(ctx,
				() -> local(ctx, row, pair, search, offset, records, onlyWithStock));
		boolean more = lines.size() > PAGE_SIZE;
		if (more)
			lines.remove(PAGE_SIZE);
		// One credential serves every lookup on the page.
		MAJAPIAuthentication auth = credential(ctx, row, transport);
		String location = "";
		// One remote lookup per eligible line, so a page can cost up to 50 requests; an interrupt
		// between lines cancels the whole preview.
		for (Line line : lines) {
			if (Thread.currentThread().isInterrupted())
				throw new IOException("Vista previa cancelada.");
			// Skipped lines get an outcome and no remote call; remote stays null, so html() shows
			// dashes.
			if (!line.stocked) {
				line.outcome = "Excluido: no almacenable";
				continue;
			}
			if (line.duplicate) {
				line.outcome = "Revisar: código duplicado en Eureka";
				continue;
			}
			if (line.sku == null || line.sku.isBlank()) {
				line.outcome = "Revisar: producto sin SKU";
				continue;
			}
			// Before each remote call the connection revision and the product's read access are
			// checked again, so a change mid-loop aborts with SecurityException.
			AssistantSecurity.readAuthorized(ctx, () -> {
				HubTypes.Connection active = new HubService().get(ctx, id, true);
				if (!active.active || active.revision != row.revision)
					throw new SecurityException("La conexión cambió durante la consulta.");
				AssistantSecurity.requireFields(ctx, HubPolicy.table("M_Product"), "Value");
				AssistantSecurity.requireRecordRead(ctx, HubPolicy.table("M_Product"), line.id);
				return null;
			});
			JSONObject data = read(row, auth, LOOKUP,
					new JSONObject().put("sku", skuQuery(line.sku)).put("location", pair.locationId()),
					transport);
			JSONObject destination = data.optJSONObject("location");
			if (destination == null || !pair.locationId().equals(destination.optString("id"))
					|| !destination.optBoolean("isActive"))
				throw new IllegalArgumentException("La sucursal Shopify no existe o está inactiva.");
			// The location name comes from the last lookup performed.
			location = destination.getString("name");
			compare(line, data.getJSONObject("productVariants"), settings.getString("QuantityName"));
		}
		// No lookup ran (empty page or all lines skipped), so the location is checked and named
		// with a separate query.
		if (location.isEmpty()) {
			JSONObject data = read(row, auth,
					"query EurekaLocation($id: ID!) { location(id: $id) { id name isActive } }",
					new JSONObject().put("id", pair.locationId()), transport);
			JSONObject destination = data.optJSONObject("location");
			if (destination == null || !pair.locationId().equals(destination.optString("id"))
					|| !destination.optBoolean("isActive"))
				throw new IllegalArgumentException("La sucursal Shopify no existe o está inactiva.");
			location = destination.getString("name");
		}
		// Final revision check after all remote calls; a change here throws
		// IllegalArgumentException rather than SecurityException.
		HubTypes.Connection current = new HubService().get(ctx, id, true);
		if (!current.active || current.revision != row.revision)
			throw new IllegalArgumentException("La conexión cambió durante la consulta.");
		return new Preview(row, pair, lines, records, location, more, onlyWithStock);
	}

	/**
	 * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled;
	 * a"b becomes sku:"a\"b" and a\b becomes sku:"a\\b".
	 */
	static String skuQuery(String sku) {

		return "sku:\"" + sku.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * The search can return variants whose SKU only partly matches, so only exact equals count.
	 * More result pages or more than one exact match means ambiguity. The order of checks decides
	 * which outcome a line gets.
	 */
	static void compare(Line line, JSONObject variants, String quantity) {

		JSONArray nodes = variants.getJSONArray("nodes");
		List<JSONObject> matches = new ArrayList<>();
		for (int i = 0; i < nodes.length(); i++)
			if (line.sku.equals(nodes.getJSONObject(i).optString("sku")))
				matches.add(nodes.getJSONObject(i));
		if (variants.getJSONObject("pageInfo").getBoolean("hasNextPage") || matches.size() > 1) {
			line.outcome = "Revisar: búsqueda Shopify ambigua";
			return;
		}
		if (matches.isEmpty()) {
			line.outcome = "Sin correspondencia exacta en Shopify";
			return;
		}
		JSONObject item = matches.get(0).getJSONObject("inventoryItem");
		// A malformed inventory item id throws, which aborts the whole preview instead of marking
		// one line.
		if (!item.getString("id").matches("gid://shopify/InventoryItem/[1-9][0-9]{0,19}"))
			throw new IllegalArgumentException("Identificador de inventario Shopify inválido.");
		if (!item.getBoolean("tracked")) {
			line.outcome = "Excluido: Shopify no controla inventario";
			return;
		}
		JSONObject level = item.optJSONObject("inventoryLevel");
		if (level == null) {
			line.outcome = "Sin inventario asignado en la sucursal";
			return;
		}
		JSONArray quantities = level.getJSONArray("quantities");
		// If a name appears twice the last one wins; the value is converted through its text so
		// BigDecimal keeps it exact.
		for (int i = 0; i < quantities.length(); i++)
			if (quantity.equals(quantities.getJSONObject(i).getString("name")))
				line.remote = new BigDecimal(quantities.getJSONObject(i).get("quantity").toString());
		if (line.remote == null) {
			line.outcome = "Revisar: cantidad Shopify ausente";
			return;
		}
		// remote is already set, so fractional or negative lines still show both numbers in
		// html(). intValueExact accepts 3.000 but rejects 2.5 or values beyond int range.
		try {
			line.local.intValueExact();
		} catch (ArithmeticException ex) {
			line.outcome = "Revisar: cantidad fraccionaria o fuera de rango";
			return;
		}
		if (line.local.signum() < 0) {
			line.outcome = "Revisar: stock Eureka negativo";
			return;
		}
		line.inventoryItemId = item.getString("id");
		// compareTo ignores scale, so local 3.000 and remote 3 give "Sin diferencias".
		line.outcome = line.local.compareTo(line.remote) == 0 ? "Sin diferencias" : "Diferencia detectada · solo vista previa";
	}

	/**
	 * Filters by QuantityName and the configured SKU list, paging by offset.
	 */
	static List<Line> local(Properties ctx, HubTypes.Connection row, Mapping pair, String search, int offset,
			Map<String, Set<Integer>> records, boolean onlyWithStock) {
		return local(ctx, row, pair, search, offset, records, onlyWithStock, false);
	}

	/**
	 * Exact-Value lookup of one SKU, always at offset zero with no stock filter.
	 */
	static List<Line> localExact(Properties ctx, HubTypes.Connection row, Mapping pair, String sku,
			Map<String, Set<Integer>> records) {
		return local(ctx, row, pair, sku, 0, records, false, true);
	}

	private static List<Line> local(Properties ctx, HubTypes.Connection row, Mapping pair, String search,
			int offset, Map<String, Set<Integer>> records, boolean onlyWithStock, boolean exact) {
		JSONObject settings = settings(row);
		// "available" subtracts reserved quantity per storage row; "on_hand" uses QtyOnHand alone.
		return local(ctx, row, search, offset, records, onlyWithStock, exact, pair.warehouseId(),
				"available".equals(settings.getString("QuantityName")), selectedSkus(settings), false, 0);
	}

	/** Reads the available quantity of one exact SKU stored in the given warehouse. */
	static List<Line> availableExact(Properties ctx, HubTypes.Connection row, int warehouse, String sku,
			Map<String, Set<Integer>> records) {
		// Also requires the product to be stocked and have storage rows in the warehouse, ignores
		// the configured SKU list, and uses cursor 0 so every product id qualifies.
		return local(ctx, row, sku, 0, records, false, true, warehouse, true, List.of(), true, 0);
	}

	/**
	 * Pages through the products stored in the given warehouse, ordered by
	 * M_Product_ID and starting after the given product.
	 */
	static List<Line> availableWarehousePage(Properties ctx, HubTypes.Connection row, int warehouse,
			int afterProduct, Map<String, Set<Integer>> records) {
		// Keyset paging: an empty search matches every name, and the caller passes the last
		// product id seen; 51 rows come back so it can detect a further page.
		return local(ctx, row, "", 0, records, false, false, warehouse, true, List.of(), true, afterProduct);
	}

	/**
	 * Placeholder binding order must follow the SQL order: client, two search values, warehouse
	 * for onlyWithStock, cursor and warehouse for warehouseOnly, selected SKUs, then offset.
	 * Reordering any clause without the bindings shifts every later parameter.
	 */
	private static List<Line> local(Properties ctx, HubTypes.Connection row, String search, int offset,
			Map<String, Set<Integer>> records, boolean onlyWithStock, boolean exact, int warehouse,
			boolean available, List<String> selected, boolean warehouseOnly, int afterProduct) {

		sources(ctx);
		MRole role = HubPolicy.require(ctx, false);
		int productTable = HubPolicy.table("M_Product");
		int storageTable = HubPolicy.table("M_Storage");
		int locatorTable = HubPolicy.table("M_Locator");
		List<Line> lines = new ArrayList<>();
		String sql = "SELECT M_Product_ID,Value,Name,IsStocked,AD_Client_ID,AD_Org_ID "
				+ "FROM adempiere.M_Product WHERE AD_Client_ID=? AND IsActive='Y' "
				+ "AND ProductType='I' AND " + (exact ? "(Value=? AND Value=?)" : "(Value ILIKE ? OR Name ILIKE ?)");
		if (onlyWithStock) {
			// The quantity is summed over all locators of the warehouse before the test; for
			// example locators holding 4 and -1 sum to 3 and qualify.
			String quantity = available ? "sf.QtyOnHand-sf.QtyReserved" : "sf.QtyOnHand";
			sql += " AND IsStocked='Y' AND EXISTS (SELECT 1 FROM adempiere.M_Storage sf "
					+ "JOIN adempiere.M_Locator lf ON lf.M_Locator_ID=sf.M_Locator_ID "
					+ "AND lf.AD_Client_ID=sf.AD_Client_ID WHERE sf.M_Product_ID=M_Product.M_Product_ID "
					+ "AND sf.AD_Client_ID=M_Product.AD_Client_ID AND lf.M_Warehouse_ID=? "
					+ "GROUP BY sf.M_Product_ID HAVING SUM(" + quantity + ")>0)";
		}
		// Requires at least one storage row in the warehouse, of any quantity, and an id above the
		// cursor.
		if (warehouseOnly)
			sql += " AND M_Product_ID>? AND IsStocked='Y' AND EXISTS (SELECT 1 FROM adempiere.M_Storage sw "
					+ "JOIN adempiere.M_Locator lw ON lw.M_Locator_ID=sw.M_Locator_ID "
					+ "AND lw.AD_Client_ID=sw.AD_Client_ID WHERE sw.M_Product_ID=M_Product.M_Product_ID "
					+ "AND sw.AD_Client_ID=M_Product.AD_Client_ID AND lw.M_Warehouse_ID=?)";
		if (!selected.isEmpty())
			sql += " AND Value IN (" + String.join(",", Collections.nCopies(selected.size(), "?")) + ")";
		// LIMIT 51 fetches one row beyond a page so callers can tell whether more exist.
		sql = HubPolicy.access(role, sql, "M_Product") + (warehouseOnly ? " ORDER BY M_Product_ID"
				: " ORDER BY Value,M_Product_ID") + " LIMIT 51 OFFSET ?";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			statement.setInt(1, row.clientId);
			statement.setString(2, exact ? search : "%" + search + "%");
			statement.setString(3, exact ? search : "%" + search + "%");
			int parameter = 4;
			if (onlyWithStock)
				statement.setInt(parameter++, warehouse);
			if (warehouseOnly) {
				statement.setInt(parameter++, afterProduct);
				statement.setInt(parameter++, warehouse);
			}
			for (String sku : selected)
				statement.setString(parameter++, sku);
			statement.setInt(parameter, offset);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					int product = rows.getInt(1);
					// Any product outside the client, organization or record access throws,
					// failing the whole read rather than hiding the row.
					remember(ctx, role, records, "M_Product", product, productTable, rows.getInt(5),
							rows.getInt(6));
					lines.add(new Line(product, rows.getString(2), rows.getString(3), "Y".equals(rows.getString(4))));
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron leer los productos de Eureka.", ex);
		}
		// Returning here avoids building an empty IN () list below.
		if (lines.isEmpty())
			return lines;
		Map<Integer, Line> byId = new LinkedHashMap<>();
		for (int i = 0; i < lines.size(); i++)
			byId.put(lines.get(i).id, lines.get(i));
		String ids = String.join(",", Collections.nCopies(byId.size(), "?"));
		// Flags a product when another active product in the same client shares its Value, even if
		// that other product is not on this page.
		String duplicates = "SELECT p.M_Product_ID FROM adempiere.M_Product p "
				+ "WHERE p.M_Product_ID IN (" + ids + ") AND EXISTS (SELECT 1 FROM adempiere.M_Product other "
				+ "WHERE other.AD_Client_ID=p.AD_Client_ID AND other.Value=p.Value "
				+ "AND other.M_Product_ID<>p.M_Product_ID AND other.IsActive='Y')";
		try (PreparedStatement statement = DB.prepareStatement(duplicates, null)) {
			int i = 1;
			for (int product : byId.keySet())
				statement.setInt(i++, product);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					byId.get(rows.getInt(1)).duplicate = true;
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudieron validar códigos únicos.", ex);
		}
		// Products without storage rows in the warehouse keep local at zero.
		sql = "SELECT s.M_Storage_ID,s.M_Product_ID,s.M_Locator_ID,s.QtyOnHand,s.QtyReserved,"
				+ "s.AD_Client_ID,s.AD_Org_ID,l.AD_Client_ID,l.AD_Org_ID FROM adempiere.M_Storage s "
				+ "JOIN adempiere.M_Locator l ON l.M_Locator_ID=s.M_Locator_ID AND l.AD_Client_ID=s.AD_Client_ID "
				+ "WHERE s.AD_Client_ID=? AND l.M_Warehouse_ID=? AND s.M_Product_ID IN (" + ids
				+ ") ORDER BY s.M_Storage_ID";
		try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
			// Fetching 5001 rows and failing past 5000 means a truncated sum is never reported as
			// stock.
			statement.setMaxRows(5001);
			statement.setInt(1, row.clientId);
			statement.setInt(2, warehouse);
			int i = 3;
			for (int product : byId.keySet())
				statement.setInt(i++, product);
			try (ResultSet rows = statement.executeQuery()) {
				int count = 0;
				while (rows.next()) {
					if (++count > 5000)
						throw new IllegalArgumentException(
								"Demasiados registros de existencias; reduce el filtro de productos.");
					// Both the storage row and its locator must pass the same access checks as the
					// products.
					remember(ctx, role, records, "M_Storage", rows.getInt(1), storageTable,
							rows.getInt(6), rows.getInt(7));
					remember(ctx, role, records, "M_Locator", rows.getInt(3), locatorTable,
							rows.getInt(8), rows.getInt(9));
					BigDecimal quantity = rows.getBigDecimal(4);
					// For example QtyOnHand 10 and QtyReserved 3 add 7 to the line.
					if (available)
						quantity = quantity.subtract(rows.getBigDecimal(5));
					Line line = byId.get(rows.getInt(2));
					line.local = line.local.add(quantity);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("No se pudo consultar el stock de la bodega.", ex);
		}
		// The product query already required positive stock; a non-positive sum
		// here means the stock changed between the two reads.
		if (onlyWithStock)
			for (Line line : lines)
				if (line.local.signum() <= 0)
					throw new IllegalArgumentException(
							"El stock cambió durante la lectura. Vuelve a consultar la vista previa.");
		return lines;
	}

	/**
	 * The client is compared with the context client, not the connection's. On success the id is
	 * added under its table name, so the preview can re-check it later.
	 */
	private static void remember(Properties ctx, MRole role, Map<String, Set<Integer>> records, String table,
			int id, int tableId, int client, int org) {

		if (client != Env.getAD_Client_ID(ctx) || !role.isOrgAccess(org, false)
				|| !role.isRecordAccess(tableId, id, true))
			throw new SecurityException("No tienes acceso a todos los registros que componen este stock.");
		records.computeIfAbsent(table, k -> new LinkedHashSet<>()).add(id);
	}

	/**
	 * Re-reads client and organization for every remembered id and runs the same checks into a
	 * discarded map. A lower row count means a record was deleted. Only the three table names
	 * local() records are accepted, since the name is concatenated into the SQL.
	 */
	static void revalidateSources(Properties ctx, Map<String, Set<Integer>> records) {

		MRole role = HubPolicy.require(ctx, false);
		records.forEach((table, ids) -> {
			if (!Set.of("M_Product", "M_Storage", "M_Locator").contains(table))
				throw new SecurityException("Origen de inventario inválido.");
			int tableId = HubPolicy.table(table);
			String sql = "SELECT " + table + "_ID,AD_Client_ID,AD_Org_ID FROM adempiere." + table + " WHERE "
					+ table + "_ID IN (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
			try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
				int i = 1;
				for (int id : ids)
					statement.setInt(i++, id);
				try (ResultSet rows = statement.executeQuery()) {
					int count = 0;
					Map<String, Set<Integer>> verified = new LinkedHashMap<>();
					while (rows.next()) {
						remember(ctx, role, verified, table, rows.getInt(1), tableId, rows.getInt(2),
								rows.getInt(3));
						count++;
					}
					if (count != ids.size())
						throw new SecurityException("Cambió el acceso al inventario; genera una nueva vista previa.");
				}
			} catch (SQLException ex) {
				throw new IllegalStateException("No se pudieron revalidar los registros del inventario.", ex);
			}
		});
	}

	/**
	 * Ampersands are replaced first so the entities inserted afterwards are not escaped again;
	 * null renders as empty text.
	 */
	static String escape(String value) {

		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
