/*
 * Builds one invoice-wide set of net, exempt, VAT, additional-tax-23 and total amounts for
 * invoices whose line taxes carry indicator 23. It then writes those amounts into tax document
 * XML, either through the generated SiiDte binding classes or directly as DOM elements.
 * forAdditionalTax is the only factory. It classifies each line's tax and returns null when none
 * carries 23; otherwise it sums header tax rows by indicator, derives per-line nets, reconciles
 * them with the grand total and rounds to whole units. The write methods only read the resulting
 * amounts, so one instance can serve both invoice and boleta output.
 */
package org.telnolia.dte;

import MiveTro.SiiDte.Documento;
import MiveTro.SiiDte.SubTotInfo;

import TelraNia.SiiDte.Detalle;
import TelraNia.SiiDte.Detalle_IndExe;
import TelraNia.SiiDte.ImpAdicDTEType;
import TelraNia.SiiDte.ImptoReten;
import TelraNia.SiiDte.Totales;

import com.daltenex.ltxmllib12.exceptions.LtException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MInvoiceTax;
import org.compiere.model.MTax;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Invoice-wide calculation baseline for additional taxes. Line details still
 * expose their own fractions, while this record keeps the official globals equal
 * to the invoice header.
 */
public final class DTEInvoiceTaxes {

	private static final String VAT = "IVA";
	/**
	 * Indicator used both to recognise the additional tax on MTax and as the code written into the
	 * document.
	 */
	public static final String ADDITIONAL_CODE = "23";

	/**
	 * Every public amount except the two rates is rounded by the factory to scale 0 with HALF_UP.
	 */
	public final BigDecimal net;
	public final BigDecimal exempt;
	public final BigDecimal vat;
	public final BigDecimal vatRate;
	public final BigDecimal additional;
	public final BigDecimal additionalRate;
	public final BigDecimal total;
	/**
	 * Keyed by the line's C_Tax_ID. The value is true when that tax, or for a summary tax any of
	 * its children, has indicator 23.
	 */
	private final Map<Integer, Boolean> additionalByTax;
	/**
	 * Keyed by invoice line ID. Holds each non-description line's net, with tax removed for
	 * tax-included invoices, left unrounded.
	 */
	private final Map<Integer, BigDecimal> netByLine;

	private DTEInvoiceTaxes(BigDecimal net, BigDecimal exempt, BigDecimal vat,
			BigDecimal vatRate, BigDecimal additional, BigDecimal additionalRate,
			BigDecimal total, Map<Integer, Boolean> additionalByTax,
			Map<Integer, BigDecimal> netByLine) {
		this.net = net;
		this.exempt = exempt;
		this.vat = vat;
		this.vatRate = vatRate;
		this.additional = additional;
		this.additionalRate = additionalRate;
		this.total = total;
		this.additionalByTax = additionalByTax;
		this.netByLine = netByLine;
	}

