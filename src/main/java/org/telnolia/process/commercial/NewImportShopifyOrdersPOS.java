/*
 * Imports Shopify orders as sales orders in the platform's process framework. prepare resolves the
 * configuration, doIt pages through the store's orders with a GraphQL query, and importSingleOrder
 * turns each order node into an order with product, shipping and discount lines. Two modes share
 * the code. With a hub connection id, settings, page reads, duplicate checks and record access go
 * through HubShopify, HubPolicy and AssistantSecurity. Without one, credentials come from a
 * reference list and the class fetches its own client-credentials token. Each order is written in
 * its own transaction, and counters and row lists kept in fields feed the progress listener and
 * the getters after doIt.
 */
package org.telnolia.process.commercial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.integration.hub.HubPolicy;
import org.telnolia.integration.hub.HubShopify;
import org.telnolia.integration.hub.HubTypes;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPrice;
import org.compiere.model.MSysConfig;
import org.compiere.model.MUser;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.compiere.util.Util;
import org.json.JSONObject;

/**
 * The framework calls prepare and then doIt; the public getters read the counters and lists doIt
 * fills, and setHubProgressListener must be called before doIt to receive its events.
 */
public class NewImportShopifyOrdersPOS extends SvrProcess {

	/**
	 * Both ends come from the single Date range parameter; doIt searches from DateFrom up to, but
	 * not including, the start of the day after DateTo.
	 */
	private Timestamp p_DateFrom;
	private Timestamp p_DateTo;

	/**
	 * These IDs start from process parameters, but in hub mode prepare overwrites each of them
	 * from the connection profile, with 0 for any key the profile lacks.
	 */
	private int p_C_DocTypeTarget_ID;
	private int p_M_PriceList_ID;
	private int p_M_Warehouse_ID;
	private int p_SalesRep_ID;
	private int p_DefaultCountry_ID;
	private int p_DefaultRegion_ID;
	private int p_DefaultCity_ID;
	/**
	 * Decides whether a product missing from the price list version gets a price created at the
	 * Shopify amount or makes its order fail; the HTML note also reports it.
	 */
	private boolean p_AutoAddToPL = false;
	/**
	 * Only asks for completion; importSingleOrder still completes only orders whose financial
	 * status is PAID.
	 */
	private boolean p_AutoComplete = false;
	private int p_C_BP_Segment_ID = 0;
	private int p_C_BP_SalesGroup_ID = 0;
	private int p_BP_SalesRep_ID = 0;
	/**
	 * Value of the reference-list entry that holds domain, client id and secret; required outside
	 * hub mode.
	 */
	private String p_ShopifyConfig;
	/**
	 * A positive value switches the whole process into hub mode; 0 keeps the direct connection
	 * with its own token.
	 */
	private int hubConnectionId;
	/**
	 * When set, the run imports only this order gid instead of searching the date range; prepare
	 * allows it only together with a hub connection.
	 */
	private String hubOrderGid;
	/**
	 * Passed to each HubShopify.readOrders call of the run, so all page requests share one session
	 * object.
	 */
	private final HubShopify.Session hubSession = new HubShopify.Session();
	/**
	 * Authorization stamp taken in prepare; doIt and the report compare it with a fresh stamp and
	 * throw if they differ.
	 */
	private String hubAuthorizationStamp;
	/**
	 * Mirrors of doIt's local counters, updated after each order so progress events and getters
	 * see current totals.
	 */
	private int hubCreated, hubSkipped, hubFailed;
	/**
	 * No-op by default, so publishHubProgress can call it without a null check.
	 */
	private Consumer<HubTypes.ImportProgress> hubProgress = ignored -> {};
	/**
	 * Filled only in hub mode and capped at 500 rows; the report re-checks each row's order and
	 * partner before showing it.
	 */
	private final List<ImportedOrderRow> hubImportedOrders = new ArrayList<>();
	/**
	 * Hub-mode failure entries, capped at 500, each a fixed message without order data.
	 */
	private final List<String> hubFailedDetails = new ArrayList<>();
	/**
	 * Used when the token response lacks a positive expires_in.
	 */
	private static final long DEFAULT_TOKEN_EXPIRES_IN_SECONDS = 86399L;
	/**
	 * A cached token is replaced once it is within this many seconds of expiring.
	 */
	private static final long TOKEN_EXPIRY_SAFETY_SECONDS = 300L;
	/**
	 * Limits attempts per request for both the token call and the GraphQL call; the one refresh
	 * after a 401 does not use up an attempt.
	 */
	private static final int MAX_HTTP_ATTEMPTS = 3;
	/**
	 * Base wait per attempt when Retry-After is missing or not a whole number of seconds.
	 */
	private static final long DEFAULT_RETRY_AFTER_SECONDS = 2L;

	/**
	 * Plain-text totals that doIt returns in hub mode instead of the HTML report.
	 */
	public String getHubSummary() {
		return "Importación finalizada: " + hubCreated + " creadas, " + hubSkipped + " omitidas y " + hubFailed
				+ " fallidas. Revisa las órdenes en Eureka antes de reintentar.";
	}

	/**
	 * Builds the report through AssistantSecurity.readAuthorized, which is given
	 * hubReportAuthorized as its callback.
	 */
	public String getHubReportHtml() {
		return AssistantSecurity.readAuthorized(getCtx(), this::hubReportAuthorized);
	}

