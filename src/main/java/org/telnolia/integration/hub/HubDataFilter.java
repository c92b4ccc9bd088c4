/*
 * Parses a definition's filter text into a SQL predicate template with bound values by recursive
 * descent. expression splits on OR, conjunction on AND, and term handles NOT, parentheses and
 * single column conditions, drawing tokens one at a time from next. Column names are matched
 * against the node's columns and written in their declared form. Every literal is converted to the
 * column's type and bound as a parameter. The columns used are added to the node's required set.
 */
package org.telnolia.integration.hub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.compiere.util.DisplayType;

/** Compiles the restricted WHERE filter accepted by data definitions.
 * <p>The parser is whitelist based: only source columns, literals, comparison operators and
 * parentheses are accepted, never functions, joins, comments or other SQL.
 */
final class HubDataFilter {
  /**
   * Tokens are quoted strings with '' as an escaped quote, identifiers, signed integers or
   * decimals, and operators. Two-character operators are tried before single characters, so <= is
   * never split into < and =.
   */
  private static final Pattern TOKEN = Pattern.compile("\\s*('(?:''|[^'])*+'|[A-Za-z][A-Za-z0-9_]*|[+-]?\\d+(?:\\.\\d+)?|<=|>=|<>|!=|[=<>(),])");

  private static final Set<String> NUMERIC_TYPES = Set.of(
      "smallint","integer","bigint","numeric","real","double precision");
  private static final Set<String> DATE_TYPES = Set.of(
      "date","timestamp without time zone","timestamp with time zone");
  private final HubDataSchema.Node node; private final Matcher input; private final List<Object> values = new ArrayList<>();
  private final Set<String> columns = new LinkedHashSet<>();
  /**
   * position is the absolute offset of the next unread character. conditions counts column
   * conditions across the whole filter. token is the current lookahead and is null at the end.
   */
  private int position; private int conditions; private String token;

  /**
   * The template uses %1$s for the table alias. Its ? markers appear in the same order as values,
   * because literals are parsed left to right.
   */
  record Predicate(String template, List<Object> values) {
    void append(StringBuilder sql, List<Object> bindings, String alias) {
      // For example, "%1$s.Status = ?" with alias n0 appends " AND (n0.Status = ?)".
      sql.append(" AND (").append(template.formatted(alias)).append(')');
      bindings.addAll(values);
    }
  }

  /**
   * A leading WHERE keyword is optional, because accept simply returns false when it is absent.
   */
  static Predicate compile(HubDataSchema.Node node, String expression) {
    if (expression.isBlank()) return null;
    if (expression.length() > HubDataSchema.MAX_FILTER_LENGTH) throw invalid();
    HubDataFilter parser = new HubDataFilter(node, expression.strip());
    parser.accept("WHERE"); String template = parser.expression(0);
    // Any token left after a complete expression, such as an unbalanced ")", rejects the filter.
    if (parser.token != null) throw invalid();
    node.required.addAll(parser.columns);
    return new Predicate(template, List.copyOf(parser.values));
  }

  private HubDataFilter(HubDataSchema.Node node, String expression) {
    this.node = node; input = TOKEN.matcher(expression); next();
  }

  private String expression(int depth) {
    StringBuilder sql = new StringBuilder(conjunction(depth));
    while (accept("OR")) sql.append(" OR ").append(conjunction(depth));
    return sql.toString();
  }

  private String conjunction(int depth) {
    StringBuilder sql = new StringBuilder(term(depth));
    while (accept("AND")) sql.append(" AND ").append(term(depth));
    return sql.toString();
  }

