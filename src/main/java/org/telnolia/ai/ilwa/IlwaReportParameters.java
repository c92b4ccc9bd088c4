/*
 * Reads a report's filter definitions from its JSON "parameters" array and turns user input into
 * typed values. fields builds a Field for each entry, and each Field checks its own name, label,
 * type and default. values then resolves each field from the input or its default, converts it to
 * BigDecimal, java.sql.Date, Boolean or trimmed text, enforces required filters and rejects input
 * keys that match no field.
 */
package org.telnolia.ai.ilwa;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses report filter definitions and validates the values supplied for them. */
public final class IlwaReportParameters {
    private IlwaReportParameters() {}

    public static List<Field> fields(JSONObject definition) {
        JSONArray values = definition.optJSONArray("parameters");
        if (values == null) return Collections.emptyList();
        // A missing array means no filters; more than 20 entries or a repeated name makes the
        // whole definition fail.
        if (values.length() > 20) throw new IllegalArgumentException("El reporte admite hasta veinte filtros.");
        var parsed = new ArrayList<Field>();
        var names = new HashSet<String>();
        for (int i = 0; i < values.length(); i++) {
            var field = new Field(values.getJSONObject(i));
            if (!names.add(field.name)) throw new IllegalArgumentException("Filtro repetido.");
            parsed.add(field);
        }
        return Collections.unmodifiableList(parsed);
    }

    public static Map<String, Object> values(JSONObject definition, Map<String, Object> input, boolean metadataOnly) {
        return values(fields(definition), input, metadataOnly);
    }

    public static Map<String, Object> values(List<Field> fields,
            Map<String, Object> input, boolean metadataOnly) {
        var values = new LinkedHashMap<String, Object>();
        var supplied = input == null ? Collections.<String, Object>emptyMap() : input;
        for (var field : fields) {
            // A key present with a null value counts as supplied, so that field doesn't fall back
            // to its default.
            var raw = supplied.containsKey(field.name) ? supplied.get(field.name) : field.defaultValue;
            // Blank text counts as absent. Defaults are converted a second time here, which works
            // because BigDecimal, Date and Boolean print in forms that convert accepts.
            var value = raw == null || String.valueOf(raw).trim().isEmpty()
                    ? null : convert(raw, field.type);
            // With metadataOnly, a missing required filter gets a typed placeholder instead of
            // failing, so callers still get a value for every field.
            if (value == null && field.required) {
                if (!metadataOnly) throw new IllegalArgumentException("Completa el filtro «" + field.label + "».");
                // Placeholder values for required filters when only metadata is needed
                value = "NUMBER".equals(field.type) ? BigDecimal.ZERO
                        : "DATE".equals(field.type) ? Date.valueOf("2000-01-01")
                        : "BOOLEAN".equals(field.type) ? Boolean.FALSE : "";
            }
            values.put(field.name, value);
        }
        // Checked after the loop: values holds exactly the field names, so any extra input key
        // causes rejection.
        if (!values.keySet().containsAll(supplied.keySet()))
            throw new IllegalArgumentException("El reporte recibió filtros desconocidos.");
        return Collections.unmodifiableMap(values);
    }

    /**
     * Every parse failure, including the strict true/false check and the 2000-character text
     * limit, is rethrown as one IllegalArgumentException naming the type.
     */
    private static Object convert(Object raw, String type) {
        var text = String.valueOf(raw).trim();
        try {
            if ("NUMBER".equals(type)) return new BigDecimal(text);
            if ("DATE".equals(type)) return Date.valueOf(LocalDate.parse(text));
            if ("BOOLEAN".equals(type)) {
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) throw new IllegalArgumentException();
                return Boolean.valueOf(text);
            }
            if (text.length() > 2000) throw new IllegalArgumentException();
            return text;
        } catch (RuntimeException failure) {
            throw new IllegalArgumentException("Valor de filtro incompatible con " + type + ".", failure);
        }
    }

    public static final class Field {
        public final String name;
        public final String label;
        public final String type;
        public final boolean required;
        public final Object defaultValue;

        private Field(JSONObject json) {
            name = json.getString("name");
            label = json.optString("label", name);
            type = json.optString("type", "TEXT");
            required = json.optBoolean("required", false);
            // Names are 1 to 50 characters and start with a letter or underscore; the label
            // defaults to the name and must be non-blank and at most 120 characters.
            if (!name.matches("[A-Za-z_][A-Za-z0-9_]{0,49}") || label.length() > 120 || label.trim().isEmpty()
                    || !Arrays.asList("TEXT", "NUMBER", "DATE", "BOOLEAN").contains(type))
                throw new IllegalArgumentException("Definición de filtro inválida.");
            // The default is converted when the definition is read, so a default of the wrong type
            // makes the definition itself invalid.
            defaultValue = json.has("default") && !json.isNull("default") ? convert(json.get("default"), type) : null;
        }
    }
}
