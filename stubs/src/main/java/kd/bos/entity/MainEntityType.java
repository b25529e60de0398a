// Stand-in for the platform: a main entity type read from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {

    private final String dbRouteKey;
    private final String appId;
    /** The "operations" section of the metadata: key -> {"type": ..., "plugins": [...]}. */
    private final JSONObject operations;

    public MainEntityType(String name, String table, FieldProp primaryKey, String dbRouteKey, String appId,
            JSONObject operations) {
        super(name, table, primaryKey);
        this.dbRouteKey = dbRouteKey;
        this.appId = appId;
        this.operations = operations == null ? new JSONObject() : operations;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    /** Properties of the main entity by name: primary key and header fields (entries excluded). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        all.put(getPrimaryKey().getName(), getPrimaryKey());
        for (FieldProp p : getFields()) {
            all.put(p.getName(), p);
        }
        return all;
    }

    public IModifyTimeProperty getModifyTimeProperty() {
        for (FieldProp p : getFields()) {
            if (p instanceof IModifyTimeProperty) {
                return (IModifyTimeProperty) p;
            }
        }
        return null;
    }

    /** "save", "delete" or "none"; null when the entity has no such operation. */
    public String getOperationType(String opKey) {
        JSONObject op = operations.getJSONObject(opKey);
        return op == null ? null : op.getString("type");
    }

    /** Plug-in class names of an operation the entity has, in order. */
    public List<String> getOperationPlugins(String opKey) {
        return operations.getJSONObject(opKey).getJSONArray("plugins").toJavaList(String.class);
    }
}
