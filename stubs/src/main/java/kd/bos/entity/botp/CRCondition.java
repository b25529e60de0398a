// Stand-in for the platform: a stored condition as a fastjson bean, e.g. {"filterCondition":{"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"}]}}.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
