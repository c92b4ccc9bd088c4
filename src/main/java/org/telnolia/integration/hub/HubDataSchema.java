/*
 * Turns a JSON data definition into a tree of Node sources and checks every table, key, field,
 * filter and link against the active dictionary and the PostgreSQL catalog before any data is
 * read. The constructor reads the API hours and then builds the root through node(). node()
 * recurses into children and adds each node to nodes in depth-first order, so the flat list and
 * the tree hold the same objects. The constructor then reads the query parameters and collects the
 * observed tables. Definition errors surface as IllegalArgumentException from invalid(), and
 * database failures as IllegalStateException. forEvents() puts a small insertion-ordered cache in
 * front of the constructor.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.telnolia.ai.AssistantSecurity;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.json.JSONArray;
import org.json.JSONObject;

/** Validated schema derived from a JSON definition. */
public final class HubDataSchema {
	public static final int MAX_FILTER_LENGTH = 9_000;
	/**
	 * Shared by all threads and guarded by synchronizing on the map itself. Insertion order is
	 * what lets forEvents evict the oldest entry.
	 */
	private static final Map<String, HubDataSchema> EVENT_SCHEMAS = new LinkedHashMap<>();
	final Node root;
	final JSONObject json;
	final HubApiHours apiHours;
	/**
	 * Every node of the tree, with the root first in preorder. Its size also enforces the source
	 * limit in node().
	 */
	final List<Node> nodes = new ArrayList<>();
	/**
	 * Tables whose changes matter: nodes whose observe flag is set, plus the event tables declared
	 * on view-backed sources.
	 */
	final Set<String> observed = new LinkedHashSet<>();
	/**
	 * Maps each query parameter name to the root column it filters.
	 */
	final Map<String, String> parameters = new LinkedHashMap<>();
	/**
	 * This column is dropped while loading columns, so no field, key, filter or link can ever name
	 * it.
	 */
	static final String LEGACY_VIEW_SCOPE_COLUMN = "EurekaJoinScopes";
	static final Set<String> PUBLIC = Set.of("C_Country", "C_Region", "C_City", "C_Currency", "C_UOM");

	/**
	 * Returns the validated schema of a stored definition, using a bounded
	 * cache for definitions without view-backed sources.
	 *
	 * @param definition the stored definition
	 * @return the validated schema
	 */
	static HubDataSchema forEvents(HubDataDefinitions.Definition definition) {
		// The key includes the full JSON text as well as the revision, so any edit to the stored
		// text gives a new entry instead of a stale hit.
		final var key = definition.client + ":" + definition.id + ":" + definition.revision + ":"
				+ definition.json;
		synchronized (EVENT_SCHEMAS) {
			final var cached = EVENT_SCHEMAS.get(key);
			if (cached != null) return cached;
		}
		// Built outside the lock so the catalog queries don't block other callers. Two callers
		// that miss at the same time may both build a schema, and the later put replaces the
		// earlier one.
		final var schema = new HubDataSchema(definition.json);
		// Schemas with view-backed sources are never cached.
		if (schema.nodes.stream().noneMatch(node -> node.view)) synchronized (EVENT_SCHEMAS) {
			// Capped at 32 entries. A get does not reorder this LinkedHashMap, so the first key is
			// the oldest insertion; the 33rd distinct definition evicts the first one cached.
			if (EVENT_SCHEMAS.size() >= 32) EVENT_SCHEMAS.remove(EVENT_SCHEMAS.keySet().iterator()
					.next());
			EVENT_SCHEMAS.put(key, schema);
		}
		return schema;
	}

