// Stand-in for the platform: in-memory application caches, one map per name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new MapCache());
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            return type.cast(values.get(key));
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
