/*
 * Reorders HubData JSON records so their keys follow the schema tree, and builds a one-record
 * example response from the same tree. Both record and example go through ordered, which calls
 * append to copy schema fields and nested children in declaration order. Any keys the schema does
 * not know are then added in alphabetical order. The result is an OrderedObject, a JSONObject
 * whose keySet and entrySet replay that captured order. The example path first builds a synthetic
 * record with exampleRecord and exampleValue, then sends it through the same ordering.
 */
package org.telnolia.integration.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.compiere.util.DisplayType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orders HubData records by their schema and builds example responses.
 */
final class HubDataJson {
  private HubDataJson() {
  }

  /**
   * Returns null when data is null; otherwise it returns a reordered copy rooted at the schema
   * root.
   */
  static JSONObject record(final JSONObject data, final HubDataSchema schema) {
    return ordered(data, schema.root);
  }

  static JSONObject example(final HubDataSchema schema) {
    // The single record is reordered like live data, and siguiente_cursor is written as JSON null
    // rather than omitted, so the key still appears.
    return new JSONObject()
        .put("datos", new JSONArray().put(record(exampleRecord(schema.root), schema)))
        .put("siguiente_cursor", JSONObject.NULL);
  }

  private static JSONObject exampleRecord(final HubDataSchema.Node node) {
    final JSONObject jsonObject = new JSONObject();
    node.fields.forEach((field, column) -> {
      // Expanded fields get no typed value here; they get a placeholder key after the children are
      // added.
      if (!node.expandedFields.contains(field)) {
        jsonObject.put(field, exampleValue(node.columns.get(column)));
      }
    });
    for (final HubDataSchema.Node child : node.children) {
      final JSONObject childRecord = exampleRecord(child);
      // A flattened child merges its keys into this object, and a key already present is
      // overwritten by the child's value.
      if (child.flatten) {
        for (final String key : childRecord.keySet()) {
          jsonObject.put(key, childRecord.get(key));
        }
      } else {
        // A many-valued child is shown as an array holding one example record.
        jsonObject.put(child.name, child.many ? new JSONArray().put(childRecord) : childRecord);
      }
    }
    for (final String field : node.expandedFields) {
      final String key = "_ejemplo_" + field;
      // The placeholder is skipped if a field or child already produced the same key.
      if (!jsonObject.has(key)) {
        jsonObject.put(key, "Propiedad ficticia de " + field);
      }
    }
    return jsonObject;
  }

  private static Object exampleValue(final HubDataSchema.Column column) {
    // This reference check runs before the physical type, so such a column yields true whatever
    // its type.
    if (column.reference == DisplayType.YesNo) {
      return Boolean.TRUE;
    }
    switch (column.physicalType) {
      case "boolean":
        return Boolean.TRUE;
      case "smallint":
      case "integer":
      case "bigint":
      case "numeric":
      case "real":
      case "double precision":
        return 1;
      case "date":
        return "2000-01-01";
      case "timestamp without time zone":
      case "timestamp with time zone":
        return "2000-01-01 12:00:00";
      case "json":
      case "jsonb":
        return "{\"ejemplo\":\"Valor ficticio\"}";
      case "character":
      case "character varying":
      case "text":
        return "Texto de ejemplo";
      // Unlisted types produce JSON null rather than failing.
      default:
        return JSONObject.NULL;
    }
  }

  private static JSONObject ordered(final JSONObject data, final HubDataSchema.Node node) {
    if (data == null) {
      return null;
    }
    final Map<String, Object> values = new LinkedHashMap<>();
    append(data, node, values);
    // Example: data {z:1, b:2, a:3} with only schema field b gives b, then a, then z, because keys
    // outside the schema are sorted with a TreeSet.
    for (final String key : new TreeSet<>(data.keySet())) {
      if (!values.containsKey(key)) {
        values.put(key, data.get(key));
      }
    }
    return new OrderedObject(values);
  }

  private static void append(final JSONObject data, final HubDataSchema.Node node,
      final Map<String, Object> values) {
    // Only fields present in data are copied, so a schema field missing from the record leaves no
    // key; JSON null values are kept.
    for (final String field : node.fields.keySet()) {
      if (data.has(field)) {
        values.put(field, data.get(field));
      }
    }
    for (final HubDataSchema.Node child : node.children) {
      // A flattened child reads its fields from the same data object, so they land at this level
      // in schema order.
      if (child.flatten) {
        append(data, child, values);
      } else if (data.has(child.name)) {
        Object value = data.get(child.name);
        if (value instanceof JSONObject) {
          value = ordered((JSONObject) value, child);
        } else if (value instanceof JSONArray) {
          final JSONArray source = (JSONArray) value;
          final JSONArray ordered = new JSONArray();
          for (int index = 0; index < source.length(); index++) {
            final Object item = source.get(index);
            // Array items that are objects are reordered against the child node; scalars and
            // nested arrays pass through unchanged.
            ordered.put(item instanceof JSONObject ? ordered((JSONObject) item, child) : item);
          }
          value = ordered;
        }
        // Values that are neither an object nor an array are stored as found.
        values.put(child.name, value);
      }
    }
  }

  /**
   * Remembers the insertion order of the map it was built from and reports keys in that order.
   */
  private static final class OrderedObject extends JSONObject {
    private final List<String> order;

    OrderedObject(final Map<String, Object> values) {
      super(values);
      // Captured after super, so the list reflects the map's iteration order, which is the schema
      // order built by ordered.
      this.order = new ArrayList<>(values.keySet());
    }

    @Override
    public Set<String> keySet() {
      final Set<String> keys = new LinkedHashSet<>();
      // order is still null while the superclass constructor runs
      if (this.order != null) {
        for (final String key : this.order) {
          // Keys removed after construction are dropped from the result.
          if (has(key)) {
            keys.add(key);
          }
        }
      }
      // Keys added after construction, or missing from order, follow in alphabetical order.
      final Set<String> remaining = new TreeSet<>(super.keySet());
      remaining.removeAll(keys);
      keys.addAll(remaining);
      return keys;
    }

    @Override
    protected Set<Map.Entry<String, Object>> entrySet() {
      final Map<String, Object> values = new LinkedHashMap<>();
      for (final String key : keySet()) {
        values.put(key, get(key));
      }
      return values.entrySet();
    }
  }
}