	public HubDataSchema(final String source) {
		// The size is checked before parsing, so oversized text never reaches the JSON parser.
		if (source == null || source.length() > 100_000) throw invalid(
				"La definición supera el tamaño permitido.");
		json = new JSONObject(source);
		apiHours = HubApiHours.read(json);
		root = node(json.getJSONObject("root"), null, 0);
		// The root needs exactly one key column, and its physical type must be an integer kind or
		// numeric with scale 0. A two-column key or a character key is rejected here.
		if (root.keys.size() != 1 || !root.columns.get(root.keys.get(0)).integerKey) throw invalid(
				"La raíz necesita una clave entera única del diccionario.");
		final var input = json.optJSONObject("parameters");
		// Each name must pass the alias rules, must not be a pagination word and must map to a
		// publishable root column. That column becomes required on the root.
		if (input != null) for (final var name : input.keySet()) {
			alias(name, "parámetro de consulta");
			if (Set.of("cursor", "limite").contains(name)) throw invalid(
					"cursor y limite están reservados para paginación.");
			final var field = input.getString(name);
			root.column(field);
			parameters.put(name, field);
			root.required.add(field);
		}
		if (parameters.size() > 12) throw invalid("Se permiten hasta doce parámetros de consulta.");
		// Runs after the whole tree is built. View nodes already had observe forced off and added
		// their event tables in validateViewDependencies.
		for (final var n : nodes)
			if (n.observe) observed.add(n.table);
	}

