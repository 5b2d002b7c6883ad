/* Stand-in for the treasury base library (kd.tmc.fbp): text helpers. */
package kd.tmc.fbp.common.util;

import java.util.Arrays;

public class StringUtils {
    public static boolean equalsAny(String text, String... candidates) {
        return Arrays.asList(candidates).contains(text);
    }
}
