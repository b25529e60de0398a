// Stand-in for the platform: parts of cache keys taken from the request context.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.getOrCreate().getAccountId();
    }
}
