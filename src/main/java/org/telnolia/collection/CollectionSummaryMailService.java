/*
 * Builds the subject and HTML body of a collection email for one business partner. It loads the
 * partner, its collection contacts and its open sales invoices with their installments, renders
 * per-currency tables and totals, and puts them into a template's tokens. Every loader narrows
 * rows with role scope fragments and column-access checks, and any missing access throws the
 * SecurityException from denied(). preparePartner reads everything once, renders, then reads
 * partner, contacts and invoices again and throws if anything differs, so a Summary never mixes
 * two states of the data. demoPreview runs the same rendering and token steps over fixed in-memory
 * invoices.
 */
package org.telnolia.collection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.telnolia.ai.AssistantSecurity;
import org.telnolia.apps.form.dashboard.ABIRichText;
import org.compiere.model.MInvoice;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.model.MUser;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Builds recipient-safe collection summaries for outbound email. */
public final class CollectionSummaryMailService {
    /**
     * Day-month-year with dashes, used for the issue and due date cells of the invoice tables.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy", new Locale("es", "CL"));
    /**
     * Counts distinct invoices, not SQL rows, so an invoice with several installments counts once;
     * loadInvoices throws on the first new invoice past this limit, and its message repeats the
     * number, so both must change together.
     */
    private static final int MAX_INVOICES = 1_000;
    /**
     * Pay-schedule columns the query reads; loadInvoices requires all of them to be readable by
     * the role and, when a stamp is given, by AssistantSecurity.requireFields before it runs any
     * SQL.
     */
    private static final String[] SCHEDULE_FIELDS = {"C_InvoicePaySchedule_ID", "AD_Client_ID", "AD_Org_ID",
            "C_Invoice_ID", "DueDate", "DueAmt", "IsActive", "IsValid"};

    /**
     * Only the static entry points are used; no instance is ever created.
     */
    private CollectionSummaryMailService() {}

    /**
     * Immutable pair of the rendered subject and HTML that demoPreview returns.
     */
    public static final class DemoPreview {
        public final String subject;
        public final String html;

        private DemoPreview(String subject, String html) {
            this.subject = subject;
            this.html = html;
        }
    }

    /** Builds fictional documents without touching stored tenant data or creating a draft. */
    public static DemoPreview demoPreview(String subject, String body) {
        // Only name and partner are set, because scalarTokens reads only those two fields; id and
        // email keep their defaults.
        Contact contact = new Contact();
        contact.name = "María González";
        contact.partner = "Cliente de ejemplo";

        // The four invoices cover the main rendering cases: one partly paid invoice (50000 open of
        // 119000) due before the reference day, one due later, one in a second currency with
        // precision 2 that forms its own currency group, and one with no representative that
        // representatives skips; one representative name contains an ampersand, which exercises
        // escaping.
        Invoice overdue = new Invoice(1, 100, 1, 1, "F-1001", LocalDate.of(2026, 1, 2),
                new BigDecimal("119000"), "CLP", 0, new BigDecimal("50000"), 101, "Carolina & Muñoz");
        overdue.installments.add(new Installment(11, LocalDate.of(2026, 1, 10), new BigDecimal("50000")));
        Invoice future = new Invoice(2, 100, 1, 1, "F-1002", LocalDate.of(2026, 1, 12),
                new BigDecimal("238000"), "CLP", 0, new BigDecimal("238000"), 102, "Diego Pérez");
        future.installments.add(new Installment(12, LocalDate.of(2026, 1, 31), new BigDecimal("238000")));
        Invoice usd = new Invoice(3, 100, 1, 2, "F-USD-01", LocalDate.of(2026, 1, 14),
                new BigDecimal("1250.50"), "USD", 2, new BigDecimal("1250.50"), 101, "Carolina & Muñoz");
        usd.installments.add(new Installment(13, LocalDate.of(2026, 2, 15), new BigDecimal("1250.50")));
        Invoice unassigned = new Invoice(4, 100, 1, 1, "F-SIN-REP", LocalDate.of(2026, 1, 14),
                new BigDecimal("1000"), "CLP", 0, new BigDecimal("1000"), 0, null);
        unassigned.installments.add(new Installment(14, LocalDate.of(2026, 2, 20), new BigDecimal("1000")));

        List<Invoice> demoInvoices = Arrays.asList(overdue, future, usd, unassigned);
        // A fixed reference day keeps the overdue/upcoming split stable whatever the clock says;
        // the first installment falls five days before it, so it shows in the overdue table with 5
        // days overdue.
        Rendered rendered = render(demoInvoices, "Empresa de ejemplo",
                LocalDate.of(2026, 1, 15));
        // The body is sanitized before any token is replaced; a null result becomes empty so the
        // replace chain cannot fail.
        String safe = ABIRichText.sanitize(body);
        if (safe == null) safe = "";
        String officials = representatives(demoInvoices);
        // Scalar tokens are replaced first with HTML-escaped values, then renderTokens inserts the
        // prebuilt tables, and {complemento_pia} is removed so it never reaches the output.
        String html = renderTokens(scalarTokens(safe, contact, rendered.company, officials, true),
                rendered).replace("{complemento_pia}", "");
        // The subject goes through subjectText twice: once per value inside scalarTokens, then
        // over the whole result, which also collapses line breaks written in the template itself.
        return new DemoPreview(subjectText(scalarTokens(subject, contact, rendered.company, officials, false)),
                html);
    }

    /** A prepared summary plus its authorized contacts and PIA status. */
    public static final class Summary {
        /**
         * Id of the first contact in load order, the one whose name fills {contacto}.
         */
        public final int contactId;
        public final int partnerId;
        public final int orgId;
        public final String partnerName;
        public final String subject;
        public final String html;
        public final String recipient;
        /**
         * Unmodifiable copy of the addresses; recipient below is the same list joined with ", ".
         */
        public final List<String> recipients;
        public final int invoiceCount;
        /**
         * Invoice ids in loadInvoices order, which is ascending invoice id.
         */
        public final List<Integer> invoiceIds;
        /**
         * Sorted, distinct due dates of every installment that was rendered.
         */
        public final List<LocalDate> dueDates;
        public final String piaStatus;
        public final String deliveryMode;

