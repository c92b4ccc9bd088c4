/*
 * Searches open invoices and pending cash journals for a payment selection and writes them as
 * selection lines, rechecking role access, document state and converted balances at every step.
 * Each instance works in one of three modes fixed at construction: an existing selection run by a
 * process, an unsaved draft header run by a process, or a direct payment with no process. Every
 * public entry first calls selection, which builds or loads the header and validates it, and role,
 * which rejects a changed session. The shared query method then supplies fresh invoice rows, which
 * add, loadSavedPayroll and the captured-item checks compare with what the user saw. Writes lock
 * the header, invoice and cash rows with FOR UPDATE in ascending id order before comparing and
 * saving.
 */
package org.telnolia.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.CurrencyReferenceCode;
import org.compiere.model.MBPartner;
import org.compiere.model.MBankAccount;
import org.compiere.model.MCash;
import org.compiere.model.MCashLine;
import org.compiere.model.MCurrency;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MPaySelection;
import org.compiere.model.MPaySelectionLine;
import org.compiere.model.MPayment;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.process.DocAction;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.KeyNamePair;
import org.compiere.util.Trx;

public final class PaySelectionInvoiceService {
    /** Mutable invoice search criteria. */
    public static final class Filter {
        /**
         * Id criteria are applied only when greater than zero, so zero means no filter on that
         * column.
         */
        public int partner, organization, currency, docType, salesRep, partnerGroup;
        public int paymentTerm, invoice, order;
        /**
         * folio is a case-insensitive substring match on the document number and paymentRule an
         * exact match. match selects PO-matched ("P"), receipt-matched ("R") or both ("B"), and
         * any other value adds no match condition. An unrecognised sort key falls back to partner
         * name.
         */
        public String folio = "", paymentRule = "", match = "N", sort = "partner";
        public boolean descending;
        /**
         * Keyed like Row.key ("invoice:schedule") with the amounts the user typed; read only when
         * sort is "pay".
         */
        public Map<String, BigDecimal> payAmounts = Collections.emptyMap();
        public Timestamp invoiceFrom, invoiceTo, dueFrom, dueTo;
        /**
         * daysFrom is non-null by default, so the days-to-due lower bound is always added unless a
         * caller sets it to null; daysTo starts null and adds no upper bound.
         */
        public Integer daysFrom = -9999999, daysTo;
        /**
         * onlyDue keeps invoices due on or before the selection pay date, onlyDiscount keeps those
         * whose open amount still earns a term discount, and inDispute keeps only disputed
         * invoices.
         */
        public boolean onlyDue, onlyDiscount, inDispute;
    }

    private final Properties ctx;
    /**
     * client, user and roleId are captured once so role() can reject the call if the session
     * context changes later. selectionId is 0 for drafts and direct payments. processId 0 with a
     * draft present marks direct-payment mode.
     */
    private final int client, user, roleId, selectionId, processId;
    private final DraftHeader draft;
    /**
     * Null for the existing-selection constructor; otherwise the sales direction chosen by the
     * caller.
     */
    private final Boolean draftSales;

    /**
     * Binds to a saved selection with no draft header; role() then demands access to the given
     * process.
     */
    public PaySelectionInvoiceService(Properties ctx, int selectionId, int processId) {
        this(ctx, selectionId, processId, null, null);
    }

    /**
     * Header values copied onto an unsaved selection by selection(); date becomes both the pay
     * date and the document date.
     */
    public record DraftHeader(int organization, int bank, int currency, int docType, Timestamp date) {}

    /**
     * Draft mode: the process id is read from the active C_PaySelection column
     * CreateFromSalesInvoice or CreateFromInvoice, so role() checks access to the process attached
     * to that column for the chosen direction.
     */
    public PaySelectionInvoiceService(Properties ctx, DraftHeader draft, boolean salesTransaction) {
        this(ctx, 0, DB.getSQLValueEx(null, "SELECT c.AD_Process_ID FROM adempiere.AD_Column c "
                + "JOIN adempiere.AD_Table t ON t.AD_Table_ID=c.AD_Table_ID WHERE t.TableName='C_PaySelection' "
                + "AND c.ColumnName=? AND c.IsActive='Y'", salesTransaction ? "CreateFromSalesInvoice"
                : "CreateFromInvoice"), draft, salesTransaction);
    }

    /**
     * Direct-payment mode: a draft header with processId 0, so role() checks payment window and
     * table access instead of a process.
     */
    public static PaySelectionInvoiceService forPayment(Properties ctx, DraftHeader draft, boolean salesTransaction) {
        return new PaySelectionInvoiceService(ctx, 0, 0, draft, salesTransaction);
    }

    private boolean directPayment() {
        return draft != null && processId == 0;
    }

    /**
     * In direct mode the draft doc type is a receipt or payment type, which isSales would reject
     * because it accepts only pay-selection base types, so the caller's flag is used instead.
     */
    public boolean salesDirection(MPaySelection selection) {
        return directPayment() ? draftSales : isSales(selection);
    }

    private PaySelectionInvoiceService(Properties ctx, int selectionId, int processId, DraftHeader draft,
            Boolean draftSales) {
        this.ctx = ctx;
        this.selectionId = selectionId;
        this.processId = processId;
        this.draft = draft;
        this.draftSales = draftSales;
        client = Env.getAD_Client_ID(ctx);
        user = Env.getAD_User_ID(ctx);
        roleId = Env.getAD_Role_ID(ctx);
    }

    /**
     * Loads the selection by id (id 0 gives a new, unsaved object), overlays the draft header when
     * present, and then runs every header, bank, direction and column check. Callers pass their
     * own transaction so the checks see their uncommitted writes; the returned object is never
     * saved here.
     */
    public MPaySelection selection(String trxName) {
        MRole role = role();
        MPaySelection selection = new MPaySelection(ctx, selectionId, trxName);
        // A draft header is forced to Drafted with action Complete, so the status check below
        // always passes for drafts.
        if (draft != null) {
            selection.setAD_Org_ID(draft.organization());
            selection.setC_BankAccount_ID(draft.bank());
            selection.setC_Currency_ID(draft.currency());
            selection.setC_DocType_ID(draft.docType());
            selection.setPayDate(draft.date());
            selection.setDateDoc(draft.date());
            selection.setDocStatus(DocAction.STATUS_Drafted);
            selection.setDocAction(DocAction.ACTION_Complete);
        }
        // Direct mode skips the pay-selection window and table checks, and drafts skip record
        // access because they have no id yet. Org access is always required for the header org.
        validate((draft != null || selection.get_ID() > 0)
                && selection.getAD_Client_ID() == client && (directPayment()
                        ? true
                        : Boolean.TRUE.equals(role.getWindowAccess(206))
                        && role.isTableAccess(MPaySelection.Table_ID, false)) && (draft != null
                        || role.isRecordAccess(MPaySelection.Table_ID, selectionId, false))
                && role.isOrgAccess(selection.getAD_Org_ID(), true),
                "No tiene permiso para modificar esta selección de pago.");
        // Only unprocessed selections in DR or IP with no linked payment may take new lines.
        validate((!selection.isProcessed()) && ("DR".equals(selection.getDocStatus())
                        || "IP".equals(selection.getDocStatus()))
                && selection.get_ValueAsInt("C_Payment_ID") <= 0,
                "La nómina ya fue procesada o tiene un pago asociado.");
        validate(selection.getC_Currency_ID() > 0 && selection.getPayDate() != null
                && selection.getC_BankAccount_ID() > 0,
                "Guarde moneda, cuenta bancaria y fecha de pago antes de seleccionar facturas.");
        // The bank account must belong to the same client and be readable by the role, and its
        // currency must match the selection currency so that converted amounts add up.
        validate(selection.getC_BankAccount().getAD_Client_ID() == client
                && role.isOrgAccess(selection.getC_BankAccount().getAD_Org_ID(), false)
                && role.isRecordAccess(MBankAccount.Table_ID, selection.getC_BankAccount_ID(), true)
                && role.isTableAccess(MBankAccount.Table_ID, true),
                "No tiene permiso para consultar la cuenta bancaria de la nómina.");
        validate(selection.getC_BankAccount().getC_Currency_ID() == selection.getC_Currency_ID(),
                "La moneda de la nómina debe coincidir con la moneda de su cuenta bancaria.");
        requireColumns(role, "C_BankAccount", true, "AccountNo", "CurrentBalance",
                "C_Currency_ID");
        boolean sales = salesDirection(selection);
        // With no draft this check is skipped. In draft mode the flag must match the computed
        // direction, which is trivially true in direct mode, and the doc type must be active in
        // the client or system and in the org or org 0. Direct mode also requires an AR receipt
        // for sales and an AP payment otherwise.
        validate(draft == null || draftSales.equals(sales)
                        && 1 == DB.getSQLValueEx(trxName,
                        "SELECT 1 FROM adempiere.C_DocType WHERE C_DocType_ID=? AND AD_Client_ID IN (0,?) "
                                + "AND AD_Org_ID IN (0,?) AND IsActive='Y'" + (directPayment()
                                ? " AND DocBaseType='" + (sales ? MDocType.DOCBASETYPE_ARReceipt
                                : MDocType.DOCBASETYPE_APPayment) + "'" : ""), draft.docType(), client,
                        draft.organization()),
                "El tipo de nómina no está activo o no corresponde al sentido y organización seleccionados.");
        // The invoice window is chosen by direction. Write access to selection lines is needed
        // only when lines will be stored, which never happens in direct mode.
        validate(role.getWindowAccess(sales ? 167 : 183) != null
                        && role.isTableAccess(MInvoice.Table_ID, true) && (directPayment()
                        ? true
                        : role.isTableAccess(MPaySelectionLine.Table_ID, false)),
                "No tiene acceso a las facturas o a las líneas de esta nómina.");
        requireColumns(role, "C_Invoice", true, "C_BPartner_ID", "DocumentNo", "GrandTotal", "C_Currency_ID",
                "DateInvoiced", "C_PaymentTerm_ID", "IsSOTrx", "C_DocType_ID", "IsPaid", "DocStatus",
                "PaymentRule", "IsInDispute", "SalesRep_ID", "C_Order_ID", "C_ConversionType_ID");
        requireColumns(role, "C_BPartner", true, "Name", "C_BP_Group_ID");
        requireColumns(role, "C_DocType", true, "Name");
        requireColumns(role, "C_Currency", true, "ISO_Code");
        requireColumns(role, "C_InvoicePaySchedule", true, "C_InvoicePaySchedule_ID", "C_Invoice_ID",
                "DueDate", "DueAmt", "IsValid");
        if (!directPayment()) {
            requireColumns(role, "C_PaySelectionLine", false, "C_Invoice_ID", "PayAmt", "OpenAmt",
                    "DiscountAmt", "C_InvoicePaySchedule_ID");
        }
        return selection;
    }

