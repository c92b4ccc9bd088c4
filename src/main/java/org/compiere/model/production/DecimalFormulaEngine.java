/*
 * Parses and evaluates decimal arithmetic formulas over named scalar values and a list of row
 * maps, with limits on text size, tree size, nesting and total work. A recursive-descent Parser
 * builds a tree of Atom and Operation nodes. Each node evaluates against a Context that holds
 * copies of the inputs and counts every node visit. Named formulas are ordered by a depth-first
 * walk of their references, so a result is computed before any formula that uses it, and cycles
 * are rejected. The scoped variant splits results into scalar results and per-row results, checks
 * that scalar formulas reach row results only through SUM, then writes row results into each
 * copied row and scalar results into the scalar map before evaluating the output expression.
 */
package org.compiere.model.production;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DecimalFormulaEngine {

    /**
     * Used to round literals, values read from inputs, and the results of every arithmetic
     * operator. ROUND and CEIL set their scale directly and do not use it.
     */
    public static final MathContext MATH_CONTEXT = new MathContext(34, RoundingMode.HALF_UP);
    private static final int MAX_LENGTH = 4096;
    /**
     * Serves two limits: the number of nodes in one parsed formula, and the number of keys in any
     * single input map.
     */
    private static final int MAX_NODES = 1024;
    private static final int MAX_DEPTH = 64;
    private static final int MAX_FORMULAS = 128;
    private static final int MAX_ROWS = 10_000;
    /**
     * Serves two limits: node visits per Context during evaluation, and the total count of input
     * values across the scalars and all rows.
     */
    private static final int MAX_OPERATIONS = 200_000;
    /**
     * Checked by checked() on every input value and on most operator results.
     */
    private static final int MAX_SCALE = 1000;
    private static final int MAX_PRECISION = 1024;

    private DecimalFormulaEngine() {}

    /**
     * The formula is parsed again on each call and evaluated with no row, so row keys are
     * reachable only inside SUM. For example, with rows [{q:2},{q:3}], "SUM(q*2)" evaluates q*2
     * once per row, giving 4 and 6, and returns 10.
     */
    public static BigDecimal evaluate(String expression, Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
        Context context = context(scalars, rows);
        return new Parser(expression).parse().eval(context, null, 0);
    }

    /**
     * Parses, checks keys and orders the formulas, which also detects cycles. Nothing is
     * evaluated, so missing inputs and division by zero only surface at evaluation.
     */
    public static void validateNamed(Map<String, String> formulas) { orderedNodes(formulas); }


    /**
     * Collects identifier keys in the order they first appear, including keys inside function
     * arguments. Function names are absent because they become operators.
     */
    public static Set<String> references(String expression) {
        Set<String> references = new LinkedHashSet<>();
        new Parser(expression).parse().references(references);
        return Collections.unmodifiableSet(references);
    }

    public static BigDecimal evaluateScoped(String expression, Map<String, String> scalarFormulas, Map<String, String> rowFormulas,
            Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
        ScopedPlan plan = scopedPlan(expression, scalarFormulas, rowFormulas);
        Context context = context(scalars, rows);
        // A result key that already appears in the scalars or in any row is rejected, so a
        // computed value never replaces an input.
        for (String key : plan.ordered().keySet()) if (context.scalars.containsKey(key) || context.rows.stream().anyMatch(row -> row.containsKey(key))) throw error("Resultado y entrada usan la misma clave: " + key);
        for (Map.Entry<String, Node> entry : plan.ordered().entrySet()) {
            // A row result is evaluated once per copied row and stored in that row, where later
            // row formulas read it by row lookup. A scalar result goes into the shared scalars,
            // where every later formula can see it.
            if (plan.rowKeys().contains(entry.getKey())) for (Map<String, BigDecimal> row : context.rows) row.put(entry.getKey(), entry.getValue().eval(context, row, 0));
            else context.scalars.put(entry.getKey(), entry.getValue().eval(context, null, 0));
        }
        // Evaluated with no row, which is why validateScope forbids bare row-result references in
        // the output.
        return plan.output().eval(context, null, 0);
    }

    public static void validateScoped(String expression, Map<String, String> scalarFormulas, Map<String, String> rowFormulas) {
        scopedPlan(expression, scalarFormulas, rowFormulas);
    }

    private static ScopedPlan scopedPlan(String expression, Map<String, String> scalarFormulas, Map<String, String> rowFormulas) {
        // Unlike orderedNodes, both maps may be empty, leaving only the output expression.
        if (scalarFormulas == null || rowFormulas == null) throw error("Definiciones de ámbitos obligatorias");
        if (scalarFormulas.size() + rowFormulas.size() > MAX_FORMULAS) throw error("Demasiados resultados: máximo " + MAX_FORMULAS);
        Map<String, Node> nodes = new LinkedHashMap<>();
        scalarFormulas.forEach((key, value) -> { requireKey(key); nodes.put(key, new Parser(value).parse()); });
        rowFormulas.forEach((key, value) -> {
            requireKey(key);
            // A key may belong to only one scope. Otherwise the row entry would silently replace
            // the scalar node.
            if (nodes.containsKey(key)) throw error("Clave repetida entre ámbitos: " + key);
            nodes.put(key, new Parser(value).parse());
        });
        Set<String> rowKeys = Set.copyOf(rowFormulas.keySet());
        // Row formulas are checked in row scope. Scalar formulas start outside any aggregate.
        nodes.forEach((key, node) -> validateScope(node, rowKeys, rowKeys.contains(key), false));
        Node output = new Parser(expression).parse();
        validateScope(output, rowKeys, false, false);
        Map<String, Node> ordered = new LinkedHashMap<>();
        Set<String> visiting = new HashSet<>();
        for (String key : nodes.keySet()) visit(key, nodes, ordered, visiting);
        return new ScopedPlan(output, ordered, rowKeys);
    }

    private record ScopedPlan(Node output, Map<String, Node> ordered, Set<String> rowKeys) {}

    /**
     * A reference to a row result is accepted inside a row formula or anywhere beneath SUM. Row
     * formulas may not contain SUM at all. For example, with row result cost, the scalar formula
     * "cost + 1" fails, but "SUM(cost) + 1" passes because the child of SUM is checked with
     * aggregate set. Raw row input keys are not checked here.
     */
    private static void validateScope(Node node, Set<String> rowKeys, boolean rowScope, boolean aggregate) {
        if (node instanceof Atom atom) { if (!rowScope && !aggregate && atom.key() != null && rowKeys.contains(atom.key())) throw error("Resultado de ingrediente requiere SUM: " + atom.key()); }
        else if (node instanceof Operation operation) {
            boolean sum = operation.operator().equals("SUM");
            if (rowScope && sum) throw error("SUM sólo permitido en resultados escalares");
            for (Node child : operation.args()) validateScope(child, rowKeys, rowScope, aggregate || sum);
        }
    }

    public static Map<String, BigDecimal> evaluateNamed(Map<String, String> formulas, Map<String, BigDecimal> scalars,
            List<Map<String, BigDecimal>> rows) {
        // All results here are scalars, each evaluated with no row.
        Map<String, Node> ordered = orderedNodes(formulas);
        Context context = context(scalars, rows);
        for (String name : ordered.keySet()) {
            if (context.scalars.containsKey(name) || context.rows.stream().anyMatch(row -> row.containsKey(name))) {
                throw error("Resultado y entrada usan la misma clave: " + name);
            }
        }
        Map<String, BigDecimal> computed = new LinkedHashMap<>();
        for (Map.Entry<String, Node> entry : ordered.entrySet()) {
            BigDecimal value = entry.getValue().eval(context, null, 0);
            computed.put(entry.getKey(), value);
            // Stored in the context so that formulas ordered later can read this result as a
            // scalar.
            context.scalars.put(entry.getKey(), value);
        }
        // The returned map follows the caller's declaration order, not the evaluation order.
        Map<String, BigDecimal> declared = new LinkedHashMap<>();
        for (String key : formulas.keySet()) declared.put(key, computed.get(key));
        return Collections.unmodifiableMap(declared);
    }

    /**
     * Copies the inputs, so writes made during evaluateScoped and evaluateNamed land in the copies
     * rather than in the caller's maps.
     */
    private static Context context(Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
        if (scalars == null || rows == null) throw error("Contextos de fórmula obligatorios");
        if (rows.size() > MAX_ROWS) throw error("Demasiados ingredientes: máximo " + MAX_ROWS);
        Map<String, BigDecimal> copy = copyValues(scalars);
        List<Map<String, BigDecimal>> copiedRows = new ArrayList<>();
        long values = scalars.size();
        for (Map<String, BigDecimal> row : rows) {
            if (row == null) throw error("Contexto de ingrediente nulo");
            values += row.size();
            // The total is checked before each row is copied. For example, 5 scalars plus 10,000
            // rows of 20 keys reach 199,985 after 9,999 rows, and the last row pushes the total to
            // 200,005, which fails.
            if (values > MAX_OPERATIONS) throw error("Contexto excede el límite total de valores: " + MAX_OPERATIONS);
            copiedRows.add(copyValues(row));
        }
        return new Context(copy, copiedRows);
    }

    private static Map<String, BigDecimal> copyValues(Map<String, BigDecimal> source) {
        // Input keys must follow the same rule as formula identifiers, and null values are
        // rejected rather than treated as missing.
        if (source.size() > MAX_NODES) throw error("Demasiadas claves de contexto");
        Map<String, BigDecimal> copy = new HashMap<>();
        source.forEach((key, value) -> {
            requireKey(key);
            if (value == null) throw error("Valor faltante: " + key);
            copy.put(key, checked(value));
        });
        return copy;
    }

    private static Map<String, Node> orderedNodes(Map<String, String> formulas) {
        // An empty map is rejected, which also makes validateNamed fail on it.
        if (formulas == null || formulas.isEmpty()) throw error("Defina al menos un resultado");
        if (formulas.size() > MAX_FORMULAS) throw error("Demasiados resultados: máximo " + MAX_FORMULAS);
        Map<String, Node> nodes = new LinkedHashMap<>();
        formulas.forEach((key, expression) -> {
            requireKey(key);
            nodes.put(key, new Parser(expression).parse());
        });
        Map<String, Node> ordered = new LinkedHashMap<>();
        Set<String> visiting = new HashSet<>();
        for (String key : nodes.keySet()) visit(key, nodes, ordered, visiting);
        return ordered;
    }

    /**
     * Performs a depth-first, post-order walk. visiting holds the keys on the current path, so
     * meeting one again means a cycle. References that are not formula names are treated as inputs
     * and skipped. For {a:"b+1", b:"2"} the order becomes b then a. For {a:"b", b:"a"} the walk
     * reaches a again while it is still on the path and fails naming a.
     */
    private static void visit(String key, Map<String, Node> nodes, Map<String, Node> ordered, Set<String> visiting) {
        if (ordered.containsKey(key)) return;
        if (!visiting.add(key)) throw error("Ciclo entre resultados: " + key);
        Set<String> references = new LinkedHashSet<>();
        nodes.get(key).references(references);
        for (String ref : references) if (nodes.containsKey(ref)) visit(ref, nodes, ordered, visiting);
        visiting.remove(key);
        ordered.put(key, nodes.get(key));
    }

    private static void requireKey(String key) {
        // The first character is a letter or underscore, and segments after a dot may start with a
        // digit. The Parser scans any run of letters, digits, '_' and '.', so a name such as
        // "a..b" is rejected here.
        if (key == null || key.length() > 128 || !key.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_0-9]+)*")) throw error("Clave de fórmula inválida: " + key);
        // Reserved names are compared case-insensitively, so "sum" or "Round" cannot be used as a
        // key.
        if (Set.of("SUM", "MIN", "MAX", "CEIL", "ROUND", "MOD").contains(key.toUpperCase(Locale.ROOT))) throw error("Clave reservada: " + key);
    }

    private static BigDecimal checked(BigDecimal value) {
        // The scale is widened to long before abs, because Math.abs(Integer.MIN_VALUE) stays
        // negative and would pass the test.
        if (value.precision() > MAX_PRECISION || Math.abs((long) value.scale()) > MAX_SCALE) {
            throw error("Valor decimal excede los límites de precisión o escala");
        }
        return value;
    }

    private static FormulaException error(String message) {
        return new FormulaException(message);
    }

    /**
     * An unchecked exception raised by this class for bad keys, syntax errors, exceeded limits and
     * evaluation failures. Parser messages add the position.
     */
    public static final class FormulaException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public FormulaException(String message) { super(message); }
    }

    /**
     * Each public evaluation creates one Context, so the operation budget covers every formula
     * evaluated in that call, not each formula separately.
     */
    private static final class Context {
        private final Map<String, BigDecimal> scalars;
        private final List<Map<String, BigDecimal>> rows;
        private int operations;
        private Context(Map<String, BigDecimal> scalars, List<Map<String, BigDecimal>> rows) {
            this.scalars = scalars;
            this.rows = rows;
        }
        /**
         * Called on every node visit. The depth argument reflects argument nesting, not the call
         * stack.
         */
        private void tick(int depth) {
            if (++operations > MAX_OPERATIONS || depth > MAX_DEPTH) throw error("Fórmula excede el límite de complejidad");
        }
    }

    private interface Node { BigDecimal eval(Context context, Map<String, BigDecimal> row, int depth); void references(Set<String> target); }

    /**
     * The Parser creates an Atom with either a number and no key, or a key and no number.
     */
    private record Atom(BigDecimal number, String key) implements Node {
        @Override public BigDecimal eval(Context c, Map<String, BigDecimal> row, int depth) {
            c.tick(depth);
            if (number != null) return number;
            // When a row is present, its value wins over a scalar with the same key.
            BigDecimal value = row != null && row.containsKey(key) ? row.get(key) : c.scalars.get(key);
            if (value == null) throw error("Valor faltante: " + key);
            // Values with more than 34 significant digits lose precision here.
            return value.round(MATH_CONTEXT);
        }
        @Override public void references(Set<String> target) { if (key != null) target.add(key); }
    }

    private record Operation(String operator, List<Node> args) implements Node {
        @Override public BigDecimal eval(Context c, Map<String, BigDecimal> row, int depth) {
            c.tick(depth);
            if (operator.equals("SUM")) {
                // Guards at run time what the Parser already forbids.
                if (row != null) throw error("SUM anidado no permitido");
                BigDecimal total = BigDecimal.ZERO;
                // Each row is evaluated one level deeper, and the running total is checked after
                // every addition. With no rows, the result is zero.
                for (Map<String, BigDecimal> item : c.rows) total = checked(total.add(args.get(0).eval(c, item, depth + 1), MATH_CONTEXT));
                return total;
            }
            // The left operand of an arithmetic operator stays at the same depth, since a flat
            // chain such as a + b + c nests to the left without any parentheses.
            BigDecimal a = args.get(0).eval(c, row, Set.of("+", "-", "*", "/").contains(operator) ? depth : depth + 1);
            // Unary operators return before any second argument is read. CEIL moves toward
            // positive infinity, so 2.1 becomes 3 and -2.1 becomes -2.
            if (operator.equals("NEG")) return a.negate(MATH_CONTEXT);
            if (operator.equals("POS")) return a.round(MATH_CONTEXT);
            if (operator.equals("CEIL")) return checked(a.setScale(0, RoundingMode.CEILING));
            BigDecimal b = args.get(1).eval(c, row, depth + 1);
            // A zero divisor is rejected before the switch, so BigDecimal never raises its own
            // ArithmeticException for it.
            if ((operator.equals("/") || operator.equals("MOD")) && b.signum() == 0) throw error("División por cero en " + operator);
            BigDecimal value = switch (operator) {
                case "+" -> a.add(b, MATH_CONTEXT);
                case "-" -> a.subtract(b, MATH_CONTEXT);
                case "*" -> a.multiply(b, MATH_CONTEXT);
                // The quotient is limited to 34 significant digits, so 1/3 yields 0.333… with 34
                // threes.
                case "/" -> a.divide(b, MATH_CONTEXT);
                // The sign of the remainder follows the dividend, so -7 MOD 3 gives -1.
                case "MOD" -> a.remainder(b).round(MATH_CONTEXT);
                case "ROUND" -> {
                    int scale;
                    // A scale with a zero fraction such as 2.0 is accepted as 2. A scale of 2.5,
                    // or one outside int range, fails.
                    try { scale = b.intValueExact(); } catch (ArithmeticException ex) { throw error("Escala ROUND debe ser entera"); }
                    if (Math.abs((long) scale) > 100) throw error("Escala ROUND fuera de rango [-100,100]");
                    // A negative scale rounds to the left of the point, so ROUND(1250, -2) gives
                    // 1.3E+3, that is 1300.
                    yield a.setScale(scale, RoundingMode.HALF_UP);
                }
                case "MIN", "MAX" -> {
                    a = operator.equals("MIN") ? a.min(b) : a.max(b);
                    // MIN and MAX fold in any arguments from the third onward.
                    for (int i = 2; i < args.size(); i++) {
                        BigDecimal next = args.get(i).eval(c, row, depth + 1);
                        a = operator.equals("MIN") ? a.min(next) : a.max(next);
                    }
                    yield a;
                }
                default -> throw error("Operador no admitido: " + operator);
            };
            // NEG, POS and SUM return before this check. SUM checks its own total instead.
            return checked(value);
        }
        @Override public void references(Set<String> target) { args.forEach(arg -> arg.references(target)); }
    }

    /**
     * Implements the grammar expression = term {('+'|'-') term}, term = factor {('*'|'/') factor},
     * factor = sign factor | '(' expression ')' | number | name | name '(' args ')'. Binary
     * operators associate to the left. One Parser handles one formula string, and its counters
     * apply to that string only.
     */
    private static final class Parser {
        private final String source;
        private int position;
        private int nodes;
        private int depth;
        private Parser(String source) {
            if (source == null || source.isBlank()) throw error("Fórmula vacía");
            if (source.length() > MAX_LENGTH) throw error("Fórmula demasiado extensa");
            this.source = source;
        }
        private Node parse() {
            Node node = expression();
            space();
            // Trailing text such as "a b" or "1e3", which stops after "1", is rejected here.
            if (position != source.length()) throw syntax("Símbolo no admitido");
            return node;
        }
        private Node expression() {
            Node node = term();
            while (true) {
                if (take('+')) node = operation("+", List.of(node, term()));
                else if (take('-')) node = operation("-", List.of(node, term()));
                else return node;
            }
        }
        private Node term() {
            Node node = factor();
            while (true) {
                if (take('*')) node = operation("*", List.of(node, factor()));
                else if (take('/')) node = operation("/", List.of(node, factor()));
                else return node;
            }
        }
        private Node factor() {
            // depth counts nested factors, meaning unary signs, parentheses and function calls.
            // The finally block undoes it on every exit path.
            if (++depth > MAX_DEPTH) throw syntax("Demasiados niveles de paréntesis o signos");
            try {
                if (take('+')) return operation("POS", List.of(factor()));
                if (take('-')) return operation("NEG", List.of(factor()));
                if (take('(')) { Node value = expression(); expect(')'); return value; }
                space();
                int start = position;
                // Only digits and dots are scanned, so there is no exponent form. A run such as
                // "1.2.3" or "." fails in the BigDecimal constructor and is reported as a syntax
                // error.
                if (position < source.length() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) {
                    while (position < source.length() && (Character.isDigit(source.charAt(position)) || source.charAt(position) == '.')) position++;
                    if (position - start > 128) throw syntax("Literal decimal demasiado extenso");
                    try { return atom(new BigDecimal(source.substring(start, position), MATH_CONTEXT), null); }
                    catch (NumberFormatException ex) { throw syntax("Literal decimal inválido"); }
                }
                // identifiers are limited to ASCII letters, digits, '_' and '.'
                while (position < source.length()) {
                    char ch = source.charAt(position);
                    if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_' && ch != '.') break;
                    position++;
                }
                // Reached when a factor starts with a symbol or with the end of input, as in "2*"
                // or "()".
                if (position == start) throw syntax("Se esperaba número, referencia o función");
                String key = source.substring(start, position);
                // take skips whitespace, so "SUM (x)" is still read as a call.
                if (take('(')) {
                    String function = key.toUpperCase(Locale.ROOT);
                    if (!Set.of("SUM", "MIN", "MAX", "CEIL", "ROUND", "MOD").contains(function)) throw syntax("Función no admitida: " + key);
                    List<Node> args = new ArrayList<>();
                    // An empty list such as "MAX()" gives zero arguments, and the count check
                    // below then rejects it.
                    if (!take(')')) { do args.add(expression()); while (take(',')); expect(')'); }
                    boolean valid = switch (function) {
                        case "SUM", "CEIL" -> args.size() == 1;
                        case "ROUND", "MOD" -> args.size() == 2;
                        // MIN and MAX need at least two arguments.
                        default -> args.size() >= 2;
                    };
                    if (!valid) throw syntax("Cantidad de argumentos inválida para " + function);
                    return operation(function, List.copyOf(args));
                }
                // A bare name that is a function word, such as "sum" without parentheses, fails
                // here as a reserved key.
                requireKey(key);
                return atom(null, key);
            } finally { depth--; }
        }
        private Node atom(BigDecimal number, String key) { count(); return new Atom(number, key); }
        private Node operation(String name, List<Node> args) {
            count();
            // SUM may not contain another SUM at any depth, because inner rows would have nothing
            // to iterate.
            if (name.equals("SUM") && containsSum(args.get(0))) throw syntax("SUM anidado no permitido");
            return new Operation(name, args);
        }
        private boolean containsSum(Node node) {
            if (node instanceof Operation op) return op.operator().equals("SUM") || op.args().stream().anyMatch(this::containsSum);
            return false;
        }
        /**
         * Counts atoms and operations only. Parentheses and whitespace add no nodes.
         */
        private void count() { if (++nodes > MAX_NODES) throw syntax("Demasiadas operaciones"); }
        private void space() { while (position < source.length() && Character.isWhitespace(source.charAt(position))) position++; }
        private boolean take(char c) { space(); if (position < source.length() && source.charAt(position) == c) { position++; return true; } return false; }
        private void expect(char c) { if (!take(c)) throw syntax("Se esperaba '" + c + "'"); }
        /**
         * position is zero-based, and the message reports it one-based.
         */
        private FormulaException syntax(String message) { return error(message + " (posición " + (position + 1) + ")"); }
    }
}
