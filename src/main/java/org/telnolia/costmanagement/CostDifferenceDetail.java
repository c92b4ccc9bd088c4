/*
 * Builds the list of documents that explain one product's cost difference: the source invoice or
 * delivery, any linked invoices and deliveries, and each one's cost figures and postings. read
 * checks the inputs, works out and verifies the organization, requires record and field access,
 * and collects invoice ids from the posting sources. load then runs one SQL query inside the
 * authorized read and groups its flat rows into Document records, each holding its Posting list.
 * The source document always comes first. Document turns postings into an accounting cost, and
 * unitCost divides a total by a quantity.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MProduct;
import org.compiere.model.MRefList;
import org.compiere.model.MTable;
import org.compiere.util.CPreparedStatement;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Explains one product difference from its source document, the linked
 * invoices and deliveries, and their postings.
 */
public final class CostDifferenceDetail
{
	/**
	 * One account's summed debit and credit for a document. costAccount is true or false, or null
	 * when the query cannot classify the posting. For receipts it is true when the posting
	 * quantity's sign matches the line's movement sign (flipped for V- movements), and null when
	 * either quantity is zero or missing.
	 */
	public record Posting(String account, String name, BigDecimal debit, BigDecimal credit,
		Boolean costAccount)
	{
	}

	/**
	 * One invoice or delivery row from the query. billingCost comes from invoice detail lines, and
	 * kardexCost and kardexQuantity from transaction rows for the same document number and day.
	 * sharedDelivery is true when the delivery is also linked to a sales invoice outside the
	 * requested set. postings is a read-only view of a list that load keeps filling as more ledger
	 * rows arrive.
	 */
	public record Document(int tableId, int id, String folio, String status, String statusLabel,
		boolean posted, LocalDate day, LocalDate accountingDay, boolean sales,
		BigDecimal quantity, int reversalId, String reversalFolio, BigDecimal billingCost,
		BigDecimal kardexCost, BigDecimal kardexQuantity, boolean sharedDelivery,
		List<Posting> postings)
	{
		/** Calculates net sale credits or purchase debits on cost accounts. */
		public BigDecimal accountingCost()
		{
			// Returns null instead of a partial sum when any posting is unclassified, so missing
			// data never shows up as a lower cost.
			if (hasUnclassifiedPostings())
				return null;
			// Sign follows the document side: a sale nets credits minus debits, and a purchase
			// nets debits minus credits. For example, sale cost postings of credit 100 and debit
			// 10 give 90. With no cost-account postings the result is null, not zero.
			return postings.stream()
				.filter(posting -> Boolean.TRUE.equals(posting.costAccount()))
				.map(posting -> sales ? posting.credit().subtract(posting.debit())
					: posting.debit().subtract(posting.credit()))
				.reduce(BigDecimal::add)
				.orElse(null);
		}

		/** Reports incomplete account data instead of treating it as zero cost. */
		public boolean hasUnclassifiedPostings()
		{
			return postings.stream().anyMatch(posting -> posting.costAccount() == null);
		}

		/** Identifies voided or reversed deliveries, which are left out of the Kardex comparison. */
		public boolean excludedFromKardex()
		{
			// Checks raw status codes, so invoices are never excluded, whatever their status.
			return tableId == MInOut.Table_ID
				&& ("VO".equals(status) || "RE".equals(status));
		}
	}

	/** Calculates unit cost only when both sides are meaningful. */
	public static BigDecimal unitCost(BigDecimal total, BigDecimal quantity)
	{
		// Signs are dropped so returns and reversals give a positive unit cost: total -250 and
		// quantity -4 give 62.500000. A zero quantity returns null instead of causing a division
		// by zero.
		return total == null || quantity == null || quantity.signum() == 0 ? null
			: total.abs().divide(quantity.abs(), 6, RoundingMode.HALF_UP);
	}

	private CostDifferenceDetail()
	{
	}