        private Summary(int contactId, int partnerId, int orgId, String partnerName, String subject,
                String html, List<String> recipients, int invoiceCount, List<Invoice> invoices,
                List<LocalDate> dueDates, String piaStatus, String deliveryMode) {
            this.contactId = contactId;
            this.partnerId = partnerId;
            this.orgId = orgId;
            this.partnerName = partnerName;
            this.subject = subject;
            this.html = html;
            // Copying means later changes to the caller's list cannot alter the summary.
            this.recipients = Collections.unmodifiableList(new ArrayList<>(recipients));
            this.recipient = String.join(", ", recipients);
            this.invoiceCount = invoiceCount;
            final List<Integer> ids = new ArrayList<>();
            // Only the ids are kept; the Invoice objects are not retained by the summary.
            for (final Invoice invoice : invoices) ids.add(invoice.id);
            this.invoiceIds = Collections.unmodifiableList(ids);
            this.dueDates = Collections.unmodifiableList(new ArrayList<>(dueDates));
            this.piaStatus = piaStatus;
            this.deliveryMode = deliveryMode;
        }
    }

    /** Resolves the contact's partner and prepares its summary. */
    public static Summary prepare(int contactId, int formId, String stamp, boolean usePia) {
        Properties context = Env.getCtx();
        // Checks permission before anything is read; preparePartner checks again and uses the role
        // it returns.
        CollectionFollowUpService.requireMailRead(formId, stamp);
        int clientId = Env.getAD_Client_ID(context);
        Contact contact = loadContact(contactId, formId, clientId, stamp);
        // The organization in the login context wins when it is positive; otherwise the contact's
        // own organization is used.
        int orgId = Env.getAD_Org_ID(context) > 0 ? Env.getAD_Org_ID(context) : contact.orgId;
        CollectionMailConfiguration config = CollectionMailConfigurationService.loadForRuntime(context);
        // Only the first configured pattern is used; with none, preparePartner falls back to the
        // stored template and makes sure the totals block is present.
        CollectionMailConfiguration.Pattern pattern = config.patterns.isEmpty() ? null : config.patterns.get(0);
        // includeFuture is true here, so upcoming installments are included and Invoice.validate
        // requires installments to add up exactly to each open balance.
        return preparePartner(contact.partnerId, orgId, true, formId, stamp, usePia, pattern,
                config.effectiveProfile(orgId));
    }

    /** Prepares one partner for a user-selected role/organisation context. */
    public static Summary preparePartner(int partnerId, int orgId, boolean includeFuture, int formId,
            String stamp, boolean usePia, CollectionMailConfiguration.Pattern pattern,
            CollectionMailConfiguration.Profile profile) {
        Properties context = Env.getCtx();
        // The returned role is reused below for organization and record-level checks.
        MRole role = CollectionFollowUpService.requireMailRead(formId, stamp);
        int clientId = Env.getAD_Client_ID(context);
        // Rejects ids that are not positive, organization 0 and any organization the role cannot
        // reach; all cases look the same to the caller.
        if (clientId <= 0 || partnerId <= 0 || orgId <= 0 || !role.isOrgAccess(orgId, false)) throw denied();
        // The organization must be active and belong to this client: exactly one matching row or
        // access is denied.
        if (DB.getSQLValueEx(null, "SELECT count(*) FROM adempiere.AD_Org WHERE AD_Org_ID=? AND AD_Client_ID=? AND IsActive='Y'",
                orgId, clientId) != 1) throw denied();
        String partner = loadPartner(partnerId, clientId, stamp);
        // Contacts come back ordered by normalized email; the first one supplies the name tokens
        // and Summary.contactId.
        List<Contact> contacts = loadContacts(partnerId, clientId, role, stamp);
        if (contacts.isEmpty()) throw new IllegalStateException(
                "El socio no tiene contactos de cobranza activos con correo válido.");
        // The reference day uses a fixed time zone, so the overdue, due-today and upcoming split
        // does not depend on the server's default zone.
        LocalDate today = LocalDate.now(ZoneId.of("America/Santiago"));
        CollectionMailTemplates.Template base = CollectionMailTemplates.load(clientId);
        CollectionMailConfiguration.Profile effective = profile == null ? new CollectionMailConfiguration.Profile() : profile;
        // A pattern's subject and body override the stored template independently; whichever of
        // them is null falls back to the stored value.
        String templateSubject = pattern == null || pattern.subject == null ? base.subject : pattern.subject;
        String templateBody = pattern == null || pattern.body == null ? base.body : pattern.body;
        // Only when no pattern is given is {totales} appended to a body that lacks it; a pattern
        // body is used exactly as written.
        if (pattern == null && !templateBody.contains("{totales}")) templateBody += "{totales}";
        // Sales representative columns are queried and checked only when a template uses
        // {funcionario}; otherwise loadInvoices selects 0 and NULL and representatives yields an
        // empty string.
        boolean includeEmployee = templateSubject.contains("{funcionario}")
                || templateBody.contains("{funcionario}");
        List<Invoice> invoices = loadInvoices(partnerId, clientId, orgId, stamp, includeFuture, today, includeEmployee);
        // A profile without a delivery mode defaults to DRAFT.
        String deliveryMode = effective.deliveryMode == null ? "DRAFT" : effective.deliveryMode;
        Contact source = contacts.get(0);
        // The token contact copies the first contact but takes the partner name from loadPartner,
        // since loadContacts leaves the partner field empty.
        Contact tokens = new Contact();
        tokens.id = source.id;
        tokens.orgId = source.orgId;
        tokens.partnerId = source.partnerId;
        tokens.name = source.name;
        tokens.email = source.email;
        tokens.partner = partner;
        Rendered rendered = render(invoices, companyName(clientId), today);
        // This status is passed unchanged into the Summary.
        String piaStatus = "SKIPPED";
        // The body is sanitized before validation and token replacement; validate receives the
        // chosen subject, the sanitized body, PIA mode NONE and the effective delivery mode, and
        // its failure stops preparation.
        String safeBody = ABIRichText.sanitize(templateBody);
        CollectionMailTemplates.Template reconciled = new CollectionMailTemplates.Template(
                base.ownerClientId, templateSubject, safeBody, "NONE", deliveryMode);
        CollectionMailTemplates.validate(reconciled);
        String officials = representatives(invoices);
        String subject = subjectText(scalarTokens(templateSubject, tokens, rendered.company, officials, false));
        String html = renderTokens(scalarTokens(safeBody, tokens, rendered.company, officials, true), rendered)
                .replace("{complemento_pia}", "");
        // Second pass: permission, partner name, contacts and invoices are read again and compared
        // field by field, and any difference throws, so the HTML and the returned ids and
        // recipients reflect one state of the data.
        CollectionFollowUpService.requireMailRead(formId, stamp);
        if (!partner.equals(loadPartner(partnerId, clientId, stamp))) {
            throw new IllegalStateException("El socio cambió durante la preparación; actualice el borrador.");
        }
        if (!sameContacts(contacts, loadContacts(partnerId, clientId, role, stamp))) {
            throw new IllegalStateException("Los destinatarios cambiaron durante la preparación; actualice el borrador.");
        }
        // sameInvoices is order-sensitive; both loads sort by invoice id, due date and schedule
        // id, so unchanged data gives the same order.
        if (!sameInvoices(invoices, loadInvoices(partnerId, clientId, orgId, stamp, includeFuture, today, includeEmployee))) {
            throw new IllegalStateException("Los saldos cambiaron durante la preparación; actualice el borrador.");
        }
        // Addresses are already normalized and unique, because loadContacts keeps one contact per
        // normalized email.
        List<String> recipients = new ArrayList<>();
        for (Contact contact : contacts) recipients.add(contact.email);
        return new Summary(contacts.get(0).id, partnerId, orgId, partner, subject, html, recipients,
                invoices.size(), invoices, rendered.dueDates, piaStatus, deliveryMode);
    }

