// Stand-in for the platform: an entry sort column of an update rule (fastjson bean; the module reads none of its values).
package kd.bos.metadata.balance.policy;

public class BalanceSortCol {
}
