// Stand-in for the platform: runtime settings of a balance table (the "balance" section of its metadata JSON).
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONObject;

public class RuntimeBalanceInfoMeta {

    private final JSONObject balance;

    RuntimeBalanceInfoMeta(JSONObject balance) {
        this.balance = balance;
    }

    public String getTableName() {
        return balance.getString("tableName");
    }

    public String getSnapshotTable() {
        return balance.getString("snapshotTable");
    }

    public String getSnapshotPolicy() {
        return balance.getString("snapshotPolicy");
    }

    public String getMainOccCol() {
        return balance.getString("mainOccCol");
    }

    public String getSysStatus() {
        return balance.getString("sysStatus");
    }

    public String getCustStatus() {
        return balance.getString("custStatus");
    }

    /** JSON object: property name -> BizDataType constant name. */
    public String getFieldsXML() {
        return balance.getJSONObject("fields").toJSONString();
    }

    /** JSON array of plug-in class names. */
    public String getPluginClass() {
        return balance.getJSONArray("plugins").toJSONString();
    }
}
