/*
 * Stand-in for the host's ORM (kd.bos.orm.query): a condition on a property path of an entity.
 * and/or add to this filter and return it; the parts combine left to right ((a and b) or c).
 * Comparisons follow the data engine's null and number rules (kd.bos.algo.Expr).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Expr;

public class QFilter {
    private final Function<Function<String, Object>, Boolean> condition;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.condition = row -> matches(row.apply(property), cp, value);
    }

    private QFilter(Function<Function<String, Object>, Boolean> condition) {
        this.condition = condition;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** A condition written in the data engine's expression language, such as "1!=1". */
    public static QFilter of(String expression) {
        List<String> names = new ArrayList<>();
        Expr.Node node = Expr.parse(expression, new Expr.Scope() {
            public int indexOf(String name) {
                names.add(name);
                return names.size() - 1;
            }

            public kd.bos.algo.DataType typeAt(int index) {
                return null;
            }
        });
        return new QFilter(row -> Boolean.TRUE.equals(node.eval(names.stream().map(row).toArray())));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Whether a record passes, given how it reads a property path. */
    public boolean test(Function<String, Object> row) {
        boolean result = condition.apply(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean matches(Object actual, String cp, Object value) {
        if ("is null".equals(cp)) {
            return actual == null;
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            return values.stream().anyMatch(v -> Expr.eq(actual, v));
        }
        return Expr.test(cp, actual, value);
    }
}
