/*
 * Creates a sales order with its lines after checking the caller's role rights and validating
 * every master record the request names. The two-argument create opens its own transaction, runs
 * the three-argument overload inside it and commits, or rolls back on any runtime exception. The
 * three-argument overload works in the order shown: permission and identity checks, an optional
 * commercial-source check, line-count limits, then loading and checking the partner, both
 * locations, the document type, the warehouse and the price list. After the currency and
 * foreign-customer rules it saves the header, creates each line with its price verified, computes
 * taxes and saves the totals, rechecking price list and currency after each stage.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MDocType;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MProductPricing;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUOM;
import org.compiere.model.MWarehouse;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;

/** Transactional creator for Ilwa sales orders. */
public final class IlwaSalesOrderService {
	private IlwaSalesOrderService() {}
	/**
	 * Immutable request. The shown code never changes it after construction, so the checks and the
	 * order build read the same values.
	 */
	public static final class Request {
		public final int clientId;
		public final int businessPartnerId;
		public final int shipToLocationId;
		public final int billToLocationId;
		public final int warehouseId;
		public final int organizationId;
		public final int documentTypeId;
		public final int priceListId;
		public final Integer currencyId;
		public final long commercialSourceId;
		public final Timestamp dateOrdered;
		public final List<Line> lines;

		public Request(int clientId, int businessPartnerId, int shipToLocationId, int billToLocationId, int warehouseId,
				int organizationId, int documentTypeId, int priceListId, Integer currencyId, Timestamp dateOrdered,
				List<Line> lines) {
			// Defaults commercialSourceId to 0, and create skips the commercial-source check
			// unless the id is positive.
			this(clientId, businessPartnerId, shipToLocationId, billToLocationId, warehouseId, organizationId, documentTypeId,
					priceListId, currencyId, dateOrdered, lines, 0L);
		}

		public Request(int clientId, int businessPartnerId, int shipToLocationId, int billToLocationId, int warehouseId,
				int organizationId, int documentTypeId, int priceListId, Integer currencyId, Timestamp dateOrdered,
				List<Line> lines, long commercialSourceId) {
			this.clientId = clientId;
			this.businessPartnerId = businessPartnerId;
			this.shipToLocationId = shipToLocationId;
			this.billToLocationId = billToLocationId;
			this.warehouseId = warehouseId;
			this.organizationId = organizationId;
			this.documentTypeId = documentTypeId;
			this.priceListId = priceListId;
			this.currencyId = currencyId;
			this.commercialSourceId = commercialSourceId;
			// Copies the mutable Timestamp, so later changes to the caller's object cannot alter
			// the date that was validated.
			this.dateOrdered = dateOrdered == null ? null : new Timestamp(dateOrdered.getTime());
			// A null list becomes an empty one, which create rejects. The copy is unmodifiable, so
			// the line count checked later cannot change.
			this.lines = Collections.unmodifiableList(lines == null ? new ArrayList<Line>() : new ArrayList<>(lines));
		}
	}

	/**
	 * One requested order line. createLine requires a positive product and UOM id, a positive
	 * quantity and a non-null, non-negative price, and the price must equal the list price.
	 */
	public static final class Line {
		public final int productId;
		public final int uomId;
		public final BigDecimal quantity;
		public final BigDecimal price;
		public final boolean discountProduct;
		public final boolean negativePriceApproved;
		public Line(int productId, int uomId, BigDecimal quantity, BigDecimal price, boolean discountProduct,
				boolean negativePriceApproved) {
			this.productId = productId;
			this.uomId = uomId;
			this.quantity = quantity;
			this.price = price;
			this.discountProduct = discountProduct;
			this.negativePriceApproved = negativePriceApproved;
		}
	}

	/**
	 * Owns the whole transaction: nothing is committed unless every check, line and tax step
	 * succeeds.
	 */
	static MOrder create(Properties ctx, Request request) {
		String trxName = Trx.createTrxName("IlwaSalesOrder");
		Trx trx = Trx.get(trxName, true);
		try {
			try {
				MOrder order = create(ctx, request, trxName);
				// A failed commit is turned into an exception, so the catch below rolls back
				// instead of returning an order that was never stored.
				if (!trx.commit())
					throw new AdempiereException("No fue posible confirmar la nota de venta.");
				return order;
			} catch (RuntimeException ex) {
				// Rolls back and rethrows the original exception. The finally block then closes
				// the transaction on every path.
				trx.rollback();
				throw ex;
			}
		} finally {
			trx.close();
		}
	}

