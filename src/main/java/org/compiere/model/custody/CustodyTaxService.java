/*
 * Computes and stores a per-line JSON tax snapshot for draft sales orders and sales invoices, and
 * decides whether a sales invoice may be issued. Each line has a custody treatment (O ordinary, C
 * consigned, M client material) and may carry a luxury marker. For invoice lines, inherit first
 * copies custody columns and prorated agreed and material amounts from the sales order line, or
 * from the referenced invoice line for credit memos and reversals; snapshotLine then writes the
 * snapshot and saves the line. validateIssuance refreshes the draft snapshots, checks
 * client-material quantities against locked production rows, and hands special invoices to the
 * Policy held in the shared static field set by registerPolicy.
 */
package org.compiere.model.custody;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.PO;
import org.compiere.model.production.ProductionAuthorService;
import org.compiere.util.DB;

public final class CustodyTaxService {
	/**
	 * Shared by all callers and volatile, so a policy registered on one thread is visible to
	 * validateIssuance on others; while it is null, every invoice with a special line is blocked.
	 */
	private static volatile Policy policy;
	public interface Policy {
		/**
		 * Return null when issuance is authorized, otherwise a blocking message.
		 */
		String validate(MInvoice invoice, MDocType docType);
	}

	/**
	 * Replaces any earlier policy; passing null makes special invoices blocked again.
	 */
	public static void registerPolicy(Policy validatedPolicy) { policy = validatedPolicy; }

	public static boolean hasRegisteredPolicy() { return policy != null; }

	/**
	 * Result of previewEconomic only, since the constructor is private; the fields are final.
	 */
	public static final class EconomicPreview {
		public final BigDecimal collection;
		public final BigDecimal economicAmount;
		public final boolean luxuryApplicable;
		private EconomicPreview(BigDecimal collection, BigDecimal economicAmount,
								boolean luxuryApplicable) {
			this.collection = collection;
			this.economicAmount = economicAmount;
			this.luxuryApplicable = luxuryApplicable;
		}
	}

	/**
	 * Computes the economic amount of a sale for the given treatment
	 * (O ordinary, C consigned, M client material).
	 */
	public static EconomicPreview previewEconomic(String treatment, BigDecimal finalPrice,
												  BigDecimal agreedAmount,
												  BigDecimal materialContribution,
												  boolean luxury) {
		// Null or negative amounts, and any treatment other than O, C or M (null included), raise
		// IllegalArgumentException; zero amounts are accepted.
		if (finalPrice == null || agreedAmount == null || materialContribution == null ||
			finalPrice.signum() < 0 || agreedAmount.signum() < 0 ||
			materialContribution.signum() < 0 ||
			(!"O".equals(treatment) && !"C".equals(treatment) && !"M".equals(treatment)))
			throw new IllegalArgumentException("Tratamiento o importes económicos inválidos.");
		// Consigned sales deduct the agreed amount and client-material sales deduct the material
		// contribution, while ordinary sales deduct nothing, so extra equals the final price.
		BigDecimal deduction = "C".equals(treatment) ? agreedAmount :
			("M".equals(treatment) ? materialContribution : BigDecimal.ZERO);
		BigDecimal extra = finalPrice.subtract(deduction);
		if (extra.signum() < 0)
			throw new IllegalArgumentException("El precio final es inferior al valor pactado o al aporte del cliente.");
		// Example: M with final 150 and material 100 gives collection 50 and economic 50; C with
		// final 150 and agreed 100 gives collection 150, economic 50 and luxury false even when
		// luxury was requested.
		return new EconomicPreview("M".equals(treatment) ? extra : finalPrice, extra,
			luxury && !"C".equals(treatment));
	}

	private CustodyTaxService() {}

	/**
	 * Yields null when the table lacks the column, so the custom columns are optional on every PO
	 * handled here.
	 */
	private static Object value(PO po, String column) {
		return po.get_ColumnIndex(column) < 0 ? null : po.get_Value(column);
	}

	/**
	 * Null, a missing column or any non-BigDecimal value all count as zero.
	 */
	private static BigDecimal amount(PO po, String column) {
		Object value = value(po, column);
		return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
	}

