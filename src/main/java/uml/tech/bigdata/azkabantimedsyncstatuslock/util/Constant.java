/*
 * Holds the Redis key names, the hash field, the per-did key template with its {} placeholder, two
 * realtime field names and the batch size used for reads and writes.
 */
package uml.tech.bigdata.azkabantimedsyncstatuslock.util;

public class Constant {

    public static final Integer BATCH_SIZE = 10000;
    public static final String FARM_SESSION = "farm:session";
    public static final String FARM_SESSION_OFFSET = "farm:session:offset";
    public static final String FARM_SESSION_OFFSET_LOCK_KEY = "lock";
    public static final String FARM_REALTIME_PREFIX = "farm:realtime:{}";
    public static final String F3203 = "3203";
    public static final String F4257 = "4257";
}
