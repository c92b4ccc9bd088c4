/*
 * Turns a report draft's JSON definition into a printable ReportEngine preview. prepare checks the
 * assistant capability and that the stored draft is a REPORT at the caller's revision, then
 * prepareDefinition runs the definition's SQL for a first page of rows with the declared totals.
 * fromPage maps that page's columns and rows into RuntimeReportData. validateDefinition reuses
 * fromPage with an empty page built from query metadata, so the same name, column and label checks
 * run without fetching rows.
 */
package org.telnolia.ai.ilwa;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.adempiere.exceptions.AdempiereException;
import org.telnolia.ai.AssistantCapabilities;
import org.compiere.model.PrintInfo;
import org.compiere.print.ReportEngine;
import org.compiere.print.RuntimeReportData;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.json.JSONArray;
import org.json.JSONObject;

/** Builds runtime report previews for report drafts. */
public final class IlwaReportPreview {
	private IlwaReportPreview() {
	}

	/**
	 * Holds the engine together with the draft id and revision it was built from, whether more
	 * rows exist than were fetched, and how many data rows were fetched, not counting any totals
	 * row.
	 */
	public static final class Preview {
		public final ReportEngine engine;
		public final int draftId, revision;
		public final boolean hasMore;
		public final int resultCount;
		private Preview(final ReportEngine e, final int id, final int rev, final boolean more, final int count) {
			engine = e;
			draftId = id;
			revision = rev;
			hasMore = more;
			resultCount = count;
		}
	}

	/**
	 * Throws SecurityException when the capability is off, and AdempiereException when the draft
	 * is not a report or its revision differs from the one the caller holds.
	 */
	public static Preview prepare(final Properties ctx, final int draftId, final int revision, final Map<String, Object> values) {
		if (!AssistantCapabilities.ilwaAdvise(ctx)) {
			throw new SecurityException("Ilwa no está habilitado.");
		}
		final IlwaDrafts.Draft draft = IlwaDrafts.load(ctx, draftId);
		if (!"REPORT".equals(draft.type) || draft.revision != revision) {
			throw new AdempiereException("El borrador cambió; vuelva a cargarlo.");
		}
		return prepareDefinition(ctx, draftId, revision, draft.definitionJson, values);
	}

	static Preview prepareDefinition(final Properties ctx, final int draftId, final int revision, final String definitionJson, final Map<String, Object> values) {
		final JSONObject definition = new JSONObject(definitionJson);
		// Requests offset 0 and at most 15 rows, with parameter values resolved from the
		// definition and the caller's map, and totals for every key listed under totals.
		final IlwaSqlQuery.Page page = IlwaSqlQuery.reportPage(ctx, definition.getString("sql"), IlwaReportParameters.values(definition, values, false), 0, 15, false, totalKeys(definition));
		return fromPage(ctx, draftId, revision, definition, page, " — Vista previa (hasta 15 resultados)");
	}