	/**
	 * An explicit value counts only when it is C or M; an explicit O falls through, so a lot whose
	 * type is C or M still wins. The lot query is limited to the line's client.
	 */
	private static String treatment(PO line) {
		Object explicit = value(line, "AJ_TaxTreatment");
		if ("C".equals(explicit) || "M".equals(explicit))
			return explicit.toString();
		Object lot = value(line, "AJ_CustodyLot_ID");
		if (lot instanceof Number && ((Number) lot).intValue() > 0) {
			String lotValue = DB.getSQLValueString(line.get_TrxName(), """
				SELECT AJ_CustodyType FROM adempiere.AJ_CustodyLot
				WHERE AJ_CustodyLot_ID=? AND AD_Client_ID=?""",
				((Number) lot).intValue(), line.getAD_Client_ID());
			if ("C".equals(lotValue) || "M".equals(lotValue))
				return lotValue;
		}
		// Neither the line nor its lot gives a special treatment: ordinary sale.
		return "O";
	}

	/**
	 * A snapshot inherited from a source invoice line (sourceInvoiceLineId above zero) decides;
	 * any other snapshot is ignored and the product's AJ_IsLuxury marker is used, accepted as
	 * Boolean true or "Y". Malformed JSON makes the JSONObject constructor throw.
	 */
	private static boolean luxury(PO line) {
		Object snapshot = value(line, "AJ_TaxSnapshot");
		if (snapshot instanceof String && !((String) snapshot).trim().isEmpty()) {
			org.json.JSONObject json = new org.json.JSONObject((String) snapshot);
			// Lines inherited from a source invoice line keep its historical luxury flag.
			if (json.optInt("sourceInvoiceLineId", 0) > 0)
				return json.optBoolean("luxury", false);
		}
		int productId = line.get_ValueAsInt(org.compiere.model.MProduct.COLUMNNAME_M_Product_ID);
		if (productId <= 0)
			return false;
		Object marker = value(MProduct.get(line.getCtx(), productId, line.get_TrxName()),
			"AJ_IsLuxury");
		return Boolean.TRUE.equals(marker) || "Y".equals(marker);
	}

