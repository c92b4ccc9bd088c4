/*
 * Builds a reconciliation of purchase invoices that carry import or landed costs. It compares what
 * each invoice line posted to accounting with what native costing capitalized for the same
 * product. Every public entry point first runs authorizedOrganizations, which checks table,
 * column, window and record-level permissions and yields the organization list passed to the main
 * SQL. Rows from query are grouped by differences into one PurchaseDifference per invoice and
 * product. summarize then folds those groups into Month totals; months and summarizePeriod chain
 * these steps for a year or for a single month.
 */
package org.telnolia.costmanagement;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MAcctSchema;
import org.compiere.model.MCostType;
import org.compiere.model.MInvoice;
import org.compiere.model.MProduct;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Compares cost/import documents with native costing and accounting postings. */
public final class CostImportReconciliation {
    /**
     * Each row names a source table, followed by the columns the main SQL reads from it.
     * authorizedOrganizations requires the role to be able to read every listed column of every
     * listed table. requireUnrestrictedSources rejects roles with document-level restrictions on
     * these same tables, so a table added to the SQL must be added here too.
     */
    private static final String[][] SOURCE_FIELDS = {
        {
            "C_Invoice", "C_Invoice_ID", "DocumentNo", "DateAcct", "AD_Org_ID",
            "IsSOTrx", "DocStatus", "C_Currency_ID", "AD_Client_ID", "C_DocType_ID"
        },
        {
            "C_InvoiceLine", "C_InvoiceLine_ID", "C_Invoice_ID", "Line",
            "LineNetAmt", "AD_Client_ID", "AD_Org_ID"
        },
        {
            "C_LandedCost", "C_LandedCost_ID", "C_InvoiceLine_ID",
            "M_InOutLine_ID", "M_InOut_ID", "M_Product_ID", "M_CostElement_ID",
            "C_LandedCostType_ID", "AD_Client_ID", "AD_Org_ID", "AJ_ForcedCostDate"
        },
        {
            "C_LandedCostAllocation", "C_LandedCostAllocation_ID",
            "C_InvoiceLine_ID", "M_Product_ID", "M_InOutLine_ID",
            "M_CostElement_ID", "C_LandedCostType_ID", "Amt", "IsActive",
            "AD_Client_ID", "AD_Org_ID", "M_AttributeSetInstance_ID"
        },
        {
            "M_InOut", "M_InOut_ID", "DocumentNo", "DateAcct", "MovementDate",
            "IsSOTrx", "AD_Client_ID", "AD_Org_ID"
        },
        {
            "M_InOutLine", "M_InOutLine_ID", "M_InOut_ID",
            "AD_Client_ID", "AD_Org_ID"
        },
        {
            "M_Product", "M_Product_ID", "Name", "Value", "AD_Client_ID", "AD_Org_ID"
        },
        {
            "M_CostDetail", "C_LandedCostAllocation_ID", "CostAmt",
            "CostAdjustment", "CostAmtLL", "CostAdjustmentLL", "DateAcct",
            "M_CostType_ID", "C_AcctSchema_ID", "IsActive", "AD_Client_ID",
            "AD_Org_ID", "M_Product_ID", "M_CostElement_ID",
            "C_InvoiceLine_ID", "M_InOutLine_ID", "M_AttributeSetInstance_ID"
        },
        {
            "Fact_Acct", "AD_Table_ID", "Record_ID", "Line_ID",
            "M_Product_ID", "AmtAcctDr", "AmtAcctCr", "PostingType",
            "AD_Client_ID", "AD_Org_ID", "C_AcctSchema_ID", "Description",
            "Account_ID"
        },
        {"C_Currency", "C_Currency_ID", "ISO_Code", "AD_Client_ID"},
        {"C_AcctSchema", "C_AcctSchema_ID", "C_Currency_ID", "AD_Client_ID"},
        {"C_DocType", "C_DocType_ID", "Name", "AD_Client_ID", "AD_Org_ID"},
        {"AD_ClientInfo", "AD_Client_ID", "C_AcctSchema1_ID"},
        {
            "M_Product_Acct", "M_Product_ID", "C_AcctSchema_ID",
            "P_Asset_Acct", "P_CostAdjustment_Acct", "AD_Client_ID", "AD_Org_ID"
        },
        {
            "C_ValidCombination", "C_ValidCombination_ID", "Account_ID",
            "AD_Client_ID", "AD_Org_ID"
        },
        {
            "C_ElementValue", "C_ElementValue_ID", "Value",
            "AD_Client_ID", "AD_Org_ID"
        }
    };

