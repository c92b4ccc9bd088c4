/*
 * Builds a fixed-layout text document from an invoice. build validates the invoice and gathers
 * totals, either from per-tax SQL sums or, when an additional tax applies, from a DTEInvoiceTaxes
 * object. It then writes an [ENCABEZADO] section of "name:value" lines, a [DETALLE] section of
 * padded pipe-separated line rows and a [REFERENCIAS] section of referenced documents. Every
 * record is loaded with the invoice's context and transaction name. Every text value passes
 * through clean, and the fit helpers pad each value to its column width, truncating free text but
 * throwing on oversized identifiers and numbers.
 */
package org.telnolia.dte.getone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.dte.DTEInvoiceTaxes;
import org.compiere.model.MBPartner;
import org.compiere.model.MBPartnerLocation;
import org.compiere.model.MCity;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MLocation;
import org.compiere.model.MOrder;
import org.compiere.model.MPaymentTerm;
import org.compiere.model.MRefList;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Convierte una factura nativa en el TXT requerido por GetONE. */
public final class GetOnePlusTxtBuilder {

	/** Formato de fecha común de GetONE: dd-MM-uuuu. */
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu", Locale.ROOT);
	/**
	 * The detail section is padded with blank rows up to this count, while a longer invoice writes
	 * all its rows; for example, 3 kept lines produce 12 blank rows after them.
	 */
	private static final int MIN_DETAIL_ROWS = 15;
	/**
	 * The reference section always has exactly this many rows, and more references than this makes
	 * appendReferences throw.
	 */
	private static final int REFERENCE_ROWS = 5;

	/**
	 * The column titles must stay in step with the widths in detailRow; for example, LIN plus its
	 * padding is three characters, matching fitRight(line, 3).
	 */
	private static final String DETAIL_HEADER = "LIN|CODIGO         |DESCRIPCION                                                 |CANTIDAD |UM    |PRECIO      |TOTAL_LINEA |NOTAS                                                       |RMIN1|CMIN1|RMIN2|CMIN2          |COD_IMP|C_INVID   |TPOCODIGO |INVOICE_ID";

	/**
	 * The titles match the widths used in appendReferences: 1, 3, 18, 10, 1 and 60, followed by an
	 * unpadded last column.
	 */
	private static final String REFERENCE_HEADER = "L|TDE|FOLIO             |FECHAREF  |C|RAZON_REF                                                   |C_INVID";