	/**
	 * Credit memos and reversals that reference an invoice line copy from that line and scale by
	 * quantity; any other line with an order line copies from the order line; lines with neither
	 * keep their values.
	 */
	private static void inherit(MInvoiceLine line, MInvoice invoice) {
		if ((invoice.isCreditMemo() || invoice.isReversal()) && line.getRef_InvoiceLine_ID() > 0) {
			MInvoiceLine source = new MInvoiceLine(line.getCtx(), line.getRef_InvoiceLine_ID(), line.get_TrxName());
			// The source must share client, organization and product and have a positive invoiced
			// quantity, which also keeps the division below from dividing by zero.
			if (source.getAD_Client_ID() != line.getAD_Client_ID() ||
				source.getAD_Org_ID() != line.getAD_Org_ID() ||
				source.getM_Product_ID() != line.getM_Product_ID() ||
				source.getQtyInvoiced().signum() <= 0)
				throw new IllegalStateException("La devolución no corresponde a una línea de venta original.");
			for (String column : new String[] {
				"AJ_CustodyLot_ID", "AJ_TaxTreatment",
				"AJ_CustodyProduction_ID"} )
				if (line.get_ColumnIndex(column) >= 0 && source.get_ColumnIndex(column) >= 0)
					line.set_ValueOfColumn(column, source.get_Value(column));
			// Example: source agreed 300 for quantity 3 and a return of quantity 1 gives 300 × 1 /
			// 3 = 100, rounded HALF_UP to the invoice precision.
			for (String column : new String[] {"AJ_AgreedAmt", "AJ_MaterialAmt"})
				if (line.get_ColumnIndex(column) >= 0 && source.get_ColumnIndex(column) >= 0)
					line.set_ValueOfColumn(column, amount(source, column)
						.multiply(line.getQtyInvoiced()).divide(source.getQtyInvoiced(),
							invoice.getPrecision(), RoundingMode.HALF_UP));
			inheritHistoricalSnapshot(line, source, invoice);
			return;
		}
		if (line.getC_OrderLine_ID() <= 0)
			return;
		// The result is discarded; the row lock on the order line makes concurrent invoices of the
		// same order line wait, so the already-invoiced sums below are read consistently. Without
		// a transaction no lock is taken.
		if (invoice.get_TrxName() != null)
			DB.getSQLValueEx(invoice.get_TrxName(),
				"SELECT C_OrderLine_ID FROM adempiere.C_OrderLine "
					+ "WHERE C_OrderLine_ID=? AND AD_Client_ID=? FOR UPDATE",
				line.getC_OrderLine_ID(), invoice.getAD_Client_ID());
		// Custody attributes and amounts are taken from the locked sales order line.
		MOrderLine source = new MOrderLine(line.getCtx(), line.getC_OrderLine_ID(),
			line.get_TrxName());
		// Only the client is compared here; organization and product are not checked on this path.
		if (source.getAD_Client_ID() != line.getAD_Client_ID())
			throw new IllegalStateException("La línea de origen pertenece a otra compañía.");
		for (String column : new String[] {
			"AJ_CustodyLot_ID", "AJ_TaxTreatment",
			"AJ_CustodyProduction_ID"} )
			if (line.get_ColumnIndex(column) >= 0 && source.get_ColumnIndex(column) >= 0)
				line.set_ValueOfColumn(column, source.get_Value(column));
		// Ordinary order lines, and order lines with zero or negative ordered quantity, leave the
		// amount columns unchanged; the quantity check also avoids dividing by zero below.
		if ("O".equals(treatment(source)))
			return;
		if (source.getQtyOrdered().signum() <= 0)
			return;
		for (String column : new String[] {"AJ_AgreedAmt",
			"AJ_MaterialAmt"}) {
			if (line.get_ColumnIndex(column) < 0 || source.get_ColumnIndex(column) < 0)
				continue;
			// Counts sales invoice lines of this order line that are completed or closed on other
			// invoices, plus lines of this same invoice with a lower line ID; both sums negate
			// credit memo (ARC) lines.
			String activeInvoices = """
				 FROM adempiere.C_InvoiceLine l
				 JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID
				 LEFT JOIN adempiere.C_DocType d ON d.C_DocType_ID=i.C_DocType_ID
				 WHERE l.C_OrderLine_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y'
				   AND ((i.DocStatus IN('CO','CL') AND i.C_Invoice_ID<>?)
					OR (i.C_Invoice_ID=? AND l.C_InvoiceLine_ID<?))""";
			BigDecimal alreadyInvoicedQty = DB.getSQLValueBDEx(invoice.get_TrxName(),
				"SELECT coalesce(sum(CASE WHEN d.DocBaseType='ARC' THEN -l.QtyInvoiced ELSE l.QtyInvoiced END),0)"
					+ activeInvoices,
				source.get_ID(), invoice.getAD_Client_ID(),
				invoice.get_ID(), invoice.get_ID(), line.get_ID());
			BigDecimal alreadyInvoicedAmount = DB.getSQLValueBDEx(invoice.get_TrxName(),
				"SELECT coalesce(sum(CASE WHEN d.DocBaseType='ARC' THEN -coalesce(l."
					+ column + ",0) ELSE coalesce(l." + column + ",0) END),0)" + activeInvoices,
				source.get_ID(), invoice.getAD_Client_ID(), invoice.get_ID(), invoice.get_ID(), line.get_ID());
			BigDecimal total = amount(source, column);
			// The cumulative quantity is clamped to the range from zero to the ordered quantity,
			// so over-invoicing claims no more than the order total.
			BigDecimal cumulative = alreadyInvoicedQty.add(line.getQtyInvoiced())
				.max(BigDecimal.ZERO).min(source.getQtyOrdered());
			// Example: total 100, ordered 3, precision 2: the first unit gets 33.33, the second
			// 66.67 − 33.33 = 33.34 and the third 100.00 − 66.67 = 33.33, summing exactly to
			// 100.00.
			BigDecimal cumulativeClaim = total.multiply(cumulative).divide(
				source.getQtyOrdered(), invoice.getPrecision(), RoundingMode.HALF_UP);
			// Assign the cumulative share minus what was already invoiced, so
			// rounding residuals converge at the order total.
			line.set_ValueOfColumn(column, cumulativeClaim.subtract(alreadyInvoicedAmount)
				.max(BigDecimal.ZERO));
		}
	}

