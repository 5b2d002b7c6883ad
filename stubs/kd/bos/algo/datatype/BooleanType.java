/* Stand-in for the host's data engine (kd.bos.algo): the Boolean column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {
}