    /**
     * Parameters are bound by position: client, authorized org array, selected org (0 means every
     * authorized org), an inclusive start date, an exclusive end date, and the AD_Table_ID used to
     * filter Fact_Acct. Sources merge active allocations with landed-cost rules that have no
     * matching allocation; those rules become PENDING_ALLOCATION rows. Capitalized is returned
     * only when cost details span one cost type and one ASI. An invoice line is dropped entirely
     * when any of its sources, cost details or postings lie outside the authorized orgs, or when
     * one of its rules belongs to another org. Result columns are read by position in query.
     */
    private static final String SQL = """
            WITH scope AS (
                SELECT ?::numeric client_id, ?::numeric[] orgs, ?::numeric selected_org
            ), settings AS (
                SELECT sc.*,s.C_AcctSchema_ID schema_id,s.C_Currency_ID
                FROM scope sc JOIN adempiere.AD_ClientInfo ci ON ci.AD_Client_ID=sc.client_id
                JOIN adempiere.C_AcctSchema s ON s.C_AcctSchema_ID=ci.C_AcctSchema1_ID AND s.AD_Client_ID=sc.client_id
            ), invoice_lines AS MATERIALIZED (
                SELECT i.C_Invoice_ID,i.DocumentNo,i.DateAcct,il.C_InvoiceLine_ID,il.Line,il.LineNetAmt,
                       i.C_Currency_ID,il.AD_Org_ID line_org,i.AD_Org_ID,i.C_DocType_ID
                FROM settings s JOIN adempiere.C_Invoice i ON i.AD_Client_ID=s.client_id
                JOIN adempiere.C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID AND il.AD_Client_ID=s.client_id
                WHERE i.IsSOTrx='N' AND i.DocStatus IN ('CO','CL') AND i.AD_Org_ID=ANY(s.orgs)
                  AND (s.selected_org=0 OR i.AD_Org_ID=s.selected_org)
                  AND i.DateAcct>=? AND i.DateAcct<?
            ), rules AS (
                SELECT lc.C_InvoiceLine_ID,lc.C_LandedCost_ID,lc.AD_Org_ID,lc.M_Product_ID,lc.M_InOutLine_ID,lc.M_InOut_ID,
                       lc.C_LandedCostType_ID,lc.M_CostElement_ID,lc.AJ_ForcedCostDate
                FROM invoice_lines i CROSS JOIN settings s
                JOIN adempiere.C_LandedCost lc ON lc.C_InvoiceLine_ID=i.C_InvoiceLine_ID
                    AND lc.AD_Client_ID=s.client_id
            ), allocations AS (
                SELECT a.C_InvoiceLine_ID,a.C_LandedCostAllocation_ID,a.AD_Org_ID,a.M_Product_ID,a.M_InOutLine_ID,
                       il.M_InOut_ID,a.C_LandedCostType_ID,a.M_CostElement_ID,a.Amt,COALESCE(a.M_AttributeSetInstance_ID,0) asi_id
                FROM invoice_lines i CROSS JOIN settings s
                JOIN adempiere.C_LandedCostAllocation a ON a.C_InvoiceLine_ID=i.C_InvoiceLine_ID
                    AND a.AD_Client_ID=s.client_id AND a.IsActive='Y'
                LEFT JOIN adempiere.M_InOutLine il ON il.M_InOutLine_ID=a.M_InOutLine_ID AND il.AD_Client_ID=s.client_id
            ), sources AS (
                SELECT a.C_InvoiceLine_ID,a.AD_Org_ID,a.M_Product_ID,a.M_InOutLine_ID,a.M_InOut_ID,
                       a.C_LandedCostAllocation_ID allocation_id,a.Amt assigned,a.M_CostElement_ID,
                       NULL::timestamp pending_date,a.asi_id
                FROM allocations a
                UNION ALL
                SELECT r.C_InvoiceLine_ID,r.AD_Org_ID,r.M_Product_ID,r.M_InOutLine_ID,r.M_InOut_ID,
                       NULL,NULL,r.M_CostElement_ID,r.AJ_ForcedCostDate,0
                FROM rules r
                WHERE NOT EXISTS (
                    SELECT 1 FROM allocations a WHERE a.C_InvoiceLine_ID=r.C_InvoiceLine_ID
                      AND a.M_CostElement_ID=r.M_CostElement_ID
                      AND COALESCE(a.C_LandedCostType_ID,0)=COALESCE(r.C_LandedCostType_ID,0)
                      AND CASE WHEN COALESCE(r.M_InOutLine_ID,0)>0 THEN r.M_InOutLine_ID=a.M_InOutLine_ID
                               WHEN COALESCE(r.M_InOut_ID,0)>0 THEN r.M_InOut_ID=a.M_InOut_ID
                                   AND (COALESCE(r.M_Product_ID,0)=0 OR r.M_Product_ID=a.M_Product_ID)
                               ELSE r.M_Product_ID=a.M_Product_ID END
                )
            ), totals AS (
                SELECT C_InvoiceLine_ID,SUM(Amt) assigned FROM allocations GROUP BY C_InvoiceLine_ID
            ), authorized_sources AS MATERIALIZED (
                SELECT x.*, io.M_InOut_ID receipt_id,io.DocumentNo receipt_no,io.DateAcct::date receipt_date,
                       io.MovementDate::date receipt_movement_date,il.AD_Org_ID receipt_line_org,
                       p.Value product_code,p.Name product_name,
                       (x.AD_Org_ID=0 OR x.AD_Org_ID=ANY(s.orgs))
                           AND (il.M_InOutLine_ID IS NULL OR il.AD_Org_ID=0 OR il.AD_Org_ID=ANY(s.orgs))
                           AND (COALESCE(il.M_InOut_ID,x.M_InOut_ID,0)=0 OR
                                (io.IsSOTrx='N' AND io.AD_Org_ID=ANY(s.orgs)))
                           AND (p.M_Product_ID IS NULL OR p.AD_Org_ID=0 OR p.AD_Org_ID=ANY(s.orgs)) AS readable
                FROM sources x CROSS JOIN settings s
                LEFT JOIN adempiere.M_InOutLine il ON il.M_InOutLine_ID=x.M_InOutLine_ID AND il.AD_Client_ID=s.client_id
                LEFT JOIN adempiere.M_InOut io ON io.M_InOut_ID=COALESCE(il.M_InOut_ID,x.M_InOut_ID)
                    AND io.AD_Client_ID=s.client_id
                LEFT JOIN adempiere.M_Product p ON p.M_Product_ID=x.M_Product_ID AND p.AD_Client_ID=s.client_id
            ), costs AS (
                SELECT x.allocation_id,MIN(d.DateAcct)::date date_from,MAX(d.DateAcct)::date date_to,
                       COUNT(DISTINCT d.M_CostType_ID) type_count,MIN(d.M_CostType_ID) cost_type_id,
                       COUNT(DISTINCT COALESCE(d.M_AttributeSetInstance_ID,0)) asi_count,
                       MIN(COALESCE(d.M_AttributeSetInstance_ID,0)) detail_asi,
                       SUM(COALESCE(d.CostAmt,0)+COALESCE(d.CostAdjustment,0)
                            +COALESCE(d.CostAmtLL,0)+COALESCE(d.CostAdjustmentLL,0)) capitalized,
                       BOOL_AND(d.AD_Org_ID=0 OR d.AD_Org_ID=ANY(s.orgs)) readable
                FROM authorized_sources x CROSS JOIN settings s
                JOIN adempiere.M_CostDetail d ON d.C_LandedCostAllocation_ID=x.allocation_id
                    AND d.C_InvoiceLine_ID=x.C_InvoiceLine_ID AND d.M_InOutLine_ID=x.M_InOutLine_ID
                    AND d.M_Product_ID=x.M_Product_ID AND d.M_CostElement_ID=x.M_CostElement_ID
                    AND d.AD_Client_ID=s.client_id AND d.C_AcctSchema_ID=s.schema_id AND d.IsActive='Y'
                GROUP BY x.allocation_id
            ), postings AS (
                SELECT f.Line_ID,f.M_Product_ID,SUM(f.AmtAcctDr-f.AmtAcctCr) posted,
                       SUM(f.AmtAcctDr-f.AmtAcctCr) FILTER (WHERE kind.is_adjustment) identified_adjustment,
                       COUNT(*) posting_count, COUNT(*) FILTER (WHERE kind.is_adjustment) adjustment_count,
                       CASE WHEN COUNT(DISTINCT f.Account_ID)=1 THEN MIN(f.Account_ID) END single_account_id,
                       BOOL_AND(f.AD_Org_ID=0 OR f.AD_Org_ID=ANY(s.orgs)) readable
                FROM invoice_lines i CROSS JOIN settings s
                JOIN adempiere.Fact_Acct f ON f.Record_ID=i.C_Invoice_ID AND f.Line_ID=i.C_InvoiceLine_ID
                    AND f.AD_Client_ID=s.client_id AND f.C_AcctSchema_ID=s.schema_id
                    AND f.AD_Table_ID=? AND f.PostingType='A'
                CROSS JOIN LATERAL (SELECT f.Description LIKE
                    'Ajuste por conversi\u00f3n  (Costeado:% - Contabilizado:%).%' is_adjustment) kind
                WHERE EXISTS (SELECT 1 FROM authorized_sources x
                              WHERE x.C_InvoiceLine_ID=i.C_InvoiceLine_ID AND x.M_Product_ID=f.M_Product_ID)
                GROUP BY f.Line_ID,f.M_Product_ID
            )
            SELECT i.C_Invoice_ID,i.DocumentNo,i.DateAcct::date,i.C_InvoiceLine_ID,i.Line,x.M_Product_ID,
                   x.product_code,x.product_name,x.receipt_id,x.receipt_no,x.receipt_date,
                   COALESCE(d.date_from,x.pending_date::date) application_from,d.date_to application_to,
                   i.LineNetAmt,COALESCE(t.assigned,0) assigned_line,x.assigned,
                   CASE WHEN d.type_count=1 AND d.asi_count=1 THEN d.capitalized END capitalized,
                   f.posted,f.identified_adjustment,cur.ISO_Code invoice_currency,ac.ISO_Code accounting_currency,
                   asset.Value asset_account,adjustment.Value adjustment_account,
                   CASE WHEN x.allocation_id IS NULL THEN 'PENDING_ALLOCATION'
                        WHEN d.type_count IS NULL THEN 'PENDING_COST'
                        WHEN d.type_count<>1 OR d.asi_count<>1 THEN 'MULTIPLE_COST_DIMENSIONS'
                        ELSE 'RECORDED' END status,
                   s.schema_id,x.AD_Org_ID allocation_org,x.receipt_line_org,x.asi_id,d.cost_type_id,d.detail_asi,
                   i.AD_Org_ID,i.C_DocType_ID,COALESCE(dtt.Name,dt.Name),x.receipt_movement_date,
                   COALESCE(f.posting_count,0) posting_count,COALESCE(f.adjustment_count,0) adjustment_count,
                   posted_account.Value posting_account
            FROM authorized_sources x JOIN invoice_lines i USING (C_InvoiceLine_ID) CROSS JOIN settings s
            LEFT JOIN totals t USING (C_InvoiceLine_ID)
            LEFT JOIN costs d ON d.allocation_id=x.allocation_id
            LEFT JOIN postings f ON f.Line_ID=i.C_InvoiceLine_ID AND f.M_Product_ID=x.M_Product_ID
            LEFT JOIN adempiere.C_ElementValue posted_account ON posted_account.C_ElementValue_ID=f.single_account_id
                AND posted_account.AD_Client_ID=s.client_id
                AND (posted_account.AD_Org_ID=0 OR posted_account.AD_Org_ID=ANY(s.orgs))
            JOIN adempiere.C_Currency cur ON cur.C_Currency_ID=i.C_Currency_ID AND cur.AD_Client_ID IN (0,s.client_id)
            JOIN adempiere.C_Currency ac ON ac.C_Currency_ID=s.C_Currency_ID AND ac.AD_Client_ID IN (0,s.client_id)
            LEFT JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID AND dt.AD_Client_ID IN (0,s.client_id)
                AND (dt.AD_Org_ID=0 OR dt.AD_Org_ID=ANY(s.orgs))
            LEFT JOIN adempiere.C_DocType_Trl dtt ON dtt.C_DocType_ID=dt.C_DocType_ID AND dtt.AD_Language='es_CL'
            LEFT JOIN adempiere.M_Product_Acct pa ON pa.M_Product_ID=x.M_Product_ID
                AND pa.C_AcctSchema_ID=s.schema_id AND pa.AD_Client_ID=s.client_id
                AND (pa.AD_Org_ID=0 OR pa.AD_Org_ID=ANY(s.orgs))
            LEFT JOIN adempiere.C_ValidCombination av ON av.C_ValidCombination_ID=pa.P_Asset_Acct AND av.AD_Client_ID=s.client_id
                AND (av.AD_Org_ID=0 OR av.AD_Org_ID=ANY(s.orgs))
            LEFT JOIN adempiere.C_ElementValue asset ON asset.C_ElementValue_ID=av.Account_ID AND asset.AD_Client_ID=s.client_id
                AND (asset.AD_Org_ID=0 OR asset.AD_Org_ID=ANY(s.orgs))
            LEFT JOIN adempiere.C_ValidCombination cv ON cv.C_ValidCombination_ID=pa.P_CostAdjustment_Acct AND cv.AD_Client_ID=s.client_id
                AND (cv.AD_Org_ID=0 OR cv.AD_Org_ID=ANY(s.orgs))
            LEFT JOIN adempiere.C_ElementValue adjustment ON adjustment.C_ElementValue_ID=cv.Account_ID AND adjustment.AD_Client_ID=s.client_id
                AND (adjustment.AD_Org_ID=0 OR adjustment.AD_Org_ID=ANY(s.orgs))
            WHERE (i.line_org=0 OR i.line_org=ANY(s.orgs))
              AND NOT EXISTS (
                  SELECT 1 FROM authorized_sources y
                  LEFT JOIN costs yd ON yd.allocation_id=y.allocation_id
                  LEFT JOIN postings yf ON yf.Line_ID=y.C_InvoiceLine_ID AND yf.M_Product_ID=y.M_Product_ID
                  WHERE y.C_InvoiceLine_ID=i.C_InvoiceLine_ID
                    AND (y.readable IS NOT TRUE OR yd.readable IS FALSE OR yf.readable IS FALSE)
              )
              AND NOT EXISTS (SELECT 1 FROM rules r WHERE r.C_InvoiceLine_ID=i.C_InvoiceLine_ID
                              AND r.AD_Org_ID<>0 AND NOT r.AD_Org_ID=ANY(s.orgs))
            ORDER BY i.DateAcct,i.DocumentNo,i.C_Invoice_ID,i.Line,x.M_Product_ID,x.receipt_id,x.allocation_id
            """;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CostImportReconciliation() {}

