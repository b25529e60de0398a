package kd.bos.bal.business.core;

import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * keyCol缓存
 */
public class KeyColCache {

    // keycache size
    private static final long WARN_LIMIT = 100L;

    /**
     * The account id prefix keeps bal names from different tenants apart.
     */
    static String buildCacheKey(String balName) {
        return RequestContext.getOrCreate().getAccountId() + "_" + balName;
    }

    // map of [keystr => keyid]
    static void filterByCache(String cacheKey, Map<String, Key> keyMap) {

    }

    // map of [keystr => keyid]
    static void addCache(String cacheKey, Map<String, Key> keyMap) {

    }

}
