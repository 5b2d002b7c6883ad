/* Stand-in for the host's data engine (kd.bos.algo): the column types of a RowMeta. */
package kd.bos.algo;

public abstract class DataType {
    public static final kd.bos.algo.datatype.StringType StringType = new kd.bos.algo.datatype.StringType();
    public static final kd.bos.algo.datatype.LongType LongType = new kd.bos.algo.datatype.LongType();
    public static final kd.bos.algo.datatype.BigDecimalType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final kd.bos.algo.datatype.BooleanType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final kd.bos.algo.datatype.DateType DateType = new kd.bos.algo.datatype.DateType();
}