	/** Genera el documento completo. */
	public String build(final MInvoice invoice) {
		// Validation runs first so that missing IDs, an unsupported type or a missing referenced
		// invoice fail with a readable message before any record is loaded.
		validate(invoice);
		// A non-null result supplies net, exempt, VAT and rate in place of the SQL sums, and both
		// consistency checks below are then skipped.
		final DTEInvoiceTaxes additionalTax = DTEInvoiceTaxes.forAdditionalTax(invoice);
		final MDocType docType = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
		final MBPartner bp = new MBPartner(invoice.getCtx(), invoice.getC_BPartner_ID(), invoice.get_TrxName());
		final MBPartnerLocation bpl = new MBPartnerLocation(invoice.getCtx(), invoice.getC_BPartner_Location_ID(),
				invoice.get_TrxName());
		final MLocation loc = bpl.getLocation(false);
		final String comuna = city(bpl);
		// The city falls back to the comuna when the location's city text is blank, and the comuna
		// itself comes from MCity when a city ID is set.
		final String ciudad = blank(loc.getCity()) ? comuna : loc.getCity();
		// The due date is computed once so that plazo_de_pago and fecha_primer_vencimiento always
		// agree.
		final Timestamp dueDate = dueDate(invoice);
		final BigDecimal net = additionalTax == null ? taxBase(invoice, false) : additionalTax.net;
		final BigDecimal exempt = additionalTax == null ? taxBase(invoice, true) : additionalTax.exempt;
		final BigDecimal vat = additionalTax == null ? vat(invoice) : additionalTax.vat;
		final BigDecimal vatRate = additionalTax == null ? vatRate(invoice) : additionalTax.vatRate;
		// Both sides are rounded to whole units before comparing: net 1000, exempt 0 and VAT 190
		// pass against a grand total of 1190.40, but any gap of a whole unit throws.
		if (additionalTax == null && net.add(exempt).add(vat).setScale(0, RoundingMode.HALF_UP)
				.compareTo(invoice.getGrandTotal().setScale(0, RoundingMode.HALF_UP)) != 0)
			throw new AdempiereException(
					"Los montos nativos no cuadran con el mapeador BCN; revisa impuestos y ajustes antes de enviar.");
		// Two lines with different non-exempt rates would make the single Tasa_Iva header
		// ambiguous, so such invoices are rejected. vatRate's MAX is only written out when this
		// count is at most one.
		if (additionalTax == null
				&& DB.getSQLValueEx(invoice.get_TrxName(),
						"SELECT count(DISTINCT t.Rate) FROM adempiere.C_InvoiceLine l JOIN adempiere.C_Tax t "
								+ "ON t.C_Tax_ID=l.C_Tax_ID WHERE l.C_Invoice_ID=? AND t.IsTaxExempt='N'",
						invoice.get_ID()) > 1)
			throw new AdempiereException("El mapeador BCN inicial admite una sola tasa de IVA por documento.");

		final StringBuilder out = new StringBuilder(4096);
		out.append("[ENCABEZADO]\n");
		header(out, "TipoDTE", siiCode(docType));
		header(out, "numero_factura", invoice.getDocumentNo());
		header(out, "fecha_factura", date(invoice.getDateInvoiced()));
		header(out, "termino_de_pago", paymentDescription(invoice));
		header(out, "plazo_de_pago", Integer.toString(paymentDays(invoice, dueDate)));
		// Payment rule "M" maps to "1", and every other rule, including null, maps to "2".
		header(out, "codigo_sii_forma_pago", "M".equalsIgnoreCase(invoice.getPaymentRule()) ? "1" : "2");
		header(out, "fecha_primer_vencimiento", date(dueDate));
		header(out, "vendedor", invoice.getSalesRep_ID() > 0 ? invoice.getSalesRep().getName() : "");
		header(out, "Rut_Receptor", bp.getValue());
		header(out, "Razon_Social_Receptor", bp.getName());
		header(out, "Giro_Receptor", bp.get_ValueAsString("EK_BusinessType"));
		header(out, "Direccion_Receptor", loc.getAddress1());
		header(out, "Comuna_Receptor", comuna);
		header(out, "Ciudad_Receptor", ciudad);
		header(out, "Total_Neto", integer(net));
		header(out, "Total_Exento", integer(exempt));
		header(out, "Tasa_Iva", integer(vatRate));
		header(out, "Total_Iva", integer(vat));
		header(out, "Total_General", integer(invoice.getGrandTotal()));
		// A blank phone is written as a single space instead of an empty value.
		header(out, "Telefono_Receptor", optionalSpace(bpl.get_ValueAsString("Phone")));
		header(out, "Nota_de_Venta", orderDocumentNo(invoice));
		header(out, "Notas", invoice.getDescription());
		header(out, "T/C", "");
		header(out, "Total_en_palabras", SpanishAmountInWords.pesos(invoice.getGrandTotal()));
		header(out, "Lugar_de_despacho", loc.getAddress1());
		header(out, "Codigo_Impuesto", additionalTax == null ? "" : DTEInvoiceTaxes.ADDITIONAL_CODE);
		// The additional rate is written with one decimal and a decimal comma; for example, 10
		// becomes "10.0" and then "10,0".
		header(out, "Tasa_Impuesto",
				additionalTax == null ? "0,0" : decimal(additionalTax.additionalRate, 1).replace('.', ','));
		header(out, "Monto_Impuesto", additionalTax == null ? "0" : integer(additionalTax.additional));
		// The sections must follow the header in this order, details before references, because
		// each section only appends to the same buffer.
		appendDetails(out, invoice, additionalTax);
		appendReferences(out, invoice);
		return out.toString();
	}

