/*
 * Finds the mail pattern used for collection summaries and checks it before anyone uses it. load
 * first confirms that the requested company is the one in the session context. It then verifies
 * that the connected role can read every table and column the query touches, and runs one query
 * that prefers the company's own binding over the System one. Next it checks record access on the
 * chosen rows, normalizes the two policy modes and finally runs validate. validate is public, so a
 * template built elsewhere must pass the same rules; all members are static and no state is kept
 * between calls.
 */
package org.telnolia.collection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.Env;

/**
 * Resolves the collection-summary mail pattern for the active company, falling
 * back to the System pattern.
 */
public final class CollectionMailTemplates {
    /**
     * ORIGIN and SUMMARY are bound as OriginType and OriginKey in the load query.
     */
    public static final String ORIGIN = "COLLECTION";
    public static final String SUMMARY = "SUMMARY";
    /**
     * Placeholder markers are compared only after lower-casing, so these constants must stay lower
     * case for the lookup to match.
     */
    public static final String CLIENT = "{cliente}";
    public static final String CONTACT = "{contacto}";
    public static final String COMPANY = "{empresa}";
    public static final String EMPLOYEE = "{funcionario}";
    public static final String INVOICE_TABLE = "{tabla_facturas}";
    public static final String OVERDUE_TABLE = "{tabla_vencidas}";
    public static final String UPCOMING_TABLE = "{tabla_por_vencer}";
    public static final String TOTALS = "{totales}";
    public static final String PIA_COMPLEMENT = "{complemento_pia}";
    /**
     * Matches any brace-enclosed run of letters and underscores in any case; something like {abc1}
     * or {a b} is not matched and so is never checked.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{[a-z_]+\\}", Pattern.CASE_INSENSITIVE);
    /**
     * allowedTokens exposes this set, which leaves out {complemento_pia} even though KNOWN_TOKENS
     * accepts it in a body.
     */
    private static final Set<String> TOKENS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(CLIENT,
            CONTACT, COMPANY, EMPLOYEE, INVOICE_TABLE, OVERDUE_TABLE, UPCOMING_TABLE, TOTALS)));
    private static final Set<String> KNOWN_TOKENS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            CLIENT, CONTACT, COMPANY, EMPLOYEE, INVOICE_TABLE, OVERDUE_TABLE, UPCOMING_TABLE, TOTALS,
            PIA_COMPLEMENT)));
    /**
     * Subjects may only use the four text placeholders, so a table, totals or complement marker in
     * a subject fails validation.
     */
    private static final Set<String> SUBJECT_TOKENS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            CLIENT, CONTACT, COMPANY, EMPLOYEE)));

    private CollectionMailTemplates() {
    }

    /** One resolved summary pattern. */
    public static final class Template {
        /**
         * Holds the AD_Client_ID of the chosen binding row, so a value of 0 means the System
         * pattern was used.
         */
        public final int ownerClientId;
        public final String subject;
        public final String body;
        /**
         * After load, piaMode is NONE or COMPLEMENT and deliveryMode is AUTO, DRAFT or DISABLED.
         */
        public final String piaMode;
        public final String deliveryMode;

        public Template(final int ownerClientId, final String subject, final String body, final String piaMode,
                final String deliveryMode) {
            this.ownerClientId = ownerClientId;
            this.subject = subject;
            this.body = body;
            this.piaMode = piaMode;
            this.deliveryMode = deliveryMode;
        }
    }

    /** Loads the active collection-summary binding visible to the active role. */
    public static Template load(final int clientId) {
        // The caller may only ask for the company already set in the context; a negative id or any
        // other company is refused before any query runs.
        if (clientId < 0 || clientId != Env.getAD_Client_ID(Env.getCtx()))
            throw new SecurityException("Falta una compañía activa válida.");
        final MRole role = AssistantSecurity.requireRole(Env.getCtx());
        // Table ids are looked up by name, and requireColumns rejects a non-positive id, so a
        // missing table surfaces as a SecurityException.
        final int binding = MTable.getTable_ID("EKT_MailTemplateBinding");
        final int mailText = MTable.getTable_ID("R_MailText");
        final int translation = MTable.getTable_ID("R_MailText_Trl");
        requireColumns(role, binding, "EKT_MailTemplateBinding_ID", "AD_Client_ID", "AD_Org_ID", "OriginType",
                "OriginKey", "R_MailText_ID", "PIAMode", "DeliveryMode", "IsActive");
        requireColumns(role, mailText, "R_MailText_ID", "AD_Client_ID", "MailHeader", "MailText", "MailText2",
                "MailText3", "IsActive");
        requireColumns(role, translation, "R_MailText_ID", "AD_Language", "MailHeader", "MailText", "MailText2",
                "MailText3", "IsActive", "IsTranslated");
        // An empty translated header falls back to the base header, while each body part falls
        // back only when the translated part is NULL. In PostgreSQL concat skips NULL arguments.
        // The ORDER BY ranks the company's own binding first, so with bindings for 0 and 1000000
        // and clientId 1000000, LIMIT 1 returns the 1000000 row.
        final String sql = "SELECT b.EKT_MailTemplateBinding_ID,b.AD_Client_ID,m.R_MailText_ID,"
                + "COALESCE(NULLIF(t.MailHeader,''),m.MailHeader),concat(COALESCE(t.MailText,m.MailText),"
                + "COALESCE(t.MailText2,m.MailText2),COALESCE(t.MailText3,m.MailText3)),b.PIAMode,b.DeliveryMode "
                + "FROM adempiere.EKT_MailTemplateBinding b "
                + "JOIN adempiere.R_MailText m ON m.R_MailText_ID=b.R_MailText_ID "
                + "AND m.AD_Client_ID IN (0,?) AND m.IsActive='Y' "
                + "LEFT JOIN adempiere.R_MailText_Trl t ON t.R_MailText_ID=m.R_MailText_ID AND t.AD_Language='es_CL' "
                + "AND t.IsActive='Y' AND t.IsTranslated='Y' WHERE b.AD_Client_ID IN (0,?) AND b.AD_Org_ID=0 "
                + "AND b.OriginType=? AND b.OriginKey=? AND b.IsActive='Y' "
                + "ORDER BY CASE WHEN b.AD_Client_ID=? THEN 0 ELSE 1 END LIMIT 1";
        try (PreparedStatement statement = org.compiere.util.DB.prepareStatement(sql, null)) {
            // Parameters 1, 2 and 5 are all the company id, matching the mail text filter, the
            // binding filter and the ordering case.
            statement.setInt(1, clientId);
            statement.setInt(2, clientId);
            statement.setString(3, ORIGIN);
            statement.setString(4, SUMMARY);
            statement.setInt(5, clientId);
            try (ResultSet rows = statement.executeQuery()) {
                if (!rows.next())
                    throw new IllegalStateException("No existe una plantilla activa COLLECTION/SUMMARY para esta compañía ni en System.");
                // Record access is checked on the chosen binding id (column 1) and mail text id
                // (column 3), so an unreadable company row is refused rather than replaced by the
                // System row.
                if (!role.isRecordAccess(binding, rows.getInt(1), true)
                        || !role.isRecordAccess(mailText, rows.getInt(3), true))
                    throw new SecurityException("El patrón de cobranza no está autorizado para el rol conectado.");
                // Only the subject is trimmed; the body is kept as stored. A blank PIAMode
                // defaults to NONE and a blank DeliveryMode to DRAFT.
                final Template template = new Template(rows.getInt(2), trim(rows.getString(4)), rows.getString(5),
                        mode(rows.getString(6), "NONE", "NONE", "COMPLEMENT"),
                        mode(rows.getString(7), "DRAFT", "AUTO", "DRAFT", "DISABLED"));
                validate(template);
                return template;
            }
        } catch (final SQLException exception) {
            // Database errors are wrapped, so callers see either this exception or the Security,
            // IllegalState or IllegalArgument ones thrown above.
            throw new org.adempiere.exceptions.AdempiereException("No fue posible consultar la plantilla de resumen de cobranza.", exception);
        }
    }

    public static Set<String> allowedTokens() {
        return TOKENS;
    }

    /** Checks the subject, the invoice tables, the summary, the modes and the variables of a template. */
    public static void validate(final Template template) {
        // A null template or blank subject fails first, so the later checks can read the subject
        // safely.
        if (template == null || blank(template.subject))
            throw new IllegalArgumentException("La plantilla de cobranza requiere un asunto.");
        if (template.subject.length() > 500)
            throw new IllegalArgumentException("El asunto de cobranza admite hasta 500 caracteres.");
        // A body may use one combined invoice table or both split tables; a null or blank body
        // meets neither and is rejected by the next check.
        final boolean combined = !blank(template.body) && template.body.contains(INVOICE_TABLE);
        final boolean split = !blank(template.body) && template.body.contains(OVERDUE_TABLE)
                && template.body.contains(UPCOMING_TABLE);
        if (!combined && !split)
            throw new IllegalArgumentException("Inserte Facturas vencidas y Facturas por vencer con los botones del editor.");
        // Mixing the combined marker with either split marker is refused, even when all markers
        // are otherwise present.
        if (combined && (template.body.contains(OVERDUE_TABLE) || template.body.contains(UPCOMING_TABLE)))
            throw new IllegalArgumentException("Use las tablas separadas o Facturas vencidas y por vencer, sin combinarlas.");
        // Each table marker used must appear exactly once; for example a body with
        // {tabla_vencidas} twice and {tabla_por_vencer} once fails here.
        if ((combined && occurrences(template.body, INVOICE_TABLE) != 1)
                || (split && (occurrences(template.body, OVERDUE_TABLE) != 1
                        || occurrences(template.body, UPCOMING_TABLE) != 1)))
            throw new IllegalArgumentException("Cada tabla de cobranza debe aparecer exactamente una vez.");
        if (!template.body.contains(TOTALS))
            throw new IllegalArgumentException("Incluya Resumen con el botón del editor.");
        if (occurrences(template.body, TOTALS) != 1)
            throw new IllegalArgumentException("El resumen de cobranza debe aparecer exactamente una vez.");
        // Exact, case-sensitive comparison: load has already upper-cased the modes, but a directly
        // built template with "draft" fails.
        requireExactMode(template.piaMode, "modo Pía", "NONE", "COMPLEMENT");
        requireExactMode(template.deliveryMode, "modo de entrega", "AUTO", "DRAFT", "DISABLED");
        requireKnownTokens(template.subject, SUBJECT_TOKENS, "asunto");
        requireKnownTokens(template.body, KNOWN_TOKENS, "cuerpo");
    }

    /**
     * Blank input takes the fallback, and other input is trimmed and upper-cased, so " auto "
     * becomes AUTO. Anything outside allowed throws IllegalStateException, which marks bad stored
     * data.
     */
    private static String mode(final String value, final String fallback, final String... allowed) {
        final String selected = blank(value) ? fallback : value.trim().toUpperCase(java.util.Locale.ROOT);
        for (final String candidate : allowed)
            if (candidate.equals(selected))
                return selected;
        throw new IllegalStateException("La plantilla de cobranza tiene una política no válida.");
    }

    /**
     * Unlike mode, this does no trimming, case folding or defaulting, and a null value always
     * fails.
     */
    private static void requireExactMode(final String value, final String label, final String... allowed) {
        for (final String candidate : allowed)
            if (candidate.equals(value))
                return;
        throw new IllegalArgumentException("La plantilla de cobranza tiene un " + label + " no válido.");
    }

    /**
     * Each matched marker is lower-cased before lookup, so {CLIENTE} passes while an unknown
     * {otro} names the offending text in the error.
     */
    private static void requireKnownTokens(final String value, final Set<String> allowed, final String field) {
        final Matcher matcher = TOKEN.matcher(value == null ? "" : value);
        while (matcher.find())
            if (!allowed.contains(matcher.group().toLowerCase(java.util.Locale.ROOT)))
                throw new IllegalArgumentException("Variable no admitida en el " + field + ": " + matcher.group());
    }

    /**
     * Counts non-overlapping matches by jumping past each hit; "{totales}x{totales}" gives 2, and
     * a null value gives 0.
     */
    private static int occurrences(final String value, final String token) {
        int count = 0;
        for (int at = 0; value != null && (at = value.indexOf(token, at)) >= 0; at += token.length())
            count++;
        return count;
    }

    /** Checks role access for every specific field consumed by this resolver. */
    private static void requireColumns(final MRole role, final int tableId, final String... columns) {
        // Table-level access is checked before any column lookup, and a null role or non-positive
        // table id is refused the same way.
        if (tableId <= 0 || role == null || !role.isTableAccess(tableId, true))
            throw new SecurityException("El rol conectado no puede consultar patrones de cobranza.");
        // The set ignores case, so a column name returned in different case from AD_Column still
        // removes the matching entry.
        final Set<String> missing = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Collections.addAll(missing, columns);
        // One placeholder per requested column; parameter 1 is the table id, so column values
        // start at index 2.
        final String names = String.join(",", Collections.nCopies(columns.length, "?"));
        final String sql = "SELECT ColumnName,AD_Column_ID FROM adempiere.AD_Column WHERE AD_Table_ID=? "
                + "AND IsActive='Y' AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL "
                + "AND lower(ColumnName) IN (" + names + ")";
        try (PreparedStatement statement = org.compiere.util.DB.prepareStatement(sql, null)) {
            statement.setInt(1, tableId);
            for (int index = 0; index < columns.length; index++)
                statement.setString(index + 2, columns[index].toLowerCase(java.util.Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                // Only active, unencrypted, non-virtual columns the role can read are removed. A
                // column that is missing, inactive, encrypted or computed stays in the set.
                while (rows.next())
                    if (role.isColumnAccess(tableId, rows.getInt(2), true))
                        missing.remove(rows.getString(1));
            }
        } catch (final SQLException exception) {
            throw new org.adempiere.exceptions.AdempiereException(
                    "No fue posible comprobar los campos del patrón de cobranza.", exception);
        }
        // Any requested column left unconfirmed blocks the whole load.
        if (!missing.isEmpty())
            throw new SecurityException("El rol conectado no puede consultar todos los campos del patrón de cobranza.");
    }

    /**
     * Keeps null as null so a missing header reaches validate's blank check.
     */
    private static String trim(final String value) {
        return value == null ? null : value.trim();
    }

    private static boolean blank(final String value) {
        return value == null || value.trim().isEmpty();
    }
}