	private Node node(final JSONObject source, final Node parent, final int depth) {
		// The root has depth 0, so depth 5 is the sixth level. The nodes list counts every source
		// in the whole tree, so 24 caps the total, not the number per level.
		if (depth > 5 || nodes.size() >= 24) throw invalid("Máximo seis niveles y veinticuatro orígenes.");
		final var table = identifier(source.getString("table"));
		final var n = new Node(table, source, parent);
		nodes.add(n);
		try (PreparedStatement p = DB.prepareStatement(
				"SELECT AD_Table_ID,IsView FROM adempiere.AD_Table WHERE TableName=? AND IsActive='Y'", null)) {
			p.setString(1, table);
			try (ResultSet r = p.executeQuery()) {
				if (!r.next()) throw invalid("Origen no registrado: " + table);
				n.tableId = r.getInt(1);
				n.view = "Y".equals(r.getString(2));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudo validar el origen.", e);
		}
		// Keeps only dictionary columns that physically exist (matched by lower-case name), are
		// active, are not computed and are not encrypted. data_type and numeric_scale feed the
		// flags of Column.
		final var sql = "SELECT c.ColumnName,c.AD_Reference_ID,c.IsKey,s.data_type,coalesce(s.numeric_scale,0) "
				+ "FROM adempiere.AD_Column c JOIN information_schema.columns s ON s.table_schema='adempiere' AND s.table_name=lower(?) "
				+ "AND s.column_name=lower(c.ColumnName) WHERE c.AD_Table_ID=? AND c.IsActive='Y' AND c.ColumnSQL IS NULL "
				+ "AND coalesce(c.IsEncrypted,'N')='N'";
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setString(1, table);
			p.setInt(2, n.tableId);
			try (ResultSet r = p.executeQuery()) {
				// Protected columns are also skipped, so any later reference to them fails in
				// Node.column as not publishable.
				while (r.next())
					if (!LEGACY_VIEW_SCOPE_COLUMN.equalsIgnoreCase(r.getString(1)) && !AssistantSecurity.isProtectedColumnName(r.getString(1)))
						n.columns.put(r.getString(1), new Column(r.getInt(2), "Y".equals(r.getString(3)),
								r.getString(4), r.getInt(5)));
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron validar los campos.", e);
		}
		// Every source must expose the client and organization columns, and they are always
		// required.
		n.column("AD_Client_ID");
		n.column("AD_Org_ID");
		n.required.addAll(List.of("AD_Client_ID", "AD_Org_ID"));
		final var keys = source.getJSONArray("keys");
		if (keys.length() < 1 || keys.length() > 3) throw invalid(
				"Selecciona entre una y tres columnas de clave.");
		for (var i = 0; i < keys.length(); i++) {
			final var key = keys.getString(i);
			n.column(key);
			n.keys.add(key);
			n.required.add(key);
		}
		// Views have no constraints to compare, so only tables are checked. For them the key set
		// must equal the column set of some primary or unique constraint.
		if (!n.view && !unique(n)) throw invalid("Las claves deben coincidir con una clave primaria o única: "
				+ table);
		final var fields = source.getJSONArray("fields");
		if (fields.length() > 80) throw invalid("Selecciona como máximo ochenta campos por origen: "
				+ location(n));
		final Set<String> names = new HashSet<>();
		for (var i = 0; i < fields.length(); i++) {
			final var f = fields.getJSONObject(i);
			final var column = f.getString("column");
			// A missing name comes back from optString as an empty string and fails with the
			// empty-name message.
			final var name = alias(f.optString("name"), "campo " + column + " de " + location(n));
			n.column(column);
			// The names set also receives child relation names further down, so a field and a
			// relation can't share an output name.
			if (!names.add(name)) throw invalid("Nombres de salida repetidos.");
			// JSON expansion is allowed only on character or json/jsonb columns. Numeric or date
			// columns are rejected.
			if (f.optBoolean("expandJson")) {
				final var definition = n.columns.get(column);
				if (!definition.text && definition.jsonType == null) throw invalid(
						"Expandir como campos JSON requiere una columna de texto, JSON o JSONB: " + column
								+ '.');
				n.expandedFields.add(name);
			}
			n.fields.put(name, column);
			n.required.add(column);
		}
		final var filters = source.optJSONObject("filters");
		if (filters != null) for (final var key : filters.keySet()) {
			n.column(key);
			// Each filter value is converted by the column's reference type. A null stays null and
			// later renders as IS NULL.
			n.filters.put(key, value(n.columns.get(key), filters.get(key)));
			n.required.add(key);
		}
		// Checked only after every filter has been converted, so a bad value in a thirteenth
		// filter is reported before the count.
		if (n.filters.size() > 12) throw invalid("Máximo doce filtros fijos por origen.");
		n.where = HubDataFilter.compile(n, source.optString("where"));
		// Only child nodes carry a relation name, cardinality, flattening and links.
		if (parent != null) {
			n.name = alias(source.optString("name"), "nombre de la relación " + location(n));
			n.many = source.optBoolean("many");
			n.flatten = source.optBoolean("flatten");
			// A flattened child adds no name to its parent's names set, so a collection, which
			// needs its own output name, can't be flattened.
			if (n.flatten && n.many) throw invalid("Una colección necesita su propio nombre de salida.");
			final var links = source.getJSONArray("links");
			if (links.length() < 1 || links.length() > 4) throw invalid("Define entre una y cuatro relaciones.");
			// Each link pairs a parent column with a child column. Both must be publishable, and
			// each becomes required on its own node.
			for (var i = 0; i < links.length(); i++) {
				final var link = links.getJSONObject(i);
				final var from = link.getString("parent");
				final var to = link.getString("child");
				parent.column(from);
				n.column(to);
				parent.required.add(from);
				n.required.add(to);
				n.links.add(new String[] { from, to });
			}
		}
		// Public reference tables are not observed by default; view-backed sources are never
		// observed as a whole and get their dependencies validated instead.
		n.observe = source.optBoolean("observe", !PUBLIC.contains(table));
		if (n.view) {
			n.observe = false;
			validateViewDependencies(n);
		}
		// Children are validated depth-first. Each call adds its node to nodes before its own
		// children are visited.
		final var children = source.optJSONArray("children");
		if (children != null) for (var i = 0; i < children.length(); i++) {
			final var child = node(children.getJSONObject(i), n, depth + 1);
			if (!child.flatten && !names.add(child.name)) throw invalid(
					"Relaciones y campos comparten un nombre.");
			n.children.add(child);
		}
		// The root and every leaf need at least one field. A root with no fields fails even if it
		// has children, because parent is null.
		if (n.fields.isEmpty() && (parent == null || n.children.isEmpty())) throw invalid(
				"Selecciona al menos un campo de salida en " + location(n)
						+ ". Sólo las relaciones intermedias con relaciones hijas pueden quedar sin campos propios.");
		return n;
	}

	/**
	 * Compares the key set with the columns of each primary or unique constraint. array_agg text
	 * such as "{ad_client_id,c_order_id}" is stripped of its braces and split. Both sides are
	 * sorted sets, so the order does not matter, but a superset of a constraint is not accepted.
	 */
	private static boolean unique(final Node n) {
		final var sql = "SELECT array_agg(a.attname::text ORDER BY a.attname)::text "
				+ "FROM pg_constraint c JOIN pg_class t ON t.oid=c.conrelid "
				+ "JOIN pg_namespace ns ON ns.oid=t.relnamespace "
				+ "JOIN unnest(c.conkey) k(attnum) ON true JOIN pg_attribute a ON a.attrelid=t.oid "
				+ "AND a.attnum=k.attnum WHERE ns.nspname='adempiere' AND t.relname=lower(?) "
				+ "AND c.contype IN ('p','u') GROUP BY c.oid";
		final Set<String> expected = new TreeSet<>();
		for (final var key : n.keys)
			expected.add(key.toLowerCase(Locale.ROOT));
		try (PreparedStatement p = DB.prepareStatement(sql, null)) {
			p.setString(1, n.table);
			try (ResultSet r = p.executeQuery()) {
				while (r.next()) {
					final Set<String> actual = new TreeSet<>(
							Arrays.asList(r.getString(1).replace("{", "").replace("}", "").split(",")));
					if (actual.equals(expected)) return true;
				}
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudo verificar la clave del origen.", e);
		}
		return false;
	}

	private void validateViewDependencies(final Node n) {
		// The registered name must match exactly one real view in the adempiere namespace.
		if (DB.getSQLValueEx(null, """
				SELECT count(*) FROM pg_class WHERE relnamespace='adempiere'::regnamespace
				  AND relname=lower(?) AND relkind='v'
				""", n.table) != 1) throw invalid(
						"El origen registrado como vista no es una vista de Eureka: " + n.table + '.');
		// A recursive CTE that starts at the view and follows its rewrite rules to every relation
		// it reads, including nested views. UNION drops repeated rows, which ends the recursion on
		// cycles.
		final var dependencies = """
				WITH RECURSIVE deps(oid) AS (
				    SELECT c.oid FROM pg_class c WHERE c.relnamespace='adempiere'::regnamespace AND c.relname=lower(?)
				    UNION
				    SELECT d.refobjid FROM deps JOIN pg_rewrite rw ON rw.ev_class=deps.oid
				    JOIN pg_depend d ON d.objid=rw.oid AND d.refclassid='pg_class'::regclass
				    JOIN pg_class b ON b.oid=d.refobjid
				    WHERE b.relkind IN ('r','p','v','m','f') AND b.oid<>deps.oid
				)
				""";
		// Rejects any rule in the chain that calls a function outside pg_catalog. The exception is
		// an adempiere function that is not security definer.
		final var routines = dependencies + """
				SELECT count(*) FROM deps JOIN pg_rewrite rw ON rw.ev_class=deps.oid
				JOIN pg_depend dep ON dep.objid=rw.oid AND dep.refclassid='pg_proc'::regclass
				JOIN pg_proc f ON f.oid=dep.refobjid
				WHERE f.pronamespace<>'pg_catalog'::regnamespace
				  AND (f.pronamespace<>'adempiere'::regnamespace OR f.prosecdef)
				""";
		if (DB.getSQLValueEx(null, routines, n.table) > 0) throw invalid(
				"Las vistas con funciones ajenas a Eureka o que ejecutan con permisos del propietario requieren revisión técnica.");
		// Foreign tables anywhere in the chain are rejected. So are tables, partitioned tables and
		// materialized views outside the adempiere namespace.
		final var unsafe = dependencies + """
				SELECT count(*) FROM deps JOIN pg_class b ON b.oid=deps.oid
				WHERE b.relkind='f' OR (b.relkind IN ('r','p','m') AND b.relnamespace<>'adempiere'::regnamespace)
				""";
		if (DB.getSQLValueEx(null, unsafe, n.table) > 0) throw invalid(
				"La vista utiliza un origen ajeno al esquema de Eureka.");
		// Lists every base column the rules read. The left joins give a null IsEncrypted for
		// relations missing from the dictionary, so those are judged by name alone.
		final var fields = dependencies + """
				SELECT DISTINCT a.attname, c.IsEncrypted
				FROM deps JOIN pg_class b ON b.oid=deps.oid AND b.relkind IN ('r','p','m')
				JOIN pg_depend dep ON dep.refobjid=b.oid AND dep.refclassid='pg_class'::regclass AND dep.refobjsubid>0
				JOIN pg_rewrite rw ON rw.oid=dep.objid AND rw.ev_class IN (SELECT oid FROM deps)
				JOIN pg_attribute a ON a.attrelid=b.oid AND a.attnum=dep.refobjsubid
				LEFT JOIN adempiere.AD_Table t ON lower(t.TableName)=b.relname AND t.IsActive='Y'
				LEFT JOIN adempiere.AD_Column c ON c.AD_Table_ID=t.AD_Table_ID AND lower(c.ColumnName)=a.attname
				""";
		try (PreparedStatement st = DB.prepareStatement(fields, null)) {
			st.setString(1, n.table);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					if (AssistantSecurity.isProtectedColumnName(rs.getString(1)) || "Y".equals(rs.getString(2))) throw invalid(
							"La vista depende de una columna protegida.");
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("No se pudieron validar las columnas de origen de la vista.", e);
		}
		// Event tables are optional. Without them the view is simply not observed.
		final var events = n.source.optJSONArray("events");
		if (events == null || events.length() == 0) return;
		// Takes two parameters: the view name for the CTE and the event table name. It yields the
		// dictionary key column of that table, but only if it is a plain or partitioned table
		// reached by the view.
		final var eventKey = dependencies + """
				SELECT col.ColumnName FROM deps JOIN pg_class b ON b.oid=deps.oid AND b.relkind IN ('r','p')
				JOIN adempiere.AD_Table t ON lower(t.TableName)=b.relname AND t.IsActive='Y'
				JOIN adempiere.AD_Column col ON col.AD_Table_ID=t.AD_Table_ID AND col.IsKey='Y' AND col.IsActive='Y'
				WHERE t.TableName=?
				""";
		for (var i = 0; i < events.length(); i++) {
			final var table = identifier(events.getString(i));
			// The returned key must also be a publishable column of the view itself, or n.column
			// rejects it.
			final var key = DB.getSQLValueStringEx(null, eventKey, n.table, table);
			if (key == null) throw invalid("La tabla de evento no pertenece a la vista o carece de clave.");
			n.column(key);
			// lineage maps each event table to its key column. The table goes straight into
			// observed because the view node itself is never observed.
			n.lineage.put(table, key);
			observed.add(table);
		}
	}

	/**
	 * A JSON number is read through its text, so 5 and "5" both become BigDecimal 5 for a numeric
	 * reference. Every value is capped at 255 characters before conversion.
	 */
	static Object value(final Column column, final Object input) {
		if (input == null || input == JSONObject.NULL) return null;
		final var text = input.toString();
		if (text.length() > 255) throw invalid("Filtro demasiado largo.");
		if (numeric(column.reference)) try {
			return new BigDecimal(text);
		} catch (final NumberFormatException e) {
			throw invalid("El filtro requiere un número.");
		}
		if (column.reference == DisplayType.Date || column.reference == DisplayType.DateTime) try {
			// A 10-character value gets a midnight time appended before Timestamp.valueOf, so a
			// date-only filter matches the start of that day.
			return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		} catch (final IllegalArgumentException e) {
			throw invalid("Fecha de filtro inválida.");
		}
		if (column.reference == DisplayType.YesNo) {
			// For reference 20, a JSON boolean maps to "Y" or "N". Text must already be exactly
			// "Y" or "N", so "y" or "true" fails.
			if (input instanceof Boolean) return Boolean.TRUE.equals(input) ? "Y" : "N";
			if (!Set.of("Y", "N").contains(text)) throw invalid("Filtro Sí/No inválido.");
		}
		return text;
	}

	static boolean numeric(final int ref) {
		return Set.of(DisplayType.Integer, DisplayType.Amount, DisplayType.ID, DisplayType.TableDir,
				DisplayType.Table, DisplayType.Number, DisplayType.Account, DisplayType.Search, DisplayType.Locator,
				DisplayType.Image, DisplayType.Assignment, DisplayType.CostPrice, DisplayType.Quantity).contains(ref);
	}

	static String identifier(final String value) {
		// One letter plus up to 79 letters, digits or underscores, 80 characters in all. This is
		// what makes the names later spliced into SQL text, such as in appendFilters, fit the
		// pattern.
		if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_]{0,79}")) throw invalid(
				"Identificador inválido.");
		return value;
	}