	/**
	 * Without a source snapshot, a minimal HISTORICAL_REFERENCE object with luxury false is used
	 * instead; its sourceDocumentAmount key is not in the scaled list and keeps its full value.
	 */
	private static void inheritHistoricalSnapshot(MInvoiceLine line, MInvoiceLine source,
												  MInvoice invoice) {
		if (line.get_ColumnIndex("AJ_TaxSnapshot") < 0)
			return;
		Object sourceValue = value(source, "AJ_TaxSnapshot");
		org.json.JSONObject historical = sourceValue instanceof String &&
			!((String) sourceValue).trim().isEmpty() ?
			new org.json.JSONObject((String) sourceValue) :
			new org.json.JSONObject()
				.put("version", 1)
				.put("status", "HISTORICAL_REFERENCE")
				.put("treatment", treatment(source))
				.put("luxury", false)
				.put("sourceLuxuryMarkerAvailable", false)
				.put("sourceTaxId", source.getC_Tax_ID())
				.put("sourceDocumentAmount", source.getLineNetAmt());
		// Copying through its string form keeps the scaling below from touching historical, which
		// is stored unscaled under sourceSnapshot.
		org.json.JSONObject json = new org.json.JSONObject(historical.toString());
		// Record the source line and its original snapshot.
		json.put("sourceInvoiceLineId", source.get_ID())
			.put("sourceSnapshot", historical);
		// The ratio keeps 18 decimals and each scaled amount is rounded only at the end; e.g.
		// quantity 1 of 3 turns 90 into 30.00 at precision 2.
		BigDecimal ratio = line.getQtyInvoiced().divide(source.getQtyInvoiced(), 18,
			RoundingMode.HALF_UP);
		for (String amount : new String[] {"documentAmount",
			"finalPrice", "agreedAmount", "materialAmount",
			"economicAmount"}) {
			// Keys absent from the historical snapshot are skipped rather than written as zero.
			if (historical.has(amount))
				json.put(amount, new BigDecimal(historical.get(amount).toString())
					.multiply(ratio).setScale(invoice.getPrecision(), RoundingMode.HALF_UP));
		}
		org.json.JSONArray components = historical.optJSONArray("referenceComponents");
		if (components != null) {
			org.json.JSONArray quantified = new org.json.JSONArray();
			for (int index = 0; index < components.length(); index++) {
				// Each component is copied before its base and amount are rescaled, so the stored
				// sourceSnapshot keeps the original figures.
				org.json.JSONObject component = new org.json.JSONObject(components.getJSONObject(index).toString());
				for (String base : new String[] {"base", "amount"}) {
					if (component.has(base))
						component.put(base, new BigDecimal(component.get(base).toString())
							.multiply(ratio).setScale(invoice.getPrecision(), RoundingMode.HALF_UP));
				}
				quantified.put(component);
			}
			json.put("referenceComponents", quantified);
		}
		line.set_ValueOfColumn("AJ_TaxSnapshot", json.toString());
	}

	/**
	 * Stores the author and tax snapshots on the lines of a draft sales invoice.
	 */
	public static void snapshotDraft(MInvoice invoice) {
		// Only unprocessed sales invoices are touched; purchase and processed invoices return at
		// once.
		if (!invoice.isSOTrx() || invoice.isProcessed())
			return;
		List<MInvoiceLine> orderedLines = new ArrayList<>(Arrays.asList(invoice.getLines(true)));
		// Ordering by order line and then invoice line ID follows the lower-line-ID rule in
		// inherit, so lines of the same order line are handled in the order that the
		// already-invoiced sums count them.
		orderedLines.sort(java.util.Comparator
			.comparingInt(org.adempiere.core.domains.models.X_C_InvoiceLine::getC_OrderLine_ID)
			.thenComparingInt(org.adempiere.core.domains.models.X_C_InvoiceLine::getC_InvoiceLine_ID));
		for (MInvoiceLine line : orderedLines) {
			Object authorId = value(line, "Author_BPartner_ID");
			// An author snapshot is taken only when the column exists and holds no positive ID,
			// and the line is saved only if that call changed it.
			boolean missingAuthorSnapshot = line.get_ColumnIndex(
				"Author_BPartner_ID") >= 0 &&
				!(authorId instanceof Number && ((Number) authorId).intValue() > 0);
			if (missingAuthorSnapshot) {
				ProductionAuthorService.snapshotLine(line, line.getM_AttributeSetInstance_ID(), true);
				if (line.is_Changed())
					line.saveEx();
			}
			// Lines without the snapshot column are skipped entirely, including inheritance.
			if (line.get_ColumnIndex("AJ_TaxSnapshot") < 0)
				continue;
			inherit(line, invoice);
			snapshotLine(line, invoice.getC_DocTypeTarget_ID(), invoice.getC_Currency_ID(),
				invoice.isTaxIncluded(), invoice.getPrecision(), line.getLineNetAmt());
		}
	}

