/*
 * Reads the cost-of-sales differences between invoiced line cost and posted accounting for one
 * organization and calendar month, optionally narrowed to one shipment or product. A single
 * PostgreSQL query does all the matching. It attaches an invoice's billed cost to its shipment
 * when that link is unique, and folds shipments into one invoice when several feed it. It re-keys
 * ledger postings the same way and sums both sides per document and product. read checks access
 * and arguments, binds the scope and maps each row to a Difference; postingSources turns the array
 * column into the other documents whose figures were folded into that row.
 */
package org.telnolia.costmanagement;

import java.sql.Array;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.util.DB;
import org.compiere.util.Env;

final class CostBillingDetail {

  /**
   * Billing cost goes to a shipment in two cases: the invoice-product pair links to exactly one
   * completed sales shipment in the period, or, for lines without an invoice, exactly one shipment
   * matches folio, document type, partner and day. Ledger postings on a shipment go to its invoice
   * when that invoice alone bills the shipment's product yet spans several shipments. For example,
   * invoice 50 billing product 7 from shipments 10 and 11 gives one row keyed to invoice 50. That
   * row absorbs both shipments' postings and lists them as posting sources.
   */
  private static final String SQL = """
      WITH scope AS NOT MATERIALIZED (
          SELECT ?::integer client_id, ?::integer org_id, ?::date start_date, ?::date end_date,
                 ?::integer delivery_id, ?::integer product_id, ?::integer delivery_table, ?::integer invoice_table
      ), billing AS MATERIALIZED (
          SELECT coalesce(r.c_invoice_id, 0) invoice_id, coalesce(r.m_product_id, 0) product_id,
                 r.dateacct::date dt, r.documentno folio, r.c_doctype_id doctype_id,
                 r.c_bpartner_id partner_id, sum(r.linecost) amount
          FROM adempiere.rjc_invoicedetail r CROSS JOIN scope s
          WHERE r.ad_client_id=s.client_id AND r.ad_org_id=s.org_id AND r.issotrx='Y'
            AND r.dateacct>=s.start_date AND r.dateacct<s.end_date
            AND (s.product_id IS NULL OR coalesce(r.m_product_id, 0)=s.product_id)
          GROUP BY 1, 2, 3, 4, 5, 6
      ), invoice_products AS (
          SELECT DISTINCT invoice_id, product_id FROM billing WHERE invoice_id>0 AND product_id>0
      ), linked_deliveries AS (
          SELECT DISTINCT b.invoice_id, b.product_id, io.m_inout_id delivery_id
          FROM invoice_products b CROSS JOIN scope s
          JOIN adempiere.c_invoiceline il ON il.c_invoice_id=b.invoice_id
            AND il.ad_client_id=s.client_id AND il.m_product_id=b.product_id
          JOIN LATERAL (
              SELECT l.m_inout_id
              FROM adempiere.m_inoutline l
              WHERE l.ad_client_id=s.client_id AND l.m_product_id=b.product_id
                AND l.c_invoiceline_id=il.c_invoiceline_id
              UNION ALL
              SELECT l.m_inout_id
              FROM adempiere.m_inoutline l
              WHERE l.ad_client_id=s.client_id AND l.m_product_id=b.product_id
                AND l.m_inoutline_id=il.m_inoutline_id AND l.c_invoiceline_id IS NULL
                AND NOT EXISTS (
                    SELECT 1 FROM adempiere.m_inoutline linked
                    WHERE linked.ad_client_id=s.client_id AND linked.m_product_id=b.product_id
                      AND linked.c_invoiceline_id=il.c_invoiceline_id
                )
          ) l ON true
          JOIN adempiere.m_inout io ON io.m_inout_id=l.m_inout_id AND io.ad_client_id=s.client_id
          WHERE io.ad_org_id=s.org_id AND io.issotrx='Y' AND io.movementtype IN ('C-','C+')
            AND io.docstatus IN ('CO','CL') AND io.dateacct>=s.start_date AND io.dateacct<s.end_date
      ), single_delivery AS (
          SELECT invoice_id, product_id, min(delivery_id) delivery_id
          FROM linked_deliveries GROUP BY 1, 2 HAVING count(*)=1
      ), consolidated_invoice AS (
          SELECT links.delivery_id, links.product_id, min(links.invoice_id) invoice_id
          FROM linked_deliveries links
          LEFT JOIN single_delivery one USING (invoice_id, product_id)
          GROUP BY 1, 2 HAVING count(*)=1 AND count(one.invoice_id)=0
      ), consolidated_posting_sources AS (
          SELECT ci.invoice_id, ci.product_id,
                 array_agg(ARRAY[s.delivery_table, ci.delivery_id::int] ORDER BY ci.delivery_id) posting_sources
          FROM consolidated_invoice ci CROSS JOIN scope s GROUP BY 1, 2
      ), billing_entries AS (
          SELECT CASE WHEN b.invoice_id=0 OR one.delivery_id IS NOT NULL THEN s.delivery_table
                      ELSE s.invoice_table END source_table,
                 coalesce(one.delivery_id, pending.delivery_id, b.invoice_id) source_id,
                 b.product_id, b.dt, b.folio, b.doctype_id, 0::numeric accounting, b.amount billing,
                 s.invoice_table origin_table, b.invoice_id origin_id
          FROM billing b CROSS JOIN scope s
          LEFT JOIN single_delivery one ON one.invoice_id=b.invoice_id AND one.product_id=b.product_id
          LEFT JOIN LATERAL (
              SELECT min(io.m_inout_id) delivery_id
              FROM adempiere.m_inout io
              WHERE b.invoice_id=0 AND io.ad_client_id=s.client_id AND io.ad_org_id=s.org_id
                AND io.documentno=b.folio AND io.c_doctype_id=b.doctype_id
                AND io.c_bpartner_id=b.partner_id AND io.dateacct>=b.dt AND io.dateacct<b.dt+1
                AND io.issotrx='Y' AND io.movementtype IN ('C-','C+') AND io.docstatus IN ('CO','CL')
              HAVING count(*)=1
          ) pending ON true
      ), ledger AS (
          SELECT f.ad_table_id source_table, f.record_id source_id,
                 coalesce(iol.m_product_id, il.m_product_id, f.m_product_id, 0) product_id,
                 min(f.dateacct)::date dt, sum(f.amtacctcr-f.amtacctdr) amount
          FROM adempiere.fact_acct f CROSS JOIN scope s
          JOIN adempiere.c_elementvalue ev ON ev.c_elementvalue_id=f.account_id AND %s
          LEFT JOIN adempiere.m_inoutline iol ON f.ad_table_id=s.delivery_table AND iol.m_inoutline_id=f.line_id
            AND iol.ad_client_id=f.ad_client_id AND iol.m_inout_id=f.record_id
          LEFT JOIN adempiere.c_invoiceline il ON f.ad_table_id=s.invoice_table AND il.c_invoiceline_id=f.line_id
            AND il.ad_client_id=f.ad_client_id AND il.c_invoice_id=f.record_id
          WHERE f.ad_client_id=s.client_id AND f.ad_org_id=s.org_id AND f.postingtype='A'
            AND f.dateacct>=s.start_date AND f.dateacct<s.end_date
            AND (s.delivery_id IS NULL OR (f.ad_table_id=s.delivery_table AND f.record_id=s.delivery_id)
              OR (f.ad_table_id=s.invoice_table AND EXISTS (
                  SELECT 1 FROM single_delivery one WHERE one.invoice_id=f.record_id
                    AND one.product_id=s.product_id AND one.delivery_id=s.delivery_id
              )))
            AND (s.product_id IS NULL OR coalesce(iol.m_product_id, il.m_product_id, f.m_product_id, 0)=s.product_id)
          GROUP BY 1, 2, 3
      ), accounting_entries AS (
          SELECT CASE WHEN consolidated.invoice_id IS NOT NULL THEN s.invoice_table
                      WHEN one.delivery_id IS NOT NULL THEN s.delivery_table ELSE a.source_table END source_table,
                 coalesce(consolidated.invoice_id, one.delivery_id, a.source_id) source_id,
                 a.product_id, a.dt, NULL::varchar folio, NULL::numeric doctype_id, a.amount accounting, 0::numeric billing,
                 a.source_table origin_table, a.source_id origin_id
          FROM ledger a CROSS JOIN scope s
          LEFT JOIN consolidated_invoice consolidated ON a.source_table=s.delivery_table
            AND consolidated.delivery_id=a.source_id AND consolidated.product_id=a.product_id
          LEFT JOIN single_delivery one ON a.source_table=s.invoice_table
            AND one.invoice_id=a.source_id AND one.product_id=a.product_id
      ), combined AS (
          SELECT * FROM billing_entries
          UNION ALL
          SELECT * FROM accounting_entries
      ), balances AS (
          SELECT source_table, source_id, product_id, min(dt) dt, min(folio) folio, min(doctype_id) doctype_id,
                 coalesce(sum(accounting),0) accounting, coalesce(sum(billing),0) billing,
                 array_agg(DISTINCT ARRAY[origin_table::int,origin_id::int]
                     ORDER BY ARRAY[origin_table::int,origin_id::int])
                     FILTER (WHERE origin_table>0 AND origin_id>0
                         AND (origin_table<>source_table OR origin_id<>source_id)) posting_sources
          FROM combined
          GROUP BY source_table, source_id, product_id,
                   CASE WHEN source_id=0 THEN dt END, CASE WHEN source_id=0 THEN folio END,
                   CASE WHEN source_id=0 THEN doctype_id END
      )
      SELECT coalesce(io.dateacct::date, inv.dateacct::date, b.dt) dt,
             CASE WHEN io.issotrx='Y' AND io.movementtype IN ('C-','C+') THEN io.m_inout_id ELSE 0 END delivery_id,
             coalesce(io.documentno, inv.documentno, b.folio, 'ID ' || b.source_id::text) folio,
             b.product_id, coalesce(p.name,'Sin producto'), b.accounting, b.billing,
             coalesce(d.c_doctype_id, 0), coalesce(nullif(tr.name,''), d.name, 'Otro asiento contable'),
             b.source_table, b.source_id, s.org_id, p.value,
             array_cat(b.posting_sources, grouped.posting_sources) posting_sources
      FROM balances b CROSS JOIN scope s
      LEFT JOIN consolidated_posting_sources grouped ON b.source_table=s.invoice_table
        AND grouped.invoice_id=b.source_id AND grouped.product_id=b.product_id
      LEFT JOIN adempiere.m_inout io ON b.source_table=s.delivery_table AND io.m_inout_id=b.source_id
        AND io.ad_client_id=s.client_id AND io.ad_org_id=s.org_id
      LEFT JOIN adempiere.c_invoice inv ON b.source_table=s.invoice_table AND inv.c_invoice_id=b.source_id
        AND inv.ad_client_id=s.client_id AND inv.ad_org_id=s.org_id
      LEFT JOIN adempiere.m_product p ON p.m_product_id=b.product_id AND p.ad_client_id=s.client_id
      LEFT JOIN adempiere.c_doctype d ON d.c_doctype_id=coalesce(io.c_doctype_id, inv.c_doctype_id, b.doctype_id)
        AND d.ad_client_id IN (0,s.client_id)
      LEFT JOIN adempiere.c_doctype_trl tr ON tr.c_doctype_id=d.c_doctype_id AND tr.ad_language=? AND tr.isactive='Y'
      WHERE (s.delivery_id IS NULL AND b.accounting<>b.billing)
         OR (b.source_table=s.delivery_table AND b.source_id=s.delivery_id)
      ORDER BY dt, folio, b.product_id, b.source_table, b.source_id
      """.formatted("""
      EXISTS (SELECT 1 FROM adempiere.ad_ref_list rl
          JOIN adempiere.ad_ref_list_trl rlt ON rlt.ad_ref_list_id=rl.ad_ref_list_id
              AND rlt.ad_language='es_CL'
          WHERE rl.ad_reference_id=2000016 AND rl.value=ev.ek_incomestatement
              AND rlt.name='Costo de Venta')
      """);