	/**
	 * Walks up to the root, then reverses the list, giving a path such as "A → B [lines]". The
	 * root never shows a bracketed name.
	 */
	private static String location(final Node node) {
		final List<String> path = new ArrayList<>();
		for (var current = node; current != null; current = current.parent) {
			final var name = current.source.optString("name");
			path.add(current.table + (current.parent != null && !name.isBlank() ? " [" + name + ']' : ""));
		}
		Collections.reverse(path);
		return String.join(" → ", path);
	}

	static String alias(final String value, final String location) {
		if (value != null && value.matches("[a-zA-Z][a-zA-Z0-9_]{0,79}")) return value;
		final var reason = value == null || value.isBlank() ? "Nombre JSON vacío"
				: "Nombre JSON inválido: «" + value.substring(0, Math.min(value.length(), 80)) + '»';
		throw invalid(reason + " en " + location + ". Debe comenzar con una letra sin tilde y usar "
				+ "sólo letras sin tilde, números o guion bajo (_), hasta 80 caracteres. No se admiten espacios.");
	}

	static IllegalArgumentException invalid(final String message) {
		return new IllegalArgumentException(message);
	}

	static final class Column {
		final int reference;
		final boolean key;
		final boolean text;
		final boolean integerKey;
		final String jsonType;
		final String physicalType;

