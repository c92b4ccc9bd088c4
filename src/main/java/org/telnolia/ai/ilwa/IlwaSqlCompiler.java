package org.telnolia.ai.ilwa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Compiles a small strict SQL subset over resolved sources into parameterized SQL. */
public final class IlwaSqlCompiler {
  /** Allowed function names. */
  private static final Set<String> FUNCTIONS = set("SUM", "COUNT", "AVG", "MIN", "MAX", "COALESCE", "NULLIF", "ROUND",
      "ABS", "LOWER", "UPPER", "DATE_TRUNC", "EXTRACT");

  /** Reserved words that cannot be used as identifiers. */
  private static final Set<String> KEYWORDS = set("SELECT", "FROM", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER",
      "ON", "WHERE", "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "AND", "OR", "NOT", "IS", "NULL", "AS",
      "DISTINCT", "TRUE", "FALSE");

  private IlwaSqlCompiler() {
  }
  /** Resolves a source identifier to trusted SQL and its parameters. */
  public interface SourceResolver {
    /**
     * Resolves the next source reference.
     * @param name Source name.
     * @return Trusted SQL and parameters.
     */
    Source resolve(String name);
  }
  /** Trusted SQL fragment and parameters produced by a source view. */
  public static final class Source {
    /** SQL fragment. */
    public final String sql;

    /** Immutable positional parameters in SQL order. */
    public final List<Object> parameters;

    /**
     * Creates a trusted source.
     * @param sql SQL fragment.
     * @param parameters Positional parameters.
     */
    public Source(String sql, List<Object> parameters) {
      if (sql == null || parameters == null) {
        throw new IllegalArgumentException("Fuente incompleta");
      }
      this.sql = sql;
      // The parameters are copied before being wrapped, so later changes to the caller's list do
      // not affect this source.
      this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }
  }
  /** Fully bound compiled query. */
  public static final class Compiled {
    /** Compiled SQL. */
    public final String sql;

    /** Positional parameters. */
    public final List<Object> parameters;

    /** Whether the final query has a top-level ORDER BY. */
    public final boolean ordered;

    /** Whether the final query is an ungrouped aggregate. */
    public final boolean scalarAggregate;

    /**
     * Creates a compiled query.
     * @param sql Compiled SQL.
     * @param parameters Parameters.
     * @param orderedResult Ordered result.
     * @param scalarAggregateResult Scalar aggregate result.
     */
    private Compiled(String sql, List<Object> parameters, boolean orderedResult, boolean scalarAggregateResult) {
      this.sql = sql;
      // The list is wrapped without copying; compile passes a fresh copy, so the parser's own list
      // stays independent.
      this.parameters = Collections.unmodifiableList(parameters);
      this.ordered = orderedResult;
      this.scalarAggregate = scalarAggregateResult;
    }
  }
  /**
   * Compiles authored SQL.
   * @param sql Authored SQL.
   * @param params Named parameters.
   * @param resolver Source resolver.
   * @return Bound SQL.
   */
  public static Compiled compile(String sql, Map<String, Object> params, SourceResolver resolver) {
    // Input longer than 65536 characters is rejected before lexing. Every failure uses the same
    // message so that it reveals nothing about the input.
    if (sql == null || params == null || resolver == null || sql.length() > 65536) {
      throw bad();
    }
    return new Parser(sql, params, resolver).compile();
  }
  /** @return Public invalid-query error without diagnostic details. */
  private static IllegalArgumentException bad() {
    return new IllegalArgumentException("SQL ILWA no permitido");
  }
  /** @param values Values. @return Immutable set. */
  private static Set<String> set(String... values) {
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
  }
  /** SQL token kinds. */
  private static enum Kind { WORD, NUMBER, STRING, IDENT, PARAM, SYMBOL, END }
  /** Immutable token. */
  private static final class Token {
    /** Kind. */
    final Kind kind;

    /** Text. */
    final String text;

    /**
     * Creates a token.
     * @param kind Kind.
     * @param text Text.
     */
    Token(Kind kind, String text) {
      this.kind = kind;
      this.text = text;
    }