	/**
	 * Runs inside the caller's transaction and never commits. The caller decides the outcome, and
	 * any exception leaves partial rows for the caller to roll back.
	 */
	static MOrder create(Properties ctx, Request request, String trxName) {
		MRole role = validateIdentity(ctx, request);
		// Only a positive commercialSourceId is checked. Zero, the default, and negative values
		// skip the check.
		if (request.commercialSourceId > 0)
			IlwaCommercialSource.requireConfirmed(ctx, request.commercialSourceId, request.organizationId,
					trxName);
		if (request.lines.isEmpty())
			throw new IllegalArgumentException("La nota requiere al menos una línea.");
		// The limit is inclusive: 200 lines pass and 201 are rejected before any record is loaded.
		if (request.lines.size() > 200)
			throw new IllegalArgumentException("La nota supera 200 líneas.");
		// Each loader checks read permission before loading the record, then checks role access
		// and business rules on the loaded record.
		MBPartner partner = loadPartner(ctx, role, request, trxName);
		MBPartnerLocation shipTo = loadLocation(ctx, request.shipToLocationId, request.businessPartnerId,
				request.clientId, role, trxName);
		MBPartnerLocation billTo = loadLocation(ctx, request.billToLocationId, request.businessPartnerId,
				request.clientId, role, trxName);
		MDocType docType = loadDocumentType(ctx, role, request, trxName);
		MWarehouse warehouse = loadWarehouse(ctx, role, request, trxName);
		MPriceList priceList = loadPriceList(ctx, role, request, trxName);
		// Checked after both locations load. One location can serve as both addresses only if it
		// has both flags set.
		if (!shipTo.isShipTo() || !billTo.isBillTo())
			throw new IllegalArgumentException("Las direcciones deben estar habilitadas para despacho y facturación respectivamente.");
		validateCurrency(request, priceList);
		validateForeignCustomerPriceList(request, partner, priceList, trxName);

		MOrder order = new MOrder(ctx, 0, trxName);
		order.setClientOrg(request.clientId, request.organizationId);
		order.setIsSOTrx(true);
		order.setC_DocTypeTarget_ID(docType.getC_DocType_ID());
		order.setBPartner(partner);
		// Preserve the chosen dispatch direction; setBPartner() may reset both fields
		// to the partner's default location.
		order.setC_BPartner_Location_ID(shipTo.getC_BPartner_Location_ID());
		// The bill-to partner is always the ordering partner; only the bill-to location can
		// differ.
		order.setBill_BPartner_ID(partner.getC_BPartner_ID());
		order.setBill_Location_ID(billTo.getC_BPartner_Location_ID());
		order.setM_Warehouse_ID(warehouse.getM_Warehouse_ID());
		order.setM_PriceList_ID(priceList.getM_PriceList_ID());
		order.setC_Currency_ID(priceList.getC_Currency_ID());
		// Confirms that the setters kept the requested list and currency before anything is saved.
		if (order.getM_PriceList_ID() != priceList.getM_PriceList_ID()
				|| order.getC_Currency_ID() != priceList.getC_Currency_ID())
			throw new IllegalArgumentException("La orden no conserva la lista o moneda solicitada.");
		// The accounting date is set to the order date.
		order.setDateOrdered(request.dateOrdered);
		order.setDateAcct(request.dateOrdered);
		// The header is saved before any line, so each MOrderLine built from the order refers to a
		// stored order.
		order.saveEx();
		requireCommercialCurrency(order, priceList, "al guardar la cabecera");
		// Lines are created in request order. The first invalid line throws, and the lines saved
		// before it stay in the transaction until it is rolled back.
		for (Line lineRequest : request.lines)
			createLine(ctx, role, order, partner, priceList, lineRequest, request.dateOrdered, trxName);
		// A tax calculation failure must stop the note.
		if (!order.calculateTaxTotal()) {
			throw new AdempiereException("No fue posible calcular los impuestos de la nota de venta.");
		}
		requireCommercialCurrency(order, priceList, "al calcular impuestos");

		// A second save stores the totals that calculateTaxTotal computed.
		order.saveEx();
		requireCommercialCurrency(order, priceList, "al guardar totales");
		return order;
	}

