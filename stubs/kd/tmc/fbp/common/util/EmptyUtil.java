/*
 * Stand-in for the treasury base library (kd.tmc.fbp): emptiness checks. Null, "" text, an empty
 * collection, map or array, and a number equal to zero are empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
