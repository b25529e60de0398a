// Stand-in for the platform: a trace id per thread.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

public class TraceIdUtil {

    private static final ThreadLocal<String> TRACE_ID =
            ThreadLocal.withInitial(() -> Long.toHexString(ThreadLocalRandom.current().nextLong() | Long.MIN_VALUE));

    public static String getCurrentTraceIdString() {
        return TRACE_ID.get();
    }
}
