/*
 * Stand-in for the host's data engine (kd.bos.algo): a join of two DataSets. Rows whose on-columns
 * are all equal (and not null) pair up; a left join keeps an unmatched left row with nulls on the
 * right. A select item reads a name from its own side first, then from the other.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> keys = new ArrayList<>();
    private final List<Expr.Item> items = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        return select(fields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        if (leftFields.length > 0) {
            items.addAll(Expr.items(String.join(",", leftFields), scope(left.meta, right.meta, 0, left.meta.size())));
        }
        if (rightFields.length > 0) {
            items.addAll(Expr.items(String.join(",", rightFields), scope(right.meta, left.meta, left.meta.size(), 0)));
        }
        return this;
    }

    /** Finds a name in the first layout, then in the second, as a position in the joined row. */
    private Expr.Scope scope(RowMeta first, RowMeta second, int firstOffset, int secondOffset) {
        List<DataType> types = new ArrayList<>(Arrays.asList(left.meta.getDataTypes()));
        types.addAll(Arrays.asList(right.meta.getDataTypes()));
        return new Expr.Scope() {
            public int indexOf(String name) {
                int i = first.find(name);
                return i >= 0 ? firstOffset + i : secondOffset + second.indexOf(name);
            }

            public DataType typeAt(int index) {
                return types.get(index);
            }
        };
    }

    public DataSet finish() {
        int width = left.meta.size();
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (Object[] r : right.rows) {
                if (keys.stream().allMatch(key -> {
                    Object value = l[left.meta.indexOf(key[0])];
                    return value != null && Expr.eq(value, r[right.meta.indexOf(key[1])]);
                })) {
                    joined.add(concat(l, r, width));
                    matched = true;
                }
            }
            if (!matched && keepLeft) {
                joined.add(concat(l, new Object[right.meta.size()], width));
            }
        }
        return DataSet.project(items, joined);
    }

    private static Object[] concat(Object[] l, Object[] r, int width) {
        Object[] row = Arrays.copyOf(l, width + r.length);
        System.arraycopy(r, 0, row, width, r.length);
        return row;
    }
}