    /**
     * entries counts the actual postings for an invoice line and product, and adjustments counts
     * those whose description matches the conversion-adjustment pattern. sharedAccount is the
     * account value only when all those postings hit a single account; otherwise it is null.
     */
    public record PostingEvidence(int entries, int adjustments, String sharedAccount) {}
    /**
     * One row per allocation or pending rule of an invoice line, in SQL column order. Invoice-line
     * amounts such as lineNetAmount, assignedLineTotal and accountingAmount repeat on every row of
     * the same line. receiptId is 0 when the source has no receipt, because JDBC getInt maps NULL
     * to 0. status is RECORDED, PENDING_ALLOCATION, PENDING_COST, MULTIPLE_COST_DIMENSIONS or
     * UNMATCHED_COST_DIMENSION.
     */
    public record InvoiceLine(
        int invoiceId,
        String invoiceDocument,
        Date invoiceDate,
        int invoiceLineId,
        int lineNumber,
        int productId,
        String productValue,
        String productName,
        int receiptId,
        String receiptDocument,
        Date receiptDate,
        Date applicationFrom,
        Date applicationTo,
        BigDecimal lineNetAmount,
        BigDecimal assignedLineTotal,
        BigDecimal assignedAmount,
        BigDecimal capitalizedAmount,
        BigDecimal accountingAmount,
        BigDecimal accountingAdjustment,
        String invoiceCurrency,
        String accountingCurrency,
        String assetAccount,
        String adjustmentAccount,
        String status,
        int organizationId,
        int documentTypeId,
        String documentType,
        Date receiptMovementDate,
        PostingEvidence postingEvidence
    ) {
        /**
         * Convenience constructor that fills postingEvidence with zero entries, zero adjustments
         * and no shared account.
         */
        public InvoiceLine(
            int invoiceId,
            String invoiceDocument,
            Date invoiceDate,
            int invoiceLineId,
            int lineNumber,
            int productId,
            String productValue,
            String productName,
            int receiptId,
            String receiptDocument,
            Date receiptDate,
            Date applicationFrom,
            Date applicationTo,
            BigDecimal lineNetAmount,
            BigDecimal assignedLineTotal,
            BigDecimal assignedAmount,
            BigDecimal capitalizedAmount,
            BigDecimal accountingAmount,
            BigDecimal accountingAdjustment,
            String invoiceCurrency,
            String accountingCurrency,
            String assetAccount,
            String adjustmentAccount,
            String status,
            int organizationId,
            int documentTypeId,
            String documentType,
            Date receiptMovementDate
        ) {
            this(
                invoiceId, invoiceDocument, invoiceDate, invoiceLineId, lineNumber,
                productId, productValue, productName, receiptId, receiptDocument,
                receiptDate, applicationFrom, applicationTo, lineNetAmount,
                assignedLineTotal, assignedAmount, capitalizedAmount,
                accountingAmount, accountingAdjustment, invoiceCurrency,
                accountingCurrency, assetAccount, adjustmentAccount, status,
                organizationId, documentTypeId, documentType,
                receiptMovementDate, new PostingEvidence(0, 0, null)
            );
        }
    }
    /**
     * Cache key for nativeDimension within one query call, so rows that share schema, product,
     * allocation org and receipt-line org resolve the native cost dimension only once.
     */
    private record CostScope(int schemaId, int productId, int allocationOrg, int receiptOrg) {}
    /**
     * typeId is the cost type native costing uses, and clientLevel is true when the product's
     * costing level is client. In that case details are expected at ASI 0.
     */
    private record CostDimension(int typeId, boolean clientLevel) {}