    /** Returns the selected partner's currently active contacts with valid delivery addresses. */
    public static List<String> authorizedRecipients(int partnerId, int formId, String stamp) {
        // Uses the same filter as preparePartner (active collection users with a valid email and
        // record access, one per address) but without the organization and partner-existence
        // checks; when no contact qualifies it returns an empty list instead of throwing.
        Properties context = Env.getCtx();
        MRole role = CollectionFollowUpService.requireMailRead(formId, stamp);
        List<Contact> contacts = loadContacts(partnerId, Env.getAD_Client_ID(context), role, stamp);
        List<String> result = new ArrayList<>();
        for (Contact contact : contacts) result.add(contact.email);
        return Collections.unmodifiableList(result);
    }

    /**
     * A null list is denied; an empty list passes once the mail-read check succeeds. Each id must
     * be positive and match exactly one sales invoice of the current client inside invoiceScope,
     * and the first id that fails denies the whole list.
     */
    public static void requireInvoiceAccess(List<Integer> invoiceIds, int formId, String stamp) {
        CollectionFollowUpService.requireMailRead(formId, stamp);
        if (invoiceIds == null) throw denied();
        final int client = Env.getAD_Client_ID(Env.getCtx());
        final String scope = CollectionFollowUpService.invoiceScope("i", false, stamp);
        for (final Integer id : invoiceIds) {
            if (id == null || id.intValue() <= 0 || DB.getSQLValueEx(null,
                    "SELECT count(*) FROM adempiere.C_Invoice i WHERE i.C_Invoice_ID=? AND i.AD_Client_ID=? AND i.IsSOTrx='Y' AND " + scope,
                    id, client) != 1) throw denied();
        }
    }

    /**
     * Mutable row holder; partner is filled only by loadContact or by hand, and loadContacts
     * leaves it null.
     */
    private static final class Contact {
        int id;
        int orgId;
        int partnerId;
        String name;
        String email;
        String partner;

        /**
         * Compares every field, strings null-safely, so any change in the second read counts as a
         * change.
         */
        boolean sameAs(final Contact other) {
            return other != null && id == other.id && orgId == other.orgId && partnerId == other.partnerId
                    && same(name, other.name) && same(email, other.email) && same(partner, other.partner);
        }
    }

