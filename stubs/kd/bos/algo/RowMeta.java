/* Stand-in for the host's data engine (kd.bos.algo): the names and types of a DataSet's columns. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta implements Expr.Scope {
    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public DataType[] getDataTypes() {
        return types.clone();
    }

    /** The position of a column, or -1. */
    int find(String name) {
        return Arrays.asList(names).indexOf(name);
    }

    /** The position of a column; a name this layout lacks is an error that names it. */
    @Override
    public int indexOf(String name) {
        int i = find(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column '" + name + "' in " + this);
        }
        return i;
    }

    int size() {
        return names.length;
    }

    @Override
    public DataType typeAt(int i) {
        return types[i];
    }

    @Override
    public String toString() {
        return Arrays.toString(names);
    }
}
