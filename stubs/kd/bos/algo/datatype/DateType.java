/* Stand-in for the host's data engine (kd.bos.algo): the Date column type. */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