	/**
	 * Order lines are not inherited from anywhere; each is snapshotted from its own values, and
	 * only unprocessed sales orders are touched.
	 */
	public static void snapshotOrderDraft(MOrder order) {
		if (!order.isSOTrx() || order.isProcessed())
			return;
		for (MOrderLine line : order.getLines(true, null)) {
			if (line.get_ColumnIndex("AJ_TaxSnapshot") >= 0)
				snapshotLine(line, order.getC_DocTypeTarget_ID(), order.getC_Currency_ID(),
					order.isTaxIncluded(), order.getPrecision(), line.getLineNetAmt());
		}
	}

	/**
	 * The total is the line net amount, and included tells whether that amount already contains
	 * tax; most paths save the line.
	 */
	private static void snapshotLine(PO line, int docTypeId, int currencyId,
									 boolean included, int precision, BigDecimal total) {
		Object existing = value(line, "AJ_TaxSnapshot");
		if (existing instanceof String && !((String) existing).trim().isEmpty()) {
			org.json.JSONObject existingSnapshot = new org.json.JSONObject((String) existing);
			// An inherited snapshot is kept as is, but values set by inherit are still saved.
			if (existingSnapshot.optInt("sourceInvoiceLineId", 0) > 0) {
				if (line.is_Changed())
					line.saveEx();
				return;
			}
		}
		String treatment = treatment(line);
		boolean specialSale = !"O".equals(treatment) || luxury(line);
		// Without a tax, special lines get a PENDING_TAX_SELECTION snapshot and are saved, while
		// ordinary lines are neither written nor saved here.
		if (line.get_ValueAsInt("C_Tax_ID") <= 0) {
			if (specialSale)
				line.set_ValueOfColumn("AJ_TaxSnapshot", new org.json.JSONObject()
					.put("version", 1)
					.put("status", "PENDING_TAX_SELECTION")
					.put("treatment", treatment)
					.put("luxury", luxury(line))
					.put("documentAmount", total)
					.put("taxIncluded", included)
					.put("currencyId", currencyId)
					.toString());
			if (specialSale)
				line.saveEx();
			return;
		}
		BigDecimal agreed = amount(line, "AJ_AgreedAmt");
		BigDecimal material = amount(line, "AJ_MaterialAmt");
		// The gross of the native tax breakdown serves as the final price from which the economic
		// amount is derived.
		SalesTaxBreakdown nativeTax = SalesTaxBreakdown.fromDocumentAmount(line.getCtx(),
			line.get_ValueAsInt("C_Tax_ID"), total, included, precision);
		BigDecimal finalPrice = nativeTax.gross;
		// Same deduction as previewEconomic, but without its negativity check, so the economic
		// amount here can fall below zero.
		BigDecimal economic = finalPrice.subtract("C".equals(treatment) ? agreed :
			("M".equals(treatment) ? material : BigDecimal.ZERO));
		MDocType target = MDocType.get(line.getCtx(), docTypeId);
		// A non-numeric setting counts as zero and adds no reference component; the luxury tax is
		// also zero for consigned or non-luxury lines.
		Object configuredVat = value(target, "AJ_CustodyVatTax_ID");
		int vatTaxId = configuredVat instanceof Number ? ((Number) configuredVat).intValue() : 0;
		Object configuredLuxury = value(target, "AJ_CustodyLuxuryTax_ID");
		int luxuryTaxId = configuredLuxury instanceof Number &&
			!"C".equals(treatment) && luxury(line) ?
			((Number) configuredLuxury).intValue() : 0;
		List<SalesTaxBreakdown.Component> references = new ArrayList<>();
		// Special sales derive reference components from the economic amount, treated as
		// tax-included, under the document type's custody taxes; ordinary sales reuse the native
		// line components.
		if (specialSale) {
			for (int taxId : new int[] {vatTaxId, luxuryTaxId})
				if (taxId > 0)
					references.addAll(SalesTaxBreakdown.fromDocumentAmount(line.getCtx(),
						taxId, economic, true, precision).components);
		} else {
			references.addAll(nativeTax.components);
		}
		// Built by hand; the values are numbers, booleans and a treatment limited to O, C or M, so
		// nothing needs escaping.
		StringBuilder json = new StringBuilder("{\"version\":1,\"status\":\"")
			.append(specialSale ? "PENDING_POLICY" : "NATIVE_LINE_REFERENCE")
			.append("\",\"treatment\":\"").append(treatment)
			.append("\",\"luxury\":").append(luxury(line))
			.append(",\"taxIncluded\":").append(included)
			.append(",\"currencyId\":").append(currencyId)
			.append(",\"vatTaxId\":").append(vatTaxId)
			.append(",\"luxuryTaxId\":").append(luxuryTaxId)
			.append(",\"documentAmount\":").append(total.toPlainString())
			.append(",\"finalPrice\":").append(finalPrice.toPlainString())
			.append(",\"agreedAmount\":").append(agreed.toPlainString())
			.append(",\"materialAmount\":").append(material.toPlainString())
			.append(",\"economicAmount\":").append(economic.toPlainString())
			.append(",\"precision\":").append(precision)
			.append(",\"referenceComponents\":[");
		// Puts commas only between components; an empty list yields an empty array.
		boolean first = true;
		for (SalesTaxBreakdown.Component component : references) {
			if (!first)
				json.append(',');
			first = false;
			json.append("{\"taxId\":").append(component.taxId)
				.append(",\"rate\":").append(component.rate.toPlainString())
				.append(",\"base\":").append(component.base.toPlainString())
				.append(",\"amount\":").append(component.amount.toPlainString())
				.append('}');
		}
		json.append("]}");
		// The resolved treatment is written back, so a treatment derived from the lot becomes
		// explicit on the line.
		line.set_ValueOfColumn("AJ_TaxTreatment", treatment);
		line.set_ValueOfColumn("AJ_TaxSnapshot", json.toString());
		line.saveEx();
	}

