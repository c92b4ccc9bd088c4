/*
 * Reads sales invoices, per-currency invoicing totals and UF conversions of business documents
 * from the database, applying the connected role's access rules before any data is returned. Each
 * public method first checks window, table and column access, then builds SQL whose row set is
 * limited by nested permitted-id subqueries that pass through the role's access SQL and the
 * assistant's scope predicate. Document methods resolve an arbitrary table name through the
 * application dictionary into a DocumentTable whose flags decide which columns are required and
 * whether an IsSOTrx filter is added. UF conversion prefers a configured conversion rate starting
 * on the requested day, and falls back to the public indicator API only when no such rate exists.
 */
package org.telnolia.ai.ilwa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;


import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MSysConfig;
import org.compiere.model.MTable;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Facts de ventas, moneda y UF obtenidos solo mediante el RBAC de Eureka. */
public final class IlwaConversationFinance {
	/**
	 * Immutable snapshot of one sales invoice row. It can only be built inside this class, and
	 * construction fails unless the invoice belongs to the session's client.
	 */
	public static final class SalesInvoiceFact {
		public final int recordId;
		public final int clientId;
		public final int orgId;
		public final int partnerId;
		public final String company;
		public final String documentNo;
		public final String status;
		public final String partner;
		public final String currency;
		public final LocalDate invoiceDate;
		public final BigDecimal grandTotal;

		/**
		 * Assigns every field first and then rejects a foreign client with a SecurityException, so
		 * company is resolved only for the session's own client.
		 */
		private SalesInvoiceFact(Properties ctx, int recordId, int clientId, int orgId, int partnerId,
				String documentNo, String status, String partner, String currency, LocalDate invoiceDate,
				BigDecimal grandTotal) {
			this.recordId = recordId;
			this.clientId = clientId;
			this.orgId = orgId;
			this.partnerId = partnerId;
			this.documentNo = documentNo;
			this.status = status;
			this.partner = partner;
			this.currency = currency;
			this.invoiceDate = invoiceDate;
			this.grandTotal = grandTotal;
			// The client is checked here even though the query already binds the session client. A
			// mismatch raises SecurityException, which latestSalesInvoice rethrows unwrapped.
			if (clientId != Env.getAD_Client_ID(ctx)) throw new SecurityException("La factura pertenece a otra empresa.");
			company = MClient.get(ctx, clientId).getName();
		}

		/**
		 * Builds a traceable source label from the table name and the three ids. It performs no
		 * lookup, so it reflects exactly the values captured at construction.
		 */
		public String provenance() {
			return "Eureka adempiere.C_Invoice, C_Invoice_ID=" + recordId
					+ ", AD_Client_ID=" + clientId + ", AD_Org_ID=" + orgId;
		}
	}

	/**
	 * One row of the invoicing result: a currency id, its ISO code and the signed net sum for that
	 * currency.
	 */
	public static final class InvoiceAmount {
		public final int currencyId;
		public final String currency;
		public final BigDecimal netAmount;

		private InvoiceAmount(int currencyId, String currency, BigDecimal netAmount) {
			this.currencyId = currencyId;
			this.currency = currency;
			// A null amount becomes zero, so consumers never see a null net amount even though the
			// SQL already applies COALESCE.
			this.netAmount = netAmount == null ? BigDecimal.ZERO : netAmount;
		}
	}

	/**
	 * Result of documentInUf. documentAmount is in the document's own currency, ufClp is the CLP
	 * value of one UF, and ufSource records whether that rate came from configuration or the
	 * public API.
	 */
	public static final class DocumentUf {
		public final String tableName;
		public final int recordId;
		public final BigDecimal documentAmount;
		public final int currencyId;
		public final String currency;
		/**
		 * rateDate holds the day passed by the caller, which is both the rate validity day and the
		 * day requested from the public API.
		 */
		public final LocalDate rateDate;
		public final BigDecimal ufClp;
		public final BigDecimal ufAmount;
		public final String ufSource;

		private DocumentUf(String tableName, int recordId, BigDecimal documentAmount, int currencyId,
				String currency, LocalDate rateDate, BigDecimal ufClp, BigDecimal ufAmount, String ufSource) {
			this.tableName = tableName;
			this.recordId = recordId;
			this.documentAmount = documentAmount;
			this.currencyId = currencyId;
			this.currency = currency;
			this.rateDate = rateDate;
			this.ufClp = ufClp;
			this.ufAmount = ufAmount;
			this.ufSource = ufSource;
		}
	}

	/**
	 * Applied to every database statement except the sales window lookup, which uses three
	 * seconds.
	 */
	private static final int QUERY_TIMEOUT_SECONDS = 5;
	/**
	 * Caps both the currency groups in invoicing and the candidate rates in exactConfiguredRate.
	 * Queries request one row more than this, so an overflow is detected instead of silently
	 * truncated.
	 */
	private static final int MAX_CURRENCIES = 50;
	private static final int HTTP_TIMEOUT_MILLIS = 5_000;
	/**
	 * Limit in characters, 65536, enforced against the declared Content-Length, while reading, and
	 * again in parsePublicUf.
	 */
	private static final int MAX_HTTP_BODY_CHARS = 64 * 1024;
	private static final String UF_API = "https://mindicador.cl/api/";
	/** The mindicador.cl base the indicator processes read too. */
	private static final String UF_API_SETTING = "EK_MINDICADOR_API_URL";
	/**
	 * Zone used to turn timestamped indicator dates into the local calendar day that is compared
	 * with the requested day.
	 */
	private static final ZoneId BUSINESS_ZONE = ZoneId.of("America/Santiago");

	private IlwaConversationFinance() {
	}