    /** @param value Expected word. @return Whether this token matches. */
    boolean is(String value) {
      // Only WORD, SYMBOL and END tokens can match, so a quoted identifier or a string that reads
      // "FROM" is never taken as a keyword.
      return (kind == Kind.WORD || kind == Kind.SYMBOL || kind == Kind.END) && text.equalsIgnoreCase(value);
    }
  }
  /** Deterministic allowlist lexer. */
  private static final class Lexer {
    /** Source. */
    private final String source;

    /** Cursor position. */
    private int at;

    /** Tokens. */
    private final List<Token> tokens = new ArrayList<>();

    /** @param source Authored SQL. */
    Lexer(String source) {
      this.source = source;
    }

    /** @return Tokens terminated by END. */
    List<Token> scan() {
      while (at < source.length()) {
        final char c = source.charAt(at);
        if (Character.isWhitespace(c)) {
          at++;
        } else if (c == '-' && at + 1 < source.length() && source.charAt(at + 1) == '-') {
          throw bad();
        } else if (c == '/' && at + 1 < source.length() && source.charAt(at + 1) == '*') {
          throw bad();
        } else if (c == '$') {
          throw bad();
        } else if (c == '\'') {
          add(new Token(Kind.STRING, string()));
        } else if (c == '"') {
          add(new Token(Kind.IDENT, quoted('"')));
        } else if (Character.isDigit(c)) {
          add(new Token(Kind.NUMBER, number()));
        } else if (Character.isLetter(c) || c == '_') {
          add(new Token(Kind.WORD, word()));
        } else if (c == ':') {
          add(new Token(Kind.PARAM, parameter()));
        } else if (c == '<' || c == '>' || c == '!' || c == '=') {
          final int start = at++;
          if (at < source.length() && source.charAt(at) == '=') {
            at++;
          } else if (source.charAt(start) == '<' && at < source.length() && source.charAt(at) == '>') {
            at++;
          }
          add(new Token(Kind.SYMBOL, source.substring(start, at)));
        } else if ("(),.+-*/%".indexOf(c) >= 0) {
          add(new Token(Kind.SYMBOL, String.valueOf(c)));
          at++;
        } else {
          throw bad();
        }
      }
      add(new Token(Kind.END, "<end>"));
      return tokens;
    }

    /** @param token Token. */
    private void add(Token token) {
      // The token count is capped at 4096, with END included, on top of the 65536-character input
      // limit.
      if (tokens.size() >= 4096) {
        throw bad();
      }
      tokens.add(token);
    }

    /** @return Word. */
    private String word() {
      final int s = at++;
      while (at < source.length() && (Character.isLetterOrDigit(source.charAt(at)) || source.charAt(at) == '_')) {
        at++;
      }
      return source.substring(s, at);
    }

    /** @return Positive decimal number. */
    private String number() {
      final int s = at++;
      // Digits and dots are taken greedily, so "1.2.3" becomes one NUMBER token that is emitted
      // verbatim; a leading sign is never part of the token.
      while (at < source.length() && (Character.isDigit(source.charAt(at)) || source.charAt(at) == '.')) {
        at++;
      }
      return source.substring(s, at);
    }

    /** @return Named SQL parameter token. */
    private String parameter() {
      // The stored name excludes the colon; ":1" or a lone ":" is rejected.
      final int s = ++at;
      if (at >= source.length() || (!Character.isLetter(source.charAt(at)) && source.charAt(at) != '_')) {
        throw bad();
      }
      at++;
      while (at < source.length() && (Character.isLetterOrDigit(source.charAt(at)) || source.charAt(at) == '_')) {
        at++;
      }
      return source.substring(s, at);
    }

    /** @return SQL string value. */
    private String string() {
      final StringBuilder b = new StringBuilder();
      at++;

      while (at < source.length()) {
        final char c = source.charAt(at++);
        if (c == '\'') {
          if (at < source.length() && source.charAt(at) == '\'') {
            b.append('\'');
            at++;
          } else {
            return b.toString();
          }
        } else {
          b.append(c);
        }
      }
      // Reaching the end of the input without a closing quote rejects the whole query.
      throw bad();
    }

    /** @param quote Quote. @return Quoted identifier. */
    private String quoted(char quote) {
      final StringBuilder b = new StringBuilder();
      at++;
      while (at < source.length()) {
        final char c = source.charAt(at++);
        if (c == quote) {
          if (at < source.length() && source.charAt(at) == quote) {
            b.append(quote);
            at++;
            continue;
          } else {
            return b.toString();
          }
        }
        b.append(c);
      }
      throw bad();
    }
  }
  /** Recursive-descent compiler over the complete allowlist. */
  private static final class Parser {
    /** Tokens. */
    private final List<Token> t;

