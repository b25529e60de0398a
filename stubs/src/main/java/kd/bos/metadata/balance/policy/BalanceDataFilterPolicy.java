// Stand-in for the platform: data filter policy of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

public class BalanceDataFilterPolicy {

    private BalanceCondition balanceCondition;

    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }

    public void setBalanceCondition(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }
}
