// Stand-in for the platform: instance liveness; only this JVM's instance is alive.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public class LivingServiceUtils {

    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