		Column(final int reference, final boolean key, final String type, final int scale) {
			this.reference = reference;
			this.key = key;
			physicalType = type;
			text = Set.of("character varying", "character", "text").contains(type);
			// Scale 0 is required, so numeric(10,0) counts as an integer key and numeric(10,2)
			// does not.
			integerKey = Set.of("numeric", "integer", "bigint", "smallint").contains(type) && scale == 0;
			jsonType = Set.of("json", "jsonb").contains(type) ? type : null;
		}
	}

	static final class Node {
		final String table;
		final JSONObject source;
		final Node parent;
		int tableId;
		boolean view, many, flatten, observe;
		String name = "";
		/**
		 * Only the columns that passed the filters in node(). Node.column checks every name
		 * against this map.
		 */
		final Map<String, Column> columns = new LinkedHashMap<>();
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, String> lineage = new LinkedHashMap<>();
		final Set<String> expandedFields = new LinkedHashSet<>();
		final Map<String, Object> filters = new LinkedHashMap<>();
		/**
		 * Every column the definition touches: client, organization, keys, fields, filters and
		 * link ends. requireFields checks them all as a group.
		 */
		final Set<String> required = new LinkedHashSet<>();
		HubDataFilter.Predicate where;
		final List<String> keys = new ArrayList<>();
		final List<String[]> links = new ArrayList<>();
		final List<Node> children = new ArrayList<>();