	public static DTEInvoiceTaxes forAdditionalTax(MInvoice invoice) {
		boolean separateTaxes = false;
		MInvoiceLine[] lines = invoice.getLines(false);
		Map<Integer, Boolean> additionalByTax = new HashMap<>();
		for (MInvoiceLine line : lines) {
			int taxId = line.getC_Tax_ID();
			// Description lines and lines without a tax are skipped, and each tax is classified
			// only once.
			if (line.isDescription() || taxId <= 0 || additionalByTax.containsKey(taxId)) {
				continue;
			}
			MTax selected = MTax.get(invoice.getCtx(), taxId);
			// A summary tax is judged by its children, so a parent with one child carrying 23
			// counts as additional.
			MTax[] components = selected.isSummary()
				? selected.getChildTaxes(false) : new MTax[] { selected };
			boolean additional = false;
			for (MTax tax : components) {
				if (ADDITIONAL_CODE.equals(indicator(tax))) {
					separateTaxes = true;
					additional = true;
					break;
				}
			}
			additionalByTax.put(taxId, additional);
		}
		// Null means no line uses indicator 23, and nothing else is computed.
		if (!separateTaxes) return null;

		BigDecimal net = BigDecimal.ZERO;
		BigDecimal exempt = BigDecimal.ZERO;
		BigDecimal vat = BigDecimal.ZERO;
		BigDecimal additional = BigDecimal.ZERO;
		BigDecimal vatRate = null;
		BigDecimal additionalRate = null;
		// Header tax rows supply the VAT and additional amounts, and each indicator must keep one
		// rate across rows. A row with any other indicator passes only when its amount is zero.
		for (MInvoiceTax row : invoice.getTaxes(true)) {
			MTax tax = MTax.get(invoice.getCtx(), row.getC_Tax_ID());
			String indicator = indicator(tax);
			if (VAT.equals(indicator)) {
				vatRate = consistentRate(vatRate, tax.getRate(), VAT);
				vat = vat.add(row.getTaxAmt());
			} else if (ADDITIONAL_CODE.equals(indicator)) {
				additionalRate = consistentRate(
					additionalRate, tax.getRate(), ADDITIONAL_CODE);
				additional = additional.add(row.getTaxAmt());
			} else if (row.getTaxAmt().signum() != 0) {
				throw new AdempiereException("Falta un indicador fiscal válido para el impuesto "
					+ tax.getName() + ".");
			}
		}
		// Both rates must have been found among the header rows, even though the lines already
		// showed a 23 tax.
		if (vatRate == null || additionalRate == null) {
			throw new AdempiereException("La factura debe tener registrados por separado el IVA "
				+ "y el impuesto adicional 23.");
		}
		Map<Integer, BigDecimal> netByLine = new HashMap<>();
		MInvoiceLine roundingLine = null;
		for (MInvoiceLine line : lines) {
			if (line.isDescription()) continue;
			int taxId = line.getC_Tax_ID();
			MTax selected = taxId > 0 ? MTax.get(invoice.getCtx(), taxId) : null;
			if (selected == null) {
				throw new AdempiereException("Falta el impuesto de la línea " + line.getLine() + ".");
			}
			BigDecimal amount = line.getLineNetAmt();
			// Exempt lines add their full net to exempt; all other lines add to net.
			if (selected.isTaxExempt()) {
				exempt = exempt.add(amount);
			} else {
				// With tax-included prices the line net still contains tax, so the line's tax
				// amount is subtracted. A non-summary document-level tax with zero line tax has
				// its tax computed locally from the gross amount. The first such line is
				// remembered so it can absorb rounding.
				if (invoice.isTaxIncluded()) {
					BigDecimal tax = line.getTaxAmt();
					if (!selected.isSummary() && selected.isDocumentLevel() && tax.signum() == 0) {
						tax = selected.calculateTax(amount, true, invoice.getPrecision());
						if (roundingLine == null) roundingLine = line;
					}
					amount = amount.subtract(tax);
				}
				net = net.add(amount);
			}
			netByLine.put(line.get_ID(), amount);
		}
		// Header net is what remains of the grand total after exempt, VAT and additional. For
		// example, total 1480, exempt 0, VAT 190 and additional 290 give 1000.
		BigDecimal total = invoice.getGrandTotal();
		BigDecimal headerNet = total.subtract(exempt).subtract(vat).subtract(additional);
		BigDecimal difference = headerNet.subtract(net);
		// Only a line with locally computed tax absorbs a difference. For example, lines summing
		// to 999.5 against a header net of 1000 put 0.5 on that line and set net to 1000. Without
		// such a line, any difference fails the check below.
		if (difference.signum() != 0 && roundingLine != null) {
			// Put the remainder from locally computed document-level tax on the
			// first such line so the net matches the header.
			int lineId = roundingLine.get_ID();
			netByLine.put(lineId, netByLine.get(lineId).add(difference));
			net = headerNet;
		}
		// Also requires the rounded parts to add up to the rounded total. For example, net 1000.4,
		// VAT 190.4, additional 0 and total 1190.8 round to 1190 against 1191 and fail.
		if (net.compareTo(headerNet) != 0
				|| pesos(net).add(pesos(exempt)).add(pesos(vat)).add(pesos(additional))
					.compareTo(pesos(total)) != 0) {
			throw new AdempiereException("El impuesto adicional no cuadra con los importes "
				+ "registrados en la factura.");
		}
		// Rates and the per-line nets stay unrounded.
		return new DTEInvoiceTaxes(pesos(net), pesos(exempt), pesos(vat), vatRate,
			pesos(additional), additionalRate, pesos(total), additionalByTax, netByLine);
	}

	public BigDecimal netAmount(MInvoiceLine line) {
		// Lines never recorded, such as description lines, fall back to their stored net amount.
		return netByLine.getOrDefault(line.get_ID(), line.getLineNetAmt());
	}

	public boolean hasAdditionalTax(MInvoiceLine line) {
		// Taxes that were never classified give null, which counts as false.
		return Boolean.TRUE.equals(additionalByTax.get(line.getC_Tax_ID()));
	}

	/**
	 * toBigIntegerExact cannot fail here because every amount already has scale 0. Exempt is
	 * omitted when it is zero. Each call adds one more ImptoReten row for code 23.
	 */
	public void writeInvoiceTotals(Totales totals) throws LtException {
		totals.setMntNeto(net.toBigIntegerExact());
		if (exempt.signum() != 0) totals.setMntExe(exempt.toBigIntegerExact());
		totals.setTasaIVA(vatRate);
		totals.setIVA(vat.toBigIntegerExact());
		ImptoReten row = totals.getImptoReten().add();
		row.setTipoImp(ImpAdicDTEType.n23);
		row.setTasaImp(additionalRate);
		row.setMontoImp(additional.toBigIntegerExact());
		totals.setMntTotal(total.toBigIntegerExact());
	}

