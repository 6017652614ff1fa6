package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's broadcast task: the scheduler runs it on every node.
 */
public interface BroadcastTask {
    void execute(RequestContext requestContext, Map<String, Object> map, ShardingUtil.BroadcastVO broadcastVO);
}
