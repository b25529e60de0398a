// Stand-in for the platform: how a partition publisher spreads messages (in process all go to one ordered worker per queue).
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
