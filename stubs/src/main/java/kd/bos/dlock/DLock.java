// Stand-in for the platform: in-process, non-reentrant lock per key; held until the holder closes it.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;

public abstract class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    public static DLock create(String key) {
        return new LocalLock(key);
    }

    /** True when the key was free and is now held by this lock; false while anyone (this lock too) holds it. */
    public abstract boolean tryLock();

    @Override
    public abstract void close();

    private static final class LocalLock extends DLock {
        private final String key;

        LocalLock(String key) {
            this.key = key;
        }

        @Override
        public boolean tryLock() {
            return HOLDERS.putIfAbsent(key, this) == null;
        }

        @Override
        public void close() {
            HOLDERS.remove(key, this);
        }
    }
}