	/**
	 * Marks the detail with code 23 when the line's tax was classified as additional, and as
	 * exempt when that tax is exempt.
	 */
	public void writeInvoiceDetail(Detalle detail, MInvoiceLine line) throws LtException {
		if (hasAdditionalTax(line)) detail.getCodImpAdic().add(ImpAdicDTEType.n23);
		if (line.getC_Tax().isTaxExempt()) detail.setIndExe(Detalle_IndExe.n1);
	}

	/**
	 * Boleta totals carry no VAT rate and no ImptoReten row. The additional amount appears only in
	 * the SubTotInfo entry numbered 1.
	 */
	public void writeBoletaTotals(Documento document, MiveTro.SiiDte.Totales totals)
			throws LtException {
		totals.setMntNeto(net.toBigIntegerExact());
		totals.setIVA(vat.toBigIntegerExact());
		if (exempt.signum() != 0) totals.setMntExe(exempt.toBigIntegerExact());
		totals.setMntTotal(total.toBigIntegerExact());
		SubTotInfo subtotal = document.getSubTotInfo().add();
		subtotal.setNroSTI(BigInteger.ONE);
		subtotal.setSubTotNetoSTI(net);
		subtotal.setSubTotIVASTI(vat);
		subtotal.setSubTotAdicSTI(additional);
		if (exempt.signum() != 0) subtotal.setSubTotExeSTI(exempt);
		subtotal.setValSubtotSTI(total);
	}

	/**
	 * DOM counterpart of the binding writers, with elements written in append order. The boleta
	 * flag drops TasaIVA and ImptoReten, and MntExe appears only when it is nonzero.
	 */
	public void writeTotals(Element totals, boolean boleta) {
		append(totals, "MntNeto", net.toPlainString());
		if (exempt.signum() != 0) append(totals, "MntExe", exempt.toPlainString());
		if (!boleta) append(totals, "TasaIVA", vatRate.toPlainString());
		append(totals, "IVA", vat.toPlainString());
		if (!boleta) writeAdditionalTax(totals);
		append(totals, "MntTotal", total.toPlainString());
	}

	private void writeAdditionalTax(Element totals) {
		Element row = totals.getOwnerDocument().createElement("ImptoReten");
		append(row, "TipoImp", ADDITIONAL_CODE);
		append(row, "TasaImp", additionalRate.toPlainString());
		append(row, "MontoImp", additional.toPlainString());
		totals.appendChild(row);
	}

	public void writeExemptDetail(Element detail, MInvoiceLine line) {
		if (line.getC_Tax().isTaxExempt()) append(detail, "IndExe", "1");
	}

	public void writeAdditionalDetail(Element detail, MInvoiceLine line) {
		if (hasAdditionalTax(line)) append(detail, "CodImpAdic", ADDITIONAL_CODE);
	}

	/**
	 * The subtotal is inserted before the first DscRcgGlobal element. When none exists, item(0) is
	 * null and DOM's insertBefore appends the subtotal at the end.
	 */
	public void writeBoletaSubtotal(Element document) {
		Element subtotal = document.getOwnerDocument().createElement("SubTotInfo");
		append(subtotal, "NroSTI", "1");
		append(subtotal, "SubTotNetoSTI", net.toPlainString());
		append(subtotal, "SubTotIVASTI", vat.toPlainString());
		append(subtotal, "SubTotAdicSTI", additional.toPlainString());
		if (exempt.signum() != 0) append(subtotal, "SubTotExeSTI", exempt.toPlainString());
		append(subtotal, "ValSubtotSTI", total.toPlainString());
		Node firstDiscount = document.getElementsByTagName("DscRcgGlobal").item(0);
		document.insertBefore(subtotal, firstDiscount);
	}

	/**
	 * A null indicator becomes empty text so comparisons never meet null, and surrounding spaces
	 * are ignored.
	 */
	private static String indicator(MTax tax) {
		String value = tax.getTaxIndicator();
		return value == null ? "" : value.trim();
	}

	/**
	 * The first rate is accepted, and later rates must be equal by compareTo, so 19 and 19.00
	 * count as the same rate.
	 */
	private static BigDecimal consistentRate(BigDecimal prior, BigDecimal rate, String indicator) {
		if (prior != null && prior.compareTo(rate) != 0) {
			throw new AdempiereException("La factura contiene tasas diferentes para el indicador fiscal "
				+ indicator + ".");
		}
		return rate;
	}

	/**
	 * Rounds half up to whole units, so 1000.5 becomes 1001 and 1000.49 becomes 1000.
	 */
	private static BigDecimal pesos(BigDecimal value) {
		return value.setScale(0, RoundingMode.HALF_UP);
	}

	/**
	 * Each child is appended last under its parent, so the order of calls decides the order of
	 * elements.
	 */
	private static void append(Element parent, String name, String value) {
		Element child = parent.getOwnerDocument().createElement(name);
		child.setTextContent(value);
		parent.appendChild(child);
	}
}