	/**
	 * Return a blocking message, or null when the invoice may be issued.
	 * Ordinary invoices pass; special treatments need a validated document
	 * type with a custody VAT tax and a registered policy.
	 */
	public static String validateIssuance(MInvoice invoice) {
		// Purchase invoices always pass.
		if (!invoice.isSOTrx())
			return null;
		// Refreshes the draft snapshots first; for a processed invoice snapshotDraft returns at
		// once.
		snapshotDraft(invoice);
		boolean special = false;
		List<MInvoiceLine> orderedLines = new ArrayList<>(Arrays.asList(invoice.getLines(true)));
		// Lines without the production column sort as zero, and validateMaterialOrigin then locks
		// production rows in ascending ID order.
		orderedLines.sort(java.util.Comparator.comparingInt(line ->
			line.get_ColumnIndex("AJ_CustodyProduction_ID") < 0
				? 0 : line.get_ValueAsInt("AJ_CustodyProduction_ID")));
		for (MInvoiceLine line : orderedLines) {
			// Re-inherit source values while the invoice is still a draft.
			if (!invoice.isProcessed() && line.get_ColumnIndex("AJ_TaxSnapshot") >= 0)
				inherit(line, invoice);
			// The first failing client-material line ends validation with its message.
			if ("M".equals(treatment(line))) {
				String originError = validateMaterialOrigin(invoice, line);
				if (originError != null)
					return originError;
			}
			if (!"O".equals(treatment(line)) || luxury(line))
				special = true;
		}
		if (!special)
			return null;
		// Issuance needs the target document type flagged validated (Boolean true or "Y"), a
		// positive custody VAT tax ID, and a registered policy.
		MDocType docType = MDocType.get(invoice.getCtx(), invoice.getC_DocTypeTarget_ID());
		Object validatedValue = value(docType, "AJ_CustodyTaxValidated");
		Object vatTax = value(docType, "AJ_CustodyVatTax_ID");
		boolean validated = Boolean.TRUE.equals(validatedValue) ||
			"Y".equals(validatedValue);
		boolean hasVatTax = vatTax instanceof Number && ((Number) vatTax).intValue() > 0;
		if (!validated || !hasVatTax || policy == null)
			return "Emisión tributaria pendiente: la venta consignada, con material del cliente o de lujo requiere una política tributaria validada. Guarde el borrador para revisión.";
		// The policy's result is returned as is; null lets the invoice be issued.
		return policy.validate(invoice, docType);
	}

