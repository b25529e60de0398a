// Stand-in for the platform: in-process, non-reentrant lock per key; held until the holder closes it.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** True when the key was free and is now held by this lock; false while anyone (this lock too) holds it. */
    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null;
    }

    @Override
    public void close() {
        HOLDERS.remove(key, this);
    }
}
