// Stand-in for the platform: a filter condition as a fastjson bean, e.g. {"filterRow":[{"fieldName":"billstatus","compareType":"=","value":"C"}]}; rows are joined with AND.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One row: property name (may be a dotted path), compare operator (=, !=, <, <=, >, >=, in, like), value (a JSON array for "in"). */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private Object value;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
