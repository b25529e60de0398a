// Stand-in for the platform: the id of this running instance, fixed for the JVM's lifetime.
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String INSTANCE_ID =
            "bal-" + ProcessHandle.current().pid() + "-" + UUID.randomUUID().toString().substring(0, 8);

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