	/**
	 * Checks the request before anything is loaded. It needs a non-null request, write rights on
	 * the sales window, both tables and every column written, the ILWA execute capability, a
	 * client equal to the context client, a positive organization the role can write to, and an
	 * order date after the epoch.
	 */
	private static MRole validateIdentity(Properties ctx, Request request) {
		if (request == null)
			throw new IllegalArgumentException("La solicitud es obligatoria.");
		MRole role = AssistantSecurity.requireRole(ctx);
		MTable orderTable = MTable.get(ctx, "C_Order");
		if (orderTable == null || orderTable.getAD_Window_ID() <= 0)
			throw new SecurityException("La ventana de ventas no está disponible.");
		// The window comes from the C_Order table definition. A missing table or a window id of 0
		// or less is refused before this call.
		AssistantSecurity.requireWindowWrite(ctx, orderTable.getAD_Window_ID());
		AssistantSecurity.requireTableWrite(ctx, MOrder.Table_ID);
		AssistantSecurity.requireTableWrite(ctx, MOrderLine.Table_ID);
		AssistantSecurity.requireFieldsWrite(ctx, MOrder.Table_ID, "AD_Org_ID", "C_DocTypeTarget_ID", "C_BPartner_ID",
				"C_BPartner_Location_ID", "Bill_BPartner_ID", "Bill_Location_ID", "M_Warehouse_ID", "M_PriceList_ID",
				"C_Currency_ID", "DateOrdered");
		AssistantSecurity.requireFieldsWrite(ctx, MOrderLine.Table_ID, "M_Product_ID", "C_UOM_ID", "QtyEntered", "QtyOrdered",
				"PriceEntered", "PriceActual", "Discount");
		if (!AssistantCapabilities.ilwaExecute(ctx))
			throw new SecurityException("ILWA requiere nivel EXECUTE para crear ventas.");
		if (request.clientId != Env.getAD_Client_ID(ctx))
			throw new SecurityException("La compañía de la venta no coincide con el contexto.");
		if (!role.isTableAccess(MOrder.Table_ID, false) || !role.isTableAccess(MOrderLine.Table_ID, false)
				|| request.organizationId <= 0 || !role.isOrgAccess(request.organizationId, true))
			throw new SecurityException("El rol no puede escribir ventas en la organización indicada.");
		// A time of 0 or less is rejected, so the epoch itself and any earlier date count as
		// missing.
		if (request.dateOrdered == null || request.dateOrdered.getTime() <= 0)
			throw new IllegalArgumentException("La fecha de la venta es obligatoria.");
		return role;
	}

	/**
	 * The partner must exist, be active, belong to the request's client and be marked as a
	 * customer.
	 */
	private static MBPartner loadPartner(Properties ctx, MRole role, Request request, String trx) {
		authorizeRead(ctx, MBPartner.Table_ID, request.businessPartnerId, trx, "C_BPartner_ID",
				"AD_Client_ID", "AD_Org_ID", "IsActive", "IsCustomer", "C_BP_Group_ID");
		MBPartner partner = new MBPartner(ctx, request.businessPartnerId, trx);
		requireRead(role, partner);
		// The location lookups below use businessPartnerId, so this check also limits which
		// locations are accepted.
		if (partner.get_ID() <= 0 || !partner.isActive() || partner.getAD_Client_ID() != request.clientId
				|| !partner.isCustomer())
			throw new IllegalArgumentException("El cliente no existe, no está activo o no pertenece a la compañía.");
		return partner;
	}

	private static MBPartnerLocation loadLocation(Properties ctx, int id, int partnerId, int clientId, MRole role,
			String trx) {
		authorizeRead(ctx, MBPartnerLocation.Table_ID, id, trx, "C_BPartner_Location_ID", "AD_Client_ID", "AD_Org_ID",
				"C_BPartner_ID", "IsActive", "IsShipTo", "IsBillTo");
		MBPartnerLocation location = new MBPartnerLocation(ctx, id, trx);
		requireRead(role, location);
		if (location.get_ID() <= 0 || !location.isActive() || location.getAD_Client_ID() != clientId
				|| location.getC_BPartner_ID() != partnerId)
			throw new IllegalArgumentException("La dirección no existe o no corresponde al cliente.");
		return location;
	}

