/*
 * Guards a cost-review screen, its process and its stored result tables by checking the logged-in
 * role's form, process, table and column permissions, throwing SecurityException or
 * IllegalStateException on failure. Most checks start by resolving the current company from the
 * context, and read checks funnel into a column check that compares requested names against the
 * data dictionary. Write checks add form write access, table write access and per-column write
 * access, and they count dictionary rows to detect a schema update that has not been installed.
 * scope builds a SQL EXISTS predicate that ties an outer query alias to the current client, that
 * client's organisations and the role's access rules.
 */
package org.telnolia.costreview;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.ClientCustomizationAdministrationService;
import org.compiere.model.MRole;
import org.compiere.model.MTable;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Permission checks for the cost-review tool. */
public final class CostReviewSecurity {

    /**
     * Tables owned by the tool; membership decides which write and scope paths apply, and
     * AJ_CostReviewRule is a member but is refused for result reads and needs full table write
     * access for output writes.
     */
    private static final Set<String> OWN = new HashSet<>(Arrays.asList(
        "AJ_CostReviewRun", "AJ_CostReviewMonth", "AJ_CostReviewIssue", "AJ_CostReviewHistory",
        "AJ_CostReviewRule", "AJ_CostReviewCase", "AJ_CostReviewAnalystRole"));

    private CostReviewSecurity() {
    }

    /**
     * For client 11 this returns "COMPANY:11"; a client ID of zero or below throws, so other
     * checks call it first just to reject a context without a company.
     */
    public static String companyStamp(Properties ctx) {
        int clientId = Env.getAD_Client_ID(ctx);
        if (clientId <= 0) {
            throw new SecurityException("Seleccione una compañía para revisar sus costos.");
        }
        return "COMPANY:" + clientId;
    }

    /**
     * Appends user, role and organisation IDs to the company stamp, e.g. "COMPANY:11:100:102:0",
     * and inherits its company check.
     */
    public static String executionIdentity(Properties ctx) {
        return companyStamp(ctx) + ":" + Env.getAD_User_ID(ctx)
            + ":" + Env.getAD_Role_ID(ctx) + ":" + Env.getAD_Org_ID(ctx);
    }