	/**
	 * Returns the newest authorized sales invoice (DocBaseType ARI) for the session client, or
	 * null when the role can see none. Access checks run first: sales window, invoice table read,
	 * and every column used, across four tables.
	 */
	public static SalesInvoiceFact latestSalesInvoice(Properties ctx) {
		MRole role = requireSalesAccess(ctx, "C_Invoice", MInvoice.Table_ID);
		requireFields(ctx, "C_Invoice", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID", "C_BPartner_ID",
				"IsSOTrx", "DocumentNo", "DocStatus", "DateInvoiced", "C_Currency_ID", "C_DocType_ID", "GrandTotal",
				"Created");
		requireFields(ctx, "C_DocType", "C_DocType_ID", "AD_Client_ID", "AD_Org_ID", "DocBaseType");
		requireFields(ctx, "C_BPartner", "C_BPartner_ID", "AD_Client_ID", "AD_Org_ID", "Name");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID", "AD_Org_ID", "ISO_Code");
		// Table ids are needed both for the scope predicates of the joined tables and for the
		// record read check on the partner.
		int partnerTable = tableId(ctx, "C_BPartner"), typeTable = tableId(ctx, "C_DocType"),
				currencyTable = tableId(ctx, "C_Currency");
		// Only the first subquery carries a placeholder, the session client. The joined tables are
		// restricted only by the scope predicate and the role's access SQL.
		String permittedInvoice = "SELECT C_Invoice.C_Invoice_ID FROM C_Invoice"
				+ " WHERE C_Invoice.AD_Client_ID=? AND " + AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "C_Invoice")
				+ " AND C_Invoice.IsSOTrx='Y'";
		String permittedPartner = "SELECT bp.C_BPartner_ID FROM C_BPartner bp WHERE "
				+ AssistantSecurity.scopePredicate(ctx, partnerTable, "bp");
		String permittedType = "SELECT dt.C_DocType_ID FROM C_DocType dt WHERE "
				+ AssistantSecurity.scopePredicate(ctx, typeTable, "dt");
		String permittedCurrency = "SELECT c.C_Currency_ID FROM C_Currency c WHERE "
				+ AssistantSecurity.scopePredicate(ctx, currencyTable, "c");
		// Each join demands that the joined id also appear in that table's permitted-id subquery,
		// so an invoice whose document type, partner or currency is hidden from the role drops out
		// instead of leaking through the join.
		String sql = "SELECT i.C_Invoice_ID,i.AD_Client_ID,i.AD_Org_ID,i.C_BPartner_ID,i.DocumentNo,i.DocStatus,"
				+ "i.DateInvoiced,i.GrandTotal,bp.Name,c.ISO_Code FROM C_Invoice i"
				+ " JOIN C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID AND dt.C_DocType_ID IN ("
				+ role.addAccessSQL(permittedType, "dt", true, false) + ")"
				+ " JOIN C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.C_BPartner_ID IN ("
				+ role.addAccessSQL(permittedPartner, "bp", true, false) + ")"
				+ " JOIN C_Currency c ON c.C_Currency_ID=i.C_Currency_ID AND c.C_Currency_ID IN ("
				+ role.addAccessSQL(permittedCurrency, "c", true, false)
				+ ") WHERE i.C_Invoice_ID IN ("
				+ role.addAccessSQL(permittedInvoice, "C_Invoice", true, false)
				+ ") AND dt.DocBaseType='ARI'"
				+ " ORDER BY i.DateInvoiced DESC NULLS LAST,i.Created DESC,i.C_Invoice_ID DESC";
		// Any failure other than SecurityException, including IllegalStateException thrown for
		// incomplete rows, is wrapped into a generic IllegalStateException by the outer catch.
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Only the first row of the ordering is needed. Null dates sort last, and Created and
			// then the id break ties, so the result is deterministic.
			p.setMaxRows(1);
			// Binds the single placeholder, the client id inside permittedInvoice.
			p.setInt(1, Env.getAD_Client_ID(ctx));
			try (ResultSet rows = p.executeQuery()) {
				// No visible invoice is not an error: callers receive null.
				if (!rows.next()) return null;
				int recordId = rows.getInt(1);
				int partnerId = rows.getInt(4);
				// Record-level read checks run on the chosen invoice and its partner before any
				// field is validated, so a denied record raises SecurityException rather than the
				// completeness error.
				AssistantSecurity.requireRecordRead(ctx, MInvoice.Table_ID, recordId);
				AssistantSecurity.requireRecordRead(ctx, partnerTable, partnerId);
				Date date = rows.getDate(7);
				// Every value the fact exposes must be present and non-blank (status only
				// non-null). A partially filled invoice raises IllegalStateException, which the
				// outer catch then wraps.
				if (recordId <= 0 || partnerId <= 0 || date == null || rows.getString(5) == null || rows.getString(5).trim().isEmpty()
						|| rows.getString(6) == null || rows.getBigDecimal(8) == null
						|| rows.getString(9) == null || rows.getString(9).trim().isEmpty()
						|| rows.getString(10) == null || rows.getString(10).trim().isEmpty())
					throw new IllegalStateException("La última factura autorizada no contiene una procedencia completa.");
				return new SalesInvoiceFact(ctx, recordId, rows.getInt(2), rows.getInt(3), partnerId,
						rows.getString(5), rows.getString(6), rows.getString(9), rows.getString(10),
						date.toLocalDate(), rows.getBigDecimal(8));
			}
		} catch (SecurityException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible consultar la última factura de venta autorizada.", ex);
		}
	}

	/** Suma facturas y notas de crédito por moneda, con rango [inicio, fin] inclusivo. */
	public static List<InvoiceAmount> invoicing(Properties ctx, Integer partnerId, LocalDate start, LocalDate end) {
		// Equal start and end is valid and covers one day. A reversed range, or either bound null,
		// is rejected before any database work.
		if (start == null || end == null || start.isAfter(end))
			throw new IllegalArgumentException("Indica un rango de fechas válido.");
		// The inclusive end is turned into an exclusive bound of the next midnight, so an invoice
		// dated during the last day with a time part still falls in the range. plusDays fails only
		// at the maximum date, which is reported as an argument error.
		LocalDate endExclusive;
		try {
			endExclusive = end.plusDays(1);
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("La fecha final no puede representarse.", ex);
		}
		MRole role = requireSalesAccess(ctx, "C_Invoice", MInvoice.Table_ID);
		requireFields(ctx, "C_Invoice", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID", "C_BPartner_ID",
				"IsSOTrx", "DocStatus", "DateInvoiced", "C_Currency_ID", "C_DocType_ID", "TotalLines");
		requireFields(ctx, "C_DocType", "C_DocType_ID", "AD_Client_ID", "AD_Org_ID", "DocBaseType");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID", "AD_Org_ID", "ISO_Code");
		// A given partner must be positive and readable by the role; null means every partner. The
		// record check happens before the query so an unreadable partner is denied outright
		// instead of producing an empty sum.
		if (partnerId != null) {
			if (partnerId <= 0) throw new IllegalArgumentException("El tercero no es válido.");
			int partnerTable = tableId(ctx, "C_BPartner");
			AssistantSecurity.requireRecordRead(ctx, partnerTable, partnerId);
		}
		// Placeholders in order are client, start, exclusive end, then the partner only when one
		// is given. Only completed or closed sales invoices qualify.
		String permitted = "SELECT C_Invoice.C_Invoice_ID FROM C_Invoice"
				+ " WHERE C_Invoice.AD_Client_ID=? AND " + AssistantSecurity.scopePredicate(ctx, MInvoice.Table_ID, "C_Invoice")
				+ " AND C_Invoice.IsSOTrx='Y' AND C_Invoice.DocStatus IN ('CO','CL')"
				+ " AND C_Invoice.DateInvoiced>=? AND C_Invoice.DateInvoiced<?"
				+ (partnerId == null ? "" : " AND C_Invoice.C_BPartner_ID=?");
		// The role's access SQL is applied once to the permitted subquery. The outer query joins
		// document type and currency without further restriction.
		String scoped = role.addAccessSQL(permitted, "C_Invoice", true, false);
		// Credit notes (ARC) subtract their TotalLines and invoices (ARI) add, so an invoice of
		// 100 and a credit note of 30 in the same currency give 70. Types other than these two are
		// excluded.
		String sql = "SELECT i.C_Currency_ID,c.ISO_Code,"
				+ "COALESCE(SUM(CASE WHEN dt.DocBaseType='ARC' THEN -COALESCE(i.TotalLines,0)"
				+ " ELSE COALESCE(i.TotalLines,0) END),0) FROM C_Invoice i"
				+ " JOIN C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID"
				+ " JOIN C_Currency c ON c.C_Currency_ID=i.C_Currency_ID"
				+ " WHERE i.C_Invoice_ID IN (" + scoped + ") AND dt.DocBaseType IN ('ARI','ARC')"
				+ " GROUP BY i.C_Currency_ID,c.ISO_Code ORDER BY c.ISO_Code,i.C_Currency_ID";
		List<InvoiceAmount> result = new ArrayList<>();
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Asking for 51 rows lets the loop notice a 51st currency and fail rather than return
			// a partial list.
			p.setMaxRows(MAX_CURRENCIES + 1);
			// i tracks the placeholder position because the partner parameter is optional.
			int i = 1;
			p.setInt(i++, Env.getAD_Client_ID(ctx));
			p.setDate(i++, Date.valueOf(start));
			p.setDate(i++, Date.valueOf(endExclusive));
			if (partnerId != null) p.setInt(i, partnerId);
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) {
					// Thrown inside the try, so it reaches callers wrapped by the generic query
					// failure message.
					if (result.size() == MAX_CURRENCIES)
						throw new IllegalStateException("La consulta supera el límite de " + MAX_CURRENCIES + " monedas.");
					result.add(new InvoiceAmount(rows.getInt(1), rows.getString(2), rows.getBigDecimal(3)));
				}
			}
		} catch (SecurityException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible consultar la facturación.", ex);
		}
		// No matching invoices yield an empty, unmodifiable list.
		return Collections.unmodifiableList(result);
	}

	/**
	 * Resolves the business partner of one record in any dictionary document table the role can
	 * reach through its sales or purchase window. Access is checked in sequence: table resolution,
	 * window access, column access, then record read.
	 */
	public static int partnerFromDocument(Properties ctx, String table, int recordId) {
		DocumentTable document = document(table);
		MRole role = requireDocumentAccess(ctx, document);
		requirePartnerFields(ctx, document);
		AssistantSecurity.requireRecordRead(ctx, document.tableId, recordId);
		// The key is bound as the single placeholder. directionPredicate adds an IsSOTrx filter
		// when the role sees only one of the two windows, so a purchase record is not returned
		// through sales-only access.
		String permitted = "SELECT d." + document.key + " FROM " + document.name + " d WHERE d."
				+ document.key + "=?" + directionPredicate(role, document, "d") + " AND "
				+ AssistantSecurity.scopePredicate(ctx, document.tableId, "d");
		String sql = "SELECT d.C_BPartner_ID FROM " + document.name + " d WHERE d." + document.key + " IN ("
				+ role.addAccessSQL(permitted, "d", true, false) + ")";
		// A result of zero or below is reported with the same denial as an unreadable record.
		int partner = DB.getSQLValueEx(null, sql, recordId);
		if (partner <= 0) throw deniedDocument();
		return partner;
	}

	/**
	 * Converts a document's GrandTotal into UF for the given day. The document total is read under
	 * the same access filters as partnerFromDocument, the currency must also be visible to the
	 * role, and then the CLP-per-UF rate and the document-to-CLP rate are resolved separately.
	 */
	public static DocumentUf documentInUf(Properties ctx, String table, int recordId, LocalDate today) {
		if (today == null) throw new IllegalArgumentException("Indica la fecha de la UF.");
		DocumentTable document = document(table);
		// Both columns must exist physically (no ColumnSQL) because the query selects them
		// directly from the table.
		if (!document.hasGrandTotal || !document.hasCurrency)
			throw new IllegalArgumentException("El documento no contiene GrandTotal y C_Currency_ID físicos para convertirlo a UF.");
		MRole role = requireDocumentAccess(ctx, document);
		requireMonetaryFields(ctx, document);
		int currencyTable = tableId(ctx, "C_Currency");
		requireFields(ctx, "C_Currency", "C_Currency_ID", "AD_Client_ID", "AD_Org_ID", "ISO_Code");
		requireFields(ctx, "C_Conversion_Rate", "C_Conversion_Rate_ID", "AD_Client_ID", "AD_Org_ID",
				"C_Currency_ID", "C_Currency_ID_To", "C_ConversionType_ID", "ValidFrom", "ValidTo",
				"MultiplyRate", "IsActive");
		AssistantSecurity.requireRecordRead(ctx, document.tableId, recordId);
		String permitted = "SELECT d." + document.key + " FROM " + document.name + " d WHERE d."
				+ document.key + "=?" + directionPredicate(role, document, "d") + " AND "
				+ AssistantSecurity.scopePredicate(ctx, document.tableId, "d");
		// Tables without a conversion type project 0, which chooseRate treats as no preferred
		// type.
		String conversionTypeProjection = document.hasConversionType ? "d.C_ConversionType_ID" : "0";
		String permittedCurrency = "SELECT c.C_Currency_ID FROM C_Currency c WHERE "
				+ AssistantSecurity.scopePredicate(ctx, currencyTable, "c");
		String sql = "SELECT d.GrandTotal,d.C_Currency_ID,c.ISO_Code," + conversionTypeProjection
				+ " FROM " + document.name + " d JOIN C_Currency c ON c.C_Currency_ID=d.C_Currency_ID AND c.C_Currency_ID IN ("
				+ role.addAccessSQL(permittedCurrency, "c", true, false)
				+ ") WHERE d." + document.key + " IN (" + role.addAccessSQL(permitted, "d", true, false) + ")";
		BigDecimal amount;
		int currencyId, conversionType;
		String currency;
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setInt(1, recordId);
			try (ResultSet rows = p.executeQuery()) {
				// A missing row and a second row both raise the same denial, so the caller gets
				// exactly one record or a SecurityException.
				if (!rows.next()) throw deniedDocument();
				amount = rows.getBigDecimal(1);
				currencyId = rows.getInt(2);
				currency = rows.getString(3);
				conversionType = rows.getInt(4);
				// More than one row can only come from the joins, and it is treated as a denial
				// instead of picking an arbitrary one.
				if (rows.next()) throw deniedDocument();
			}
		} catch (SecurityException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible consultar el total del documento.", ex);
		}
		if (amount == null || currencyId <= 0 || currency == null)
			throw new IllegalStateException("El documento no tiene total o moneda válidos.");
		// CLP and CUF ids are resolved per client and organization, because they can differ
		// between clients.
		int clpCurrency = currencyReferenceId(ctx, "CLP");
		int cufCurrency = currencyReferenceId(ctx, "CUF");
		BigDecimal ufClp;
		String ufSource;
		// Only MissingRateException triggers the public fallback. Conflicting or non-positive
		// configured rates propagate as errors, and so does a failing public call.
		try {
			ufClp = exactConfiguredRate(ctx, cufCurrency, clpCurrency, conversionType, today);
			ufSource = "tasa configurada en Eureka";
		} catch (MissingRateException missing) {
			ufClp = fetchPublicUf(today);
			ufSource = "mindicador.cl";
		}
		// A CLP document needs no rate and a UF document reuses ufClp. Any other currency needs a
		// configured rate to CLP starting that day, and its absence propagates as
		// MissingRateException with no public fallback.
		BigDecimal documentToClp = currencyId == clpCurrency ? BigDecimal.ONE : currencyId == cufCurrency
				? ufClp : exactConfiguredRate(ctx, currencyId, clpCurrency, conversionType, today);
		BigDecimal ufAmount = toUf(amount, documentToClp, ufClp);
		return new DocumentUf(document.name, recordId, amount, currencyId, currency, today, ufClp, ufAmount, ufSource);
	}

	/**
	 * Converts an amount to UF through CLP. Both rates must be positive; the amount may be zero or
	 * negative, as for a credit document.
	 */
	static BigDecimal toUf(BigDecimal amount, BigDecimal documentToClp, BigDecimal ufClp) {
		if (amount == null || documentToClp == null || documentToClp.signum() <= 0 || ufClp == null || ufClp.signum() <= 0)
			throw new IllegalArgumentException("Las tasas y el importe deben ser válidos.");
		// Multiplies before dividing and keeps 8 decimals with half-up rounding. For example, 1000
		// at 900 CLP each with a UF of 36000 gives 1000*900/36000 = 25.00000000.
		return amount.multiply(documentToClp).divide(ufClp, 8, RoundingMode.HALF_UP);
	}

	/**
	 * Reads the configured rate from one currency to another for a single day, across system-level
	 * and session-client rates, and delegates selection to chooseRate.
	 */
	private static BigDecimal exactConfiguredRate(Properties ctx, int fromCurrency, int toCurrency,
			int preferredType, LocalDate day) {
		int rateTable = tableId(ctx, "C_Conversion_Rate");
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, rateTable);
		int client = Env.getAD_Client_ID(ctx), org = Env.getAD_Org_ID(ctx);
		// The validity window is the half-open day from midnight to the next midnight. Only rates
		// whose ValidFrom falls inside it qualify, so a rate that began on an earlier day is not
		// matched even if still valid.
		LocalDateTime start = day.atStartOfDay(), next = day.plusDays(1).atStartOfDay();
		// System rows count only at organization 0. Client rows count at organization 0, at the
		// session organization, or at any organization when the session organization is 0.
		String permitted = "SELECT r.C_Conversion_Rate_ID FROM C_Conversion_Rate r"
				+ " WHERE r.AD_Client_ID IN (0,?) AND ((r.AD_Client_ID=0 AND r.AD_Org_ID=0) OR"
				+ " (r.AD_Client_ID=? AND (r.AD_Org_ID=0 OR ?=0 OR r.AD_Org_ID=?)))"
				+ " AND r.IsActive='Y' AND r.C_Currency_ID=? AND r.C_Currency_ID_To=?"
				+ " AND r.ValidFrom>=? AND r.ValidFrom<? AND (r.ValidTo IS NULL OR r.ValidTo>=?)";
		// Ordering puts the session client first and then the exact organization before
		// organization 0, which places the preferred candidate at the head of the list.
		String sql = "SELECT r.MultiplyRate,r.C_ConversionType_ID,r.AD_Client_ID,r.AD_Org_ID"
				+ " FROM C_Conversion_Rate r WHERE r.C_Conversion_Rate_ID IN ("
				+ role.addAccessSQL(permitted, "r", true, false) + ")"
				+ " ORDER BY CASE WHEN r.AD_Client_ID=? THEN 0 ELSE 1 END,"
				+ "CASE WHEN r.AD_Org_ID=? THEN 0 WHEN r.AD_Org_ID=0 THEN 1 ELSE 2 END,"
				+ "r.ValidFrom DESC,r.C_Conversion_Rate_ID DESC";
		List<RateCandidate> candidates = new ArrayList<>();
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Same overflow trick as in invoicing: one extra row lets the loop detect too many
			// candidates.
			p.setMaxRows(MAX_CURRENCIES + 1);
			// Placeholder order: client twice, org twice, from and to currencies, day start, next
			// day, day start again for ValidTo, then client and org for the ORDER BY.
			int i = 1;
			p.setInt(i++, client);
			p.setInt(i++, client);
			p.setInt(i++, org);
			p.setInt(i++, org);
			p.setInt(i++, fromCurrency);
			p.setInt(i++, toCurrency);
			p.setTimestamp(i++, Timestamp.valueOf(start));
			p.setTimestamp(i++, Timestamp.valueOf(next));
			p.setTimestamp(i++, Timestamp.valueOf(start));
			p.setInt(i++, client);
			p.setInt(i, org);
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) {
					if (candidates.size() == MAX_CURRENCIES)
						throw new IllegalStateException("Existen demasiadas tasas para la fecha solicitada.");
					candidates.add(new RateCandidate(rows.getBigDecimal(1), rows.getInt(2), rows.getInt(3), rows.getInt(4)));
				}
			}
		} catch (IllegalStateException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible consultar la tasa de conversión.", ex);
		}
		// Selection happens in Java, so the client, organization and type rules do not depend on
		// SQL ordering alone.
		return chooseRate(candidates, client, org, preferredType);
	}

	/** Prioriza la empresa del cliente, la organización exacta y el tipo preferido; las tasas restantes deben coincidir. */
	private static BigDecimal chooseRate(List<RateCandidate> values, int client, int org, int preferredType) {
		// No candidates at all is the only signal that triggers the public fallback; the narrowing
		// steps below can also end here.
		if (values.isEmpty()) throw new MissingRateException();
		List<RateCandidate> scoped = new ArrayList<>();
		boolean own = false;
		// If any candidate belongs to the session client, system rows are discarded entirely;
		// otherwise only system rows remain.
		for (RateCandidate value : values) if (value.clientId == client) own = true;
		for (RateCandidate value : values) if (value.clientId == (own ? client : 0)) scoped.add(value);
		// With a positive session organization, exact matches win over organization 0 rows, and
		// other organizations are dropped. With organization 0, no narrowing takes place.
		if (org > 0) {
			boolean exact = false;
			for (RateCandidate value : scoped) if (value.orgId == org) exact = true;
			List<RateCandidate> narrowed = new ArrayList<>();
			for (RateCandidate value : scoped) if (exact ? value.orgId == org : value.orgId == 0) narrowed.add(value);
			scoped = narrowed;
		}
		// The preferred type narrows only when it matches something. For example, candidates of
		// types 1 and 2 with preferred type 3 keep both, which must then agree on the rate.
		if (preferredType > 0) {
			List<RateCandidate> preferred = new ArrayList<>();
			for (RateCandidate value : scoped) if (value.typeId == preferredType) preferred.add(value);
			if (!preferred.isEmpty()) scoped = preferred;
		}
		// Narrowing can leave nothing when, for instance, only another organization's rate exists
		// under a positive session organization.
		if (scoped.isEmpty()) throw new MissingRateException();
		BigDecimal rate = scoped.get(0).rate;
		if (rate == null || rate.signum() <= 0) throw new IllegalStateException("La tasa vigente no es válida.");
		// Ties are resolved by requiring equal values. Rates of 36000 and 36000.00 match by
		// compareTo, while 36000 and 36100 raise an error instead of picking one.
		for (RateCandidate value : scoped) {
			if (value.rate == null || value.rate.compareTo(rate) != 0)
				throw new IllegalStateException("Existe más de una tasa distinta vigente para la fecha solicitada.");
		}
		return rate;
	}

	/**
	 * Applies, in Java, the same window as the rate query: ValidFrom within the given day and
	 * ValidTo absent or not before its start. Null inputs return false.
	 */
	static boolean rateStartsAndCoversDay(LocalDateTime validFrom, LocalDateTime validTo, LocalDate day) {
		if (validFrom == null || day == null) return false;
		LocalDateTime start = day.atStartOfDay(), next = day.plusDays(1).atStartOfDay();
		return !validFrom.isBefore(start) && validFrom.isBefore(next)
				&& (validTo == null || !validTo.isBefore(start));
	}

	/**
	 * Fetches the UF value for one day from the public indicator API and returns it only when the
	 * response reports that same day.
	 */
	static BigDecimal fetchPublicUf(LocalDate day) {
		if (day == null) throw new IllegalArgumentException("Indica la fecha de la UF.");
		// The base URL comes from system configuration, falling back to the built-in default, and
		// must end with a slash because the path is appended directly as uf/dd-MM-uuuu.
		String endpoint = MSysConfig.getValue(UF_API_SETTING, UF_API) + "uf/" + day.format(DateTimeFormatter.ofPattern("dd-MM-uuuu"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(endpoint).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
			connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
			// Redirects are not followed, so a 3xx answer fails the status check below.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("User-Agent", "Eureka-Ilwa/1.0");
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) throw new IllegalStateException("No fue posible obtener la UF pública exacta.");
			// getContentLength returns -1 when the length is unknown, so this early check only
			// rejects declared oversize bodies, and the loop enforces the cap on the actual data.
			int length = connection.getContentLength();
			if (length > MAX_HTTP_BODY_CHARS) throw new IllegalStateException("La respuesta pública de UF supera el límite permitido.");
			// Math.max guards the unknown-length case, where -1 would be an illegal capacity.
			StringBuilder body = new StringBuilder(Math.max(0, length));
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				char[] buffer = new char[2048];
				for (int read; (read = reader.read(buffer)) >= 0;) {
					// The check runs before appending, so the body never exceeds the limit even
					// when a read would cross it.
					if (body.length() + read > MAX_HTTP_BODY_CHARS)
						throw new IllegalStateException("La respuesta pública de UF supera el límite permitido.");
					body.append(buffer, 0, read);
				}
			}
			return parsePublicUf(body.toString(), day);
		} catch (IllegalStateException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible obtener la UF pública exacta.", ex);
		} finally {
			// Runs on success and on every failure.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Accepts only the first entry of the serie array, requires its date to equal the expected
	 * day, and returns its value as an exact decimal.
	 */
	static BigDecimal parsePublicUf(String jsonText, LocalDate expectedDay) {
		if (jsonText == null || expectedDay == null || jsonText.length() > MAX_HTTP_BODY_CHARS)
			throw new IllegalArgumentException("La respuesta pública de UF no es válida.");
		try {
			JSONObject json = new JSONObject(jsonText);
			// A missing or empty serie, typical of days without a published value, is a distinct
			// error from malformed JSON.
			JSONArray series = json.optJSONArray("serie");
			if (series == null || series.isEmpty()) throw new IllegalArgumentException("La respuesta pública de UF no contiene datos.");
			// Only the first record is read, so the date check below is what rejects a response
			// for a different day.
			JSONObject record = series.getJSONObject(0);
			LocalDate reportedDay = indicatorDay(record.getString("fecha"));
			if (!expectedDay.equals(reportedDay)) throw new IllegalArgumentException("La respuesta pública de UF corresponde a otra fecha.");
			// The value goes through its string form, so a JSON number becomes a BigDecimal
			// without an intermediate double.
			BigDecimal value = new BigDecimal(record.get("valor").toString());
			// Bounds the value to at most 20 significant digits and 8 decimals, the same scale
			// toUf produces.
			if (value.signum() <= 0 || value.precision() > 20 || value.scale() > 8)
				throw new IllegalArgumentException("El valor público de UF no es válido.");
			return value;
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException("La respuesta pública de UF no es válida.", ex);
		}
	}

	/**
	 * Turns the indicator date into a Santiago calendar day, trying an offset timestamp, then an
	 * instant, then a plain ISO date.
	 */
	private static LocalDate indicatorDay(String value) {
		if (value == null || value.length() > 64) throw new IllegalArgumentException("La fecha pública de UF no es válida.");
		// Timestamps are converted to the business zone before taking the date. For instance,
		// midnight UTC falls on the previous evening in Santiago, so its local date is the day
		// before the UTC date.
		try { return OffsetDateTime.parse(value).atZoneSameInstant(BUSINESS_ZONE).toLocalDate(); } catch (Exception ignored) { }
		try { return Instant.parse(value).atZone(BUSINESS_ZONE).toLocalDate(); } catch (Exception ignored) { }
		try { return LocalDate.parse(value); } catch (Exception ex) {
			throw new IllegalArgumentException("La fecha pública de UF no es válida.", ex);
		}
	}

	/**
	 * Resolves the active currency id for an ISO code visible to the session, preferring the
	 * session client over system rows and the exact organization over organization 0.
	 */
	private static int currencyReferenceId(Properties ctx, String isoCode) {
		int metadata = tableId(ctx, "C_Currency");
		int client = Env.getAD_Client_ID(ctx), org = Env.getAD_Org_ID(ctx);
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, metadata);
		// Same client and organization filter as exactConfiguredRate, applied to currencies.
		String permitted = "SELECT r.C_Currency_ID FROM C_Currency r"
				+ " WHERE r.AD_Client_ID IN (0,?) AND ((r.AD_Client_ID=0 AND r.AD_Org_ID=0) OR"
				+ " (r.AD_Client_ID=? AND (r.AD_Org_ID=0 OR ?=0 OR r.AD_Org_ID=?)))"
				+ " AND r.IsActive='Y' AND r.ISO_Code=?";
		String sql = "SELECT r.C_Currency_ID,r.AD_Client_ID,r.AD_Org_ID FROM C_Currency r"
				+ " WHERE r.C_Currency_ID IN (" + role.addAccessSQL(permitted, "r", true, false) + ")"
				+ " ORDER BY CASE WHEN r.AD_Client_ID=? THEN 0 ELSE 1 END,"
				+ "CASE WHEN r.AD_Org_ID=? THEN 0 WHEN r.AD_Org_ID=0 THEN 1 ELSE 2 END,r.C_Currency_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			// Two rows are enough to detect ambiguity at the top preference level.
			p.setMaxRows(2);
			int i = 1;
			p.setInt(i++, client);
			p.setInt(i++, client);
			p.setInt(i++, org);
			p.setInt(i++, org);
			p.setString(i++, isoCode);
			p.setInt(i++, client);
			p.setInt(i, org);
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) throw new IllegalStateException("No existe la moneda financiera requerida.");
				int id = rows.getInt(1), selectedClient = rows.getInt(2), selectedOrg = rows.getInt(3);
				// A second row counts as a duplicate only when it has the same client and
				// organization as the first. A client row ahead of a system row with the same code
				// is accepted.
				if (rows.next() && rows.getInt(2) == selectedClient && rows.getInt(3) == selectedOrg)
					throw new IllegalStateException("La moneda financiera no es única.");
				if (id <= 0) throw new IllegalStateException("La moneda financiera no es válida.");
				return id;
			}
		} catch (IllegalStateException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible resolver la referencia financiera.", ex);
		}
	}

	/**
	 * Passes when at least one active sales window whose tab with SeqNo 10 uses the given table is
	 * accessible to the role. Otherwise a SecurityException is raised, while lookup failures
	 * become IllegalStateException.
	 */
	private static MRole requireSalesAccess(Properties ctx, String table, int tableId) {
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, tableId);
		// The table name is compared case-insensitively, so callers may pass any casing.
		String sql = "SELECT w.AD_Window_ID FROM AD_Window w"
				+ " WHERE w.IsActive='Y' AND w.IsSOTrx='Y'"
				+ " AND EXISTS(SELECT 1 FROM AD_Tab t JOIN AD_Table tb ON tb.AD_Table_ID=t.AD_Table_ID"
				+ " WHERE t.AD_Window_ID=w.AD_Window_ID AND t.IsActive='Y' AND t.SeqNo=10"
				+ " AND lower(tb.TableName)=lower(?)) ORDER BY w.AD_Window_ID";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(3);
			p.setString(1, table);
			// Returns on the first accessible window in id order. An empty result falls through to
			// the denial below.
			try (ResultSet rows = p.executeQuery()) {
				while (rows.next()) if (role.getWindowAccess(rows.getInt(1)) != null) return role;
			}
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible validar la ventana de ventas.", ex);
		}
		throw new SecurityException("Tu rol no tiene acceso de lectura a la ventana de ventas requerida.");
	}

	/**
	 * Resolves the table id, failing with SecurityException if unknown, then demands read access
	 * to every named column.
	 */
	private static void requireFields(Properties ctx, String table, String... fields) {
		AssistantSecurity.requireFields(ctx, tableId(ctx, table), fields);
	}

	/**
	 * An unknown table or a non-positive id is reported as a SecurityException, not as an argument
	 * error.
	 */
	private static int tableId(Properties ctx, String table) {
		MTable metadata = MTable.get(ctx, table);
		if (metadata == null || metadata.getAD_Table_ID() <= 0)
			throw new SecurityException("La tabla requerida no está disponible.");
		return metadata.getAD_Table_ID();
	}

	/**
	 * Validates a caller-supplied table name against the dictionary and returns its key, windows
	 * and column flags. The name ends up in SQL text, so each step narrows what is accepted.
	 */
	private static DocumentTable document(String table) {
		String requested = table == null ? "" : table.trim();
		// Only a letter followed by letters, digits or underscores passes, so the name cannot
		// carry quotes, spaces or punctuation.
		if (requested.isEmpty() || !requested.matches("[A-Za-z][A-Za-z0-9_]*"))
			throw new IllegalArgumentException("La tabla de documento no es válida.");
		// The model class must implement DocAction, so only document tables pass.
		Class<?> nativeType = MTable.getClass(requested);
		if (nativeType == null || !DocAction.class.isAssignableFrom(nativeType))
			throw new IllegalArgumentException("El registro no es un documento nativo del sistema.");
		// The table must be active, not a view, and have exactly one physical active key column
		// plus physical AD_Client_ID, AD_Org_ID and C_BPartner_ID. The four EXISTS columns become
		// the IsSOTrx, conversion type, GrandTotal and currency flags, in that order.
		String sql = "SELECT t.AD_Table_ID,t.TableName,k.ColumnName,COALESCE(t.AD_Window_ID,0),"
				+ "COALESCE(t.PO_Window_ID,0),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID"
				+ " AND lower(c.ColumnName)='issotrx' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID"
				+ " AND lower(c.ColumnName)='c_conversiontype_id' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID"
				+ " AND lower(c.ColumnName)='grandtotal' AND c.IsActive='Y' AND c.ColumnSQL IS NULL),"
				+ "EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID"
				+ " AND lower(c.ColumnName)='c_currency_id' AND c.IsActive='Y' AND c.ColumnSQL IS NULL)"
				+ " FROM AD_Table t JOIN AD_Column k ON k.AD_Table_ID=t.AD_Table_ID AND k.IsKey='Y'"
				+ " AND k.IsActive='Y' AND k.ColumnSQL IS NULL"
				+ " WHERE lower(t.TableName)=lower(?) AND t.IsActive='Y'"
				+ " AND COALESCE(t.IsView,'N')='N'"
				+ " AND NOT EXISTS(SELECT 1 FROM (VALUES ('ad_client_id'),('ad_org_id'),('c_bpartner_id')) required(name)"
				+ " WHERE NOT EXISTS(SELECT 1 FROM AD_Column c WHERE c.AD_Table_ID=t.AD_Table_ID"
				+ " AND lower(c.ColumnName)=required.name AND c.IsActive='Y'"
				+ " AND c.ColumnSQL IS NULL))";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setQueryTimeout(QUERY_TIMEOUT_SECONDS);
			p.setString(1, requested);
			try (ResultSet rows = p.executeQuery()) {
				if (!rows.next()) throw new IllegalArgumentException("La tabla no es un documento físico compatible con tercero.");
				DocumentTable result = new DocumentTable(rows.getString(2), rows.getString(3),
						rows.getInt(1), rows.getInt(4), rows.getInt(5), rows.getBoolean(6),
						rows.getBoolean(7), rows.getBoolean(8), rows.getBoolean(9));
				// A second row means more than one key column, which a single-id lookup cannot
				// address.
				if (rows.next())
					throw new IllegalArgumentException("La tabla de documento no tiene una clave física única.");
				return result;
			}
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException("No fue posible validar el documento en el diccionario.", ex);
		}
	}

	/**
	 * Requires table read and access to at least one of the document's sales or purchase windows,
	 * then confirms read access on each accessible window, checking a shared window only once.
	 */
	private static MRole requireDocumentAccess(Properties ctx, DocumentTable document) {
		MRole role = AssistantSecurity.requireRole(ctx);
		AssistantSecurity.requireTableRead(ctx, document.tableId);
		// A window id of 0 means the table has none configured and never grants access.
		boolean sales = document.salesWindow > 0 && role.getWindowAccess(document.salesWindow) != null;
		boolean purchase = document.purchaseWindow > 0 && role.getWindowAccess(document.purchaseWindow) != null;
		if (!sales && !purchase) throw deniedDocument();
		if (sales) AssistantSecurity.requireWindowRead(ctx, document.salesWindow);
		// When both window ids are equal, the check above has already covered it.
		if (purchase && document.purchaseWindow != document.salesWindow)
			AssistantSecurity.requireWindowRead(ctx, document.purchaseWindow);
		return role;
	}

	/**
	 * Demands read access to the columns partnerFromDocument selects or filters on, adding IsSOTrx
	 * only for directional tables.
	 */
	private static void requirePartnerFields(Properties ctx, DocumentTable document) {
		List<String> fields = new ArrayList<>();
		Collections.addAll(fields, document.key, "AD_Client_ID", "AD_Org_ID", "C_BPartner_ID");
		if (document.directional) fields.add("IsSOTrx");
		AssistantSecurity.requireFields(ctx, document.tableId, fields.toArray(new String[fields.size()]));
	}

	/**
	 * Same as requirePartnerFields for the amount query, adding the optional conversion type
	 * column when the table has it.
	 */
	private static void requireMonetaryFields(Properties ctx, DocumentTable document) {
		List<String> fields = new ArrayList<>();
		Collections.addAll(fields, document.key, "AD_Client_ID", "AD_Org_ID", "GrandTotal", "C_Currency_ID");
		if (document.directional) fields.add("IsSOTrx");
		if (document.hasConversionType) fields.add("C_ConversionType_ID");
		AssistantSecurity.requireFields(ctx, document.tableId, fields.toArray(new String[fields.size()]));
	}

	/**
	 * Returns an extra SQL condition limiting a directional document to the side whose window the
	 * role can open. Non-directional tables and roles with both windows get no filter.
	 */
	private static String directionPredicate(MRole role, DocumentTable document, String alias) {
		if (!document.directional) return "";
		boolean sales = document.salesWindow > 0 && role.getWindowAccess(document.salesWindow) != null;
		boolean purchase = document.purchaseWindow > 0 && role.getWindowAccess(document.purchaseWindow) != null;
		// No access to either window is already rejected in requireDocumentAccess, but the check
		// here keeps this method from producing an unfiltered predicate on its own.
		if (sales && purchase) return "";
		if (!sales && !purchase) throw deniedDocument();
		return " AND " + alias + ".IsSOTrx='" + (sales ? "Y" : "N") + "'";
	}

	private static SecurityException deniedDocument() {
		return new SecurityException("El documento no está disponible para el rol conectado.");
	}

	/**
	 * Dictionary facts about one document table, as built by document().
	 */
	private static final class DocumentTable {
		final String name, key;
		final int tableId, salesWindow, purchaseWindow;
		final boolean directional, hasConversionType, hasGrandTotal, hasCurrency;

		DocumentTable(String name, String key, int tableId, int salesWindow, int purchaseWindow,
				boolean directional, boolean hasConversionType, boolean hasGrandTotal, boolean hasCurrency) {
			// name and key are concatenated into SQL text, so both are re-checked against the
			// identifier pattern even though they come from the dictionary.
			if (name == null || key == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")
					|| !key.matches("[A-Za-z][A-Za-z0-9_]*"))
				throw new IllegalArgumentException("El diccionario contiene identificadores de documento no válidos.");
			this.name = name;
			this.key = key;
			this.tableId = tableId;
			this.salesWindow = salesWindow;
			this.purchaseWindow = purchaseWindow;
			this.directional = directional;
			this.hasConversionType = hasConversionType;
			this.hasGrandTotal = hasGrandTotal;
			this.hasCurrency = hasCurrency;
		}
	}

	/**
	 * One rate row found by exactConfiguredRate, keeping the fields chooseRate filters on.
	 */
	private static final class RateCandidate {
		final BigDecimal rate;
		final int typeId, clientId, orgId;

		RateCandidate(BigDecimal rate, int typeId, int clientId, int orgId) {
			this.rate = rate;
			this.typeId = typeId;
			this.clientId = clientId;
			this.orgId = orgId;
		}
	}

	/**
	 * Marks the absence of any usable configured rate, as opposed to conflicting or invalid rates,
	 * so documentInUf can tell when the public UF fallback applies.
	 */
	private static final class MissingRateException extends IllegalStateException {
		private static final long serialVersionUID = 1L;
	}
}
