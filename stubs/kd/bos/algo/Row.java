/* Stand-in for the host's data engine (kd.bos.algo): one row of a DataSet. */
package kd.bos.algo;

public class Row {
    private final RowMeta meta;
    final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.indexOf(name)];
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }
}