    public static void requireFormRead(Properties ctx) {
        // Called only for its company check; the returned stamp is discarded.
        companyStamp(ctx);
        int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM "
            + "adempiere.AD_Form WHERE Classname='org.telnolia.apps.form.WCostReview' AND AD_Client_ID=0 AND IsActive='Y'");
        AssistantSecurity.requireFormRead(ctx, formId);
    }

    /**
     * Results are readable through either route: any form access entry, or explicit access to the
     * AJ_CostReview process.
     */
    public static void requireResultsRead(Properties ctx) {
        companyStamp(ctx);
        MRole role = AssistantSecurity.requireRole(ctx);
        int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM "
            + "adempiere.AD_Form WHERE Classname='org.telnolia.apps.form.WCostReview' AND AD_Client_ID=0 AND IsActive='Y'");
        // Any non-null form access entry is enough here, whereas requireFormWrite only accepts
        // Boolean.TRUE.
        if (formId > 0 && role.getFormAccess(formId) != null) return;
        int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM "
            + "adempiere.AD_Process WHERE Value='AJ_CostReview' AND IsActive='Y'");
        // Process access must be exactly Boolean.TRUE; a null or false value falls through to the
        // exception.
        if (processId > 0 && Boolean.TRUE.equals(role.getProcessAccess(processId))) return;
        throw new SecurityException("El rol no tiene acceso a los resultados del monitor de costos.");
    }

    public static void requireResultFields(Properties ctx, String table, String... columns) {
        // The rule table is in OWN but is rejected here, so its columns can never be read through
        // the result-field path.
        if (!OWN.contains(table) || "AJ_CostReviewRule".equals(table)) {
            throw new SecurityException("Tabla de resultados inválida.");
        }
        requireReportColumns(ctx, table, columns);
    }

    /** Reference labels are read-only and limited to the listed columns. */
    public static void requireProductLabels(Properties ctx) {
        // Goes through requireReportColumns, so the caller also needs results access, not just
        // read access to M_Product.
        requireReportColumns(ctx, "M_Product", "M_Product_ID", "Value", "Name", "AD_Client_ID", "AD_Org_ID");
    }

    public static void requireOrganizationLabels(Properties ctx) {
        requireReportColumns(ctx, "AD_Org", "AD_Org_ID", "AD_Client_ID", "Name", "IsActive");
    }

    /** Requires the installed schema update and only the preferences surfaced by this screen. */
    public static void requireMonitorPreferences(Properties ctx) {
        // Both new columns must be present and active in the dictionary, giving exactly 2; a count
        // of 0 or 1 means the schema update is missing.
        if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere"
                + ".AD_Column c JOIN adempiere"
                + ".AD_Table t ON t.AD_Table_ID=c.AD_Table_ID WHERE t.TableName='AJ_ClientCustomization'"
                + " AND c.ColumnName IN ('CostReviewProductionPct','IsCostReviewIncludePending') AND c.IsActive='Y'") != 2) {
            throw new IllegalStateException("Instala primero la actualización de seguimiento de costos para esta versión.");
        }
        // A mutable list so the optional auto-analyze column can be appended below.
        List<String> columns = new ArrayList<String>(Arrays.asList("IsCostReviewEnabled", "CostReviewMonths",
            "CostReviewCostPct", "CostReviewMarginPct", "CostReviewProductionPct", "IsCostReviewIncludePending",
            "CostReviewMinHistory", "CostReviewModel_ID", "CostReviewMaxCases", "CostReviewMaxProducts",
            "CostReviewTimeout", "IsCostReviewAutoCorrect", "IsCostReviewMissingCost"));
        // Checks the physical column in lower case, as PostgreSQL stores unquoted identifiers. The
        // column is required only if it exists both in the database and as an active dictionary
        // entry, so installations without it still pass.
        int autoColumn = DB.getSQLValueEx(null, "SELECT COUNT(*) FROM information_schema.columns"
            + " WHERE table_schema='adempiere' AND table_name='aj_clientcustomization' AND column_name='iscostreviewautoanalyze'");
        if (autoColumn > 0) {
            if (DB.getSQLValueEx(null, "SELECT COUNT(*) FROM adempiere"
                    + ".AD_Column c JOIN adempiere"
                    + ".AD_Table t ON t.AD_Table_ID=c.AD_Table_ID WHERE t.TableName='AJ_ClientCustomization'"
                    + " AND c.ColumnName='IsCostReviewAutoAnalyze' AND c.IsActive='Y'") > 0) {
                columns.add("IsCostReviewAutoAnalyze");
            }
        }
        requireReportColumns(ctx, "AJ_ClientCustomization", columns.toArray(new String[0]));
    }

    /** Prevents reports from reading a shared deployment before this company stamps its rows. */
    public static void requireSharedStorageReady(Properties ctx) {
        String companyStamp = companyStamp(ctx);
        String[] tables = new String[]{"AJ_CostReviewRun", "AJ_CostReviewMonth", "AJ_CostReviewIssue", "AJ_CostReviewHistory"};
        for (String table : tables) {
            // Returns 1 if any row of this client has an AccessStamp different from the company
            // stamp; IS DISTINCT FROM makes a NULL stamp count as pending, where a plain
            // inequality would skip it.
            int pending = DB.getSQLValueEx(null, "SELECT CASE WHEN EXISTS(SELECT 1 FROM "
                + "adempiere." + table
                    + " WHERE AD_Client_ID=? AND AccessStamp IS DISTINCT FROM ?) THEN 1 ELSE 0 END",
                Integer.valueOf(Env.getAD_Client_ID(ctx)), companyStamp);
            if (pending != 0) {
                throw new IllegalStateException("Aplique primero el SQL de resultados compartidos de esta compañía; los análisis guardados se conservan.");
            }
        }
    }

    /**
     * Runs in this order: results access, then read access to the table, then column checks. Each
     * requested name is validated and lower-cased into a set, and every readable dictionary column
     * removes its name. Anything left over is unknown, inactive, encrypted, virtual or hidden from
     * the role, and causes a throw. For example, asking M_Product for Value and Foo leaves "foo"
     * in the set, so the call fails.
     */
    private static void requireReportColumns(Properties ctx, String table, String... columns) {
        requireResultsRead(ctx);
        MRole role = AssistantSecurity.requireRole(ctx);
        int tableId = MTable.getTable_ID(table);
        if (tableId <= 0 || !role.isTableAccess(tableId, true)) {
            throw new SecurityException("Sin acceso a los resultados de costos.");
        }
        Set<String> needed = new HashSet<String>();
        for (String column : columns) {
            // Rejects malformed names before they are compared with the dictionary.
            identifier(column);
            // Lower-casing on both sides makes the match case-insensitive, so "value" satisfies a
            // dictionary column named "Value".
            needed.add(column.toLowerCase(Locale.ROOT));
        }
        // Encrypted columns and ColumnSQL (computed) columns are never returned, so requesting one
        // always ends in the final exception.
        try (PreparedStatement statement = DB.prepareStatement("SELECT AD_Column_ID,ColumnName FROM "
                + "adempiere.AD_Column WHERE AD_Table_ID=? AND IsActive='Y'"
                + " AND COALESCE(IsEncrypted,'N')='N' AND ColumnSQL IS NULL", null)) {
            statement.setInt(1, tableId);
            try (ResultSet reader = statement.executeQuery()) {
                while (reader.next()) {
                    // The true argument asks for read-only access, which is enough for reporting.
                    if (role.isColumnAccess(tableId, reader.getInt(1), true)) {
                        needed.remove(reader.getString(2).toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible validar los campos de resultados.", ex);
        }
        if (!needed.isEmpty()) {
            throw new SecurityException("Sin acceso a los campos solicitados del monitor.");
        }
    }

    /**
     * Requires a company and explicit access to the AJ_CostReview process. A missing company
     * raises the same message as a missing process, unlike companyStamp.
     */
    public static void requireProcess(Properties ctx) {
        MRole role = AssistantSecurity.requireRole(ctx);
        int processId = DB.getSQLValueEx(null, "SELECT AD_Process_ID FROM "
            + "adempiere.AD_Process WHERE Value='AJ_CostReview' AND IsActive='Y'");
        if (Env.getAD_Client_ID(ctx) <= 0 || processId <= 0
                || !Boolean.TRUE.equals(role.getProcessAccess(processId))) {
            throw new SecurityException("El rol conectado no puede ejecutar el monitor de costos de esta compañía.");
        }
    }

    public static void requireOutputWrite(Properties ctx, String table) {
        // Unknown tables are rejected before any role lookup.
        if (!OWN.contains(table)) throw new SecurityException("Tabla de resultados inválida.");
        requireProcess(ctx);
        if ("AJ_CostReviewRule".equals(table)) {
            // Rule rows go through AssistantSecurity's table-write check; the other result tables
            // only need isTableAccess with read-only false.
            AssistantSecurity.requireTableWrite(ctx, MTable.getTable_ID(table));
        } else if (!AssistantSecurity.requireRole(ctx).isTableAccess(MTable.getTable_ID(table), false)) {
            throw new SecurityException("El rol no puede guardar resultados del monitor.");
        }
    }

    public static void requireHumanReviewRead(Properties ctx) {
        // Requires form read access plus readable access to every listed case column.
        requireFormRead(ctx);
        requireResultFields(ctx, "AJ_CostReviewCase", "AJ_CostReviewCase_ID", "AJ_CostReviewIssue_ID", "AD_Client_ID",
            "AD_Org_ID", "IsActive", "M_Product_ID", "Status", "Reason", "IssueDate", "RequestedBy",
            "RequestedAt", "SeenBy", "SeenAt", "AnalyzedBy", "AnalyzedAt", "FinishedBy", "FinishedAt",
            "ReviewedThrough");
    }

    public static void requireHumanReviewWrite(Properties ctx) {
        // The order is company, editable form, case reading, table write, then each tracking
        // column. The earliest failing check decides which exception is thrown.
        companyStamp(ctx);
        requireFormWrite(ctx);
        requireHumanReviewRead(ctx);
        int table = MTable.getTable_ID("AJ_CostReviewCase");
        MRole role = AssistantSecurity.requireRole(ctx);
        if (table <= 0 || !role.isTableAccess(table, false)) {
            throw new SecurityException("El rol no puede actualizar revisiones humanas.");
        }
        // Unlike requireReportColumns, this query does not filter encrypted or computed columns;
        // it only matches the eleven tracking column names.
        try (PreparedStatement statement = DB.prepareStatement("SELECT AD_Column_ID FROM "
                + "adempiere.AD_Column WHERE AD_Table_ID=? AND lower(ColumnName) IN ('status','reason',"
                + "'requestedat','requestedby','seenat','seenby','analyzedat','analyzedby','finishedat','finishedby',"
                + "'reviewedthrough') AND IsActive='Y'", null)) {
            statement.setInt(1, table);
            int count = 0;
            try (ResultSet reader = statement.executeQuery()) {
                while (reader.next()) {
                    count++;
                    // A single non-writable tracking column stops the loop at once with a
                    // SecurityException.
                    if (!role.isColumnAccess(table, reader.getInt(1), false)) {
                        throw new SecurityException("El rol no puede modificar los campos de seguimiento.");
                    }
                }
            }
            // Runs only after every returned column has passed, so a role that can write them all
            // but finds only 10 entries gets an IllegalStateException pointing to the dictionary
            // update.
            if (count != 11) throw new IllegalStateException("Falta actualizar el diccionario de seguimiento de costos.");
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible validar los permisos de seguimiento.", ex);
        }
    }

    /** Reading is weaker than review, but must still preserve row/table/column boundaries. */
    public static void requireHumanSeenWrite(Properties ctx) {
        // Needs case read access but not form write access, and write access only to SeenAt,
        // SeenBy, Updated and UpdatedBy, which must all exist so the count is 4.
        requireHumanReviewRead(ctx);
        int table = MTable.getTable_ID("AJ_CostReviewCase");
        MRole role = AssistantSecurity.requireRole(ctx);
        if (!role.isTableAccess(table, false)) {
            throw new SecurityException("El rol no puede registrar la lectura de revisiones.");
        }
        try (PreparedStatement statement = DB.prepareStatement("SELECT AD_Column_ID FROM "
                + "adempiere"
                + ".AD_Column WHERE AD_Table_ID=? AND IsActive='Y' AND lower(ColumnName) IN ('seenat','seenby','updated','updatedby')",
                null)) {
            statement.setInt(1, table);
            int count = 0;
            try (ResultSet reader = statement.executeQuery()) {
                while (reader.next()) {
                    count++;
                    if (!role.isColumnAccess(table, reader.getInt(1), false)) {
                        throw new SecurityException("El rol no puede modificar los campos de lectura.");
                    }
                }
            }
            // A count other than 4 means the dictionary lacks one of the four columns.
            if (count != 4) {
                throw new IllegalStateException("Falta actualizar los campos de lectura del seguimiento de costos.");
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No fue posible validar los permisos de lectura de revisiones.", ex);
        }
    }

    /** Configuration is narrower than executing the form itself. */
    public static void requireConfigurationWrite(Properties ctx) {
        // The editable form is checked before the company-level configuration permission for the
        // current client.
        requireFormWrite(ctx);
        if (!ClientCustomizationAdministrationService.canEditConfiguration(ctx, Env.getAD_Client_ID(ctx))) {
            throw new SecurityException("El rol no puede editar la configuración de la compañía.");
        }
    }

    private static void requireFormWrite(Properties ctx) {
        int formId = DB.getSQLValueEx(null, "SELECT AD_Form_ID FROM "
            + "adempiere.AD_Form WHERE Classname='org.telnolia.apps.form.WCostReview' AND AD_Client_ID=0 AND IsActive='Y'");
        // A form ID of zero or below, or any access value other than Boolean.TRUE, is rejected.
        if (formId <= 0 || !Boolean.TRUE.equals(AssistantSecurity.requireRole(ctx).getFormAccess(formId))) {
            throw new SecurityException("El rol no tiene acceso editable al monitor de costos.");
        }
    }

    /**
     * Returns an EXISTS(...) fragment to be ANDed into a caller's query, which must already use
     * alias for table. The inner copy is named "cr_" + alias so it cannot collide with the outer
     * one. For example, scope(ctx, "AJ_CostReviewIssue", "i", ...) with client 11 yields
     * EXISTS(SELECT 1 FROM adempiere.AJ_CostReviewIssue cr_i WHERE
     * cr_i.AJ_CostReviewIssue_ID=i.AJ_CostReviewIssue_ID AND cr_i.AD_Client_ID=11 AND ...), plus
     * the role's access clauses.
     */
    public static String scope(Properties ctx, String table, String alias, String... columns) {
        // Both names are concatenated into SQL, so they are checked against the identifier pattern
        // first.
        identifier(table); identifier(alias);
        if (OWN.contains(table) && !"AJ_CostReviewRule".equals(table)) {
            // Owned result tables reuse the result-field check and are joined on the <table>_ID
            // key column.
            requireResultFields(ctx, table, columns);
            MRole role = AssistantSecurity.requireRole(ctx);
            String inside = "cr_" + alias;
            String sql = "SELECT 1 FROM adempiere." + table + " " + inside + " WHERE "
                + inside + "." + table + "_ID=" + alias + "." + table + "_ID"
                + " AND " + inside + ".AD_Client_ID=" + Env.getAD_Client_ID(ctx)
                + " AND (" + inside + ".AD_Org_ID=0 OR EXISTS(SELECT 1 FROM "
                + "adempiere.AD_Org cr_org WHERE cr_org.AD_Org_ID=" + inside + ".AD_Org_ID"
                + " AND cr_org.AD_Client_ID=" + Env.getAD_Client_ID(ctx) + "))";
            // The role's access SQL is applied to the inner alias in read mode, so organisation
            // and record restrictions also limit which outer rows match.
            return "EXISTS(" + role.addAccessSQL(sql, inside, true, false) + ")";
        }
        // Other tables are matched on their dictionary key column and limited to
        // the current client and the role's access.
        MRole role = AssistantSecurity.requireRole(ctx);
        int tableId = MTable.getTable_ID(table);
        if (tableId <= 0) throw new SecurityException("No existe la tabla autorizada.");
        // Other tables need their requested fields approved by AssistantSecurity rather than by
        // requireReportColumns.
        AssistantSecurity.requireFields(ctx, tableId, columns);
        // If no active key column exists, the result is not a valid identifier, so the next call
        // throws.
        String key = DB.getSQLValueStringEx(null, "SELECT ColumnName FROM "
            + "adempiere.AD_Column WHERE AD_Table_ID=? AND IsKey='Y' AND IsActive='Y'", Integer.valueOf(tableId));
        identifier(key);
        String inside = "cr_" + alias;
        String sql = "SELECT 1 FROM adempiere." + table + " " + inside + " WHERE "
            + inside + "." + key + "=" + alias + "." + key + " AND " + inside + ".AD_Client_ID=" + Env.getAD_Client_ID(ctx)
            + " AND (" + inside + ".AD_Org_ID=0 OR EXISTS(SELECT 1 FROM "
            + "adempiere.AD_Org cr_org WHERE cr_org.AD_Org_ID=" + inside + ".AD_Org_ID"
            + " AND cr_org.AD_Client_ID=" + Env.getAD_Client_ID(ctx) + "))";
        // Document lines also require access to their header; headers are limited
        // to the sales and/or purchase side whose window the role can open.
        String parent = "C_InvoiceLine".equals(table) ? "C_Invoice"
            : "M_InOutLine".equals(table) ? "M_InOut" : "C_OrderLine".equals(table) ? "C_Order" : null;
        // Line tables recurse once into their header with IsSOTrx among the required fields.
        // Header tables are never line tables, so the recursion stops there.
        if (parent != null) {
            String parentAlias = "crp_" + alias;
            sql += " AND EXISTS(SELECT 1 FROM adempiere." + parent + " " + parentAlias
                + " WHERE " + parentAlias + "." + parent + "_ID=" + inside + "." + parent + "_ID AND "
                + scope(ctx, parent, parentAlias, parent + "_ID", "IsSOTrx") + ")";
        } else if (Arrays.asList("C_Invoice", "M_InOut", "C_Order").contains(table)) {
            // The table's sales window (AD_Window_ID) and purchase window (PO_Window_ID) determine
            // which side of the documents the role may see.
            int sales = DB.getSQLValueEx(null, "SELECT COALESCE(AD_Window_ID,0) FROM "
                + "adempiere.AD_Table WHERE AD_Table_ID=?", Integer.valueOf(tableId));
            int purchase = DB.getSQLValueEx(null, "SELECT COALESCE(PO_Window_ID,0) FROM "
                + "adempiere.AD_Table WHERE AD_Table_ID=?", Integer.valueOf(tableId));
            boolean canSales = sales > 0 && role.getWindowAccess(sales) != null;
            boolean canPurchase = purchase > 0 && role.getWindowAccess(purchase) != null;
            if (!canSales && !canPurchase) {
                throw new SecurityException("Sin acceso al documento de origen.");
            }
            // With only the sales window open, the filter becomes IsSOTrx='Y'; with only the
            // purchase window, 'N'. With both open, no filter is added, and with neither the check
            // above has already thrown.
            if (!canSales || !canPurchase) {
                sql += " AND " + inside + ".IsSOTrx='" + (canSales ? "Y" : "N") + "'";
            }
        }
        return "EXISTS(" + role.addAccessSQL(sql, inside, true, false) + ")";
    }

    private static void identifier(String name) {
        // Accepts only a leading letter followed by letters, digits or underscores, so null, empty
        // strings, dots, spaces and quotes all throw before reaching SQL text.
        if (name == null || !name.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new SecurityException("Identificador inválido.");
        }
    }
}
