/* Stand-in for the host's data engine (kd.bos.algo): the entry that creates DataSets. */
package kd.bos.algo;

public class Algo {
    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
