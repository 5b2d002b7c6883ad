/* Stand-in for the treasury base library (kd.tmc.fbp): DataSet helpers. */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class DataSetHelper {
    public static DataSet createEmptyDataSet(String[] names, DataType[] types) {
        return Algo.create("EmptyDataSet").createDataSetBuilder(new RowMeta(names, types)).build();
    }

    /** The depth of a tree node: 1 at a root, whose parent is no node of the tree. */
    public static long depth(Map<String, String> parentOf, String id) {
        long level = 1;
        Set<String> seen = new HashSet<>();
        seen.add(id);
        for (String pid = parentOf.get(id); parentOf.containsKey(pid) && seen.add(pid); pid = parentOf.get(pid)) {
            level++;
        }
        return level;
    }
}