  private String term(int depth) {
    // Each parenthesis or NOT adds one level; the ninth nested level is rejected.
    if (depth > 8) throw invalid();
    if (accept("NOT")) return "NOT (" + term(depth + 1) + ")";
    if (accept("("))
    { String sql = expression(depth + 1); expect(")"); return "(" + sql + ")"; }
    // The 25th column condition is rejected.
    if (++conditions > 24) throw invalid();
    String requested = HubDataSchema.identifier(take());
    // Matching ignores case, so status and STATUS both resolve to the declared name, which is what
    // goes into the SQL.
    String column = node.columns.keySet().stream().filter(requested::equalsIgnoreCase).findFirst()
        .orElseThrow(() -> HubDataSchema.invalid("Campo no disponible en el filtro: " + node.table + "." + requested + "."));
    node.column(column); columns.add(column); String field = "%1$s." + column;
    HubDataSchema.Column type = node.columns.get(column);
    // IS [NOT] NULL works on any column type; every other operator needs a text, numeric, date or
    // boolean column.
    if (accept("IS")) { boolean negate = accept("NOT"); expect("NULL"); return field + (negate ? " IS NOT NULL" : " IS NULL"); }
    if (!type.text && !NUMERIC_TYPES.contains(type.physicalType)
        && !DATE_TYPES.contains(type.physicalType) && !"boolean".equals(type.physicalType))
      throw HubDataSchema.invalid("El campo " + column + " admite IS NULL o IS NOT NULL en el filtro.");
    boolean negate = accept("NOT");
    if (accept("IN")) {
      expect("("); int size = 0;
      // The 51st value in an IN list is rejected. Each value is bound, so the template only gets
      // one ? per value.
      do { if (++size > 50) throw invalid(); literal(type); } while (accept(","));
      expect(")");
      return field + (negate ? " NOT IN (" : " IN (") + String.join(",", Collections.nCopies(size, "?")) + ")";
    }
    String operator = take().toUpperCase(Locale.ROOT);
    if (Set.of("LIKE", "ILIKE").contains(operator)) {
      if (!type.text) throw HubDataSchema.invalid("LIKE e ILIKE requieren un campo de texto.");
      literal(type);
      return field + (negate ? " NOT " : " ") + operator + " ?";
    }
    // NOT is only valid before IN, LIKE or ILIKE; NOT followed by a comparison is rejected.
    if (!negate && Set.of("=", "!=", "<>", "<", "<=", ">", ">=").contains(operator))
    { literal(type); return field + " " + operator + " ?"; }
    throw invalid();
  }

  private void literal(HubDataSchema.Column column) {
    String value = take(); String decoded;
    // Quotes are stripped and '' is unescaped, so 'O''Brien' becomes O'Brien. An unquoted word
    // other than TRUE or FALSE on a boolean or reference 20 column is rejected.
    if (value.startsWith("'")) decoded = value.substring(1, value.length() - 1).replace("''", "'");
    else if ((column.reference == DisplayType.YesNo || "boolean".equals(column.physicalType))
        && ("TRUE".equalsIgnoreCase(value) || "FALSE".equalsIgnoreCase(value))) decoded = Boolean.parseBoolean(value)? "Y":"N";
    else if (value.matches("[+-]?\\d+(?:\\.\\d+)?")) decoded = value;
    else throw invalid();
    // The limit applies to the decoded text.
    if (decoded.length() > 255) throw HubDataSchema.invalid("El valor de un filtro admite hasta 255 caracteres.");
    // Quoted true/false also map to Y/N for native boolean and Yes-No columns.
    boolean nativeBoolean = "boolean".equals(column.physicalType);
    if (nativeBoolean || column.reference == DisplayType.YesNo) {
      if ("true".equalsIgnoreCase(decoded)) decoded = "Y";
      else if ("false".equalsIgnoreCase(decoded)) decoded = "N";
    }
    if (NUMERIC_TYPES.contains(column.physicalType)) {
      try { values.add(new BigDecimal(decoded)); }
      catch (NumberFormatException invalid) { throw HubDataSchema.invalid("El filtro requiere un número."); }
    } else if (DATE_TYPES.contains(column.physicalType)) {
      // A 10-character date gets midnight added, so 2024-03-01 becomes 2024-03-01 00:00:00.
      try { values.add(Timestamp.valueOf(decoded.length() == 10 ? decoded + " 00:00:00" : decoded)); }
      catch (IllegalArgumentException invalid) { throw HubDataSchema.invalid("Usa una fecha YYYY-MM-DD o YYYY-MM-DD HH:MM:SS."); }
    }
    else if (nativeBoolean)
    {
      if (!Set.of("Y", "N").contains(decoded)) throw HubDataSchema.invalid("El filtro requiere TRUE o FALSE.");
      values.add("Y".equals(decoded));
    } else if (column.reference == DisplayType.YesNo) values.add(HubDataSchema.value(column, decoded));
    else values.add(decoded);
  }

  /**
   * Comparison ignores case and returns false when token is null at the end.
   */
  private boolean accept(String expected) { if (!expected.equalsIgnoreCase(token)) return false; next(); return true; }
  private void expect(String expected) { if (!accept(expected)) throw invalid(); }
  private String take() { if (token == null) throw invalid(); String current = token; next(); return current; }

  private void next() {
    // End of input sets token to null.
    if (position == input.regionEnd()) { token = null; return; }
    input.region(position, input.regionEnd());
    // lookingAt anchors at position, so any character that starts no token makes the whole filter
    // invalid.
    if (!input.lookingAt()) throw invalid();
    token = input.group(1); position = input.end();
  }

  private static IllegalArgumentException invalid() {
    return HubDataSchema.invalid("Filtro WHERE inválido. Usa campos del origen, valores literales, operadores y paréntesis.");
  }
}
