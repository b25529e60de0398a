// Stand-in for the platform: the request context of the current thread (account id and user id).
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT =
            ThreadLocal.withInitial(() -> new RequestContext("bal_test", 1L));

    private final String accountId;
    private final long currUserId;

    private RequestContext(String accountId, long currUserId) {
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    /** The current thread's context; a thread starts with account "bal_test", user 1. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    /** Makes ctx the current thread's context. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