    /**
     * Reads a single month as the half-open range from its first day to the first day of the next
     * month.
     */
    public static List<InvoiceLine> read(Properties ctx, int orgId, int year, int month) {
        // Years outside 2000–2200 or months outside 1–12 are rejected before any database access;
        // for example, month 13 throws.
        if (year < 2000 || year > 2200 || month < 1 || month > 12)
            throw new IllegalArgumentException("Período inválido.");
        var from = java.time.LocalDate.of(year, month, 1);
        // The query runs inside AssistantSecurity.readAuthorized, so it is evaluated through that
        // wrapper rather than directly.
        return AssistantSecurity.readAuthorized(ctx, () -> query(ctx, orgId, from, from.plusMonths(1)));
    }

    /**
     * accounting, capitalized and difference add up only purchases whose difference could be
     * computed. lineCount counts invoice-and-product groups, not rows, and pendingCount counts
     * groups flagged by PurchaseDifference.pending.
     */
    public record Month(
        int month,
        BigDecimal accounting,
        BigDecimal capitalized,
        BigDecimal difference,
        int lineCount,
        int pendingCount
    ) {}

    /**
     * Reconciliation of one invoice and product. accounting is null when any of its invoice lines
     * has no posting, and capitalized is null when any row lacks a recorded cost. allocations
     * keeps the underlying rows, costFrom is the earliest relevant date, and the identity fields
     * come from the first row.
     */
    public record PurchaseDifference(
        int invoiceId,
        int productId,
        int organizationId,
        int documentTypeId,
        String documentType,
        LocalDate costFrom,
        Date invoiceDate,
        BigDecimal accounting,
        BigDecimal capitalized,
        BigDecimal difference,
        boolean incompleteAssignment,
        List<InvoiceLine> allocations
    ) {
        /**
         * A purchase with a computable difference still counts as pending when the allocations of
         * one of its lines do not add up to the line net amount.
         */
        public boolean pending() {
            return incompleteAssignment || difference == null;
        }
    }