    /** Cursor. */
    private int at;

    /** Authored values. */
    private final Map<String, Object> values;

    /** Source resolver. */
    private final SourceResolver resolver;

    /** Output parameters. */
    private final List<Object> parameters = new ArrayList<>();

    /** Expression nesting. */
    private int expressionDepth;

    /** Top-level ordering. */
    private boolean ordered;

    /** Aggregate use. */
    private boolean aggregate;

    /**
     * Creates a parser.
     * @param sql SQL.
     * @param values Values.
     * @param resolver Resolver.
     */
    Parser(String sql, Map<String, Object> values, SourceResolver resolver) {
      // All lexing happens up front, so a bad character anywhere rejects the query before any
      // source is resolved or any parameter is collected.
      t = new Lexer(sql).scan();
      this.values = values;
      this.resolver = resolver;
    }

    /** @return Fully compiled query. */
    Compiled compile() {
      need("SELECT");
      final StringBuilder out = new StringBuilder("SELECT ");
      selectList(out);
      need("FROM");
      out.append(" FROM ");
      source(out);
      while (joinStart()) {
        join(out);
      }
      if (take("WHERE")) {
        out.append(" WHERE ");
        expression(out, 0);
      }
      final boolean grouped = take("GROUP");
      if (grouped) {
        need("BY");
        out.append(" GROUP BY ");
        list(out);
      }
      if (take("HAVING")) {
        out.append(" HAVING ");
        expression(out, 0);
      }
      if (take("ORDER")) {
        ordered = true;
        need("BY");
        out.append(" ORDER BY ");
        expression(out, 0);
        if (take("ASC")) {
          out.append(" ASC");
        } else if (take("DESC")) {
          out.append(" DESC");
        }

        while (take(",")) {
          out.append(", ");
          expression(out, 0);
          if (take("ASC")) {
            out.append(" ASC");
          } else if (take("DESC")) {
            out.append(" DESC");
          }
        }
      }
      // Any tokens left after the last clause cause rejection, so clauses must appear in the fixed
      // order SELECT, FROM, JOIN, WHERE, GROUP BY, HAVING, ORDER BY.
      if (peek().kind != Kind.END) {
        throw bad();
      }
      // The scalar flag is true only when some aggregate function appeared anywhere and the authored
      // query has no GROUP BY clause; for example, "SELECT SUM(x) FROM t a" is scalar, while adding "GROUP BY
      // a.k" makes it false.
      return new Compiled(out.toString(), new ArrayList<>(parameters), ordered, aggregate && !grouped);
    }
    /** @param o Output. */
    private void selectList(final StringBuilder o) {
      if (take("*")) {
        throw bad();
      }
      expression(o, 0);
      alias(o);

      while (take(",")) {
        o.append(", ");
        expression(o, 0);
        alias(o);
      }
    }
    /** @param o Output. */
    private void alias(final StringBuilder o) {
      if (take("AS")) {
        o.append(" AS ");
        o.append(identifier());
      }
    }
    /** @return Whether a join starts next. */
    private boolean joinStart() {
      return peek().is("JOIN") || peek().is("INNER") || peek().is("LEFT") || peek().is("RIGHT") || peek().is("FULL");
    }
    /** @param o Output. */
    private void join(final StringBuilder o) {
      if (take("JOIN")) {
        o.append(" JOIN ");
      } else {
        // At this point joinStart has guaranteed that one of these words is next; the check
        // repeats that guarantee locally.
        final String k = next().text;
        if (!k.equalsIgnoreCase("INNER") && !k.equalsIgnoreCase("LEFT") && !k.equalsIgnoreCase("RIGHT") && !k.equalsIgnoreCase("FULL")) {
          throw bad();
        }
        if (take("OUTER")) {
        }
        need("JOIN");
        // The join kind is re-emitted in upper case from the allowlist, never as the raw token
        // text.
        o.append(' ').append(k.toUpperCase(Locale.ROOT)).append(" JOIN ");
      }
      source(o);
      need("ON");
      o.append(" ON ");
      expression(o, 0);
    }
    /** @param o Output. */
    private void source(final StringBuilder o) {
      final Token tableToken = next();
      if (tableToken.kind != Kind.WORD && tableToken.kind != Kind.IDENT) {
        throw bad();
      }

      final String table = tableToken.text;
      // A dot in the name is rejected, so a quoted identifier cannot carry a schema path into the
      // resolver. Keywords are rejected only as bare words; a quoted keyword is allowed.
      if (table.indexOf('.') >= 0 || (tableToken.kind == Kind.WORD && KEYWORDS.contains(table.toUpperCase(Locale.ROOT)))) {
        throw bad();
      }
      final Token aliasToken = next();
      if (aliasToken.kind != Kind.WORD && aliasToken.kind != Kind.IDENT) {
        throw bad();
      }
      final String alias = aliasToken.text;
      if (aliasToken.kind == Kind.WORD && KEYWORDS.contains(alias.toUpperCase(Locale.ROOT))) {
        throw bad();
      }

      // The resolved fragment is wrapped in parentheses and always given the alias, so the
      // authored name never reaches the output; only the resolver's SQL does. Its parameters are
      // appended at this point, which keeps them in the same order as the placeholders already
      // written.
      final Source r = resolver.resolve(table);
      if (r == null || r.sql.trim().isEmpty()) {
        throw bad();
      }
      o.append('(').append(r.sql).append(") ").append(renderIdentifier(aliasToken));
      // The parameter order must match the placeholder order in the output, so sources and
      // expressions append parameters exactly as their text is emitted, left to right.
      parameters.addAll(r.parameters);
    }
    /** @param o Output. */
    private void list(final StringBuilder o) {
      expression(o, 0);
      while (take(",")) {
        o.append(", ");
        expression(o, 0);
      }
    }
    /** @param o Output. @param min Precedence floor. */
    private void expression(final StringBuilder o, int min) {
      // Nesting is capped at 64 levels so that deeply parenthesized input fails with the generic
      // error instead of overflowing the stack. The finally block restores the count even when a
      // nested call throws.
      if (++expressionDepth > 64) {
        throw bad();
      }
      try {
        expressionBody(o, min);
      } finally {
        expressionDepth--;
      }
    }
    /** @param o Output. @param min Precedence floor. */
    private void expressionBody(final StringBuilder o, int min) {
      final Token x = next();
      // NOT binds its operand at level 40, so "NOT a = b" applies NOT to the comparison "a = b"
      // rather than to "a" alone, while arithmetic still binds tighter.
      if (x.is("NOT")) {
        o.append("NOT ");
        expression(o, 40);
      } else if (x.is("NULL") || x.is("TRUE") || x.is("FALSE")) {
        o.append(x.text.toUpperCase(Locale.ROOT));
      } else if (x.kind == Kind.NUMBER) {
        o.append(x.text);
      } else if (x.kind == Kind.STRING) {
        // String literals never appear inline; each becomes a placeholder whose value is the
        // unescaped text, so the lexer's doubled-quote handling is the only escaping involved.
        o.append('?');
        parameters.add(x.text);
      } else if (x.kind == Kind.PARAM) {
        // A missing key is rejected, but a key mapped to null is accepted and binds null.
        if (!values.containsKey(x.text)) {
          throw bad();
        }
        o.append('?');
        parameters.add(values.get(x.text));
      } else if (x.kind == Kind.WORD && FUNCTIONS.contains(x.text.toUpperCase(Locale.ROOT))) {
        function(o, x.text);
      } else if (x.kind == Kind.WORD || x.kind == Kind.IDENT) {
        if (x.kind == Kind.WORD && KEYWORDS.contains(x.text.toUpperCase(Locale.ROOT))) {
          throw bad();
        }
        o.append(identifierTail(x));
      } else if (x.is("(")) {
        o.append('(');
        expression(o, 0);
        need(")");
        o.append(')');
      } else if (x.is("-")) {
        // Unary minus is wrapped in parentheses and binds at level 50, so "-a * b" becomes "(-a *
        // b)" and "-a + b" becomes "(-a) + b".
        o.append("(-");
        expression(o, 50);
        o.append(')');
      } else {
        throw bad();
      }
      // Precedence climbing: a binary operator is consumed only if its level is at least min, and
      // its right side is parsed at p + 1, so operators of equal level group to the left. For
      // example, "a - b - c" emits "a - b - c", with the nested call stopping at the second "-"
      // because 40 < 41.
      for (;;) {
        final Token op = peek();
        final int p = precedence(op);
        if (p < min) {
          return;
        }
        next();
        // Operator text is upper-cased, so OR and AND are emitted in a canonical form; symbols are
        // unaffected.
        o.append(' ').append(op.text.toUpperCase(Locale.ROOT)).append(' ');
        expression(o, p + 1);
      }
    }
    /** @param o Output. @param name Function. */
    private void function(final StringBuilder o, final String name) {
      final String upper = name.toUpperCase(Locale.ROOT);
      if (!FUNCTIONS.contains(upper)) {
        throw bad();
      }
      if (upper.equals("SUM") || upper.equals("COUNT") || upper.equals("AVG") || upper.equals("MIN") || upper.equals("MAX")) {
        aggregate = true;
      }
      need("(");
      o.append(upper).append('(');
      // COUNT(*) is the only place a bare "*" is accepted as an operand; the select list rejects
      // it at the start.
      if (name.equalsIgnoreCase("COUNT") && take("*")) {
        o.append('*');
        need(")");
        o.append(')');
        return;
      }
      if (name.equalsIgnoreCase("EXTRACT")) {
        // EXTRACT takes an identifier-like field followed by FROM rather than a comma-separated
        // argument list.
        final String field = identifier();
        need("FROM");
        o.append(field).append(" FROM ");
        expression(o, 0);
        need(")");
        o.append(')');
        return;
      }
      expression(o, 0);
      while (take(",")) {
        o.append(", ");
        expression(o, 0);
      }
      need(")");
      o.append(')');
    }
    /** @param x Token. @return Precedence or -1. */
    private int precedence(final Token x) {
      if (x.is("OR")) {
        return 10;
      }
      if (x.is("AND")) {
        return 20;
      }
      if (x.is("=") || x.is("<>") || x.is("<") || x.is(">") || x.is("<=") || x.is(">=")) {
        return 30;
      }
      // IS shares the comparison level, and its right side is an ordinary expression, so "x IS
      // NULL" and "x IS NOT NULL" both parse through the NULL and NOT branches.
      if (x.is("IS")) {
        return 30;
      }
      if (x.is("+") || x.is("-")) {
        return 40;
      }
      if (x.is("*") || x.is("/") || x.is("%")) {
        return 50;
      }
      return -1;
    }
    /** @return Identifier. */
    private String identifier() {
      final Token x = next();
      if (x.kind != Kind.WORD && x.kind != Kind.IDENT) {
        throw bad();
      }
      if (x.kind == Kind.WORD && KEYWORDS.contains(x.text.toUpperCase(Locale.ROOT))) {
        throw bad();
      }
      return renderIdentifier(x);
    }
    /** @param token Identifier token. @return Safe identifier. */
    private String renderIdentifier(Token token) {
      if (token.kind == Kind.IDENT) {
        // Quoted identifiers are re-quoted with every inner quote doubled. For example, the
        // authored "a""b" lexes to a"b and renders back as "a""b".
        return "\"" + token.text.replace("\"", "\"\"") + "\"";
      }
      // Bare words are emitted as written; the lexer limits them to letters, digits and
      // underscore.
      return token.text;
    }
    /** @param first First identifier token. @return Safe identifier/path. */
    private String identifierTail(Token first) {
      String s = renderIdentifier(first);
      // At most one dot is accepted, so a path has at most two parts, such as alias.column.
      if (take(".")) {
        s += "." + identifier();
      }
      return s;
    }
    /** @return Current token. */
    private Token peek() {
      // The END token normally stops the parser before this point; the bounds check makes running
      // past it fail with the generic error.
      if (at >= t.size()) {
        throw bad();
      }
      return t.get(at);
    }
    /** @return Consumed token. */
    private Token next() {
      if (at >= t.size()) {
        throw bad();
      }
      return t.get(at++);
    }
    /** @param s Expected word. @return Whether consumed. */
    private boolean take(final String s) {
      if (peek().is(s)) {
        at++;
        return true;
      }
      return false;
    }
    /** @param s Expected word. */
    private void need(final String s) {
      if (!take(s)) {
        throw bad();
      }
    }
  }
}