  /**
   * Not instantiable; all access goes through the static read.
   */
  private CostBillingDetail() {}

  /**
   * Without a delivery, the result holds only document-product groups whose accounting and billing
   * totals differ. With a delivery, it holds that shipment's groups whether or not they balance.
   * The ledger side then keeps postings on that shipment, and postings on an invoice whose sole
   * shipment for the requested product it is.
   */
  static List<CostReconciliationData.Difference> read(
      Properties ctx, int orgId, int year, int month, Integer deliveryId, Integer productId) {
    CostReconciliationData.requireAccess(ctx, orgId, false);
    // Rejects years outside 2000 to 2200, months outside 1 to 12, a delivery id below 1 and a
    // negative product id. Product 0 is allowed and matches lines with no product, because the
    // query coalesces a missing product to 0.
    if (year < 2000
        || year > 2200
        || month < 1
        || month > 12
        || deliveryId != null && deliveryId < 1
        || productId != null && productId < 0) {
      throw new IllegalArgumentException("Período, documento o producto inválido.");
    }
    // These columns are the ones the query relies on to link shipments and invoices: document type
    // and partner for the folio fallback, and the cross references between shipment lines and
    // invoice lines.
    AssistantSecurity.requireFields(ctx, MInOut.Table_ID, "C_DocType_ID", "C_BPartner_ID");
    AssistantSecurity.requireFields(ctx, MInvoice.Table_ID, "DocumentNo", "C_DocType_ID");
    AssistantSecurity.requireFields(ctx, MInOutLine.Table_ID, "C_InvoiceLine_ID");
    AssistantSecurity.requireFields(ctx, MInvoiceLine.Table_ID, "M_InOutLine_ID");
    // The period is half-open, from the first day of the month up to but excluding the first day
    // of the next month. So month 12 of year Y ends at January 1 of Y+1.
    LocalDate from = LocalDate.of(year, month, 1);
    // All database work runs inside the supplier handed to readAuthorized, and read returns
    // whatever that call yields.
    return AssistantSecurity.readAuthorized(ctx, () -> {
      List<CostReconciliationData.Difference> rows = new ArrayList<>();
      try (PreparedStatement statement = DB.prepareStatement(SQL, null)) {
        // setQueryTimeout counts seconds, so the driver may cancel the query after two minutes.
        statement.setQueryTimeout(120);
        // Positions 1 to 8 fill the scope CTE in its column order. A null delivery or product
        // switches that filter off, because the query tests those values with IS NULL.
        statement.setInt(1, Env.getAD_Client_ID(ctx));
        statement.setInt(2, orgId);
        statement.setDate(3, Date.valueOf(from));
        statement.setDate(4, Date.valueOf(from.plusMonths(1)));
        statement.setObject(5, deliveryId);
        statement.setObject(6, productId);
        // The table ids let ledger rows, keyed by table and record, and the returned source
        // columns tell shipments apart from invoices.
        statement.setInt(7, MInOut.Table_ID);
        statement.setInt(8, MInvoice.Table_ID);
        // The only placeholder outside the scope selects the document-type translation. If no
        // active translation exists or its name is empty, the untranslated type name is used, then
        // a fixed fallback text.
        statement.setString(9, Env.getAD_Language(ctx));
        try (ResultSet r = statement.executeQuery()) {
          while (r.next()) {
            // Column order follows the final SELECT: date, shipment id (0 unless the source is a
            // sales shipment), folio, product id and name, accounting, billing, document type id
            // and name, source table and id, org, product value, posting sources. Billing lines
            // with no matched document keep source id 0, and the grouping keeps them apart per
            // date, folio and type.
            rows.add(new CostReconciliationData.Difference(r.getDate(1).toLocalDate(), r.getInt(2),
                r.getString(3), r.getInt(4), r.getString(5), r.getBigDecimal(6),
                r.getBigDecimal(7), r.getInt(8), r.getString(9), r.getInt(10), r.getInt(11),
                r.getInt(12), r.getString(13), postingSources(r)));
          }
        }
      } catch (SQLException ex) {
        // Any SQL error aborts the whole read, so no partial list is returned.
        throw new AdempiereException("No fue posible leer el detalle de facturación.", ex);
      }
      return rows;
    });
  }

  /**
   * Turns column 14, a PostgreSQL array of [table id, record id] pairs, into PostingSource values.
   * Both halves of the final array_cat may name the same document. A shipment folded into an
   * invoice appears both as an origin of its own postings and in the invoice's consolidated list.
   * A LinkedHashSet therefore drops the repeat while keeping first-seen order.
   */
  private static List<CostReconciliationData.PostingSource> postingSources(ResultSet row)
      throws SQLException {
    Array array = row.getArray(14);
    // SQL NULL arrives when no origin differs from the row's own document and no shipments were
    // consolidated into it.
    if (array == null) {
      return List.of();
    }
    try {
      LinkedHashSet<CostReconciliationData.PostingSource> sources = new LinkedHashSet<>();
      for (Object pair : (Object[]) array.getArray()) {
        // The query builds each pair from int casts, so every element is read as a two-element
        // Integer array of table id then record id.
        Integer[] ids = (Integer[]) pair;
        sources.add(new CostReconciliationData.PostingSource(ids[0], ids[1]));
      }
      // List.copyOf gives an unmodifiable list in the set's insertion order.
      return List.copyOf(sources);
    } finally {
      // Releases the driver's array resources even when a cast fails.
      array.free();
    }
  }
}