    /**
     * Runs one query for the whole year instead of twelve, then buckets rows by the month of the
     * invoice accounting date. A month with no rows still gets a Month with zero totals and zero
     * counts.
     */
    public static Map<Integer, Month> months(Properties ctx, int orgId, int year) {
        if (year < 2000 || year > 2200) throw new IllegalArgumentException("Año inválido.");
        return AssistantSecurity.readAuthorized(ctx, () -> {
            var from = java.time.LocalDate.of(year, 1, 1);
            var rows = query(ctx, orgId, from, from.plusYears(1));
            Map<Integer, java.util.List<InvoiceLine>> purchaseGroups = new LinkedHashMap<>();
            // Pre-seeding all twelve months means the get below never returns null and empty
            // months still appear in the result.
            for (int month = 1; month <= 12; month++) purchaseGroups.put(month, new java.util.ArrayList<>());
            for (var row : rows)
                purchaseGroups.get(row.invoiceDate().toLocalDate().getMonthValue()).add(row);
            Map<Integer, Month> result = new LinkedHashMap<>();
            for (var group : purchaseGroups.entrySet())
                result.put(group.getKey(), summarize(group.getKey(), differences(group.getValue())));
            // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so
            // months are reached by key rather than by insertion order.
            return Map.copyOf(result);
        });
    }

    /**
     * Grouping key: all rows of the same invoice and product form one PurchaseDifference.
     */
    private record InvoiceProduct(int invoiceId, int productId) {}

    /**
     * A null month delegates to the yearly path. Otherwise the result is a one-entry map for that
     * month, and read rejects months outside 1–12.
     */
    public static Map<Integer, Month> summarizePeriod(
        Properties ctx, int orgId, int year, Integer month
    ) {
        if (month == null) return months(ctx, orgId, year);
        return Map.of(month, summarize(month, differences(read(ctx, orgId, year, month))));
    }

    /**
     * Groups rows by invoice and product in first-seen order, which follows the SQL ORDER BY, so
     * results come out by date and document. An empty input yields an empty list.
     */
    public static List<PurchaseDifference> differences(List<InvoiceLine> rows) {
        Map<InvoiceProduct, List<InvoiceLine>> purchaseGroups = new LinkedHashMap<>();
        for (var row : rows) purchaseGroups
            .computeIfAbsent(new InvoiceProduct(row.invoiceId(), row.productId()), key -> new ArrayList<>())
            .add(row);
        List<PurchaseDifference> result = new ArrayList<>();
        for (var purchase : purchaseGroups.values()) result.add(toDifference(purchase));
        return List.copyOf(result);
    }

