/*
 * Reads rows of a configured HubDataSchema under the caller's role and client scope and turns them
 * into JSON records. page, one and identifiers run inside AssistantSecurity.readAuthorized and
 * filter the root node on its first key column. read builds the SQL with scope, role access and
 * size guards and turns each result row into a Row. expand then loads each child relation with one
 * batched query and attaches the results to their parents. The counters total and dataBytes are
 * shared by every read in one attempt, and readPage uses them to shrink its batch and retry. When
 * trackScope is on, visibleRows collects hashed keys of every row read so that containsRow can
 * check them later.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.model.MRole;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HubDataProjection {
    /**
     * One limit used for the running sum of text field bytes in read, for the serialized size
     * of a page in readPage, and for the serialized record in bounded.
     */
    private static final int RESPONSE_BYTES = 1048576;

    /**
     * Marks a budget overrun that can be recovered from. readPage catches only this type and
     * retries with half the batch. Other IllegalArgumentExceptions, and this one when it is raised
     * from one(), reach the caller.
     */
    private static final class ProjectionBudgetExceeded extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        ProjectionBudgetExceeded(String message) {
            super(message);
        }
    }

    /**
     * Raised by Row.addProperties when a column set for expansion does not hold exactly one JSON
     * object; the message names the field alias and its table.column source.
     */
    public static final class JsonExpansionException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        private JsonExpansionException(final String field, final String source,
                final String reason) {
            super("El campo «" + field + "» (" + source + ") no se pudo expandir como JSON. "
                    + reason);
        }
    }

    private final Properties ctx;
    private final HubDataSchema schema;
    private final String tx;
    private final boolean trackScope;
    /**
     * Filled only when trackScope is set, and never cleared, so it holds every row read over the
     * life of this instance.
     */
    private final Set<String> visibleRows = new HashSet<>();
    /**
     * total counts rows accepted by read, and dataBytes sums the UTF-8 bytes of their String
     * values. readPage resets them before each attempt, one and identifiers before their read.
     */
    private int total, dataBytes;

    public HubDataProjection(final Properties ctx, final HubDataSchema schema, final String tx) {
        this(ctx, schema, tx, false);
    }

    /**
     * Package-private way to turn on scope tracking; the public constructor leaves it off.
     */
    HubDataProjection(final Properties ctx, final HubDataSchema schema, final String tx,
            final boolean trackScope) {
        this.ctx = ctx;
        this.schema = schema;
        this.tx = tx;
        this.trackScope = trackScope;
    }

    /**
     * Returns true only when tracking is on, node is a valid index, and the hash of the given key
     * values equals one recorded by read. Missing keys count as JSON null, and a stored Date was
     * hashed as its toString text, so the caller must pass that same text.
     */
    boolean containsRow(final int node, final JSONObject keys) {
        return trackScope && node >= 0 && node < schema.nodes.size()
                && visibleRows.contains(scopeKey(node, key -> keys.opt(key)));
    }

    /**
     * Puts the node's key values into a JSON array in key order, hashes its text with SHA-256 and
     * prefixes the node index. For example, node 2 with one key valued 1001 hashes "[1001]" to
     * give "2:<base64>". Equal key text always yields the same string.
     */
    private String scopeKey(final int index, final java.util.function.Function<String, Object> values) {
        final JSONArray tuple = new JSONArray();
        for (final String key : schema.nodes.get(index).keys) {
            final Object value = values.apply(key);
            tuple.put(value instanceof java.util.Date ? value.toString()
                    : value == null ? JSONObject.NULL : value);
        }
        try {
            return index + ":" + java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest
                    .getInstance("SHA-256").digest(tuple.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (final java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 no disponible.", impossible);
        }
    }

    /**
     * Accepts a cursor of zero or more and a limit from 1 to 100,000. Every parameter must be
     * named in schema.parameters, which maps it to a root column; its text is converted with
     * HubDataSchema.value and bound as an equality filter.
     */
    public JSONObject page(final Map<String, String> parameters, final long after, final int limit) {
        if (after < 0 || limit < 1 || limit > HubDataDefinitions.MAX_PAGE_SIZE)
            throw new IllegalArgumentException("Cursor o límite inválido. El máximo es de 100.000 registros.");
        return org.telnolia.ai.AssistantSecurity.readAuthorized(ctx, () -> {
        for (final String key : parameters.keySet())
            if (!schema.parameters.containsKey(key))
                throw new IllegalArgumentException("Parámetro de consulta no configurado.");
        final List<Object> values = new ArrayList<>();
        // The cursor must stay the first placeholder, because readPage overwrites index 0 of
        // values on every batch. The first root key must be numeric, since readPage casts it to
        // Number.
        final StringBuilder extra = new StringBuilder(" AND " + schema.root.keys.get(0) + ">?");
        values.add(after);
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            final String field = schema.parameters.get(parameter.getKey());
            final Object value = HubDataSchema.value(schema.root.columns.get(field), parameter.getValue());
            extra.append(" AND ").append(field).append("=?");
            values.add(value);
        }
        return readPage(extra.toString(), values, after, limit);
        });
    }

    /**
     * Fills the page in batches of 100 root rows when there are child relations, otherwise 1000.
     * If a batch exceeds a budget, it is halved and retried (100, 50, 25, … 1), and the smaller
     * size carries over to later batches. A single row that still fails is rethrown if the page is
     * empty; otherwise the page so far is returned.
     */
    private JSONObject readPage(final String extra, final List<Object> values, final long after,
            final int limit) {
        final JSONArray data = new JSONArray();
        final boolean hasRelations = !schema.root.children.isEmpty();
        // Starts at 256 to reserve room for the envelope that holds "datos" and
        // "siguiente_cursor".
        int bytes = 256 /*JSON envelope*/, projectedRows = 0;
        int batchSize = hasRelations ? 100 : 1000;
        long cursor = after;
        while (true) {
            int count = Math.min(batchSize, limit - data.length());
            boolean more;
            List<Row> roots;
            // Each batch resumes just after the last record already put in the page.
            values.set(0, cursor);
            while (true) {
                try {
                    // Resetting before each attempt means a retry or a later batch counts only its
                    // own rows and bytes.
                    total = 0;
                    dataBytes = 0;
                    //The extra look-ahead row shows whether more data exists.
                    final List<Row> scanned = read(schema.root, extra, values, count + 1, true);
                    more = scanned.size() > count;
                    // read ends with a null marker when the look-ahead row exists; subList leaves
                    // that marker out.
                    roots = more ? scanned.subList(0, count) : scanned;
                    expand(schema.root, roots);
                    break;
                } catch (final ProjectionBudgetExceeded exceeded) {
                    if (count == 1) {
                        if (data.isEmpty()) throw exceeded;
                        return pageResponse(data, cursor);
                    }
                    batchSize = Math.max(1, count / 2);
                    count = batchSize;
                }
            }
            // The 5,000-row cap for related data also holds across batches. For example, 4,000
            // rows already projected plus 1,200 in this batch ends the page before this batch,
            // with the cursor still at the previous record.
            if (hasRelations && projectedRows + total > 5000) return pageResponse(data, cursor);
            projectedRows += total;
            for (final Row root : roots) {
                final JSONObject record = HubDataJson.record(root.output(), schema);
                // Adds one byte for the comma before every record except the first.
                bytes += utf8Length(record.toString()) + (data.isEmpty() ? 0 : 1);
                if (bytes > RESPONSE_BYTES) {
                    if (data.isEmpty()) throw new IllegalArgumentException(
                            "Un registro supera el tamaño máximo de respuesta de 1 MiB.");
                    // The record that did not fit is not added; the cursor still points at the
                    // previous record, so the next page starts with it.
                    return pageResponse(data, cursor);
                }
                data.put(record);
                cursor = ((Number) root.data.get(schema.root.keys.get(0))).longValue();
            }
            // The next cursor is null only when the look-ahead row found nothing more; it is the
            // last emitted key when the limit was reached and rows remain.
            if (!more || data.length() >= limit)
                return pageResponse(data, more ? cursor : null);
        }
    }

    private static JSONObject pageResponse(final JSONArray data, final Long cursor) {
        return new JSONObject().put("datos", data).put("siguiente_cursor",
                cursor == null ? JSONObject.NULL : cursor);
    }

    /**
     * Asks for up to two rows with the given key: none returns null, and two mean the key is not
     * unique. Counters are reset first, and the finished record is checked against 1 MiB by
     * bounded.
     */
    public JSONObject one(final long id) {
        return org.telnolia.ai.AssistantSecurity.readAuthorized(ctx, () -> {
        total = 0;
        dataBytes = 0;
        final List<Row> roots = read(schema.root, " AND " + schema.root.keys.get(0) + "=?",
                List.of(id), 2);
        if (roots.isEmpty()) return null;
        if (roots.size() != 1) throw new IllegalArgumentException("La vista no entrega una clave única.");
        expand(schema.root, roots);
        final JSONObject response = HubDataJson.record(roots.get(0).output(), schema);
        bounded(response); return response;
        });
    }

    /**
     * Returns up to limit root key values after the given one, in key order, with no expansion and
     * no JSON built.
     */
    List<Long> identifiers(final long after, final int limit) {
        return org.telnolia.ai.AssistantSecurity.readAuthorized(ctx, () -> {
            total = 0;
            dataBytes = 0;
            final List<Long> out = new ArrayList<>();
            for (final Row row : read(schema.root,
                    " AND " + schema.root.keys.get(0) + ">?", List.of(after), limit))
                out.add(((Number) row.data.get(schema.root.keys.get(0))).longValue());
            return out;
        });
    }

    /**
     * For each child relation, gathers the distinct parent values for every link and turns each
     * link into an IN clause; the clauses are joined with OR. For example, parent values 5, 0, 5
     * and 7 give "link IN (?,?)" bound to 5 and 7. Grandchildren are expanded first, so the output
     * attached to a parent already holds them.
     */
    private void expand(final HubDataSchema.Node parent, final List<Row> parents) {
        if (parents.isEmpty()) return;
        for (final HubDataSchema.Node child : parent.children) {
            final List<Object> values = new ArrayList<>(); final List<String> alternatives = new ArrayList<>();
            for (final String[] link : child.links) {
                final Set<Object> unique = new LinkedHashSet<>();
                for (final Row row : parents) {
                    final Object value = row.data.get(link[0]);
                    // Null and zero are both treated as no reference, so they add no value to the
                    // IN list.
                    if (value != null && !"0".equals(value.toString())) unique.add(value);
                }
                if (unique.isEmpty()) continue;
                alternatives.add(link[1] + " IN (" + String.join(",",
                        Collections.nCopies(unique.size(), "?")) + ")");
                values.addAll(unique);
            }
            // When no link has a value, nothing is queried: many relations get an empty array and
            // single ones get JSON null.
            final List<Row> children = alternatives.isEmpty() ? new ArrayList<>() : read(child,
                    " AND (" + String.join(" OR ", alternatives) + ")", values, 501);
            // Reading 501 rows is enough to tell that the 500-row cap was passed without loading
            // more.
            if (children.size() > 500) throw new ProjectionBudgetExceeded(
                    "Una relación supera quinientos registros; acota la definición.");
            expand(child, children);
            for (final Row row : parents) {
                final List<Row> matches = new ArrayList<>();
                for (final Row item : children)
                    if (matches(row, item, child)) matches.add(item);
                if (child.many) {
                    final JSONArray items = new JSONArray();
                    for (final Row item : matches) items.put(item.output());
                    row.json.put(child.name, items);
                } else {
                    if (matches.size() > 1) throw new IllegalArgumentException(
                            "Una relación individual devolvió varios registros.");
                    // A flattened child's fields are copied into the parent and replace same-named
                    // fields. Its expanded entries are added only when absent. With no match,
                    // nothing is added.
                    if (!child.flatten)
                        row.json.put(child.name, matches.isEmpty() ? JSONObject.NULL : matches.get(0).output());
                    else if (!matches.isEmpty()) {
                        final Row item = matches.get(0);
                        for (final String key : item.json.keySet()) row.json.put(key, item.json.get(key));
                        item.expanded.forEach(row.expanded::putIfAbsent);
                    }
                }
            }
        }
    }

    /**
     * A child matches if any one link matches. Two numbers are compared as BigDecimal, so Integer
     * 5 equals BigDecimal 5.0; other values are compared by their text.
     */
    private static boolean matches(final Row parent, final Row child, final HubDataSchema.Node node) {
        for (final String[] link : node.links) {
            final Object a = parent.data.get(link[0]), b = child.data.get(link[1]);
            if (a instanceof Number && b instanceof Number) {
                if (new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0) return true;
            } else if (a != null && b != null && a.toString().equals(b.toString())) return true;
        }
        return false;
    }

    private List<Row> read(final HubDataSchema.Node node, final String extra,
            final List<Object> supplied, final int limit) {
        return read(node, extra, supplied, limit, false);
    }

    /**
     * The placeholder values are ordered as node filters, then supplied values, to match the SQL
     * text. With lookahead, the row after limit − 1 is only a marker.
     */
    private List<Row> read(final HubDataSchema.Node node, final String extra,
                           final List<Object> supplied, final int limit, final boolean lookahead) {
        final MRole role = AssistantSecurity.requireRole(ctx);
        node.requireFields(ctx);
        final String name = node.table;
        final List<Object> values = new ArrayList<>(); final StringBuilder filters = new StringBuilder();
        node.appendFilters(filters, values, name); values.addAll(supplied);
        final List<String> selected = new ArrayList<>(); final List<String> oversized = new ArrayList<>();
        final Set<String> expandedColumns = new HashSet<>();
        for (final String alias : node.expandedFields) expandedColumns.add(node.fields.get(alias));
        // Text columns and expanded columns larger than 64 KiB (65,536 bytes as text) are selected
        // as NULL, so the large value is not fetched. The __eureka_overflow column then makes read
        // reject the row.
        for (final String field : node.required) {
            if (node.columns.get(field).text || expandedColumns.contains(field)) {
                final String check = "octet_length(" + field + "::text)>" + (64 * 1024);
                oversized.add(check);
                selected.add("CASE WHEN " + check + " THEN NULL ELSE " + field + " END AS " + field);
            } else selected.add(field);
        }
        // "1=0" keeps the flag at 0 when no column needs a size check.
        selected.add("CASE WHEN " + (oversized.isEmpty() ? "1=0" : String.join(" OR ", oversized)) +
                " THEN 1 ELSE 0 END AS __eureka_overflow");
        final String projection = String.join(",", selected);
        // C_City rows are limited to client 0 and the context client; every other table uses the
        // configured source scope predicate.
        String scope = "C_City".equals(name) ? name + ".AD_Client_ID IN (0," + Env.getAD_Client_ID(ctx) + ")"
                : AssistantSecurity.configuredSourceScopePredicate(ctx, node.tableId, name);
        // For views, the role's record-level read predicate is added; an empty predicate adds
        // nothing.
        if (node.view) {
            final String recordScope = viewRecordReadPredicate(role, node.tableId, node.viewRecordKey());
            if (!recordScope.isEmpty()) scope += " AND (" + recordScope + ")";
        }
        String sql = "SELECT " + projection + " FROM " + name + " " + name + " WHERE " + scope + filters + extra;
        // After the role access clauses are added, every "FROM <table> " is qualified with the
        // adempiere schema.
        sql = role.addAccessSQL(sql, name, true, false)
                .replace("FROM " + name + " ", "FROM adempiere." + name + " ");
        // Ordering by the key columns keeps FETCH FIRST and the cursor stable across pages.
        sql += " ORDER BY " + String.join(",", node.keys) + " FETCH FIRST " + limit + " ROWS ONLY";
        final List<Row> result = new ArrayList<>(); final Set<String> keys = new HashSet<>();
        try (final PreparedStatement p = DB.prepareStatement(sql, tx)) {
            int i = 1; for (final Object value : values) p.setObject(i++, value);
            try (final ResultSet r = p.executeQuery()) {
                while (r.next()) {
                    // The look-ahead key is compared with the joined key strings. That matches
                    // only when the node has a single key. The marker row is not counted in total.
                    if (lookahead && result.size() == limit - 1) {
                        //The look-ahead row is only checked for a duplicate key, not projected.
                        if (keys.contains(Objects.toString(r.getObject(node.keys.get(0)), "null")))
                            throw new IllegalArgumentException("El origen contiene claves duplicadas.");
                        result.add(null);
                        break;
                    }
                    if (++total > 5000) throw new ProjectionBudgetExceeded(
                            "La respuesta supera cinco mil filas relacionadas.");
                    if (r.getInt("__eureka_overflow") != 0) throw new IllegalArgumentException(
                            "Un campo supera 64 KiB; acota la definición de datos.");
                    final Row row = new Row();
                    for (final String field : node.required) row.data.put(field, r.getObject(field));
                    // Composite keys are joined with ":" and null parts become "null", so repeated
                    // key tuples are rejected.
                    final String key = node.keys.stream()
                            .map(k -> Objects.toString(row.data.get(k), "null")).collect(Collectors.joining(":"));
                    if (!keys.add(key))
                        throw new IllegalArgumentException("El origen contiene claves duplicadas.");
                    for (final Map.Entry<String, String> field : node.fields.entrySet()) {
                        Object value = row.data.get(field.getValue());
                        final boolean expand = node.expandedFields.contains(field.getKey());
                        // Expanded fields are read as text and parsed into Row.expanded instead of
                        // being written to json.
                        if (expand && value != null) value = value.toString();
                        if (value instanceof String) {
                            // Only String values count toward the byte budget, expanded JSON text
                            // included; numbers and dates do not.
                            dataBytes += utf8Length((String) value);
                            if (dataBytes > RESPONSE_BYTES)
                                throw new ProjectionBudgetExceeded(
                                        "La respuesta supera 1 MiB; reduce el límite de registros.");
                        }
                        if (expand) {
                            if (value != null) row.addProperties(field.getKey(),
                                    node.table + "." + field.getValue(), (String) value);
                        } else {
                            // Columns with reference 20 become booleans: true only for "Y", false
                            // for any other non-null value.
                            if (value != null && node.columns.get(field.getValue()).reference == DisplayType.YesNo)
                                value = "Y".equals(value.toString());
                            if (value instanceof java.util.Date) value = value.toString();
                            row.json.put(field.getKey(), value == null ? JSONObject.NULL : value);
                        }
                    }
                    // Uses the same key formula as containsRow, with this node's index in
                    // schema.nodes.
                    if (trackScope) visibleRows.add(scopeKey(schema.nodes.indexOf(node), row.data::get));
                    result.add(row);
                }
            }
        } catch (final SQLException e) { throw new IllegalStateException(
                "No se pudo ejecutar la definición de datos.", e); }
        return result;
    }

    private static int utf8Length(final String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Serializes the whole record and rejects anything over 1 MiB.
     */
    private static void bounded(final JSONObject value) {
        if (utf8Length(value.toString()) > RESPONSE_BYTES)
            throw new IllegalArgumentException("La respuesta supera 1 MiB; reduce el límite de registros.");
    }

    /**
     * data holds raw column values by column name, json holds output fields by alias, and expanded
     * holds keys taken from JSON text fields, which rank below json.
     */
    private static final class Row {
        final Map<String, Object> data = new LinkedHashMap<>(); final JSONObject json = new JSONObject();
        final Map<String, Object> expanded = new LinkedHashMap<>();

        /**
         * The text "null" is skipped and empty text is an error. Otherwise the value must be
         * exactly one JSON object with nothing after it; for example, {"a":1} x fails. Protected
         * column names are dropped, and if several fields supply the same key, the first one kept
         * wins.
         */
        void addProperties(final String field, final String source, final String value) {
            final String trimmed = value.trim();
            if ("null".equals(trimmed)) return;
            if (trimmed.isEmpty()) throw new JsonExpansionException(field, source,
                    "El texto está vacío y se esperaba un objeto JSON.");
            try {
                final JSONTokener input = new JSONTokener(value);
                final Object parsed = input.nextValue();
                if (!(parsed instanceof JSONObject object)) {
                    final String reason = parsed instanceof JSONArray
                            ? "El valor es una lista JSON y se esperaba un objeto JSON."
                            : parsed instanceof String ? "El valor es texto y se esperaba un objeto JSON."
                            : "El valor no es un objeto JSON.";
                    throw new JsonExpansionException(field, source, reason);
                }
                // nextClean skips whitespace and returns '\0' only at the end of input.
                if (input.nextClean() != '\0') throw new JsonExpansionException(field, source,
                        "Hay contenido adicional después del objeto JSON.");
                for (final String key : object.keySet())
                    if (!AssistantSecurity.isProtectedColumnName(key))
                        expanded.putIfAbsent(key, object.get(key));
            } catch (final org.json.JSONException invalid) {
                throw new JsonExpansionException(field, source,
                        "El contenido está mal formado y se esperaba un objeto JSON válido.");
            }
        }

        /**
         * With nothing expanded, the row's own json object is returned as is. Otherwise a copy is
         * made, and expanded keys are added only where json lacks them.
         */
        JSONObject output() {
            if (expanded.isEmpty()) return json;
            final JSONObject result = new JSONObject();
            for (final String key : json.keySet()) result.put(key, json.get(key));
            expanded.forEach((key, value) -> {
                if (!result.has(key)) result.put(key, value);
            });
            return result;
        }
    }

    /**
     * The role's record-level read rules (AD_Record_Access) for a view, applied to the column that
     * carries the record id: excluded records are left out and, when the role lists included
     * records, only those stay. "" when the role has no rule for the view.
     */
    static String viewRecordReadPredicate(final MRole role, final int tableId, final String keyColumn) {
        final List<String> excluded = new ArrayList<>(), included = new ArrayList<>();
        try (PreparedStatement p = DB.prepareStatement("SELECT Record_ID,IsExclude FROM adempiere.AD_Record_Access "
                + "WHERE AD_Role_ID=? AND AD_Table_ID=? AND IsActive='Y' ORDER BY Record_ID", null)) {
            p.setInt(1, role.getAD_Role_ID());
            p.setInt(2, tableId);
            try (ResultSet r = p.executeQuery()) {
                while (r.next()) ("Y".equals(r.getString(2)) ? excluded : included).add(String.valueOf(r.getInt(1)));
            }
        } catch (final SQLException e) {
            throw new IllegalStateException("No se pudo leer el acceso por registro del rol.", e);
        }
        final List<String> parts = new ArrayList<>();
        if (!excluded.isEmpty()) parts.add(keyColumn + " NOT IN (" + String.join(",", excluded) + ")");
        if (!included.isEmpty()) parts.add(keyColumn + " IN (" + String.join(",", included) + ")");
        return String.join(" AND ", parts);
    }
}
