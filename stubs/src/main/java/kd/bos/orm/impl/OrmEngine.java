// Stand-in for the platform: the ORM over entity tables (table creation, queries by property path, load, save, delete).
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stand-in internal. Tables: the main table (primary key and ungrouped fields),
 * {@code <table>_<group>} (FID and the group's fields) and one table per entry (entry key, parent
 * key column, sequence column, entry fields). Property paths: {@code ref.field} LEFT JOINs the
 * referenced entity, {@code ref.<pk>} is the reference column itself, {@code entry.field} joins
 * the entry table (LEFT, or INNER when the ORM hint says so).
 */
public final class OrmEngine {

    private static final String ENTITY_OBJECT = "bos_entityobject";
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();

    private OrmEngine() {
    }

    public static MainEntityType type(String entityName) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(entityName);
        if (t == null) {
            throw new KDBizException("Entity " + entityName + " does not exist.");
        }
        return t;
    }

    public static DBRoute route(MainEntityType t) {
        return DBRoute.of(t.getDBRouteKey());
    }

    // ---------------------------------------------------------------- tables

    /** Creates the entity's tables (and missing columns) once per JVM. */
    public static void ensureTables(MainEntityType t) {
        if (ENSURED.contains(t.getName())) {
            return;
        }
        synchronized (ENSURED) {
            if (ENSURED.contains(t.getName())) {
                return;
            }
            DBRoute route = route(t);
            FieldProp pk = t.getPrimaryKey();
            Map<String, String> main = new LinkedHashMap<>();
            Map<String, Map<String, String>> groups = new LinkedHashMap<>();
            for (FieldProp p : t.getFields()) {
                if (p.getTableGroup() == null) {
                    main.put(p.getAlias(), p.getSqlType());
                } else {
                    groups.computeIfAbsent(p.getTableGroup(), g -> new LinkedHashMap<>()).put(p.getAlias(), p.getSqlType());
                }
            }
            ensureTable(route, t.getAlias(), pk.getAlias(), pk.getSqlType(), main);
            for (Map.Entry<String, Map<String, String>> g : groups.entrySet()) {
                ensureTable(route, t.getAlias() + "_" + g.getKey(), "FID", pk.getSqlType(), g.getValue());
            }
            for (EntryType e : t.getAllEntries()) {
                Map<String, String> cols = new LinkedHashMap<>();
                cols.put(e.getParentAlias(), ((EntityType) e.getParent()).getPrimaryKey().getSqlType());
                for (FieldProp p : e.getFields()) {
                    cols.put(p.getAlias(), p.getSqlType());
                }
                ensureTable(route, e.getAlias(), e.getPrimaryKey().getAlias(), e.getPrimaryKey().getSqlType(), cols);
            }
            ENSURED.add(t.getName());
        }
    }

    private static void ensureTable(DBRoute route, String table, String pkCol, String pkType, Map<String, String> cols) {
        if (!DB.exitsTable(route, table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                    .append(pkCol).append(' ').append(pkType).append(" NOT NULL PRIMARY KEY");
            for (Map.Entry<String, String> c : cols.entrySet()) {
                if (!c.getKey().equalsIgnoreCase(pkCol)) {
                    sql.append(", ").append(c.getKey()).append(' ').append(c.getValue());
                }
            }
            DB.execute(route, sql.append(')').toString(), null);
            return;
        }
        Set<String> have = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("OrmEngine.columns", route,
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?",
                new Object[]{table.toUpperCase(Locale.ENGLISH)})) {
            for (Row r : ds) {
                have.add(r.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
            }
        }
        for (Map.Entry<String, String> c : cols.entrySet()) {
            if (!have.contains(c.getKey().toUpperCase(Locale.ENGLISH))) {
                DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c.getKey() + " " + c.getValue(), null);
            }
        }
    }

    /** Keeps a {@code bos_entityobject} row (pk = number = the entity number) for an entity whose metadata was read. */
    public static void registerEntityObject(String number) {
        MainEntityType eo = MetadataServiceHelper.getDataEntityType(ENTITY_OBJECT);
        if (eo == null) {
            return;
        }
        ensureTables(eo);
        FieldProp pk = eo.getPrimaryKey();
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(pk.getAlias());
        vals.add(number);
        for (FieldProp p : eo.getFields()) {
            if (p.getTableGroup() != null) {
                continue;
            }
            if ("number".equals(p.getName())) {
                cols.add(p.getAlias());
                vals.add(number);
            } else if ("name".equals(p.getName())) {
                MainEntityType t = MetadataServiceHelper.getDataEntityType(number);
                cols.add(p.getAlias());
                vals.add(t == null || t.getDisplayName() == null ? number : t.getDisplayName());
            }
        }
        String sql = "MERGE INTO " + eo.getAlias() + " (" + String.join(", ", cols) + ") KEY (" + pk.getAlias()
                + ") VALUES (" + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        try (TXHandle h = TX.notSupported("OrmEngine.registerEntityObject")) {
            DB.update(route(eo), sql, vals.toArray());
        }
    }

    // ---------------------------------------------------------------- queries

    /** A resolved property path: SQL expression and the property giving the value type. */
    private static final class Col {
        final String expr;
        final FieldProp prop;

        Col(String expr, FieldProp prop) {
            this.expr = expr;
            this.prop = prop;
        }
    }

    /** Builds the FROM/JOIN part while property paths are resolved. */
    private static final class Query {
        final MainEntityType main;
        final ORMHint hint;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder joins = new StringBuilder();

        Query(MainEntityType main, ORMHint hint) {
            this.main = main;
            this.hint = hint;
            ensureTables(main);
        }

        String newAlias() {
            return "T" + (aliases.size() + 1);
        }

        Col resolve(String path) {
            String[] segs = path.trim().split("\\.");
            EntityType cur = main;
            String alias = "T0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                EntryType entry = cur.getEntry(seg);
                FieldProp p = cur.getProperty(seg);
                if (entry != null && p == null && !last) {
                    key = key.isEmpty() ? seg : key + "." + seg;
                    alias = joinEntry(key, entry, alias, cur);
                    cur = entry;
                    continue;
                }
                if (p == null) {
                    throw new KDBizException("Entity " + main.getName() + " has no property " + path + ".");
                }
                String col = column(alias, cur, p, key);
                if (last) {
                    return new Col(col, p);
                }
                if (!(p instanceof RefProp)) {
                    throw new KDBizException("Property " + seg + " of " + path + " is not a reference.");
                }
                MainEntityType rt = ((RefProp) p).getRefType();
                if (i + 2 == segs.length && segs[i + 1].equals(rt.getPrimaryKey().getName())) {
                    return new Col(col, rt.getPrimaryKey());
                }
                ensureTables(rt);
                key = key.isEmpty() ? seg : key + "." + seg;
                String refKey = "ref:" + key;
                String a = aliases.get(refKey);
                if (a == null) {
                    a = newAlias();
                    aliases.put(refKey, a);
                    joins.append(" LEFT JOIN ").append(rt.getAlias()).append(' ').append(a).append(" ON ").append(a)
                            .append('.').append(rt.getPrimaryKey().getAlias()).append(" = ").append(col);
                }
                alias = a;
                cur = rt;
            }
            throw new KDBizException("Entity " + main.getName() + " has no property " + path + ".");
        }

        private String joinEntry(String key, EntryType entry, String parentAlias, EntityType parent) {
            String a = aliases.get(key);
            if (a == null) {
                a = newAlias();
                aliases.put(key, a);
                boolean inner = hint != null && hint.getJoinHint(key) == ORMHint.JoinHint.INNER;
                joins.append(inner ? " INNER JOIN " : " LEFT JOIN ").append(entry.getAlias()).append(' ').append(a)
                        .append(" ON ").append(a).append('.').append(entry.getParentAlias()).append(" = ")
                        .append(parentAlias).append('.').append(parent.getPrimaryKey().getAlias());
            }
            return a;
        }

        private String column(String alias, EntityType owner, FieldProp p, String key) {
            if (p.getTableGroup() == null || !(owner instanceof MainEntityType)) {
                return alias + "." + p.getAlias();
            }
            String gKey = key + "#" + p.getTableGroup();
            String a = aliases.get(gKey);
            if (a == null) {
                a = newAlias();
                aliases.put(gKey, a);
                joins.append(" LEFT JOIN ").append(owner.getAlias()).append('_').append(p.getTableGroup()).append(' ')
                        .append(a).append(" ON ").append(a).append(".FID = ").append(alias).append('.')
                        .append(owner.getPrimaryKey().getAlias());
            }
            return a + "." + p.getAlias();
        }

        String where(QFilter[] filters, List<Object> params) {
            if (filters == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? " WHERE (" : " AND (");
                sb.append(f.toSql(path -> resolve(path).expr, this::param, params)).append(')');
            }
            return sb.toString();
        }

        private Object param(String path, Object value) {
            try {
                return resolve(path).prop.toDb(value);
            } catch (RuntimeException e) {
                return value;
            }
        }

        String orderBy(String orderBys) {
            if (orderBys == null || orderBys.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                String dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC";
                items.add(orderColumn(parts[0]) + dir);
            }
            return items.isEmpty() ? "" : " ORDER BY " + String.join(", ", items);
        }

        private String orderColumn(String name) {
            try {
                return resolve(name).expr;
            } catch (KDBizException e) {
                if (main.getPrimaryKey().getAlias().equalsIgnoreCase(name)) {
                    return "T0." + main.getPrimaryKey().getAlias();
                }
                for (FieldProp p : main.getFields()) {
                    if (p.getAlias() != null && p.getAlias().equalsIgnoreCase(name)) {
                        return column("T0", main, p, "");
                    }
                }
                throw e;
            }
        }

        String from() {
            return " FROM " + main.getAlias() + " T0" + joins;
        }
    }

    /** Select items: "path", "path AS alias" or "path alias"; returns {path, name} pairs. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String raw : selectFields.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] parts = item.split("\\s+");
            if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                items.add(new String[]{parts[0], parts[2]});
            } else if (parts.length == 2) {
                items.add(new String[]{parts[0], parts[1]});
            } else if (parts.length == 1) {
                items.add(new String[]{item, item});
            } else {
                throw new KDBizException("Cannot parse select item '" + item + "'.");
            }
        }
        return items;
    }

    /** Rows of a query: names, value types and values converted to the properties' types. */
    private static final class Result {
        String[] names;
        FieldProp[] props;
        List<Object[]> rows = new ArrayList<>();
    }

    private static Result select(String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            ORMHint hint) {
        MainEntityType t = type(entityName);
        Query q = new Query(t, hint);
        List<String[]> items = parseSelect(selectFields);
        Result r = new Result();
        r.names = new String[items.size()];
        r.props = new FieldProp[items.size()];
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            Col c = q.resolve(items.get(i)[0]);
            r.names[i] = items.get(i)[1];
            r.props[i] = c.prop;
            cols.append(i == 0 ? "" : ", ").append(c.expr).append(" AS C").append(i);
        }
        if (items.isEmpty()) {
            throw new KDBizException("No fields selected from " + entityName + ".");
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBys);
        String sql = "SELECT " + cols + q.from() + where + order + (top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        try (DataSet ds = DB.queryDataSet("OrmEngine.select", route(t), sql, params.toArray())) {
            for (Row row : ds) {
                Object[] raw = RowUtil.toArray(row);
                Object[] vals = new Object[raw.length];
                for (int i = 0; i < raw.length; i++) {
                    vals[i] = raw[i] == null ? null : r.props[i].fromDb(raw[i]);
                }
                r.rows.add(vals);
            }
        }
        return r;
    }

    private static DataType dataType(FieldProp p) {
        switch (p.getValueType()) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            case "datetime":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, ORMHint hint) {
        Result r = select(entityName, selectFields, filters, orderBys, top, hint);
        DataType[] types = new DataType[r.props.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(r.props[i]);
        }
        return Algo.create(algoKey).createDataSet(r.rows, RowMetaFactory.createRowMeta(r.names, types));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        Result r = select(entityName, selectFields, filters, orderBys, top, null);
        MainEntityType t = type(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t, true);
            for (int i = 0; i < row.length; i++) {
                o.putValue(r.names[i], row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        MainEntityType t = type(entityName);
        return !select(entityName, t.getPrimaryKey().getName(), filters, null, 1, null).rows.isEmpty();
    }

    // ---------------------------------------------------------------- load / save / delete

    public static DynamicObject newObject(String entityName) {
        MainEntityType t = type(entityName);
        ensureTables(t);
        return new DynamicObject(t);
    }

    /** Loads the entities (all fields, entries included) in the order of the keys; missing keys are skipped. */
    public static DynamicObject[] load(Object[] pks, String entityName) {
        MainEntityType t = type(entityName);
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        List<String> names = new ArrayList<>();
        names.add(t.getPrimaryKey().getName());
        for (FieldProp p : t.getFields()) {
            names.add(p.getName());
        }
        Result r = select(entityName, String.join(",", names),
                new QFilter[]{new QFilter(t.getPrimaryKey().getName(), "in", Arrays.asList(pks))}, null, -1, null);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < row.length; i++) {
                o.putValue(r.names[i], row[i]);
            }
            byPk.put(o.getPkValue(), o);
        }
        loadEntries(t, byPk);
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byPk.get(t.getPrimaryKey().toValue(pk));
            if (o != null) {
                o.clearDirty();
                result.add(o);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static void loadEntries(EntityType owner, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        MainEntityType main = mainOf(owner);
        for (EntryType e : owner.getEntries()) {
            List<FieldProp> props = new ArrayList<>();
            props.add(e.getPrimaryKey());
            props.addAll(e.getFields());
            StringBuilder sql = new StringBuilder("SELECT ").append(e.getParentAlias());
            for (FieldProp p : props) {
                sql.append(", ").append(p.getAlias());
            }
            sql.append(" FROM ").append(e.getAlias()).append(" WHERE ").append(e.getParentAlias()).append(" IN (")
                    .append(String.join(",", java.util.Collections.nCopies(parents.size(), "?"))).append(") ORDER BY ")
                    .append(e.getParentAlias()).append(", ").append(e.getSeqAlias()).append(", ")
                    .append(e.getPrimaryKey().getAlias());
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            FieldProp parentPk = owner.getPrimaryKey();
            try (DataSet ds = DB.queryDataSet("OrmEngine.loadEntries", route(main), sql.toString(), parents.keySet().toArray())) {
                for (Row row : ds) {
                    Object[] raw = RowUtil.toArray(row);
                    DynamicObject parent = parents.get(parentPk.fromDb(raw[0]));
                    if (parent == null) {
                        continue;
                    }
                    DynamicObject child = new DynamicObject(e);
                    for (int i = 0; i < props.size(); i++) {
                        child.putValue(props.get(i).getName(), raw[i + 1] == null ? null : props.get(i).fromDb(raw[i + 1]));
                    }
                    child.clearDirty();
                    ((DynamicObjectCollection) parent.get(e.getName())).add(child);
                    children.put(child.getPkValue(), child);
                }
            }
            loadEntries(e, children);
        }
    }

    private static MainEntityType mainOf(EntityType t) {
        EntityType cur = t;
        while (!(cur instanceof MainEntityType)) {
            cur = (EntityType) cur.getParent();
        }
        return (MainEntityType) cur;
    }

    /** Inserts or updates each entity by primary key; entry rows are replaced. Returns the keys. */
    public static Object[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return new Object[0];
        }
        Object[] pks = new Object[objs.length];
        try (TXHandle h = TX.required()) {
            try {
                for (int i = 0; i < objs.length; i++) {
                    pks[i] = saveOne(objs[i]);
                }
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return pks;
    }

    private static Object ensurePk(DynamicObject o, EntityType t) {
        FieldProp pk = t.getPrimaryKey();
        Object v = o.getPkValue();
        if (v == null || (v instanceof Number && ((Number) v).longValue() == 0L) || "".equals(v)) {
            long id = DB.genGlobalLongId();
            v = pk.toValue("long".equals(pk.getValueType()) ? (Object) id : String.valueOf(id));
            o.putValue(pk.getName(), v);
        }
        return v;
    }

    private static Object saveOne(DynamicObject o) {
        if (!(o.getDataEntityType() instanceof MainEntityType)) {
            throw new KDBizException("Only main entities can be saved: " + o.getDataEntityType());
        }
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        ensureTables(t);
        DBRoute route = route(t);
        FieldProp pk = t.getPrimaryKey();
        Object pkVal = ensurePk(o, t);
        Object pkDb = pk.toDb(pkVal);
        boolean exists;
        try (DataSet ds = DB.queryDataSet("OrmEngine.exists", route, "SELECT 1 FROM " + t.getAlias() + " WHERE "
                + pk.getAlias() + " = ?", new Object[]{pkDb})) {
            exists = ds.hasNext();
        }
        Map<String, List<FieldProp>> groups = new LinkedHashMap<>();
        groups.put("", new ArrayList<>());
        for (FieldProp p : t.getFields()) {
            groups.computeIfAbsent(p.getTableGroup() == null ? "" : p.getTableGroup(), g -> new ArrayList<>()).add(p);
        }
        for (Map.Entry<String, List<FieldProp>> g : groups.entrySet()) {
            boolean mainTb = g.getKey().isEmpty();
            String table = mainTb ? t.getAlias() : t.getAlias() + "_" + g.getKey();
            String keyCol = mainTb ? pk.getAlias() : "FID";
            if (exists) {
                List<FieldProp> changed = new ArrayList<>();
                for (FieldProp p : g.getValue()) {
                    if (o.isDirty(p.getName())) {
                        changed.add(p);
                    }
                }
                if (changed.isEmpty() || update(route, table, keyCol, pkDb, changed, o) > 0 || mainTb) {
                    continue;
                }
                // the group row is missing: insert it with all the group's fields
            }
            insert(route, table, keyCol, pkDb, g.getValue(), o, null, null);
        }
        for (EntryType e : t.getEntries()) {
            if (o.containsValue(e.getName())) {
                deleteEntries(route, e, Arrays.asList(pkDb));
                insertEntries(route, e, pkDb, (DynamicObjectCollection) o.get(e.getName()));
            }
        }
        o.clearDirty();
        return pkVal;
    }

    private static int update(DBRoute route, String table, String keyCol, Object pkDb, List<FieldProp> props,
            DynamicObject o) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < props.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(props.get(i).getAlias()).append(" = ?");
            params.add(props.get(i).toDb(o.get(props.get(i).getName())));
        }
        sql.append(" WHERE ").append(keyCol).append(" = ?");
        params.add(pkDb);
        return DB.update(route, sql.toString(), params.toArray());
    }

    private static void insert(DBRoute route, String table, String keyCol, Object pkDb, Collection<FieldProp> props,
            DynamicObject o, String parentCol, Object parentVal) {
        StringBuilder cols = new StringBuilder(keyCol);
        List<Object> params = new ArrayList<>();
        params.add(pkDb);
        if (parentCol != null) {
            cols.append(", ").append(parentCol);
            params.add(parentVal);
        }
        for (FieldProp p : props) {
            cols.append(", ").append(p.getAlias());
            params.add(p.toDb(o.get(p.getName())));
        }
        String marks = String.join(", ", java.util.Collections.nCopies(params.size(), "?"));
        DB.update(route, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", params.toArray());
    }

    private static void insertEntries(DBRoute route, EntryType e, Object parentDb, DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        int seq = 0;
        for (DynamicObject row : rows) {
            seq++;
            Object pkDb = e.getPrimaryKey().toDb(ensurePk(row, e));
            if (row.get("seq") == null) {
                row.putValue("seq", seq);
            }
            insert(route, e.getAlias(), e.getPrimaryKey().getAlias(), pkDb, e.getFields(), row, e.getParentAlias(), parentDb);
            for (EntryType sub : e.getEntries()) {
                if (row.containsValue(sub.getName())) {
                    insertEntries(route, sub, pkDb, (DynamicObjectCollection) row.get(sub.getName()));
                }
            }
            row.clearDirty();
        }
    }

    /** Deletes the entry rows (and their sub-entry rows) of the given parent keys. */
    private static void deleteEntries(DBRoute route, EntryType e, List<Object> parentKeys) {
        if (parentKeys.isEmpty()) {
            return;
        }
        String in = " IN (" + String.join(",", java.util.Collections.nCopies(parentKeys.size(), "?")) + ")";
        if (!e.getEntries().isEmpty()) {
            List<Object> keys = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("OrmEngine.entryKeys", route, "SELECT " + e.getPrimaryKey().getAlias()
                    + " FROM " + e.getAlias() + " WHERE " + e.getParentAlias() + in, parentKeys.toArray())) {
                for (Row r : ds) {
                    keys.add(RowUtil.toArray(r)[0]);
                }
            }
            for (EntryType sub : e.getEntries()) {
                deleteEntries(route, sub, keys);
            }
        }
        DB.update(route, "DELETE FROM " + e.getAlias() + " WHERE " + e.getParentAlias() + in, parentKeys.toArray());
    }

    /** Deletes the entities matching the filters (with their group and entry rows); returns the count. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType t = type(entityName);
        Result r = select(entityName, t.getPrimaryKey().getName(), filters, null, -1, null);
        Set<Object> keys = new java.util.LinkedHashSet<>();
        for (Object[] row : r.rows) {
            keys.add(t.getPrimaryKey().toDb(row[0]));
        }
        if (keys.isEmpty()) {
            return 0;
        }
        DBRoute route = route(t);
        List<Object> keyList = new ArrayList<>(keys);
        String in = " IN (" + String.join(",", java.util.Collections.nCopies(keyList.size(), "?")) + ")";
        int count;
        try (TXHandle h = TX.required()) {
            try {
                for (EntryType e : t.getEntries()) {
                    deleteEntries(route, e, keyList);
                }
                Set<String> groups = new java.util.LinkedHashSet<>();
                for (FieldProp p : t.getFields()) {
                    if (p.getTableGroup() != null) {
                        groups.add(p.getTableGroup());
                    }
                }
                for (String g : groups) {
                    DB.update(route, "DELETE FROM " + t.getAlias() + "_" + g + " WHERE FID" + in, keyList.toArray());
                }
                count = DB.update(route, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + in,
                        keyList.toArray());
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return count;
    }
}