		Node(final String table, final JSONObject source, final Node parent) {
			this.table = table;
			this.source = source;
			this.parent = parent;
		}

		void column(final String name) {
			HubDataSchema.identifier(name);
			if (!columns.containsKey(name)) throw HubDataSchema.invalid("Campo no publicable: " + table + '.'
					+ name);
		}

		/**
		 * Expects a query that already has a WHERE clause. Each filter adds " AND alias.column=?"
		 * and appends its value to values in the same order, while null adds IS NULL with no bound
		 * value. The compiled where predicate is appended last.
		 */
		void appendFilters(final StringBuilder sql, final List<Object> values, final String alias) {
			for (final var filter : filters.entrySet()) {
				sql.append(" AND ").append(alias).append('.').append(filter.getKey());
				if (filter.getValue() == null) sql.append(" IS NULL");
				else {
					sql.append("=?");
					values.add(filter.getValue());
				}
			}
			if (where != null) where.append(sql, values, alias);
		}

		void requireFields(final Properties ctx) {
			// Passes the table id and every required column in the order they were first added.
			AssistantSecurity.requireConfiguredSourceFields(ctx, tableId, required.toArray(String[]::new));
		}

		/** Returns table.key when the source has a single integer dictionary key, otherwise null. */
		String viewRecordKey() {
			// Looks only at loaded columns marked IsKey, so a key column that was skipped as
			// protected or encrypted is not counted.
			final var dictionaryKeys = columns.entrySet().stream().filter(field -> field.getValue().key)
					.map(Map.Entry::getKey).toList();
			if (dictionaryKeys.size() != 1) return null;
			final var key = dictionaryKeys.get(0);
			return columns.get(key).integerKey ? table + '.' + identifier(key) : null;
		}
	}
}
