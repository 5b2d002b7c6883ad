/*
 * Stand-in for the host's data engine (kd.bos.algo): the expression language of select, filter,
 * addField and updateField, and of QFilter.of. It knows what the report plug-ins write: columns
 * (names may hold dots), number, 'text', true/false and null literals, + - * /, comparisons,
 * and/or/not, [not] in (...), is [not] null, case when ... end, to_char, to_date, date() and
 * cast(x as String). x = null holds exactly when x is null; any other comparison with a null side
 * is false, and arithmetic with a null gives null. Whole numbers stay Long under + - *, every
 * other result is a BigDecimal.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public final class Expr {
    private static final List<String> RESERVED = Arrays.asList("and", "or", "not", "in", "is", "as", "case", "when", "then", "else", "end");

    /** Where a column name is found while an expression is compiled. */
    public interface Scope {
        int indexOf(String name);

        DataType typeAt(int index);
    }

    /** A compiled expression: its type (null for the null literal) and its value on a row. */
    public static final class Node {
        final DataType type;
        final Function<Object[], Object> eval;
        final String column;

        Node(DataType type, Function<Object[], Object> eval, String column) {
            this.type = type;
            this.eval = eval;
            this.column = column;
        }

        public Object eval(Object[] row) {
            return eval.apply(row);
        }
    }

    /** One item of a select list: the output name and its expression. */
    static final class Item {
        final String name;
        final Node node;

        Item(String name, Node node) {
            this.name = name;
            this.node = node;
        }
    }

    private final String text;
    private final Scope scope;
    private final List<String[]> tokens = new ArrayList<>();
    private final List<int[]> spans = new ArrayList<>();
    private int pos;

    private Expr(String text, Scope scope) {
        this.text = text;
        this.scope = scope;
        tokenize();
    }

    /** Compiles one expression. */
    public static Node parse(String text, Scope scope) {
        Expr expr = new Expr(text, scope);
        Node node = expr.or();
        expr.expectEnd();
        return node;
    }

    /** Compiles a select list: items split at top-level commas, each "expr [as] alias". */
    static List<Item> items(String text, Scope scope) {
        Expr expr = new Expr(text, scope);
        List<Item> items = new ArrayList<>();
        do {
            int start = expr.spans.get(expr.pos)[0];
            Node node = expr.or();
            int end = expr.spans.get(expr.pos - 1)[1];
            expr.keyword("as");
            String name = node.column != null ? node.column : text.substring(start, end).trim();
            if ("i".equals(expr.kind()) && !RESERVED.contains(expr.lower())) {
                name = expr.next();
            }
            items.add(new Item(name, node));
        } while (expr.op(","));
        expr.expectEnd();
        return items;
    }

    /** The column names that a select list reads, in the order they first appear. */
    public static List<String> names(String text) {
        List<String> names = new ArrayList<>();
        items(text, new Scope() {
            public int indexOf(String name) {
                if (!names.contains(name)) {
                    names.add(name);
                }
                return names.indexOf(name);
            }

            public DataType typeAt(int index) {
                return null;
            }
        });
        return names;
    }

    public static boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Date && b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.equals(b) || String.valueOf(a).equals(String.valueOf(b));
    }

    /** Orders two non-null values: numbers by value, dates by time, the rest by their text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return big(a).compareTo(big(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Applies + - * or /; a null side gives null. */
    public static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = big(a);
        BigDecimal y = big(b);
        return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y) : x.divide(y, MathContext.DECIMAL128);
    }

    private static boolean integral(Object value) {
        return value instanceof Long || value instanceof Integer;
    }

    private static BigDecimal big(Object value) {
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    private static boolean truth(Object value) {
        return Boolean.TRUE.equals(value);
    }

    private void tokenize() {
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int start = i;
            String kind;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isDigit(c)) {
                while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                kind = "n";
            } else if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.')) {
                    i++;
                }
                kind = "i";
            } else if (c == '\'') {
                i = text.indexOf('\'', i + 1) + 1;
                if (i == 0) {
                    throw new IllegalArgumentException("unclosed text in: " + text);
                }
                tokens.add(new String[]{"s", text.substring(start + 1, i - 1)});
                spans.add(new int[]{start, i});
                continue;
            } else {
                String two = text.substring(i, Math.min(i + 2, text.length()));
                i += Arrays.asList("<=", ">=", "!=", "<>").contains(two) ? 2 : 1;
                kind = "o";
            }
            tokens.add(new String[]{kind, text.substring(start, i)});
            spans.add(new int[]{start, i});
        }
        tokens.add(new String[]{"e", ""});
        spans.add(new int[]{text.length(), text.length()});
    }

    private String kind() {
        return tokens.get(pos)[0];
    }

    private String lower() {
        return tokens.get(pos)[1].toLowerCase();
    }

    private String next() {
        return tokens.get(pos++)[1];
    }

    private boolean keyword(String word) {
        if ("i".equals(kind()) && word.equals(lower())) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean op(String symbol) {
        if ("o".equals(kind()) && symbol.equals(tokens.get(pos)[1])) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!keyword(word) && !op(word)) {
            throw error("'" + word + "' expected");
        }
    }

    private void expectEnd() {
        if (!"e".equals(kind())) {
            throw error("unexpected '" + tokens.get(pos)[1] + "'");
        }
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + spans.get(pos)[0] + " in: " + text);
    }

    private static Node bool(Function<Object[], Object> eval) {
        return new Node(DataType.BooleanType, eval, null);
    }

    private Node or() {
        Node left = and();
        while (keyword("or")) {
            Node l = left;
            Node r = and();
            left = bool(row -> truth(l.eval(row)) || truth(r.eval(row)));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (keyword("and")) {
            Node l = left;
            Node r = not();
            left = bool(row -> truth(l.eval(row)) && truth(r.eval(row)));
        }
        return left;
    }

    private Node not() {
        if (keyword("not")) {
            Node n = not();
            return bool(row -> !truth(n.eval(row)));
        }
        return comparison();
    }

    private Node comparison() {
        Node l = additive();
        if (keyword("is")) {
            boolean negate = keyword("not");
            expect("null");
            return bool(row -> (l.eval(row) == null) != negate);
        }
        boolean negate = "not".equals(lower()) && "in".equalsIgnoreCase(tokens.get(pos + 1)[1]) && keyword("not");
        if (keyword("in")) {
            expect("(");
            List<Node> list = new ArrayList<>();
            do {
                list.add(additive());
            } while (op(","));
            expect(")");
            return bool(row -> {
                Object value = l.eval(row);
                return list.stream().anyMatch(n -> eq(value, n.eval(row))) != negate;
            });
        }
        String symbol = tokens.get(pos)[1];
        if ("o".equals(kind()) && Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=").contains(symbol)) {
            pos++;
            Node r = additive();
            return bool(row -> test(symbol, l.eval(row), r.eval(row)));
        }
        return l;
    }

    /** Compares two values with one of = != <> < > <= >=. */
    public static boolean test(String symbol, Object a, Object b) {
        if ("=".equals(symbol)) {
            return eq(a, b);
        }
        if ("!=".equals(symbol) || "<>".equals(symbol)) {
            return !eq(a, b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        return "<".equals(symbol) ? c < 0 : ">".equals(symbol) ? c > 0 : "<=".equals(symbol) ? c <= 0 : c >= 0;
    }

    private Node additive() {
        Node left = term();
        while ("o".equals(kind()) && ("+".equals(tokens.get(pos)[1]) || "-".equals(tokens.get(pos)[1]))) {
            left = arithmetic(next().charAt(0), left, term());
        }
        return left;
    }

    private Node term() {
        Node left = primary();
        while ("o".equals(kind()) && ("*".equals(tokens.get(pos)[1]) || "/".equals(tokens.get(pos)[1]))) {
            left = arithmetic(next().charAt(0), left, primary());
        }
        return left;
    }

    private static Node arithmetic(char symbol, Node l, Node r) {
        boolean whole = symbol != '/' && l.type == DataType.LongType && r.type == DataType.LongType;
        return new Node(whole ? DataType.LongType : DataType.BigDecimalType, row -> arith(symbol, l.eval(row), r.eval(row)), null);
    }

    private Node primary() {
        String kind = kind();
        String word = lower();
        if ("n".equals(kind)) {
            String number = next();
            Object value = number.contains(".") ? new BigDecimal(number) : (Object) Long.valueOf(number);
            return new Node(value instanceof Long ? DataType.LongType : DataType.BigDecimalType, row -> value, null);
        }
        if ("s".equals(kind)) {
            String value = next();
            return new Node(DataType.StringType, row -> value, null);
        }
        if (op("(")) {
            Node node = or();
            expect(")");
            return node;
        }
        if (!"i".equals(kind) || RESERVED.contains(word) && !"case".equals(word)) {
            throw error("unexpected '" + tokens.get(pos)[1] + "'");
        }
        next();
        if ("null".equals(word)) {
            return new Node(null, row -> null, null);
        }
        if ("true".equals(word) || "false".equals(word)) {
            Boolean value = Boolean.valueOf(word);
            return new Node(DataType.BooleanType, row -> value, null);
        }
        if ("case".equals(word)) {
            return caseWhen();
        }
        if (op("(")) {
            return function(word);
        }
        String name = tokens.get(pos - 1)[1];
        int index = scope.indexOf(name);
        return new Node(scope.typeAt(index), row -> row[index], name);
    }

    private Node caseWhen() {
        List<Node[]> branches = new ArrayList<>();
        while (keyword("when")) {
            Node condition = or();
            expect("then");
            branches.add(new Node[]{condition, or()});
        }
        Node otherwise = keyword("else") ? or() : new Node(null, row -> null, null);
        expect("end");
        DataType type = otherwise.type;
        for (int i = branches.size() - 1; i >= 0; i--) {
            type = branches.get(i)[1].type != null ? branches.get(i)[1].type : type;
        }
        return new Node(type, row -> {
            for (Node[] branch : branches) {
                if (truth(branch[0].eval(row))) {
                    return branch[1].eval(row);
                }
            }
            return otherwise.eval(row);
        }, null);
    }

    private Node function(String name) {
        if ("date".equals(name)) {
            expect(")");
            return new Node(DataType.DateType, row -> new Date(), null);
        }
        Node value = or();
        if ("cast".equals(name)) {
            expect("as");
            expect("string");
            expect(")");
            return new Node(DataType.StringType, row -> {
                Object v = value.eval(row);
                return v == null ? null : String.valueOf(v);
            }, null);
        }
        expect(",");
        Node pattern = or();
        expect(")");
        if ("to_char".equals(name)) {
            return new Node(DataType.StringType, row -> {
                Object v = value.eval(row);
                return v == null ? null : new SimpleDateFormat((String) pattern.eval(row)).format((Date) v);
            }, null);
        }
        if ("to_date".equals(name)) {
            return new Node(DataType.DateType, row -> {
                Object v = value.eval(row);
                try {
                    return v == null ? null : new SimpleDateFormat((String) pattern.eval(row)).parse((String) v);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("not a date: " + v, e);
                }
            }, null);
        }
        throw new IllegalArgumentException("unknown function " + name + " in: " + text);
    }
}
