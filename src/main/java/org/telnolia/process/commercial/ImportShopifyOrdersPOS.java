/*
 * Imports orders from a Shopify store's GraphQL Admin API as sales orders, run as a server
 * process. prepare reads and validates the parameters, loads the store domain and access token
 * from a reference list entry, and resolves the warehouse. doIt then pages through the orders
 * created in the date range, fifty at a time. It skips orders whose reference already ends a sales
 * order's document number and imports each remaining one in its own transaction, so a failure
 * rolls back only that order. Each order is booked to the sales rep's business partner, with a
 * contact matched by email, item lines, one summed shipping line and one negative discount line.
 * The run returns an HTML summary of created, skipped and failed orders.
 */
package org.telnolia.process.commercial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MSysConfig;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Parameter and configuration fields are filled once in prepare and are only read afterwards by
 * doIt and its helpers; nothing here changes them while orders are imported, so one instance holds
 * the settings of one run.
 */
public class ImportShopifyOrdersPOS extends SvrProcess {

	// /////////////////////
	// ===== Params ======
	// /////////////////////

	private Timestamp p_DateFrom, p_DateTo;
	/**
	 * Target document type for every created order; prepare rejects a value that is not positive.
	 */
	private int p_C_DocTypeTarget_ID;
	/**
	 * Price list set on each order; it is also the list in which the version valid at the order's
	 * creation time is looked up.
	 */
	private int p_M_PriceList_ID;
	/**
	 * Warehouse from the parameter; prepare replaces it with the sales rep's own warehouse when
	 * that user has one.
	 */
	private int p_M_Warehouse_ID;
	/**
	 * AD_User_ID of the sales rep. The business partner linked to this user receives every
	 * imported order, so prepare rejects a user without one.
	 */
	private int p_SalesRep_ID;

	private int p_DefaultCountry_ID;
	private int p_DefaultRegion_ID;
	private int p_DefaultCity_ID;

	/**
	 * When true, a product missing from the price list version gets a price row built from the
	 * Shopify price instead of failing the order.
	 */
	private boolean p_AutoAddToPL = false;
	/**
	 * Requests completion of imported orders; only orders that Shopify reports as paid are
	 * completed, and the rest are left as drafts.
	 */
	private boolean p_AutoComplete = false;

	// Segmentación del socio de negocio
	private int p_C_BP_Segment_ID = 0;
	private int p_C_BP_SalesGroup_ID = 0;
	private int p_BP_SalesRep_ID = 0;

	// Configuración Shopify
	private String p_ShopifyConfig;
	/**
	 * Store host, read from the Help of the selected configuration entry and used to build the
	 * GraphQL endpoint URL.
	 */
	private String shopDomain;
	/**
	 * Admin API version path segment, read from SysConfig with a fixed default.
	 */
	private String apiVersion;
	/**
	 * Sent in the X-Shopify-Access-Token header; read from the Description of the configuration
	 * entry.
	 */
	private String accessToken;

	// Productos especiales
	private int p_Shipping_Product_ID = 0;
	/**
	 * Zero is allowed here until an order actually carries a discount; the import of that order
	 * then fails.
	 */
	private int p_Discount_Product_ID = 0;

	// Orden de pago Shopify
	private static final int AJ_TENDER_TYPE_REFERENCE_ID = 2000005;
	/**
	 * Returned when a payment method name matches no list entry; because it is null, the tender
	 * type column is then left unset on the order.
	 */
	private static final String AJ_TENDER_TYPE_DEFAULT_VALUE = null;

	// Estado financiero Shopify que habilita completar la orden en ERP.
	private static final String SHOPIFY_FINANCIAL_STATUS_PAID = "PAID";

	/**
	 * Custom AD_User column written on the contacts created here; prepare checks that the
	 * dictionary defines it before any order is touched.
	 */
	private static final String COL_USER_TYPE = "Type";

	/**
	 * Value written to that column for contacts created from Shopify customers.
	 */
	private static final String USER_TYPE_WEB = "WEB";

	// Formato de fecha para el filtro created_at de la búsqueda GraphQL
	private static final DateTimeFormatter ISO_Z = DateTimeFormatter.ISO_INSTANT;

	// =========================
	// Consts
	// =========================
	private static final String COL_USER_WAREHOUSE = "M_Warehouse_ID";

	/**
	 * Reads the parameters and then validates them in a fixed order, so the run stops before any
	 * HTTP call: configuration chosen, domain and token found, shipping product configured, date
	 * range, document type and price list, sales rep with a partner, and the AD_User.Type column.
	 * The warehouse is resolved last because it may come from the sales rep. Any failed check
	 * throws AdempiereException.
	 */
	@Override
	protected void prepare() {
		ProcessInfoParameter[] para = getParameter();
		// Records whether AutoAddToPriceList arrived with a value, so the SysConfig fallback below
		// is used only when it did not.
		boolean autoAddToPLSet = false;

		for (ProcessInfoParameter p : para) {
			String name = p.getParameterName();

			// Date is a range parameter: its from value and its to value arrive on the same
			// ProcessInfoParameter.
			if ("Date".equals(name)) {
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
					// Accepts either the string Y in any case or a Boolean true, so both parameter
					// representations give the same flag.
					p_AutoAddToPL = "Y".equalsIgnoreCase(v.toString()) || Boolean.TRUE.equals(v);
					autoAddToPLSet = true;
				}

			} else if ("IsComplete".equals(name)) {
				p_AutoComplete = p.getParameterAsBoolean();

			} else if ("C_BP_Segment_ID".equals(name)) {
				p_C_BP_Segment_ID = p.getParameterAsInt();

			} else if ("C_BP_SalesGroup_ID".equals(name)) {
				p_C_BP_SalesGroup_ID = p.getParameterAsInt();

			} else if ("BP_SalesRep_ID".equals(name)) {
				p_BP_SalesRep_ID = p.getParameterAsInt();

			} else if ("ShopifyConfig".equals(name)) {
				p_ShopifyConfig = p.getParameterAsString();
			} else {
				// Unknown parameter names are only logged, and the loop goes on with the next one.
				log.warning("Par\u00e1metro " + name + " inv\u00e1lido.");
			}
		}

		// Resolve defaults from SysConfig if not provided
		if (!autoAddToPLSet) {
			// The SysConfig value is only read when the parameter was not provided, so an
			// explicit N in the parameter is kept.
			String sys = MSysConfig.getValue("SHOPIFY_AUTO_ADD_TO_PL", "N", getAD_Client_ID(), getAD_Org_ID());
			// Either Y or true, ignoring case, turns the flag on; any other value, including the N
			// default, leaves it off.
			p_AutoAddToPL = "Y".equalsIgnoreCase(sys) || "true".equalsIgnoreCase(sys);
		}

		// API version
		apiVersion = MSysConfig.getValue("SHOPIFY_API_VERSION", "2025-07", getAD_Client_ID(), getAD_Org_ID());

		// Checked before the query, because the configuration value is the key of the reference
		// list lookup below.
		if (Util.isEmpty(p_ShopifyConfig, true)) {
			throw new AdempiereException("Debe seleccionar una configuraci\u00f3n Shopify");
		}

