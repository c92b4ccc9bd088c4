/*
 * Runs caller-written report queries against a fixed set of ERP tables after compiling them with
 * IlwaSqlCompiler, which is given source as the resolver for table names. execute, export and
 * reportPage check paging limits and go through read. read compiles the query, runs it on a
 * read-only connection and builds a Page of typed, size-capped rows with optional column sums.
 * source turns each allowed table into a SELECT of readable columns limited by the tenant scope
 * predicate and the role's access SQL. describeSources lists what a role may use, and
 * describeQuery and validate check a query's columns without fetching rows.
 */
package org.telnolia.ai.ilwa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.Env;

/** Executes validated Ilwa queries using the caller role and request context only. */
public final class IlwaSqlQuery {

    /**
     * Lower-case table names the compiler may resolve; source lower-cases the requested name
     * first, so "C_Order" and "c_order" both match, and any other name is refused with a
     * SecurityException.
     */
    private static final Set<String> SOURCES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "c_order", "c_orderline", "m_inout", "m_inoutline", "c_invoice",
            "c_invoiceline", "c_bpartner", "c_bpartner_location", "c_location",
            "m_product", "m_product_category", "c_uom", "m_pricelist",
            "m_pricelist_version", "m_productprice", "m_warehouse",
            "m_locator", "c_currency", "c_payment", "c_paymentterm", "ad_org",
            "c_tax")));
    /**
     * Cap of 8 MiB (8,388,608) on the estimated size of one page, checked while rows are read.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private IlwaSqlQuery() {}

    /**
     * Result column as reported by JDBC metadata: key is the column label and also the map key in
     * each row, and jdbcType is a java.sql.Types code that withTotals uses to decide which columns
     * can be summed.
     */
    public static final class Column {
        public final String key;
        public final int jdbcType;
        public final int scale;
        Column(String key, int jdbcType, int scale) {
            this.key = key;
            this.jdbcType = jdbcType;
            this.scale = scale;
        }
    }

    /**
     * One page of results: hasMore is true when a row beyond the page size was seen, canExport
     * combines role and per-table export rights, and totals maps requested keys to sums over the
     * whole query, empty when none were asked for.
     */
    public static final class Page {
        public final List<Column> columns;
        public final List<java.util.Map<String, Object>> rows;
        public final boolean hasMore;
        public final boolean canExport;
        public final java.util.Map<String, Object> totals;
        Page(List<Column> columns, List<java.util.Map<String, Object>> rows,
                boolean hasMore, boolean canExport) {
            this(columns, rows, hasMore, canExport, Collections.emptyMap());
        }
        /**
         * Used by withTotals to attach sums; the package-private constructor leaves totals empty.
         */
        private Page(List<Column> columns, List<java.util.Map<String, Object>> rows,
                boolean hasMore, boolean canExport, java.util.Map<String, Object> totals) {
            this.columns = Collections.unmodifiableList(columns);
            this.rows = Collections.unmodifiableList(rows);
            this.hasMore = hasMore;
            this.canExport = canExport;
            this.totals = Collections.unmodifiableMap(totals);
        }
    }

    public static Page execute(Properties ctx, String sql,
            java.util.Map<String, Object> parameters, int offset, int pageSize) {
        // Offset 0 to 1,000,000 and page size 1 to 200 are accepted; anything else fails before
        // the role is checked or the query compiled.
        if (offset < 0 || offset > 1000000 || pageSize < 1 || pageSize > 200)
            throw new AdempiereException("Paginación Ilwa fuera de rango.");
        return read(ctx, sql, parameters, offset, pageSize, false);
    }

    public static Page export(Properties ctx, String sql,
            java.util.Map<String, Object> parameters) {
        // Reads up to 10,000 rows from the start; because read fetches one extra row, hasMore here
        // means at least 10,001 rows exist, and the export is refused instead of being returned
        // truncated.
        Page page = read(ctx, sql, parameters, 0, 10_000, true);
        if (page.hasMore)
            throw new AdempiereException("El reporte supera 10000 resultados; aplique filtros antes de exportar.");
        return page;
    }

    private static Page read(Properties ctx, String sql,
            java.util.Map<String, Object> parameters, int offset, int pageSize,
            boolean export) {
        return read(ctx, sql, parameters, offset, pageSize, export, Collections.emptyList());
    }

    public static Page reportPage(Properties ctx, String sql,
            java.util.Map<String, Object> parameters, int offset, int size,
            boolean export, List<String> totals) {
        // Same paging range as execute, plus at most 20 totals; a null list is rejected here
        // because withTotals calls isEmpty on it. When export is true the offset and size are
        // ignored and the 10,000-row export limit applies.
        if (offset < 0 || offset > 1000000 || size < 1 || size > 200
                || totals == null || totals.size() > 20)
            throw new IllegalArgumentException("Página o totales inválidos.");
        Page page = read(ctx, sql, parameters, export ? 0 : offset,
                export ? 10_000 : size, export, totals);
        if (export && page.hasMore)
            throw new AdempiereException("El reporte supera 10000 resultados; aplique filtros antes de exportar.");
        return page;
    }

    private static Page read(Properties ctx, String sql,
            java.util.Map<String, Object> parameters, int offset, int pageSize,
            boolean export, List<String> totals) {
        MRole role = IlwaSecurity.requireRole(ctx);
        Env.getAD_Client_ID(ctx);
        // Single-element array so the resolver lambda can lower it: it starts as the role's
        // general export right, and source ANDs in the export right of each table it resolves, so
        // one non-exportable table disables export for the whole query.
        boolean[] needsExport = new boolean[] { role.isCanExport() };
        IlwaSqlCompiler.Compiled compiled = compile(ctx, role, sql, parameters, needsExport);
        // Checked only after compilation, because only then has every resolved table contributed
        // to the flag.
        if (export && !needsExport[0])
            throw new SecurityException("El rol no permite exportar este reporte.");
        try (Connection connection = DB.getConnectionRO()) {
            // Autocommit off with repeatable read keeps the page query and the totals query in
            // withTotals inside one transaction, so both read the same snapshot.
            connection.setAutoCommit(false);
            connection.setReadOnly(true);
            connection.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            // LIMIT and OFFSET are appended after the compiled SQL, so their placeholders come
            // after every compiled parameter.
            try (PreparedStatement statement = connection.prepareStatement(
                    compiled.sql + " LIMIT ? OFFSET ?")) {
                statement.setQueryTimeout(30);
                // One row more than the page is fetched so the loop can tell whether another page
                // exists; for pageSize 50 the query asks for 51 rows.
                statement.setMaxRows(pageSize + 1);
                int index = 1;
                for (Object value : compiled.parameters) {
                    validateValue(value);
                    statement.setObject(index++, value);
                }
                statement.setInt(index++, pageSize + 1);
                statement.setInt(index, offset);
                try (ResultSet result = statement.executeQuery()) {
                    List<Column> columns = columns(result.getMetaData());
                    List<java.util.Map<String, Object>> rows = new ArrayList<>();
                    int bytes = 0;
                    while (result.next()) {
                        // A row arriving when the page is already full is the extra one: it is
                        // dropped and hasMore is set.
                        if (rows.size() == pageSize)
                            return withTotals(connection, compiled, new Page(columns, rows, true, needsExport[0]), totals);
                        java.util.Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            Object value = result.getObject(i);
                            // java.util.Date also covers java.sql.Date and java.sql.Timestamp
                            // values; any other non-null object type is rejected with its column
                            // name.
                            if (value != null && !(value instanceof Number)
                                    && !(value instanceof String)
                                    && !(value instanceof Boolean)
                                    && !(value instanceof Date))
                                throw new AdempiereException("Tipo de resultado no admitido: "
                                        + columns.get(i - 1).key);
                            // Rough size estimate: 8 per null, otherwise 32 plus two per character
                            // of the string form, so the value "ABC" adds 38. The running total
                            // spans the whole page, not one row.
                            bytes += value == null ? 8 : 32 + String.valueOf(value).length() * 2;
                            if (bytes > MAX_BYTES)
                                throw new AdempiereException("La página excede el tamaño permitido; reduzca columnas o filtros.");
                            row.put(columns.get(i - 1).key, value);
                        }
                        rows.add(Collections.unmodifiableMap(row));
                    }
                    return withTotals(connection, compiled, new Page(columns, rows, false, needsExport[0]), totals);
                }
            }
        } catch (SQLException ex) {
            // SQL state 57014 is what PostgreSQL reports for a cancelled statement, which is how
            // the 30-second query timeout shows up; other errors get a generic message with the
            // cause attached.
            String message = "57014".equals(ex.getSQLState())
                    ? "La consulta superó el tiempo disponible."
                    : "No fue posible ejecutar la consulta Ilwa validada.";
            throw new AdempiereException(message, ex);
        }
    }

    private static Page withTotals(Connection connection, IlwaSqlCompiler.Compiled query,
            Page page, List<String> keys) throws SQLException {
        // No totals requested means no second query, and the page is returned unchanged.
        if (keys.isEmpty()) return page;
        java.util.Set<String> numeric = new java.util.HashSet<>();
        // Only columns whose JDBC type is one of these numeric codes can be summed; a text column
        // holding digits does not qualify.
        for (Column column : page.columns)
            if (Arrays.asList(java.sql.Types.INTEGER, java.sql.Types.BIGINT,
                    java.sql.Types.DECIMAL, java.sql.Types.NUMERIC,
                    java.sql.Types.REAL, java.sql.Types.FLOAT,
                    java.sql.Types.DOUBLE, java.sql.Types.SMALLINT)
                    .contains(column.jdbcType)) numeric.add(column.key);
        // Duplicates are found by comparing the list size with its set size; each key must match a
        // numeric column label exactly, case included.
        if (new java.util.HashSet<>(keys).size() != keys.size() || !numeric.containsAll(keys))
            throw new IllegalArgumentException("Los totales requieren columnas numéricas únicas del reporte.");
        StringBuilder aggregate = new StringBuilder("SELECT ");
        for (String key : keys) {
            // The builder starts with the seven characters of "SELECT ", so a comma precedes every
            // sum after the first.
            if (aggregate.length() > 7) aggregate.append(',');
            // Keys become quoted identifiers with embedded double quotes doubled; keys a and b
            // give SELECT SUM(ilwa_total."a"),SUM(ilwa_total."b") FROM (...) ilwa_total.
            aggregate.append("SUM(ilwa_total.\"").append(key.replace("\"", "\"\""))
                    .append("\")");
        }
        // The sums run over the full compiled query without LIMIT or OFFSET, so totals cover every
        // matching row rather than only the shown page.
        aggregate.append(" FROM (").append(query.sql).append(") ilwa_total");
        java.util.Map<String, Object> values = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(aggregate.toString())) {
            statement.setQueryTimeout(30);
            int index = 1;
            // Parameters are bound in the same order as for the page query, which already
            // type-checked them.
            for (Object parameter : query.parameters) statement.setObject(index++, parameter);
            try (ResultSet result = statement.executeQuery()) {
                // An aggregate without GROUP BY yields one row; a SUM over no rows is SQL NULL and
                // is stored as null.
                if (result.next())
                    for (int i = 0; i < keys.size(); i++)
                        values.put(keys.get(i), result.getObject(i + 1));
            }
        }
        return new Page(page.columns, page.rows, page.hasMore, page.canExport, values);
    }

    private static IlwaSqlCompiler.Source source(Properties ctx, MRole role, String requested,
            boolean[] needsExport, List<String> fields) {
        String table = requested.toLowerCase(java.util.Locale.ROOT);
        if (!SOURCES.contains(table))
            throw new SecurityException("Fuente no habilitada para análisis Ilwa: " + requested);
        // The table must be an active, non-view dictionary entry and also exist as a base table in
        // the adempiere schema; a missing or non-positive id is rejected just below.
        int tableID = DB.getSQLValueEx(null,
                "SELECT t.AD_Table_ID FROM adempiere.AD_Table t WHERE lower(t.TableName)=?"
                + " AND t.IsActive='Y' AND t.IsView='N' AND EXISTS(SELECT 1 FROM"
                + " information_schema.tables p WHERE p.table_schema='adempiere' AND"
                + " p.table_name=? AND p.table_type='BASE TABLE')", table, table);
        if (tableID <= 0 || !role.isTableAccess(tableID, true))
            throw new SecurityException("El rol no tiene acceso a la fuente solicitada.");
        AssistantSecurity.requireTableRead(ctx, tableID);
        if (!role.isCanReport(tableID))
            throw new SecurityException("El rol no puede generar análisis de esta fuente.");
        // describeSources passes a false flag, so there it stays false.
        needsExport[0] = needsExport[0] && role.isCanExport(tableID);
        StringBuilder columns = new StringBuilder();
        boolean tenantScoped = false;
        // Lists only active, unencrypted, non-computed columns of scalar database types, joined to
        // the live schema so dictionary columns with no real column are skipped; ordering by id
        // keeps the select list stable.
        String columnSql = "SELECT c.AD_Column_ID,c.ColumnName FROM adempiere.AD_Column c"
                + " JOIN information_schema.columns p ON p.table_schema='adempiere'"
                + " AND p.table_name=? AND p.column_name=lower(c.ColumnName)"
                + " WHERE c.AD_Table_ID=? AND c.IsActive='Y' AND c.ColumnSQL IS NULL"
                + " AND COALESCE(c.IsEncrypted,'N')='N'"
                + " AND p.data_type IN ('numeric','integer','bigint','smallint',"
                + "'character','character varying','text','boolean','date',"
                + "'timestamp without time zone','timestamp with time zone')"
                + " ORDER BY c.AD_Column_ID";
        try (PreparedStatement statement = DB.prepareStatement(columnSql, null)) {
            statement.setString(1, table);
            statement.setInt(2, tableID);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String column = result.getString(2);
                    // Tenant scoping is detected before the access filters, so the table counts as
                    // scoped even when AD_Client_ID itself is not exposed.
                    if ("AD_Client_ID".equalsIgnoreCase(column)) tenantScoped = true;
                    // A column is exposed only if its name is a plain identifier, the role can
                    // read it and it is not a protected name; only these reach the select list and
                    // the fields list.
                    if (column.matches("[A-Za-z][A-Za-z0-9_]*")
                            && role.isColumnAccess(tableID, result.getInt(1), true)
                            && !AssistantSecurity.isProtectedColumnName(column)) {
                        if (fields != null) fields.add(column);
                        if (columns.length() > 0) columns.append(',');
                        columns.append(table).append('.').append(column);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException("No se pudo validar el diccionario de la consulta.", ex);
        }
        // A table without AD_Client_ID, or with no readable column left, is refused rather than
        // returned unscoped or empty.
        if (!tenantScoped || columns.length() == 0)
            throw new SecurityException("La fuente no permite garantizar el alcance de compañía.");
        // The table is aliased by its own name, so the scope predicate and addAccessSQL can
        // qualify columns with that name.
        String sql = "SELECT " + columns + " FROM adempiere." + table + " " + table
                + " WHERE " + AssistantSecurity.scopePredicate(ctx, tableID, table);
        sql = role.addAccessSQL(sql, table, true, false);
        return new IlwaSqlCompiler.Source(sql, Collections.emptyList());
    }

    public static java.util.Map<String, List<String>> describeSources(Properties ctx) {
        MRole role = IlwaSecurity.requireRole(ctx);
        java.util.Map<String, List<String>> result = new LinkedHashMap<>();
        // TreeSet iteration puts the result map in alphabetical order.
        for (String source : new java.util.TreeSet<>(SOURCES)) {
            List<String> fields = new ArrayList<>();
            try {
                // Only SecurityException is skipped; a dictionary failure raised by source still
                // propagates to the caller.
                source(ctx, role, source, new boolean[] { false }, fields);
                result.put(source, Collections.unmodifiableList(fields));
            } catch (SecurityException ignored) {
                // Sources the role cannot use are left out of the result.
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static void validate(Properties ctx, String sql,
            java.util.Map<String, Object> parameters) {
        describeQuery(ctx, sql, parameters);
    }

    public static List<Column> describeQuery(Properties ctx, String sql,
            java.util.Map<String, Object> parameters) {
        MRole role = IlwaSecurity.requireRole(ctx);
        // The export flag is irrelevant for a description, so a throwaway false flag is passed;
        // compile still enforces ordering.
        IlwaSqlCompiler.Compiled query = compile(ctx, role, sql, parameters,
                new boolean[] { false });
        try (Connection connection = DB.getConnectionRO()) {
            connection.setAutoCommit(false);
            connection.setReadOnly(true);
            // LIMIT 0 makes the database check the query and report its columns without returning
            // rows; any error, including the 10-second timeout, is reported as an invalid
            // proposal.
            try (PreparedStatement statement = connection.prepareStatement(query.sql + " LIMIT 0")) {
                statement.setQueryTimeout(10);
                int index = 1;
                for (Object value : query.parameters) {
                    validateValue(value);
                    statement.setObject(index++, value);
                }
                try (ResultSet result = statement.executeQuery()) {
                    return Collections.unmodifiableList(columns(result.getMetaData()));
                }
            }
        } catch (SQLException ex) {
            throw new AdempiereException(
                    "La propuesta de consulta no es válida para las fuentes autorizadas.", ex);
        }
    }

    private static List<Column> columns(ResultSetMetaData meta) throws SQLException {
        if (meta.getColumnCount() < 1 || meta.getColumnCount() > 100)
            throw new AdempiereException("El reporte requiere entre 1 y 100 columnas.");
        List<Column> columns = new ArrayList<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String key = meta.getColumnLabel(i);
            // Labels must be unique ignoring case, so "Total" and "total" in one query are
            // rejected; the label, not the underlying column name, becomes the row key.
            if (key == null || key.length() > 255 || !keys.add(key.toLowerCase(java.util.Locale.ROOT)))
                throw new AdempiereException("Cada columna necesita un alias único de hasta 255 caracteres.");
            columns.add(new Column(key, meta.getColumnType(i), meta.getScale(i)));
        }
        return columns;
    }

    private static IlwaSqlCompiler.Compiled compile(Properties ctx, MRole role, String sql,
            java.util.Map<String, Object> parameters, boolean[] needsExport) {
        IlwaSqlCompiler.Compiled compiled = IlwaSqlCompiler.compile(sql, parameters,
                table -> source(ctx, role, table, needsExport, null));
        // A query must be ordered or be a single-row aggregate, because OFFSET paging over an
        // unordered result could repeat or skip rows between pages.
        if (!compiled.ordered && !compiled.scalarAggregate)
            throw new AdempiereException("La consulta necesita un orden estable para previsualizar o paginar.");
        return compiled;
    }

    private static void validateValue(Object value) {
        // Only String, BigDecimal, Integer, Long, Boolean, java.sql.Date and Timestamp parameters
        // pass; null also passes.
        if (value != null && !(value instanceof String) && !(value instanceof java.math.BigDecimal)
                && !(value instanceof Integer) && !(value instanceof Long)
                && !(value instanceof Boolean) && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Timestamp))
            throw new AdempiereException("Tipo de parámetro Ilwa no admitido.");
    }
}
