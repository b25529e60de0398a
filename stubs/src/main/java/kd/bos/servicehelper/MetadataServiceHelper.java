// Stand-in for the platform: builds entity types from metadata/<number>.json and caches them.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifyTimeProp;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetadataStore;
import kd.bos.orm.impl.OrmEngine;

/**
 * Turns the JSON that MetadataStore returns for an entity number into a MainEntityType, or a
 * BillEntityType when kind is "bill", with its fields and entry types, and keeps each built type
 * in a process-wide map. When two threads build the same type at once, only the one whose
 * putIfAbsent wins creates the tables and registers the entity; the other build is dropped.
 */
public class MetadataServiceHelper {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The entity type of an entity number, or null when the classpath has no metadata for it.
     * Each entity read gets a row in the platform entity {@code bos_entityobject}.
     */
    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            return null;
        }
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        JSONObject json = MetadataStore.get(entityName);
        if (json == null) {
            return null;
        }
        MainEntityType built = build(entityName, json);
        type = TYPES.putIfAbsent(entityName, built);
        if (type != null) {
            return type;
        }
        // A deployed entity has its tables: code may reach them with plain SQL before any ORM call.
        OrmEngine.ensureTables(built);
        OrmEngine.registerEntityObject(entityName);
        return built;
    }

    private static MainEntityType build(String number, JSONObject json) {
        FieldProp pk = pk(json.getJSONObject("pk"));
        String table = json.getString("table");
        String route = json.getString("dbRouteKey");
        String appId = json.getString("appId");
        JSONObject ops = json.getJSONObject("operations");
        MainEntityType type = "bill".equals(json.getString("kind"))
                ? new BillEntityType(number, table, pk, route, appId, ops, json.getString("billNo"))
                : new MainEntityType(number, table, pk, route, appId, ops);
        addFields(type, json.getJSONArray("fields"));
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (Object o : entries) {
                JSONObject e = (JSONObject) o;
                EntryType entry = new EntryType(e.getString("name"), e.getString("table"), pk(e.getJSONObject("pk")),
                        e.getString("parentAlias"), e.getString("seqAlias"));
                addFields(entry, e.getJSONArray("fields"));
                type.addEntry(entry);
            }
        }
        return type;
    }

    private static FieldProp pk(JSONObject pk) {
        return new FieldProp(pk.getString("name"), pk.getString("alias"), pk.getString("type"), pk.getString("name"));
    }

    private static void addFields(EntityType type, JSONArray fields) {
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            String name = f.getString("name");
            String alias = f.getString("alias");
            String ftype = f.getString("type");
            String display = f.getString("displayName");
            if ("ref".equals(ftype)) {
                type.addField(new RefProp(name, alias, display, f.getString("refEntity")));
            } else if (f.getBooleanValue("modifyTime")) {
                type.addField(new ModifyTimeProp(name, alias, ftype, display));
            } else {
                type.addField(new FieldProp(name, alias, ftype, display));
            }
        }
    }
}
