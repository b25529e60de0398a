// Stand-in for the platform: data filter policy of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

public class BalanceDataFilterPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private BalanceCondition balanceCondition;

    public BalanceCondition getBalanceCondition() {
        return balanceCondition;
    }

    public void setBalanceCondition(BalanceCondition balanceCondition) {
        this.balanceCondition = balanceCondition;
    }
}
