// Stand-in for the platform: version counters of balance-table caches.
package kd.bos.metadata.balance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceRuleCacheUtils {

    private static final Map<String, Long> VERSIONS = new ConcurrentHashMap<>();

    /** The current version, or null when none has been set. */
    public static Long getBalTBVersion(String balanceTb) {
        return VERSIONS.get(balanceTb);
    }

    /** Increments (or starts at 1) the version and returns it. */
    public static Long updateBalVersion(String balanceTb) {
        return VERSIONS.merge(balanceTb, 1L, Long::sum);
    }
}
