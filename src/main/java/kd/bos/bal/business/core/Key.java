package kd.bos.bal.business.core;

import java.util.Map;

/**
 * 余额维度key：keycol值及其维度字段值，用于创建缺失的余额记录
 */
class Key {

    /**
     * keycol, the hash of the non-default key column values
     */
    private final String keyStr;

    /**
     * Key column values that are not database defaults, by balance column name.
     */
    private final Map<String, Object> colValues;

    /**
     * 待重算字段的值, null when the rule updates no RDD column
     */
    private Map<String, Object> rddColValues;

    Key(String keyStr, Map<String, Object> colValues) {
        this.keyStr = keyStr;
        this.colValues = colValues;
    }

    String getkeyStr() {
        return keyStr;
    }

    Map<String, Object> getColValues() {
        return colValues;
    }

    Map<String, Object> getRddColValues() {
        return rddColValues;
    }

    void setRddColValues(Map<String, Object> rddColValues) {
        this.rddColValues = rddColValues;
    }
}
