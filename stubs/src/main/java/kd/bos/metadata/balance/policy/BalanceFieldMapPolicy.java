// Stand-in for the platform: field mapping of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

import java.util.List;

public class BalanceFieldMapPolicy {

    private List<BalanceFieldMapItem> balanceFieldMapItems;

    public List<BalanceFieldMapItem> getBalanceFieldMapItems() {
        return balanceFieldMapItems;
    }

    public void setBalanceFieldMapItems(List<BalanceFieldMapItem> balanceFieldMapItems) {
        this.balanceFieldMapItems = balanceFieldMapItems;
    }
}
