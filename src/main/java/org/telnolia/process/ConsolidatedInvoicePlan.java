/*
 * Builds a dry-run preview of consolidated customer invoices from completed sales orders, then
 * keeps it consistent until generation. build checks role access, reads the orders and their lines
 * and shipments, and groups billable quantities into future invoices. It also records an
 * updated-timestamp snapshot of every record it reads, and recalculate fills in tax and totals
 * using unsaved invoice objects. changePrice, changeDescription and addLine edit the plan in place
 * and rerun recalculate. Before generation, verify rebuilds a fresh plan and compares the source,
 * structure and options fingerprints, so every public entry point relies on the session identity
 * stored in the plan.
 */
package org.telnolia.process;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MBPartner;
import org.compiere.model.MCharge;
import org.compiere.model.MCurrency;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MInvoiceSchedule;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MPriceList;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MTax;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;

/** Dry-run preview and regeneration verifier for consolidated AR invoices. */
public final class ConsolidatedInvoicePlan {
	/**
	 * Target currency id used when convertToCLP is set: it becomes every group's currency, orders
	 * already in it skip conversion, and it is ignored when checking that a manual rate covers
	 * only one foreign currency.
	 */
	private static final int CLP = 228;

	private ConsolidatedInvoicePlan() {
	}

	/**
	 * Caller-supplied settings that build fills with defaults in place, so the same object carries
	 * the normalized dates afterwards; monthlyQuantities is a per-order quantity budget keyed by
	 * C_Order_ID.
	 */
	public static class Options implements Serializable {
		private static final long serialVersionUID = 1L;
		public boolean separateInvoices, separateByPOReference, convertToCLP, assisted;
		public BigDecimal conversionRate;
		public Timestamp dateInvoiced, quotationDate;
		public Map<Integer, BigDecimal> monthlyQuantities = new HashMap<>();
	}

	/**
	 * Result of build: groups that each become one invoice, plus fingerprints that verify compares
	 * against a fresh rebuild before anything is generated.
	 */
	public static class Plan implements Serializable {
		private static final long serialVersionUID = 1L;
		public List<Group> groups = new ArrayList<>();
		public boolean mixedCurrencies;
		public Options options;
		public List<Integer> orderIds = new ArrayList<>();
		/** Pending invoice quantity per order line, captured while building. */
		public Map<Integer, BigDecimal> pendingQuantities = new LinkedHashMap<>();
		/**
		 * Client, role, user and org string from identity(); every edit and verification refuses
		 * the plan when the current context gives a different string.
		 */
		private String contextIdentity;
		private String sourceFingerprint;
		private String optionsFingerprint;
	}