	/**
	 * Checks run cheapest first and throw on the first failure. Types 56 and 61 require
	 * AJ_RefDoc_ID because references builds its first, mandatory reference row from it.
	 */
	private void validate(final MInvoice invoice) {
		if (invoice == null || invoice.getC_Invoice_ID() <= 0)
			throw new AdempiereException("C_Invoice_ID inválido");
		if (invoice.getAD_Org_ID() <= 0)
			throw new AdempiereException("La factura no tiene organización válida");
		if (invoice.getC_DocTypeTarget_ID() <= 0)
			throw new AdempiereException("La factura no tiene tipo de documento destino");
		if (blank(invoice.getDocumentNo()))
			throw new AdempiereException("La factura no tiene folio (DocumentNo)");
		// matches needs the whole string to be digits, so a folio with spaces or a prefix is
		// rejected even if it is not blank.
		if (!invoice.getDocumentNo().matches("[0-9]+"))
			throw new AdempiereException("El folio GetONE debe ser numérico: " + invoice.getDocumentNo());
		if (invoice.getC_BPartner_ID() <= 0)
			throw new AdempiereException("La factura no tiene socio de negocio");
		if (invoice.getC_BPartner_Location_ID() <= 0)
			throw new AdempiereException("La factura no tiene dirección del receptor");
		final MDocType type = new MDocType(invoice.getCtx(), invoice.getC_DocTypeTarget_ID(), invoice.get_TrxName());
		final String code = siiCode(type);
		if (!"33".equals(code) && !"56".equals(code) && !"61".equals(code))
			throw new AdempiereException("Tipo DTE no soportado actualmente por integración GetONE: " + code);
		if (("56".equals(code) || "61".equals(code)) && invoice.get_ValueAsInt("AJ_RefDoc_ID") <= 0)
			throw new AdempiereException("El DTE " + code + " requiere factura en AJ_RefDoc_ID para construir la referencia BCN");
		if (invoice.getLines(false).length == 0)
			throw new AdempiereException("La factura no tiene líneas");
	}