    /**
     * The doc type must exist, have the AP pay-selection base type and belong to the selection's
     * client; its IsSOTrx flag then decides the direction.
     */
    public static boolean isSales(MPaySelection selection) {
        MDocType documentType = new MDocType(selection.getCtx(), selection.getC_DocType_ID(), selection.get_TrxName());
        validate(documentType.get_ID() > 0 && MDocType.DOCBASETYPE_APPaymentSelection
                        .equals(documentType.getDocBaseType())
                        && documentType.getAD_Client_ID() == selection.getAD_Client_ID(),
                "Configure un tipo de documento de selección de pago válido.");
        return documentType.isSOTrx();
    }

    /**
     * Validates the header and rejects reversed ranges, then pages through open invoices. A range
     * with either end null is accepted, and equal ends are allowed.
     */
    public List<Row> find(Filter filter, int page, int pageSize) {
        MPaySelection selection = selection(null);
        validate((filter.invoiceFrom == null || filter.invoiceTo == null || !filter.invoiceFrom.after(
                        filter.invoiceTo))
                && (filter.dueFrom == null || filter.dueTo == null
                || !filter.dueFrom.after(filter.dueTo)) && (filter.daysFrom == null || filter.daysTo == null
                || filter.daysFrom <= filter.daysTo),
                "El inicio del rango no puede ser posterior al término.");
        // page is used directly as the row offset, not multiplied by the page size. The size is
        // clamped to 1..101, so 0 becomes 1 and 500 becomes 101.
        return query(selection, filter, null, null, Math.max(0, page), Math.min(101, Math.max(1, pageSize)));
    }

    public List<KeyNamePair> options(String table) {
        return options(table, "");
    }