		// Query optimizada: 1 sola consulta
		String sql = "SELECT rl.Description, rl.Help " + "FROM AD_Ref_List rl "
				+ "INNER JOIN AD_Reference r ON r.AD_Reference_ID = rl.AD_Reference_ID " + "WHERE r.Name = ? "
				+ "AND rl.Value = ? " + "AND rl.IsActive='Y'";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Looks for the active entry of the AJ_Shopify_Config reference list whose Value
			// equals the chosen configuration. If no entry matches, both fields stay null and the
			// check after the query rejects the configuration.
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setString(1, "AJ_Shopify_Config");
			pstmt.setString(2, p_ShopifyConfig);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				// Description -> accessToken
				accessToken = rs.getString(1);
				// Help -> shopDomain
				shopDomain = rs.getString(2);
			}

		} catch (Exception e) {
			// Any SQL failure is wrapped, so the process stops with a configuration error instead
			// of going on without credentials.
			throw new AdempiereException("Error al obtener configuraci\u00f3n Shopify", e);
		} finally {
			// Runs in finally, so the statement and result set are released on both success and
			// failure.
			DB.close(rs, pstmt);
			rs = null;
			pstmt = null;
		}
		if (Util.isEmpty(shopDomain, true) || Util.isEmpty(accessToken, true)) {
			throw new AdempiereException("La configuraci\u00f3n Shopify seleccionada no tiene dominio o token");
		}

		// Both special products come from SysConfig for the client and organization. Only the
		// shipping product is mandatory here; the discount product is checked when an order needs
		// a discount line.
		p_Shipping_Product_ID = MSysConfig.getIntValue("SHOPIFY_SHIPPING_PRODUCT_ID", 0, getAD_Client_ID(),
				getAD_Org_ID());
		p_Discount_Product_ID = MSysConfig.getIntValue("SHOPIFY_DISCOUNT_PRODUCT_ID", 0, getAD_Client_ID(),
				getAD_Org_ID());

		if (p_Shipping_Product_ID <= 0) {
			throw new AdempiereException("No se ha Parametrizado ID de producto Flete (SHOPIFY_SHIPPING_PRODUCT_ID).");
		}

		if (p_DateFrom == null || p_DateTo == null) {
			throw new AdempiereException("Debe indicar DateFrom y DateTo");
		}

		if (p_C_DocTypeTarget_ID <= 0 || p_M_PriceList_ID <= 0) {
			throw new AdempiereException("Debe indicar C_DocTypeTarget_ID y M_PriceList_ID");
		}
		if (p_SalesRep_ID <= 0) {
			throw new AdempiereException("Debe indicar SalesRep_ID. Este vendedor debe tener Socio de Negocio asociado.");
		}
		// Validacion anticipada: si falta BP o columna AD_User.Type, no se levantan ordenes.
		validateSalesRepBPartner(get_TrxName());
		validateADUserTypeColumn(get_TrxName());

		// Runs after the sales rep checks, since it loads the same AD_User record to read its
		// warehouse column.
		p_M_Warehouse_ID = resolveWarehouseFromSalesRepOrParam(get_TrxName());

	}

	/**
	 * The organization comes from the context; it is set on every created order and contact.
	 */
	private int getAD_Org_ID() {
		return Env.getAD_Org_ID(getCtx());
	}

	/**
	 * Loops over pages until Shopify reports no next page, handing each order node to
	 * importSingleOrder inside its own transaction. An HTTP error, a GraphQL error or a malformed
	 * response ends the whole run with an exception. A failing order is counted, rolled back and
	 * listed. Orders committed before a run-ending error stay committed.
	 */
	@Override
	protected String doIt() throws Exception {

		// Counters for the summary. skipped counts both edges without a node and orders that were
		// already imported; failed counts orders whose transaction was rolled back.
		int created = 0;
		int skipped = 0;
		int failed = 0;
		List<String> failedDetails = new ArrayList<>();
		List<ImportedOrderRow> importedOrders = new ArrayList<>();

		// A single client serves every page request of the run.
		HttpClient http = HttpClient.newHttpClient();

		// Endpoint GraphQL admin de Shopify
		String url = "https://" + shopDomain + "/admin/api/" + apiVersion + "/graphql.json";

		// Query GraphQL (paginada por cursor)
		String graphQLQuery = buildGraphQLQuery();

		// A null cursor requests the first page; each later page sends the endCursor of the
		// previous response.
		String cursor = null;
		boolean hasNext = true;

		// ===== Filtro Date: GraphQL (Admin API) no acepta query params; usa search query en `query`
		// Ejemplo: orders(query: "created_at:>=2026-01-01T00:00:00Z created_at:<=2026-01-31T23:59:59Z")
		String qDateFrom = ISO_Z.format(p_DateFrom.toInstant());
		// ISO_INSTANT prints the instants in UTC, so dates entered in another zone shift by that
		// zone's offset. For example, a DateTo of day D at midnight UTC becomes the exclusive
		// bound of day D plus one at midnight UTC.
		String qDateTo = ISO_Z.format(p_DateTo.toInstant().plus(1, ChronoUnit.DAYS));
		// The upper bound is exclusive one day after DateTo, so the whole last day is included.
		String search = "created_at:>=" + qDateFrom + " created_at:<" + qDateTo;

		while (hasNext) {
			JsonObject variables = new JsonObject();
			// Fifty orders per page; the query also asks for up to 100 line items and up to 100
			// shipping lines per order.
			variables.addProperty("first", 50);
			variables.addProperty("query", search);
			if (cursor != null) {
				variables.addProperty("cursor", cursor);
			}

			JsonObject body = new JsonObject();
			body.addProperty("query", graphQLQuery);
			body.add("variables", variables);

			// The token goes in a header, and the query plus its variables go as a UTF-8 JSON body
			// in a POST request.
			HttpRequest req = HttpRequest.newBuilder().uri(URI.create(url)).header("Content-Type", "application/json")
					.header("X-Shopify-Access-Token", accessToken)
					.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();

			HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
			// Any status other than 200 aborts the run, including on later pages; orders committed
			// from earlier pages remain.
			if (res.statusCode() != 200) {
				throw new AdempiereException("Shopify GraphQL HTTP=" + res.statusCode() + " " + res.body());
			}

			JsonObject json = parseJson(res.body());

			// GraphQL puede devolver {data:{...}, errors:[...]}
			if (json.has("errors")) {
				// The presence of the errors key alone aborts the run, even when data was returned
				// alongside it.
				throw new AdempiereException("GraphQL errors: " + json.get("errors").toString());
			}

			JsonObject data = optObject(json, "data");
			if (data == null || !data.has("orders")) {
				throw new AdempiereException("Respuesta inv\u00e1lida de Shopify: falta 'data.orders'");
			}

			JsonObject orders = optObject(data, "orders");
			JsonArray edges = orders != null ? orders.getAsJsonArray("edges") : null;

			if (edges != null) {
				for (JsonElement edgeElem : edges) {
					// An edge that is not a JSON object is treated as having no node, and is
					// counted as skipped.
					JsonObject edge = (edgeElem != null && edgeElem.isJsonObject()) ? edgeElem.getAsJsonObject() : null;
					JsonObject node = optObject(edge, "node");
					if (node == null) {
						skipped++;
						continue;
					}

					// The reference is the visible order name, with the GID as fallback.
					// importSingleOrder writes the same value as DocumentNo, which is how this
					// check recognises orders imported by earlier runs.
					String orderRef = getOrderRef(node);

					// Skip if already imported
					if (!Util.isEmpty(orderRef, true)) {
						// A blank reference bypasses this check, so such an order is always
						// attempted and then fails inside importSingleOrder for lack of an id.
						if (existsOrderByExternalRef(orderRef, get_TrxName())) {
							skipped++;
							continue;
						}
					}

					/*
					 * Transacción por orden:
					 * - Validar SKU/precio/productos.
					 * - Si falla, no se crea nada para esa orden (rollback).
					 * - Si no falla, se crea la orden (y se completa si corresponde).
					 */
					org.compiere.util.Trx trxOrder = null;
					String trxNameOrder = null;
					try {
						// A fresh transaction name per order keeps each order's records apart.
						// Commit makes the header, lines, contact and any new price rows
						// permanent; rollback in the catch discards all of them together.
						trxNameOrder = org.compiere.util.Trx.createTrxName("ShopifyOrder");
						trxOrder = org.compiere.util.Trx.get(trxNameOrder, true);
						ImportedOrderRow row = importSingleOrder(node, trxNameOrder);
						trxOrder.commit();
						created++;
						importedOrders.add(row);
					} catch (Exception e) {
						failed++;
						if (trxOrder != null) {
							// A rollback failure is only logged, so the loop can move on to the
							// next order.
							try { trxOrder.rollback(); } catch (Exception rollbackEx) {
								log.warning("No se pudo hacer rollback de orden Shopify " + safeOrderRef(orderRef) + ": " + rollbackEx.getMessage());
							}
						}
						// Each detail pairs the order reference with the root error message; these
						// entries fill the failure table of the summary.
						failedDetails.add(safeOrderRef(orderRef) + " | " + getRootErrorMessage(e));
						log.warning("Orden Shopify no importada " + safeOrderRef(orderRef) + ": " + getRootErrorMessage(e));
					} finally {
						if (trxOrder != null) {
							// Closed in every case, so the per-order transaction is released
							// before the next order starts.
							trxOrder.close();
						}
					}
				}
			}

			JsonObject pageInfo = optObject(orders, "pageInfo");
			// A missing pageInfo, or a hasNextPage that is missing or null, ends the loop.
			hasNext = pageInfo != null && pageInfo.has("hasNextPage") && !pageInfo.get("hasNextPage").isJsonNull()
					&& pageInfo.get("hasNextPage").getAsBoolean();
			// The cursor is carried forward only while another page exists.
			cursor = (hasNext && pageInfo.has("endCursor") && !pageInfo.get("endCursor").isJsonNull())
					? pageInfo.get("endCursor").getAsString()
					: null;
		}

		// The auto-add flag is passed so that the summary can state how missing prices were
		// handled.
		return buildHtmlSummary(created, skipped, failed, failedDetails, p_AutoAddToPL, importedOrders);
	}

	/**
	 * Importa una orden Shopify dentro de una transacción individual.
	 *
	 * Validaciones previas por orden:
	 * - SKU existente en catálogo para todas las líneas.
	 * - Si AutoAddToPriceList=N, todos los productos deben tener precio en la
	 * versión de lista de la fecha de la orden.
	 *
	 * Si cualquier validación o el proceso de creación falla, la excepción es
	 * capturada por {@link #doIt()} y se hace rollback del trxName para evitar
	 * cualquier registro parcial.
	 */
	private ImportedOrderRow importSingleOrder(JsonObject node, String trxName) {

		String orderId = optString(node, "id");
		String orderName = optString(node, "name");
		String createdAt = optString(node, "createdAt");
		String financialStatus = optString(node, "displayFinancialStatus");
		// The name, for example #1001, is preferred over the GID; it becomes the DocumentNo and
		// appears in the summary.
		String orderRef = !Util.isEmpty(orderName, true) ? orderName : orderId;

		if (Util.isEmpty(orderId, true) || Util.isEmpty(createdAt, true)) {
			throw new AdempiereException("Orden Shopify sin id o fecha de creaci\u00f3n");
		}

		// createdAt must be an ISO-8601 instant ending in Z; any other form throws and fails only
		// this order. The timestamp drives all the order dates and the lookup of the price list
		// version.
		Timestamp tsCreated = Timestamp.from(Instant.parse(createdAt));

		// ===== Validación SKU: si falta SKU en el catálogo, falla la orden completa
		Set<String> missingSkus = collectMissingSkus(node, trxName);
		// Every missing SKU is gathered before failing, so a single message lists all the lines
		// that need a catalogue entry.
		if (!missingSkus.isEmpty()) {
			StringJoiner sj = new StringJoiner(", ");
			missingSkus.forEach(sj::add);
			throw new AdempiereException("SKU faltantes: " + sj.toString());
		}

		// Versión de lista por fecha
		int plvId = getPriceListVersionId(p_M_PriceList_ID, tsCreated, trxName);
		// The version found is the latest one whose ValidFrom is not after the order's creation
		// time.
		if (plvId <= 0) {
			throw new AdempiereException("No existe versi\u00f3n de lista de precios v\u00e1lida para la fecha: " + tsCreated);
		}

		// ===== Si AutoAddToPriceList=N, validar que todos los productos de la orden tengan precio.
		// Si alguno no tiene precio, fallar TODA la orden (no solo omitir la línea),
		// para evitar crear una orden parcial.
		if (!p_AutoAddToPL) {
			// Checked only when auto-add is off; with auto-add on, missing prices are created
			// while the lines are written.
			Set<String> missingPrices = collectProductsWithoutPrice(node, plvId, trxName);
			if (!missingPrices.isEmpty()) {
				StringJoiner sj = new StringJoiner(", ");
				missingPrices.forEach(sj::add);
				throw new AdempiereException("Productos que no est\u00e1n en lista de precio: " + sj.toString());
			}
		}

		// Customer + ubicación
		JsonObject customer = optObject(node, "customer");
		// The customer object may be absent. optString then yields a null email and name, and no
		// contact is linked to the order.
		String email = optString(customer, "email");
		String displayName = optString(customer, "displayName");
		String addressComment = buildShopifyAddressComment(node);
		String paymentId = extractPaymentId(node);
		String paymentMethodName = extractPaymentMethod(node);
		// The first payment gateway name is mapped to a tender type list value by name; with no
		// match, the tender type stays unset.
		String tenderTypeRef = getTenderTypeRefValue(paymentMethodName, trxName);

		// BP del vendedor + contacto por email
		BPartnerContactRef bpContact = getBPartnerAndContactBySalesRep(email, displayName, addressComment, trxName);
		org.compiere.model.MBPartner bp = bpContact.bp;

		// ===== Crear cabecera de orden
		org.compiere.model.MOrder order = new org.compiere.model.MOrder(getCtx(), 0, trxName);
		order.setAD_Org_ID(getAD_Org_ID());
		order.setIsSOTrx(true);
		order.setC_DocTypeTarget_ID(p_C_DocTypeTarget_ID);
		order.setM_Warehouse_ID(p_M_Warehouse_ID);
		order.setM_PriceList_ID(p_M_PriceList_ID);
		order.setSalesRep_ID(p_SalesRep_ID);
		order.setC_BPartner_ID(bp.getC_BPartner_ID());
		if (bpContact.adUserId > 0) {
			order.setAD_User_ID(bpContact.adUserId);
		}

		// Takes the first location of the sales rep's partner; a partner with no location fails
		// the order.
		int locId = getDefaultLocationId(bp);
		if (locId <= 0) {
			throw new AdempiereException("BPartner sin ubicaci\u00f3n: " + bp.getValue());
		}
		order.setC_BPartner_Location_ID(locId);
		order.setDateOrdered(tsCreated);
		order.setDatePromised(tsCreated);
		order.setDateAcct(tsCreated);
		// DocumentNo is set to the Shopify reference so that existsOrderByExternalRef finds this
		// order on later runs.
		order.setDocumentNo(orderRef);
		order.setPOReference(".");
		order.setDescription("Shopify: " + orderId);
		// The payment ID and the financial status are stored as received in custom columns, and
		// either one may be null.
		order.set_CustomColumn("AJC_ShopifyPayment", paymentId);
		order.set_CustomColumn("AJC_ShopifyFinancialStatus", financialStatus);
		if (!Util.isEmpty(tenderTypeRef, true)) {
			order.set_CustomColumn("AJ_TenderTypeRef", tenderTypeRef);
		}
		// Saved before the lines are built, since each MOrderLine is created from this header and
		// needs its record ID.
		order.saveEx();

		// ===== Líneas (lanza excepción → rollback si hay faltantes)
		createOrderLines(order, node, plvId, trxName);

		// Completar si aplica
		String completionStatus = "No solicitado";
		// These defaults describe the case where completion was not requested; each branch below
		// overwrites both texts for the summary.
		String completionReason = "El par\u00e1metro IsComplete no est\u00e1 activo.";
		if (p_AutoComplete) {
			if (isShopifyOrderPaid(financialStatus)) {
				order.setDocAction(org.compiere.model.MOrder.DOCACTION_Complete);
				// processIt can return true without reaching Completed, so the resulting status is
				// checked as well. Either failure throws and rolls back the whole order, header
				// and lines included.
				boolean ok = order.processIt(org.compiere.model.MOrder.DOCACTION_Complete);
				boolean isCompleted = ok && org.compiere.model.MOrder.STATUS_Completed.equals(order.getDocStatus());
				if (!isCompleted) {
					String msg = order.getProcessMsg();
					throw new AdempiereException("Fall\u00f3 completar: " + (msg != null ? msg : "sin detalle"));
				}
				// Saved after processing, so the completed state is stored within this order's
				// transaction.
				order.saveEx();
				completionStatus = "Completada";
				completionReason = "Shopify informa estado financiero pagado.";
			} else {
				// An unpaid order is kept as a saved draft and still counts as created; only the
				// reason text records why completion was skipped.
				completionStatus = "Borrador";
				completionReason = "No se complet\u00f3 porque Shopify informa estado financiero '"
						+ (!Util.isEmpty(financialStatus, true) ? financialStatus : "sin estado")
						+ "'. Solo se completa con estado 'PAID'.";
				// Dejar la orden como borrador (aún no se completa).
				order.saveEx();
			}
		}

		String docNo = order.getDocumentNo();
		// Falls back to the record ID when no document number is stored, so each summary row keeps
		// an identifier.
		if (Util.isEmpty(docNo, true)) {
			docNo = "ID:" + order.getC_Order_ID();
		}
		String bpName = bp.getName();
		return new ImportedOrderRow(docNo, orderRef, tsCreated, bpName, financialStatus, order.getDocStatus(), completionStatus, completionReason);
	}

	/**
	 * Crea las líneas de la orden a partir del JSON de Shopify. Valida que todos
	 * los productos tengan SKU y precio. Lanza excepción si hay faltantes,
	 * forzando el rollback de la transacción por orden.
	 */
	private void createOrderLines(org.compiere.model.MOrder order, JsonObject node, int plvId, String trxName) {

		// ======= Items
		JsonObject lineItems = optObject(node, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		// Lines are numbered 10, 20, 30 and so on for the items, and the shipping and discount
		// lines continue the sequence; skipped items use no number.
		int lineNo = 10;

		if (liEdges != null) {
			for (JsonElement liEdgeElem : liEdges) {
				JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject()
						: null;
				JsonObject liNode = optObject(liEdge, "node");
				if (liNode == null) {
					continue;
				}

				Integer qty = null;
				if (liNode.has("quantity") && !liNode.get("quantity").isJsonNull()) {
					qty = liNode.get("quantity").getAsInt();
				}
				// An item with no quantity, or with a quantity of zero or less, produces no line
				// and no error.
				if (qty == null || qty <= 0) {
					continue;
				}

				// The variant SKU is used only when the line's own sku is null; an empty string is
				// kept as it is and finds no product.
				String sku = optString(liNode, "sku");
				if (sku == null) {
					JsonObject variant = optObject(liNode, "variant");
					sku = optString(variant, "sku");
				}

				// Precio
				JsonObject priceSet = optObject(liNode, "originalUnitPriceSet");
				JsonObject shopMoney = optObject(priceSet, "shopMoney");
				// A missing or unreadable unit price becomes zero instead of failing the line.
				java.math.BigDecimal price = optDecimal(shopMoney, "amount");
				if (price == null) {
					price = java.math.BigDecimal.ZERO;
				}

				// Producto por SKU
				org.compiere.model.MProduct product = getProductBySKU(sku, trxName);
				// An unknown SKU throws and fails the whole order; the message shows a placeholder
				// when the SKU is blank.
				if (product == null) {
					throw new AdempiereException("Producto no encontrado para SKU: "
							+ (!Util.isEmpty(sku, true) ? sku : "(SKU vac\u00edo)"));
				}

				// Aseguramos precio en PLV si AutoAdd=Y; si no existe y no se permite autoagregar, falla la orden completa
				if (!ensureProductInPriceList(plvId, product, price, trxName)) {
					throw new AdempiereException(
							"Producto sin precio en lista y AutoAddToPriceList=N: "
									+ (!Util.isEmpty(sku, true) ? sku : "ID:" + product.getM_Product_ID())
									+ " en PLV " + plvId);
				}

				org.compiere.model.MOrderLine ol = new org.compiere.model.MOrderLine(order);
				// The true argument also sets the line's UOM from the product.
				ol.setM_Product_ID(product.getM_Product_ID(), true);
				ol.setQty(new java.math.BigDecimal(qty));
				// List, actual, entered and limit prices all take the Shopify unit price, so each
				// line carries the store's price.
				ol.setPrice(price);
				ol.setPriceEntered(price);
				ol.setPriceList(price);
				ol.setPriceLimit(price);

				ol.setLine(lineNo);
				ol.saveEx();
				lineNo += 10;
			}
		}

		// ======= Flete (shippingLines) => línea del producto especial (1 unidad, price = total)
		ShippingInfo ship = extractShippingInfo(node);
		// A shipping line is created only for a non-zero total; zero or absent shipping lines add
		// nothing.
		if (ship.amount != null && ship.amount.signum() != 0) {
			org.compiere.model.MProduct shipProd = new org.compiere.model.MProduct(getCtx(), p_Shipping_Product_ID,
					trxName);
			// An ID that is not positive after loading means the configured shipping product was
			// not found.
			if (shipProd.getM_Product_ID() <= 0) {
				throw new AdempiereException("Producto de env\u00edo inexistente: ID=" + p_Shipping_Product_ID);
			}

			// Asegurar flete en PLV si AutoAdd=Y; si no existe y no se permite autoagregar, falla completo
			if (!ensureProductInPriceList(plvId, shipProd, ship.amount, trxName)) {
				throw new AdempiereException(
						"Producto de env\u00edo sin precio y AutoAddToPriceList=N en PLV " + plvId);
			}

			org.compiere.model.MOrderLine olShip = new org.compiere.model.MOrderLine(order);
			olShip.setM_Product_ID(p_Shipping_Product_ID, true);
			// One unit at the summed price. For example, shipping lines of 5.00 and 3.50 titled
			// Standard and Express give one line of 8.50 described as Shipping (Shopify) -
			// Standard + Express.
			olShip.setQty(java.math.BigDecimal.ONE);
			olShip.setPrice(ship.amount);
			olShip.setPriceEntered(ship.amount);
			olShip.setPriceList(ship.amount);
			olShip.setPriceLimit(ship.amount);
			olShip.setLine(lineNo);

			String shipDesc = "Shipping (Shopify)";
			if (!Util.isEmpty(ship.title, true)) {
				shipDesc += " - " + ship.title;
			}
			olShip.setDescription(shipDesc);
			olShip.saveEx();
			lineNo += 10;
		}

		// ======= Descuento (discountCode + totalDiscountsSet)
		DiscountInfo discount = extractDiscountInfo(node);
		// A discount line is created only when the order reports a non-zero total discount, and
		// the discount product is required only in that case.
		if (discount.amount != null && discount.amount.signum() != 0) {

			if (p_Discount_Product_ID <= 0) {
				throw new AdempiereException("No se ha Parametrizado ID de producto Descuento (SHOPIFY_DISCOUNT_PRODUCT_ID)." );
			}

			// Obtenemos el producto
			org.compiere.model.MProduct discountProduct = new org.compiere.model.Query(getCtx(),
					org.compiere.model.MProduct.Table_Name, "M_Product_ID=?", trxName)
					.setParameters(p_Discount_Product_ID)
					.first();

			if (discountProduct == null || discountProduct.getM_Product_ID() <= 0) {
				throw new AdempiereException("Producto de Descuento inexistente: ID=" + p_Discount_Product_ID);
			}

			// Aseguramos descuento en PLV si AutoAdd=Y; si no existe y no se permite autoagregar, falla completo
			if (!ensureProductInPriceList(plvId, discountProduct, discount.amount, trxName)) {
				throw new AdempiereException(
						"Producto " + discountProduct.getName()
								+ " sin precio y AutoAddToPriceList=N en PLV " + plvId);
			}

			org.compiere.model.MOrderLine olDisc = new org.compiere.model.MOrderLine(order);
			// One unit at the negated total; for example, a totalDiscountsSet of 12.00 becomes a
			// line of -12.00 that lowers the order total.
			olDisc.setM_Product_ID(p_Discount_Product_ID, true);
			olDisc.setQty(java.math.BigDecimal.ONE);
			olDisc.setPrice(discount.amount); // negativo
			olDisc.setPriceEntered(discount.amount);
			olDisc.setPriceList(discount.amount);
			olDisc.setPriceLimit(discount.amount);
			olDisc.setLine(lineNo);

			String discountDesc = "Descuento";
			if (!Util.isEmpty(discount.discountCode, true)) {
				discountDesc += " - " + discount.discountCode;
			}
			olDisc.setDescription(discountDesc);
			olDisc.saveEx();
		}
	}

	// =========================
	// HTTP + JSON parsing
	// =========================

	private String buildGraphQLQuery() {
		// Nota: Shopify Orders GraphQL
		// - `displayFinancialStatus` es un string enum (p.ej. PAID).
		// - Método/gateway viene en `paymentGatewayNames` (ej. ["manual"]).
		// Campo related financiero: `displayFinancialStatus`.
		return "query ListOrders($first:Int!,$cursor:String,$query:String){"
				+ "  orders(first: $first, after: $cursor, query: $query, sortKey: CREATED_AT, reverse: false){"
				+ "    edges{"
				+ "      cursor"
				+ "      node{"
				+ "        id name createdAt displayFinancialStatus currencyCode "
				+ "        paymentGatewayNames "
				+ "        totalPriceSet{ shopMoney{ amount currencyCode } } "
				+ "        customer{ id displayName email } "
				+ "        shippingAddress{ name company address1 address2 city province zip country phone } "
				+ "        billingAddress{ name company address1 address2 city province zip country phone } "
				+ "        shippingLines(first: 100){"
				+ "          edges{"
				+ "            node{"
				+ "              title "
				+ "              originalPriceSet{ shopMoney{ amount currencyCode } } "
				+ "              discountedPriceSet{ shopMoney{ amount currencyCode } } "
				+ "            }"
				+ "          }"
				+ "        }"
				+ "        lineItems(first: 100){"
				+ "          edges{"
				+ "            node{"
				+ "              quantity "
				+ "              originalUnitPriceSet{ shopMoney{ amount currencyCode } } "
				+ "              sku variant{ sku } product{ id title } name "
				+ "            }"
				+ "          }"
				+ "        }"
				+ "        discountCode "
				+ "        totalDiscountsSet{shopMoney{amount currencyCode}}"
				+ "        transactions{paymentId}"
				+ "      }"
				+ "    }"
				+ "    pageInfo{ hasNextPage endCursor }"
				+ "  }"
				+ "}";
	}

	/**
	 * Identificador funcional de la orden en Shopify usado para deduplicación y trazabilidad.
	 * Prioriza el nombre visible de la orden (#1001) y usa el GID como fallback consistente.
	 */
	private String getOrderRef(JsonObject node) {
		if (node == null) {
			return null;
		}
		String orderName = optString(node, "name");
		String orderId = optString(node, "id");
		// Same rule as the reference in importSingleOrder, so the duplicate check and the stored
		// DocumentNo agree.
		return !Util.isEmpty(orderName, true) ? orderName : orderId;
	}

	/**
	 * Placeholder used in logs and in the failure table when an order has neither a name nor an
	 * id.
	 */
	private String safeOrderRef(String orderRef) {
		return !Util.isEmpty(orderRef, true) ? orderRef : "(sin nombre)";
	}

	/**
	 * Verifica si existe una orden de venta en C_Order cuya referencia termine con el
	 * nombre de orden de Shopify (ej. #1001). Se usa LIKE para tolerar prefijos.
	 */
	private boolean existsOrderByExternalRef(String shopifyOrderName, String trxName) {
		// A blank reference returns false without running a query.
		if (Util.isEmpty(shopifyOrderName, true)) {
			return false;
		}
		// LIKE with a leading wildcard matches any DocumentNo ending with the reference; only
		// active sales orders of the current client count.
		final String where = "IsSOTrx='Y' AND DocumentNo LIKE ?";
		return new org.compiere.model.Query(getCtx(), org.compiere.model.MOrder.Table_Name, where, trxName)
				.setClient_ID()
				.setOnlyActiveRecords(true)
				.setParameters("%" + shopifyOrderName)
				.match();
	}

	// =========================
	// BPartner (Customer) + Location
	// =========================

	private static final class BPartnerContactRef {

		/**
		 * Partner of the sales rep, the same for every imported order.
		 */
		final org.compiere.model.MBPartner bp;
		final int adUserId; // puede ser 0 si no se generó contacto

		BPartnerContactRef(org.compiere.model.MBPartner bp, int adUserId) {
			this.bp = bp;
			this.adUserId = adUserId;
		}
	}

	/**
	 * Always returns the sales rep's partner. The contact is reused when an active contact of that
	 * partner has the same lower-cased email and is created otherwise. adUserId stays 0 when the
	 * customer has no email.
	 */
	private BPartnerContactRef getBPartnerAndContactBySalesRep(String email, String displayName, String addressComment,
			String trxName) {
		org.compiere.model.MBPartner bp = getSalesRepBPartner(trxName);
		String key = normalizeEmail(email);
		int contactId = 0;
		if (!Util.isEmpty(key, true)) {
			contactId = getContactIdByEmail(bp.getC_BPartner_ID(), key, trxName);
			if (contactId <= 0) {
				contactId = createContactForBPartner(bp, key, displayName, addressComment, trxName);
			}
		}
		return new BPartnerContactRef(bp, contactId);
	}

	private void validateSalesRepBPartner(String trxName) {
		// Loading the partner is the whole validation: getSalesRepBPartner throws for a missing
		// user, for a user without a partner, or for a partner that cannot be loaded.
		getSalesRepBPartner(trxName);
	}

	private void validateADUserTypeColumn(String trxName) {
		// Counts the active dictionary columns named Type on the AD_User table.
		// createContactForBPartner writes that column, so the run stops early when it is not
		// defined.
		String sql = "SELECT COUNT(1) FROM AD_Column c " + "INNER JOIN AD_Table t ON t.AD_Table_ID = c.AD_Table_ID "
				+ "WHERE t.TableName=? AND c.ColumnName=? AND c.IsActive='Y'";
		int count = DB.getSQLValueEx(trxName, sql, org.compiere.model.MUser.Table_Name, COL_USER_TYPE);
		if (count <= 0) {
			throw new AdempiereException("No existe la columna AD_User.Type. No se puede crear contacto con tipo WEB.");
		}
	}

	/**
	 * Trims the status and ignores case, so paid and PAID with surrounding spaces both count; a
	 * null or blank status counts as unpaid.
	 */
	private boolean isShopifyOrderPaid(String financialStatus) {
		return !Util.isEmpty(financialStatus, true)
				&& SHOPIFY_FINANCIAL_STATUS_PAID.equalsIgnoreCase(financialStatus.trim());
	}

	/**
	 * Loaded again for each order, using that order's transaction name.
	 */
	private org.compiere.model.MBPartner getSalesRepBPartner(String trxName) {
		org.compiere.model.MUser salesRep = new org.compiere.model.MUser(getCtx(), p_SalesRep_ID, trxName);
		if (salesRep.getAD_User_ID() <= 0) {
			throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
		}
		int cBPartnerId = salesRep.getC_BPartner_ID();
		if (cBPartnerId <= 0) {
			throw new AdempiereException("El vendedor AD_User_ID=" + p_SalesRep_ID
					+ " no tiene Socio de Negocio asociado");
		}
		org.compiere.model.MBPartner bp = new org.compiere.model.MBPartner(getCtx(), cBPartnerId, trxName);
		if (bp.getC_BPartner_ID() <= 0) {
			throw new AdempiereException("No existe Socio de Negocio asociado al vendedor AD_User_ID="
					+ p_SalesRep_ID + ", C_BPartner_ID=" + cBPartnerId);
		}
		return bp;
	}

	/**
	 * Trims and lower-cases the email, so matching ignores case. Blank input gives null, which
	 * skips both the contact lookup and contact creation.
	 */
	private String normalizeEmail(String email) {
		if (Util.isEmpty(email, true)) {
			return null;
		}
		return email.trim().toLowerCase();
	}

	/**
	 * Matches only active contacts of the given partner within the client, comparing LOWER(EMail)
	 * with the lower-cased key; the first row found is used.
	 */
	private int getContactIdByEmail(int cBPartnerId, String email, String trxName) {
		if (cBPartnerId <= 0 || Util.isEmpty(email, true)) {
			return 0;
		}
		org.compiere.model.MUser user = new org.compiere.model.Query(getCtx(), org.compiere.model.MUser.Table_Name,
				"C_BPartner_ID=? AND LOWER(EMail)=?", trxName)
				.setClient_ID()
				.setOnlyActiveRecords(true)
				.setParameters(cBPartnerId, email.trim().toLowerCase())
				.first();
		return user != null ? user.getAD_User_ID() : 0;
	}

	private int createContactForBPartner(org.compiere.model.MBPartner bp, String email, String displayName,
			String addressComment, String trxName) {
		if (bp == null || bp.getC_BPartner_ID() <= 0) {
			throw new AdempiereException("No se puede crear contacto Shopify: Socio de Negocio inv\u00e1lido");
		}
		if (Util.isEmpty(email, true)) {
			return 0;
		}
		// The name is the Shopify display name in title case, so ALPHA  BETA becomes Alpha Beta;
		// without a display name, the email itself is used.
		String contactName = toTitleCase(displayName);
		if (Util.isEmpty(contactName, true)) {
			contactName = email.trim().toLowerCase();
		}

		org.compiere.model.MUser user = new org.compiere.model.MUser(getCtx(), 0, trxName);
		user.setAD_Org_ID(getAD_Org_ID());
		user.setC_BPartner_ID(bp.getC_BPartner_ID());
		user.setName(contactName);
		user.setEMail(email.trim().toLowerCase());
		if (!Util.isEmpty(addressComment, true)) {
			// The address text goes into the comments only here, so it reflects the order on which
			// the contact was first created.
			user.setComments(addressComment);
		}
		// Marks the contact as coming from the web store through the custom Type column.
		user.set_CustomColumn(COL_USER_TYPE, USER_TYPE_WEB);
		user.saveEx();
		return user.getAD_User_ID();
	}

	private int getDefaultLocationId(org.compiere.model.MBPartner bp) {
		// With requery false, the partner may answer from its cached list. The first location in
		// that list is used, and an empty list gives 0.
		org.compiere.model.MBPartnerLocation[] locs = bp.getLocations(false);
		return (locs != null && locs.length > 0) ? locs[0].getC_BPartner_Location_ID() : 0;
	}

	// =========================
	// SKU/PRICE list helpers
	// =========================

	private int getPriceListVersionId(int priceListId, Timestamp when, String trxName) {
		// Sorting by ValidFrom descending and taking the first value picks the latest version that
		// starts on or before the order time. With versions V1 and a later V2, an order after V2
		// starts gets V2, and one placed between the two starts gets V1.
		String sql = "SELECT plv.M_PriceList_Version_ID " + "FROM M_PriceList_Version plv "
				+ "WHERE plv.M_PriceList_ID=? AND plv.ValidFrom <= ? " + "ORDER BY plv.ValidFrom DESC";
		return DB.getSQLValue(trxName, sql, priceListId, when);
	}

	private boolean hasProductPrice(int plvId, int productId, String trxName) {
		final String where = "M_PriceList_Version_ID=? AND M_Product_ID=?";
		// Only active product price rows count as present.
		return new org.compiere.model.Query(getCtx(), org.compiere.model.MProductPrice.Table_Name, where, trxName)
				.setOnlyActiveRecords(true)
				.setParameters(plvId, productId)
				.match();
	}

	private void createProductPrice(int plvId, int productId, java.math.BigDecimal price, String trxName) {
		// A null price is stored as zero.
		if (price == null) {
			price = java.math.BigDecimal.ZERO;
		}
		org.compiere.model.MProductPrice pp = new org.compiere.model.MProductPrice(getCtx(), 0, trxName);
		pp.setM_PriceList_Version_ID(plvId);
		pp.setM_Product_ID(productId);
		// List, standard and limit prices all take the same Shopify amount.
		pp.setPriceList(price);
		pp.setPriceStd(price);
		pp.setPriceLimit(price);
		pp.saveEx();
	}

	/**
	 * Returns true when a price row already exists, whatever its amount, and leaves that amount
	 * unchanged. Otherwise a row is created only when auto-add is on; false tells the caller to
	 * fail the order.
	 */
	private boolean ensureProductInPriceList(int plvId, org.compiere.model.MProduct product, java.math.BigDecimal price,
			String trxName) {
		if (hasProductPrice(plvId, product.getM_Product_ID(), trxName)) {
			return true;
		}
		if (p_AutoAddToPL) {
			createProductPrice(plvId, product.getM_Product_ID(), price, trxName);
			return true;
		}
		return false;
	}

	/**
	 * Walks the same line items as createOrderLines, with the same SKU fallback. Keys are trimmed
	 * and upper-cased, so SKUs that differ only in case are reported once, and all blank SKUs
	 * share a single placeholder entry.
	 */
	private Set<String> collectMissingSkus(JsonObject orderNode, String trxName) {
		Set<String> missing = new HashSet<>();
		if (orderNode == null) {
			return missing;
		}
		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null) {
			return missing;
		}
		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
			JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null) {
				continue;
			}
			String sku = optString(liNode, "sku");
			if (sku == null) {
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}
			if (Util.isEmpty(sku, true) || getProductBySKU(sku, trxName) == null) {
				String key = Util.isEmpty(sku, true) ? "(SKU vac\u00edo)" : sku.trim().toUpperCase();
				missing.add(key);
			}
		}
		return missing;
	}

	/**
	 * Obtiene los SKU/ID de productos de la orden que no tienen precio en la
	 * versión de lista vigente (PLV). Este listado se usa para fallar la orden
	 * completa cuando AutoAddToPriceList está desactivado.
	 */
	private Set<String> collectProductsWithoutPrice(JsonObject orderNode, int plvId, String trxName) {
		Set<String> missing = new HashSet<>();
		if (orderNode == null) {
			return missing;
		}
		JsonObject lineItems = optObject(orderNode, "lineItems");
		JsonArray liEdges = lineItems != null ? lineItems.getAsJsonArray("edges") : null;
		if (liEdges == null) {
			return missing;
		}
		for (JsonElement liEdgeElem : liEdges) {
			JsonObject liEdge = (liEdgeElem != null && liEdgeElem.isJsonObject()) ? liEdgeElem.getAsJsonObject() : null;
			JsonObject liNode = optObject(liEdge, "node");
			if (liNode == null) {
				continue;
			}

			String sku = optString(liNode, "sku");
			if (sku == null) {
				JsonObject variant = optObject(liNode, "variant");
				sku = optString(variant, "sku");
			}

			org.compiere.model.MProduct p = getProductBySKU(sku, trxName);
			if (p == null) {
				// Los SKU inexistentes se reportan en collectMissingSkus.
				continue;
			}

			if (!hasProductPrice(plvId, p.getM_Product_ID(), trxName)) {
				// Reported as the trimmed, upper-cased SKU, matching the key style of
				// collectMissingSkus.
				missing.add(!Util.isEmpty(sku, true) ? sku.trim().toUpperCase() : "ID:" + p.getM_Product_ID());
			}
		}
		return missing;
	}

	/**
	 * Busca producto por: 1) description (trim, upper), 2) value (trim, upper), 3) SKU.
	 */
	private org.compiere.model.MProduct getProductBySKU(String sku, String trxName) {
		if (Util.isEmpty(sku, true)) {
			return null;
		}
		// Each step upper-cases the column and compares it with this key, restricted to the
		// current client; the first row found at a step is returned, and later steps are not
		// tried.
		String key = sku.trim().toUpperCase();

		org.compiere.model.MProduct p = new org.compiere.model.Query(getCtx(), org.compiere.model.MProduct.Table_Name,
				"UPPER(Description)=?", trxName)
				.setClient_ID()
				.setParameters(key)
				.first();
		if (p != null) {
			return p;
		}

		// Fallback por Value
		p = new org.compiere.model.Query(getCtx(), org.compiere.model.MProduct.Table_Name,
				"UPPER(Value)=?", trxName)
				.setClient_ID()
				.setParameters(key)
				.first();
		if (p != null) {
			return p;
		}

		// Fallback por SKU
		p = new org.compiere.model.Query(getCtx(), org.compiere.model.MProduct.Table_Name,
				"UPPER(SKU)=?", trxName)
				.setClient_ID()
				.setParameters(key)
				.first();
		return p;
	}

	/**
	 * Extrae el id de transacción de Shopify desde transactions.paymentId.
	 *
	 * @param orderNode nodo principal de la orden Shopify
	 * @return primer paymentId no vacío o null si no existe
	 */
	private String extractPaymentId(JsonObject orderNode) {
		// A missing or null transactions field gives null, so no payment ID is stored.
		JsonArray transactions = (orderNode == null || !orderNode.has("transactions") || orderNode.get("transactions").isJsonNull())
				? null
				: orderNode.getAsJsonArray("transactions");
		if (transactions == null) {
			return null;
		}
		for (JsonElement trx : transactions) {
			if (trx == null || trx.isJsonNull()) {
				continue;
			}
			// The first non-blank paymentId is returned; earlier transactions without one are
			// passed over.
			JsonObject trxObject = trx.getAsJsonObject();
			String paymentId = optString(trxObject, "paymentId");
			if (!Util.isEmpty(paymentId, true)) {
				return paymentId;
			}
		}
		return null;
	}

	/**
	 * Extrae el método de pago desde paymentGatewayNames.
	 */
	private String extractPaymentMethod(JsonObject orderNode) {
		if (orderNode == null || !orderNode.has("paymentGatewayNames")
				|| orderNode.get("paymentGatewayNames").isJsonNull()) {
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
			// Returns the first non-blank gateway name, trimmed.
			String value = elem.getAsString();
			if (!Util.isEmpty(value, true)) {
				return value.trim();
			}
		}
		return null;
	}

	/**
	 * Resuelve AJ_TenderTypeRef en Valor de Referencia (AD_Ref_List.Value),
	 * comparando y guardando solo el código (Value), no el nombre visible.
	 *
	 * Lógica:
	 * 1) Si existe coincidencia por nombre en la lista, retorna el Value.
	 * 2) Si no hay coincidencia, retorna AJ_TENDER_TYPE_DEFAULT_VALUE.
	 */
	private String getTenderTypeRefValue(String shopifyPaymentMethodName, String trxName) {
		if (Util.isEmpty(shopifyPaymentMethodName, true)) {
			return null;
		}

		// Both sides are trimmed and upper-cased, so manual, Manual and MANUAL with spaces all
		// match a list entry named Manual. The entry's Value, not its Name, is stored on the
		// order.
		String sql = "SELECT rl.Value " +
				"FROM AD_Ref_List rl " +
				"WHERE rl.AD_Reference_ID=? " +
				"AND rl.IsActive='Y' " +
				"AND UPPER(TRIM(rl.Name)) = UPPER(TRIM(?))";

		// Takes the value of the first row; a database error raises an exception, which fails this
		// order.
		String value = org.compiere.util.DB.getSQLValueStringEx(
				trxName,
				sql,
				AJ_TENDER_TYPE_REFERENCE_ID,
				shopifyPaymentMethodName.trim());

		if (!Util.isEmpty(value, true)) {
			return value;
		}

		return AJ_TENDER_TYPE_DEFAULT_VALUE;
	}

	private String buildShopifyAddressComment(JsonObject orderNode) {
		if (orderNode == null) {
			return null;
		}

		// The shipping address is preferred; the billing address is used only when there is no
		// shipping address, and the header line states which one was used.
		JsonObject address = optObject(orderNode, "shippingAddress");
		String title = "Direccion despacho Shopify";
		if (address == null) {
			address = optObject(orderNode, "billingAddress");
			title = "Direccion facturacion Shopify";
		}
		if (address == null) {
			return null;
		}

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

		// The trim drops the newline after the last line; a result with no text at all becomes
		// null.
		String result = sb.toString().trim();
		return Util.isEmpty(result, true) ? null : result;
	}

	/**
	 * A null value writes the label alone, which is how the title line is produced. A blank value
	 * writes nothing. Otherwise the line reads Label: value, with the value trimmed.
	 */
	private void appendCommentLine(StringBuilder sb, String label, String value) {
		if (sb == null || Util.isEmpty(label, true)) {
			return;
		}
		if (value == null) {
			sb.append(label).append("\n");
			return;
		}
		if (!Util.isEmpty(value, true)) {
			sb.append(label).append(": ").append(value.trim()).append("\n");
		}
	}

	// =========================
	// JSON helpers (Gson)
	// =========================

	private static String optString(JsonObject obj, String prop) {
		// Gives null when the object is null, lacks the property or holds JSON null; a present
		// value is read with getAsString.
		return (obj != null && obj.has(prop) && !obj.get(prop).isJsonNull()) ? obj.get(prop).getAsString() : null;
	}

	/**
	 * Same null rules as optString, so lookups can be chained along an absent path without null
	 * checks.
	 */
	private static JsonObject optObject(JsonObject obj, String prop) {
		return (obj != null && obj.has(prop) && !obj.get(prop).isJsonNull()) ? obj.getAsJsonObject(prop) : null;
	}

	/**
	 * Parses the amount string into an exact BigDecimal, so 19.90 keeps its scale. A missing or
	 * unparsable amount gives null, leaving the default to the caller.
	 */
	private static java.math.BigDecimal optDecimal(JsonObject obj, String prop) {
		String s = optString(obj, prop);
		if (s == null) {
			return null;
		}
		try {
			return new java.math.BigDecimal(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The JsonParser instance API is deprecated in Gson, hence the suppression. A body that is not
	 * a JSON object throws here and aborts doIt.
	 */
	@SuppressWarnings("deprecation")
	protected JsonObject parseJson(String jsonString) throws JsonParseException {
		return new JsonParser().parse(jsonString).getAsJsonObject();
	}

	/**
	 * Walks the cause chain to its deepest throwable. The top-level message is preferred; the
	 * deepest cause's message is used only when that one is blank, and the class name is the last
	 * resort.
	 */
	private String getRootErrorMessage(Exception e) {
		if (e == null) {
			return "Error desconocido";
		}
		Throwable last = e;
		Throwable t = e;
		while (t != null) {
			last = t;
			t = t.getCause();
		}
		String msg = e.getMessage();
		if (Util.isEmpty(msg, true) && last != null) {
			msg = last.getMessage();
		}
		if (Util.isEmpty(msg, true)) {
			msg = e.getClass().getName();
		}
		return msg;
	}

	/**
	 * One row per committed order for the summary table. It is built after completion, so
	 * docStatus holds the order's final state.
	 */
	private static final class ImportedOrderRow {

		final String docNo;
		final String shopifyRef;
		final Timestamp createdAt;
		final String bpartner;
		final String shopifyFinancialStatus;
		final String docStatus;
		final String completionStatus;
		final String completionReason;

		ImportedOrderRow(String docNo, String shopifyRef, Timestamp createdAt, String bpartner,
				String shopifyFinancialStatus, String docStatus, String completionStatus, String completionReason) {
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

	// =========================
	// Special lines: Shipping / Discount
	// =========================

	private static final class ShippingInfo {

		final java.math.BigDecimal amount; // shopMoney.amount
		final String title;

		ShippingInfo(java.math.BigDecimal amount, String title) {
			// A null amount becomes zero, so callers only need to test the sign.
			this.amount = (amount == null) ? java.math.BigDecimal.ZERO : amount;
			this.title = title;
		}
	}

	private static final class DiscountInfo {

		final java.math.BigDecimal amount;  // negativo
		final String discountCode;

		DiscountInfo(java.math.BigDecimal amount, String discountCode) {
			this.amount = (amount == null) ? java.math.BigDecimal.ZERO : amount;
			this.discountCode = discountCode;
		}
	}

	/**
	 * Adds up each shipping line's discounted shop amount, falling back to the original amount
	 * when the discounted one is missing or unreadable. Non-blank titles are joined with +.
	 */
	private ShippingInfo extractShippingInfo(JsonObject orderNode) {
		java.math.BigDecimal total = java.math.BigDecimal.ZERO;
		StringJoiner titles = new StringJoiner(" + ");

		JsonObject shippingLines = optObject(orderNode, "shippingLines");
		JsonArray slEdges = (shippingLines != null) ? shippingLines.getAsJsonArray("edges") : null;
		if (slEdges == null) {
			return new ShippingInfo(java.math.BigDecimal.ZERO, null);
		}

		for (JsonElement slEdgeElem : slEdges) {
			JsonObject slEdge = (slEdgeElem != null && slEdgeElem.isJsonObject()) ? slEdgeElem.getAsJsonObject() : null;
			JsonObject slNode = optObject(slEdge, "node");
			if (slNode == null) {
				continue;
			}

			String title = optString(slNode, "title");
			if (!Util.isEmpty(title, true)) {
				titles.add(title);
			}

			// Preferir discountedPriceSet si existe; si no, originalPriceSet
			java.math.BigDecimal ship = null;

			// primero discountedPriceSet
			JsonObject dps = optObject(slNode, "discountedPriceSet");
			if (dps != null) {
				JsonObject sMoney = optObject(dps, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}
			// luego originalPriceSet
			if (ship == null) {
				JsonObject ops = optObject(slNode, "originalPriceSet");
				JsonObject sMoney = optObject(ops, "shopMoney");
				ship = optDecimal(sMoney, "amount");
			}

			if (ship != null) {
				total = total.add(ship);
			}
		}

		return new ShippingInfo(total, titles.length() > 0 ? titles.toString() : null);
	}

	private DiscountInfo extractDiscountInfo(JsonObject orderNode) {
		String code = optString(orderNode, "discountCode");
		java.math.BigDecimal priceDiscount = java.math.BigDecimal.ZERO;

		JsonObject priceSet = optObject(orderNode, "totalDiscountsSet");
		JsonObject shopMoney = optObject(priceSet, "shopMoney");
		java.math.BigDecimal amount = optDecimal(shopMoney, "amount");

		if (amount != null) {
			// Negated so the discount line reduces the order; for example, 12.00 becomes -12.00.
			priceDiscount = amount.negate();
		}

		// A missing discount code falls back to the literal Descuento.
		return new DiscountInfo(priceDiscount, (code != null) ? code : "Descuento");
	}

	// =========================
	// HTML summary helpers
	// =========================
	private String buildHtmlSummary(int created, int skipped, int failed, List<String> failedDetails,
			boolean autoAddToPL, List<ImportedOrderRow> importedOrders) {
		// Caps the imported-orders table at 500 rows and adds a note with the total when there are
		// more; the failure table has no cap.
		final int MAX_LIST = 500;
		int completed = 0;
		int draftNotCompleted = 0;
		if (importedOrders != null) {
			for (ImportedOrderRow r : importedOrders) {
				if (r != null && org.compiere.model.MOrder.STATUS_Completed.equals(r.docStatus)) {
					completed++;
				} else if (r != null && "Borrador".equals(r.completionStatus)) {
					draftNotCompleted++;
				}
			}
		}

		StringBuilder html = new StringBuilder();
		// Styles are inlined, so the summary carries its own formatting in the process result.
		html.append("<meta charset=\"UTF-8\"/>")
				.append("<style>")
				.append(".card{border:1px solid #e5e7eb;border-radius:10px;padding:16px;background:#fff;}")
				.append("h1{font-size:16px;margin:0 0 12px 0;color:#111827;}")
				.append(".kpi{display:flex;gap:12px;margin:12px 0;flex-wrap:wrap;}")
				.append(".chip{display:inline-flex;align-items:center;gap:6px;border-radius:999px;padding:6px 10px;font-weight:600;}")
				.append(".ok{background:#ecfdf5;color:#065f46;border:1px solid #a7f3d0;}")
				.append(".skip{background:#fff7ed;color:#9a3412;border:1px solid #fed7aa;}")
				.append(".err{background:#fef2f2;color:#991b1b;border:1px solid #fecaca;}")
				.append("details{margin-top:10px;}")
				.append("summary{cursor:pointer;font-weight:600;color:#374151;}")
				.append("ol{margin:8px 0 0 20px;}")
				.append(".note{margin-top:14px;padding:10px 12px;border-radius:8px;background:#f3f4f6;color:#374151;}")
				.append(".mono{font-family:ui-monospace,SFMono-Regular,Menlo,Monaco,Consolas,'Liberation Mono','Courier New',monospace;}")
				.append(".tbl{width:100%;border-collapse:collapse;margin-top:10px;}")
				.append(".tbl th,.tbl td{border:1px solid #e5e7eb;padding:6px 8px;text-align:left;}")
				.append(".tbl thead th{background:#f9fafb;font-weight:700;}")
				.append(".muted{color:#6b7280;}")
				.append("</style>")
				.append("</head>").append("<body>")
				.append("<div class=\"card\">")
				.append("<h1>Resumen de Importaci\u00f3n</h1>")

				.append("<div class=\"kpi\">")
				.append("<span class=\"chip ok\">\u2714 \u00d3rdenes creadas: ").append(created).append("</span>")
				.append("<span class=\"chip skip\">\u26a0 Omitidas (duplicadas): ").append(skipped).append("</span>")
				.append("<span class=\"chip err\">\u274c No importadas: ").append(failed).append("</span>")
				.append("</div>");

		// Detalle de la primera parte: NO importadas con motivo del error
		if (failedDetails != null && !failedDetails.isEmpty()) {
			html.append("<details>")
					.append("<summary>Detalle de \u00f3rdenes NO importadas</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th><th>Error</th>")
					.append("</tr></thead>")
					.append("<tbody>");
			int i = 1;
			// Each detail is escaped before insertion, since it holds order references and error
			// text.
			for (String d : failedDetails) {
				html.append("<tr>")
						.append("<td>").append(i++).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(d)).append("</td>")
						.append("</tr>");
			}
			html.append("</tbody></table>")
					.append("</details>");
		}

		// Detalle de la segunda parte: listado de órdenes importadas
		if (importedOrders != null && !importedOrders.isEmpty()) {
			html.append("<details>")
					.append("<summary>\u00d3rdenes importadas (").append(importedOrders.size()).append(")</summary>")
					.append("<table class=\"tbl\">")
					.append("<thead><tr>")
					.append("<th>#</th><th>Documento</th><th>Ref. Shopify</th><th>Fecha</th><th>Socio de Negocio</th><th>Estado Shopify</th><th>Estado ERP</th><th>Resultado completado</th><th>Motivo</th>")
					.append("</tr></thead>")
					.append("<tbody>");

			// Rows keep the import order and are numbered from 1.
			int limit = Math.min(importedOrders.size(), MAX_LIST);
			for (int i = 0; i < limit; i++) {
				ImportedOrderRow r = importedOrders.get(i);
				html.append("<tr>")
						.append("<td>").append(i + 1).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.docNo)).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.shopifyRef != null ? r.shopifyRef : "(sin ref)")).append("</td>")
						.append("<td>").append(r.createdAt != null ? escapeHtml(r.createdAt.toString()) : "&mdash;").append("</td>")
						.append("<td>").append(escapeHtml(r.bpartner != null ? r.bpartner : "(sin BP)")).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.shopifyFinancialStatus != null ? r.shopifyFinancialStatus : "(sin estado)")).append("</td>")
						.append("<td class=\"mono\">").append(escapeHtml(r.docStatus != null ? r.docStatus : "(sin estado)")).append("</td>")
						.append("<td>").append(escapeHtml(r.completionStatus != null ? r.completionStatus : "")).append("</td>")
						.append("<td>").append(escapeHtml(r.completionReason != null ? r.completionReason : "")).append("</td>")
						.append("</tr>");
			}

			html.append("</tbody></table>");
			if (importedOrders.size() > MAX_LIST) {
				html.append("<div class=\"muted\">Se muestran los primeros ").append(MAX_LIST)
						.append(" registros de ").append(importedOrders.size()).append(".</div>");
			}
			html.append("</details>");
		}

		// Nota sobre el parámetro de lista de precio
		html.append("<div class=\"note\">")
				.append("<strong>Agregar producto a lista de precio:</strong> ")
				.append(autoAddToPL
						? "Activado (se agregan precios autom\u00e1ticamente)."
						: "Desactivado (se bloquean \u00f3rdenes con productos sin precio).")
				.append("</div>")

				.append("</div>");

		return html.toString();
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first, so the entities produced for < and > are not escaped a
		// second time.
		return s.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Convierte un texto a formato título (Primera letra de cada palabra en mayúscula).
	 * 
	 * @param text el texto de entrada
	 * @return el texto convertido a formato título
	 */
	public static String toTitleCase(String text) {
		// Null and empty strings are returned unchanged.
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Lower-cases everything, splits on runs of whitespace and capitalises each word's first
		// character, so " alpha  BETA " becomes "Alpha Beta". A leading space only yields an empty
		// first word, which is skipped.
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
	 * The user's M_Warehouse_ID value takes precedence over the warehouse parameter; the parameter
	 * is required only when the user has no warehouse.
	 */
	private int resolveWarehouseFromSalesRepOrParam(String trxName) {
		if (p_SalesRep_ID <= 0) {
			throw new AdempiereException("Debe indicar SalesRep_ID.");
		}

		org.compiere.model.MUser salesRep = new org.compiere.model.MUser(getCtx(), p_SalesRep_ID, trxName);
		if (salesRep.getAD_User_ID() <= 0) {
			throw new AdempiereException("No existe vendedor/usuario AD_User_ID=" + p_SalesRep_ID);
		}

		int userWarehouseId = salesRep.get_ValueAsInt(COL_USER_WAREHOUSE);
		if (userWarehouseId > 0) {
			return userWarehouseId;
		}

		if (p_M_Warehouse_ID <= 0) {
			throw new AdempiereException("El vendedor no tiene bodega asignada y tampoco se indic\u00f3 bodega en el par\u00e1metro.");
		}

		return p_M_Warehouse_ID;
	}

}
