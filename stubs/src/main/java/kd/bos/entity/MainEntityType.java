// Stand-in for the platform: a main entity type read from metadata/<number>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends EntityType {

    private final String dbRouteKey;
    private final String appId;
    private final String displayName;
    private final Map<String, String> opTypes = new LinkedHashMap<>();
    private final Map<String, List<String>> opPlugins = new LinkedHashMap<>();

    public MainEntityType(String name, String table, FieldProp primaryKey, String dbRouteKey, String appId,
            String displayName) {
        super(name, table, primaryKey);
        this.dbRouteKey = dbRouteKey;
        this.appId = appId;
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getAppId() {
        return appId;
    }

    /** Stand-in internal: the entity's display name. */
    public String getDisplayName() {
        return displayName;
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

    /** Stand-in internal: registers an operation ("save" / "delete" / "none") and its plug-in classes. */
    public void addOperation(String opKey, String type, List<String> plugins) {
        opTypes.put(opKey, type == null ? "none" : type);
        opPlugins.put(opKey, plugins == null ? new ArrayList<>() : new ArrayList<>(plugins));
    }

    /** "save", "delete" or "none"; null when the entity has no such operation. */
    public String getOperationType(String opKey) {
        return opTypes.get(opKey);
    }

    /** Plug-in class names of the operation, in order (empty when none). */
    public List<String> getOperationPlugins(String opKey) {
        List<String> plugins = opPlugins.get(opKey);
        return plugins == null ? Collections.emptyList() : Collections.unmodifiableList(plugins);
    }
}
