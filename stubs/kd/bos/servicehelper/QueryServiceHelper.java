/*
 * Stand-in for the host's query service: reads an entity's records from JsonDatabase. Each record
 * gives one row per combination of its entry rows (an empty entry gives one row with that entry's
 * fields null). Property paths such as currency.name or loans.e_loanbill.id address the fields; a
 * reference read bare gives its id. Rows that pass every non-null filter are kept, then the select
 * fields are evaluated by the data engine and the rows ordered by orderBys.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = Expr.names(selectFields);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> record : JsonDatabase.records(entityName)) {
            for (Map<String, Object> entryRows : combinations(record)) {
                Function<String, Object> read = path -> read(record, entryRows, path);
                if (Arrays.stream(filters).filter(Objects::nonNull).allMatch(filter -> filter.test(read))) {
                    rows.add(names.stream().map(read).toArray());
                }
            }
        }
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            int column = i;
            types[i] = rows.stream().map(row -> row[column]).filter(Objects::nonNull).findFirst().map(QueryServiceHelper::typeOf).orElse(DataType.StringType);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(names.toArray(new String[0]), types));
        rows.forEach(builder::append);
        DataSet dataSet = builder.build().select(selectFields);
        return orderBys == null || orderBys.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    private static DataType typeOf(Object value) {
        return value instanceof Long ? DataType.LongType : value instanceof BigDecimal ? DataType.BigDecimalType
                : value instanceof Boolean ? DataType.BooleanType : value instanceof Date ? DataType.DateType : DataType.StringType;
    }

    /** Every choice of one row (or null, for an empty entry) from each entry of the record. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> combinations(Map<String, Object> record) {
        List<Map<String, Object>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        record.forEach((name, value) -> {
            if (!(value instanceof List)) {
                return;
            }
            List<Object> entryRows = new ArrayList<>((List<Object>) value);
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> combination : combinations) {
                for (Object entryRow : entryRows) {
                    Map<String, Object> extended = new HashMap<>(combination);
                    extended.put(name, entryRow);
                    next.add(extended);
                }
            }
            combinations.clear();
            combinations.addAll(next);
        });
        return combinations;
    }

    private static Object read(Map<String, Object> record, Map<String, Object> entryRows, String path) {
        String[] parts = path.split("\\.");
        boolean entry = entryRows.containsKey(parts[0]);
        Object value = entry ? entryRows.get(parts[0]) : record.get(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(parts[i]);
            } else if (!"id".equals(parts[i])) {
                value = null;
            }
        }
        if (entry && parts.length == 1) {
            return null;
        }
        return value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
    }
}
