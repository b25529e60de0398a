// Stand-in for the platform: the root element of an entity's metadata.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

public class EntityElement {

    protected final JSONObject json;

    public EntityElement(JSONObject json) {
        this.json = json;
    }
}
