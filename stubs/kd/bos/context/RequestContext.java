package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the host platform's request context: the tenant and account of the work running on
 * the current thread, with a trace id.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final String traceId;

    RequestContext(String tenantId, String accountId, String traceId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.traceId = traceId;
    }

    static RequestContext create(String tenantId, String accountId) {
        return new RequestContext(tenantId, accountId, UUID.randomUUID().toString());
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext copy(RequestContext ctx) {
        return new RequestContext(ctx.tenantId, ctx.accountId, ctx.traceId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
