// Stand-in for the platform: turns a FilterCondition (field, compare, value rows joined by AND) into a QFilter.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    /** The entity type is not needed: the query converts each value to its property's type. */
    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    /** Builds the filter; without a condition or rows the filter is null (no restriction). */
    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
