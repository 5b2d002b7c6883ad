/* Stand-in for the host's database service: hands out ids that no other call gets. */
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
