/*
 * Estimates how many rows an interactive report would select by finding its table and filters and
 * counting through a Query with the access filter applied. The table comes from an attached print
 * format, the report view or the process's own print format, in that order, and the view's where
 * clause is added with context variables resolved. The count is skipped and -1 returned when the
 * process help asks for it, no table is found, or the table has an AD_PInstance_ID column. A
 * separate helper reads a per-company interactive row limit.
 */
package org.compiere.print;

import java.util.Properties;

import org.compiere.model.MProcess;
import org.compiere.model.MQuery;
import org.compiere.model.MReportView;
import org.compiere.model.MTable;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Util;

/**
 * Counts selected rows for an interactive report, applying table access
 * and context rules.
 */
public final class ReportRowCountService {

    /** Marks an interactive report which deliberately omits the pre-count. */
    private static final String SKIP_COUNT_HELP = "No ejecutar conteo";

    /** Returned when no count is available. */
    public static final int COUNT_NOT_AVAILABLE = -1;

    /** Default interactive row limit used when the company has no limit. */
    public static final int DEFAULT_INTERACTIVE_ROW_LIMIT = 1500;

    private ReportRowCountService() {
        // Utility class.
    }

    /** Counts selected rows, or <code>-1</code> when no reliable count exists. */
    public static int countSelectedRows(Properties ctx, ProcessInfo processInfo) {
        // The instance id is required because the non-form path builds the query from that process
        // instance.
        if (ctx == null || processInfo == null || processInfo.getAD_Process_ID() <= 0
                || processInfo.getAD_PInstance_ID() <= 0) {
            throw new IllegalArgumentException("No existe una instancia válida para contar el reporte.");
        }
        MProcess process = new MProcess(ctx, processInfo.getAD_Process_ID(), null);
        if (isSkipCountHelp(process.getHelp())) return COUNT_NOT_AVAILABLE;

        ReportSource source = resolveSource(ctx, processInfo, process);
        if (source == null) return COUNT_NOT_AVAILABLE;
        MTable table = MTable.get(ctx, source.tableId);
        if (table == null || Util.isEmpty(table.getTableName(), true)) {
            throw new IllegalArgumentException("No se encontró la tabla del reporte.");
        }
        // Tables with an AD_PInstance_ID column are not counted.
        if (table.getColumn("AD_PInstance_ID") != null) return COUNT_NOT_AVAILABLE;
        MQuery query;
        // A form format run for a single record counts just that record by its key: the first key
        // column of a single-key table, or else <TableName>_ID.
        if (source.form && processInfo.getRecord_ID() > 0) {
            String keyColumn = table.isSingleKey() ? table.getKeyColumns()[0]
                : table.getTableName() + "_ID";
            query = MQuery.getEqualQuery(keyColumn, processInfo.getRecord_ID());
        } else {
            query = MQuery.get(ctx, processInfo.getAD_PInstance_ID(), table.getTableName());
        }
        query.setWindowNo(processInfo.getWindowNo());
        if (!Util.isEmpty(source.whereClause, true)) {
            query.addRestriction(Env.parseContext(ctx, processInfo.getWindowNo(),
                source.whereClause, false));
        }
        // An inactive query adds no restriction, so the count covers every row the access filter
        // allows.
        String whereClause = query.isActive() ? query.getWhereClause(true) : null;
        return new Query(ctx, table, whereClause, null).setApplyAccessFilter(true, false).count();
    }

    /**
     * Reads the interactive row limit from the Slogan of the company's client info.
     * An empty, invalid or non-positive value keeps the given default.
     */
    public static int resolveInteractiveRowLimit(Properties ctx, int defaultLimit) {
        // Reads the company from the context on each call. For example, a Slogan of " 2500 " gives
        // 2500, while "0", "-5" or "abc" give the default.
        if (ctx == null || defaultLimit <= 0) {
            throw new IllegalArgumentException("El límite predeterminado del reporte debe ser positivo.");
        }
        String configured = DB.getSQLValueString(null,
            "SELECT Slogan FROM AD_ClientInfo WHERE AD_Client_ID=?", Env.getAD_Client_ID(ctx));
        if (Util.isEmpty(configured, true)) return defaultLimit;
        try {
            int value = Integer.parseInt(configured.trim());
            return value > 0 ? value : defaultLimit;
        } catch (NumberFormatException ignored) {
            return defaultLimit;
        }
    }

    /**
     * Example: an attached format with no table but with a report view takes the view's table and
     * where clause. With neither, the process's own print format supplies the table and form flag,
     * but never a where clause.
     */
    private static ReportSource resolveSource(Properties ctx, ProcessInfo processInfo,
            MProcess process) {
        // An attached print format takes precedence over the process's report view.
        MPrintFormat format = attachedFormat(processInfo);
        int reportViewId = format == null ? process.getAD_ReportView_ID()
            : format.getAD_ReportView_ID();
        int tableId = format == null ? 0 : format.getAD_Table_ID();
        boolean form = format != null && format.isForm();
        String whereClause = null;
        if (reportViewId > 0) {
            MReportView reportView = MReportView.get(ctx, reportViewId);
            if (reportView != null && reportView.get_ID() > 0) {
                if (tableId <= 0) tableId = reportView.getAD_Table_ID();
                whereClause = reportView.getWhereClause();
            }
        }
        if (tableId <= 0 && process.getAD_PrintFormat_ID() > 0) {
            format = MPrintFormat.get(ctx, process.getAD_PrintFormat_ID(), false);
            if (format != null) {
                tableId = format.getAD_Table_ID();
                form = format.isForm();
            }
        }
        return tableId > 0 ? new ReportSource(tableId, whereClause, form) : null;
    }

    /**
     * Trims the text, drops one trailing semicolon and compares ignoring case, so " no ejecutar
     * conteo; " matches.
     */
    public static boolean isSkipCountHelp(String help) {
        if (Util.isEmpty(help, true)) return false;
        String normalized = help.trim();
        if (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        return SKIP_COUNT_HELP.equalsIgnoreCase(normalized);
    }

    /**
     * Returns the print format attached as transient or serializable object, if any.
     */
    private static MPrintFormat attachedFormat(ProcessInfo processInfo) {
        // The transient object is preferred; the serializable one is tried only when the transient
        // one is not a print format.
        Object value = processInfo.getTransientObject();
        if (!(value instanceof MPrintFormat)) value = processInfo.getSerializableObject();
        return value instanceof MPrintFormat ? (MPrintFormat) value : null;
    }

    /**
     * Holds the table, the optional view where clause and the form flag resolved for one count.
     */
    private static final class ReportSource {
        private final int tableId;
        private final String whereClause;
        private final boolean form;

        private ReportSource(int tableId, String whereClause, boolean form) {
            this.tableId = tableId;
            this.whereClause = whereClause;
            this.form = form;
        }
    }
}