    /**
     * Joins the user to an active partner of the same client and appends the user and partner
     * scope fragments. A row is accepted only with a positive partner, organization access and
     * record access, so a contact that exists but is hidden cannot be told apart from a missing
     * one.
     */
    private static Contact loadContact(int contactId, int formId, int clientId, String stamp) {
        if (contactId <= 0 || clientId <= 0) throw denied();
        final MRole role = CollectionFollowUpService.requireMailRead(formId, stamp);
        final String userScope = CollectionFollowUpQuery.scope("AD_User", "u", "AD_User_ID", stamp);
        final String partnerScope = CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", stamp);
        final String sql = "SELECT u.AD_User_ID,u.AD_Org_ID,u.C_BPartner_ID,u.Name,u.EMail,bp.Name "
                + "FROM adempiere.AD_User u JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=u.C_BPartner_ID AND bp.AD_Client_ID=u.AD_Client_ID "
                + "WHERE u.AD_User_ID=? AND u.AD_Client_ID=? AND u.IsActive='Y' AND u.AJ_IsCollectionUser='Y' AND bp.IsActive='Y' "
                + userScope + partnerScope;
        try (final PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, contactId);
            statement.setInt(2, clientId);
            try (final ResultSet rows = statement.executeQuery()) {
                if (!rows.next()) throw denied();
                final Contact contact = new Contact();
                contact.id = rows.getInt(1);
                contact.orgId = rows.getInt(2);
                contact.partnerId = rows.getInt(3);
                contact.name = rows.getString(4);
                contact.email = normalizeEmail(rows.getString(5));
                contact.partner = rows.getString(6);
                if (contact.partnerId <= 0 || !role.isOrgAccess(contact.orgId, false)
                        || !role.isRecordAccess(MUser.Table_ID, contact.id, true)) throw denied();
                return contact;
            }
        } catch (final SQLException failure) {
            // SQL failures are wrapped so that callers see one application exception type.
            throw new AdempiereException("No fue posible recuperar el contacto de cobranza.", failure);
        }
    }

    /**
     * Amounts are rounded to the currency precision when the invoice is built; loadInvoices
     * appends installments afterwards, in due-date order.
     */
    private static final class Invoice {
        final int id;
        final int orgId;
        final int documentTypeId;
        final int currencyId;
        final int precision;
        final String document;
        final String currency;
        final LocalDate invoiced;
        final int salesRepId;
        final String salesRepName;
        final BigDecimal originalTotal;
        final BigDecimal open;
        final List<Installment> installments = new ArrayList<>();

        Invoice(int id, int orgId, int documentTypeId, int currencyId, String document, LocalDate invoiced,
                BigDecimal originalTotal, String currency, int precision, BigDecimal open,
                int salesRepId, String salesRepName) {
            this.id = id;
            this.orgId = orgId;
            this.documentTypeId = documentTypeId;
            this.currencyId = currencyId;
            this.document = document;
            this.currency = currency;
            this.salesRepId = salesRepId;
            this.salesRepName = salesRepName;
            this.invoiced = invoiced;
            this.precision = precision;
            // With precision 0, a grand total of 119000.40 is stored as 119000; a null amount
            // becomes zero at that scale.
            this.originalTotal = money(originalTotal, precision);
            this.open = money(open, precision);
        }

        /**
         * Passing complete=true requires installments to add up exactly to the open balance.
         * Passing false allows a partial sum: with 50000 open, installments adding up to 30000
         * pass, while 60000 fails in both modes. Organization 0 is accepted here, unlike ids,
         * which must be positive.
         */
        void validate(boolean complete) {
            if (id <= 0 || orgId < 0 || documentTypeId <= 0 || currencyId <= 0 || document == null
                    || currency == null || open.signum() <= 0 || invoiced == null
                    || originalTotal.signum() <= 0 || installments.isEmpty()) {
                throw new IllegalStateException("Una factura pendiente no tiene un saldo o vencimiento utilizable.");
            }
            // Starting at the invoice's scale keeps the sum at currency precision even when there
            // is only one installment.
            BigDecimal installmentTotal = BigDecimal.ZERO.setScale(Math.max(0, precision));
            for (final Installment installment : installments) installmentTotal = installmentTotal.add(installment.open);
            if (installmentTotal.signum() <= 0 || installmentTotal.compareTo(open) > 0
                    || complete && installmentTotal.compareTo(open) != 0) {
                throw new IllegalStateException("Las cuotas de la factura " + document + " no cuadran con su saldo pendiente.");
            }
        }

        /**
         * Amounts are compared with compareTo, so a scale difference alone does not count as a
         * change; installments are compared in order.
         */
        boolean sameAs(final Invoice other) {
            if (other == null || id != other.id || orgId != other.orgId
                    || documentTypeId != other.documentTypeId || currencyId != other.currencyId
                    || precision != other.precision || !same(document, other.document)
                    || !same(currency, other.currency) || salesRepId != other.salesRepId
                    || !same(salesRepName, other.salesRepName)
                    || !Objects.equals(invoiced, other.invoiced) || originalTotal.compareTo(other.originalTotal) != 0
                    || open.compareTo(other.open) != 0 || installments.size() != other.installments.size()) return false;
            for (int index = 0; index < installments.size(); index++) {
                if (!installments.get(index).sameAs(other.installments.get(index))) return false;
            }
            return true;
        }
    }

    /**
     * One payable part of an invoice; amounts built in loadInvoices are already rounded through
     * money.
     */
    private static final class Installment {
        final int id;
        final LocalDate due;
        final BigDecimal open;

        Installment(int id, LocalDate due, BigDecimal open) {
            this.id = id;
            this.due = due;
            this.open = open;
        }

        boolean sameAs(final Installment other) {
            // The due date is compared null-safely, because an installment without a schedule can
            // carry a null date.
            return other != null && id == other.id && Objects.equals(due, other.due) && open.compareTo(other.open) == 0;
        }
    }

    private static List<Invoice> loadInvoices(int partnerId, int clientId, int orgId, String stamp,
            boolean includeFuture, LocalDate today, boolean includeEmployee) {
        Properties context = Env.getCtx();
        // The role comes from AssistantSecurity here, separate from the mail-read role checked by
        // the callers.
        final MRole role = AssistantSecurity.requireRole(context);
        final int schedules = MTable.getTable_ID("C_InvoicePaySchedule");
        // Column readability is checked before the SQL is built; with a stamp, field-level checks
        // from AssistantSecurity also apply.
        requireColumns(role, schedules, SCHEDULE_FIELDS);
        if (stamp != null) AssistantSecurity.requireFields(context, schedules, SCHEDULE_FIELDS);
        final int currencies = MTable.getTable_ID("C_Currency");
        requireColumns(role, currencies, "StdPrecision");
        if (stamp != null) AssistantSecurity.requireFields(context, currencies, "StdPrecision");
        requireColumns(role, MInvoice.Table_ID, "DateInvoiced", "GrandTotal");
        if (stamp != null) AssistantSecurity.requireFields(context, MInvoice.Table_ID, "DateInvoiced", "GrandTotal");
        // Representative columns are checked only when they will be selected.
        if (includeEmployee) {
            requireColumns(role, MInvoice.Table_ID, "SalesRep_ID");
            requireColumns(role, MUser.Table_ID, "AD_User_ID", "Name");
            if (stamp != null) {
                AssistantSecurity.requireFields(context, MInvoice.Table_ID, "SalesRep_ID");
                AssistantSecurity.requireFields(context, MUser.Table_ID, "AD_User_ID", "Name");
            }
        }
        final String scheduleScope = CollectionFollowUpQuery.scheduleScope("s", stamp);
        final String partnerScope = CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", stamp);
        // LEFT JOIN keeps invoices without a representative; a representative outside
        // representativeScope comes back with a NULL name, and that triggers the SecurityException
        // after the query.
        final String salesRepJoin = includeEmployee
                ? " LEFT JOIN adempiere.AD_User sr ON sr.AD_User_ID=i.SalesRep_ID AND sr.AD_Client_ID IN (0,i.AD_Client_ID)"
                        + representativeScope(role, stamp) : "";
        // Column positions: 1-5 invoice ids and number, 6 issue date, 7 grand total, 8-9 currency
        // code and precision, 10-11 representative, 12 open balance, 13 schedule id, 14 due date,
        // 15 open amount of the installment. Each valid in-scope schedule yields one row; an
        // invoice without one yields a single row whose due date comes from the payment term and
        // whose open amount is the whole balance.
        final String sql = "SELECT i.C_Invoice_ID,i.AD_Org_ID,i.C_DocType_ID,i.C_Currency_ID,"
                + "i.DocumentNo,i.DateInvoiced::date,i.GrandTotal,c.ISO_Code,c.StdPrecision,"
                + (includeEmployee ? "i.SalesRep_ID,sr.Name," : "0,NULL::varchar,")
                + "adempiere.invoiceOpen(i.C_Invoice_ID,0),s.C_InvoicePaySchedule_ID,"
                + "COALESCE(s.DueDate::date,adempiere.paymenttermduedate(i.C_PaymentTerm_ID::numeric,i.DateInvoiced::timestamptz)::date),"
                + "CASE WHEN s.C_InvoicePaySchedule_ID IS NULL THEN adempiere.invoiceOpen(i.C_Invoice_ID,0) ELSE adempiere.invoiceOpen(i.C_Invoice_ID,s.C_InvoicePaySchedule_ID) END "
                + "FROM adempiere.C_Invoice i JOIN adempiere.C_BPartner bp ON bp.C_BPartner_ID=i.C_BPartner_ID AND bp.AD_Client_ID=i.AD_Client_ID "
                + "JOIN adempiere.C_DocType dt ON dt.C_DocType_ID=i.C_DocType_ID JOIN adempiere.C_Currency c ON c.C_Currency_ID=i.C_Currency_ID "
                + salesRepJoin +
                " LEFT JOIN adempiere.C_InvoicePaySchedule s ON s.C_Invoice_ID=i.C_Invoice_ID AND s.AD_Client_ID=i.AD_Client_ID AND s.IsActive='Y' AND s.IsValid='Y' AND "
                + scheduleScope
                + " WHERE i.AD_Client_ID=? AND i.C_BPartner_ID=? AND i.AD_Org_ID=? AND i.IsActive='Y' AND i.IsSOTrx='Y' AND i.DocStatus IN ('CO','CL') AND dt.DocBaseType='ARI' "
                // An invoice with any schedule outside the role's scope stays out
                // of this email instead of showing part of its payment plan.
                + "AND NOT EXISTS (SELECT 1 FROM adempiere.C_InvoicePaySchedule restricted "
                + "WHERE restricted.C_Invoice_ID=i.C_Invoice_ID AND restricted.AD_Client_ID=i.AD_Client_ID "
                + "AND restricted.IsActive='Y' AND restricted.IsValid='Y' AND NOT ("
                + scheduleScope.replace("s.", "restricted.") + ")) "
                + "AND adempiere.invoiceOpen(i.C_Invoice_ID,0)>0 AND "
                + CollectionFollowUpService.invoiceScope("i", false, stamp) + partnerScope
                + " ORDER BY i.C_Invoice_ID,s.DueDate,s.C_InvoicePaySchedule_ID";
        // LinkedHashMap keeps the SQL order, so invoices stay in ascending id order.
        final Map<Integer, Invoice> grouped = new LinkedHashMap<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, clientId);
            ps.setInt(2, partnerId);
            ps.setInt(3, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final int invoiceId = rs.getInt(1);
                    Invoice invoice = grouped.get(invoiceId);
                    if (invoice == null) {
                        // The limit is checked before a new invoice is added, so the error appears
                        // on invoice 1001.
                        if (grouped.size() >= MAX_INVOICES) throw new IllegalStateException(
                                "El cliente supera el máximo de 1000 facturas por resumen.");
                        // When representatives are not requested these columns are the constants 0
                        // and NULL.
                        final int salesRepId = rs.getInt(10);
                        final String salesRepName = rs.getString(11);
                        invoice = new Invoice(invoiceId, rs.getInt(2), rs.getInt(3), rs.getInt(4),
                                rs.getString(5), rs.getDate(6) == null ? null : rs.getDate(6).toLocalDate(),
                                rs.getBigDecimal(7), rs.getString(8), rs.getInt(9),
                                rs.getBigDecimal(12), salesRepId, salesRepName);
                        grouped.put(invoiceId, invoice);
                    }
                    // getInt returns 0 for a NULL schedule id, so an installment taken from the
                    // payment term has id 0.
                    final int scheduleId = rs.getInt(13);
                    final LocalDate due = rs.getDate(14) == null ? null : rs.getDate(14).toLocalDate();
                    final BigDecimal open = rs.getBigDecimal(15);
                    // Without includeFuture only installments due strictly before today stay; one
                    // due today is left out. An installment with no due date is kept only with
                    // includeFuture, and render then throws for it.
                    if (open != null && open.signum() > 0 && (includeFuture || due != null && due.isBefore(today))) {
                        invoice.installments.add(new Installment(scheduleId, due, money(open, invoice.precision)));
                    }
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible recuperar las facturas pendientes del contacto.", failure);
        }
        final List<Invoice> result = new ArrayList<>();
        // An invoice whose installments were all filtered out is dropped entirely; for example, an
        // invoice due only next week does not appear when includeFuture is false.
        for (final Invoice invoice : grouped.values()) {
            if (!invoice.installments.isEmpty()) {
                // A representative that is assigned but blank or not readable fails the whole
                // summary rather than leaving the name out; when representatives are not requested
                // salesRepId is 0 and this never applies.
                if (invoice.salesRepId > 0 && (invoice.salesRepName == null || invoice.salesRepName.trim().isEmpty()
                        || !role.isRecordAccess(MUser.Table_ID, invoice.salesRepId, true))) throw new SecurityException(
                        "No se puede leer el funcionario de una factura incluida en el correo. Revise su asignación y las restricciones del rol.");
                // Runs after every row is grouped, so the installment sum is complete before it is
                // checked.
                invoice.validate(includeFuture);
                result.add(invoice);
            }
        }
        return result;
    }

    /**
     * With a fingerprint the shared scope helper is used; without one, the users are limited to
     * this client or to the system client in organization 0, filtered through accessSql for the
     * role. The client id is an int, so appending it adds only digits to the SQL.
     */
    private static String representativeScope(final MRole role, final String fingerprint) {
        if (fingerprint != null) return CollectionFollowUpQuery.scope("AD_User", "sr", "AD_User_ID", fingerprint);
        final int client = Env.getAD_Client_ID(Env.getCtx());
        final String ids = "SELECT AD_User.AD_User_ID FROM adempiere.AD_User AD_User "
                + "WHERE (AD_User.AD_Client_ID=" + client + " OR (AD_User.AD_Client_ID=0 AND AD_User.AD_Org_ID=0))";
        return " AND sr.AD_User_ID IN (" + CollectionFollowUpService.accessSql(role, ids, "AD_User", false) + ") ";
    }

    /**
     * A missing, inactive, out-of-scope or blank-named partner is denied; the name returned is
     * also what preparePartner compares on its second read.
     */
    private static String loadPartner(final int partnerId, final int clientId, final String fingerprint) {
        final String scope = CollectionFollowUpQuery.scope("C_BPartner", "bp", "C_BPartner_ID", fingerprint);
        final String name = DB.getSQLValueStringEx(null,
                "SELECT bp.Name FROM adempiere.C_BPartner bp WHERE bp.C_BPartner_ID=? AND bp.AD_Client_ID=? AND bp.IsActive='Y'"
                        + scope, partnerId, clientId);
        if (name == null || name.trim().isEmpty()) throw denied();
        return name;
    }

    /**
     * Sorting by trimmed lower-case email and then id means putIfAbsent keeps the lowest user id
     * for each address. Two users whose addresses differ only in case or surrounding spaces become
     * one contact. Invalid or unreadable rows are skipped without an error.
     */
    private static List<Contact> loadContacts(final int partnerId, final int clientId, final MRole role,
            final String fingerprint) {
        final String scope = CollectionFollowUpQuery.scope("AD_User", "u", "AD_User_ID", fingerprint);
        final String sql = "SELECT u.AD_User_ID,u.AD_Org_ID,u.C_BPartner_ID,u.Name,u.EMail "
                + "FROM adempiere.AD_User u WHERE u.AD_Client_ID=? AND u.C_BPartner_ID=? AND u.IsActive='Y' AND u.AJ_IsCollectionUser='Y'"
                + scope + " ORDER BY lower(trim(u.EMail)),u.AD_User_ID";
        final Map<String, Contact> unique = new LinkedHashMap<>();
        try (PreparedStatement ps = DB.prepareStatement(sql, null)) {
            ps.setInt(1, clientId);
            ps.setInt(2, partnerId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String email = normalizeEmail(rs.getString(5));
                    final int userId = rs.getInt(1);
                    if (CollectionEmailService.isValidEmail(email)
                            && role.isRecordAccess(MUser.Table_ID, userId, true)) {
                        final Contact c = new Contact();
                        c.id = userId;
                        c.orgId = rs.getInt(2);
                        c.partnerId = rs.getInt(3);
                        c.name = rs.getString(4);
                        c.email = email;
                        unique.putIfAbsent(email, c);
                    }
                }
            }
        } catch (final SQLException failure) {
            throw new AdempiereException("No fue posible recuperar los contactos de cobranza.", failure);
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Order-sensitive comparison; both reads use the same ORDER BY, so unchanged data lines up
     * index by index.
     */
    private static boolean sameContacts(final List<Contact> leftContacts, final List<Contact> rightContacts) {
        if (leftContacts.size() != rightContacts.size()) return false;
        for (int index = 0; index < leftContacts.size(); index++) {
            if (!leftContacts.get(index).sameAs(rightContacts.get(index))) return false;
        }
        return true;
    }

    /**
     * The table must be readable first. Then each requested column must exist, be active,
     * unencrypted and not computed by ColumnSQL, and be readable by the role; any name left
     * pending means denial. The case-insensitive set lets database casing differ from the
     * requested names.
     */
    private static void requireColumns(MRole role, int tableId, String... fields) {
        if (tableId <= 0 || role == null || !role.isTableAccess(tableId, true)) throw denied();
        final Set<String> pending = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Collections.addAll(pending, fields);
        final String placeholders = String.join(",", Collections.nCopies(fields.length, "?"));
        final String sql = "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
                + "AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL AND ColumnName IN ("
                + placeholders + ")";
        try (PreparedStatement statement = DB.prepareStatement(sql, null)) {
            statement.setInt(1, tableId);
            // Parameter 1 is the table id, so column names start at index 2.
            for (int index = 0; index < fields.length; index++) statement.setString(index + 2, fields[index]);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    if (role.isColumnAccess(tableId, rows.getInt(2), true)) pending.remove(rows.getString(1));
                }
            }
        } catch (SQLException failure) {
            throw new AdempiereException("No fue posible comprobar los campos de cuotas autorizados.", failure);
        }
        if (!pending.isEmpty()) throw denied();
    }

    /**
     * Running totals for one currency at its precision. add splits each amount by due date: before
     * today is overdue, equal to today is today, and later is future; total always gets the amount
     * too, and render checks that the parts add up to it.
     */
    private static final class CurrencyTotals {
        final String currency;
        final int precision;
        BigDecimal total;
        BigDecimal overdue;
        BigDecimal today;
        BigDecimal future;

        CurrencyTotals(String currency, int precision) {
            this.currency = currency;
            this.precision = precision;
            total = zero();
            overdue = zero();
            today = zero();
            future = zero();
        }

        void add(BigDecimal amount, LocalDate due, LocalDate todayDate) {
            total = total.add(amount);
            if (due.isBefore(todayDate)) {
                overdue = overdue.add(amount);
            } else if (due.equals(todayDate)) {
                today = today.add(amount);
            } else {
                future = future.add(amount);
            }
        }

        private BigDecimal zero() {
            return BigDecimal.ZERO.setScale(Math.max(0, precision));
        }
    }

    /**
     * table joins the overdue and upcoming sections for {tabla_facturas}; totals is a plain-text
     * version of the summary built in render.
     */
    private static final class Rendered {
        final String table;
        final String overdueTable;
        final String upcomingTable;
        final String totalsHtml;
        final String totals;
        final String company;
        final List<LocalDate> dueDates;

        Rendered(String overdueTable, String upcomingTable, String totalsHtml, String totals,
                List<LocalDate> dueDates, String company) {
            this.overdueTable = overdueTable;
            this.upcomingTable = upcomingTable;
            this.table = overdueTable + upcomingTable;
            this.totalsHtml = totalsHtml;
            this.totals = totals;
            this.dueDates = dueDates;
            this.company = company;
        }
    }

    private static Rendered render(List<Invoice> invoices, String company, LocalDate today) {
        if (today == null) throw new IllegalArgumentException("La fecha de referencia es obligatoria.");
        // Currency groups appear in the order of their first invoice, and each group uses that
        // first invoice's precision.
        final Map<String, CurrencyTotals> currencies = new LinkedHashMap<>();
        // TreeSet gives the sorted, distinct due dates stored in the Summary.
        final Set<LocalDate> dueDates = new TreeSet<>();
        for (final Invoice invoice : invoices) {
            CurrencyTotals totals = currencies.get(invoice.currency);
            if (totals == null) {
                totals = new CurrencyTotals(invoice.currency, invoice.precision);
                currencies.put(invoice.currency, totals);
            }
            for (final Installment installment : invoice.installments) {
                // A missing due date stops rendering before any HTML is built.
                if (installment.due == null) throw new IllegalStateException(
                        "Una factura pendiente no tiene fecha de vencimiento utilizable.");
                dueDates.add(installment.due);
                totals.add(installment.open, installment.due, today);
            }
        }
        final String cell = "padding:9px 10px;border:1px solid #d9e2ec;";
        final String header = cell + "background:#0b5fa5;color:#ffffff;font-weight:600;";
        final StringBuilder overdueRows = new StringBuilder();
        final StringBuilder futureRows = new StringBuilder();
        final Set<Integer> originalShown = new HashSet<>();
        // For each currency there are two passes: group 0 writes overdue rows and group 1 writes
        // rows due today or later. Each pass writes a currency header row once, just before its
        // first matching row, so a currency with nothing overdue gets no header in the overdue
        // table.
        for (final String currency : currencies.keySet()) {
            for (int group = 0; group < 2; group++) {
                final StringBuilder target = group == 0 ? overdueRows : futureRows;
                boolean groupStarted = false;
                for (final Invoice invoice : invoices) {
                    if (!currency.equals(invoice.currency)) continue;
                    for (int index = 0; index < invoice.installments.size(); index++) {
                        final Installment installment = invoice.installments.get(index);
                        final int category = category(installment.due, today);
                        if (group == 0 && category != 0 || group == 1 && category == 0) continue;
                        if (!groupStarted) {
                            target.append("<tr><td colspan=\"7\" style=\"").append(cell)
                                    .append("background:#eaf3fa;color:#174a70;font-weight:600\">")
                                    .append(escape(currency)).append("</td></tr>");
                            groupStarted = true;
                        }
                        target.append("<tr><td style=\"").append(cell).append("\">")
                                .append(escape(invoice.document));
                        // The installment number counts only the installments kept for this
                        // invoice, so with includeFuture false it counts overdue ones only.
                        if (invoice.installments.size() > 1) target.append(" · cuota ").append(index + 1);
                        // Days overdue is the day count from due date to today, floored at zero:
                        // due five days ago shows 5, and due today or later shows 0.
                        target.append("</td><td style=\"").append(cell).append("white-space:nowrap\">")
                                .append(DATE.format(invoice.invoiced)).append("</td><td style=\"").append(cell)
                                .append("white-space:nowrap\">").append(DATE.format(installment.due)).append("</td><td style=\"")
                                .append(cell).append("text-align:right\">")
                                .append(Math.max(0L, ChronoUnit.DAYS.between(installment.due, today))).append("</td><td style=\"")
                                .append(cell).append("\">").append(statusLabel(category)).append("</td><td style=\"")
                                .append(cell).append("text-align:right;white-space:nowrap\">");
                        // originalShown is shared by both groups, so the original total appears on
                        // the first row written for an invoice (the overdue one, when there is
                        // one) and later rows show a dash.
                        if (originalShown.add(invoice.id)) {
                            target.append(escape(invoice.currency)).append(' ')
                                    .append(amount(invoice.originalTotal, invoice.precision));
                        } else {
                            target.append("&mdash;");
                        }
                        target.append("</td><td style=\"").append(cell)
                                .append("text-align:right;white-space:nowrap\">")
                                .append(escape(invoice.currency)).append(' ').append(amount(installment.open, invoice.precision))
                                .append("</td></tr>");
                    }
                }
            }
        }
        // The HTML comment markers wrap each section so that it can be found again in the finished
        // HTML.
        final String overdueTable = "<!--AJ_COLLECTION_OVERDUE_START--><h3>Facturas vencidas</h3>"
                + invoiceTable(overdueRows, cell, header) + "<!--AJ_COLLECTION_OVERDUE_END-->";
        final String upcomingTable = "<!--AJ_COLLECTION_UPCOMING_START--><h3>Facturas por vencer</h3>"
                + invoiceTable(futureRows, cell, header) + "<!--AJ_COLLECTION_UPCOMING_END-->";
        final StringBuilder summaryRows = new StringBuilder();
        final StringBuilder facts = new StringBuilder();
        for (final CurrencyTotals value : currencies.values()) {
            // Guards the split in CurrencyTotals.add: the three parts must always add back to the
            // total.
            if (value.total.compareTo(value.overdue.add(value.today).add(value.future)) != 0) {
                throw new IllegalStateException("Los totales por vencimiento no cuadran para " + value.currency + ".");
            }
            // Amounts due today count as upcoming in the summary, matching the upcoming table.
            final BigDecimal upcoming = value.today.add(value.future);
            summaryRows.append("<p style=\"margin:6px 0\"><strong>").append(escape(value.currency))
                    .append("</strong><br>Total vencido: $").append(amount(value.overdue, value.precision))
                    .append(" &middot; Total por vencer: $").append(amount(upcoming, value.precision)).append("</p>");
            // Unescaped text such as "CLP total vencido 50.000, total por vencer 239.000." using
            // the Chilean grouping from amount.
            facts.append(value.currency).append(" total vencido ").append(amount(value.overdue, value.precision))
                    .append(", total por vencer ").append(amount(upcoming, value.precision)).append(". ");
        }
        // With no invoices, the summary shows a placeholder paragraph instead of an empty block.
        if (summaryRows.length() == 0) summaryRows.append("<p style=\"color:#526b78\">No hay saldos pendientes.</p>");
        final String totalsHtml = "<!--AJ_COLLECTION_TOTALS_START--><h3>Resumen</h3>"
                + "<div style=\"margin:10px 0;font-family:Arial,sans-serif;font-size:14px\">" + summaryRows
                + "</div><!--AJ_COLLECTION_TOTALS_END-->";
        return new Rendered(overdueTable, upcomingTable, totalsHtml, facts.toString().trim(), new ArrayList<>(dueDates), company);
    }

    private static String invoiceTable(final StringBuilder rows, final String cell, final String header) {
        // An empty section renders a short notice instead of a table with headers only.
        if (rows.length() == 0) return "<p style=\"color:#526b78\">No hay documentos en esta categoría.</p>";
        return "<table style=\"width:100%;border-collapse:collapse;margin:14px 0;font-family:Arial,sans-serif;font-size:14px\">"
                + "<thead><tr><th style=\"" + header + "text-align:left\">Factura</th><th style=\"" + header + "text-align:left\">Emisión</th>"
                + "<th style=\"" + header + "text-align:left\">Vencimiento</th><th style=\"" + header
                + "text-align:right\">Días vencidos</th><th style=\"" + header + "text-align:left\">Estado</th>"
                + "<th style=\"" + header + "text-align:right\">Total original</th>"
                + "<th style=\"" + header + "text-align:right\">Saldo pendiente</th></tr></thead><tbody>"
                + rows + "</tbody></table>";
    }

    private static int category(final LocalDate due, final LocalDate today) {
        // 0 overdue, 1 due today, 2 later; the same split as CurrencyTotals.add.
        return due.isBefore(today) ? 0 : due.equals(today) ? 1 : 2;
    }

    private static String statusLabel(final int category) {
        return category == 0 ? "Vencida" : category == 1 ? "Vence hoy" : "Por vencer";
    }

    /**
     * An inactive client or one with a blank name is denied, since the name fills {empresa}.
     */
    private static String companyName(final int clientId) {
        final String company = DB.getSQLValueStringEx(null,
                "SELECT Name FROM adempiere.AD_Client WHERE AD_Client_ID=? AND IsActive='Y'", clientId);
        if (company == null || company.trim().isEmpty()) throw denied();
        return company;
    }

    private static boolean automaticMailEnabled(final int clientId) {
        // Reads the client's own row before the system row of client 0, and only active rows of
        // organization 0; no row, or any value other than "Y", gives false.
        final String value = DB.getSQLValueStringEx(null,
                "SELECT IsAutomaticEmailEnabled FROM adempiere.EKT_MailConfiguration "
                        + "WHERE AD_Client_ID IN (0,?) AND AD_Org_ID=0 AND IsActive='Y' "
                        + "ORDER BY CASE WHEN AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1", clientId, clientId);
        return "Y".equals(value);
    }

    private static String renderTokens(final String template, final Rendered rendered) {
        // Replaces every occurrence; {tabla_facturas} receives both sections, each with its
        // heading.
        return template.replace("{tabla_facturas}", rendered.table)
                .replace("{tabla_vencidas}", rendered.overdueTable)
                .replace("{tabla_por_vencer}", rendered.upcomingTable)
                .replace("{totales}", rendered.totalsHtml);
    }

    /**
     * Names are trimmed and de-duplicated ignoring case, keeping the first spelling seen; for
     * example, two invoices of the same representative yield the name once, and no representatives
     * yields an empty string.
     */
    private static String representatives(final List<Invoice> invoices) {
        final Map<String, String> unique = new LinkedHashMap<>();
        for (final Invoice invoice : invoices) {
            if (invoice.salesRepId <= 0 || invoice.salesRepName == null
                    || invoice.salesRepName.trim().isEmpty()) continue;
            final String name = invoice.salesRepName.trim();
            unique.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
        return String.join(", ", unique.values());
    }

    private static String scalarTokens(final String value, final Contact contact,
            final String company, final String officials, final boolean html) {
        // html=true escapes values for the body; false strips line breaks and tabs for the
        // subject. Null values become empty strings either way.
        final String partner = html ? escape(contact.partner) : subjectText(contact.partner);
        final String name = html ? escape(contact.name) : subjectText(contact.name);
        final String client = html ? escape(company) : subjectText(company);
        final String employee = html ? escape(officials) : subjectText(officials);
        return value.replace("{cliente}", partner).replace("{contacto}", name)
                .replace("{empresa}", client).replace("{funcionario}", employee);
    }

    private static boolean sameInvoices(final List<Invoice> left, final List<Invoice> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            if (!left.get(index).sameAs(right.get(index))) return false;
        }
        return true;
    }

    private static boolean sameTemplate(final CollectionMailTemplates.Template left,
            final CollectionMailTemplates.Template right) {
        // Null-safe comparison of every template field; two nulls never match here.
        return left != null && right != null && left.ownerClientId == right.ownerClientId
                && same(left.subject, right.subject) && same(left.body, right.body)
                && same(left.piaMode, right.piaMode) && same(left.deliveryMode, right.deliveryMode);
    }

    /**
     * Null-safe equality for strings: two nulls are equal, one null is not.
     */
    private static boolean same(final Object left, final Object right) {
        return left == null ? right == null : left.equals(right);
    }

    private static String amount(BigDecimal amount, int precision) {
        // A fresh instance on each call, so no NumberFormat is shared between threads. Chilean
        // grouping gives 1250.5 at precision 2 as "1.250,50" and 119000 at precision 0 as
        // "119.000"; a negative precision is treated as 0.
        final NumberFormat format = NumberFormat.getNumberInstance(new Locale("es", "CL"));
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(Math.max(0, precision));
        format.setMaximumFractionDigits(Math.max(0, precision));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(money(amount, precision));
    }

    private static BigDecimal money(BigDecimal amount, int precision) {
        // Null becomes zero; rounding is HALF_UP, so 0.125 at precision 2 becomes 0.13.
        final BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        return value.setScale(Math.max(0, precision), RoundingMode.HALF_UP);
    }

    private static String normalizeEmail(String value) {
        // Trimmed and lower-cased with ROOT, so the result does not depend on the server locale;
        // this is the key loadContacts de-duplicates on.
        return value == null ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String subjectText(String value) {
        // Each run of CR, LF or tab becomes one space, then the ends are trimmed, which keeps
        // subjects on a single line.
        return value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    private static String escape(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns rather than throws, so callers write "throw denied()"; every access failure carries
     * the same message, whichever check failed.
     */
    private static SecurityException denied() {
        return new SecurityException("El rol conectado no tiene permiso para preparar este resumen de cobranza.");
    }
}
