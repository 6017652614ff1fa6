package kd.bos.context;

/**
 * Stand-in for the host platform's context factory: binds a new context of the given tenant and
 * account to the current thread.
 */
public class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext ctx = RequestContext.create(tenantId, accountId);
        RequestContext.set(ctx);
        return ctx;
    }
}