	/**
	 * Checks every access rule before any document data is read, then returns the source document
	 * first, followed by related documents ordered by day and id.
	 */
	public static List<Document> read(Properties ctx, int selectedOrg, int sourceOrg,
		int sourceTable, int id, int product,
		List<CostReconciliationData.PostingSource> postingSources,
		boolean purchaseReceipt)
	{
		// Only invoices and deliveries are accepted, and a purchase receipt must be a delivery.
		// Bad input fails here, before any database access.
		if (id <= 0 || product <= 0
			|| (sourceTable != MInvoice.Table_ID && sourceTable != MInOut.Table_ID)
			|| purchaseReceipt && sourceTable != MInOut.Table_ID)
			throw new IllegalArgumentException("Falta el documento o producto de la diferencia.");
		// For invoices, the caller's source organization is used unchanged and checked below.
		int organization = sourceOrg;
		if (purchaseReceipt)
		{
			// Purchase receipts take their organization from the receipt itself.
			CostImportReconciliation.accessStamp(ctx, selectedOrg);
			// Matches only a vendor receipt or return of the current client; when no row matches,
			// the value is -1 and the check below rejects it.
			organization = DB.getSQLValueEx(null,
				"SELECT AD_Org_ID FROM adempiere.M_InOut WHERE M_InOut_ID=? "
				+ "AND AD_Client_ID=? AND IsSOTrx='N' AND MovementType IN ('V+','V-')",
				id, Env.getAD_Client_ID(ctx));
		}
		else if (sourceTable == MInOut.Table_ID)
		{
			organization = CostReconciliationScope.deliveryOrganization(ctx, selectedOrg, id);
		}
		// A non-positive organization always fails. A non-positive selectedOrg skips the match for
		// non-receipt sources, while receipts are checked against the role's organizations
		// instead.
		if (organization <= 0 || (!purchaseReceipt && selectedOrg > 0
			&& organization != selectedOrg))
			throw new SecurityException("El documento no pertenece a la organizaci\u00f3n seleccionada.");
		if (purchaseReceipt
			&& !CostReconciliationData.organizations(ctx).containsKey(organization))
			throw new SecurityException("El rol no tiene acceso a la organizaci\u00f3n de la recepci\u00f3n.");
		// Organization access is required here only for invoice sources.
		if (!purchaseReceipt && sourceTable == MInvoice.Table_ID)
			CostReconciliationData.requireAccess(ctx, organization, false);
		AssistantSecurity.requireRecordRead(ctx, sourceTable, id);
		AssistantSecurity.requireRecordRead(ctx, MProduct.Table_ID, product);
		// All field requirements are checked before the query runs, so a missing permission stops
		// the read before anything is loaded.
		AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "DocStatus", "Posted", "Reversal_ID");
		AssistantSecurity.requireFields(ctx, MInOutLine.Table_ID, "MovementQty",
			"C_InvoiceLine_ID");

