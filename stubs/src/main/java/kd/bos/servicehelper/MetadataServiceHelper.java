// Stand-in for the platform: builds entity types from metadata/<number>.json and caches them.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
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
        OrmEngine.registerEntityObject(entityName);
        // A deployed entity has its tables: code may reach them with plain SQL before any ORM call.
        OrmEngine.ensureTables(built);
        return built;
    }

    private static MainEntityType build(String number, JSONObject json) {
        FieldProp pk = pk(json.getJSONObject("pk"), "FID");
        String table = json.getString("table");
        String route = json.getString("dbRouteKey");
        String appId = json.getString("appId");
        if (route == null || route.isEmpty()) {
            route = appId == null || appId.isEmpty() ? "bal" : appId;
        }
        String name = json.getString("name");
        MainEntityType type;
        if ("bill".equals(json.getString("kind"))) {
            type = new BillEntityType(number, table, pk, route, appId, name, json.getString("billNo"));
        } else {
            type = new MainEntityType(number, table, pk, route, appId, name);
        }
        fill(type, json);
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                List<String> plugins = new ArrayList<>();
                JSONArray arr = op == null ? null : op.getJSONArray("plugins");
                if (arr != null) {
                    for (Object p : arr) {
                        plugins.add(String.valueOf(p));
                    }
                }
                type.addOperation(key, op == null ? null : op.getString("type"), plugins);
            }
        }
        return type;
    }

    private static FieldProp pk(JSONObject pk, String defaultAlias) {
        if (pk == null) {
            return new FieldProp("id", defaultAlias, "long", null, "id");
        }
        String name = pk.getString("name") == null ? "id" : pk.getString("name");
        String alias = pk.getString("alias") == null ? defaultAlias : pk.getString("alias");
        return new FieldProp(name, alias, pk.getString("type") == null ? "long" : pk.getString("type"), null, name);
    }

    private static void fill(EntityType type, JSONObject json) {
        JSONArray fields = json.getJSONArray("fields");
        if (fields != null) {
            for (Object o : fields) {
                JSONObject f = (JSONObject) o;
                String fname = f.getString("name");
                String alias = f.getString("alias");
                String ftype = f.getString("type");
                String group = f.getString("tableGroup");
                String display = f.getString("displayName");
                FieldProp prop;
                if ("ref".equals(ftype)) {
                    prop = new RefProp(fname, alias, group, display, f.getString("refEntity"));
                } else if (f.getBooleanValue("modifyTime")) {
                    prop = new ModifyTimeProp(fname, alias, ftype, group, display);
                } else {
                    prop = new FieldProp(fname, alias, ftype, group, display);
                }
                type.addField(prop);
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        if (entries != null) {
            for (Object o : entries) {
                JSONObject e = (JSONObject) o;
                EntryType entry = new EntryType(e.getString("name"), e.getString("table"),
                        pk(e.getJSONObject("pk"), "FENTRYID"), e.getString("parentAlias"), e.getString("seqAlias"));
                fill(entry, e);
                type.addEntry(entry);
            }
        }
    }
}