	/**
	 * One future invoice, made of the lines of every order that share the same grouping key; the
	 * totals are only valid after recalculate.
	 */
	public static class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		public String key, customerName, reference, currencyCode;
		public int sourceOrderId, currencyId, orgId;
		public List<Line> lines = new ArrayList<>();
		public BigDecimal netTotal = Env.ZERO, taxTotal = Env.ZERO, grandTotal = Env.ZERO;
		public boolean taxIncluded, pendingBalance;
		public int priceListId;
	}

	/**
	 * One preview invoice line, either taken from an order line (and optionally a shipment line)
	 * or added by hand with added set.
	 */
	public static class Line implements Serializable {
		private static final long serialVersionUID = 1L;
		public int orderLineId, shipmentLineId, productId, chargeId, taxId;
		public String sourceDocument, description, sourceCurrencyCode;
		public String productName, taxName;
		public BigDecimal quantity = Env.ZERO, sourcePrice = Env.ZERO, price = Env.ZERO,
				rate = BigDecimal.ONE, lineNetAmt = Env.ZERO, taxAmt = Env.ZERO,
				lineTotalAmt = Env.ZERO;
		public boolean added, descriptionOnly;

		private int sourceCurrencyId;
		private boolean taxIncluded;
		private int orgId;
		/**
		 * taxFactor turns an order price into the group price list's tax convention (1 when the
		 * conventions match); nativeBase is the line amount the invoice line logic computes, and
		 * it still includes tax when the group is tax-included.
		 */
		private BigDecimal taxFactor = BigDecimal.ONE, nativeBase = Env.ZERO;
		/**
		 * Copies of the last prices set through this class; verify rejects the plan when price or
		 * sourcePrice no longer equal them.
		 */
		private BigDecimal reviewedSourcePrice, reviewedPrice;
		private String taxFingerprint;
	}

	/**
	 * Validates the input, checks read permissions, then walks the orders in ascending id order,
	 * building groups and the snapshot. It finishes by storing the fingerprints and computing
	 * totals, so the returned plan is ready for display or verify.
	 */
	public static Plan build(Properties ctx, List<Integer> orderIds, Options opts, String trxName) {
		if (opts == null)
			opts = new Options();
		if (opts.dateInvoiced == null)
			opts.dateInvoiced = Env.getContextAsDate(ctx, "#Date");
		if (opts.dateInvoiced == null)
			opts.dateInvoiced = new Timestamp(System.currentTimeMillis());
		// Truncating to the day keeps optionsKey stable for two calls made at different times of
		// the same day.
		opts.dateInvoiced = TimeUtil.getDay(opts.dateInvoiced);
		if (opts.quotationDate == null)
			opts.quotationDate = TimeUtil.getDay(new Timestamp(System.currentTimeMillis()));
		if (opts.conversionRate != null && opts.conversionRate.signum() <= 0)
			throw new AdempiereException("La tasa de conversión debe ser mayor que cero.");
		Plan plan = new Plan();
		plan.options = opts;
		plan.contextIdentity = identity(ctx);
		if (orderIds == null || orderIds.isEmpty())
			throw new AdempiereException("Seleccione notas de venta para previsualizar.");
		// The TreeSet drops duplicates and sorts ascending, so [5, 3, 5] becomes [3, 5]; because
		// of the sort, checking only the first element catches any id of zero or below.
		plan.orderIds = new ArrayList<>(new TreeSet<>(orderIds));
		if (plan.orderIds.get(0) == null || plan.orderIds.get(0) <= 0)
			throw new AdempiereException("La selección contiene una nota inválida.");
		// Column and table permissions are checked before any record is queried, so a role lacking
		// them fails before data is read.
		requireReads(ctx, opts.assisted);
		List<MOrder> orders = new Query(ctx, MOrder.Table_Name,
				"C_Order_ID IN " + sqlIds(plan.orderIds)
						+ " AND DocStatus IN ('CO','CL') AND IsSOTrx='Y'",
				trxName).setClient_ID().setApplyAccessFilter(true, false)
						.setOrderBy(MOrder.COLUMNNAME_C_Order_ID).list();
		// The query keeps only completed or closed customer orders the role can see; a smaller
		// result means at least one selected order is excluded, and the whole preview is refused
		// rather than silently dropping it.
		if (orders.size() != plan.orderIds.size()) {
			throw new AdempiereException(
					"Una o más notas cambiaron de estado o no están disponibles para este rol.");
		}
		Map<String, Group> groups = new LinkedHashMap<>();
		Set<Integer> currencies = new HashSet<>();
		Map<Integer, BigDecimal> remaining = new HashMap<>(opts.monthlyQuantities);
		// Accumulates table, id and Updated timestamp for every record read, plus derived
		// quantities; it becomes part of sourceFingerprint, so any save to these records between
		// preview and verify makes the fingerprints differ.
		StringBuilder snapshot = new StringBuilder();
		for (MOrder order : orders) {
			requireRecord(ctx, order, opts.assisted, trxName);
			snapshot(snapshot, order);
			List<MOrderLine> orderLines = new Query(ctx, MOrderLine.Table_Name,
					MOrderLine.COLUMNNAME_C_Order_ID + "=?", trxName)
							.setParameters(order.getC_Order_ID()).setClient_ID()
							.setApplyAccessFilter(true, false)
							.setOrderBy(MOrderLine.COLUMNNAME_Line
									+ "," + MOrderLine.COLUMNNAME_C_OrderLine_ID)
					.list();
			// The access-filtered line list is compared with an unfiltered count; hidden lines
			// would otherwise give partial quantities for the order.
			int allLines = DB.getSQLValueEx(trxName,
					"SELECT COUNT(*) FROM C_OrderLine WHERE C_Order_ID=?", order.getC_Order_ID());
			if (orderLines.size() != allLines)
				throw new SecurityException("El rol no puede consultar todas las líneas seleccionadas.");
			requireReservationAccess(ctx, orderLines, opts.assisted, trxName);
			for (MOrderLine ol : orderLines) {
				requireRecord(ctx, ol, opts.assisted, trxName);
				snapshot(snapshot, ol);
				// Price, tax and description are appended explicitly in addition to the Updated
				// timestamp.
				snapshot.append(':').append(ol.getPriceActual()).append(':')
						.append(ol.getC_Tax_ID()).append(':').append(ol.getDescription());
			}
			String rule = order.getInvoiceRule();
			boolean delivered = "D".equals(rule) || "O".equals(rule) || "S".equals(rule);
			if (!delivered && !"I".equals(rule))
				continue;
			// For rule S the bill-to partner's invoice schedule may hold the order back; the
			// partner and schedule are snapshotted so a schedule change is detected by verify.
			if ("S".equals(rule)) {
				MBPartner bp = new MBPartner(ctx, order.getBill_BPartner_ID(), trxName);
				requireRecord(ctx, bp, opts.assisted, trxName);
				snapshot(snapshot, bp);
				if (bp.getC_InvoiceSchedule_ID() > 0) {
					MInvoiceSchedule schedule = MInvoiceSchedule.get(ctx,
							bp.getC_InvoiceSchedule_ID(), trxName);
					snapshot(snapshot, schedule);
					if (!schedule.canInvoice(order.getDateOrdered(), order.getGrandTotal()))
						continue;
				}
			}
			// Rule O bills nothing until every product or charge line has delivered at least its
			// ordered quantity.
			if ("O".equals(rule)) {
				boolean complete = true;
				for (MOrderLine ol : orderLines)
					if ((ol.getM_Product_ID() > 0 || ol.getC_Charge_ID() > 0)
							&& ol.getQtyDelivered().compareTo(ol.getQtyOrdered()) < 0)
						complete = false;
				if (!complete)
					continue;
			}
			List<MInOutLine> shipments = delivered ? shipmentLines(ctx, order, opts, snapshot, trxName)
					: Collections.emptyList();
			String reference = order.getPOReference() == null ? "" : order.getPOReference().trim();
			int currency = opts.convertToCLP ? CLP : order.getC_Currency_ID();
			// Grouping key; for example partner 1000, org 11, currency 100 without PO separation
			// gives "1000|11|100|", and separateInvoices appends "|orderId" so each order gets its
			// own group.
			String key = order.getC_BPartner_ID() + "|" + order.getAD_Org_ID() + "|" + currency
					+ "|" + (opts.separateByPOReference ? reference : "");
			if (opts.separateInvoices)
				key += "|" + order.getC_Order_ID();
			Group group = groups.get(key);
			// The first order that creates a key fixes the price list, tax convention, reference
			// and customer name; later orders with the same key reuse them.
			if (group == null) {
				group = new Group();
				group.key = key;
				group.sourceOrderId = order.getC_Order_ID();
				group.orgId = order.getAD_Org_ID();
				group.currencyId = currency;
				group.reference = reference;
				group.currencyCode = MCurrency.getISO_Code(ctx, currency);
				MPriceList prices = targetPrices(ctx, order, currency, opts.assisted, trxName);
				group.priceListId = prices.getM_PriceList_ID();
				group.taxIncluded = prices.isTaxIncluded();
				snapshot(snapshot, prices);
				MBPartner customer = new MBPartner(ctx, order.getC_BPartner_ID(), trxName);
				requireRecord(ctx, customer, opts.assisted, trxName);
				group.customerName = customer.getName();
				groups.put(key, group);
			}
			BigDecimal rate = conversion(ctx, order, opts, trxName);
			for (MOrderLine ol : orderLines) {
				if (ol.getM_Product_ID() == 0 && ol.getC_Charge_ID() == 0)
					continue;
				// Quantity of this order line already invoiced in the accounting period that
				// contains dateInvoiced.
				BigDecimal period = periodInvoiced(ctx, ol.getC_OrderLine_ID(),
						opts.dateInvoiced, trxName);
				// Negative pending quantities are clamped to zero; the value is kept per order
				// line for later use by the caller.
				BigDecimal open = InOutCreateInvoiceAJAH.getQtyPendingToInvoice(ol, trxName)
						.max(Env.ZERO);
				plan.pendingQuantities.put(ol.getC_OrderLine_ID(), open);
				snapshot.append("|available:").append(ol.getC_OrderLine_ID()).append(':')
						.append(period).append(':').append(open);
				Object count = ol.get_Value("QtyCount");
				// QtyCount, when it is a positive number, is the per-period quantity; otherwise
				// QtyOrdered is used.
				BigDecimal monthly = count instanceof BigDecimal
						&& ((BigDecimal) count).signum() > 0
								? (BigDecimal) count : ol.getQtyOrdered();
				// Example: monthly 10, already invoiced in the period 4, open 5 gives min(6, 5) =
				// 5; an order budget of 3 in monthlyQuantities then lowers it to 3.
				BigDecimal allowed = monthly.subtract(period).max(Env.ZERO).min(open);
				if (remaining.containsKey(order.getC_Order_ID())) {
					BigDecimal budget = remaining.get(order.getC_Order_ID());
					// A budget entry that is present but null or negative is rejected rather than
					// treated as unlimited.
					if (budget == null || budget.signum() < 0)
						throw new AdempiereException("Cantidad mes inválida.");
					allowed = allowed.min(budget);
				}
				// allowed is spread over the shipment lines of this order line in shipment order;
				// with allowed 5 and shipment lines pending 3 and 4, the lines get 3 and then 2.
				if (delivered) {
					for (MInOutLine sl : shipments) {
						if (sl.getC_OrderLine_ID() != ol.getC_OrderLine_ID())
							continue;
						BigDecimal pending = InOutCreateInvoiceAJAH
								.getQtyPendingToInvoice(sl, trxName).max(Env.ZERO);
						snapshot.append("|shipmentAvailable:").append(sl.getM_InOutLine_ID())
								.append(':').append(pending);
						BigDecimal qty = allowed.min(pending);
						if (qty.signum() <= 0)
							continue;
						Line line = sourceLine(ctx, order, ol, sl, qty, rate, group, opts, trxName);
						group.lines.add(line);
						allowed = allowed.subtract(qty);
						// The budget is per order, so consuming it here lowers what later lines of
						// the same order can take.
						consume(remaining, order.getC_Order_ID(), qty);
					}
				} else if (allowed.signum() > 0) {
					group.lines.add(sourceLine(ctx, order, ol, null, allowed, rate, group, opts,
							trxName));
					consume(remaining, order.getC_Order_ID(), allowed);
				}
				// Flags the group whenever part of a line was already invoiced in the period, even
				// if no quantity was added.
				if (period.signum() > 0)
					group.pendingBalance = true;
			}
			// Only a group this order created can still be empty here; a group shared with an
			// earlier order already holds lines.
			if (group.lines.isEmpty())
				groups.remove(key);
		}
		for (Group g : groups.values()) {
			if (g.lines.isEmpty())
				continue;
			// Groups keep the order in which their keys first appeared, because the map preserves
			// insertion order.
			plan.groups.add(g);
			for (Line line : g.lines)
				currencies.add(line.sourceCurrencyId);
		}
		// Mixed currencies are judged from the source order currencies, not the target currency.
		plan.mixedCurrencies = currencies.size() > 1;
		// A manual rate is applied unchanged to every foreign order, so it is only accepted when
		// at most one currency besides the target appears.
		if (opts.convertToCLP && opts.conversionRate != null) {
			currencies.remove(CLP);
			if (currencies.size() > 1)
				throw new AdempiereException(
						"Una tasa manual requiere una sola moneda extranjera. Utilice tasas automáticas para monedas distintas.");
		}
		plan.optionsFingerprint = optionsKey(opts);
		// Added lines cannot exist yet, and structure skips them anyway, so this fingerprint
		// covers only data derived from the source records.
		plan.sourceFingerprint = snapshot.toString() + structure(plan);
		recalculate(plan);
		return plan;
	}

	/**
	 * Used on the generation path; build already checked read rights, and this adds the session
	 * check and invoice write permissions.
	 */
	static Plan buildForGeneration(Properties ctx, List<Integer> orderIds, Options options,
			String trxName) {
		Plan plan = build(ctx, orderIds, options, trxName);
		requireIdentity(ctx, plan);
		requireEdits(ctx, plan.options.assisted);
		return plan;
	}

	/**
	 * Creates a preview line for qty units of an order line, optionally tied to one shipment line,
	 * converting the order price into the group's currency and tax convention.
	 */
	private static Line sourceLine(Properties ctx, MOrder order, MOrderLine src, MInOutLine shipment,
			BigDecimal qty, BigDecimal rate, Group group, Options opts, String trxName) {
		Line line = new Line();
		line.orderLineId = src.getC_OrderLine_ID();
		line.shipmentLineId = shipment == null ? 0 : shipment.getM_InOutLine_ID();
		line.productId = src.getM_Product_ID();
		line.chargeId = src.getC_Charge_ID();
		line.taxId = src.getC_Tax_ID();
		line.quantity = qty;
		line.description = src.getDescription();
		line.sourceCurrencyId = order.getC_Currency_ID();
		line.sourceCurrencyCode = MCurrency.getISO_Code(ctx, line.sourceCurrencyId);
		line.sourceDocument = order.getDocumentNo();
		// The shipment number is appended so the user sees which delivery the line bills.
		if (shipment != null)
			line.sourceDocument += " · " + shipment.getParent().getDocumentNo();
		line.sourcePrice = src.getPriceActual();
		line.rate = rate;
		line.orgId = group.orgId;
		line.taxIncluded = group.taxIncluded;
		// A description order line, or a shipment line whose ToBeInvoiced is N, is kept only as a
		// zero-priced line.
		line.descriptionOnly = src.isDescription()
				|| shipment != null && "N".equals(shipment.get_ValueAsString("ToBeInvoiced"));
		populateNames(ctx, line, opts.assisted, trxName);
		MTax tax = MTax.get(ctx, line.taxId);
		BigDecimal unitTax = Env.ZERO;
		// Sums the rate of each component on a one-unit tax-excluded base at 12 decimals; a single
		// 19% tax gives 0.19 and a multiplier of 1.19.
		for (MTax component : tax.isSummary() ? tax.getChildTaxes(false)
				: new MTax[] { tax })
			unitTax = unitTax.add(component.calculateTax(BigDecimal.ONE, false, 12));
		BigDecimal multiplier = BigDecimal.ONE.add(unitTax);
		// When the order and the group price list use different tax conventions, a net price of
		// 100 is raised to 119 for a tax-included list, and a tax-included 119 is divided by 1.19
		// to 100 for a net list.
		if (order.isTaxIncluded() != group.taxIncluded)
			line.taxFactor = group.taxIncluded ? multiplier
					: BigDecimal.ONE.divide(multiplier, 16, RoundingMode.HALF_UP);
		// Zeroing here, before price is derived, keeps the zero-price rule that recalculate
		// enforces for description-only lines.
		if (line.descriptionOnly)
			line.sourcePrice = Env.ZERO;
		// The price is left unrounded; rounding happens in the invoice line calculation during
		// recalculate.
		line.price = line.sourcePrice.multiply(rate).multiply(line.taxFactor);
		line.reviewedPrice = line.price;
		line.reviewedSourcePrice = line.sourcePrice;
		line.taxFingerprint = taxKey(ctx, line.taxId);
		return line;
	}

	/**
	 * Returns every line of the order's completed or closed customer shipments, each checked for
	 * access and snapshotted; the caller picks the lines of a given order line.
	 */
	private static List<MInOutLine> shipmentLines(Properties ctx, MOrder order, Options opts,
			StringBuilder snapshot, String trxName) {
		List<MInOutLine> result = new ArrayList<>();
		List<MInOut> shipments = new Query(ctx, MInOut.Table_Name,
				MInOut.COLUMNNAME_C_Order_ID + "=? AND IsSOTrx='Y' AND DocStatus IN ('CO','CL')",
				trxName).setParameters(order.getC_Order_ID()).setClient_ID()
				.setApplyAccessFilter(true, false).setOrderBy(MInOut.COLUMNNAME_M_InOut_ID)
				.list();
		for (MInOut shipment : shipments) {
			requireRecord(ctx, shipment, opts.assisted, trxName);
			snapshot(snapshot, shipment);
			List<MInOutLine> lines = new Query(ctx, MInOutLine.Table_Name,
					MInOutLine.COLUMNNAME_M_InOut_ID + "=?", trxName)
							.setParameters(shipment.getM_InOut_ID()).setClient_ID()
							.setApplyAccessFilter(true, false)
							.setOrderBy(MInOutLine.COLUMNNAME_Line
									+ "," + MInOutLine.COLUMNNAME_M_InOutLine_ID)
					.list();
			for (MInOutLine line : lines) {
				requireRecord(ctx, line, opts.assisted, trxName);
				snapshot(snapshot, line);
				result.add(line);
			}
		}
		return result;
	}

	/**
	 * Orders without a budget entry are left unlimited; a budget never drops below zero.
	 */
	private static void consume(Map<Integer, BigDecimal> remaining, int orderId, BigDecimal quantity) {
		if (remaining.containsKey(orderId))
			remaining.put(orderId, remaining.get(orderId).subtract(quantity).max(Env.ZERO));
	}

	/**
	 * Returns the multiplier from the order currency to the target: 1 without conversion or when
	 * the order is already in the target, the manual rate when given, otherwise the daily quote
	 * for quotationDate.
	 */
	private static BigDecimal conversion(Properties ctx, MOrder order, Options opts,
			String trxName) {
		if (!opts.convertToCLP || order.getC_Currency_ID() == CLP)
			return BigDecimal.ONE;
		if (opts.conversionRate != null)
			return opts.conversionRate;
		EKProcessCurrencyConvertion.DailyRateQuote quote = EKProcessCurrencyConvertion
				.findDailyRateToCLP(order.getC_Currency_ID(), opts.quotationDate,
						order.getAD_Client_ID(), order.getAD_Org_ID(), trxName, true);
		if (quote == null || quote.getRate().signum() <= 0)
			throw new AdempiereException(
					"No existe una tasa Spot hacia CLP para una moneda seleccionada.");
		return quote.getRate();
	}

	/**
	 * Keeps the order's own price list when its currency matches the target. Otherwise it picks a
	 * sales list of the client in org 0 or the order's org, preferring the order's tax convention,
	 * then org-specific over org 0, then the default list, then the lowest id.
	 */
	private static MPriceList targetPrices(Properties ctx, MOrder order, int currencyId,
			boolean assisted, String trxName) {
		MPriceList prices = new MPriceList(ctx, order.getM_PriceList_ID(), trxName);
		if (prices.getC_Currency_ID() != currencyId) {
			String preferredTax = order.isTaxIncluded() ? "Y" : "N";
			prices = new Query(ctx, MPriceList.Table_Name,
					MPriceList.COLUMNNAME_AD_Client_ID + "=? AND AD_Org_ID IN (0,?) AND IsActive='Y'"
							+ " AND IsSOPriceList='Y' AND C_Currency_ID=?",
					trxName).setParameters(order.getAD_Client_ID(), order.getAD_Org_ID(), currencyId)
					.setApplyAccessFilter(true, false)
					.setOrderBy("CASE WHEN IsTaxIncluded='" + preferredTax
							+ "' THEN 0 ELSE 1 END,AD_Org_ID DESC,IsDefault DESC,M_PriceList_ID")
					.first();
		}
		// The order's own list is also rejected here when it is not a sales price list; first()
		// yields null when no list matched.
		if (prices == null || prices.get_ID() <= 0 || !prices.isSOPriceList())
			throw new AdempiereException("No hay una lista de precios de venta disponible en "
					+ MCurrency.getISO_Code(ctx, currencyId) + ".");
		requireRecord(ctx, prices, assisted, trxName);
		return prices;
	}

	/**
	 * Net invoiced quantity for the order line in the period containing date. Credit memos count
	 * only when completed or closed, and then negatively, while invoices count in any status
	 * except voided or reversed. Credit lines without an order line are matched through the
	 * invoice line they reference. For example, 6 invoiced and 2 credited gives 4, and no rows
	 * gives 0.
	 */
	private static BigDecimal periodInvoiced(Properties ctx, int lineId, Timestamp date,
			String trxName) {
		String sql = "SELECT COALESCE(SUM(CASE WHEN dt.DocBaseType='ARC' AND i.DocStatus IN ('CO','CL') THEN -il.QtyInvoiced "
				+ "WHEN dt.DocBaseType='ARC' THEN 0 ELSE il.QtyInvoiced END),0) "
				+ "FROM C_InvoiceLine il JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID "
				+ "JOIN C_DocType dt ON dt.C_DocType_ID=CASE WHEN i.C_DocType_ID>0 THEN i.C_DocType_ID ELSE i.C_DocTypeTarget_ID END "
				+ "WHERE il.IsActive='Y' AND i.IsActive='Y' AND dt.DocBaseType IN ('ARI','ARC') "
				+ "AND (il.C_OrderLine_ID=? OR (COALESCE(il.C_OrderLine_ID,0)=0 AND dt.DocBaseType='ARC' "
				+ "AND EXISTS (SELECT 1 FROM C_InvoiceLine original WHERE original.C_InvoiceLine_ID=il.Ref_InvoiceLine_ID "
				+ "AND original.C_OrderLine_ID=?))) "
				+ "AND i.DocStatus NOT IN ('VO','RE') AND i.IsSOTrx='Y' AND i.AD_Client_ID=? "
				+ "AND EXISTS (SELECT 1 FROM AD_ClientInfo ci JOIN C_Year y ON y.C_Calendar_ID=ci.C_Calendar_ID "
				+ "JOIN C_Period p ON p.C_Year_ID=y.C_Year_ID WHERE ci.AD_Client_ID=i.AD_Client_ID "
				+ "AND ? BETWEEN p.StartDate AND p.EndDate AND i.DateAcct BETWEEN p.StartDate AND p.EndDate)";
		return DB.getSQLValueBDEx(trxName, sql, lineId, lineId, Env.getAD_Client_ID(ctx), date);
	}

	/**
	 * For each group it builds an unsaved invoice header and lines to get the standard line
	 * amounts, then computes tax per tax id and spreads it over the lines. Nothing is saved, and
	 * every edit calls this again.
	 */
	public static void recalculate(Plan plan) {
		if (plan == null)
			throw new AdempiereException("Falta la previsualización.");
		Properties ctx = Env.getCtx();
		requireIdentity(ctx, plan);
		for (Group group : plan.groups) {
			MInvoice header = new MInvoice(ctx, 0, null);
			header.setAD_Org_ID(group.orgId);
			header.setIsSOTrx(true);
			header.setM_PriceList_ID(group.priceListId);
			header.setC_Currency_ID(group.currencyId);
			header.setIsTaxIncluded(group.taxIncluded);
			header.setDateInvoiced(plan.options.dateInvoiced);
			// Tax is rounded to the standard precision of the target currency.
			int precision = MCurrency.get(ctx, group.currencyId).getStdPrecision();
			Map<Integer, List<Line>> byTax = new LinkedHashMap<>();
			BigDecimal bases = Env.ZERO;
			for (Line line : group.lines) {
				// Quantities must be positive and prices non-negative; the checks are repeated
				// here because edits reach the plan through several paths.
				if (line.quantity == null || line.quantity.signum() <= 0 || line.price == null
						|| line.price.signum() < 0)
					throw new AdempiereException("Cantidad o precio inválido en la previsualización.");
				if (line.descriptionOnly && line.price.signum() != 0)
					throw new AdempiereException(
							"Una línea marcada para no facturar debe mantener precio cero.");
				MInvoiceLine nativeLine = new MInvoiceLine(ctx, 0, null);
				nativeLine.setInvoice(header);
				nativeLine.setAD_Org_ID(group.orgId);
				nativeLine.setM_Product_ID(line.productId);
				nativeLine.setC_Charge_ID(line.chargeId);
				if (line.productId > 0)
					nativeLine.setC_UOM_ID(
							MProduct.get(ctx, line.productId).getC_UOM_ID());
				nativeLine.setC_Tax_ID(line.taxId);
				nativeLine.setQtyInvoiced(line.quantity);
				nativeLine.setQtyEntered(line.quantity);
				// Entered and actual price are set to the same value, so no discount is applied.
				nativeLine.setPriceEntered(line.price);
				nativeLine.setPriceActual(line.price);
				nativeLine.setLineNetAmt();
				nativeLine.setTaxAmt();
				// In a tax-included group this base still contains the tax; the split into net and
				// tax happens below.
				line.nativeBase = nativeLine.getLineNetAmt();
				bases = bases.add(line.nativeBase);
				byTax.computeIfAbsent(line.taxId, ignored -> new ArrayList<>()).add(line);
			}
			BigDecimal taxes = Env.ZERO;
			// Lines are grouped by tax id, so a summary tax is applied to all its lines at once
			// through its child taxes.
			for (Map.Entry<Integer, List<Line>> entry : byTax.entrySet()) {
				MTax parent = MTax.get(ctx, entry.getKey());
				List<Line> members = entry.getValue();
				MTax[] components = parent.isSummary() ? parent.getChildTaxes(false)
						: new MTax[] { parent };
				BigDecimal taxAmount = Env.ZERO;
				for (MTax tax : components)
					taxAmount = taxAmount.add(
							groupTax(tax, members, group.taxIncluded, precision));
				taxes = taxes.add(taxAmount);
				BigDecimal allocated = Env.ZERO;
				for (int i = 0; i < members.size(); i++) {
					Line line = members.get(i);
					BigDecimal share = Env.ZERO;
					for (MTax tax : components)
						share = share.add(
								tax.calculateTax(line.nativeBase, group.taxIncluded, precision));
					// The last line takes the remainder so the shares add up exactly to the group
					// tax; with a total of 19.00 and a first share of 9.50, the last line gets
					// 9.50 even if its own calculation gave 9.49.
					if (i == members.size() - 1)
						share = taxAmount.subtract(allocated);
					allocated = allocated.add(share);
					line.taxAmt = share;
					line.lineNetAmt = group.taxIncluded ? line.nativeBase.subtract(share)
							: line.nativeBase;
					line.lineTotalAmt = group.taxIncluded ? line.nativeBase
							: line.nativeBase.add(share);
				}
			}
			group.taxTotal = taxes;
			// In a tax-included group the bases already equal the grand total; in both cases the
			// net total is the grand total minus tax.
			group.grandTotal = group.taxIncluded ? bases : bases.add(taxes);
			group.netTotal = group.grandTotal.subtract(taxes);
		}
	}

	/**
	 * Document-level taxes are computed once on the summed base; line-level taxes are summed line
	 * by line. A zero line-level sum also falls back to the summed base, so two lines of 100 at
	 * 19% give 19 + 19 per line or 38 on the 200 base.
	 */
	private static BigDecimal groupTax(MTax tax, List<Line> lines, boolean included,
			int precision) {
		BigDecimal base = Env.ZERO;
		BigDecimal amount = Env.ZERO;
		for (Line line : lines) {
			base = base.add(line.nativeBase);
			if (!tax.isDocumentLevel())
				amount = amount.add(
						tax.calculateTax(line.nativeBase, included, precision));
		}
		return !tax.isDocumentLevel() && amount.signum() != 0 ? amount
				: tax.calculateTax(base, included, precision);
	}

	/**
	 * With originalCurrency set, value is an order-currency price and the invoice price is value
	 * times rate times taxFactor; otherwise value is the invoice price and the source price is
	 * derived at 12 decimals. With rate 900 and factor 1, 10 becomes 9000, and 9000 becomes 10.
	 */
	public static void changePrice(Plan plan, Group group, Line line, BigDecimal value,
			boolean originalCurrency) {
		requireMembership(plan, group, line);
		requireEdits(Env.getCtx(), plan.options.assisted);
		if (value == null || value.signum() < 0 || value.scale() > 12)
			throw new AdempiereException(
					"Ingrese un precio mayor o igual a cero, con hasta doce decimales.");
		BigDecimal factor = line.rate.multiply(line.taxFactor);
		if (factor.signum() <= 0)
			throw new AdempiereException("La tasa de conversión debe ser mayor que cero.");
		if (line.descriptionOnly && value.signum() != 0)
			throw new AdempiereException(
					"Esta línea está marcada para no facturar y debe mantener precio cero.");
		// Both prices and their reviewed copies are set together so verify sees them as reviewed.
		line.sourcePrice = originalCurrency ? value : value.divide(factor, 12, RoundingMode.HALF_UP);
		line.price = originalCurrency ? value.multiply(factor) : value;
		line.reviewedSourcePrice = line.sourcePrice;
		line.reviewedPrice = line.price;
		recalculate(plan);
	}

	/**
	 * Only the text changes, so totals are not recalculated.
	 */
	public static void changeDescription(Plan plan, Group group, Line line, String value) {
		requireMembership(plan, group, line);
		requireEdits(Env.getCtx(), plan.options.assisted);
		line.description = value;
	}

	/**
	 * Added lines are priced in the group currency, so rate and taxFactor stay at 1 and no order
	 * or shipment is referenced; verify rechecks exactly these properties.
	 */
	public static Line addLine(Properties ctx, Plan plan, Group group, int productId, int chargeId,
			int taxId, BigDecimal qty, BigDecimal price, String description, String trxName) {
		requireIdentity(ctx, plan);
		requireEdits(ctx, plan.options.assisted);
		if (group == null || !plan.groups.contains(group))
			throw new AdempiereException("Grupo fuera de la previsualización.");
		validateAdded(ctx, plan, group, productId, chargeId, taxId, qty, price, trxName);
		Line line = new Line();
		line.added = true;
		line.productId = productId;
		line.chargeId = chargeId;
		line.taxId = taxId;
		line.quantity = qty;
		line.price = price;
		line.sourcePrice = price;
		line.description = description;
		line.sourceCurrencyId = group.currencyId;
		line.sourceCurrencyCode = group.currencyCode;
		line.orgId = group.orgId;
		line.taxIncluded = group.taxIncluded;
		line.reviewedPrice = price;
		line.reviewedSourcePrice = price;
		line.taxFingerprint = taxKey(ctx, taxId);
		populateNames(ctx, line, plan.options.assisted, trxName);
		group.lines.add(line);
		recalculate(plan);
		return line;
	}

	private static void validateAdded(Properties ctx, Plan plan, Group group, int product,
			int charge, int tax, BigDecimal qty, BigDecimal price, String trxName) {
		// Exactly one of product or charge must be given.
		if ((product > 0) == (charge > 0))
			throw new AdempiereException("Seleccione un producto o un cargo.");
		if (tax <= 0 || qty == null || qty.signum() <= 0 || price == null || price.signum() < 0)
			throw new AdempiereException("Indique cantidad, precio e impuesto válidos.");
		// New lines may only use active records of org 0 or the group's org.
		if (product > 0)
			requireMaster(ctx, new MProduct(ctx, product, trxName),
					group.orgId, plan.options.assisted, true, trxName);
		if (charge > 0)
			requireMaster(ctx, new MCharge(ctx, charge, trxName),
					group.orgId, plan.options.assisted, true, trxName);
		requireMaster(ctx, new MTax(ctx, tax, trxName),
				group.orgId, plan.options.assisted, true, trxName);
	}

	/**
	 * Resolves display names and checks access to the product or charge and the tax, including
	 * every child of a summary tax; a line without a tax is refused.
	 */
	private static void populateNames(Properties ctx, Line line, boolean assisted,
			String trxName) {
		if (line.taxId <= 0)
			throw new AdempiereException(
					"Una línea seleccionada no tiene impuesto. Corrija la nota de venta antes de previsualizar.");
		if (line.productId > 0) {
			MProduct product = new MProduct(ctx, line.productId, trxName);
			requireMaster(ctx, product, line.orgId, assisted, line.added, trxName);
			line.productName = product.getName();
		} else {
			MCharge charge = new MCharge(ctx, line.chargeId, trxName);
			requireMaster(ctx, charge, line.orgId, assisted, line.added, trxName);
			line.productName = charge.getName();
		}
		MTax tax = new MTax(ctx, line.taxId, trxName);
		requireMaster(ctx, tax, line.orgId, assisted, line.added, trxName);
		line.taxName = tax.getName();
		if (tax.isSummary())
			for (MTax child : tax.getChildTaxes(false))
				requireMaster(ctx, child, line.orgId, assisted, line.added, trxName);
	}

	/**
	 * The record must exist and belong to the system client or the login client. Activity and org
	 * are only enforced for added lines, so source lines keep their existing references. Role
	 * access is checked afterwards.
	 */
	private static void requireMaster(Properties ctx, PO record, int orgId,
			boolean assisted, boolean newLine, String trxName) {
		if (record.get_ID() <= 0 || newLine && !record.isActive()
				|| record.getAD_Client_ID() != 0
						&& record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				|| newLine && record.getAD_Org_ID() != 0 && record.getAD_Org_ID() != orgId)
			throw new SecurityException(
					"El producto, cargo o impuesto no está disponible para esta organización.");
		requireRecord(ctx, record, assisted, trxName);
	}

	/**
	 * A plan built under another client, role, user or org cannot be used.
	 */
	private static void requireIdentity(Properties ctx, Plan plan) {
		if (plan == null || !identity(ctx).equals(plan.contextIdentity))
			throw new SecurityException(
					"La sesión cambió. Vuelva a abrir la previsualización.");
	}

	/**
	 * contains compares the objects themselves, so the group and line must be the instances held
	 * in this plan.
	 */
	private static void requireMembership(Plan plan, Group group, Line line) {
		requireIdentity(Env.getCtx(), plan);
		if (group == null || line == null || !plan.groups.contains(group)
				|| !group.lines.contains(line))
			throw new AdempiereException("Línea fuera de la previsualización.");
	}

	/**
	 * For example client 11, role 102, user 100, org 0 gives "11:102:100:0".
	 */
	public static String identity(Properties ctx) {
		return Env.getAD_Client_ID(ctx) + ":" + Env.getAD_Role_ID(ctx) + ":"
				+ Env.getAD_User_ID(ctx) + ":" + Env.getAD_Org_ID(ctx);
	}

	/**
	 * Checks the selection and options against the plan, rebuilds it from current data and
	 * requires identical fingerprints. It then rechecks prices and added lines and recalculates,
	 * leaving the reviewed edits in place.
	 */
	public static void verify(Properties ctx, Plan plan, List<Integer> selectedOrderIds,
			Options options, String trxName) {
		requireIdentity(ctx, plan);
		requireEdits(ctx, plan.options.assisted);
		List<Integer> expected = new ArrayList<>(new TreeSet<>(selectedOrderIds));
		if (!plan.orderIds.equals(expected))
			throw new AdempiereException(
					"La selección cambió. Vuelva a previsualizar.");
		// The caller's options take the plan's quote date and assisted flag, so the rebuild looks
		// up the same daily rates and the option fingerprints can match.
		options.quotationDate = plan.options.quotationDate;
		options.assisted = plan.options.assisted;
		if (!plan.optionsFingerprint.equals(optionsKey(plan.options))
				|| !plan.optionsFingerprint.equals(optionsKey(options)))
			throw new AdempiereException(
					"Las opciones cambiaron. Vuelva a previsualizar.");
		Plan fresh = build(ctx, expected, options, trxName);
		// structure leaves out prices and added lines, so reviewed price edits and manual lines
		// survive while any change in source quantities, rates or taxes fails.
		if (!plan.sourceFingerprint.equals(fresh.sourceFingerprint)
				|| !structure(plan).equals(structure(fresh)))
			throw new AdempiereException(
					"Las notas, entregas, cantidades o tasas cambiaron. Actualice la previsualización antes de generar.");
		// The freshly read pending quantities replace the ones captured at preview time.
		plan.pendingQuantities = fresh.pendingQuantities;
		for (Group group : plan.groups)
			for (Line line : group.lines) {
				if (line.price == null || line.sourcePrice == null
						|| line.reviewedPrice == null
						|| line.reviewedSourcePrice == null
						|| line.price.compareTo(line.reviewedPrice) != 0
						|| line.sourcePrice.compareTo(line.reviewedSourcePrice) != 0)
					throw new AdempiereException(
							"El precio no coincide con la edición revisada.");
				if (!line.added)
					continue;
				if (line.orderLineId != 0 || line.shipmentLineId != 0
						|| line.sourceCurrencyId != group.currencyId
						|| line.rate.compareTo(BigDecimal.ONE) != 0
						|| line.taxFactor.compareTo(BigDecimal.ONE) != 0)
					throw new AdempiereException(
							"La línea adicional contiene una referencia de origen inválida.");
				// Added lines are validated again because their product, charge or tax may have
				// been deactivated or moved since they were added.
				validateAdded(ctx, plan, group, line.productId, line.chargeId, line.taxId,
						line.quantity, line.price, trxName);
				if (!line.taxFingerprint.equals(taxKey(ctx, line.taxId)))
					throw new AdempiereException(
							"El impuesto de una línea adicional cambió. Vuelva a previsualizar.");
			}
		recalculate(plan);
	}

	/**
	 * Serializes group settings and every source line's quantity, rate, factor and tax
	 * fingerprint; added lines are skipped so manual additions never cause a mismatch with a fresh
	 * build.
	 */
	private static String structure(Plan plan) {
		StringBuilder result = new StringBuilder();
		for (Group group : plan.groups) {
			result.append("|G:").append(group.key).append(':')
					.append(group.sourceOrderId).append(':').append(group.currencyId)
					.append(':').append(group.orgId).append(':')
					.append(group.taxIncluded).append(':').append(group.priceListId);
			for (Line line : group.lines) {
				if (line.added)
					continue;
				result.append("|L:").append(line.orderLineId).append(':')
						.append(line.shipmentLineId).append(':').append(line.productId)
						.append(':').append(line.chargeId).append(':').append(line.taxId)
						.append(':').append(line.quantity.toPlainString()).append(':')
						.append(line.rate.toPlainString()).append(':')
						.append(line.taxFactor.toPlainString()).append(':')
						.append(line.descriptionOnly).append(':')
						.append(line.sourceCurrencyId).append(':').append(line.taxFingerprint);
			}
		}
		return result.toString();
	}

	/**
	 * Trailing zeros are stripped so 900 and 900.00 give the same key, and the TreeMap sorts
	 * budgets by order id so map order does not matter.
	 */
	private static String optionsKey(Options options) {
		StringBuilder result = new StringBuilder().append(options.separateInvoices).append('|')
				.append(options.convertToCLP).append('|')
				.append(options.separateByPOReference).append('|').append(options.assisted)
				.append('|').append(TimeUtil.getDay(options.dateInvoiced)).append('|')
				.append(options.quotationDate == null ? "" : TimeUtil.getDay(options.quotationDate))
				.append('|')
				.append(options.conversionRate == null ? "auto"
						: options.conversionRate.stripTrailingZeros().toPlainString());
		for (Map.Entry<Integer, BigDecimal> entry : new TreeMap<>(options.monthlyQuantities)
				.entrySet())
			result.append('|').append(entry.getKey()).append('=')
					.append(entry.getValue().stripTrailingZeros().toPlainString());
		return result.toString();
	}

	/**
	 * Updated changes on every save of the record, so the snapshot entry changes with it.
	 */
	private static void snapshot(StringBuilder result, PO record) {
		result.append('|').append(record.get_TableName()).append(':')
				.append(record.get_ID()).append(':').append(record.getUpdated());
	}

	/**
	 * Turns the list text "[3, 5]" into the SQL list "(3, 5)".
	 */
	private static String sqlIds(List<Integer> ids) {
		return ids.toString().replace('[', '(').replace(']', ')');
	}

	/**
	 * Ids are sorted so the fingerprint does not depend on the order of child taxes; rate, level
	 * and summary flags are included along with Updated.
	 */
	private static String taxKey(Properties ctx, int taxId) {
		MTax parent = new MTax(ctx, taxId, null);
		List<MTax> taxes = new ArrayList<>();
		taxes.add(parent);
		if (parent.isSummary())
			Collections.addAll(taxes, parent.getChildTaxes(false));
		taxes.sort(Comparator.comparingInt(MTax::getC_Tax_ID));
		StringBuilder result = new StringBuilder();
		for (MTax tax : taxes)
			result.append('|').append(tax.getC_Tax_ID()).append(':')
					.append(tax.getUpdated()).append(':').append(tax.getRate()).append(':')
					.append(tax.isDocumentLevel()).append(':').append(tax.isSummary());
		return result.toString();
	}

	/**
	 * Counts invoice lines tied to these order lines, directly or as credits of their invoice
	 * lines, once unfiltered and once limited to what the role can read. In assisted mode the
	 * assistant scope also applies, and any difference refuses the preview, so period quantities
	 * are never summed from unreadable invoices.
	 */
	private static void requireReservationAccess(Properties ctx, List<MOrderLine> lines,
			boolean assisted, String trxName) {
		if (lines.isEmpty())
			return;
		List<Integer> ids = new ArrayList<>();
		for (MOrderLine line : lines)
			ids.add(line.getC_OrderLine_ID());
		int client = Env.getAD_Client_ID(ctx);
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
		String headers = "SELECT i.C_Invoice_ID FROM C_Invoice i WHERE i.AD_Client_ID=" + client
				+ " AND i.IsSOTrx='Y'";
		String details = "SELECT il.C_InvoiceLine_ID FROM C_InvoiceLine il WHERE il.AD_Client_ID="
				+ client;
		if (assisted) {
			headers += " AND " + AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "i");
			details += " AND " + AssistantSecurity.scopePredicate(ctx, MInvoiceLine.Table_ID, "il");
		}
		// Adds the role's access restrictions to both subqueries.
		headers = role.addAccessSQL(headers, "i", true, false);
		details = role.addAccessSQL(details, "il", true, false);
		String base = "SELECT COUNT(*) FROM C_InvoiceLine il"
				+ " JOIN C_Invoice i ON i.C_Invoice_ID=il.C_Invoice_ID"
				+ " WHERE i.AD_Client_ID=? AND i.IsSOTrx='Y' AND i.IsActive='Y'"
				+ " AND il.IsActive='Y' AND i.DocStatus NOT IN ('VO','RE')"
				+ " AND (il.C_OrderLine_ID IN " + sqlIds(ids)
				+ " OR il.Ref_InvoiceLine_ID IN (SELECT original.C_InvoiceLine_ID FROM C_InvoiceLine original"
				+ " WHERE original.C_OrderLine_ID IN " + sqlIds(ids) + "))";
		int all = DB.getSQLValueEx(trxName, base, client);
		int allowed = DB.getSQLValueEx(trxName, base + " AND i.C_Invoice_ID IN (" + headers
				+ ") AND il.C_InvoiceLine_ID IN (" + details + ")", client);
		if (all != allowed)
			throw new SecurityException(
					"Hay documentos relacionados que el rol no puede consultar. No es posible previsualizar esta selección.");
	}

	/**
	 * Requires read access to every table and column the preview reads, including invoice tables
	 * used for period quantities.
	 */
	private static void requireReads(Properties ctx, boolean assisted) {
		AssistantSecurity.requireRole(ctx);
		columns(ctx, MOrder.Table_Name, true, assisted, MOrder.COLUMNNAME_C_Order_ID,
				"AD_Client_ID", "AD_Org_ID", MOrder.COLUMNNAME_C_BPartner_ID,
				MOrder.COLUMNNAME_Bill_BPartner_ID, MOrder.COLUMNNAME_DocumentNo,
				MOrder.COLUMNNAME_POReference, "C_Currency_ID", MOrder.COLUMNNAME_M_PriceList_ID,
				MOrder.COLUMNNAME_IsTaxIncluded, MOrder.COLUMNNAME_InvoiceRule,
				MOrder.COLUMNNAME_DocStatus, MOrder.COLUMNNAME_DateOrdered,
				MOrder.COLUMNNAME_GrandTotal, MOrder.COLUMNNAME_C_PaymentTerm_ID);
		columns(ctx, MOrderLine.Table_Name, true, assisted,
				MOrderLine.COLUMNNAME_C_OrderLine_ID, MOrderLine.COLUMNNAME_C_Order_ID,
				MOrderLine.COLUMNNAME_M_Product_ID, MOrderLine.COLUMNNAME_C_Charge_ID,
				MOrderLine.COLUMNNAME_Description, MOrderLine.COLUMNNAME_QtyOrdered,
				MOrderLine.COLUMNNAME_QtyEntered,
				MOrderLine.COLUMNNAME_QtyInvoiced, MOrderLine.COLUMNNAME_QtyDelivered,
				"QtyCount", MOrderLine.COLUMNNAME_PriceActual,
				MOrderLine.COLUMNNAME_C_Tax_ID, MOrderLine.COLUMNNAME_C_UOM_ID);
		columns(ctx, "M_Product", true, assisted, "M_Product_ID", "Name", "C_UOM_ID",
				"C_TaxCategory_ID");
		columns(ctx, "C_Charge", true, assisted, "C_Charge_ID", "Name", "C_TaxCategory_ID");
		columns(ctx, "C_Tax", true, assisted, "C_Tax_ID", "Name", "Rate",
				"IsDocumentLevel", "IsSummary");
		columns(ctx, MPriceList.Table_Name, true, assisted, MPriceList.COLUMNNAME_M_PriceList_ID,
				"C_Currency_ID", MPriceList.COLUMNNAME_IsTaxIncluded,
				MPriceList.COLUMNNAME_IsSOPriceList);
		columns(ctx, "C_BPartner", true, assisted, "C_BPartner_ID", "Name",
				"C_InvoiceSchedule_ID");
		columns(ctx, MInvoiceLine.Table_Name, true, assisted,
				MInvoiceLine.COLUMNNAME_C_InvoiceLine_ID, MInvoiceLine.COLUMNNAME_C_Invoice_ID,
				MInvoiceLine.COLUMNNAME_C_OrderLine_ID, MInvoiceLine.COLUMNNAME_QtyInvoiced,
				MInvoiceLine.COLUMNNAME_Ref_InvoiceLine_ID);
		columns(ctx, MInvoice.Table_Name, true, assisted, MInvoice.COLUMNNAME_C_Invoice_ID,
				MInvoice.COLUMNNAME_DocStatus, MInvoice.COLUMNNAME_DateAcct,
				MInvoice.COLUMNNAME_C_DocType_ID, MInvoice.COLUMNNAME_C_DocTypeTarget_ID,
				MInvoice.COLUMNNAME_IsSOTrx);
		columns(ctx, MInOut.Table_Name, true, assisted, MInOut.COLUMNNAME_M_InOut_ID,
				MInOut.COLUMNNAME_C_Order_ID, MInOut.COLUMNNAME_DocumentNo,
				MInOut.COLUMNNAME_DocStatus, MInOut.COLUMNNAME_IsSOTrx);
		columns(ctx, MInOutLine.Table_Name, true, assisted, MInOutLine.COLUMNNAME_M_InOutLine_ID,
				MInOutLine.COLUMNNAME_M_InOut_ID, MInOutLine.COLUMNNAME_C_OrderLine_ID,
				MInOutLine.COLUMNNAME_MovementQty, MInOutLine.COLUMNNAME_QtyEntered,
				"ToBeInvoiced");
	}

	/**
	 * Requires write access to the invoice and line columns that generation sets; it is checked
	 * before any edit or verification.
	 */
	private static void requireEdits(Properties ctx, boolean assisted) {
		AssistantSecurity.requireRole(ctx);
		columns(ctx, MInvoice.Table_Name, false, assisted, "C_BPartner_ID", "C_Currency_ID",
				MInvoice.COLUMNNAME_C_Order_ID, MInvoice.COLUMNNAME_DateInvoiced,
				MInvoice.COLUMNNAME_DateAcct);
		columns(ctx, MInvoiceLine.Table_Name, false, assisted, "M_Product_ID", "C_Charge_ID",
				"C_Tax_ID", MInvoiceLine.COLUMNNAME_QtyInvoiced,
				MInvoiceLine.COLUMNNAME_QtyEntered, MInvoiceLine.COLUMNNAME_PriceActual,
				MInvoiceLine.COLUMNNAME_PriceEntered, MInvoiceLine.COLUMNNAME_Description);
	}

	/**
	 * Checks table access first. Each named column must then be active and accessible, so a name
	 * missing from AD_Column also fails. In assisted mode the assistant field rules apply as well.
	 */
	private static void columns(Properties ctx, String table, boolean readOnly, boolean assisted,
			String... names) {
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
		int tableId = MTable.getTable_ID(table);
		if (tableId <= 0 || !role.isTableAccess(tableId, readOnly))
			throw new SecurityException("El rol no tiene permiso para esta operación.");
		Set<String> pending = new HashSet<>(Arrays.asList(names));
		try (PreparedStatement statement = DB.prepareStatement(
				"SELECT AD_Column_ID,ColumnName FROM AD_Column WHERE AD_Table_ID=? AND IsActive='Y'",
				null)) {
			statement.setInt(1, tableId);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next())
					if (role.isColumnAccess(tableId, rows.getInt(1), readOnly))
						pending.remove(rows.getString(2));
			}
		} catch (SQLException failure) {
			throw new AdempiereException("No fue posible validar los campos autorizados.",
					failure);
		}
		if (!pending.isEmpty())
			throw new SecurityException("El rol no tiene permiso para un campo requerido de " + table + ".");
		if (assisted) {
			if (readOnly)
				AssistantSecurity.requireFields(ctx, tableId, names);
			else
				AssistantSecurity.requireFieldsWrite(ctx, tableId, names);
		}
	}

	/**
	 * Reference records (product, charge, tax, price list) may belong to the system client; all
	 * others must belong to the login client. The role must also have org and read access to the
	 * record.
	 */
	private static void requireRecord(Properties ctx, PO record, boolean assisted,
			String trxName) {
		MRole role = MRole.get(ctx, Env.getAD_Role_ID(ctx));
		boolean reference = record instanceof MProduct || record instanceof MCharge
				|| record instanceof MTax || record instanceof MPriceList;
		if (record.get_ID() <= 0 || (record.getAD_Client_ID() != Env.getAD_Client_ID(ctx)
				&& !(reference && record.getAD_Client_ID() == 0))
				|| !role.isOrgAccess(record.getAD_Org_ID(), false)
				|| !role.isRecordAccess(record.get_Table_ID(), record.get_ID(), true))
			throw new SecurityException("Un registro seleccionado ya no está disponible para este rol.");
		if (assisted)
			AssistantSecurity.requireRecordRead(ctx, record.get_Table_ID(), record.get_ID(),
					trxName);
	}
}