	/**
	 * The suffix is appended to the report name to form the title, and it is extended when a
	 * totals row is added.
	 */
	static Preview fromPage(final Properties ctx, final int draftId, final int revision, final JSONObject definition, final IlwaSqlQuery.Page page, String suffix) {
		if (definition.optInt("schemaVersion", 0) != 1) {
			throw new AdempiereException("Versión de reporte no admitida.");
		}
		final String name = definition.getString("name").trim();
		if (name.isEmpty() || name.length() > 120) {
			throw new AdempiereException("Nombre de reporte inválido.");
		}
		// The LinkedHashMap keeps query column order, which the default column list below relies
		// on.
		final Map<String, IlwaSqlQuery.Column> actual = new java.util.LinkedHashMap<String, IlwaSqlQuery.Column>();
		for (final IlwaSqlQuery.Column column : page.columns) {
			actual.put(column.key, column);
		}
		JSONArray selected = definition.optJSONArray("columns");
		// Without a columns array, every query column is shown and labelled with its own key.
		if (selected == null) {
			selected = new JSONArray();
			for (final IlwaSqlQuery.Column column : page.columns) {
				selected.put(new JSONObject().put("key", column.key).put("label", column.key));
			}
		}
		if (selected.length() < 1 || selected.length() > 100) {
			throw new AdempiereException("Columnas de reporte fuera de rango.");
		}
		final List<RuntimeReportData.Column> columns = new ArrayList<RuntimeReportData.Column>();
		final List<String> keys = new ArrayList<String>();
		for (int i = 0; i < selected.length(); i++) {
			final JSONObject spec = selected.getJSONObject(i);
			final String key = spec.getString("key");
			final IlwaSqlQuery.Column column = actual.get(key);
			// Each selected key must exist in the query output and appear once; keys serves as
			// both the duplicate check and the output column order.
			if (column == null || keys.contains(key)) {
				throw new AdempiereException("Columna inexistente o repetida en el reporte.");
			}
			final JSONObject translations = spec.optJSONObject("translations");
			// The label comes from the translation for the session language, then the label field,
			// then the key. For example, translations {"es_ES":"Cliente"} under es_ES gives
			// "Cliente", and any other language falls back to label.
			final String label = translations == null ? spec.optString("label", key)
					: translations.optString(Env.getAD_Language(ctx), spec.optString("label", key));
			if (label.isEmpty() || label.length() > 255) {
				throw new AdempiereException("Etiqueta de columna inválida.");
			}
			columns.add(new RuntimeReportData.Column(key, label, displayType(column.jdbcType)));
			keys.add(key);
		}
		final List<List<Serializable>> rows = new ArrayList<List<Serializable>>();
		for (final Map<String, Object> row : page.rows) {
			final List<Serializable> unordered = new ArrayList<Serializable>();
			// Each row is reordered to match keys, and query columns that were not selected are
			// dropped.
			for (final String key : keys) {
				unordered.add((Serializable) row.get(key));
			}
			rows.add(unordered);
		}
		// The first String column without a total gets the caption, and other columns without a
		// total stay null. For example, keys [name, amount] with totals {amount: 500} yield
		// ["Total del conjunto filtrado", 500].
		if (!page.totals.isEmpty()) {
			final List<Serializable> totalRow = new ArrayList<Serializable>();
			boolean labelWritten = false;
			for (final String key : keys) {
				Object total = page.totals.get(key);
				if (total == null && !labelWritten && displayType(actual.get(key).jdbcType) == DisplayType.String) {
					total = "Total del conjunto filtrado";
					labelWritten = true;
				}
				totalRow.add((Serializable) total);
			}
			rows.add(totalRow);
			suffix = suffix + " — Última fila: totales del conjunto filtrado";
		}
		final String title = name + suffix;
		final RuntimeReportData data = RuntimeReportData.of(ctx, title, columns, rows, page.canExport);
		final ReportEngine engine = RuntimeReportData.createEngine(ctx, data.createFormat(ctx), null, new PrintInfo(title, 0, 0), null, data);
		return new Preview(engine, draftId, revision, page.hasMore, page.rows.size());
	}

	static void validateDefinition(final Properties ctx, final JSONObject definition) {
		// Parameters are resolved with no user values; every total key must be a numeric column of
		// the described query.
		final List<IlwaSqlQuery.Column> metadata = IlwaSqlQuery.describeQuery(ctx, definition.getString("sql"), IlwaReportParameters.values(definition, java.util.Collections.<String, Object>emptyMap(), true));
		final Set<String> numeric = new HashSet<String>();
		for (final IlwaSqlQuery.Column column : metadata) {
			final int display = displayType(column.jdbcType);
			if (DisplayType.isNumeric(display)) numeric.add(column.key);
		}
		if (!numeric.containsAll(totalKeys(definition))) {
			throw new AdempiereException("Total de columna no numérica o inexistente.");
		}
		// The empty page lets fromPage check schema version, name, columns and labels, with draft
		// id and revision 0, without fetching rows.
		final IlwaSqlQuery.Page empty = new IlwaSqlQuery.Page(metadata, java.util.Collections.<Map<String, Object>>emptyList(), false, false);
		fromPage(ctx, 0, 0, definition, empty, "");
	}

	/**
	 * Returns the declared total keys in order, or an empty list when totals is absent. More than
	 * 20 keys or a repeated key throws.
	 */
	static List<String> totalKeys(final JSONObject definition) {
		final List<String> result = new ArrayList<String>();
		final JSONArray values = definition.optJSONArray("totals");
		if (values == null) return result;
		if (values.length() > 20) throw new AdempiereException("Se admiten hasta veinte totales.");
		for (int i = 0; i < values.length(); i++) {
			final String key = values.getString(i);
			if (result.contains(key)) throw new AdempiereException("Total repetido.");
			result.add(key);
		}
		return result;
	}

	/**
	 * Any type not listed throws. validateDefinition maps every described column, so one
	 * unsupported column fails validation, while fromPage maps only the selected ones.
	 */
	private static int displayType(final int jdbcType) {
		switch (jdbcType) {
		case Types.INTEGER: case Types.SMALLINT: return DisplayType.Integer;
		case Types.BIGINT: case Types.NUMERIC: case Types.DECIMAL: case Types.FLOAT: case Types.REAL: case Types.DOUBLE: return DisplayType.Number;
		case Types.DATE: return DisplayType.Date;
		case Types.TIMESTAMP: case 2014: return DisplayType.DateTime;
		case Types.BOOLEAN: case Types.BIT: return DisplayType.YesNo;
		case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR: return DisplayType.String;
		default: throw new AdempiereException("Tipo de columna no admitido para impresión.");
		}
	}
}
