/* Stand-in for the host's ORM (kd.bos.orm.query): the comparison operators of a QFilter. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_than_or_equals = ">=";
    public static final String less_than_or_equals = "<=";
    public static final String less_than = "<";
}
