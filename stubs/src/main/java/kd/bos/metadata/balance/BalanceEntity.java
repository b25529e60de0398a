// Stand-in for the platform: the root element of a balance entity (balance section of its metadata JSON).
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityElement;
import kd.bos.metadata.entity.EntityMetadata;

public class BalanceEntity extends EntityElement {

    public BalanceEntity(JSONObject json) {
        super(json);
    }

    private JSONObject balance() {
        JSONObject b = json.getJSONObject("balance");
        return b == null ? new JSONObject() : b;
    }

    /** "realtime" or "period". */
    public String getBalanceType() {
        return balance().getString("balanceType");
    }

    /** "A" sync, "B" part async, "C" all async. */
    public String getUpdatePolicy() {
        return balance().getString("updatePolicy");
    }

    public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata meta) {
        JSONObject b = balance();
        RuntimeBalanceInfoMeta info = new RuntimeBalanceInfoMeta();
        String table = b.getString("tableName");
        info.setTableName(table == null ? json.getString("table") : table);
        info.setSnapshotTable(b.getString("snapshotTable"));
        info.setSnapshotPolicy(b.getString("snapshotPolicy"));
        info.setMainOccCol(b.getString("mainOccCol"));
        info.setSysStatus(b.getString("sysStatus"));
        info.setCustStatus(b.getString("custStatus"));
        Object fields = b.get("fields");
        info.setFieldsXML(fields == null ? "{}" : JSONObject.toJSONString(fields));
        Object plugins = b.get("plugins");
        info.setPluginClass(plugins == null ? "" : JSONObject.toJSONString(plugins));
        return info;
    }
}
