// Stand-in for the platform: an entry sort column of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

public class BalanceSortCol implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sortField;
    private String sortType;

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