	/**
	 * Requires positive production and lot IDs and an open transaction, since the checks below
	 * lock rows.
	 */
	private static String validateMaterialOrigin(MInvoice invoice, MInvoiceLine line) {
		int productionId = line.get_ColumnIndex("AJ_CustodyProduction_ID") < 0 ?
			0 : line.get_ValueAsInt("AJ_CustodyProduction_ID");
		int lotId = line.get_ColumnIndex("AJ_CustodyLot_ID") < 0 ?
			0 : line.get_ValueAsInt("AJ_CustodyLot_ID");
		if (productionId <= 0 || lotId <= 0 || invoice.get_TrxName() == null)
			return "La venta de hechura requiere el lote aportado y su producción terminada en la misma transacción documental.";
		// Lock the completed production of the client's lot before comparing
		// produced and invoiced quantities.
		int matchedProductions = DB.getSQLValueEx(invoice.get_TrxName(), """
			SELECT p.M_Production_ID
			FROM adempiere.M_Production p
			JOIN adempiere.AJ_CustodyLot c ON c.AJ_CustodyLot_ID=p.AJ_CustodyLot_ID
			WHERE p.M_Production_ID=? AND p.AD_Client_ID=? AND p.AD_Org_ID=?
			  AND p.DocStatus IN('CO','CL') AND c.AJ_CustodyLot_ID=?
			  AND c.AD_Client_ID=p.AD_Client_ID AND c.AD_Org_ID=p.AD_Org_ID
			  AND c.AJ_CustodyType='M' AND c.Owner_BPartner_ID=?
			FOR UPDATE OF p""", productionId, invoice.getAD_Client_ID(), invoice.getAD_Org_ID(),
			lotId, invoice.getC_BPartner_ID());
		if (matchedProductions <= 0)
			return "La producción de la hechura no corresponde al cliente, organización o aporte de esta venta.";
		// Produced quantity counts only positive movement lines of the production's own end
		// product matching the line's product and attribute instance, with a null instance read as
		// zero.
		BigDecimal produced = DB.getSQLValueBDEx(invoice.get_TrxName(), """
			SELECT coalesce(sum(l.MovementQty),0)
			FROM adempiere.M_ProductionLine l
			JOIN adempiere.M_Production p ON p.M_Production_ID=l.M_Production_ID
			WHERE l.M_Production_ID=? AND l.M_Product_ID=?
			  AND l.M_Product_ID=p.M_Product_ID
			  AND coalesce(l.M_AttributeSetInstance_ID,0)=? AND l.MovementQty>0""",
			productionId, line.getM_Product_ID(), line.getM_AttributeSetInstance_ID());
		// Quantities on other completed or closed sales invoices for the same production, product
		// and instance; credit memos subtract.
		BigDecimal invoiced = DB.getSQLValueBDEx(invoice.get_TrxName(), """
			SELECT coalesce(sum(CASE WHEN d.DocBaseType='ARC'
				THEN -l.QtyInvoiced ELSE l.QtyInvoiced END),0)
			FROM adempiere.C_InvoiceLine l
			JOIN adempiere.C_Invoice i ON i.C_Invoice_ID=l.C_Invoice_ID
			JOIN adempiere.C_DocType d ON d.C_DocType_ID=i.C_DocType_ID
			WHERE l.AJ_CustodyProduction_ID=? AND l.M_Product_ID=?
			  AND coalesce(l.M_AttributeSetInstance_ID,0)=?
			  AND i.IsSOTrx='Y' AND i.AD_Client_ID=? AND i.DocStatus IN('CO','CL')
			  AND i.C_Invoice_ID<>?""", productionId, line.getM_Product_ID(),
			line.getM_AttributeSetInstance_ID(), invoice.getAD_Client_ID(), invoice.get_ID());
		// The current invoice counts every one of its lines with the same production, product and
		// attribute instance, not just this line.
		BigDecimal currentInvoice = BigDecimal.ZERO;
		for (MInvoiceLine current : invoice.getLines(false))
			if (current.get_ColumnIndex("AJ_CustodyProduction_ID") >= 0 &&
				current.get_ValueAsInt("AJ_CustodyProduction_ID") == productionId &&
				current.getM_Product_ID() == line.getM_Product_ID() &&
				current.getM_AttributeSetInstance_ID() == line.getM_AttributeSetInstance_ID())
				currentInvoice = currentInvoice.add(current.getQtyInvoiced());
		// Example: produced 5 and 3 invoiced elsewhere: this invoice may hold 2 but not 3; zero or
		// negative on this invoice is also blocked.
		if (currentInvoice.signum() <= 0 || invoiced.add(currentInvoice).compareTo(produced) > 0)
			return "La cantidad facturada de la hechura excede la producción terminada disponible.";
		return null;
	}
}
