// Stand-in for the platform: filter condition of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

import kd.bos.entity.filter.FilterCondition;

public class BalanceCondition {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
