/* Stand-in for the host's data engine (kd.bos.algo): the Long column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
}