    /**
     * Returns at most 100 id/label pairs for a filter drop-down, ordered by label. The whitelist
     * is needed because the table name is concatenated into the SQL.
     */
    public List<KeyNamePair> options(String table, String query) {
        MRole role = role();
        if (!Set.of("C_BPartner", "AD_Org", "C_Currency", "C_DocType", "AD_User", "C_BP_Group",
                "C_PaymentTerm", "C_Order").contains(table)) {
            throw new IllegalArgumentException("Filtro desconocido");
        }
        String key = table + "_ID";
        String label = "C_Currency".equals(table) ? "ISO_Code" : "C_Order".equals(table)
                ? "DocumentNo" : "Name";
        requireColumns(role, table, true, label);
        String display = "C_Currency".equals(table)
                ? CurrencyReferenceCode.sql(ctx, table) : label;
        // Partners and orders must belong to the session client, while the other tables also
        // accept shared system records with client 0.
        String clientPredicate = Set.of("C_BPartner", "C_Order").contains(table)
                ? "AD_Client_ID=?" : "AD_Client_ID IN (0,?)";
        String sql = "SELECT " + key + "," + display + " FROM adempiere." + table + " " + table
                + " WHERE IsActive='Y' AND " + clientPredicate;
        // The LIKE placeholder is added only for a non-blank query, which matches the optional
        // second parameter bound below.
        if (query != null && !query.isBlank()) {
            sql += " AND UPPER(" + display + ") LIKE ?";
        }
        // Role access restrictions are added before ORDER BY and LIMIT so they stay inside the
        // WHERE clause.
        sql = role().addAccessSQL(sql, table, false, false) + " ORDER BY 2 LIMIT 100";
        List<KeyNamePair> options = new ArrayList<>();
        try (var statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, client);
            if (query != null && !query.isBlank()) {
                statement.setString(2, "%" + query.trim().toUpperCase(Locale.ROOT) + "%");
            }
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    options.add(new KeyNamePair(result.getInt(1), result.getString(2)));
                }
            }
        } catch (Exception exception) {
            throw new AdempiereException("No se pudieron cargar los filtros", exception);
        }
        return options;
    }

    /**
     * Adds in a transaction of its own, committed before returning.
     */
    public void add(Map<String, Row> rows, Map<String, BigDecimal> amounts) {
        add(rows, amounts, null);
    }

    /**
     * Final check before a payment is generated from a saved selection. It locks every referenced
     * invoice and cash journal, then requires each active line to be unchanged since it was stored
     * and the header total to equal the sum of active line amounts. trxName should be the payment
     * transaction so the locks last until it ends.
     */
    public MPaySelection validateForPayment(String trxName) {
        MPaySelection selection = selection(trxName);
        MRole role = role();
        validate(Boolean.TRUE.equals(role.getWindowAccess(195))
                        && role.isTableAccess(MPayment.Table_ID, false),
                        "No tiene permiso para generar el pago de esta nómina.");
        List<MPaySelectionLine> lines = selection.getLines(true);
        // TreeSets give ascending ids, so concurrent callers take the row locks in the same order.
        TreeSet<Integer> invoices = new TreeSet<>();
        TreeSet<Integer> cashIds = new TreeSet<>();
        for (MPaySelectionLine l : lines) {
            if (l.isActive() && l.getC_Invoice_ID() > 0) {
                invoices.add(l.getC_Invoice_ID());
            }
        }
        for (MPaySelectionLine l : lines) {
            if (l.isActive() && l.get_ValueAsInt("C_Cash_ID") > 0) {
                cashIds.add(l.get_ValueAsInt("C_Cash_ID"));
            }
        }
        for (Integer id : invoices) {
            DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice "
                    + "WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE", id, client);
        }
        for (Integer id : cashIds) {
            DB.getSQLValueEx(trxName, "SELECT C_Cash_ID FROM adempiere.C_Cash "
                    + "WHERE C_Cash_ID=? AND AD_Client_ID=? FOR UPDATE", id, client);
        }
        // Keys are "invoice:schedule" for invoice lines and "cash:id" for cash lines; a second add
        // to the set returns false and fails the check.
        Set<String> duplicateKeys = new HashSet<>();
        BigDecimal lockedTotal = BigDecimal.ZERO;
        for (MPaySelectionLine line : lines) {
            if (!line.isActive()) {
                continue;
            }
            validate(line.getAD_Client_ID() == client
                            && role.isOrgAccess(line.getAD_Org_ID(), true)
                            && role.isRecordAccess(MPaySelectionLine.Table_ID, line.get_ID(), false)
                            && line.getC_PaySelectionCheck_ID() <= 0,
                            "La nómina contiene líneas sin permiso o cheques ya generados.");
            validate(line.getPayAmt().signum() > 0, "Todas las líneas deben tener un importe positivo.");
            lockedTotal = lockedTotal.add(line.getPayAmt());
            int cashId = line.get_ValueAsInt("C_Cash_ID");
            // Exactly one of invoice and cash must be set: both set or neither set fails.
            validate((line.getC_Invoice_ID() > 0) != (cashId > 0),
                            "Este proceso admite líneas de factura o rendición de caja, "
                                    + "con una sola fuente por línea.");
            if (line.getC_Invoice_ID() <= 0) {
                validate(duplicateKeys.add("cash:" + cashId),
                        "La misma rendición está repetida en la nómina.");
                validateCash(selection, line, role, trxName);
                continue;
            }
            int schedule = line.get_ValueAsInt("C_InvoicePaySchedule_ID");
            validate(duplicateKeys.add(line.getC_Invoice_ID() + ":" + schedule),
                    "La misma factura o cuota está repetida en la nómina.");
            // Parameter order follows the placeholders: currency and pay date for the open
            // conversion, then the pay date inside the discount function, currency and pay date
            // for its conversion, and then invoice, schedule, client and IsSOTrx. scope and
            // scheduleScope add no parameters because they embed the client id as a literal.
            String openSQL = "adempiere.invoiceOpen(i.C_Invoice_ID,i.C_InvoicePaySchedule_ID)";
            String convert = "adempiere.currencyConvert(%s,i.C_Currency_ID,?, "
                    + "?,i.C_ConversionType_ID,i.AD_Client_ID,i.AD_Org_ID)";
            String sql = "SELECT " + String.format(convert, openSQL) + "," + String.format(convert,
                    "adempiere.paymentTermDiscount(i.GrandTotal,i.C_Currency_ID,"
                            + "i.C_PaymentTerm_ID,i.DateInvoiced,?)")
                    + " FROM adempiere.C_Invoice_v i WHERE i.C_Invoice_ID=? AND"
                    + " COALESCE(i.C_InvoicePaySchedule_ID,0)=? AND i.AD_Client_ID=? "
                    + "AND i.IsSOTrx=? AND i.DocStatus IN ('CO','CL') AND i.IsPaid='N' "
                    + "AND i.IsActive='Y'" + scope("C_Invoice", "i", "C_Invoice_ID")
                    + scheduleScope("i");
            BigDecimal open = null;
            BigDecimal discount = null;
            try (var statement = DB.prepareStatement(sql, trxName)) {
                DB.setParameters(statement, new Object[] { selection.getC_Currency_ID(), selection.getPayDate(),
                        selection.getPayDate(), selection.getC_Currency_ID(), selection.getPayDate(),
                        line.getC_Invoice_ID(), schedule, client, isSales(selection) ? "Y" : "N" });
                try (var result = statement.executeQuery()) {
                    if (result.next()) {
                        open = result.getBigDecimal(1);
                        discount = result.getBigDecimal(2);
                    }
                }
            } catch (Exception exception) {
                throw new AdempiereException("No fue posible validar el saldo de la factura.", exception);
            }
            // No row means the invoice is no longer open, is out of scope or has no conversion.
            // Otherwise pay plus discount may not exceed the open amount, and the discount must be
            // non-negative and no larger than the current term discount. Example: open 100 with a
            // term discount of 2 allows pay 98 with discount 2, or pay 60 with discount 0.
            validate(open != null && discount != null && line.getPayAmt().add(line.getDiscountAmt())
                            .compareTo(open) <= 0 && line.getDiscountAmt().signum() >= 0
                            && line.getDiscountAmt().compareTo(discount) <= 0,
                            "Cambió el saldo de la factura " + line.getC_Invoice_ID()
                                    + " o falta su conversión. Actualice la nómina.");
            // A discount is allowed only when pay plus discount settles the whole open amount: pay
            // 60 with discount 2 on open 100 fails.
            validate(line.getDiscountAmt().signum() <= 0 || line.getPayAmt().add(line.getDiscountAmt())
                            .compareTo(open) == 0,
                            "El descuento de pronto pago sólo corresponde al pago completo de la cuota.");
            // The amount must already sit at the currency's standard precision: with precision 2,
            // 10.005 fails and 10.01 passes.
            int precision = MCurrency.getStdPrecision(ctx, selection.getC_Currency_ID());
            validate(line.getPayAmt().compareTo(line.getPayAmt().setScale(precision,
                            RoundingMode.HALF_UP)) == 0,
                            "El importe no respeta la precisión de la moneda de pago.");
        }
        // A selection with no active lines has a zero total and fails here.
        validate(lockedTotal.signum() > 0 && lockedTotal.compareTo(selection.getTotalAmt()) == 0,
                "El total de la nómina no coincide con sus líneas activas.");
        return selection;
    }

    /** An open cash journal whose statement difference is still pending. */
    public record CashRow(int id, String name, Timestamp date, BigDecimal amount) {}

    /**
     * Public search by name fragment; the query string must not be null because it is stripped and
     * lowercased.
     */
    public List<CashRow> findCash(String query, int page, int pageSize) {
        return findCash(selection(null), query, page, pageSize, null);
    }

    /**
     * Lists open cash journals of the selection's org and currency whose statement difference is
     * still unpaid. A non-null cashId looks up that one journal instead of matching by name.
     */
    private List<CashRow> findCash(MPaySelection selection, String query, int page,
            int pageSize, Integer cashId) {
        MRole role = role();
        // Cash journals are offered only for payables; for receivables the result is always empty.
        if (salesDirection(selection)) {
            return List.of();
        }
        validate(Boolean.TRUE.equals(role.getWindowAccess(198))
                        && role.isTableAccess(MCash.Table_ID, false)
                        && role.isTableAccess(MCashLine.Table_ID, false),
                "Su rol no permite seleccionar rendiciones de caja.");
        requireColumns(role, "C_Cash", true, "Name", "StatementDate", "StatementDifference",
                "EndingBalance", "DocStatus", "Processed", "C_CashBook_ID");
        requireColumns(role, "C_CashBook", true, "C_Currency_ID");
        // A journal qualifies when it is in progress, unprocessed, has a negative ending balance
        // and a non-zero difference. It must also not sit on an active line of another DR, IP, CO
        // or CL selection, except a DR or IP one whose name carries the saved-draft prefix, so
        // journals held by saved drafts can still be picked. As in find, page is the raw offset.
        String sql = "SELECT c.C_Cash_ID,c.Name,c.StatementDate,ABS(c.StatementDifference) FROM adempiere.C_Cash c "
                + "JOIN adempiere.C_CashBook b ON b.C_CashBook_ID=c.C_CashBook_ID WHERE c.AD_Client_ID=? AND c.AD_Org_ID=? "
                + "AND c.IsActive='Y' AND c.DocStatus='IP' AND c.Processed='N' AND c.EndingBalance<0 "
                + "AND ABS(c.StatementDifference)>0 AND b.AD_Client_ID=c.AD_Client_ID AND b.C_Currency_ID=? "
                + "AND NOT EXISTS (SELECT 1 FROM adempiere.C_PaySelectionLine l JOIN adempiere.C_PaySelection p "
                + "ON p.C_PaySelection_ID=l.C_PaySelection_ID WHERE l.C_Cash_ID=c.C_Cash_ID AND l.AD_Client_ID=c.AD_Client_ID "
                + "AND l.IsActive='Y' AND p.IsActive='Y' AND p.DocStatus IN ('DR','IP','CO','CL') AND NOT (p.DocStatus IN ('DR','IP') "
                + "AND COALESCE(p.Name,'') LIKE 'Nómina Centro de Mando %'))" + (cashId == null
                ? " AND LOWER(c.Name) LIKE ?" : " AND c.C_Cash_ID=?") + scope("C_Cash", "c", "C_Cash_ID")
                + scope("C_CashBook", "b", "C_CashBook_ID") + " ORDER BY c.StatementDate DESC,c.C_Cash_ID DESC LIMIT "
                + Math.min(101, Math.max(1, pageSize)) + " OFFSET " + Math.max(0, page);
        List<CashRow> rows = new ArrayList<>();
        try (var statement = DB.prepareStatement(sql, null)) {
            // The fourth parameter is either the LIKE pattern or the cash id, matching the branch
            // chosen in the SQL.
            DB.setParameters(statement, new Object[] { client, selection.getAD_Org_ID(), selection.getC_Currency_ID(),
                    cashId == null ? "%" + query.strip().toLowerCase(Locale.ROOT) + "%" : cashId });
            var result = statement.executeQuery();
            try (result) {
                while (result.next()) {
                    rows.add(new CashRow(result.getInt(1), result.getString(2), result.getTimestamp(3),
                            result.getBigDecimal(4)));
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible consultar las rendiciones pendientes.", exception);
        }
        return rows;
    }
    /**
     * invoices and amounts share Row.key keys, cash is keyed by journal id, and skipped counts
     * saved lines that could not be restored.
     */
    public record SavedItems(Map<String, Row> invoices, Map<String, BigDecimal> amounts,
            Map<Integer, CashRow> cash, int skipped) {}

    /**
     * Lists up to 100 saved drafts for the header's org and direction, newest first; outside
     * direct mode, or without window and table read access, the list is empty.
     */
    public List<KeyNamePair> savedPayrolls() {
        MPaySelection selection = selection(null);
        MRole role = role();
        if (!(directPayment() && role.getWindowAccess(206) != null
                && role.isTableAccess(MPaySelection.Table_ID, true))) {
            return List.of();
        }
        requireColumns(role, "C_PaySelection", true, "Name", "DocumentNo", "Description",
                "AD_Org_ID", "C_DocType_ID");
        List<KeyNamePair> rows = new ArrayList<>();
        try (var statement = DB.prepareStatement(
                savedPayrollQuery() + " ORDER BY p.Updated DESC,p.C_PaySelection_ID DESC LIMIT 100", null)) {
            DB.setParameters(statement, new Object[] { client, selection.getAD_Org_ID(),
                    salesDirection(selection) ? "Y" : "N" });
            var result = statement.executeQuery();
            try (result) {
                while (result.next()) {
                    String description = result.getString(4);
                    // The label is name, document number and, when present, description, joined by
                    // " · "; a null document number shows as empty.
                    rows.add(new KeyNamePair(result.getInt(1), result.getString(2) + " · "
                            + Objects.toString(result.getString(3), "")
                            + (description == null || description.isBlank() ? "" : " · " + description)));
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible consultar las nóminas guardadas.", exception);
        }
        return rows;
    }

    /**
     * Takes three parameters (client, org, IsSOTrx). Only unprocessed DR or IP pay selections with
     * no payment and the name prefix written by saveDraftRows are returned, so ordinary selections
     * never appear.
     */
    private String savedPayrollQuery() {
        return "SELECT p.C_PaySelection_ID,p.Name,p.DocumentNo,p.Description,p.C_Currency_ID "
                + "FROM adempiere.C_PaySelection p JOIN adempiere.C_DocType d ON d.C_DocType_ID=p.C_DocType_ID "
                + "WHERE p.AD_Client_ID=? AND p.AD_Org_ID=? AND d.IsSOTrx=? "
                + "AND d.DocBaseType='" + MDocType.DOCBASETYPE_APPaymentSelection + "' "
                + "AND p.IsActive='Y' AND p.Processed='N' AND p.DocStatus IN ('DR','IP') "
                + "AND COALESCE(p.C_Payment_ID,0)=0 AND p.Name LIKE 'Nómina Centro de Mando %'"
                + scope("C_PaySelection", "p", "C_PaySelection_ID");
    }

    public SavedItems loadSavedPayroll(int selectionId) {
        return loadSavedPayroll(selectionId, null);
    }

    /**
     * Restores a saved draft into the current direct-payment header. Each line is matched again
     * against live data: invoice lines are re-queried, cash lines go through findCash, and
     * whatever no longer qualifies is counted as skipped instead of failing the load.
     */
    private SavedItems loadSavedPayroll(int selectionId, String trxName) {
        MPaySelection selection = selection(trxName);
        MRole role = role();
        validate(directPayment() && role.getWindowAccess(206) != null
                        && role.isTableAccess(MPaySelection.Table_ID, true)
                        && role.isTableAccess(MPaySelectionLine.Table_ID, true),
                "Su rol no permite cargar nóminas guardadas.");
        requireColumns(role, "C_PaySelection", true, "C_Currency_ID", "AD_Org_ID", "C_DocType_ID");
        requireColumns(role, "C_PaySelectionLine", true, "C_Invoice_ID",
                "C_InvoicePaySchedule_ID", "C_Cash_ID", "PayAmt");
        Map<String, Row> invoices = new LinkedHashMap<>();
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        Map<Integer, CashRow> cash = new LinkedHashMap<>();
        int skipped = 0;
        try (var header = DB.prepareStatement(
                savedPayrollQuery() + " AND p.C_PaySelection_ID=?", trxName)) {
            // The header must still satisfy savedPayrollQuery for this org and direction,
            // otherwise loading fails with no partial result.
            DB.setParameters(header, new Object[] { client, selection.getAD_Org_ID(),
                    salesDirection(selection) ? "Y" : "N", selectionId });
            int saveCurrency;
            try (var result = header.executeQuery()) {
                if (!result.next()) {
                    throw new AdempiereException("La nómina guardada ya no está disponible.");
                }
                // The saved currency decides whether stored amounts can be reused, since they are
                // in that currency.
                saveCurrency = result.getInt(5);
            }
            String sql = "SELECT l.C_Invoice_ID,COALESCE(l.C_InvoicePaySchedule_ID,0),"
                    + "l.C_Cash_ID,l.PayAmt FROM adempiere.C_PaySelectionLine l "
                    + "WHERE l.C_PaySelection_ID=? AND l.IsActive='Y'"
                    + scope("C_PaySelectionLine", "l", "C_PaySelectionLine_ID")
                    + " ORDER BY l.Line,l.C_PaySelectionLine_ID";
            try (var lines = DB.prepareStatement(sql, trxName)) {
                lines.setInt(1, selectionId);
                try (var result = lines.executeQuery()) {
                    while (result.next()) {
                        int invoiceId = result.getInt(1);
                        int cashId = result.getInt(3);
                        if (invoiceId > 0) {
                            // A limit of 2 lets a duplicate row be noticed: only exactly one row
                            // with a positive proposed amount is accepted.
                            List<Row> current = query(selection, new Filter(), invoiceId,
                                    result.getInt(2), 0, 2);
                            if (current.size() == 1 && current.get(0).proposed().signum() > 0) {
                                Row row = current.get(0);
                                BigDecimal saved = result.getBigDecimal(4);
                                invoices.put(row.key(), row);
                                // A saved amount is reused, capped at today's proposed amount,
                                // only when the currency is unchanged and the amount is positive.
                                // Example: saved 120 against proposed 100 gives 100, and a saved 0
                                // or a currency change gives the full proposed amount.
                                amounts.put(row.key(), saveCurrency == selection.getC_Currency_ID()
                                        && saved != null && saved.signum() > 0
                                        ? saved.min(row.proposed()) : row.proposed());
                            } else {
                                skipped++;
                            }
                        } else if (cashId > 0) {
                            // findCash does not exclude this draft's own lines because saved
                            // drafts carry the name prefix that its NOT EXISTS clause exempts.
                            List<CashRow> current = findCash(selection, "", 0, 1, cashId);
                            if (!current.isEmpty()) {
                                cash.put(cashId, current.get(0));
                            } else {
                                skipped++;
                            }
                        } else {
                            skipped++;
                        }
                    }
                }
            }
        } catch (SQLException exception) {
            throw new AdempiereException("No fue posible cargar la nómina guardada.", exception);
        }
        return new SavedItems(invoices, amounts, cash, skipped);
    }

    /**
     * Saves the draft header and its lines in a new transaction and returns the new selection id.
     * Any failure rolls everything back, so no header is left without its lines. Only draft mode
     * with a process is allowed, and at least one invoice or cash journal must be given.
     */
    public int saveDraft(int partnerId, String description, Map<String, Row> invoices,
            Map<String, BigDecimal> amounts, Map<Integer, CashRow> cash) {
        validate(draft != null && !directPayment() && (!invoices.isEmpty() || !cash.isEmpty()),
                "Seleccione facturas o rendiciones antes de guardar la nómina.");
        String trxName = Trx.createTrxName("ControlCenterPayroll");
        Trx trx = Trx.get(trxName, true);
        try {
            int id = saveDraftRows(partnerId, description, invoices, amounts, cash, trxName);
            trx.commit(true);
            return id;
        } catch (Exception exception) {
            trx.rollback();
            // Runtime exceptions, including validation failures, keep their own message; checked
            // ones are wrapped.
            if (exception instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new AdempiereException("No fue posible guardar la nómina.", exception);
        } finally {
            trx.close();
        }
    }

    /**
     * Runs inside saveDraft's transaction: it saves the header, adds invoice lines through a
     * second instance bound to the saved id, then appends cash lines after them.
     */
    private int saveDraftRows(int partnerId, String description, Map<String, Row> invoices,
            Map<String, BigDecimal> amounts, Map<Integer, CashRow> cash, String trxName) {
        MPaySelection selection = selection(trxName);
        MRole role = role();
        // The header partner must be active, in the session client, visible to the role and
        // present in the scoped lookup; the lookup returning another id fails the check.
        validate(partnerId > 0 && role.isRecordAccess(MBPartner.Table_ID, partnerId, true)
                        && partnerId == DB.getSQLValueEx(trxName, "SELECT bp.C_BPartner_ID "
                        + "FROM adempiere.C_BPartner bp WHERE bp.C_BPartner_ID=? AND "
                        + "bp.AD_Client_ID=? AND bp.IsActive='Y'"
                        + scope("C_BPartner", "bp", "C_BPartner_ID"), partnerId, client),
                "Seleccione un socio de cabecera autorizado.");
        requireColumns(role, "C_PaySelection", false, "AD_Org_ID", "C_BankAccount_ID", "C_Currency_ID",
                "C_DocType_ID", "C_BPartner_ID", "DateDoc", "PayDate", "Description", "Name");
        // The name prefix is what savedPayrollQuery and the cash exclusion rules look for, so it
        // must not change independently of them.
        selection.setName("Nómina Centro de Mando " + draft.date().toLocalDateTime().toLocalDate());
        selection.set_CustomColumn("C_BPartner_ID", partnerId);
        selection.setDescription(description);
        selection.saveEx();
        // A new instance bound to the stored id makes add treat the draft as an existing
        // selection, with process access checked under the same processId.
        PaySelectionInvoiceService target = new PaySelectionInvoiceService(ctx,
                selection.get_ID(), processId);
        if (!invoices.isEmpty()) {
            target.add(invoices, amounts, trxName);
        }
        int line = DB.getSQLValueEx(trxName,
                "SELECT COALESCE(MAX(Line),0) FROM adempiere.C_PaySelectionLine "
                        + "WHERE C_PaySelection_ID=?", selection.get_ID());
        if (!cash.isEmpty()) {
            requireColumns(role, "C_PaySelectionLine", false, "C_Cash_ID", "C_BPartner_ID",
                    "PayAmt", "OpenAmt");
        }
        // Journals are processed in ascending id order so locking in requireCash follows a fixed
        // order.
        for (Integer cashId : new TreeSet<>(cash.keySet())) {
            CashRow row = cash.get(cashId);
            // 3.9.4's setPaymentRule tests the line's own rule, still empty on a new line, so the rule is set as a value.
            MPaySelectionLine detail = new MPaySelectionLine(selection, line += 10, null);
            detail.set_ValueOfColumn("PaymentRule", "T");
            detail.set_CustomColumn("C_Cash_ID", cashId);
            detail.setC_BPartner_ID(partnerId);
            detail.setPayAmt(row.amount());
            detail.setOpenAmt(row.amount());
            detail.setDiscountAmt(BigDecimal.ZERO);
            validateCash(selection, detail, role, trxName);
            // Rejects a journal already on an active line of another live selection, ignoring
            // saved drafts, just before the line is written.
            validate(1 != DB.getSQLValueEx(trxName, "SELECT 1 FROM adempiere.C_PaySelectionLine l "
                            + "JOIN adempiere.C_PaySelection p ON p.C_PaySelection_ID=l.C_PaySelection_ID "
                            + "WHERE l.C_Cash_ID=? AND l.AD_Client_ID=? AND l.IsActive='Y' "
                            + "AND p.IsActive='Y' AND p.DocStatus IN ('DR','IP','CO','CL') AND NOT "
                            + "(p.DocStatus IN ('DR','IP') AND COALESCE(p.Name,'') LIKE 'Nómina Centro de Mando %') "
                            + "LIMIT 1", cashId, client),
                    "Una rendición ya pertenece a una nómina activa. Actualice la selección.");
            detail.saveEx();
        }
        return selection.get_ID();
    }

    private void validateCash(MPaySelection selection, MPaySelectionLine line, MRole role,
            String trxName) {
        requireCash(selection, line.get_ValueAsInt("C_Cash_ID"), line.getPayAmt(), role, trxName);
    }

    /**
     * Locks the journal row first, so the balance read next cannot change before the caller's
     * transaction ends. The org must equal the header org only in draft modes. Returns the loaded
     * journal for callers that go on to settle it.
     */
    private MCash requireCash(MPaySelection selection, int cashId, BigDecimal requestedAmount,
            MRole role, String trxName) {
        DB.getSQLValueEx(trxName, "SELECT C_Cash_ID FROM adempiere.C_Cash "
                + "WHERE C_Cash_ID=? AND AD_Client_ID=? FOR UPDATE", cashId, client);
        MCash cash = new MCash(ctx, cashId, trxName);
        validate(!salesDirection(selection) && cash.get_ID() > 0 && cash.getAD_Client_ID() == client && cash.isActive()
                        && (draft == null || cash.getAD_Org_ID() == selection.getAD_Org_ID())
                        && MCash.DOCSTATUS_InProgress.equals(cash.getDocStatus())
                        && !cash.isProcessed() && cash.getEndingBalance().signum() < 0
                        && role.isOrgAccess(cash.getAD_Org_ID(), true)
                        && Boolean.TRUE.equals(role.getWindowAccess(198))
                        && role.isTableAccess(MCash.Table_ID, false)
                        && role.isRecordAccess(MCash.Table_ID, cashId, false)
                        && role.isTableAccess(MCashLine.Table_ID, false),
                "La rendición de caja no está abierta o no pertenece al alcance autorizado.");
        // The requested amount must equal the absolute statement difference exactly: a difference
        // of -250 needs 250, and 249.99 fails.
        validate(cash.getC_CashBook().getC_Currency_ID() == selection.getC_Currency_ID()
                        && requestedAmount != null && requestedAmount.signum() > 0
                        && requestedAmount.compareTo(cash.getStatementDifference().abs()) == 0,
                "Cambió el saldo o la moneda de la rendición. Actualice la nómina.");
        requireColumns(role, "C_Cash", false, "DocStatus", "Processed");
        requireColumns(role, "C_CashLine", false, "CashType", "Amount",
                "C_Payment_ID", "C_BankAccount_ID", "C_Currency_ID");
        return cash;
    }

    /**
     * Rechecks a cash journal picked for a direct payment inside the payment transaction and
     * returns it locked. Any live selection holding the journal, other than a saved draft, blocks
     * it.
     */
    public MCash validateCapturedCash(CashRow row, String trxName) {
        if (!directPayment() || trxName == null) {
            throw new IllegalArgumentException("Se requiere una transacción de pago.");
        }
        MPaySelection selection = selection(trxName);
        MCash cash = requireCash(selection, row.id(), row.amount(), role(), trxName);
        validate(1 != DB.getSQLValueEx(trxName, "SELECT 1 FROM adempiere.C_PaySelectionLine l "
                        + "JOIN adempiere.C_PaySelection p ON p.C_PaySelection_ID=l.C_PaySelection_ID "
                        + "WHERE l.C_Cash_ID=? AND l.AD_Client_ID=? AND l.IsActive='Y' AND "
                        + "p.IsActive='Y' AND p.DocStatus IN ('DR','IP','CO','CL') AND NOT "
                        + "(p.DocStatus IN ('DR','IP') AND COALESCE(p.Name,'') LIKE 'Nómina Centro de Mando %') "
                        + "LIMIT 1", row.id(), client),
                "La rendición ya pertenece a una selección de pago activa.");
        return cash;
    }

    /**
     * Re-reads a captured invoice outside any transaction; returns null when it has disappeared,
     * is held elsewhere or has nothing left to pay.
     */
    public Row refreshCapturedInvoice(Row capture) {
        if (!directPayment()) {
            throw new IllegalArgumentException("Se requiere una captura de pago directo.");
        }
        List<Row> current = query(selection(null), new Filter(), capture.invoice, capture.schedule, 0, 2);
        return current.size() == 1 && current.get(0).proposed().signum() > 0 ? current.get(0) : null;
    }

    /**
     * Inside the payment transaction, compares the captured row with a fresh one (partner,
     * currency, source and converted open amount, discount) and checks the requested amount. It
     * returns the discount that applies: with open 100 and discount 2, a request of 98 returns 2
     * and a request of 50 returns 0.
     */
    public BigDecimal validateCapturedInvoice(Row captured, BigDecimal requestedAmount,
            String trxName) {
        if (!directPayment() || trxName == null) {
            throw new IllegalArgumentException("Se requiere una transacción de pago.");
        }
        MPaySelection selection = selection(trxName);
        DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice "
                + "WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE", captured.invoice, client);
        List<Row> current = query(selection, new Filter(), captured.invoice,
                captured.schedule, 0, 2);
        int precision = MCurrency.getStdPrecision(ctx, selection.getC_Currency_ID());
        validate(current.size() == 1 && captured.open != null && current.get(0).open != null
                        && current.get(0).partnerId == captured.partnerId
                        && current.get(0).currencyId == captured.currencyId
                        && current.get(0).open.compareTo(captured.open) == 0
                        && current.get(0).source.compareTo(captured.source) == 0
                        && current.get(0).discount.compareTo(captured.discount) == 0
                        && requestedAmount != null && requestedAmount.signum() > 0
                        && requestedAmount.compareTo(current.get(0).proposed()) <= 0
                        && requestedAmount.compareTo(requestedAmount.setScale(precision,
                        RoundingMode.HALF_UP)) == 0,
                "Cambió el saldo, descuento o conversión de una factura. Actualice la selección.");
        return current.get(0).discountFor(requestedAmount);
    }

    /**
     * Writes one selection line per chosen row. Without a caller transaction it opens and commits
     * its own; with one, its work is undone to a savepoint on failure, so the caller's earlier
     * writes survive. amounts must hold an entry for every row key.
     */
    void add(Map<String, Row> rows, Map<String, BigDecimal> amounts, String callerTrx) {
        validate(!rows.isEmpty(), "Seleccione al menos una factura.");
        boolean ownTransaction = callerTrx == null;
        String trxName = ownTransaction ? Trx.createTrxName("PaySelectionInvoices") : callerTrx;
        Trx trx = Trx.get(trxName, true);
        Savepoint savepoint = null;
        try {
            savepoint = trx.setSavepoint(null);
            // Locking the header first serialises concurrent adds to the same selection before
            // line numbers are computed.
            DB.getSQLValueEx(trxName, "SELECT C_PaySelection_ID FROM adempiere.C_PaySelection "
                    + "WHERE C_PaySelection_ID=? AND AD_Client_ID=? FOR UPDATE", selectionId, client);
            MPaySelection selection = selection(trxName);
            TreeSet<Integer> ids = new TreeSet<>();
            for (Row row : rows.values()) {
                ids.add(row.invoice);
            }
            for (Integer id : ids) {
                DB.getSQLValueEx(trxName, "SELECT C_Invoice_ID FROM adempiere.C_Invoice "
                        + "WHERE C_Invoice_ID=? AND AD_Client_ID=? FOR UPDATE", id, client);
            }
            // Lines are written in invoice, then schedule, order, so numbering does not depend on
            // the map's iteration order.
            List<Row> ordered = new ArrayList<>(rows.values());
            ordered.sort(Comparator.comparingInt((Row row) -> row.invoice)
                    .thenComparingInt(row -> row.schedule));
            int line = DB.getSQLValueEx(trxName,
                    "SELECT COALESCE(MAX(Line),0) FROM adempiere.C_PaySelectionLine "
                            + "WHERE C_PaySelection_ID=?", selectionId);
            int scale = MCurrency.getStdPrecision(ctx, selection.getC_Currency_ID());
            for (Row selected : ordered) {
                // Each row is re-read in this transaction with a limit of 2 so a missing or
                // duplicated match is caught. The row also drops out if it was added meanwhile,
                // because the query excludes invoices already on this selection.
                List<Row> current = query(selection, new Filter(), selected.invoice, selected.schedule,
                        0, 2);
                validate(current.size() == 1, "La factura " + selected.document
                        + " ya no está disponible. Actualice la selección.");
                Row fresh = current.get(0);
                // The user's snapshot must match the fresh amounts exactly, otherwise the user
                // would pay a figure based on a stale balance or rate.
                validate(fresh.open != null && selected.open != null
                                && fresh.open.compareTo(selected.open) == 0
                                && fresh.discount.compareTo(selected.discount) == 0
                                && fresh.source.compareTo(selected.source) == 0,
                        "Cambió el saldo o la conversión de " + selected.document
                                + ". Actualice antes de aceptar.");
                BigDecimal payment = amounts.get(selected.key());
                // The payment must be positive, no more than open minus discount and already
                // rounded: with proposed 98 and precision 2, 98.004 and 98.01 both fail.
                validate(payment != null && payment.signum() > 0
                                && payment.compareTo(fresh.proposed()) <= 0
                                && payment.compareTo(payment.setScale(scale,
                                RoundingMode.HALF_UP)) == 0,
                        "Revise el importe a pagar de " + selected.document + ".");
                // 3.9.4's setPaymentRule tests the line's own rule, still empty on a new line, so the rule is set as a value.
                MPaySelectionLine detail = new MPaySelectionLine(selection, line += 10, null);
                detail.set_ValueOfColumn("PaymentRule", fresh.paymentRule);
                detail.setInvoice(fresh.invoice, fresh.schedule, fresh.source, fresh.open,
                        payment, fresh.discountFor(payment));
                // Schedule 0 stands for no schedule in this code's keys, so it is stored as null,
                // not as id 0.
                detail.set_ValueOfColumn("C_InvoicePaySchedule_ID", fresh.schedule == 0 ? null
                        : fresh.schedule);
                detail.saveEx();
            }
            // Runs the header checks again after writing so a status or access change seen in this
            // transaction also aborts the add.
            selection(trxName);
            trx.getConnection().releaseSavepoint(savepoint);
            if (ownTransaction) {
                trx.commit(true);
            }
        } catch (Exception exception) {
            if (ownTransaction) {
                trx.rollback();
            } else {
                try {
                    if (savepoint != null) {
                        trx.rollback(savepoint);
                    }
                } catch (Exception rollbackFailure) {
                    exception.addSuppressed(rollbackFailure);
                }
            }
            if (exception instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new AdempiereException("No fue posible agregar las facturas a la nómina.", exception);
        } finally {
            if (ownTransaction) {
                trx.close();
            }
        }
    }

    /**
     * Builds and runs the single invoice query used for browsing and for re-reading captured rows.
     * Amounts come back as the invoice-currency open amount (source), plus open and discount
     * converted to the selection currency at the pay date. Rows already on this selection, rows
     * blocked by an unpaid check on a completed selection, credit memos and invoices with nothing
     * open are excluded.
     */
    private List<Row> query(MPaySelection selection, Filter filter, Integer captureInvoice,
            Integer captureSchedule, int offset, int limit) {
        List<Object> parameters = new ArrayList<>();
        String convert = "adempiere.currencyConvert(%s,i.C_Currency_ID,?, "
                + "?,i.C_ConversionType_ID,i.AD_Client_ID,i.AD_Org_ID)";
        String open = "adempiere.invoiceOpen(i.C_Invoice_ID,i.C_InvoicePaySchedule_ID)";
        String discount = "adempiere.paymentTermDiscount(i.GrandTotal,i.C_Currency_ID,"
                + "i.C_PaymentTerm_ID,i.DateInvoiced,?)";
        String discountFilter = "adempiere.paymentTermDiscount(" + open + ",?,"
                + "i.C_PaymentTerm_ID,i.DateInvoiced,?)";
        StringBuilder sql = new StringBuilder("SELECT i.C_Invoice_ID,"
                + "COALESCE(i.C_InvoicePaySchedule_ID,0) AS C_InvoicePaySchedule_ID,"
                + "i.C_BPartner_ID,b.Name AS partner_name,i.DocumentNo,d.Name AS document_type,"
                + "i.DateInvoiced,i.DueDate,i.C_Currency_ID,c.ISO_Code,"
                + "i.GrandTotal AS original_amount," + open + " AS source_amount,"
                + String.format(convert, open) + " AS open_amount,"
                + String.format(convert, discount) + " AS discount_amount,i.PaymentRule "
                + "FROM adempiere.C_Invoice_v i "
                + "JOIN adempiere.C_BPartner b ON b.C_BPartner_ID=i.C_BPartner_ID "
                + "JOIN adempiere.C_DocType d ON d.C_DocType_ID=i.C_DocType_ID "
                + "JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID "
                + "WHERE i.AD_Client_ID=? AND i.IsActive='Y' "
                + "AND i.DocStatus IN ('CO','CL') AND i.IsPaid='N' "
                + "AND i.IsSOTrx=? AND d.DocBaseType <> '"
                + MDocType.DOCBASETYPE_ARCreditMemo + "' AND " + open + ">0");
        // These bind the placeholders already in the SELECT list and WHERE clause, in textual
        // order: currency and pay date for the open conversion, the pay date inside the discount
        // function, currency and pay date for its conversion, then client and IsSOTrx.
        Collections.addAll(parameters, selection.getC_Currency_ID(),
                selection.getPayDate(), selection.getPayDate(), selection.getC_Currency_ID(),
                selection.getPayDate(), client, salesDirection(selection) ? "Y" : "N");
        // Direct payments only see invoices of the header's own org.
        if (directPayment()) {
            condition(sql, parameters, "i.AD_Org_ID=?", selection.getAD_Org_ID());
        }
        // For drafts and direct payments selectionId is 0, and this clause excludes only invoices
        // already on a selection with that id.
        sql.append(" AND NOT EXISTS (SELECT 1 FROM adempiere.C_PaySelectionLine existing "
                + "WHERE existing.C_PaySelection_ID=? AND existing.IsActive='Y' "
                + "AND existing.C_Invoice_ID=i.C_Invoice_ID AND "
                + "COALESCE(existing.C_InvoicePaySchedule_ID,0)="
                + "COALESCE(i.C_InvoicePaySchedule_ID,0))");
        parameters.add(selectionId);
        sql.append(" AND NOT EXISTS (SELECT 1 FROM blocked held WHERE held.C_Invoice_ID="
                + "i.C_Invoice_ID AND held.schedule_id=COALESCE(i.C_InvoicePaySchedule_ID,0))");
        // A captured invoice is located by id and schedule alone, ignoring every filter field
        // except sort.
        if (captureInvoice != null) {
            condition(sql, parameters, "i.C_Invoice_ID=?", captureInvoice);
            condition(sql, parameters, "COALESCE(i.C_InvoicePaySchedule_ID,0)=?", captureSchedule);
        } else {
            if (filter.partner > 0) {
                condition(sql, parameters, "i.C_BPartner_ID=?", filter.partner);
            }
            if (filter.organization > 0) {
                condition(sql, parameters, "i.AD_Org_ID=?", filter.organization);
            }
            if (filter.currency > 0) {
                condition(sql, parameters, "i.C_Currency_ID=?", filter.currency);
            }
            if (filter.docType > 0) {
                condition(sql, parameters, "i.C_DocType_ID=?", filter.docType);
            }
            if (filter.salesRep > 0) {
                condition(sql, parameters, "i.SalesRep_ID=?", filter.salesRep);
            }
            if (filter.partnerGroup > 0) {
                condition(sql, parameters, "b.C_BP_Group_ID=?", filter.partnerGroup);
            }
            if (filter.paymentTerm > 0) {
                condition(sql, parameters, "i.C_PaymentTerm_ID=?", filter.paymentTerm);
            }
            if (filter.invoice > 0) {
                condition(sql, parameters, "i.C_Invoice_ID=?", filter.invoice);
            }
            if (filter.order > 0) {
                condition(sql, parameters, "i.C_Order_ID=?", filter.order);
            }
            if (filter.folio != null && !filter.folio.isBlank()) {
                condition(sql, parameters, "UPPER(i.DocumentNo) LIKE ?", "%"
                        + filter.folio.trim().toUpperCase(Locale.ROOT) + "%");
            }
            if (filter.paymentRule != null && !filter.paymentRule.isBlank()) {
                condition(sql, parameters, "i.PaymentRule=?", filter.paymentRule);
            }
            if (filter.invoiceFrom != null) {
                condition(sql, parameters, "i.DateInvoiced>=?", filter.invoiceFrom);
            }
            if (filter.invoiceTo != null) {
                // Adding one day and using < makes the end date inclusive: an invoiceTo at
                // midnight still includes invoices from any time that day.
                condition(sql, parameters, "i.DateInvoiced<CAST(? AS timestamp)+interval '1 day'",
                        filter.invoiceTo);
            }
            if (filter.dueFrom != null) {
                condition(sql, parameters, "i.DueDate>=?", filter.dueFrom);
            }
            if (filter.dueTo != null) {
                condition(sql, parameters, "i.DueDate<CAST(? AS timestamp)+interval '1 day'",
                        filter.dueTo);
            }
            // Both bounds compare daysBetween from now to the due date with the given values.
            if (filter.daysFrom != null) {
                condition(sql, parameters, "adempiere.daysBetween(CURRENT_TIMESTAMP,i.DueDate)>=?",
                        filter.daysFrom);
            }
            if (filter.daysTo != null) {
                condition(sql, parameters, "adempiere.daysBetween(CURRENT_TIMESTAMP,i.DueDate)<=?",
                        filter.daysTo);
            }
            if (filter.onlyDue) {
                condition(sql, parameters, "i.DueDate<=?", selection.getPayDate());
            }
            if (filter.onlyDiscount) {
                // The discount here is computed on the open amount with the selection currency and
                // pay date, binding two more parameters in that order.
                sql.append(" AND " + discountFilter + ">0");
                parameters.add(selection.getC_Currency_ID());
                parameters.add(selection.getPayDate());
            }
            if (filter.inDispute) {
                sql.append(" AND i.IsInDispute='Y'");
            }
            // "P" keeps invoices fully matched to orders but not to receipts, "R" the reverse, and
            // "B" requires both.
            if ("P".equals(filter.match) || "B".equals(filter.match)) {
                sql.append(" AND ").append(match("M_MatchPO"));
            }
            if ("R".equals(filter.match) || "B".equals(filter.match)) {
                sql.append(" AND ").append(match("M_MatchInv"));
            }
            if ("P".equals(filter.match)) {
                sql.append(" AND NOT ").append(match("M_MatchInv"));
            }
            if ("R".equals(filter.match)) {
                sql.append(" AND NOT ").append(match("M_MatchPO"));
            }
        }
        sql.append(scope("C_Invoice", "i", "C_Invoice_ID"));
        sql.append(scope("C_BPartner", "b", "C_BPartner_ID"));
        sql.append(scheduleScope("i"));
        String base = sql.toString();
        // Sort keys are mapped to fixed column expressions, so no filter text reaches the ORDER
        // BY. "pay" orders by open minus discount.
        String orderBy = switch (filter.sort) {
            case "document" -> "q.DocumentNo";
            case "date" -> "q.DateInvoiced";
            case "due" -> "q.DueDate";
            case "original" -> "q.original_amount";
            case "open" -> "q.open_amount";
            case "pay" -> "(q.open_amount-q.discount_amount)";
            default -> "q.partner_name";
        };
        // Typed amounts override the computed pay amount in the sort. Example: an entry "1000:0"
        // with 50 sorts invoice 1000 without schedule by 50. These parameters come after all WHERE
        // parameters because the ORDER BY follows the WHERE clause.
        if ("pay".equals(filter.sort) && !filter.payAmounts.isEmpty()) {
            StringBuilder editable = new StringBuilder("CASE ");
            for (Map.Entry<String, BigDecimal> amount : filter.payAmounts.entrySet()) {
                String[] key = amount.getKey().split(":");
                editable.append("WHEN q.C_Invoice_ID=? AND q.C_InvoicePaySchedule_ID=? THEN ? ");
                Collections.addAll(parameters, Integer.valueOf(key[0]),
                        Integer.valueOf(key[1]), amount.getValue());
            }
            orderBy = editable.append("ELSE q.open_amount-q.discount_amount END").toString();
        }
        // Ties are broken by invoice and schedule so paging stays stable, and rows with null sort
        // values go last in either direction.
        base = "SELECT q.* FROM (" + base + ") q ORDER BY " + orderBy
                + (filter.descending ? " DESC" : " ASC") + " NULLS LAST,q.C_Invoice_ID,"
                + "q.C_InvoicePaySchedule_ID LIMIT " + limit
                + " OFFSET " + offset;
        // The blocked CTE collects invoice and schedule pairs on lines of completed or closed
        // selections whose check has no payment or a payment not yet completed or closed, so an
        // invoice cannot be selected twice while an earlier check is outstanding.
        String blocked = "WITH blocked AS MATERIALIZED (SELECT DISTINCT "
                + "held.C_Invoice_ID,COALESCE(held.C_InvoicePaySchedule_ID,0) AS "
                + "schedule_id FROM adempiere.C_PaySelectionLine held "
                + "JOIN adempiere.C_PaySelection batch ON batch.C_PaySelection_ID="
                + "held.C_PaySelection_ID JOIN adempiere.C_PaySelectionCheck chk ON "
                + "chk.C_PaySelectionCheck_ID=held.C_PaySelectionCheck_ID "
                + "LEFT JOIN adempiere.C_Payment p ON p.C_Payment_ID=chk.C_Payment_ID "
                + "WHERE held.AD_Client_ID=? AND batch.DocStatus IN ('CO','CL') AND "
                + "COALESCE(p.DocStatus,'DR') NOT IN ('CO','CL')) ";
        base = blocked + base;
        // The CTE's client placeholder comes first in the final text, so its value goes at the
        // head of the list.
        parameters.add(0, client);
        List<Row> rows = new ArrayList<>();
        try (var statement = DB.prepareStatement(base, selection.get_TrxName())) {
            DB.setParameters(statement, parameters);
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    Row row = new Row();
                    row.invoice = result.getInt(1);
                    row.schedule = result.getInt(2);
                    row.partnerId = result.getInt(3);
                    row.partner = result.getString(4);
                    row.document = result.getString(5);
                    row.type = result.getString(6);
                    row.date = result.getTimestamp(7);
                    row.due = result.getTimestamp(8);
                    row.currencyId = result.getInt(9);
                    row.currency = result.getString(10);
                    row.original = result.getBigDecimal(11);
                    row.source = result.getBigDecimal(12);
                    row.open = result.getBigDecimal(13);
                    row.discount = result.getBigDecimal(14);
                    // A null discount, for example from a missing conversion, becomes zero so
                    // proposed() and the comparisons never meet a null discount.
                    if (row.discount == null) {
                        row.discount = BigDecimal.ZERO;
                    }
                    row.paymentRule = result.getString(15);
                    rows.add(row);
                }
            }
        } catch (Exception exception) {
            throw new AdempiereException("No se pudieron consultar las facturas pendientes.", exception);
        }
        return rows;
    }

    /**
     * An invoice counts as matched when summed invoiced quantity equals summed matched quantity
     * over its lines joined to the given match table; lines with no match row are left out by the
     * join.
     */
    private static String match(String table) {
        return "EXISTS (SELECT 1 FROM adempiere.C_InvoiceLine il JOIN (SELECT C_InvoiceLine_ID,SUM(Qty) AS Qty "
                + "FROM adempiere." + table + " GROUP BY C_InvoiceLine_ID) m "
                + "ON m.C_InvoiceLine_ID=il.C_InvoiceLine_ID WHERE il.C_Invoice_ID=i.C_Invoice_ID "
                + "GROUP BY il.C_Invoice_ID HAVING SUM(il.QtyInvoiced)=SUM(m.Qty))";
    }

    private static void condition(StringBuilder sql, List<Object> parameters, String predicate,
            Object value) {
        sql.append(" AND ").append(predicate);
        parameters.add(value);
    }

    /**
     * Returns an IN subquery listing the ids of the table that the role may read in this client,
     * with the client id embedded as a literal so no parameter is needed.
     */
    private String scope(String table, String alias, String column) {
        String sql = "SELECT " + table + "." + column + " FROM adempiere." + table + " " + table
                + " WHERE " + table + ".AD_Client_ID=" + client;
        return " AND " + alias + "." + column + " IN (" + role().addAccessSQL(sql, table, true, false) + ")";
    }

    /**
     * Invoices without a schedule always pass; a scheduled invoice passes only if the role may
     * read that schedule.
     */
    private String scheduleScope(String alias) {
        String sql = role().addAccessSQL("SELECT C_InvoicePaySchedule.C_InvoicePaySchedule_ID "
                + "FROM adempiere.C_InvoicePaySchedule C_InvoicePaySchedule "
                + "WHERE C_InvoicePaySchedule.AD_Client_ID=" + client,
                "C_InvoicePaySchedule", true, false);
        return " AND (" + alias + ".C_InvoicePaySchedule_ID IS NULL OR " + alias
                + ".C_InvoicePaySchedule_ID IN (" + sql + "))";
    }

    /**
     * Called before every access decision. It rejects the call when client, user or role differ
     * from construction time, then requires payment window and table access in direct mode, or
     * access to processId otherwise.
     */
    private MRole role() {
        validate(client == Env.getAD_Client_ID(ctx) && user == Env.getAD_User_ID(ctx)
                        && roleId == Env.getAD_Role_ID(ctx),
                "La sesión cambió. Cierre y vuelva a abrir el selector.");
        MRole role = MRole.getDefault(ctx, false);
        validate(role != null && role.isActive() && (directPayment()
                        ? Boolean.TRUE.equals(role.getWindowAccess(195))
                        && role.isTableAccess(MPayment.Table_ID, false)
                        : processId > 0 && Boolean.TRUE.equals(role.checkProcessAccess(processId))),
                "No tiene permiso para seleccionar facturas.");
        return role;
    }

    /**
     * Fails on the first column the role cannot read (readOnly true) or write (readOnly false),
     * naming that column.
     */
    private void requireColumns(MRole role, String table, boolean readOnly, String... columns) {
        MTable metadata = MTable.get(ctx, table);
        for (String column : columns) {
            validate(role.isColumnAccess(metadata.getAD_Table_ID(),
                            metadata.getColumn(column).getAD_Column_ID(), readOnly),
                    "No tiene permiso sobre el campo " + column + ".");
        }
    }

    /** Throws with the given message unless the condition holds. */
    private static void validate(boolean condition, String message) {
        if (!condition) {
            throw new AdempiereException(message);
        }
    }

    /**
     * One invoice or schedule candidate. open and discount are in the selection currency, source
     * is the open amount in the invoice currency, and schedule 0 means no payment schedule.
     */
    public static final class Row {
        public int invoice, schedule, partnerId, currencyId;
        public String partner, document, type, currency, paymentRule;
        public Timestamp date, due;
        public BigDecimal original, source, open, discount;

        /**
         * Identifies the row in amount and selection maps, such as "1000:0" for invoice 1000 with
         * no schedule.
         */
        public String key() {
            return invoice + ":" + schedule;
        }

        /**
         * The full amount payable with the term discount taken: open 100 with discount 2 gives 98,
         * and a null open gives zero.
         */
        public BigDecimal proposed() {
            return open == null ? BigDecimal.ZERO : open.subtract(discount);
        }

        /**
         * The discount applies only to a payment of exactly the proposed amount; any partial or
         * null payment gets zero.
         */
        public BigDecimal discountFor(BigDecimal payment) {
            return payment != null && payment.compareTo(proposed()) == 0 ? discount : BigDecimal.ZERO;
        }
    }
}
