package kd.bos.schedule.api;

/**
 * Stand-in for the host platform's sharding helper of scheduled tasks.
 */
public class ShardingUtil {

    private ShardingUtil() {
    }

    /** Which node of how many runs a broadcast task. */
    public static class BroadcastVO {
    }
}