	/**
	 * Re-checks the hub connection and compares the authorization stamp before any data is built,
	 * so a report requested after permissions change throws instead of showing results.
	 */
	private String hubReportAuthorized() {
		HubShopify.execution(getCtx(), hubConnectionId);
		if (hubAuthorizationStamp != null
				&& !hubAuthorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx()))) {
			throw new SecurityException("Los permisos cambiaron; no se puede mostrar el resultado.");
		}
		// Each listed order and its partner go through requireRecordRead before the HTML is built;
		// one exception stops the whole report.
		for (ImportedOrderRow row : hubImportedOrders) {
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"), row.orderId);
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner"), row.partnerId);
		}
		String html = buildHtmlSummary(hubCreated, hubSkipped, hubFailed, hubFailedDetails, p_AutoAddToPL,
				hubImportedOrders);
		// The lists stop at 500 entries while the counters keep counting, so for example 620
		// created orders with 500 rows adds the note that the detail is limited.
		if (hubCreated > hubImportedOrders.size() || hubFailed > hubFailedDetails.size())
			html += "<p>Detalle limitado a los primeros 500 registros por tabla. "
					+ "Los totales corresponden a toda la ejecución.</p>";
		return html;
	}

	public int getHubFailedCount() {
		return hubFailed;
	}

	/**
	 * Duplicates and empty edges both count as handled; failures are reported separately by
	 * getHubFailedCount.
	 */
	public int getHubHandledCount() {
		return hubCreated + hubSkipped;
	}

	/**
	 * A null listener is rejected so hubProgress is never null.
	 */
	public void setHubProgressListener(Consumer<HubTypes.ImportProgress> listener) {
		hubProgress = Objects.requireNonNull(listener);
	}

	/**
	 * Outside hub mode nothing is published, whatever listener is set.
	 */
	private void publishHubProgress(HubTypes.ImportPhase phase) {
		if (hubConnectionId > 0)
			hubProgress.accept(new HubTypes.ImportProgress(phase, hubCreated, hubSkipped, hubFailed));
	}

	/** Límite total para conexión HTTPS, envío y respuesta GraphQL. */
	private static final Duration SHOPIFY_HTTP_TIMEOUT = Duration.ofSeconds(60);

	/** Sends a request to the store (token and GraphQL), whose host is pinned to <tienda>.myshopify.com. */
	interface Sender {
		/**
		 * Any status code comes back as a response; only transport problems surface as exceptions.
		 */
		HttpResponse<String> send(HttpClient http, HttpRequest request) throws Exception;
	}

	/** Sender of the store requests of every run. */
	static Sender sender = (http, request) -> http.send(request, HttpResponse.BodyHandlers.ofString());

	/**
	 * From the host of the hub base URL in hub mode, or the normalized reference-list Name
	 * otherwise; both request URLs are built from it.
	 */
	private String shopDomain;
	/**
	 * Path segment of the GraphQL URL, from the hub profile or the SHOPIFY_API_VERSION system
	 * setting.
	 */
	private String apiVersion;

	/**
	 * The client credentials are loaded only outside hub mode; in hub mode they stay empty and
	 * this class requests no token.
	 */
	private String shopifyClientId = "";

	private String shopifyClientSecret = "";

	/**
	 * Access token temporal emitido por Shopify para la tienda. El token se cachea
	 * solo en memoria, mientras la ejecucion del proceso siga viva.
	 */
	private String accessToken = "";
	/**
	 * Epoch marks the token as expired, so together with the empty token the first
	 * getValidAccessToken call requests a new one.
	 */
	private Instant accessTokenExpiresAt = Instant.EPOCH;

	/**
	 * Required in both modes; prepare fails when it is 0 or less.
	 */
	private int p_Shipping_Product_ID = 0;
	/**
	 * May stay 0; then only an order with a non-zero discount fails.
	 */
	private int p_Discount_Product_ID = 0;

	/**
	 * Reference whose active list entries map payment gateway names to tender type values.
	 */
	private static final int AJ_TENDER_TYPE_REFERENCE_ID = 2000005;
	/**
	 * Null, so a gateway name with no match leaves AJ_TenderTypeRef unset on the order.
	 */
	private static final String AJ_TENDER_TYPE_DEFAULT_VALUE = null;
	/** Único estado financiero Shopify que permite completar el pedido. */
	private static final String SHOPIFY_FINANCIAL_STATUS_PAID = "PAID";
	/**
	 * Custom AD_User column that validateADUserTypeColumn checks for and createContactForBPartner
	 * fills with WEB.
	 */
	private static final String COL_USER_TYPE = "Type";
	private static final String USER_TYPE_WEB = "WEB";
	/**
	 * Formats instants in UTC with a trailing Z, the form the created_at search filters use.
	 */
	private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ISO_INSTANT;

	/**
	 * Custom AD_User column read by resolveWarehouseFromSalesRepOrParam.
	 */
	private static final String COL_USER_WAREHOUSE = "M_Warehouse_ID";

	/**
	 * Reads parameters, resolves the store configuration either from the hub connection or from
	 * the reference list and system settings, and validates what doIt needs before any network
	 * call.
	 */
	@Override
	protected void prepare() {
		// Leer parámetros del proceso desde AD_PInstance_Para
		ProcessInfoParameter[] para = getParameter();
		// Unknown parameter names are logged and ignored.
		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();
			if ("Date".equals(name)) {
				// Rango de fechas (Timestamp From/To)
				p_DateFrom = p.getParameterAsTimestamp();
				p_DateTo = p.getParameterToAsTimestamp();
			} else if ("C_DocTypeTarget_ID".equals(name)) {
				p_C_DocTypeTarget_ID = p.getParameterAsInt();
			} else if ("M_PriceList_ID".equals(name)) {
				p_M_PriceList_ID = p.getParameterAsInt();
			} else if ("M_Warehouse_ID".equals(name)) {
				p_M_Warehouse_ID = p.getParameterAsInt();
			} else if ("SalesRep_ID".equals(name)) {
				p_SalesRep_ID = p.getParameterAsInt();
			} else if ("C_Country_ID".equals(name)) {
				p_DefaultCountry_ID = p.getParameterAsInt();
			} else if ("C_Region_ID".equals(name)) {
				p_DefaultRegion_ID = p.getParameterAsInt();
			} else if ("C_City_ID".equals(name)) {
				p_DefaultCity_ID = p.getParameterAsInt();
			} else if ("AutoAddToPriceList".equals(name)) {
				Object v = p.getParameter();
				if (v != null) {
					// Accepts the string Y in any case or a Boolean true; any other non-null value
					// leaves the flag false.
					p_AutoAddToPL = "Y".equalsIgnoreCase(v.toString()) || Boolean.TRUE.equals(v);
				}
			} else if ("IsComplete".equals(name)) {
				p_AutoComplete = p.getParameterAsBoolean();
			} else if ("C_BP_Segment_ID".equals(name))
				p_C_BP_Segment_ID = p.getParameterAsInt();
			else if ("C_BP_SalesGroup_ID".equals(name))
				p_C_BP_SalesGroup_ID = p.getParameterAsInt();
			else if ("BP_SalesRep_ID".equals(name))
				p_BP_SalesRep_ID = p.getParameterAsInt();
			else if ("AJ_HubConnection_ID".equals(name))
				hubConnectionId = p.getParameterAsInt();
			else if ("AJ_ShopifyOrderGID".equals(name))
				hubOrderGid = p.getParameterAsString();
			else if ("ShopifyConfig".equals(name))
				p_ShopifyConfig = p.getParameterAsString();
			else
				log.warning("Parámetro " + name + " inválido.");
		}

		// A single-order run without a hub connection is refused before anything else is resolved.
		if (hubOrderGid != null && hubConnectionId <= 0)
			throw new SecurityException("La importación por aviso requiere una conexión administrada en el hub.");

		if (hubConnectionId > 0) {
			// In hub mode the profile values replace what the parameters set, so a parameter value
			// is lost even when the profile lacks that key.
			HubTypes.Connection c = HubShopify.execution(getCtx(), hubConnectionId);
			hubAuthorizationStamp = AssistantSecurity.authorizationStamp(getCtx());
			JSONObject s = HubShopify.profile(c.settings);
			// Only the host of the base URL is kept; it does not go through normalizeShopDomain.
			shopDomain = URI.create(c.baseUrl).getHost();
			apiVersion = s.optString("ApiVersion", "2026-07");
			p_C_DocTypeTarget_ID = s.optInt("C_DocTypeTarget_ID");
			p_M_PriceList_ID = s.optInt("M_PriceList_ID");
			p_M_Warehouse_ID = s.optInt("M_Warehouse_ID");
			p_SalesRep_ID = s.optInt("SalesRep_ID");
			p_DefaultCountry_ID = s.optInt("C_Country_ID");
			p_DefaultRegion_ID = s.optInt("C_Region_ID");
			p_DefaultCity_ID = s.optInt("C_City_ID");
			p_C_BP_Segment_ID = s.optInt("C_BP_Segment_ID");
			p_C_BP_SalesGroup_ID = s.optInt("C_BP_SalesGroup_ID");
			p_BP_SalesRep_ID = s.optInt("BP_SalesRep_ID");
			p_Shipping_Product_ID = s.optInt("ShippingProduct_ID");
			p_Discount_Product_ID = s.optInt("DiscountProduct_ID");
			// Accepts only the order gid form with a number of 1 to 20 digits and no leading zero;
			// doIt later searches by the digits after the last slash.
			if (hubOrderGid != null && !hubOrderGid.matches("gid://shopify/Order/[1-9][0-9]{0,19}"))
				throw new SecurityException("Identificador Shopify inválido.");
			// In hub mode HubShopify.shouldComplete decides completion, told whether this is a
			// single-order run; the IsComplete parameter no longer counts.
			p_AutoComplete = HubShopify.shouldComplete(s, hubOrderGid != null);
			p_AutoAddToPL = s.optBoolean("AutoAddToPriceList");
		} else {
			// The system setting can only switch auto-add on; an explicit Y from the parameter is
			// never overridden.
			if (!p_AutoAddToPL) {
				String sys = MSysConfig.getValue("SHOPIFY_AUTO_ADD_TO_PL", "N", getAD_Client_ID(), getAD_Org_ID());
				p_AutoAddToPL = "Y".equalsIgnoreCase(sys) || "true".equalsIgnoreCase(sys);
			}

			apiVersion = MSysConfig.getValue("SHOPIFY_API_VERSION", "2026-07", getAD_Client_ID(), getAD_Org_ID());

			if (Util.isEmpty(p_ShopifyConfig, true)) {
				throw new AdempiereException("Debe seleccionar una configuración Shopify");
			}

			// The configuration is an active entry of a reference with a fixed name: Name holds
			// the domain, Description the client id and Help the client secret.
			String sql = "SELECT rl.Name, rl.Description, rl.Help "
					+ "FROM AD_Ref_List rl INNER JOIN AD_Reference r ON r.AD_Reference_ID = rl.AD_Reference_ID "
					+ "WHERE r.Name = ? AND rl.Value = ? AND rl.IsActive='Y'";
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				pstmt = DB.prepareStatement(sql, get_TrxName());
				pstmt.setString(1, "AJ_Shopify_Config new");
				pstmt.setString(2, p_ShopifyConfig);
				rs = pstmt.executeQuery();

				// With no matching row shopDomain stays null, so the emptiness check below rejects
				// the configuration.
				if (rs.next()) {
					shopDomain = rs.getString(1);
					shopifyClientId = rs.getString(2);
					shopifyClientSecret = rs.getString(3);
				}
			} catch (Exception e) {
				// Any lookup failure is wrapped, keeping the original exception as cause.
				throw new AdempiereException("Error al obtener configuración Shopify", e);
			} finally {
				DB.close(rs, pstmt);
				rs = null;
				pstmt = null;
			}
			// Each of the three values is checked on its own so the message names the column to
			// fix.
			if (Util.isEmpty(shopDomain, true))
				throw new AdempiereException(
						"La configuración Shopify seleccionada no tiene dominio en " + "AD_Ref_List.Name");
			if (Util.isEmpty(shopifyClientId, true))
				throw new AdempiereException(
						"La configuración Shopify seleccionada no tiene Client ID en " + "AD_Ref_List.Description");
			if (Util.isEmpty(shopifyClientSecret, true))
				throw new AdempiereException(
						"La configuración Shopify seleccionada no tiene Client Secret en " + "AD_Ref_List.Help");
			// Normalization runs after the empty checks, so a blank domain reports the column
			// rather than the generic empty-domain error.
			shopDomain = normalizeShopDomain(shopDomain);
			p_Shipping_Product_ID = MSysConfig.getIntValue("SHOPIFY_SHIPPING_PRODUCT_ID", 0, getAD_Client_ID(),
					getAD_Org_ID());
			p_Discount_Product_ID = MSysConfig.getIntValue("SHOPIFY_DISCOUNT_PRODUCT_ID", 0, getAD_Client_ID(),
					getAD_Org_ID());
		}

		// Applies in both modes: every run needs a shipping product, even if no order has
		// shipping.
		if (p_Shipping_Product_ID <= 0) {
			throw new AdempiereException("No se ha Parametrizado ID de producto Flete (SHOPIFY_SHIPPING_PRODUCT_ID).");
		}

		// Validaciones básicas
		if (p_DateFrom == null || p_DateTo == null)
			throw new AdempiereException("Debe indicar DateFrom y DateTo");
		// Both IDs must be positive; in hub mode they come from the profile.
		if (p_C_DocTypeTarget_ID <= 0 || p_M_PriceList_ID <= 0)
			throw new AdempiereException("Debe indicar C_DocTypeTarget_ID y M_PriceList_ID");

		// The sales rep's partner receives every imported order, so a missing sales rep is refused
		// here instead of failing order by order.
		if (p_SalesRep_ID <= 0) {
			throw new AdempiereException(
					"Debe indicar SalesRep_ID. " + "Este vendedor debe tener Socio de Negocio asociado.");
		}

		// Both checks run before doIt, so a missing partner or AD_User.Type column stops the run
		// before anything is read from Shopify.
		validateSalesRepBPartner(get_TrxName());
		validateADUserTypeColumn(get_TrxName());

		// Outside hub mode the sales rep's own warehouse, if set, overrides the parameter; hub
		// mode keeps the profile value.
		if (hubConnectionId == 0)
			p_M_Warehouse_ID = resolveWarehouseFromSalesRepOrParam(get_TrxName());

	}

	/**
	 * Organization from the context, used for new orders and new contacts.
	 */
	private int getAD_Org_ID() {
		return Env.getAD_Org_ID(getCtx());
	}

	/**
	 * Pages through matching orders 50 at a time, imports each in its own transaction and counts
	 * created, skipped and failed orders; returns plain text in hub mode and an HTML report
	 * otherwise.
	 */
	@Override
	protected String doIt() throws Exception {
		long runStarted = System.nanoTime();
		long validationNanos = 0L;
		long readNanos = 0L;
		long documentNanos = 0L;
		int created = 0;
		int skipped = 0;
		int failed = 0;
		// In hub mode the lists are the fields, so the report getters can read them after the run;
		// otherwise they are fresh local lists.
		List<String> failedDetails = hubConnectionId > 0 ? hubFailedDetails : new ArrayList<String>();
		List<ImportedOrderRow> importedOrders = hubConnectionId > 0 ? hubImportedOrders : new ArrayList<ImportedOrderRow>();

		// Sets only the connect timeout; each request carries its own overall timeout.
		HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

		String url = "https://" + shopDomain + "/admin/api/" + apiVersion + "/graphql.json";
		// Hub mode asks for pageInfo on lineItems and shippingLines by editing the query text, so
		// importSingleOrder can refuse orders with more than 100 lines or shipping lines.
		String graphQLQuery = hubConnectionId > 0
				? buildGraphQLQuery()
				.replace("lineItems(first: 100){", "lineItems(first: 100){ pageInfo { hasNextPage }")
				.replace("shippingLines(first: 100){", "shippingLines(first: 100){ pageInfo { hasNextPage }")
				: buildGraphQLQuery();

		String cursor = null;
		boolean hasNext = true;

		String qDateFrom = ISO_Z.format(p_DateFrom.toInstant());
		// The upper bound is exclusive one day after DateTo, so the whole last day is included.
		String qDateTo = ISO_Z.format(p_DateTo.toInstant().plus(Duration.ofDays(1)));
		String search = hubOrderGid == null ? "created_at:>=" + qDateFrom + " created_at:<" + qDateTo
				: "id:" + hubOrderGid.substring(hubOrderGid.lastIndexOf('/') + 1);
		// One loop per page; hasNext and cursor are read from the page's pageInfo at the end of
		// the loop.
		while (hasNext) {
			publishHubProgress(HubTypes.ImportPhase.READING);
			// An interrupted thread stops a hub run between pages; orders already committed stay
			// in place.
			if (hubConnectionId > 0 && Thread.currentThread().isInterrupted())
				throw new AdempiereException("Importación interrumpida; puede haber documentos confirmados.");
			JsonObject variables = new JsonObject();
			variables.addProperty("first", 50);
			variables.addProperty("query", search);
			if (cursor != null)
				variables.addProperty("cursor", cursor);

			JsonObject body = new JsonObject();
			body.addProperty("query", graphQLQuery);
			body.add("variables", variables);

			// Read time includes the retries and token refreshes done inside
			// sendShopifyGraphQLRequest.
			long readStarted = System.nanoTime();
			HttpResponse<String> res;
			try {
				res = sendShopifyGraphQLRequest(http, url, body.toString());
			} finally {
				readNanos += System.nanoTime() - readStarted;
			}
			// Any status other than 200 ends the whole run; hub mode leaves the body out of the
			// message, otherwise the sanitized body is included.
			if (res.statusCode() != 200) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify respondió HTTP " + res.statusCode());
				throw new AdempiereException("Shopify GraphQL HTTP=" + res.statusCode() + " "
						+ sanitizeShopifyResponse(res.body()));
			}

			JsonObject json;
			try {
				// A body that is not a JSON object ends the run; hub mode replaces the parser
				// error with a fixed message.
				json = parseJson(res.body());
			} catch (RuntimeException e) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify devolvió una página de órdenes inválida.");
				throw e;
			}
			// A top-level errors field rejects the page even when data is also present.
			if (json.has("errors")) {
				if (hubConnectionId > 0)
					throw new AdempiereException("Shopify rechazó la consulta. Revisa los permisos de la aplicación y el rango de fechas.");
				throw new AdempiereException("GraphQL errors: " + json.get("errors").toString());
			}

			// Validación estructural de la respuesta GraphQL.
			JsonObject data = optObject(json, "data");
			// Missing data.orders aborts; a null edges array is treated as an empty page.
			if (data == null || !data.has("orders"))
				throw new AdempiereException("Respuesta inválida de Shopify: falta 'data.orders'");
			JsonObject orders = optObject(data, "orders");
			JsonArray edges = orders != null ? orders.getAsJsonArray("edges") : null;

			if (edges != null) {
				for (JsonElement edgeElem : edges) {
					JsonObject edge = (edgeElem != null && edgeElem.isJsonObject()) ? edgeElem.getAsJsonObject() : null;
					JsonObject node = optObject(edge, "node");
					// An edge without a node counts as skipped, except in a single-order run,
					// where it aborts because the one expected order is unusable.
					if (node == null) {
						if (hubOrderGid != null)
							throw new AdempiereException("Shopify devolvió una orden inválida para el aviso.");
						skipped++;
						hubSkipped = skipped;
						publishHubProgress(HubTypes.ImportPhase.IMPORTING);
						continue;
					}

					// Taken before any check so failure messages can name the order.
					String orderRef = getOrderRef(node);
					publishHubProgress(HubTypes.ImportPhase.IMPORTING);
					// The returned node id must equal the requested gid exactly; this throw is
					// outside the per-order try, so it ends the run at once.
					if (hubOrderGid != null && !hubOrderGid.equals(optString(node, "id")))
						throw new SecurityException("Shopify devolvió una orden distinta del aviso.");

					// Before each hub order the connection and authorization stamp are checked
					// again, so a change mid-run stops the import; the time goes to
					// validationNanos.
					if (hubConnectionId > 0) {
						long validationStarted = System.nanoTime();
						try {
							if (Thread.currentThread().isInterrupted())
								throw new AdempiereException("Importación interrumpida; puede haber documentos confirmados.");
							HubShopify.execution(getCtx(), hubConnectionId);
							if (!hubAuthorizationStamp.equals(AssistantSecurity.authorizationStamp(getCtx())))
								throw new SecurityException("Los permisos de la sesión cambiaron durante la importación.");
						} finally {
							validationNanos += System.nanoTime() - validationStarted;
						}
					}
					// Quick duplicate check in the run transaction: hub mode looks for the gid in
					// an order Description, otherwise for a DocumentNo equal to the order name. An
					// order without name or id skips it.
					if (!Util.isEmpty(orderRef, true)
							&& (hubConnectionId > 0 ? existsHubOrder(optString(node, "id"), get_TrxName())
									: existsOrderByExternalRef(orderRef, get_TrxName()))) {
						skipped++;
						hubSkipped = skipped;
						publishHubProgress(HubTypes.ImportPhase.IMPORTING);
						continue;
					}

					// Cada orden se importa en su propia transacción para que
					// un error individual pueda revertirse sin afectar a las
					// demás órdenes procesadas correctamente.
					Trx trxOrder = null;
					String trxNameOrder = null;
					long documentStarted = System.nanoTime();
					try {
						// A fresh named transaction per order; everything importSingleOrder saves
						// goes into it.
						trxNameOrder = Trx.createTrxName("ShopifyOrder");
						trxOrder = Trx.get(trxNameOrder, true);
						if (hubConnectionId > 0) {
							String gid = optString(node, "id");
							if (gid == null || !gid.matches("gid://shopify/Order/[0-9]+"))
								throw new AdempiereException("Identificador Shopify inválido.");
							// After HubShopify.lockOrder the duplicate check is repeated inside
							// the order transaction, so an order imported after the first check is
							// still skipped; the continue still runs the finally block.
							HubShopify.lockOrder(getCtx(), gid, trxNameOrder);
							if (existsHubOrder(gid, trxNameOrder)) {
								skipped++;
								hubSkipped = skipped;
								trxOrder.rollback();
								continue;
							}
						}
						// Any exception from here on, including a failed completion, lands in the
						// catch and rolls back only this order.
						ImportedOrderRow row = importSingleOrder(node, trxNameOrder);

						if (hubConnectionId > 0) {
							// Hub mode checks the boolean result of commit(true) and treats false
							// as a failure of this order.
							if (!trxOrder.commit(true))
								throw new AdempiereException("No se confirmó la transacción del documento.");
						} else {
							trxOrder.commit();
						}
						created++;
						hubCreated = created;
						// Hub mode keeps at most 500 rows; outside hub mode every row is kept and
						// the HTML shows the first 500.
						if (hubConnectionId == 0 || importedOrders.size() < 500)
							importedOrders.add(row);
					} catch (Exception e) {
						// In hub mode a SecurityException rolls back this order and is rethrown,
						// ending the run; any other error is counted and the loop goes on.
						if (hubConnectionId > 0 && e instanceof SecurityException) {
							if (trxOrder != null)
								trxOrder.rollback();
							throw e;
						}
						failed++;
						hubFailed = failed;
						// A failing rollback is only logged, so the failure is still counted and
						// described.
						if (trxOrder != null) {
							try {
								trxOrder.rollback();
							} catch (Exception rollbackEx) {
								log.warning(hubConnectionId > 0
										? "No se pudo revertir un documento de importación del hub."
										: "No se pudo hacer rollback de orden Shopify " + safeOrderRef(orderRef) + ": "
										+ rollbackEx.getMessage());
							}
						}
						// Hub mode records a fixed message with no order reference or error text,
						// up to 500 entries.
						if (hubConnectionId > 0) {
							if (failedDetails.size() < 500)
								failedDetails.add("Orden no importada. Revisa productos, precios y configuración.");
							log.warning("Importación Shopify del hub: documento no confirmado.");
							continue;
						}
						// Outside hub mode the detail pairs the order reference with the message
						// chosen by getRootErrorMessage.
						failedDetails.add(safeOrderRef(orderRef) + " | " + getRootErrorMessage(e));
						log.warning("Orden Shopify no importada " + safeOrderRef(orderRef) + ": "
								+ getRootErrorMessage(e));
					} finally {
						// Runs on every path, including skips and failures, closing any
						// transaction that was created and publishing progress.
						if (trxOrder != null)
							trxOrder.close();
						publishHubProgress(HubTypes.ImportPhase.IMPORTING);
						documentNanos += System.nanoTime() - documentStarted;
					}
				}
			}

			// Hub mode stops when Shopify reports another page but gives no cursor or repeats the
			// previous one, which would otherwise re-read the same page forever.
			String previousCursor = cursor;
			JsonObject pageInfo = optObject(orders, "pageInfo");
			// A missing or null hasNextPage ends paging.
			hasNext = pageInfo != null && pageInfo.has("hasNextPage") && !pageInfo.get("hasNextPage").isJsonNull()
					&& pageInfo.get("hasNextPage").getAsBoolean();
			cursor = hasNext && pageInfo.has("endCursor") && !pageInfo.get("endCursor").isJsonNull()
					? pageInfo.get("endCursor").getAsString() : null;
			if (hubConnectionId > 0 && hasNext
					&& (cursor == null || cursor.isBlank() || cursor.equals(previousCursor)))
				throw new AdempiereException("Shopify devolvió una paginación que no avanza. "
						+ "Revisa los documentos confirmados antes de reintentar.");
		}
		// Final sync of the field counters before the FINISHED event.
		hubCreated = created;
		hubSkipped = skipped;
		hubFailed = failed;
		publishHubProgress(HubTypes.ImportPhase.FINISHED);
		// Stage timings are logged only in hub mode, in whole milliseconds, so 2,500,000,000 ns of
		// reads logs read_stage_ms=2500.
		if (hubConnectionId > 0)
			log.info("Shopify hub timings: total_ms=" + ((System.nanoTime() - runStarted) / 1_000_000L)
					+ ", validation_ms=" + (validationNanos / 1_000_000L) + ", read_stage_ms=" + (readNanos / 1_000_000L)
					+ ", document_stage_ms=" + (documentNanos / 1_000_000L) + ", created=" + created
					+ ", skipped=" + skipped + ", failed=" + failed);
		return hubConnectionId > 0 ? getHubSummary()
				: buildHtmlSummary(created, skipped, failed, failedDetails, p_AutoAddToPL, importedOrders);
	}

	/**
	 * Builds one sales order inside trxName: checks SKUs and prices first, then resolves the
	 * contact, saves the header, adds lines and optionally completes; any throw leaves the
	 * rollback to doIt.
	 */
	private ImportedOrderRow importSingleOrder(JsonObject node, String trxName) {
		// En el hub se rechazan órdenes cuyas líneas o envíos no caben en una sola página.
		if (hubConnectionId > 0)
			for (String field : new String[] { "lineItems", "shippingLines" }) {
				JsonObject collection = optObject(node, field);
				JsonObject page = optObject(collection, "pageInfo");
				// A missing pageInfo also rejects the order, since completeness can't be shown;
				// hasNextPage true means more than 100 entries.
				if (page == null || !page.has("hasNextPage") || page.get("hasNextPage").getAsBoolean())
					throw new AdempiereException("La orden contiene una lista incompleta de líneas. "
							+ "Requiere ampliar la paginación antes de importarla.");
			}

		String orderId = optString(node, "id");
		String orderName = optString(node, "name");	// p.ej. "#1001"
		String createdAt = optString(node, "createdAt");	// ISO8601
		String financialStatus = optString(node, "displayFinancialStatus");
		String orderRef = !Util.isEmpty(orderName, true) ? orderName : orderId;
		if (Util.isEmpty(orderId, true) || Util.isEmpty(createdAt, true)) {
			throw new AdempiereException("Orden Shopify sin id o fecha de creación");
		}
		// createdAt must be an ISO-8601 instant; the order, promised and accounting dates and the
		// price list version all use it.
		Timestamp tsCreated = Timestamp.from(Instant.parse(createdAt));

		// All missing SKUs are gathered before anything is saved, so one error message lists them
		// together.
		Set<String> missingSkus = collectMissingSkus(node, trxName);
		if (!missingSkus.isEmpty()) {
			StringJoiner sj = new StringJoiner(", ");
			missingSkus.forEach(sj::add);
			throw new AdempiereException("No se encuentra el producto para el código/SKU: " + sj.toString());
		}

		// Picks the version in force at the order's creation time, not at import time.
		int plvId = getPriceListVersionId(p_M_PriceList_ID, tsCreated, trxName);
		if (plvId <= 0)
			throw new AdempiereException("No existe versión de lista de precios válida para la fecha: " + tsCreated);

		// Without auto-add, unpriced products are found up front; with auto-add, createOrderLines
		// creates the prices instead.
		if (!p_AutoAddToPL) {
			Set<String> missingPrices = collectProductsWithoutPrice(node, plvId, trxName);
			if (!missingPrices.isEmpty()) {
				StringJoiner sj = new StringJoiner(", ");
				missingPrices.forEach(sj::add);
				throw new AdempiereException("Productos que no están en lista de precio: " + sj.toString());
			}
		}

		JsonObject customer = optObject(node, "customer");
		String email = optString(customer, "email");
		String displayName = optString(customer, "displayName");
		String addressComment = buildShopifyAddressComment(node);
		String paymentId = extractPaymentId(node);
		String paymentMethodName = extractPaymentMethod(node);	// nombre bonito de Shopify, p.ej. "Webpay Plus"
		String tenderTypeRef = getTenderTypeRefValue(paymentMethodName, trxName);	// value de la lista según Name

		// Every order goes to the sales rep's partner; the customer email only selects or creates
		// a contact under it.
		BPartnerContactRef bpContact = getBPartnerAndContactBySalesRep(email, displayName, addressComment, trxName);
		MBPartner bp = bpContact.bp;

		MOrder order = new MOrder(getCtx(), 0, trxName);
		order.setAD_Org_ID(getAD_Org_ID());
		order.setIsSOTrx(true);

		order.setC_DocTypeTarget_ID(p_C_DocTypeTarget_ID);
		order.setM_Warehouse_ID(p_M_Warehouse_ID);
		order.setM_PriceList_ID(p_M_PriceList_ID);
		order.setSalesRep_ID(p_SalesRep_ID);

		order.setC_BPartner_ID(bp.getC_BPartner_ID());

		if (bpContact.adUserId > 0)
			order.setAD_User_ID(bpContact.adUserId);

		// The order needs a partner location, and the partner's first one found is used.
		int locId = getDefaultLocationId(bp);
		if (locId <= 0)
			throw new AdempiereException("BPartner sin ubicación: " + bp.getValue());
		order.setC_BPartner_Location_ID(locId);

		order.setDateOrdered(tsCreated);
		order.setDatePromised(tsCreated);
		order.setDateAcct(tsCreated);

		// Outside hub mode the Shopify name becomes DocumentNo, which the duplicate check in
		// existsOrderByExternalRef relies on. In hub mode it goes to POReference, cut to 20
		// characters, e.g. a 25-character name keeps its first 20.
		if (hubConnectionId == 0) {
			order.setDocumentNo(orderRef);
			order.setPOReference(".");
		} else {
			order.setPOReference(orderRef == null ? "" : orderRef.substring(0, Math.min(orderRef.length(), 20)));
		}
		// The full gid goes into Description, and existsHubOrder matches exactly this text, so
		// changing the format breaks hub duplicate detection.
		order.setDescription("Shopify: " + orderId);
		// Stores the first non-blank transaction payment id and the raw financial status, either
		// of which may be null.
		order.set_CustomColumn("AJC_ShopifyPayment", paymentId);
		order.set_CustomColumn("AJC_ShopifyFinancialStatus", financialStatus);
		// Left unset when the gateway name has no active match in the tender type list.
		if (!Util.isEmpty(tenderTypeRef, true)) {
			// Se guarda el VALUE de la lista AJ_Tender_Type
			order.set_CustomColumn("AJ_TenderTypeRef", tenderTypeRef);
		}

		// The header is saved before lines are created from it.
		order.saveEx();

		createOrderLines(order, node, plvId, trxName);

		// Completar SOLO si el estado del pago Shopify es PAID.
		// SHOPIFY PAID STATUS:
		// Solo las órdenes con estado financiero PAID se dejan en estado CO.
		String completionStatus = "No solicitado";
		String completionReason = "El parámetro IsComplete no está activo.";

		// Completion needs both the flag and PAID; a false processIt or any status other than CO
		// afterwards throws, so the whole order rolls back.
		if (p_AutoComplete) {
			if (isShopifyOrderPaid(financialStatus)) {
				order.setDocAction("CO");
				boolean ok = order.processIt("CO");
				boolean isCompleted = ok && "CO".equals(order.getDocStatus());
				if (!isCompleted) {
					String msg = order.getProcessMsg();
					throw new AdempiereException("Falló completar: " + (msg != null ? msg : "sin detalle"));
				}
				order.saveEx();
				completionStatus = "Completada";
				completionReason = "Shopify informa estado financiero pagado.";
			} else {
				// Unpaid orders stay as drafts and the reason quotes the status, for example
				// PENDING, or "sin estado" when none came back.
				completionStatus = "Borrador";
				completionReason = "No se completó porque Shopify informa estado financiero '"
						+ (!Util.isEmpty(financialStatus, true) ? financialStatus : "sin estado")
						+ "'. Solo se completa con estado 'PAID'.";
				order.saveEx();
			}
		}

		// The record ID fallback only affects the report row.
		String docNo = order.getDocumentNo();
		if (Util.isEmpty(docNo, true)) {
			// fallback por si no hay DocumentNo (usamos PK)
			docNo = "ID:" + order.getC_Order_ID();
		}

		String bpName = bp.getName();
		return new ImportedOrderRow(order.getC_Order_ID(), bp.getC_BPartner_ID(), docNo, orderRef, tsCreated, bpName,
				financialStatus, order.getDocStatus(), completionStatus, completionReason);
	}

	private void createOrderLines(MOrder order, JsonObject node, int plvId, String trxName) {
		// Lines
		JsonObject lineItems = optObject(node, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;

		int lineNo = 10;
		if (liEdges != null) {
			for (JsonElement liEdgeElem : liEdges) {
				JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject()
						: null;
				JsonObject liNode = optObject(liEdge, "node");
				if (liNode == null)
					continue;

				Integer qty = null;
				if (liNode.has("quantity") && !liNode.get("quantity").isJsonNull()) {
					qty = liNode.get("quantity").getAsInt();
				}
				// Lines with no or non-positive quantity are left out here, while
				// collectMissingSkus still checks their SKU.
				if (qty == null || qty <= 0)
					continue;

				// The line's own sku wins; the variant sku is used only when the line sku is
				// absent or JSON null, not when it is blank.
				String sku = optString(liNode, "sku");
				if (sku == null) {
					JsonObject variant = optObject(liNode, "variant");
					sku = optString(variant, "sku");
				}

				// precio unitario original
				JsonObject priceSet = optObject(liNode, "originalUnitPriceSet");
				JsonObject shopMoney = optObject(priceSet, "shopMoney");
				// Unit price is the shop-currency amount; a missing or unparsable amount becomes
				// zero.
				BigDecimal price = optDecimal(shopMoney, "amount");
				if (price == null)
					price = BigDecimal.ZERO;

				// Resolución producto
				MProduct product = getProductBySKU(sku, trxName);
				if (product == null) {
					throw new AdempiereException("Producto no encontrado para SKU: "
							+ (!Util.isEmpty(sku, true) ? sku : "(SKU vacío)"));
				}

				// Asegurar producto en PLV (según parámetro AutoAddToPriceList)
				if (!ensureProductInPriceList(plvId, product, price, trxName)) {
					throw new AdempiereException("Producto sin precio en lista y AutoAddToPriceList=N: "
							+ (!Util.isEmpty(sku, true) ? sku : ("ID:" + product.getM_Product_ID())) + " en PLV "
							+ plvId);
				}

				// All four price fields are set to the Shopify unit price.
				MOrderLine ol = new MOrderLine(order);
				ol.setM_Product_ID(product.getM_Product_ID(), true);
				ol.setQty(new BigDecimal(qty));
				ol.setPrice(price);
				ol.setPriceEntered(price);
				ol.setPriceList(price);
				ol.setPriceLimit(price);
				ol.setLine(lineNo);
				ol.saveEx();

				lineNo += 10;
			}
		}
		// Línea de Shipping (si corresponde)
		ShippingInfo ship = extractShippingInfo(node);
		if (ship.amount != null && ship.amount.signum() != 0) {

			// Loaded by ID; an ID of 0 or less after loading is treated as not found.
			MProduct shipProd = new MProduct(getCtx(), p_Shipping_Product_ID, trxName);
			if (shipProd.getM_Product_ID() <= 0) {
				throw new AdempiereException("Producto de envío inexistente: ID=" + p_Shipping_Product_ID);
			}

			if (!ensureProductInPriceList(plvId, shipProd, ship.amount, trxName)) {
				throw new AdempiereException(
						"Producto de envío sin precio y AutoAddToPriceList=N en PLV " + plvId);
			}

			MOrderLine olShip = new MOrderLine(order);
			olShip.setM_Product_ID(p_Shipping_Product_ID, true);
			olShip.setQty(BigDecimal.ONE);
			olShip.setPrice(ship.amount);
			olShip.setPriceEntered(ship.amount);
			olShip.setPriceList(ship.amount);
			olShip.setPriceLimit(ship.amount);
			olShip.setLine(lineNo);

			String shipDesc = "Shipping (Shopify)";
			if (!Util.isEmpty(ship.title, true))
				shipDesc += " - " + ship.title;
			olShip.setDescription(shipDesc);

			olShip.saveEx();
			lineNo += 10;
		}

		// Línea de descuento
		DiscountInfo discount = extractDiscountInfo(node);
		// The amount is already negative, so this quantity-one line lowers the order total.
		if (discount.amount != null && discount.amount.signum() != 0) {
			if (p_Discount_Product_ID <= 0)
				throw new AdempiereException(
						"No se ha Parametrizado ID de producto Descuento (SHOPIFY_DISCOUNT_PRODUCT_ID).");

			// Unlike the shipping product, the discount product is loaded by query, with client
			// filter and, in hub mode, the access filter.
			MProduct discountProduct = new Query(getCtx(), "M_Product", "M_Product_ID=?", trxName).setClient_ID()
					.setApplyAccessFilter(hubConnectionId > 0)
					.setParameters(p_Discount_Product_ID).first();
			if (discountProduct == null || discountProduct.getM_Product_ID() <= 0)
				throw new AdempiereException(
						"Producto de Descuento inexistente: ID=" + p_Discount_Product_ID);

			if (!ensureProductInPriceList(plvId, discountProduct, discount.amount, trxName))
				throw new AdempiereException("Producto " + discountProduct.getName()
						+ " sin precio y AutoAddToPriceList=N en PLV " + plvId);

			MOrderLine olDisc = new MOrderLine(order);
			olDisc.setM_Product_ID(p_Discount_Product_ID, true);
			olDisc.setQty(BigDecimal.ONE);
			olDisc.setPrice(discount.amount);
			olDisc.setPriceEntered(discount.amount);
			olDisc.setPriceList(discount.amount);
			olDisc.setPriceLimit(discount.amount);
			olDisc.setLine(lineNo);

			String discountDesc = "Descuento";
			if (!Util.isEmpty(discount.discountCode, true))
				discountDesc += " - " + discount.discountCode;
			olDisc.setDescription(discountDesc);

			olDisc.saveEx();
		}
	}

	private String normalizeShopDomain(String rawDomain) {
		if (Util.isEmpty(rawDomain, true)) {
			throw new AdempiereException("Dominio Shopify vacío");
		}

		String domain = rawDomain.trim().toLowerCase(Locale.ROOT);
		if (domain.startsWith("https://")) {
			domain = domain.substring("https://".length());
		} else if (domain.startsWith("http://")) {
			domain = domain.substring("http://".length());
		}

		int slash = domain.indexOf('/');
		if (slash >= 0) {
			domain = domain.substring(0, slash);
		}
		// Los FQDN válidos pueden terminar con un punto raíz. El patrón exige que el
		// nombre de tienda comience con carácter alfanumérico, lo que también elimina
		// la entrada vacía resultante de varios puntos finales.
		while (domain.endsWith(".")) {
			domain = domain.substring(0, domain.length() - 1);
		}
		// The token request is built from this host, so pinning it to myshopify.com decides where
		// the client secret is sent.
		if (!domain.matches("^[a-z0-9][a-z0-9-]*\\.myshopify\\.com$")) {
			throw new AdempiereException("Dominio Shopify inválido. Debe usar el dominio permanente "
					+ "<tienda>.myshopify.com, sin protocolo ni rutas.");
		}
		return domain;
	}

	/**
	 * Devuelve un token de acceso aun valido. Se consulta a Shopify prematuramente,
	 * evitando enviar HTTP 401 por un token que vence durante la importacion.
	 */
	private synchronized String getValidAccessToken(HttpClient http) throws Exception {
		// A token with 200 seconds left fails the 300-second margin and is replaced; one with 400
		// seconds left is reused.
		boolean tokenIsUsable = !Util.isEmpty(accessToken, true)
				&& accessTokenExpiresAt != null
				&& Instant.now().plusSeconds(TOKEN_EXPIRY_SAFETY_SECONDS).isBefore(accessTokenExpiresAt);
		if (tokenIsUsable) {
			return accessToken;
		}
		return requestAccessToken(http);
	}

	/**
	 * Forces the next getValidAccessToken call to request a new token.
	 */
	private synchronized void invalidateAccessToken() {
		accessToken = "";
		accessTokenExpiresAt = Instant.EPOCH;
	}

	/**
	 * Intercambia credenciales de cliente por un token temporal emitido por
	 * Shopify. Este metodo no crea una app permanente ni instala nada en la tienda:
	 * simplemente valida que la app ya instalada pueda emitir tokens para esa
	 * tienda mediante el flujo client_credentials.
	 */
	private String requestAccessToken(HttpClient http) throws Exception {
		// Client id and secret travel form-encoded in the POST body.
		String tokenUrl = "https://" + shopDomain + "/admin/oauth/access_token";
		String formBody = "grant_type=client_credentials"
				+ "&client_id=" + urlEncode(shopifyClientId)
				+ "&client_secret=" + urlEncode(shopifyClientSecret);

		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(tokenUrl))
				.timeout(SHOPIFY_HTTP_TIMEOUT)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(formBody, StandardCharsets.UTF_8))
				.build();

		HttpResponse<String> response = null;
		// Stops on any 2xx; a non-retryable status or the last attempt throws with a message built
		// from the sanitized body.
		for (int attempt = 1; attempt <= MAX_HTTP_ATTEMPTS; attempt++) {
			response = sender.send(http, request);
			if (response.statusCode() >= 200 && response.statusCode() < 300) {
				break;
			}
			if (!isRetryableHttpStatus(response.statusCode()) || attempt == MAX_HTTP_ATTEMPTS) {
				throw buildTokenRequestException(response);
			}
			sleepBeforeRetry(response, attempt);
		}

		if (response == null || response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new AdempiereException("Shopify no respondió correctamente al solicitar el token de acceso");
		}

		JsonObject json;
		try {
			json = parseJson(response.body());
		} catch (Exception e) {
			throw new AdempiereException("Respuesta inválida de Shopify al solicitar token: "
					+ sanitizeShopifyResponse(response.body()), e);
		}

		String newAccessToken = optString(json, "access_token");
		String grantedScopes = optString(json, "scope");
		// A missing, zero, negative or non-numeric expires_in falls back to the default lifetime.
		long expiresIn = getPositiveLong(json, "expires_in", DEFAULT_TOKEN_EXPIRES_IN_SECONDS);
		if (Util.isEmpty(newAccessToken, true)) {
			throw new AdempiereException("Shopify no devolvió access_token. "
					+ "Respuesta: " + sanitizeShopifyResponse(response.body()));
		}
		// Scopes are checked before the token is cached, so a token lacking permissions is never
		// stored.
		validateGrantedScopes(grantedScopes);

		accessToken = newAccessToken;
		// Expiry is counted from when the response is handled, not from when it was sent.
		accessTokenExpiresAt = Instant.now().plusSeconds(expiresIn);
		return accessToken;
	}

	/**
	 * Hub mode hands the body to HubShopify.readOrders and returns its response as is; otherwise
	 * it sends with the cached token and retries.
	 */
	protected HttpResponse<String> sendShopifyGraphQLRequest(HttpClient http, String url, String requestBody)
			throws Exception {
		if (hubConnectionId > 0)
			return HubShopify.readOrders(getCtx(), hubConnectionId, requestBody, hubSession);
		boolean refreshedAfterUnauthorized = false;
		for (int attempt = 1; attempt <= MAX_HTTP_ATTEMPTS; attempt++) {
			String token = getValidAccessToken(http);
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(url))
					.timeout(SHOPIFY_HTTP_TIMEOUT)
					.header("Content-Type", "application/json")
					.header("Accept", "application/json")
					.header("X-Shopify-Access-Token", token)
					.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = sender.send(http, request);
			// The first 401 drops the cached token and repeats the attempt without counting it; a
			// second 401 is returned like any other non-retryable status.
			if (response.statusCode() == 401 && !refreshedAfterUnauthorized) {
				invalidateAccessToken();
				refreshedAfterUnauthorized = true;
				attempt--;
				continue;
			}
			// A retryable status on the last attempt is returned as it is, and doIt then rejects
			// the non-200 code.
			if (!isRetryableHttpStatus(response.statusCode()) || attempt >= MAX_HTTP_ATTEMPTS) {
				return response;
			}
			sleepBeforeRetry(response, attempt);
		}
		throw new AdempiereException("No fue posible completar la solicitud GraphQL a Shopify");
	}

	/**
	 * Rate limiting and these server and gateway errors are retried; every other status, including
	 * other 4xx codes, is not.
	 */
	private boolean isRetryableHttpStatus(int statusCode) {
		return statusCode == 429
				|| statusCode == 500
				|| statusCode == 502
				|| statusCode == 503
				|| statusCode == 504;
	}

	/**
	 * Without Retry-After the wait grows with the attempt, 2 s then 4 s; a numeric Retry-After
	 * replaces it, at least 1 s, and every wait is capped at 30 s, so Retry-After 45 waits 30 s.
	 */
	private void sleepBeforeRetry(HttpResponse<?> response, int attempt) throws InterruptedException {
		long retryAfterSeconds = DEFAULT_RETRY_AFTER_SECONDS * Math.max(1, attempt);
		String retryAfter = response.headers().firstValue("Retry-After").orElse(null);
		if (!Util.isEmpty(retryAfter, true)) {
			try {
				retryAfterSeconds = Math.max(1L, Long.parseLong(retryAfter.trim()));
			} catch (NumberFormatException ignored) {
				// Conserva la espera progresiva cuando Shopify entrega una fecha HTTP.
			}
		}
		long waitMillis = Math.min(30_000L, retryAfterSeconds * 1_000L);
		Thread.sleep(waitMillis);
	}

	/**
	 * Looks for known error codes in the sanitized body to pick a specific message; the body is
	 * appended in every case.
	 */
	private AdempiereException buildTokenRequestException(HttpResponse<String> response) {
		String body = sanitizeShopifyResponse(response != null ? response.body() : null);
		int status = response != null ? response.statusCode() : 0;
		if (body.contains("shop_not_permitted")) {
			return new AdempiereException("Shopify rechazó client_credentials para la tienda. La app debe estar "
					+ "instalada y la app y la tienda deben pertenecer a la misma organización de Shopify. "
					+ "HTTP=" + status + " " + body);
		}
		if (body.contains("invalid_client")) {
			return new AdempiereException("Shopify rechazó el Client ID o Client Secret. "
					+ "Revise AD_Ref_List.Description y AD_Ref_List.Help para la configuración seleccionada. "
					+ "HTTP=" + status + " " + body);
		}
		return new AdempiereException("Error al solicitar token temporal a Shopify. HTTP=" + status + " " + body);
	}

	/**
	 * Scopes are split on commas, trimmed and lowercased, so " READ_ORDERS,read_customers " gives
	 * read_orders and read_customers.
	 */
	private void validateGrantedScopes(String grantedScopes) {
		if (Util.isEmpty(grantedScopes, true)) {
			throw new AdempiereException("Shopify no informó los permisos concedidos al token");
		}

		Set<String> scopes = new HashSet<>();
		for (String scope : grantedScopes.split(",")) {
			if (!Util.isEmpty(scope, true)) {
				scopes.add(scope.trim().toLowerCase(Locale.ROOT));
			}
		}

		List<String> missingScopes = new ArrayList<>();
		String[] requiredScopes = { "read_orders", "read_customers", "read_products" };
		for (String requiredScope : requiredScopes) {
			if (!scopes.contains(requiredScope)) {
				missingScopes.add(requiredScope);
			}
		}
		if (!missingScopes.isEmpty()) {
			throw new AdempiereException("El token Shopify no incluye los permisos requeridos: "
					+ String.join(",", missingScopes)
					+ ". Permisos concedidos: " + String.join(",", scopes));
		}

		// Only DateFrom is compared: a range starting 61 days ago fails without read_all_orders,
		// one starting 59 days ago passes.
		Instant sixtyDaysAgo = Instant.now().minus(Duration.ofDays(60));
		if (p_DateFrom != null && p_DateFrom.toInstant().isBefore(sixtyDaysAgo)
				&& !scopes.contains("read_all_orders")) {
			throw new AdempiereException("El rango solicitado incluye órdenes de más de 60 días, pero el token no "
					+ "incluye read_all_orders. Permisos concedidos: " + String.join(",", scopes));
		}
	}

	/**
	 * Returns the default for absent, null, non-positive or unreadable values.
	 */
	private long getPositiveLong(JsonObject obj, String prop, long defaultValue) {
		if (obj == null || !obj.has(prop) || obj.get(prop).isJsonNull()) {
			return defaultValue;
		}
		try {
			long value = obj.get(prop).getAsLong();
			return value > 0 ? value : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Null becomes an empty value before UTF-8 form encoding.
	 */
	private String urlEncode(String value) {
		return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8);
	}

	/**
	 * Masks the configured secret and the current token wherever they appear, plus any
	 * access_token JSON value, then cuts the text to 2000 characters followed by an ellipsis.
	 */
	private String sanitizeShopifyResponse(String body) {
		if (body == null) {
			return "(sin cuerpo)";
		}
		String sanitized = body;
		if (!Util.isEmpty(shopifyClientSecret, true)) {
			sanitized = sanitized.replace(shopifyClientSecret, "***");
		}
		if (!Util.isEmpty(accessToken, true)) {
			sanitized = sanitized.replace(accessToken, "***");
		}
		sanitized = sanitized.replaceAll("(?i)(\\\"access_token\\\"\\s*:\\s*\\\")[^\\\"]+(\\\")", "$1***$2");
		final int MAX = 2000;
		if (sanitized.length() > MAX) {
			sanitized = sanitized.substring(0, MAX) + "...";
		}
		return sanitized;
	}

	/**
	 * Each page returns up to $first orders by ascending creation time, each with up to 100 line
	 * items and 100 shipping lines; doIt edits this text in hub mode, so those two fragments must
	 * stay exactly as written.
	 */
	private String buildGraphQLQuery() {
		return "query ListOrders($first:Int!,$cursor:String,$query:String){" +
				"  orders(first: $first, after: $cursor, query: $query, sortKey: CREATED_AT, reverse: false){" +
				"    edges{" +
				"      cursor" +
				"      node{" +
				"        id name createdAt displayFinancialStatus " +
				"        paymentGatewayNames " +	// <— lista de nombres bonitos de pasarela(s)
				"        customer{ displayName email } " +
				"        shippingAddress{ name company address1 address2 city province zip country phone } " +
				"        billingAddress{ name company address1 address2 city province zip country phone } " +
				"        shippingLines(first: 100){" +
				"          edges{" +
				"            node{" +
				"              title " +
				"              originalPriceSet{ shopMoney{ amount currencyCode } } " +
				"              discountedPriceSet{ shopMoney{ amount currencyCode } } " +
				"            }" +
				"          }" +
				"        }" +
				"        lineItems(first: 100){" +
				"          edges{" +
				"            node{" +
				"              quantity " +
				"              originalUnitPriceSet{ shopMoney{ amount currencyCode } } " +
				"              sku variant{ sku } " +
				"            }" +
				"          }" +
				"        }" +
				"        discountCode " +
				"        totalDiscountsSet{shopMoney{amount currencyCode}}" + "        transactions{paymentId}"
				+ "      }" + "    }" + "    pageInfo{ hasNextPage endCursor }" + "  }" + "}";
	}

	/**
	 * Null for a null node; otherwise the name when non-blank, else the gid.
	 */
	private String getOrderRef(JsonObject node) {
		if (node == null)
			return null;
		String orderName = optString(node, "name");
		String orderId = optString(node, "id");
		return !Util.isEmpty(orderName, true) ? orderName : orderId;
	}

	private String safeOrderRef(String orderRef) {
		return !Util.isEmpty(orderRef, true) ? orderRef : "(sin nombre)";
	}

	/**
	 * Matches this client's sales orders whose Description is "Shopify: " plus the gid, as
	 * importSingleOrder writes it; each match goes through requireRecordRead before it counts, and
	 * a malformed id returns false.
	 */
	private boolean existsHubOrder(String id, String tx) {
		if (id == null || !id.matches("gid://shopify/Order/[0-9]+"))
			return false;
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT C_Order_ID FROM adempiere.C_Order WHERE AD_Client_ID=? AND IsSOTrx='Y' AND Description=? ORDER BY C_Order_ID",
				tx)) {
			statement.setInt(1, getAD_Client_ID());
			statement.setString(2, "Shopify: " + id);
			boolean found = false;
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_Order"),
							rows.getInt(1), tx);
					found = true;
				}
			}
			return found;
		} catch (SQLException e) {
			throw new AdempiereException("No se pudo validar el duplicado de Shopify.", e);
		}
	}

	/**
	 * A blank name never counts as a duplicate.
	 */
	private boolean existsOrderByExternalRef(String shopifyOrderName, String trxName) {
		if (Util.isEmpty(shopifyOrderName, true))
			return false;
		// The match is an exact match on DocumentNo among active sales orders, so only a
		// DocumentNo equal to the Shopify name counts as already imported. This pairs with
		// importSingleOrder, which uses the Shopify name as DocumentNo outside hub mode.
		String where = "IsSOTrx='Y' AND DocumentNo=?";
		return new Query(getCtx(), MOrder.Table_Name, where, trxName).setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0).setOnlyActiveRecords(true)
				.setParameters(shopifyOrderName).match();
	}

	/**
	 * Pairs the partner with the contact AD_User_ID, which is 0 when the order has no email.
	 */
	private static final class BPartnerContactRef {
		final MBPartner bp;
		final int adUserId;

		BPartnerContactRef(MBPartner bp, int adUserId) {
			this.bp = bp;
			this.adUserId = adUserId;
		}
	}

	/**
	 * Todas las órdenes se asignan al socio de negocio del vendedor; el email del
	 * cliente identifica un contacto de ese socio o crea uno nuevo.
	 */
	private BPartnerContactRef getBPartnerAndContactBySalesRep(String email, String displayName, String addressComment, String trxName) {
		MBPartner bp = getSalesRepBPartner(trxName);
		String key = normalizeEmail(email);

		int contactId = 0;
		// A blank email means no contact lookup or creation, and the order gets no AD_User_ID.
		if (!Util.isEmpty(key, true)) {
			contactId = getContactIdByEmail(bp.getC_BPartner_ID(), key, trxName);
			if (contactId <= 0) {
				contactId = createContactForBPartner(bp, key, displayName, addressComment, trxName);
			}
		}
		return new BPartnerContactRef(bp, contactId);
	}

	/**
	 * Called from prepare only for the exceptions getSalesRepBPartner throws.
	 */
	private void validateSalesRepBPartner(String trxName) {
		getSalesRepBPartner(trxName);
	}

	/**
	 * Checks the application dictionary for an active Type column on AD_User.
	 */
	private void validateADUserTypeColumn(String trxName) {
		String sql = "SELECT COUNT(1) FROM AD_Column c "
				+ "INNER JOIN AD_Table t ON t.AD_Table_ID = c.AD_Table_ID "
				+ "WHERE t.TableName=? AND c.ColumnName=? AND c.IsActive='Y'";
		int count = DB.getSQLValueEx(trxName, sql, MUser.Table_Name, COL_USER_TYPE);
		if (count <= 0) {
			throw new AdempiereException(
					"No existe la columna AD_User.Type. No se puede crear contacto con tipo WEB.");
		}
	}

	/** Helper: ¿La orden Shopify está pagada según su estado financiero?
	 * SHOPIFY PAID STATUS:
	 * Solo "PAID" permite completar la orden.
	 */
	private boolean isShopifyOrderPaid(String financialStatus) {
		// Trimmed and case-insensitive, so " paid " counts as paid and PARTIALLY_PAID does not.
		return !Util.isEmpty(financialStatus, true)
				&& SHOPIFY_FINANCIAL_STATUS_PAID.equalsIgnoreCase(financialStatus.trim());
	}

	/**
	 * Resolves the partner linked to the sales rep user; in hub mode the user and then the partner
	 * go through requireRecordRead first.
	 */
	private MBPartner getSalesRepBPartner(String trxName) {
		if (hubConnectionId > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("AD_User"), p_SalesRep_ID, trxName);
		MUser salesRep = new MUser(getCtx(), p_SalesRep_ID, trxName);
		if (salesRep.getAD_User_ID() <= 0) {
			throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
		}

		int cBPartnerId = salesRep.getC_BPartner_ID();
		if (cBPartnerId <= 0) {
			throw new AdempiereException(
					"El vendedor AD_User_ID=" + p_SalesRep_ID + " no tiene Socio de Negocio asociado");
		}

		if (hubConnectionId > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner"), cBPartnerId, trxName);
		MBPartner bp = new MBPartner(getCtx(), cBPartnerId, trxName);
		if (bp.getC_BPartner_ID() <= 0) {
			throw new AdempiereException("No existe Socio de Negocio asociado al vendedor AD_User_ID=" + p_SalesRep_ID
					+ ", C_BPartner_ID=" + cBPartnerId);
		}
		return bp;
	}

	/**
	 * Blank becomes null so callers skip contact handling.
	 */
	private String normalizeEmail(String email) {
		if (Util.isEmpty(email, true)) {
			return null;
		}
		return email.trim().toLowerCase();
	}

	private int getContactIdByEmail(int cBPartnerId, String email, String trxName) {
		if (cBPartnerId <= 0 || Util.isEmpty(email, true)) {
			return 0;
		}

		// Lowercases the stored EMail in SQL to compare with the lowercased key; the first active
		// match is used.
		MUser user = new Query(getCtx(), MUser.Table_Name,
				"C_BPartner_ID=? AND LOWER(EMail)=?", trxName)
				.setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0)
				.setOnlyActiveRecords(true)
				.setParameters(cBPartnerId, email.trim().toLowerCase())
				.first();

		return (user != null) ? user.getAD_User_ID() : 0;
	}

	/**
	 * The contact takes the display name in title case, or the email when that is blank, plus the
	 * address comment.
	 */
	private int createContactForBPartner(MBPartner bp, String email, String displayName, String addressComment,
			String trxName) {
		if (bp == null || bp.getC_BPartner_ID() <= 0) {
			throw new AdempiereException("No se puede crear contacto Shopify: Socio de Negocio inválido");
		}
		if (Util.isEmpty(email, true)) {
			return 0;
		}

		String contactName = toTitleCase(displayName);
		if (Util.isEmpty(contactName, true)) {
			contactName = email.trim().toLowerCase();
		}

		MUser user = new MUser(getCtx(), 0, trxName);
		user.setAD_Org_ID(getAD_Org_ID());
		user.setC_BPartner_ID(bp.getC_BPartner_ID());
		user.setName(contactName);
		user.setEMail(email.trim().toLowerCase());
		if (!Util.isEmpty(addressComment, true)) {
			user.setComments(addressComment);
		}

		// Tipo fijo de contacto web
		user.set_CustomColumn(COL_USER_TYPE, USER_TYPE_WEB);

		user.saveEx();
		return user.getAD_User_ID();
	}

	/**
	 * Hub mode takes the lowest-ID active location visible through the access SQL; otherwise the
	 * first location getLocations returns.
	 */
	private int getDefaultLocationId(MBPartner bp) {
		if (hubConnectionId > 0) {
			String sql = HubPolicy.require(getCtx(), false).addAccessSQL(
					"SELECT C_BPartner_Location_ID FROM C_BPartner_Location WHERE AD_Client_ID=? "
							+ "AND C_BPartner_ID=? AND IsActive='Y'",
					"C_BPartner_Location", true, false) + " ORDER BY C_BPartner_Location_ID";
			int id = DB.getSQLValueEx(bp.get_TrxName(), sql, getAD_Client_ID(), bp.getC_BPartner_ID());
			if (id > 0)
				AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner_Location"), id,
						bp.get_TrxName());
			return id > 0 ? id : 0;
		}
		MBPartnerLocation[] locs = bp.getLocations(false);
		int id = locs != null && locs.length > 0 ? locs[0].getC_BPartner_Location_ID() : 0;
		if (hubConnectionId > 0 && id > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("C_BPartner_Location"), id);
		return id;
	}

	/**
	 * PLV vigente a la fecha de la compra
	 */
	private int getPriceListVersionId(int priceListId, Timestamp when, String trxName) {
		// Versions valid from day 1 and day 20 with an order on day 10 give the day 1 version; no
		// version at or before the date yields 0 or less.
		final String sql = "SELECT plv.M_PriceList_Version_ID " + "FROM M_PriceList_Version plv "
				+ "WHERE plv.M_PriceList_ID=? " + "AND plv.ValidFrom <= ? "
				+ "ORDER BY plv.ValidFrom DESC";
		int id = DB.getSQLValue(trxName, sql, priceListId, when);
		if (hubConnectionId > 0 && id > 0)
			AssistantSecurity.requireRecordRead(getCtx(), HubPolicy.table("M_PriceList_Version"), id, trxName);
		return id;
	}

	/**
	 * Only active product prices count.
	 */
	private boolean hasProductPrice(int plvId, int productId, String trxName) {
		String where = "M_PriceList_Version_ID=? AND M_Product_ID=?";
		return new Query(getCtx(), MProductPrice.Table_Name, where, trxName)
				.setOnlyActiveRecords(true)
				.setApplyAccessFilter(hubConnectionId > 0)
				.setParameters(plvId, productId)
				.match();
	}

	/**
	 * A new price sets list, standard and limit to the same amount.
	 */
	private void createProductPrice(int plvId, int productId, BigDecimal price, String trxName) {
		if (price == null)
			price = BigDecimal.ZERO;
		MProductPrice pp = new MProductPrice(getCtx(), 0, trxName);
		pp.setM_PriceList_Version_ID(plvId);
		pp.setM_Product_ID(productId);
		pp.setPriceList(price);
		pp.setPriceStd(price);
		pp.setPriceLimit(price);
		pp.saveEx();
	}

	/**
	 * Aseguramos que el producto esté en la lista de precio de la orden de venta en
	 * Eureka (Lista de Precio Shopify)
	 */
	private boolean ensureProductInPriceList(int plvId, MProduct product, BigDecimal price, String trxName) {
		// True when a price exists or was just created; false only when it is missing and auto-add
		// is off.
		if (hasProductPrice(plvId, product.getM_Product_ID(), trxName))
			return true;
		if (p_AutoAddToPL) {
			createProductPrice(plvId, product.getM_Product_ID(), price, trxName);
			return true;
		}
		return false;
	}

	/**
	 * Validación previa: Retorna conjunto de SKUs faltantes en el catálogo.
	 */
	private Set<String> collectMissingSkus(JsonObject orderNode, String trxName) {
		// Keys are trimmed and uppercased, so "ab-1" and "AB-1" missing together give one entry,
		// and every blank SKU shares one placeholder entry.
		Set<String> missing = new java.util.HashSet<>();

		if (orderNode == null)
			return missing;

		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null)
			return missing;

		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
			JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null)
				continue;

			String sku = optString(liNode, "sku");
			if (sku == null) {
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}

			if (Util.isEmpty(sku, true) || getProductBySKU(sku, trxName) == null) {
				String key = Util.isEmpty(sku, true) ? "(SKU vacío)" : sku.trim().toUpperCase();
				missing.add(key);
			}
		}
		return missing;
	}

	/**
	 * Validación previa: Retorna conjunto de SKUs que no existen lista de precio.
	 */
	private Set<String> collectProductsWithoutPrice(JsonObject orderNode, int plvId, String trxName) {
		Set<String> missing = new java.util.HashSet<>();
		if (orderNode == null)
			return missing;

		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null)
			return missing;

		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
			JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null)
				continue;

			String sku = optString(liNode, "sku");
			if (sku == null) {
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}

			// Products that aren't found are passed over because collectMissingSkus has already
			// rejected such orders.
			MProduct p = getProductBySKU(sku, trxName);
			if (p == null)
				continue;

			if (!hasProductPrice(plvId, p.getM_Product_ID(), trxName)) {
				missing.add(!Util.isEmpty(sku, true) ? sku.trim().toUpperCase() : ("ID:" + p.getM_Product_ID()));
			}
		}
		return missing;
	}

	/** Producto por SKU (M_Product.Value o M_Product.SKU) mediante catálogo Eureka (p.Value o p.SKU) */
	private MProduct getProductBySKU(String sku, String trxName) {
		if (Util.isEmpty(sku, true))
			return null;
		// The trimmed, uppercased key is matched against uppercased Value first and against SKU
		// only when no Value matches.
		String key = sku.trim().toUpperCase();

		MProduct product = new Query(getCtx(), MProduct.Table_Name, "UPPER(Value)=?", trxName).setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0).setParameters(key).first();
		if (product != null)
			return product;

		product = new Query(getCtx(), MProduct.Table_Name, "UPPER(SKU)=?", trxName).setClient_ID()
				.setApplyAccessFilter(hubConnectionId > 0).setParameters(key).first();
		return product;
	}

	/**
	 * Returns the first non-blank paymentId among the transactions, or null.
	 */
	private String extractPaymentId(JsonObject orderNode) {
		JsonArray transactions = orderNode != null && orderNode.has("transactions")
				&& !orderNode.get("transactions").isJsonNull() ? orderNode.getAsJsonArray("transactions") : null;
		if (transactions == null)
			return null;

		for (JsonElement trx : transactions) {
			if (trx == null || trx.isJsonNull())
				continue;
			JsonObject trxObject = trx.getAsJsonObject();
			String paymentId = optString(trxObject, "paymentId");
			if (!Util.isEmpty(paymentId, true))
				return paymentId;
		}
		return null;
	}

	/**
	 * Returns the first non-blank gateway name, trimmed, or null.
	 */
	private String extractPaymentMethod(JsonObject orderNode) {
		if (orderNode == null || !orderNode.has("paymentGatewayNames") || orderNode.get("paymentGatewayNames").isJsonNull()) {
			return null;
		}
		JsonArray arr = orderNode.getAsJsonArray("paymentGatewayNames");
		if (arr == null || arr.size() == 0) {
			return null;
		}
		for (JsonElement elem : arr) {
			if (elem == null || elem.isJsonNull()) {
				continue;
			}
			String value = elem.getAsString();
			if (!Util.isEmpty(value, true)) {
				return value.trim();
			}
		}
		return null;
	}

	/**
	 * Retorna Value de la lista AJ_Tender_Type para el Name
	 */
	private String getTenderTypeRefValue(String shopifyPaymentMethodName, String trxName) {
		if (Util.isEmpty(shopifyPaymentMethodName, true)) {
			return null;
		}

		// The Name match ignores case and surrounding spaces; the list Value is returned.
		final String sql = "SELECT rl.Value " + "FROM AD_Ref_List rl "
				+ "WHERE rl.AD_Reference_ID=? " + "AND rl.IsActive='Y' "
				+ "AND UPPER(TRIM(rl.Name)) = UPPER(TRIM(?))";

		int referenceId = AJ_TENDER_TYPE_REFERENCE_ID;
		String value = DB.getSQLValueStringEx(trxName, sql, referenceId, shopifyPaymentMethodName.trim());
		if (!Util.isEmpty(value, true)) {
			return value;
		}

		// Sin coincidencia: se usa el valor por defecto
		return AJ_TENDER_TYPE_DEFAULT_VALUE;
	}

	/**
	 * Prefers the shipping address, falls back to billing, and writes a heading followed by one
	 * "Label: value" line per non-blank field.
	 */
	private String buildShopifyAddressComment(JsonObject orderNode) {
		if (orderNode == null)
			return null;

		JsonObject address = optObject(orderNode, "shippingAddress");
		String title = "Direccion despacho Shopify";
		if (address == null) {
			address = optObject(orderNode, "billingAddress");
			title = "Direccion facturacion Shopify";
		}
		if (address == null)
			return null;

		StringBuilder sb = new StringBuilder();
		appendCommentLine(sb, title, null);
		appendCommentLine(sb, "Nombre", optString(address, "name"));
		appendCommentLine(sb, "Empresa", optString(address, "company"));
		appendCommentLine(sb, "Direccion 1", optString(address, "address1"));
		appendCommentLine(sb, "Direccion 2", optString(address, "address2"));
		appendCommentLine(sb, "Ciudad", optString(address, "city"));
		appendCommentLine(sb, "Region", optString(address, "province"));
		appendCommentLine(sb, "Codigo Postal", optString(address, "zip"));
		appendCommentLine(sb, "Pais", optString(address, "country"));
		appendCommentLine(sb, "Telefono", optString(address, "phone"));

		String result = sb.toString().trim();
		return Util.isEmpty(result, true) ? null : result;
	}

	/**
	 * A null value writes the label alone as a heading line; a blank value writes nothing.
	 */
	private void appendCommentLine(StringBuilder sb, String label, String value) {
		if (sb == null || Util.isEmpty(label, true))
			return;
		if (value == null) {
			sb.append(label).append("\n");
			return;
		}
		if (!Util.isEmpty(value, true)) {
			sb.append(label).append(": ").append(value.trim()).append("\n");
		}
	}

	// ===== Helpers JSON =====
	private static String optString(JsonObject obj, String prop) {
		// Null for a missing object, missing key or JSON null.
		return (obj != null && obj.has(prop) && !obj.get(prop).isJsonNull()) ? obj.get(prop).getAsString() : null;
	}

	private static JsonObject optObject(JsonObject obj, String prop) {
		// Null for a missing parent, missing key or JSON null.
		return (obj != null && obj.has(prop) && !obj.get(prop).isJsonNull()) ? obj.getAsJsonObject(prop) : null;
	}

	private static BigDecimal optDecimal(JsonObject obj, String prop) {
		// A missing or unparsable amount gives null, while "19.90" gives 19.90.
		String s = optString(obj, prop);
		if (s == null)
			return null;
		try {
			return new BigDecimal(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Throws when the text is not valid JSON or not an object; doIt and requestAccessToken catch
	 * it.
	 */
	@SuppressWarnings("deprecation")
	protected JsonObject parseJson(String jsonString) throws JsonParseException {
		return new JsonParser().parse(jsonString).getAsJsonObject();
	}

	/**
	 * Uses the exception's own message, then the root cause's message when that is blank, and the
	 * class name last.
	 */
	private String getRootErrorMessage(Exception e) {
		if (e == null)
			return "Error desconocido";
		Throwable last = e;
		for (Throwable t = e; t != null; t = t.getCause())
			last = t;
		String msg = e.getMessage();
		if (Util.isEmpty(msg, true) && last != null)
			msg = last.getMessage();
		if (Util.isEmpty(msg, true))
			msg = e.getClass().getName();
		return msg;
	}

	/**
	 * One imported order as shown in the report; orderId and partnerId also drive the hub report's
	 * read checks.
	 */
	private static final class ImportedOrderRow {
		final int orderId;
		final int partnerId;
		final String docNo;
		final String shopifyRef;
		final Timestamp createdAt;
		final String bpartner;
		final String shopifyFinancialStatus;
		final String docStatus;
		final String completionStatus;
		final String completionReason;

		ImportedOrderRow(int orderId, int partnerId, String docNo, String shopifyRef, Timestamp createdAt,
				String bpartner, String shopifyFinancialStatus, String docStatus, String completionStatus,
				String completionReason) {
			this.orderId = orderId;
			this.partnerId = partnerId;
			this.docNo = docNo;
			this.shopifyRef = shopifyRef;
			this.createdAt = createdAt;
			this.bpartner = bpartner;
			this.shopifyFinancialStatus = shopifyFinancialStatus;
			this.docStatus = docStatus;
			this.completionStatus = completionStatus;
			this.completionReason = completionReason;
		}
	}

	private static final class ShippingInfo {
		final BigDecimal amount;
		final String title;

		ShippingInfo(BigDecimal amount, String title) {
			// A null amount becomes zero so callers can test signum directly.
			this.amount = (amount == null) ? BigDecimal.ZERO : amount;
			this.title = title;
		}
	}

	private static final class DiscountInfo {
		final BigDecimal amount; // negativo
		final String discountCode; // opcional

		DiscountInfo(BigDecimal amount, String discountCode) {
			// A null amount becomes zero so callers can test signum directly.
			this.amount = (amount == null) ? BigDecimal.ZERO : amount;
			this.discountCode = discountCode;
		}
	}

	/** Extraer Costo de Shipping */
	private ShippingInfo extractShippingInfo(JsonObject orderNode) {
		// Sums the discounted price of each shipping line, taking the original price for a line
		// whose discounted amount is missing or unparsable.
		BigDecimal total = BigDecimal.ZERO;
		java.util.StringJoiner titles = new java.util.StringJoiner(" + ");

		JsonObject shippingLines = optObject(orderNode, "shippingLines");
		JsonArray slEdges = shippingLines != null ? shippingLines.getAsJsonArray("edges") : null;
		if (slEdges == null)
			return new ShippingInfo(BigDecimal.ZERO, null);

		for (JsonElement slEdgeElem : slEdges) {
			JsonObject slEdge = (slEdgeElem != null && slEdgeElem.isJsonObject()) ? slEdgeElem.getAsJsonObject()
					: null;
			JsonObject slNode = optObject(slEdge, "node");
			if (slNode == null)
				continue;

			String title = optString(slNode, "title");
			if (!Util.isEmpty(title, true))
				titles.add(title);

			// Preferimos discountedPriceSet; si no viene, usamos originalPriceSet
			BigDecimal ship = null;

			JsonObject dps = optObject(slNode, "discountedPriceSet");
			if (dps != null) {
				JsonObject sMoney = optObject(dps, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}
			if (ship == null) {
				JsonObject ops = optObject(slNode, "originalPriceSet");
				JsonObject sMoney = optObject(ops, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}

			if (ship != null)
				total = total.add(ship);
		}

		return new ShippingInfo(total, (titles.length() > 0) ? titles.toString() : null);
	}

	/** Extrae Descuento y lo devuelve negativo en moneda. */
	private DiscountInfo extractDiscountInfo(JsonObject orderNode) {
		// Without a discount code the label itself is passed on as the code.
		String code = optString(orderNode, "discountCode");

		BigDecimal price = BigDecimal.ZERO;

		JsonObject priceSet = optObject(orderNode, "totalDiscountsSet");
		JsonObject shopMoney = optObject(priceSet, "shopMoney");
		BigDecimal amount = optDecimal(shopMoney, "amount");
		// A total discount of 10.00 gives -10.00; no amount leaves zero and no discount line is
		// added.
		if (amount != null)
			price = amount.negate(); // descuento = negativo

		return new DiscountInfo(price, (code != null) ? code : "Descuento");
	}

	/*==========================Informe HTML Final=======================================*/
	private String buildHtmlSummary(int created, int skipped, int failed, java.util.List<String> failedDetails,
			boolean autoAddToPL, java.util.List<ImportedOrderRow> importedOrders) {

		// Caps only the imported-orders table; the failure table shows every entry it receives.
		final int MAX_LIST = 500;

		// KPIs (COMPLETED por estado real del documento)
		int completed = 0, draftNotCompleted = 0;
		// Completed counts by the saved DocStatus; drafts count only rows whose completion was
		// requested and withheld for payment status.
		if (importedOrders != null) {
			for (ImportedOrderRow r : importedOrders) {
				if (r != null && MOrder.DOCSTATUS_Completed.equals(r.docStatus))
					completed++;
				else if (r != null && "Borrador".equals(r.completionStatus))
					draftNotCompleted++;
			}
		}

		StringBuilder html = new StringBuilder();
		html.append("<meta charset=\"UTF-8\"/>").append("<style>")
				.append(".card{border:1px solid #e5e7eb;border-radius:10px;padding:16px;background:#fff;}")
				.append("h1{font-size:16px;margin:0 0 12px 0;color:#111827;}")
				.append(".kpi{display:flex;gap:12px;margin:12px 0;flex-wrap:wrap;}")
				.append(".chip{display:inline-flex;align-items:center;gap:6px;border-radius:999px;padding:6px 10px;font-weight:600;}")
				.append(".ok{background:#ecfdf5;color:#065f46;border:1px solid #a7f3d0;}")
				.append(".skip{background:#fff7ed;color:#9a3412;border:1px solid #fed7aa;}")
				.append(".err{background:#fef2f2;color:#991b1b;border:1px solid #fecaca;}")
				.append("details{margin-top:10px;}").append("summary{cursor:pointer;font-weight:600;color:#374151;}")
				.append("ol{margin:8px 0 0 20px;}")
				.append(".note{margin-top:14px;padding:10px 12px;border-radius:8px;background:#f3f4f6;color:#374151;}")
				.append(".mono{font-family:ui-monospace,SFMono-Regular,Menlo,Monaco,Consolas,'Liberation Mono','Courier New',monospace;}")
				.append(".tbl{width:100%;border-collapse:collapse;margin-top:10px;}")
				.append(".tbl th,.tbl td{border:1px solid #e5e7eb;padding:6px 8px;text-align:left;}")
				.append(".tbl thead th{background:#f9fafb;font-weight:700;}").append(".muted{color:#6b7280;}")
				.append("</style>").append("</head>").append("<body>").append("<div class=\"card\">")
				.append("<h1>Resumen de Importación</h1>").append("<div class=\"kpi\">")
				.append("<span class=\"chip ok\">\u2714 Órdenes creadas: ").append(created).append("</span>")
				.append("<span class=\"chip skip\">\u26A0 Omitidas (duplicadas): ").append(skipped).append("</span>")
				.append("<span class=\"chip err\">\u274C No importadas: ").append(failed).append("</span>")
				.append("</div>");

		// Errores
		if (failedDetails != null && !failedDetails.isEmpty()) {
			// Each detail is escaped because it can carry error messages and order names.
			html.append("<details>").append("<summary>Detalle de órdenes NO importadas</summary>")
					.append("<table class=\"tbl\">").append("<thead><tr>").append("<th>#</th><th>Error</th>")
					.append("</tr></thead><tbody>");
			int i = 1;
			for (String d : failedDetails) {
				html.append("<tr>").append("<td>").append(i++).append("</td>").append("<td class=\"mono\">")
						.append(escapeHtml(d)).append("</td>").append("</tr>");
			}
			html.append("</tbody></table>").append("</details>");
		}

		// Importadas
		if (importedOrders != null && !importedOrders.isEmpty()) {

			html.append("<details>").append("<summary>Órdenes importadas (").append(importedOrders.size())
					.append(")</summary>").append("<table class=\"tbl\">").append("<thead><tr>")
					.append("<th>#</th><th>Documento</th><th>Ref. Shopify</th><th>Fecha</th><th>Socio de Negocio</th><th>Estado Shopify</th><th>Estado ERP</th><th>Resultado completado</th><th>Motivo</th>")
					.append("</tr></thead><tbody>");

			int limit = Math.min(importedOrders.size(), MAX_LIST);
			for (int i = 0; i < limit; i++) {
				ImportedOrderRow r = importedOrders.get(i);
				html.append("<tr>").append("<td>").append(i + 1).append("</td>").append("<td class=\"mono\">")
						.append(escapeHtml(r.docNo)).append("</td>").append("<td class=\"mono\">")
						.append(escapeHtml((r.shopifyRef != null ? r.shopifyRef : "(sin ref)"))).append("</td>")
						.append("<td>")
						.append((r.createdAt != null ? escapeHtml(String.valueOf(r.createdAt)) : "&mdash;"))
						.append("</td>").append("<td>").append(escapeHtml(r.bpartner != null ? r.bpartner : "(sin BP)"))
						.append("</td>")
						.append("<td class=\"mono\">")
						.append(escapeHtml(r.shopifyFinancialStatus != null ? r.shopifyFinancialStatus : "(sin estado)"))
						.append("</td>")
						.append("<td class=\"mono\">")
						.append(escapeHtml(r.docStatus != null ? r.docStatus : "(sin estado)"))
						.append("</td>")
						.append("<td>")
						.append(escapeHtml(r.completionStatus != null ? r.completionStatus : ""))
						.append("</td>")
						.append("<td>")
						.append(escapeHtml(r.completionReason != null ? r.completionReason : ""))
						.append("</td>")
						.append("</tr>");
			}

			html.append("</tbody></table>");

			if (importedOrders.size() > MAX_LIST) {
				html.append("<div class=\"muted\">Se muestran los primeros ").append(MAX_LIST)
						.append(" registros de ").append(importedOrders.size()).append(".").append("</div>");
			}

			html.append("</details>");
		}

		// Nota
		html.append("<div class=\"note\">").append("<strong>Agregar producto a lista de precio:</strong> ")
				.append(autoAddToPL ? "Activado (se agregan precios automáticamente)."
						: "Desactivado (se bloquean órdenes con productos sin precio).")
				.append("</div>").append("</div>");

		return html.toString();
	}

	/**
	 * Replaces the ampersand first so the entities added afterwards aren't escaped again; quotes
	 * stay as they are.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Lowercases, splits on runs of whitespace and capitalizes each word, so "  NORTH  store "
	 * gives "North Store"; null and empty strings come back unchanged.
	 */
	public static String toTitleCase(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		String[] words = text.toLowerCase().split("\\s+");
		StringBuilder result = new StringBuilder();
		for (String word : words) {
			if (!word.isEmpty()) {
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(" ");
			}
		}
		return result.toString().trim();
	}

	/**
	 * The user's M_Warehouse_ID value wins; the parameter is used only when the user has none, and
	 * having neither throws.
	 */
	private int resolveWarehouseFromSalesRepOrParam(String trxName) {
		if (p_SalesRep_ID <= 0) {
			throw new AdempiereException("Debe indicar SalesRep_ID.");
		}

		MUser salesRep = new MUser(getCtx(), p_SalesRep_ID, trxName);
		if (salesRep.getAD_User_ID() <= 0) {
			throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
		}

		int userWarehouseId = salesRep.get_ValueAsInt(COL_USER_WAREHOUSE);
		if (userWarehouseId > 0) {
			return userWarehouseId;
		}

		if (p_M_Warehouse_ID <= 0) {
			throw new AdempiereException("El vendedor no tiene bodega asignada y tampoco se indicó bodega en el parámetro.");
		}

		return p_M_Warehouse_ID;
	}
}