		// The source invoice goes first, then distinct invoice ids from the posting sources,
		// leaving out the source so it is not listed twice. Purchase receipts ignore the posting
		// sources, so their list stays empty.
		List<Integer> invoices = new ArrayList<>();
		if (sourceTable == MInvoice.Table_ID)
			invoices.add(id);
		if (!purchaseReceipt)
			postingSources.stream()
				.filter(source -> source.tableId() == MInvoice.Table_ID)
				.map(CostReconciliationData.PostingSource::documentId)
				.filter(invoice -> invoice != id || sourceTable != MInvoice.Table_ID)
				.distinct()
				.forEach(invoices::add);
		// Invoice fields and the invoice detail view are required only when invoices will be
		// loaded.
		if (!invoices.isEmpty())
		{
			AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "DocumentNo", "DocStatus",
				"Posted", "DateInvoiced");
			AssistantSecurity.requireFields(ctx, MInvoiceLine.Table_ID, "QtyInvoiced",
				"M_InOutLine_ID");
			AssistantSecurity.requireConfiguredViewFields(ctx,
				MTable.getTable_ID("RJC_InvoiceDetail"), "LineCost", "M_Product_ID");
		}
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("Fact_Acct"),
			"M_Product_ID", "C_AcctSchema_ID");
		// Receipt postings are classified by the sign of their quantity, so Fact_Acct.Qty must be
		// readable as well.
		if (purchaseReceipt)
		{
			AssistantSecurity.requireFields(ctx, MTable.getTable_ID("Fact_Acct"), "Qty");
			CostImportReconciliation.requireUnrestrictedSources(
				AssistantSecurity.requireRole(ctx), Set.of("rjl_transaction", "M_Transaction",
					"M_CostDetail", "C_ElementValue"));
		}
		AssistantSecurity.requireFields(ctx, MTable.getTable_ID("C_ElementValue"), "Value", "Name");
		AssistantSecurity.requireConfiguredViewFields(ctx, MTable.getTable_ID("rjl_transaction"),
			"DocumentNo", "C_DocType_ID", "MovementDate", "MovementType", "MovementQty",
			"doc_void_y_n", "M_Product_ID", "product_total_cost");
		// The lambda needs an effectively final copy of the organization, which was reassigned
		// above.
		int authorizedOrganization = organization;
		return AssistantSecurity.readAuthorized(ctx, () -> load(ctx, authorizedOrganization,
			sourceTable, id, product, invoices, purchaseReceipt));
	}

	/**
	 * Runs the query and groups its rows. The bind order must match the params CTE, and the source
	 * check after the loop relies on the ORDER BY placing the source document first.
	 */
	private static List<Document> load(Properties ctx, int organization, int sourceTable, int id,
		int product, List<Integer> invoices, boolean purchaseReceipt)
	{
		List<Document> result = new ArrayList<>();
		try (CPreparedStatement sql = DB.prepareStatement(SQL, null))
		{
			sql.setQueryTimeout(30);
			sql.setInt(1, Env.getAD_Client_ID(ctx));
			sql.setInt(2, organization);
			sql.setInt(3, id);
			sql.setInt(4, product);
			sql.setInt(5, sourceTable);
			sql.setInt(6, MInvoice.Table_ID);
			sql.setInt(7, MInOut.Table_ID);
			// An empty invoice array makes the invoice CTE match nothing, so only the source
			// delivery or receipt is returned.
			sql.setBoolean(8, purchaseReceipt);
			sql.setArray(9, sql.getConnection()
				.createArrayOf("integer", invoices.toArray(Integer[]::new)));
			try (ResultSet rows = sql.executeQuery())
			{
				// Rows arrive grouped by document, one per ledger account. A new Document starts
				// whenever table id or record id changes, and later rows add postings to the list
				// that the current Document's view wraps.
				Document current = null;
				List<Posting> postings = null;
				while (rows.next())
				{
					if (current == null || current.id() != rows.getInt(2)
						|| current.tableId() != rows.getInt(1))
					{
						String status = rows.getString(4);
						postings = new ArrayList<>();
						// Columns 1 to 14 and 20 describe the document, and 15 to 19 describe one
						// ledger account.
						current = new Document(rows.getInt(1), rows.getInt(2),
							rows.getString(3), status,
							MRefList.getListName(ctx, MInOut.DOCSTATUS_AD_Reference_ID, status), "Y".equals(rows.getString(5)),
							rows.getObject(6, LocalDate.class),
							rows.getObject(7, LocalDate.class), rows.getBoolean(8),
							rows.getBigDecimal(9), rows.getInt(10), rows.getString(11),
							rows.getBigDecimal(12), rows.getBigDecimal(13),
							rows.getBigDecimal(14), rows.getBoolean(20),
							Collections.unmodifiableList(postings));
						result.add(current);
					}
					// A null account comes from the LEFT JOIN when the document has no matching
					// postings, so it keeps an empty posting list.
					if (rows.getString(15) != null)
						postings.add(new Posting(rows.getString(15), rows.getString(16),
							rows.getBigDecimal(17), rows.getBigDecimal(18),
							rows.getObject(19, Boolean.class)));
				}
			}
		}
		catch (SQLException failure)
		{
			// Wraps any database failure, including the query timeout, with the cause attached.
			throw new AdempiereException("No fue posible explicar la diferencia del producto.", failure);
		}
		// An empty result, a first row that is not the requested source, or a null source quantity
		// (no lines for the product) all mean the document is not part of this difference.
		if (result.isEmpty() || result.get(0).tableId() != sourceTable
			|| result.get(0).id() != id || result.get(0).quantity() == null)
			throw new SecurityException("El documento o producto no pertenece a la diferencia seleccionada.");
		// Documents and reversals found by the query were never checked by read, so each one's
		// record access is checked here.
		for (Document document : result)
		{
			AssistantSecurity.requireRecordRead(ctx, document.tableId(), document.id());
			if (document.reversalId() > 0)
				AssistantSecurity.requireRecordRead(ctx, MInOut.Table_ID, document.reversalId());
		}
		return List.copyOf(result);
	}

	/**
	 * Query chain: invoice keeps sales invoices of the client and organization; linked finds
	 * deliveries either through an explicit invoice-line link on the delivery line, or through the
	 * invoice line's own pointer when no explicit link exists; movements holds the source delivery
	 * or receipt, or linked C-/C+ deliveries when the source is an invoice; ledger sums actual
	 * postings in the client's primary schema per account. The inserted condition marks sales cost
	 * accounts whose income-statement class carries the translated name Costo de Venta. Kardex
	 * figures are skipped for voided or reversed deliveries and when another delivery shares the
	 * number and day.
	 */
	private static final String SQL = """
		WITH params AS (
			SELECT ?::int client_id, ?::int org_id, ?::int source_id, ?::int product_id,
				?::int source_table, ?::int invoice_table, ?::int movement_table, ?::boolean receipt,
				?::int[] invoice_ids
		), invoice AS (
			SELECT i.* FROM adempiere.c_invoice i CROSS JOIN params p
			WHERE i.c_invoice_id=ANY(p.invoice_ids)
				AND i.ad_client_id=p.client_id AND i.ad_org_id=p.org_id AND i.issotrx='Y'
		), invoice_lines AS (
			SELECT l.c_invoice_id, l.c_invoiceline_id, l.m_inoutline_id, l.qtyinvoiced
			FROM invoice i CROSS JOIN params p
			JOIN adempiere.c_invoiceline l ON l.c_invoice_id=i.c_invoice_id
				AND l.ad_client_id=p.client_id AND l.m_product_id=p.product_id
		), linked AS (
			SELECT l.m_inout_id FROM invoice_lines i CROSS JOIN params p
			JOIN adempiere.m_inoutline l ON l.c_invoiceline_id=i.c_invoiceline_id
				AND l.ad_client_id=p.client_id AND l.m_product_id=p.product_id
			UNION
			SELECT l.m_inout_id FROM invoice_lines i CROSS JOIN params p
			JOIN adempiere.m_inoutline l ON l.m_inoutline_id=i.m_inoutline_id
				AND l.ad_client_id=p.client_id AND l.m_product_id=p.product_id
				AND l.c_invoiceline_id IS NULL
				AND NOT EXISTS (
					SELECT 1 FROM adempiere.m_inoutline explicit_link
					WHERE explicit_link.ad_client_id=p.client_id AND explicit_link.m_product_id=p.product_id
						AND explicit_link.c_invoiceline_id=i.c_invoiceline_id
				)
		), movements AS (
			SELECT m.* FROM adempiere.m_inout m CROSS JOIN params p
			WHERE m.ad_client_id=p.client_id AND m.ad_org_id=p.org_id
				AND ((p.source_table=p.movement_table AND m.m_inout_id=p.source_id
					AND m.issotrx=CASE WHEN p.receipt THEN 'N' ELSE 'Y' END)
					OR (p.source_table=p.invoice_table AND m.issotrx='Y'
						AND m.movementtype IN ('C-','C+') AND m.m_inout_id IN (SELECT m_inout_id FROM linked)))
		), documents AS (
			SELECT p.invoice_table table_id,i.c_invoice_id id,i.documentno,i.docstatus,i.posted,
				i.dateinvoiced::date document_day,i.dateacct::date acct_day,true sales,NULL::int reversal_id,
				NULL::varchar movement_type,
				(SELECT sum(l.qtyinvoiced) FROM invoice_lines l WHERE l.c_invoice_id=i.c_invoice_id) qty
			FROM invoice i CROSS JOIN params p
			UNION ALL
			SELECT p.movement_table,m.m_inout_id,m.documentno,m.docstatus,m.posted,
				m.movementdate::date,m.dateacct::date,m.issotrx='Y',m.reversal_id,m.movementtype,
				(SELECT sum(l.movementqty) FROM adempiere.m_inoutline l
				 WHERE l.ad_client_id=p.client_id AND l.m_inout_id=m.m_inout_id AND l.m_product_id=p.product_id)
			FROM movements m CROSS JOIN params p
		), ledger AS (
			SELECT d.table_id,d.id,ev.value account,ev.name account_name,
				sum(f.amtacctdr) debit,sum(f.amtacctcr) credit,
				CASE WHEN d.sales THEN %s
					WHEN coalesce(ml.movementqty,0)=0 OR coalesce(f.qty,0)=0 THEN NULL
					ELSE sign(f.qty)=CASE WHEN d.movement_type='V-'
						THEN -sign(ml.movementqty) ELSE sign(ml.movementqty) END END cost_account
			FROM documents d CROSS JOIN params p
			JOIN adempiere.ad_clientinfo ci ON ci.ad_client_id=p.client_id
			JOIN adempiere.fact_acct f ON f.ad_client_id=p.client_id AND f.ad_org_id=p.org_id
				AND f.ad_table_id=d.table_id AND f.record_id=d.id AND f.postingtype='A'
				AND f.c_acctschema_id=ci.c_acctschema1_id
			JOIN adempiere.c_elementvalue ev ON ev.c_elementvalue_id=f.account_id
			LEFT JOIN adempiere.c_invoiceline il ON d.table_id=p.invoice_table AND il.c_invoiceline_id=f.line_id
				AND il.c_invoice_id=d.id AND il.ad_client_id=p.client_id
			LEFT JOIN adempiere.m_inoutline ml ON d.table_id=p.movement_table AND ml.m_inoutline_id=f.line_id
				AND ml.m_inout_id=d.id AND ml.ad_client_id=p.client_id
			WHERE coalesce(il.m_product_id,ml.m_product_id,f.m_product_id)=p.product_id
			GROUP BY d.table_id,d.id,ev.c_elementvalue_id,cost_account
		)
		SELECT d.table_id,d.id,d.documentno,d.docstatus,d.posted,d.document_day,d.acct_day,d.sales,d.qty,
			reverse_doc.m_inout_id,reverse_doc.documentno,b.cost,k.cost,k.qty,
			l.account,l.account_name,l.debit,l.credit,l.cost_account,
			EXISTS (
				SELECT 1 FROM adempiere.m_inoutline ml
				JOIN adempiere.c_invoiceline il ON (il.m_inoutline_id=ml.m_inoutline_id
					OR il.c_invoiceline_id=ml.c_invoiceline_id)
					AND il.ad_client_id=p.client_id AND il.m_product_id=p.product_id
				JOIN adempiere.c_invoice i ON i.c_invoice_id=il.c_invoice_id AND i.ad_client_id=p.client_id
					AND i.ad_org_id=p.org_id AND i.issotrx='Y'
				WHERE cardinality(p.invoice_ids)>0 AND d.table_id=p.movement_table
					AND ml.m_inout_id=d.id AND ml.ad_client_id=p.client_id AND ml.m_product_id=p.product_id
					AND i.c_invoice_id<>ALL(p.invoice_ids)
			) shared_delivery
		FROM documents d CROSS JOIN params p
		LEFT JOIN adempiere.m_inout reverse_doc ON reverse_doc.m_inout_id=d.reversal_id
			AND reverse_doc.ad_client_id=p.client_id AND reverse_doc.ad_org_id=p.org_id
			AND reverse_doc.issotrx=CASE WHEN d.sales THEN 'Y' ELSE 'N' END
			AND (reverse_doc.reversal_id=d.id OR (d.docstatus='RE' AND reverse_doc.docstatus='VO'))
		LEFT JOIN LATERAL (
			SELECT sum(r.linecost) cost
			FROM adempiere.rjc_invoicedetail r
			WHERE d.table_id=p.invoice_table AND r.c_invoice_id=d.id AND r.m_product_id=p.product_id
				AND r.ad_client_id=p.client_id AND r.ad_org_id=p.org_id AND r.issotrx='Y'
		) b ON true
		LEFT JOIN LATERAL (
			SELECT sum(t.product_total_cost) cost,sum(t.movementqty) qty
			FROM movements m JOIN adempiere.rjl_transaction t
				ON t.ad_client_id=p.client_id AND t.ad_org_id=p.org_id AND t.documentno=m.documentno
				AND t.movementdate>=d.document_day AND t.movementdate<d.document_day+1
				AND t.movementtype=m.movementtype AND t.c_doctype_id=m.c_doctype_id
			WHERE d.table_id=p.movement_table AND m.m_inout_id=d.id
				AND d.docstatus NOT IN ('VO','RE') AND t.doc_void_y_n='N' AND t.m_product_id=p.product_id
				AND NOT EXISTS (SELECT 1 FROM adempiere.m_inout other
					WHERE other.ad_client_id=p.client_id AND other.ad_org_id=p.org_id AND other.documentno=m.documentno
						AND other.movementdate>=d.document_day AND other.movementdate<d.document_day+1
						AND other.m_inout_id<>d.id)
		) k ON true
		LEFT JOIN ledger l ON l.table_id=d.table_id AND l.id=d.id
		ORDER BY (d.table_id=p.source_table AND d.id=p.source_id) DESC,d.document_day,d.id,d.table_id,l.account
		""".formatted("""
			EXISTS (SELECT 1 FROM adempiere.ad_ref_list rl
			    JOIN adempiere.ad_ref_list_trl rlt ON rlt.ad_ref_list_id=rl.ad_ref_list_id
			        AND rlt.ad_language='es_CL'
			    WHERE rl.ad_reference_id=2000016 AND rl.value=ev.ek_incomestatement
			        AND rlt.name='Costo de Venta')
			""");
}