	/**
	 * The document type must have base type SOO and be either shared (organization 0) or owned by
	 * the request's organization. For example, a type in organization 0 fits any organization, but
	 * a type in organization 5 fits only organization 5.
	 */
	private static MDocType loadDocumentType(Properties ctx, MRole role, Request request, String trx) {
		authorizeRead(ctx, MDocType.Table_ID, request.documentTypeId, trx, "C_DocType_ID", "AD_Client_ID", "AD_Org_ID",
				"IsActive", "DocBaseType");
		MDocType type = new MDocType(ctx, request.documentTypeId, trx);
		requireRead(role, type);
		if (type.get_ID() <= 0 || !type.isActive() || type.getAD_Client_ID() != request.clientId
				|| !"SOO".equals(type.getDocBaseType())
				|| (type.getAD_Org_ID() != 0 && type.getAD_Org_ID() != request.organizationId))
			throw new IllegalArgumentException("El tipo documental no es una venta activa de la organización.");
		return type;
	}

	/**
	 * The warehouse organization must equal the request's exactly, with no organization-0
	 * fallback, and the warehouse must have an address.
	 */
	private static MWarehouse loadWarehouse(Properties ctx, MRole role, Request request, String trx) {
		authorizeRead(ctx, MWarehouse.Table_ID, request.warehouseId, trx, "M_Warehouse_ID", "AD_Client_ID", "AD_Org_ID",
				"IsActive", "C_Location_ID");
		MWarehouse warehouse = new MWarehouse(ctx, request.warehouseId, trx);
		requireRead(role, warehouse);
		if (warehouse.get_ID() <= 0 || !warehouse.isActive() || warehouse.getAD_Client_ID() != request.clientId
				|| warehouse.getAD_Org_ID() != request.organizationId || warehouse.getC_Location_ID() <= 0)
			throw new IllegalArgumentException("La bodega no pertenece a la organización o no tiene dirección.");
		return warehouse;
	}

	private static MPriceList loadPriceList(Properties ctx, MRole role, Request request, String trx) {
		authorizeRead(ctx, MPriceList.Table_ID, request.priceListId, trx, "M_PriceList_ID", "AD_Client_ID", "AD_Org_ID",
				"IsActive", "IsSOPriceList", "C_Currency_ID");
		MPriceList priceList = new MPriceList(ctx, request.priceListId, trx);
		requireRead(role, priceList);
		if (priceList.get_ID() <= 0 || !priceList.isActive() || priceList.getAD_Client_ID() != request.clientId
				|| !priceList.isSOPriceList())
			throw new IllegalArgumentException("La lista de precios no es una lista de venta activa.");
		// Picks the newest active version whose ValidFrom is on or before the order date; equal
		// dates go to the higher id. With versions valid from day 1 and day 60, an order on day 40
		// uses the day-1 version, and an order before day 1 finds none and is rejected.
		int version = DB.getSQLValueEx(trx,
				"SELECT M_PriceList_Version_ID FROM adempiere.M_PriceList_Version WHERE M_PriceList_ID=? "
						+ "AND IsActive='Y' AND ValidFrom<=? ORDER BY ValidFrom DESC,M_PriceList_Version_ID DESC FETCH FIRST 1 ROW ONLY",
				request.priceListId, request.dateOrdered);
		if (version <= 0)
			throw new IllegalArgumentException("La lista de precios no tiene versión vigente.");
		return priceList;
	}

	/**
	 * A null currencyId accepts the list's currency; a given id must equal it.
	 */
	private static void validateCurrency(Request request, MPriceList priceList) {
		if (request.currencyId != null && request.currencyId.intValue() != priceList.getC_Currency_ID())
			throw new IllegalArgumentException("La moneda no coincide con la lista de precios.");
	}