    /**
     * Binds the parameters, runs the main SQL, then rechecks every RECORDED row against the cost
     * dimension native costing would use. A mismatch downgrades the row to
     * UNMATCHED_COST_DIMENSION.
     */
    private static List<InvoiceLine> query(
        Properties ctx, int orgId, java.time.LocalDate from, java.time.LocalDate to
    ) {
        var rows = new java.util.ArrayList<InvoiceLine>();
        var dimensions = new java.util.HashMap<CostScope, CostDimension>();
        // Runs before the statement is prepared: it throws SecurityException when the permission
        // checks fail, and otherwise supplies the org array bound below.
        Integer[] orgs = authorizedOrganizations(ctx, orgId);
        try (var ps = DB.prepareStatement(SQL, null)) {
            // Limits the statement to 120 seconds.
            ps.setQueryTimeout(120);
            ps.setInt(1, Env.getAD_Client_ID(ctx));
            // Bound as a numeric array to match the ?::numeric[] cast in the scope CTE.
            ps.setArray(2, ps.getConnection().createArrayOf("numeric", orgs));
            // 0 lets the SQL cover every authorized org; any other value narrows invoices to that
            // org.
            ps.setInt(3, orgId);
            ps.setDate(4, Date.valueOf(from));
            // Exclusive upper bound; for a month this is the first day of the next month.
            ps.setDate(5, Date.valueOf(to));
            // Restricts Fact_Acct to postings whose AD_Table_ID is MInvoice.Table_ID.
            ps.setInt(6, MInvoice.Table_ID);
            try (var r = ps.executeQuery()) {
                while (r.next()) {
                    // Columns are read by position in the final SELECT, so adding or reordering a
                    // select column shifts these indexes.
                    var status = r.getString(24);
                    var capitalized = r.getBigDecimal(17);
                    // Only RECORDED rows have a single cost type and a single ASI, which is what
                    // the comparison below needs.
                    if ("RECORDED".equals(status)) {
                        // Columns 25, 6, 26 and 27 are the accounting schema, product, allocation
                        // org and receipt-line org.
                        var scope = new CostScope(r.getInt(25), r.getInt(6), r.getInt(26), r.getInt(27));
                        var dimension = dimensions.computeIfAbsent(
                            scope, key -> nativeDimension(ctx, key)
                        );
                        // With client-level costing, details must sit at ASI 0. Otherwise they
                        // must match the allocation's ASI, which the SQL coalesces to 0.
                        var expectedAsi = dimension.clientLevel() ? 0 : r.getInt(28);
                        // For example, with a client-level product and a detail ASI of 5,
                        // expectedAsi is 0 and differs from 5, so capitalized is cleared and the
                        // row becomes UNMATCHED_COST_DIMENSION. A differing cost type has the same
                        // effect.
                        if (dimension.typeId() != r.getInt(29) || expectedAsi != r.getInt(30)) {
                            capitalized = null;
                            status = "UNMATCHED_COST_DIMENSION";
                        }
                    }
                    // Integer columns that are NULL in SQL, such as the receipt or document type,
                    // arrive as 0 through getInt. NULL amounts and dates arrive as null.
                    rows.add(new InvoiceLine(r.getInt(1), r.getString(2), r.getDate(3),
                            r.getInt(4), r.getInt(5), r.getInt(6), r.getString(7),
                            r.getString(8), r.getInt(9), r.getString(10), r.getDate(11),
                            r.getDate(12), r.getDate(13), r.getBigDecimal(14),
                            r.getBigDecimal(15), r.getBigDecimal(16), capitalized,
                            r.getBigDecimal(18), r.getBigDecimal(19), r.getString(20),
                            r.getString(21), r.getString(22), r.getString(23), status,
                            r.getInt(31), r.getInt(32), r.getString(33), r.getDate(34),
                            new PostingEvidence(r.getInt(35), r.getInt(36), r.getString(37))));
                }
            }
        } catch (SQLException error) {
            // Any SQL failure becomes an AdempiereException that keeps the original exception as
            // its cause.
            throw new AdempiereException(
                "No fue posible leer la conciliación de compras e importaciones.", error
            );
        }
        // Returns an unmodifiable copy of the collected rows.
        return List.copyOf(rows);
    }

    /**
     * Example with two purchases. Purchase A has accounting 100 and capitalized 90. Purchase B has
     * a null difference. The result is accounting 100, capitalized 90, difference 10, lineCount 2
     * and pending 1. A purchase with incomplete assignment but a computed difference is both
     * counted as pending and summed.
     */
    public static Month summarize(int month, List<PurchaseDifference> differences) {
        java.math.BigDecimal accounting = java.math.BigDecimal.ZERO;
        java.math.BigDecimal capitalized = java.math.BigDecimal.ZERO;
        int pending = 0;
        for (var difference : differences) {
            if (difference.pending()) pending++;
            // A non-null difference implies both accounting and capitalized are non-null, so the
            // additions below never see null.
            if (difference.difference() == null) continue;
            accounting = accounting.add(difference.accounting());
            capitalized = capitalized.add(difference.capitalized());
        }
        return new Month(month, accounting, capitalized,
            accounting.subtract(capitalized), differences.size(), pending);
    }

