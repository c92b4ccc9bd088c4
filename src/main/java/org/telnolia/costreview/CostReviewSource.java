/*
 * Collects the rows a one-month cost review reads. The constructor builds a WHERE predicate for
 * each table, finds the client's primary accounting schema and loads every visible product's
 * category. candidates() and candidateParameters() together give the sales-shipment query. query()
 * streams its rows to a Row callback on a read-only connection and calls check before and between
 * rows. nativeType resolves cost types through a per-category, per-organization cache, and revenue
 * turns an invoice row into a net amount in the schema currency.
 */
package org.telnolia.costreview;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MConversionRate;
import org.compiere.model.MCostType;
import org.compiere.model.MCurrency;
import org.compiere.model.MProduct;
import org.compiere.model.MTable;
import org.compiere.model.SalesTaxBreakdown;
import org.compiere.util.DB;
import org.compiere.util.Env;

final class CostReviewSource {

	/**
	 * Callback for one row of query(); any SQLException it throws is wrapped by query() into an
	 * AdempiereException.
	 */
	@FunctionalInterface
	interface Row {
		void accept(ResultSet row) throws SQLException;
	}

	final Properties ctx;
	final LocalDate from;
	/**
	 * Exclusive upper bound one month after from; every date filter here is the half-open range
	 * from <= date < to.
	 */
	final LocalDate to;
	final MAcctSchema schema;
	/**
	 * Run before each query, before each row is handled and before each cost-type cache miss, so
	 * anything it throws stops the work in progress.
	 */
	final Runnable check;
	/**
	 * Same M_CostDetail columns as productionCostScope but under alias d; each predicate only fits
	 * SQL that uses its own alias.
	 */
	final String costScope;
	final String productionCostScope;
	final String productScope;
	final String transactionScope;
	final String locatorScope;
	final String shipmentScope;
	final String shipmentHeaderScope;
	final String invoiceScope;
	final String invoiceHeaderScope;
	final String productionScope;
	final String productionHeaderScope;

	/**
	 * Cost type IDs keyed by "category:org"; category 100 in org 11 gives the key "100:11".
	 */
	private final Map<String, Integer> types = new HashMap<>();
	/**
	 * Product ID to category ID, filled only by the constructor; products outside productScope are
	 * absent, so nativeType refuses them.
	 */
	private final Map<Integer, Integer> categories = new HashMap<>();