	/**
	 * Applies only when the partner's group name, uppercased, contains EXTRANJERO anywhere. Such
	 * customers must use the one USD sales list chosen below.
	 */
	private static void validateForeignCustomerPriceList(Request request, MBPartner partner, MPriceList priceList,
			String trxName) {
		String group = DB.getSQLValueStringEx(trxName,
				"SELECT upper(COALESCE(g.Name,'')) FROM adempiere.C_BP_Group g WHERE g.C_BP_Group_ID=?",
				partner.getC_BP_Group_ID());
		// A partner whose group name does not match, or whose group row is not found, skips the
		// rule.
		if (group == null || !group.contains("EXTRANJERO"))
			return;
		// Organization-specific lists outrank shared ones because of AD_Org_ID DESC, and then the
		// highest id wins. Given an active USD list 1000 in the order's organization and a shared
		// list 1005, list 1000 is required.
		int required = DB.getSQLValueEx(trxName, "SELECT pl.M_PriceList_ID FROM adempiere.M_PriceList pl "
				+ "JOIN adempiere.C_Currency c ON c.C_Currency_ID=pl.C_Currency_ID WHERE pl.AD_Client_ID=? "
				+ "AND pl.AD_Org_ID IN (0,?) AND pl.IsActive='Y' AND pl.IsSOPriceList='Y' AND c.ISO_Code='USD' "
				+ "ORDER BY pl.AD_Org_ID DESC,pl.M_PriceList_ID DESC FETCH FIRST 1 ROW ONLY",
				request.clientId, request.organizationId);
		if (required <= 0)
			throw new IllegalArgumentException(
					"El cliente extranjero requiere una lista USD activa y no existe una configurada.");
		// Any other list is refused, even another active USD list.
		if (required != priceList.getM_PriceList_ID())
			throw new IllegalArgumentException(
					"El cliente extranjero requiere la lista USD configurada; revise lista y moneda antes de guardar.");
	}

	/**
	 * Fails when the order's price list or currency differs from the requested list. The stage
	 * text tells which step changed them.
	 */
	private static void requireCommercialCurrency(MOrder order, MPriceList priceList, String stage) {
		if (order.getM_PriceList_ID() != priceList.getM_PriceList_ID()
				|| order.getC_Currency_ID() != priceList.getC_Currency_ID())
			throw new IllegalArgumentException("La orden cambió la lista o moneda solicitada " + stage
					+ ": lista=" + order.getM_PriceList_ID() + ", moneda=" + order.getC_Currency_ID() + ".");
	}

