/*
 * Stand-in for the host's data engine (kd.bos.algo): an in-memory DataSet. Rows live in memory and
 * are never changed: every operation returns a new DataSet and leaves this one usable, so copy()
 * and isEmpty() consume nothing. Expressions are those of Expr.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataSet implements Iterable<Row> {
    final RowMeta meta;
    final List<Object[]> rows;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * copy() here returns a second DataSet over the very same row list and does no work. In the
     * host engine a DataSet can be read only once, and copy() is what lets its rows be read again.
     * This stub instead lets any DataSet be iterated or queried any number of times.
     */
    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(meta, values)).iterator();
    }

    public DataSet select(String fields) {
        return project(Expr.items(fields, meta), rows);
    }

    public DataSet select(String[] fields) {
        return select(String.join(",", fields));
    }

    /** Evaluates the items on every row; a column of null type is StringType. */
    static DataSet project(List<Expr.Item> items, List<Object[]> rows) {
        String[] names = items.stream().map(item -> item.name).toArray(String[]::new);
        DataType[] types = items.stream().map(item -> item.node.type == null ? DataType.StringType : item.node.type).toArray(DataType[]::new);
        List<Object[]> out = rows.stream().map(row -> items.stream().map(item -> item.node.eval(row)).toArray()).collect(Collectors.toList());
        return new DataSet(new RowMeta(names, types), out);
    }

    public DataSet filter(String condition) {
        Expr.Node node = Expr.parse(condition, meta);
        return new DataSet(meta, rows.stream().filter(row -> Boolean.TRUE.equals(node.eval(row))).collect(Collectors.toList()));
    }

    /** Drops rows equal in every column to an earlier one. */
    public DataSet distinct() {
        LinkedHashSet<List<Object>> seen = new LinkedHashSet<>();
        rows.forEach(row -> seen.add(Arrays.asList(row)));
        return new DataSet(meta, seen.stream().map(List::toArray).collect(Collectors.toList()));
    }

    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    /** Appends the other sets' rows by position, under this set's names. */
    public DataSet union(DataSet[] others) {
        List<Object[]> all = new ArrayList<>(rows);
        for (DataSet other : others) {
            if (other.meta.size() != meta.size()) {
                throw new IllegalArgumentException("union of " + meta + " with " + other.meta);
            }
            all.addAll(other.rows);
        }
        return new DataSet(meta, all);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet addField(String expression, String name) {
        return addFields(new String[]{expression}, new String[]{name});
    }

    /** Adds each column, or replaces the values of a column of that name where it stands. */
    public DataSet addFields(String[] expressions, String[] names) {
        List<Expr.Item> items = IntStream.range(0, meta.size()).mapToObj(i -> new Expr.Item(meta.getFieldNames()[i],
                new Expr.Node(meta.typeAt(i), row -> row[i], null))).collect(Collectors.toList());
        for (int i = 0; i < names.length; i++) {
            Expr.Item item = new Expr.Item(names[i], Expr.parse(expressions[i], meta));
            int at = meta.find(names[i]);
            if (at < 0) {
                items.add(item);
            } else {
                items.set(at, item);
            }
        }
        return project(items, rows);
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet addNullField(String[] names) {
        String[] nulls = new String[names.length];
        Arrays.fill(nulls, "null");
        return addFields(nulls, names);
    }

    public DataSet updateField(String name, String expression) {
        return updateFields(new String[]{name}, new String[]{expression});
    }

    public DataSet updateFields(String[] names, String[] expressions) {
        Arrays.stream(names).forEach(meta::indexOf);
        return addFields(expressions, names);
    }

    public DataSet removeFields(String[] names) {
        Arrays.stream(names).forEach(meta::indexOf);
        List<String> removed = Arrays.asList(names);
        return select(Arrays.stream(meta.getFieldNames()).filter(name -> !removed.contains(name)).toArray(String[]::new));
    }

    /** A stable sort; "name desc" sorts down, and nulls come first. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int i = meta.indexOf(parts[0]);
            Comparator<Object[]> byField = (a, b) -> a[i] == null || b[i] == null
                    ? Boolean.compare(b[i] == null, a[i] == null) : Expr.compare(a[i], b[i]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
        }
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort(order);
        return new DataSet(meta, sorted);
    }

    public DataSet map(MapFunction function) {
        RowMeta result = function.getResultRowMeta();
        return new DataSet(result, rows.stream().map(row -> function.map(new Row(meta, row))).collect(Collectors.toList()));
    }
}