    /**
     * Receives a non-empty group built by differences, and takes the identity fields from its
     * first row.
     */
    private static PurchaseDifference toDifference(List<InvoiceLine> rows) {
        var first = rows.get(0);
        var capitalized = BigDecimal.ZERO;
        var incompleteCost = false;
        var incompleteAssignment = false;
        var postedByLine = new java.util.LinkedHashMap<Integer, BigDecimal>();
        for (var row : rows) {
            // A single row that is not RECORDED, or that has no capitalized amount, makes the
            // whole purchase's capitalized value null.
            if (!"RECORDED".equals(row.status()) || row.capitalizedAmount() == null) incompleteCost = true;
            // Assignment is incomplete when a line's allocations do not sum to its net amount; for
            // example, net 100 with allocations of 60 is incomplete. compareTo ignores scale, so
            // 100.00 and 100 count as equal.
            if (row.lineNetAmount() == null
                || row.lineNetAmount().compareTo(row.assignedLineTotal()) != 0)
                incompleteAssignment = true;
            if (row.capitalizedAmount() != null) capitalized = capitalized.add(row.capitalizedAmount());
            // The posted amount repeats on every allocation row of the same invoice line and
            // product, so it is kept once per line. For example, two receipts each showing 200 add
            // 200, not 400.
            postedByLine.putIfAbsent(row.invoiceLineId(), row.accountingAmount());
        }
        // containsValue(null) catches any invoice line with no posting for this product, which
        // makes accounting unknown rather than zero.
        BigDecimal accounting = postedByLine.containsValue(null) ? null
                : postedByLine.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal storedCapitalized = incompleteCost ? null : capitalized;
        // A difference is produced only when both the cost side and the accounting side are
        // complete.
        BigDecimal difference = incompleteCost || accounting == null ? null
                : accounting.subtract(storedCapitalized);
        // The earliest of the per-row dates; it stays null only if no row has any date.
        LocalDate costFrom = rows.stream()
            .map(CostImportReconciliation::costFrom)
            .filter(Objects::nonNull)
            .min(LocalDate::compareTo).orElse(null);
        return new PurchaseDifference(
            first.invoiceId(), first.productId(), first.organizationId(),
            first.documentTypeId(), first.documentType(), costFrom,
            first.invoiceDate(), accounting, storedCapitalized, difference,
            incompleteAssignment, List.copyOf(rows));
    }

    /**
     * Returns the earliest of the invoice date, the receipt accounting date, the receipt movement
     * date and the first cost-detail date (or the rule's forced date), skipping nulls. For
     * example, a receipt moved five days before the invoice date yields the movement date.
     */
    private static LocalDate costFrom(InvoiceLine row) {
        LocalDate result = row.invoiceDate() == null ? null : row.invoiceDate().toLocalDate();
        for (Date date : new Date[] {
            row.receiptDate(), row.receiptMovementDate(), row.applicationFrom()
        }) {
            if (date == null) continue;
            var value = date.toLocalDate();
            if (result == null || value.isBefore(result)) result = value;
        }
        return result;
    }

    /**
     * A row without a product, or a schema and product for which MCostType.get throws
     * IllegalStateException, yields type 0 at non-client level. A RECORDED row whose detail type
     * differs from 0 is then marked unmatched. The cost type is resolved for the allocation org,
     * while the costing level is read for the receipt-line org.
     */
    private static CostDimension nativeDimension(Properties ctx, CostScope scope) {
        if (scope.productId() == 0) return new CostDimension(0, false);
        var schema = MAcctSchema.get(ctx, scope.schemaId());
        var product = MProduct.get(ctx, scope.productId());
        int typeId;
        try {
            typeId = MCostType.get(schema, scope.productId(), scope.allocationOrg()).get_ID();
        } catch (IllegalStateException missingType) {
            return new CostDimension(0, false);
        }
        return new CostDimension(typeId,
            "C".equals(product.getCostingLevel(schema, scope.receiptOrg())));
    }

    /**
     * Combines the role's authorization stamp with the sorted authorized org IDs. Sorting makes
     * the string independent of map order, so equal access always gives an equal stamp. It throws
     * through authorizedOrganizations when access is missing.
     */
    public static String accessStamp(Properties ctx, int orgId) {
        return AssistantSecurity.readAuthorized(ctx, () -> {
            Integer[] organizations = authorizedOrganizations(ctx, orgId);
            java.util.Arrays.sort(organizations);
            return AssistantSecurity.authorizationStamp(ctx) + java.util.Arrays.toString(organizations);
        });
    }

    /**
     * Read authorization for the org is checked first. Write access then also requires an active
     * system-level form whose class name matches, and form access on the role that is exactly
     * TRUE. The lambda returns null only to satisfy the supplier shape of readAuthorized.
     */
    public static void requireWrite(Properties ctx, int orgId) {
        AssistantSecurity.readAuthorized(ctx, () -> {
            authorizedOrganizations(ctx, orgId);
            var form = DB.getSQLValueEx(null, """
                SELECT AD_Form_ID FROM adempiere.AD_Form
                WHERE Classname=? AND AD_Client_ID=0 AND IsActive='Y'
                """, "org.telnolia.apps.form.WCostManagement");
            // A form ID of zero or less, or access that is false or null, falls through to the
            // SecurityException.
            if (form > 0 && Boolean.TRUE.equals(
                AssistantSecurity.requireRole(ctx).getFormAccess(form))
            ) return null;
            throw new SecurityException(
                "El rol tiene Gestión de Costos en modo de solo lectura.");
        });
    }

