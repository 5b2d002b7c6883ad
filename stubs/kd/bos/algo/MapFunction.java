/* Stand-in for the host's data engine (kd.bos.algo): a function that DataSet.map applies to each row. */
package kd.bos.algo;

public interface MapFunction {
    RowMeta getResultRowMeta();

    Object[] map(Row row);
}