	/**
	 * Scopes are built before any SQL because the schema and product queries embed them.
	 */
	CostReviewSource(final Properties ctx, final LocalDate from, final Runnable check) {
		this.ctx = ctx;
		this.from = from;
		this.to = from.plusMonths(1);
		this.check = check;
		this.costScope = scope("M_CostDetail", "d",
				"M_CostDetail_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "M_Warehouse_ID",
				"M_AttributeSetInstance_ID", "C_AcctSchema_ID", "M_CostType_ID", "M_CostElement_ID", "DateAcct",
				"SeqNo", "M_Transaction_ID", "M_InOutLine_ID", "CurrentCostPrice", "CurrentCostPriceLL", "CostAmt",
				"CostAdjustment", "CostAmtLL", "CostAdjustmentLL", "CumulatedQty", "Qty", "M_ProductionLine_ID",
				"Amt", "AmtLL");
		this.productionCostScope = scope("M_CostDetail", "cd",
				"M_CostDetail_ID", "AD_Client_ID", "AD_Org_ID", "M_Product_ID", "M_Warehouse_ID",
				"M_AttributeSetInstance_ID", "C_AcctSchema_ID", "M_CostType_ID", "M_CostElement_ID", "DateAcct",
				"SeqNo", "M_Transaction_ID", "M_InOutLine_ID", "CurrentCostPrice", "CurrentCostPriceLL", "CostAmt",
				"CostAdjustment", "CostAmtLL", "CostAdjustmentLL", "CumulatedQty", "Qty", "M_ProductionLine_ID",
				"Amt", "AmtLL");
		this.productScope = scope("M_Product", "p", "M_Product_ID", "AD_Client_ID", "AJ_IsCostReviewExcluded");
		this.transactionScope = scope("M_Transaction", "x", "M_Transaction_ID", "AD_Client_ID",
				"AD_Org_ID", "M_Product_ID", "M_Locator_ID", "M_AttributeSetInstance_ID", "M_InOutLine_ID",
				"MovementDate", "MovementQty");
		this.locatorScope = scope("M_Locator", "loc", "M_Locator_ID", "AD_Client_ID", "M_Warehouse_ID");
		this.shipmentScope = scope("M_InOutLine", "l", "M_InOutLine_ID", "AD_Client_ID", "AD_Org_ID",
				"M_InOut_ID", "M_Product_ID", "M_AttributeSetInstance_ID", "MovementQty", "CurrentCostPrice");
		this.shipmentHeaderScope = scope("M_InOut", "io", "M_InOut_ID", "AD_Client_ID", "AD_Org_ID",
				"M_Warehouse_ID", "IsSOTrx", "DocStatus", "MovementType", "DateAcct");
		this.invoiceScope = scope("C_InvoiceLine", "il", "C_InvoiceLine_ID", "AD_Client_ID", "AD_Org_ID",
				"C_Invoice_ID", "M_InOutLine_ID", "M_Product_ID", "QtyInvoiced", "LineNetAmt", "C_Tax_ID", "TaxAmt");
		this.invoiceHeaderScope = scope("C_Invoice", "i", "C_Invoice_ID", "AD_Client_ID", "AD_Org_ID",
				"IsSOTrx", "DocStatus", "DateAcct", "DateInvoiced", "C_Currency_ID", "C_ConversionType_ID",
				"IsTaxIncluded", "C_DocType_ID");
		this.productionScope = scope("M_ProductionLine", "pl", "M_ProductionLine_ID",
				"AD_Client_ID", "AD_Org_ID", "M_Production_ID", "M_Product_ID", "MovementQty",
				"M_AttributeSetInstance_ID", "IsEndProduct");
		this.productionHeaderScope = scope("M_Production", "pr", "M_Production_ID",
				"AD_Client_ID", "AD_Org_ID", "MovementDate", "DocStatus");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_DocType"), "C_DocType_ID", "AD_Client_ID", "DocBaseType");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_CostType"), "M_CostType_ID", "AD_Client_ID",
				"AD_Org_ID", "CostingMethod", "IsActive");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_Product_Category_Acct"), "M_Product_Category_ID",
				"C_AcctSchema_ID", "AD_Org_ID", "CostingMethod");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_Product"), "M_Product_Category_ID");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_ProductionLine"), "M_ProductionLine_ID",
				"M_Production_ID", "M_Product_ID", "AD_Org_ID", "MovementQty", "M_AttributeSetInstance_ID",
				"IsEndProduct");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("M_Production"), "M_Production_ID", "AD_Client_ID",
				"AD_Org_ID", "MovementDate", "DocStatus");
		requireRevenueFields(ctx);
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("AD_ClientInfo"), "AD_Client_ID", "C_AcctSchema1_ID");
		String as = scope("C_AcctSchema", "a", "C_AcctSchema_ID", "AD_Client_ID", "C_Currency_ID",
				"CostingMethod", "CostingLevel", "M_CostType_ID");
		// The join keeps only the client's primary schema (C_AcctSchema1_ID) belonging to the same
		// client, further filtered by the schema scope.
		int id = DB.getSQLValueEx(null,
				"SELECT a.C_AcctSchema_ID FROM adempiere.AD_ClientInfo ci JOIN adempiere.C_AcctSchema a "
						+ "ON a.C_AcctSchema_ID=ci.C_AcctSchema1_ID AND a.AD_Client_ID=ci.AD_Client_ID "
						+ "WHERE ci.AD_Client_ID=? AND " + as,
				Env.getAD_Client_ID(ctx));
		// Zero or a negative ID means no primary schema passed the filters.
		if (id <= 0)
			throw new SecurityException("No tiene acceso al esquema contable principal de esta compañía.");
		this.schema = MAcctSchema.get(ctx, id);
		// Loaded eagerly so nativeType needs no query per product; a NULL category is read by
		// getInt as 0.
		query("SELECT p.M_Product_ID,p.M_Product_Category_ID FROM adempiere.M_Product p WHERE " + productScope,
				new Object[0], r -> categories.put(r.getInt(1), r.getInt(2)));
	}

	/**
	 * Returns the cost type for a product and organization, computed once per category and
	 * organization; a product absent from categories is refused with a SecurityException.
	 */
	int nativeType(final int product, final int org) {
		Integer category = categories.get(product);
		if (category == null)
			throw new SecurityException("No tiene acceso al producto necesario para verificar el costo.");
		// cost type is cached per product category and organization
		String key = category + ":" + org;
		Integer type = types.get(key);
		if (type == null) {
			// The model lookups below run outside query(), so check is called here as well.
			check.run();
			MProduct representative = MProduct.get(ctx, product);
			// The freshly loaded product must still have the category cached at construction;
			// otherwise the product changed meanwhile and caching its answer under the old key
			// would be wrong.
			if (representative == null || representative.getM_Product_ID() != product
					|| representative.getM_Product_Category_ID() != category)
				throw new IllegalStateException("No fue posible verificar la categoría nativa del producto; vuelva a ejecutar cuando termine la operación que lo modifica.");
			// The type found for this representative product is reused for every product of the
			// same category and organization.
			type = MCostType.get(schema, product, org).getM_CostType_ID();
			types.put(key, type);
		}
		return type;
	}

	/**
	 * Completed or closed customer shipments (C-) of products not flagged excluded, kept when
	 * accounted in the month or when an ARI invoice line in the month matches the same line,
	 * product and full quantity. Placeholders run shipment from/to first, then invoice from/to.
	 */
	String candidates() {
		return "SELECT l.M_InOutLine_ID,l.AD_Org_ID,l.M_Product_ID,"
				+ "io.M_Warehouse_ID,l.M_AttributeSetInstance_ID,l.MovementQty,l.CurrentCostPrice,io.DateAcct "
				+ "FROM adempiere.M_InOutLine l "
				+ "JOIN adempiere.M_InOut io ON io.M_InOut_ID=l.M_InOut_ID AND io.AD_Client_ID=l.AD_Client_ID "
				+ "JOIN adempiere.M_Product p ON p.M_Product_ID=l.M_Product_ID AND p.AD_Client_ID=l.AD_Client_ID "
				+ "WHERE " + shipmentScope + " AND " + shipmentHeaderScope + " AND " + productScope
				+ " AND io.IsSOTrx='Y' AND io.DocStatus IN ('CO','CL') AND io.MovementType='C-' "
				+ "AND COALESCE(p.AJ_IsCostReviewExcluded,'N')<>'Y' "
				+ "AND ((io.DateAcct>=? AND io.DateAcct<?) OR EXISTS("
				+ "SELECT 1 FROM adempiere.C_InvoiceLine il JOIN adempiere.C_Invoice i "
				+ "ON i.C_Invoice_ID=il.C_Invoice_ID AND i.AD_Client_ID=il.AD_Client_ID "
				+ "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID "
				+ "AND dt.AD_Client_ID IN(0,i.AD_Client_ID) "
				+ "WHERE il.M_InOutLine_ID=l.M_InOutLine_ID AND il.M_Product_ID=l.M_Product_ID "
				+ "AND il.QtyInvoiced=l.MovementQty AND i.IsSOTrx='Y' AND i.DocStatus IN('CO','CL') "
				+ "AND dt.DocBaseType='ARI' "
				+ "AND i.DateAcct>=? AND i.DateAcct<? AND " + invoiceScope + " AND " + invoiceHeaderScope + "))";
	}

	void query(final String sql, final Object[] parameters, final Row action) {
		check.run();
		try (Connection connection = DB.getConnectionRO()) {
			// Read-only with auto-commit off, so the whole read is one transaction that the
			// finally block rolls back.
			connection.setReadOnly(true);
			connection.setAutoCommit(false);
			try (PreparedStatement p = connection.prepareStatement(sql)) {
				p.setQueryTimeout(120);
				for (int n = 0; n < parameters.length; n++) {
					Object value = parameters[n];
					// LocalDate values are turned into java.sql.Date before binding; other values
					// are bound as given.
					p.setObject(n + 1, value instanceof LocalDate ? Date.valueOf((LocalDate) value) : value);
				}
				p.setFetchSize(1000);
				try (ResultSet r = p.executeQuery()) {
					while (r.next()) {
						check.run();
						action.accept(r);
					}
				}
			} finally {
				// Runs even when the action or executeQuery throws, so the read transaction is
				// always ended before the connection closes.
				connection.rollback();
			}
		} catch (SQLException error) {
			// check runs first, so an exception it throws replaces the wrapped SQL error.
			check.run();
			throw new AdempiereException("No fue posible consultar las fuentes del monitor de costos.", error);
		}
	}

	/**
	 * Order matches the four placeholders of candidates(): shipment range, then invoice range.
	 */
	Object[] candidateParameters() {
		return new Object[] { from, to, from, to };
	}

	/**
	 * Net invoice revenue converted to the accounting schema's currency.
	 */
	BigDecimal revenue(final ResultSet r) throws SQLException {
		return revenue(ctx, r, schema.getC_Currency_ID());
	}

	/**
	 * Static so code that only calls the static revenue method can run the same field checks.
	 */
	static void requireRevenueFields(final Properties ctx) {
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Currency"), "C_Currency_ID",
				"StdPrecision", "CostingPrecision");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Tax"), "C_Tax_ID", "Rate", "IsSummary",
				"IsTaxExempt");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_Conversion_Rate"), "C_Currency_ID",
				"C_Currency_ID_To", "C_ConversionType_ID", "ValidFrom", "ValidTo", "MultiplyRate",
				"AD_Client_ID", "AD_Org_ID");
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_ConversionType"), "C_ConversionType_ID",
				"AD_Client_ID", "AD_Org_ID", "IsDefault");
	}

	/**
	 * Needs LineNetAmt, C_Currency_ID, IsTaxIncluded, C_Tax_ID, TaxAmt, DateAcct,
	 * C_ConversionType_ID and AD_Org_ID in the row. For a tax-included line with LineNetAmt 118
	 * and TaxAmt 18 the net is 100. It is then converted at the row's DateAcct with its conversion
	 * type, the context client and the row's organization.
	 */
	static BigDecimal revenue(final Properties ctx, final ResultSet r, final int targetCurrency) throws SQLException {
		BigDecimal amount = r.getBigDecimal("LineNetAmt");
		int currency = r.getInt("C_Currency_ID");
		if ("Y".equals(r.getString("IsTaxIncluded"))) {
			int taxId = r.getInt("C_Tax_ID");
			BigDecimal tax = r.getBigDecimal("TaxAmt");
			// A missing or zero stored tax is recomputed from the line amount with the currency's
			// standard precision. Without a tax ID it is treated as zero.
			if (tax == null || tax.signum() == 0)
				tax = taxId <= 0 ? BigDecimal.ZERO
						: SalesTaxBreakdown.fromDocumentAmount(ctx, taxId, amount, true,
								MCurrency.getStdPrecision(ctx, currency)).tax;
			amount = amount.subtract(tax);
		}
		return MConversionRate.convert(ctx, amount, currency, targetCurrency, r.getTimestamp("DateAcct"),
				r.getInt("C_ConversionType_ID"), Env.getAD_Client_ID(ctx), r.getInt("AD_Org_ID"));
	}

	/**
	 * Binds this instance's context to CostReviewSecurity.scope; the result is pasted directly
	 * into WHERE clauses.
	 */
	private String scope(final String table, final String alias, final String... columns) {
		return CostReviewSecurity.scope(ctx, table, alias, columns);
	}
}
