package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in of the host platform's id service: a new unique id on each call.
 */
public class DBServiceHelper {

    private static final AtomicLong LAST_ID = new AtomicLong(100000L);

    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