    /**
     * Validates the requested org, checks table, window and column access for every SOURCE_FIELDS
     * entry plus record-level restrictions, and returns all authorized org IDs. The whole list is
     * returned even when a single org is selected; the SQL narrows it with the selected_org
     * parameter.
     */
    private static Integer[] authorizedOrganizations(Properties ctx, int orgId) {
        var organizations = CostReconciliationData.organizations(ctx);
        // orgId 0 is accepted as meaning all orgs. A negative ID, an org missing from the
        // authorized map, or an empty map is refused.
        if (organizations.isEmpty() || orgId < 0 || (orgId != 0 && !organizations.containsKey(orgId)))
            throw new SecurityException("El rol no tiene acceso a la organización seleccionada.");
        var role = AssistantSecurity.requireRole(ctx);
        // Maps each table name to the lowercase names of its required columns. A column is removed
        // once the role is confirmed able to read it.
        Map<String, java.util.Set<String>> required = new HashMap<>();
        for (String[] source : SOURCE_FIELDS) {
            java.util.Set<String> columns = new java.util.HashSet<>();
            // Index 0 holds the table name, so the columns start at index 1. Lowercasing with
            // Locale.ROOT keeps the match independent of locale and of dictionary casing.
            for (int i = 1; i < source.length; i++) columns.add(source[i].toLowerCase(java.util.Locale.ROOT));
            required.put(source[0], columns);
        }
        // Only active, non-encrypted physical columns are returned. A required column that is
        // virtual, encrypted or inactive is never removed from the set and so fails the check
        // below.
        String sourceSql = """
            SELECT t.TableName,t.AD_Table_ID,t.AD_Window_ID,t.PO_Window_ID,c.AD_Column_ID,c.ColumnName
            FROM adempiere.AD_Table t JOIN adempiere.AD_Column c USING (AD_Table_ID)
            WHERE t.TableName=ANY(?) AND t.IsActive='Y' AND c.IsActive='Y' AND COALESCE(c.IsEncrypted,'N')='N'
              AND c.ColumnSQL IS NULL
            """;
        var checkedTables = new HashSet<String>();
        try (var ps = DB.prepareStatement(sourceSql, null)) {
            ps.setArray(1, ps.getConnection().createArrayOf("varchar",
                required.keySet().toArray(String[]::new)));
            try (var r = ps.executeQuery()) {
                while (r.next()) {
                    String name = r.getString(1);
                    int table = r.getInt(2);
                    // The query returns one row per column, so the HashSet makes the table and
                    // window checks run only once per table.
                    if (checkedTables.add(name)) {
                        if (!role.isTableAccess(table, true))
                            throw new SecurityException("El rol no tiene acceso a las fuentes de compras e importaciones.");
                        switch (name) {
                            // Invoice and receipt tables are checked against their PO_Window_ID,
                            // while cost detail, accounting facts and product use AD_Window_ID.
                            // The remaining tables get only the table and column checks.
                            case "C_Invoice", "M_InOut" -> AssistantSecurity.requireWindowRead(ctx, r.getInt(4));
                            case "M_CostDetail", "Fact_Acct", "M_Product" -> AssistantSecurity.requireWindowRead(ctx, r.getInt(3));
                            default -> {}
                        }
                    }
                    String column = r.getString(6).toLowerCase(java.util.Locale.ROOT);
                    // A required column is crossed off only when the role can read it. Columns
                    // that are unknown or unreadable stay in the set.
                    if (required.get(name).contains(column) && role.isColumnAccess(table, r.getInt(5), true))
                        required.get(name).remove(column);
                }
            }
        } catch (SQLException e) {
            throw new AdempiereException(
                "No fue posible comprobar los permisos de compras e importaciones.", e);
        }
        // A table missing from AD_Table keeps all its columns in the set, so it is refused here as
        // well.
        if (required.values().stream().anyMatch(columns -> !columns.isEmpty()))
            throw new SecurityException("El rol no tiene acceso a todos los campos de compras e importaciones.");
        // Runs after column access passes, over the table names taken from SOURCE_FIELDS.
        requireUnrestrictedSources(role, required.keySet());
        // Every authorized org ID becomes the numeric array bound into the main SQL.
        return organizations.keySet().toArray(Integer[]::new);
    }

    /**
     * Refuses the role when it, or any role it includes directly or transitively, has an active
     * AD_Record_Access rule that is dependent-entities or targets one of the given tables. The
     * UNION in the recursive CTE removes duplicate role IDs, so include cycles stop expanding.
     * LIMIT 1 turns the query into an existence test: the first matching rule is enough to throw.
     */
    static void requireUnrestrictedSources(MRole role, java.util.Set<String> tables) {
        String sql = """
            WITH RECURSIVE roles(id) AS (
                SELECT ?::numeric UNION SELECT i.Included_Role_ID FROM adempiere.AD_Role_Included i
                JOIN roles r ON r.id=i.AD_Role_ID WHERE i.IsActive='Y'
            )
            SELECT 1 FROM adempiere.AD_Record_Access a JOIN roles r ON r.id=a.AD_Role_ID
            JOIN adempiere.AD_Table t USING (AD_Table_ID)
            WHERE a.IsActive='Y' AND (a.IsDependentEntities='Y' OR t.TableName=ANY(?)) LIMIT 1
            """;
        try (var ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, role.getAD_Role_ID());
            ps.setArray(2, ps.getConnection().createArrayOf("varchar", tables.toArray(String[]::new)));
            try (var rs = ps.executeQuery()) {
                if (rs.next()) throw new SecurityException(
                    "La conciliación requiere un rol sin restricciones por documento en sus fuentes.");
            }
        } catch (SQLException error) {
            throw new AdempiereException("No fue posible comprobar las restricciones por documento.", error);
        }
    }
}
