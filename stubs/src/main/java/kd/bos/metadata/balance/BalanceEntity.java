// Stand-in for the platform: the root element of a balance entity (balance section of its metadata JSON).
package kd.bos.metadata.balance;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityElement;
import kd.bos.metadata.entity.EntityMetadata;

public class BalanceEntity extends EntityElement {

    public BalanceEntity(JSONObject json) {
        super(json);
    }

    /** "realtime" or "period". */
    public String getBalanceType() {
        return json.getJSONObject("balance").getString("balanceType");
    }

    /** "A" sync, "B" part async, "C" all async. */
    public String getUpdatePolicy() {
        return json.getJSONObject("balance").getString("updatePolicy");
    }

    public RuntimeBalanceInfoMeta buildBalanceInfoMeta(EntityMetadata meta) {
        return new RuntimeBalanceInfoMeta(json.getJSONObject("balance"));
    }
}