	/**
	 * Writes only lines that carry a product or a charge, numbered from 1, and then blank rows up
	 * to MIN_DETAIL_ROWS. Each line's net comes from additionalTax when it is present.
	 */
	private void appendDetails(final StringBuilder out, final MInvoice invoice, final DTEInvoiceTaxes additionalTax) {
		out.append("[DETALLE]\n").append(DETAIL_HEADER).append('\n');
		final List<MInvoiceLine> lines = new ArrayList<>();
		for (final MInvoiceLine line : invoice.getLines(false)) {
			// Lines with neither a product nor a charge are dropped here, so the LIN numbers count
			// only the kept lines and have no gaps.
			if (line.getM_Product_ID() > 0 || line.getC_Charge_ID() > 0)
				lines.add(line);
		}
		// For example, 20 kept lines give 20 rows, and an invoice whose lines are all dropped
		// gives 15 blank rows.
		final int rows = Math.max(MIN_DETAIL_ROWS, lines.size());
		for (int i = 0; i < rows; i++) {
			if (i >= lines.size()) {
				out.append(detailRow("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
				continue;
			}
			final MInvoiceLine line = lines.get(i);
			final String code;
			final String name;
			final String uom;
			if (line.getM_Product_ID() > 0) {
				code = line.getM_Product().getValue();
				name = line.getM_Product().getName();
				uom = line.getM_Product().getC_UOM().getUOMSymbol();
			} else {
				// Charge lines have no product code or unit, so fixed values fill those columns.
				code = "CARGO";
				name = line.getC_Charge().getName();
				uom = "UN";
			}
			final BigDecimal lineNet = additionalTax == null ? line.getLineNetAmt() : additionalTax.netAmount(line);
			BigDecimal price = line.getPriceEntered();
			// With tax-included prices, the unit price is recomputed from the net amount: a net of
			// 1000 over quantity 3 gives 333.33. A zero quantity keeps the entered price and
			// avoids division by zero.
			if (invoice.isTaxIncluded() && line.getQtyInvoiced().signum() != 0)
				price = lineNet.divide(line.getQtyInvoiced(), 2, RoundingMode.HALF_UP);
			final String taxCode = additionalTax != null && additionalTax.hasAdditionalTax(line) ? DTEInvoiceTaxes.ADDITIONAL_CODE : "";
			// The invoice ID fills both ID columns, and the line total is written with thousands
			// separators by grouped.
			out.append(detailRow(Integer.toString(i + 1), code, name, decimal(line.getQtyInvoiced(), 2), uom,
					decimal(price, 2), grouped(lineNet), line.getDescription(), "", "", "", "", taxCode,
					Integer.toString(invoice.getC_Invoice_ID()), "INT1",
					Integer.toString(invoice.getC_Invoice_ID())));
		}
	}

	private void appendReferences(final StringBuilder out, final MInvoice invoice) {
		out.append("[REFERENCIAS]\n").append(REFERENCE_HEADER).append('\n');
		final List<Reference> refs = references(invoice);
		// The throw happens after the section title is already in the buffer, but the exception
		// abandons the whole build, so no partial text is returned.
		if (refs.size() > REFERENCE_ROWS)
			throw new AdempiereException("El mapeador GetONE admite hasta " + REFERENCE_ROWS + " referencias");
		for (int i = 0; i < REFERENCE_ROWS; i++) {
			// Padding rows use EMPTY, whose line stays "" because numbering in references only
			// touches list entries.
			final Reference ref = i < refs.size() ? refs.get(i) : Reference.EMPTY;
			// The folio goes through fitExact, so an overlong folio throws instead of being cut.
			// The reason is truncated to 60 characters, and the invoice ID is cleaned but not
			// padded.
			out.append(fitLeft(ref.line, 1)).append('|').append(fitLeft(ref.type, 3)).append('|')
					.append(fitExact(ref.folio, 18)).append('|').append(fitLeft(ref.date, 10)).append('|')
					.append(fitLeft(ref.code, 1)).append('|').append(fitLeft(ref.reason, 60)).append('|')
					.append(clean(ref.invoiceId)).append('\n');
		}
	}

	/**
	 * Collects references in a fixed order: referenced invoice, PO reference, shipment, order,
	 * then custom type. This order decides their line numbers and which five fit.
	 */
	private List<Reference> references(final MInvoice invoice) {
		final List<Reference> refs = new ArrayList<>();
		final int refInvoiceId = invoice.get_ValueAsInt("AJ_RefDoc_ID");
		if (refInvoiceId > 0) {
			final MInvoice ref = new MInvoice(invoice.getCtx(), refInvoiceId, invoice.get_TrxName());
			final MDocType t = new MDocType(invoice.getCtx(), ref.getC_DocType_ID(), invoice.get_TrxName());
			// The reference code must be 1, 2 or 3, checked by defaultReferenceCode; the reason
			// and the referenced invoice ID are only filled for this first kind.
			refs.add(new Reference(siiCode(t), ref.getDocumentNo(), date(ref.getDateInvoiced()),
					defaultReferenceCode(invoice.get_ValueAsString("AJ_CodRef")), invoice.get_ValueAsString("AJ_ReasonRef"),
					Integer.toString(refInvoiceId)));
		}
		// The PO reference is skipped for credit memos and when it is "0". Its date falls back to
		// the invoice date when the order date is null.
		if (!invoice.isCreditMemo() && !blank(invoice.getPOReference()) && !"0".equals(invoice.getPOReference()))
			refs.add(new Reference("801", invoice.getPOReference(),
					date(invoice.getDateOrdered() == null ? invoice.getDateInvoiced() : invoice.getDateOrdered()), "", "", ""));
		final int refInOutId = invoice.get_ValueAsInt("AJ_RefInOut_ID");
		if (refInOutId > 0) {
			final MInOut ref = new MInOut(invoice.getCtx(), refInOutId, invoice.get_TrxName());
			refs.add(new Reference("52", ref.getDocumentNo(), date(ref.getMovementDate()), "", "", ""));
		}
		if (invoice.getC_Order_ID() > 0) {
			final MOrder order = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());
			refs.add(new Reference("802", order.getDocumentNo(), date(order.getDateOrdered()), "", "", ""));
		}
		final String customType = invoice.get_ValueAsString("AJ_ReferenceType");
		final String customFolio = invoice.get_ValueAsString("AJ_ReferenceHES");
		if (!blank(customType) || !blank(customFolio)) {
			// A half-filled custom reference throws rather than being dropped, and a folio of "0"
			// counts as missing.
			if (blank(customType) || blank(customFolio) || "0".equals(customFolio))
				throw new AdempiereException("Referencia HES/MIGO incompleta: tipo y folio son obligatorios");
			refs.add(new Reference(customType, customFolio, date(invoice.getDateInvoiced()), "", "", ""));
		}
		// Numbers are assigned after all references are added, so they always run 1..n without
		// gaps.
		for (int i = 0; i < refs.size(); i++)
			refs.get(i).line = Integer.toString(i + 1);
		return refs;
	}

	/**
	 * Numeric and code columns are right-aligned and throw when too wide, the description and
	 * notes are truncated at 60, and the product code must fit 15 exactly.
	 */
	private String detailRow(final String line, final String code, final String name, final String qty,
			final String uom, final String price, final String total, final String notes, final String rmin1,
			final String cmin1, final String rmin2, final String cmin2, final String taxCode,
			final String invoiceId, final String codeType, final String secondInvoiceId) {
		return fitRight(line, 3) + "|" + fitExact(code, 15) + "|" + fitLeft(name, 60) + "|" + fitRight(qty, 9)
				+ "|" + fitRight(uom, 6) + "|" + fitRight(price, 12) + "|" + fitRight(total, 12) + "|"
				+ fitLeft(notes, 60) + "|" + fitRight(rmin1, 5) + "|" + fitRight(cmin1, 5) + "|" + fitRight(rmin2, 5)
				+ "|" + fitRight(cmin2, 15) + "|" + fitRight(taxCode, 7) + "|" + fitLeft(invoiceId, 10) + "|"
				+ fitLeft(codeType, 10) + "|" + fitLeft(secondInvoiceId, 10) + "\n";
	}

	private void header(final StringBuilder out, final String name, final String value) {
		// The name is padded or cut to 25 characters before the colon, while the value is cleaned
		// but never truncated.
		out.append(fitLeft(name, 25)).append(':').append(clean(value)).append('\n');
	}

	private String paymentDescription(final MInvoice invoice) {
		// Joins the term name and the uppercased rule name, so term "30 días" and rule "Cheque"
		// become "30 días - CHEQUE"; either one alone is returned as is.
		final String ruleName = MRefList.getListName(invoice.getCtx(), MInvoice.PAYMENTRULE_AD_Reference_ID, invoice.getPaymentRule());
		final String termName = invoice.getC_PaymentTerm_ID() > 0 ? invoice.getC_PaymentTerm().getName() : "";
		if (blank(termName)) return clean(ruleName);
		if (blank(ruleName)) return clean(termName);
		return clean(termName) + " - " + clean(ruleName).toUpperCase(Locale.ROOT);
	}

	/**
	 * Prefers the latest DueDate from C_Invoice_V. Otherwise it adds the term's NetDays to the
	 * invoice date, or the smallest schedule NetDays when NetDays is not positive, with negatives
	 * clamped to zero, giving a timestamp at start of day.
	 */
	private Timestamp dueDate(final MInvoice invoice) {
		final Timestamp due = DB.getSQLValueTS(invoice.get_TrxName(),
				"SELECT MAX(DueDate) FROM C_Invoice_V WHERE C_Invoice_ID=?", invoice.getC_Invoice_ID());
		if (due != null) return due;
		int days = 0;
		if (invoice.getC_PaymentTerm_ID() > 0) {
			final MPaymentTerm term = new MPaymentTerm(invoice.getCtx(), invoice.getC_PaymentTerm_ID(), invoice.get_TrxName());
			days = term.getNetDays();
			if (days <= 0)
				days = DB.getSQLValue(invoice.get_TrxName(),
						"SELECT COALESCE(MIN(NetDays),0) FROM C_PaySchedule WHERE C_PaymentTerm_ID=?",
						invoice.getC_PaymentTerm_ID());
		}
		final LocalDate base = localDate(invoice.getDateInvoiced());
		return Timestamp.valueOf(base.plusDays(Math.max(0, days)).atStartOfDay());
	}

	private int paymentDays(final MInvoice invoice, final Timestamp due) {
		// Counts whole calendar days and clamps negatives to zero; for example, invoiced 01-03 and
		// due 31-03 gives 30.
		return (int) Math.max(0, ChronoUnit.DAYS.between(localDate(invoice.getDateInvoiced()), localDate(due)));
	}

	private BigDecimal taxBase(final MInvoice invoice, final boolean exempt) {
		// The flag selects lines whose tax has IsTaxExempt Y or N. The sum is rounded to whole
		// units in SQL, and COALESCE gives 0 when no such lines exist.
		return nullToZero(DB.getSQLValueBD(invoice.get_TrxName(),
				"SELECT ROUND(COALESCE(SUM(il.LineNetAmt),0),0) FROM C_InvoiceLine il "
						+ "JOIN C_Tax t ON t.C_Tax_ID=il.C_Tax_ID WHERE il.C_Invoice_ID=? AND t.IsTaxExempt=?",
				invoice.getC_Invoice_ID(), exempt ? "Y" : "N"));
	}

	private BigDecimal vat(final MInvoice invoice) {
		// Only non-exempt lines contribute tax, rounded to whole units like taxBase so the check
		// in build compares like with like.
		return nullToZero(DB.getSQLValueBD(invoice.get_TrxName(),
				"SELECT ROUND(COALESCE(SUM(il.TaxAmt),0),0) FROM C_InvoiceLine il "
						+ "JOIN C_Tax t ON t.C_Tax_ID=il.C_Tax_ID WHERE il.C_Invoice_ID=? AND t.IsTaxExempt='N'",
				invoice.getC_Invoice_ID()));
	}

	private BigDecimal vatRate(final MInvoice invoice) {
		return nullToZero(DB.getSQLValueBD(invoice.get_TrxName(),
				"SELECT COALESCE(MAX(t.Rate),0) FROM C_InvoiceLine il "
						+ "JOIN C_Tax t ON t.C_Tax_ID=il.C_Tax_ID WHERE il.C_Invoice_ID=? AND t.IsTaxExempt='N'",
				invoice.getC_Invoice_ID()));
	}

	private String orderDocumentNo(final MInvoice invoice) {
		if (invoice.getC_Order_ID() <= 0) return "";
		return invoice.getC_Order().getDocumentNo();
	}

	private String city(final MBPartnerLocation location) {
		final MLocation loc = location.getLocation(false);
		// Without a city ID the free-text city is returned, which may be null; clean later turns
		// null into an empty value.
		if (loc.getC_City_ID() <= 0) return loc.getCity();
		return new MCity(location.getCtx(), loc.getC_City_ID(), location.get_TrxName()).getName();
	}

	private String siiCode(final MDocType type) {
		// Every document type used as a TipoDTE or reference type must carry this column, otherwise
		// the build stops here.
		final String value = type.get_ValueAsString("EK_SIICode");
		if (blank(value)) throw new AdempiereException("El tipo de documento no tiene EK_SIICode");
		return value.trim();
	}

	/**
	 * A null date throws, so every date field that reaches here is mandatory for the document.
	 */
	private String date(final Timestamp value) {
		if (value == null) throw new AdempiereException("Fecha obligatoria no informada para GetONE");
		return DATE.format(localDate(value));
	}
	private LocalDate localDate(final Timestamp value) {
		if (value == null) throw new AdempiereException("Fecha obligatoria no informada para GetONE");
		return value.toLocalDateTime().toLocalDate();
	}
	private String integer(final BigDecimal value) {
		// For example, 1190.50 becomes "1191", and a null value becomes "0".
		return nullToZero(value).setScale(0, RoundingMode.HALF_UP).toPlainString();
	}
	private String decimal(final BigDecimal value, final int scale) {
		return nullToZero(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
	private String grouped(final BigDecimal value) {
		// Comma thousands separators: 1234567.5 becomes "1,234,568". longValueExact throws
		// ArithmeticException for values outside the long range.
		return String.format(Locale.US, "%,d",
				nullToZero(value).setScale(0, RoundingMode.HALF_UP).longValueExact());
	}
	private BigDecimal nullToZero(final BigDecimal value) {
		return value == null ? Env.ZERO : value;
	}
	private String optionalSpace(final String value) { return blank(value) ? " " : value; }
	private boolean blank(final String value) { return value == null || value.trim().length() == 0; }
	private String defaultReferenceCode(final String value) {
		// Any value outside 1, 2 and 3, including an empty one, makes the note unbuildable.
		if (!Set.of("1", "2", "3").contains(value))
			throw new AdempiereException("La nota requiere código de referencia 1, 2 o 3.");
		return value;
	}

	/**
	 * Pipes and line breaks become spaces so that a value can never add a column or a row; null
	 * becomes empty.
	 */
	private String clean(final String value) {
		if (value == null) return "";
		return value.replace('|', ' ').replace('\r', ' ').replace('\n', ' ');
	}
	/**
	 * Free text is cut silently: "ABCDEFG" at width 5 gives "ABCDE", and "ABC" gives "ABC"
	 * followed by two spaces.
	 */
	private String fitLeft(final String value, final int width) {
		final String clean = clean(value);
		if (clean.length() > width) return clean.substring(0, width);
		return String.format(Locale.ROOT, "%-" + width + "s", clean);
	}
	private String fitExact(final String value, final int width) {
		// The width is checked on the cleaned value, so identifiers are never silently shortened.
		if (clean(value).length() > width)
			throw new AdempiereException("Identificador BCN excede el ancho de " + width);
		return fitLeft(value, width);
	}
	private String fitRight(final String value, final int width) {
		final String clean = clean(value);
		// Right-aligns a value: "12" at width 5 gives three spaces followed by "12". Overflow
		// throws because cutting a number would change its value.
		if (clean.length() > width)
			throw new AdempiereException("Valor numérico BCN excede el ancho permitido de " + width);
		return String.format(Locale.ROOT, "%" + width + "s", clean);
	}

	/**
	 * line is the only mutable field so that references can number entries after ordering them;
	 * the other fields are fixed at construction.
	 */
	private static final class Reference {
		private static final Reference EMPTY = new Reference("", "", "", "", "", "");
		private String line = "";
		private final String type;
		private final String folio;
		private final String date;
		private final String code;
		private final String reason;
		private final String invoiceId;

		private Reference(final String type, final String folio, final String date, final String code,
				final String reason, final String invoiceId) {
			this.type = type;
			this.folio = folio;
			this.date = date;
			this.code = code;
			this.reason = reason;
			this.invoiceId = invoiceId;
		}
	}
}