	/**
	 * Builds one line. It checks the product, UOM and quantity precision, compares the request
	 * price with the list's standard price twice, applies the price-limit policy, sets the tax and
	 * saves the line.
	 */
	private static void createLine(Properties ctx, MRole role, MOrder order, MBPartner partner, MPriceList priceList,
			Line request, Timestamp date, String trx) {
		if (request == null || request.productId <= 0 || request.uomId <= 0 || request.quantity == null
				|| request.quantity.signum() <= 0 || request.price == null)
			throw new IllegalArgumentException("Producto, UOM, cantidad y precio son obligatorios.");
		authorizeRead(ctx, MProduct.Table_ID, request.productId, trx, "M_Product_ID", "AD_Client_ID", "AD_Org_ID",
				"IsActive", "C_UOM_ID");
		MProduct product = new MProduct(ctx, request.productId, trx);
		requireRead(role, product);
		if (product.get_ID() <= 0 || !product.isActive() || product.getAD_Client_ID() != order.getAD_Client_ID())
			throw new IllegalArgumentException("El producto no existe, no está activo o no pertenece a la compañía.");
		// The request UOM must be the product's own UOM, because quantities are never converted.
		if (product.getC_UOM_ID() != request.uomId)
			throw new IllegalArgumentException("La UOM elegida no coincide con la UOM del producto; no se convierte.");
		AssistantSecurity.requireFields(ctx, MUOM.Table_ID, "C_UOM_ID", "AD_Client_ID", "AD_Org_ID", "IsActive",
				"StdPrecision");
		AssistantSecurity.requireRecordRead(ctx, MUOM.Table_ID, request.uomId, trx);
		int precision = DB.getSQLValueEx(trx,
				"SELECT COALESCE(StdPrecision,0) FROM adempiere.C_UOM WHERE C_UOM_ID=? AND IsActive='Y'",
				request.uomId);
		// A missing or inactive UOM gives no row, which getSQLValueEx returns as -1, so it is
		// rejected here. Trailing zeros are ignored: with precision 2, 1.250 becomes 1.25 with
		// scale 2 and passes, while 1.255 has scale 3 and fails.
		if (precision < 0 || request.quantity.stripTrailingZeros().scale() > precision)
			throw new IllegalArgumentException("La cantidad excede la precisión de la UOM.");
		// Any negative price is refused here, before pricing.
		if (request.price.signum() < 0)
			throw new SecurityException("El precio negativo requiere aprobación POS confiable.");

		// Prices the product for this partner and quantity on the chosen list at the order date.
		// The result must be calculated, and the list's current version must also hold an active
		// price row for the product.
		MProductPricing pricing = new MProductPricing(product.getM_Product_ID(), partner.getC_BPartner_ID(),
				request.quantity, true, trx);
		pricing.setM_PriceList_ID(priceList.getM_PriceList_ID());
		pricing.setPriceDate(date);
		pricing.calculatePrice();
		if (!pricing.isCalculated()
				|| !hasEffectiveProductPrice(trx, priceList.getM_PriceList_ID(), product.getM_Product_ID(), date))
			throw new IllegalArgumentException("El producto no tiene precio vigente en la lista elegida.");
		// compareTo ignores scale, so 10.0 matches a standard price of 10.00.
		if (request.price.compareTo(pricing.getPriceStd()) != 0)
			throw new SecurityException("El precio debe coincidir con el precio autorizado de la lista.");
		MOrderLine line = new MOrderLine(order);
		line.setM_Product_ID(product.getM_Product_ID(), request.uomId);
		// setQty fills both QtyEntered and QtyOrdered.
		line.setQty(request.quantity);
		// The line takes its prices from the list itself, and PriceActual is checked again against
		// the request price.
		line.setPrice(priceList.getM_PriceList_ID());
		if (request.price.compareTo(line.getPriceActual()) != 0)
			throw new SecurityException("El precio debe coincidir con el precio autorizado de la lista.");
		// Runs after PriceActual is confirmed and before the tax is set and the line saved. A
		// price below an enforced limit stops the line.
		IlwaSalesPricePolicy.requireAllowed(ctx, order, line, request.price, trx);
		if (!line.setTax())
			throw new AdempiereException("No fue posible determinar el impuesto del producto.");
		line.saveEx();
	}

	/**
	 * Uses the same newest-version rule as loadPriceList. A price that exists only in an older
	 * version does not count.
	 */
	private static boolean hasEffectiveProductPrice(String trx, int priceListId, int productId, Timestamp date) {
		return DB.getSQLValueEx(trx,
				"SELECT COUNT(*) FROM adempiere.M_ProductPrice pp "
						+ "JOIN adempiere.M_PriceList_Version v ON v.M_PriceList_Version_ID=pp.M_PriceList_Version_ID "
						+ "WHERE v.M_PriceList_Version_ID=(SELECT latest.M_PriceList_Version_ID FROM adempiere.M_PriceList_Version latest "
						+ "WHERE latest.M_PriceList_ID=? AND latest.IsActive='Y' AND latest.ValidFrom<=? "
						+ "ORDER BY latest.ValidFrom DESC,latest.M_PriceList_Version_ID DESC FETCH FIRST 1 ROW ONLY) "
						+ "AND pp.M_Product_ID=? AND pp.IsActive='Y'",
				priceListId, date, productId) > 0;
	}

	/**
	 * Checks table access first, then the named columns, then the specific record, all before the
	 * record is loaded.
	 */
	private static void authorizeRead(Properties ctx, int tableId, int recordId, String trx, String... fields) {
		AssistantSecurity.requireTableRead(ctx, tableId);
		AssistantSecurity.requireFields(ctx, tableId, fields);
		AssistantSecurity.requireRecordRead(ctx, tableId, recordId, trx);
	}

	/**
	 * Checks role access on the loaded record, including its stored organization, which the
	 * request id alone cannot show.
	 */
	private static void requireRead(MRole role, PO record) {
		if (record.get_ID() <= 0 || !role.isTableAccess(record.get_Table_ID(), true)
				|| !role.isOrgAccess(record.getAD_Org_ID(), false)
				|| !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), true))
			throw new SecurityException("El rol no tiene acceso a uno de los maestros elegidos para la venta.");
	}
}
