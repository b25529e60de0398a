// Stand-in for the platform: the runtime metadata of one entity.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.balance.BalanceEntity;

public class EntityMetadata {

    private final EntityElement root;

    public EntityMetadata(JSONObject json) {
        this.root = "balance".equals(json.getString("kind")) ? new BalanceEntity(json) : new EntityElement(json);
    }

    /** A {@link BalanceEntity} for a balance entity. */
    public EntityElement getRootEntity() {
        return root;
    }
}
