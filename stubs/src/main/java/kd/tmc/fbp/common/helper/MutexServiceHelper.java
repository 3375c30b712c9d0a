package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in of the shared treasury module's network lock: an in-memory lock per entity, id and
 * operation; request gives false while it is held.
 */
public class MutexServiceHelper {

    private static final Set<String> HELD = new HashSet<>();

    public static synchronized boolean request(String id, String entity, String operation) {
        return HELD.add(entity + "/" + id + "/" + operation);
    }

    public static synchronized void release(String id, String entity, String operation) {
        HELD.remove(entity + "/" + id + "/" + operation);
    }
}
