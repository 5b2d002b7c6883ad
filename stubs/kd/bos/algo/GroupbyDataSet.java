/*
 * Stand-in for the host's data engine (kd.bos.algo): a grouping. finish() gives one row per
 * distinct key, in the order keys first appear: the key fields, then each aggregate named after
 * its field. A sum or maximum skips nulls and is null when every value is null.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] keys;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[]{"max", field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.meta;
        int[] keyIndexes = Arrays.stream(keys).mapToInt(meta::indexOf).toArray();
        int[] valueIndexes = aggregates.stream().mapToInt(aggregate -> meta.indexOf(aggregate[1])).toArray();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(keyIndexes).forEach(i -> key.add(row[i]));
            Object[] values = groups.computeIfAbsent(key, k -> new Object[valueIndexes.length]);
            for (int j = 0; j < valueIndexes.length; j++) {
                Object value = row[valueIndexes[j]];
                if (values[j] == null || value == null) {
                    values[j] = values[j] == null ? value : values[j];
                } else if ("sum".equals(aggregates.get(j)[0])) {
                    values[j] = Expr.arith('+', values[j], value);
                } else if (Expr.compare(value, values[j]) > 0) {
                    values[j] = value;
                }
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(keys));
        List<DataType> types = new ArrayList<>();
        Arrays.stream(keyIndexes).forEach(i -> types.add(meta.typeAt(i)));
        for (int j = 0; j < valueIndexes.length; j++) {
            names.add(aggregates.get(j)[1]);
            types.add(meta.typeAt(valueIndexes[j]));
        }
        List<Object[]> rows = new ArrayList<>();
        groups.forEach((key, values) -> {
            List<Object> row = new ArrayList<>(key);
            row.addAll(Arrays.asList(values));
            rows.add(row.toArray());
        });
        return new DataSet(new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), rows);
    }
}
