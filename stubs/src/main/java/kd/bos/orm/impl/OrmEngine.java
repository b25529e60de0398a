// Stand-in for the platform: the ORM over entity tables (table creation, queries by property path, load, save, delete).
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.db.DataSetDataType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataStore;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Stand-in internal. Tables: the main table (primary key and fields) and one table per entry (entry
 * key, parent key column, sequence column, entry fields). Property paths: {@code ref.field} LEFT
 * JOINs the referenced entity, {@code entry.field} joins the entry table (LEFT, or INNER when the
 * ORM hint says so).
 */
public final class OrmEngine {

    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();

    private static MainEntityType type(String entityName) {
        MainEntityType t = MetadataServiceHelper.getDataEntityType(entityName);
        if (t == null) {
            throw new KDBizException("Entity " + entityName + " does not exist.");
        }
        return t;
    }

    private static DBRoute route(MainEntityType t) {
        return DBRoute.of(t.getDBRouteKey());
    }

    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    // ---------------------------------------------------------------- tables

    /** Creates the entity's tables once per JVM. */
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
            createTable(route, t.getAlias(), pk, null, t.getFields());
            createBalanceKey(route, t);
            for (EntryType e : t.getEntries()) {
                createTable(route, e.getAlias(), e.getPrimaryKey(), e.getParentAlias() + " " + pk.getSqlType(), e.getFields());
            }
            ENSURED.add(t.getName());
        }
    }

    private static void createTable(DBRoute route, String table, FieldProp pk, String parentCol, Collection<FieldProp> fields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
                .append(pk.getAlias()).append(' ').append(pk.getSqlType()).append(" NOT NULL PRIMARY KEY");
        if (parentCol != null) {
            sql.append(", ").append(parentCol);
        }
        for (FieldProp p : fields) {
            sql.append(", ").append(p.getAlias()).append(' ').append(p.getSqlType());
        }
        DB.execute(route, sql.append(')').toString(), null);
    }

    /**
     * A balance entity's table gets the unique key its records are created against: the keycol, and
     * the start-period column of a period balance.
     */
    private static void createBalanceKey(DBRoute route, MainEntityType t) {
        JSONObject balance = MetadataStore.get(t.getName()).getJSONObject("balance");
        if (balance == null) {
            return;
        }
        List<String> cols = new ArrayList<>(List.of(t.getProperty("keycol").getAlias()));
        balance.getJSONObject("fields").forEach((name, type) -> {
            if (BizDataType.PER.name().equals(type)) {
                cols.add(t.getProperty(name).getAlias());
            }
        });
        DB.execute(route, "CREATE UNIQUE INDEX IF NOT EXISTS " + t.getAlias() + "_KEY ON " + t.getAlias() + " ("
                + String.join(", ", cols) + ")", null);
    }

    /** Keeps a {@code bos_entityobject} row (pk = number = the entity number) for an entity whose metadata was read. */
    public static void registerEntityObject(String number) {
        MainEntityType eo = MetadataServiceHelper.getDataEntityType("bos_entityobject");
        ensureTables(eo);
        String pkCol = eo.getPrimaryKey().getAlias();
        String sql = "MERGE INTO " + eo.getAlias() + " (" + pkCol + ", " + eo.getProperty("number").getAlias() + ") KEY ("
                + pkCol + ") VALUES (?, ?)";
        try (TXHandle h = TX.notSupported("OrmEngine.registerEntityObject")) {
            DB.update(route(eo), sql, new Object[]{number, number});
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

        /** The table alias for a join key, adding the join when it is new. */
        private String join(String key, String table, String on, boolean inner) {
            String a = aliases.get(key);
            if (a == null) {
                a = "T" + (aliases.size() + 1);
                aliases.put(key, a);
                joins.append(inner ? " INNER JOIN " : " LEFT JOIN ").append(table).append(' ').append(a)
                        .append(" ON ").append(a).append('.').append(on);
            }
            return a;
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
                key = key.isEmpty() ? seg : key + "." + seg;
                if (entry != null && p == null && !last) {
                    boolean inner = hint != null && hint.getJoinHint(key) == ORMHint.JoinHint.INNER;
                    alias = join(key, entry.getAlias(), entry.getParentAlias() + " = " + alias + "."
                            + cur.getPrimaryKey().getAlias(), inner);
                    cur = entry;
                    continue;
                }
                if (p == null) {
                    throw new KDBizException("Entity " + main.getName() + " has no property " + path + ".");
                }
                String col = alias + "." + p.getAlias();
                if (last) {
                    return new Col(col, p);
                }
                if (!(p instanceof RefProp)) {
                    throw new KDBizException("Property " + seg + " of " + path + " is not a reference.");
                }
                MainEntityType rt = ((RefProp) p).getRefType();
                ensureTables(rt);
                alias = join("ref:" + key, rt.getAlias(), rt.getPrimaryKey().getAlias() + " = " + col, false);
                cur = rt;
            }
            throw new KDBizException("Entity " + main.getName() + " has no property " + path + ".");
        }

        String where(QFilter[] filters, List<Object> params) {
            if (filters == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE (" : " AND (");
                    sb.append(f.toSql(path -> resolve(path).expr, (path, v) -> resolve(path).prop.toDb(v), params)).append(')');
                }
            }
            return sb.toString();
        }

        /** Items "path", "path ASC" or "path DESC". */
        String orderBy(String orderBys) {
            if (orderBys == null || orderBys.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBys.split(",")) {
                String[] parts = item.trim().split("\\s+");
                String dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : " ASC";
                items.add(resolve(parts[0]).expr + dir);
            }
            return " ORDER BY " + String.join(", ", items);
        }

        String from() {
            return " FROM " + main.getAlias() + " T0" + joins;
        }
    }

    /** Select items: "path" or "path AS alias"; returns {path, name} pairs. */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        for (String raw : selectFields.split(",")) {
            String[] parts = raw.trim().split("\\s+");
            if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
                items.add(new String[]{parts[0], parts[2]});
            } else if (parts.length == 1) {
                items.add(new String[]{parts[0], parts[0]});
            } else {
                throw new KDBizException("Cannot parse select item '" + raw + "'.");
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
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBys);
        String sql = "SELECT " + cols + q.from() + where + order + (top > 0 ? " FETCH FIRST " + top + " ROWS ONLY" : "");
        try (DataSet ds = DB.queryDataSet("OrmEngine.select", route(t), sql, params.toArray())) {
            for (Row row : ds) {
                Object[] vals = RowUtil.toArray(row);
                for (int i = 0; i < vals.length; i++) {
                    vals[i] = r.props[i].toValue(vals[i]);
                }
                r.rows.add(vals);
            }
        }
        return r;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, ORMHint hint) {
        Result r = select(entityName, selectFields, filters, orderBys, top, hint);
        DataType[] types = new DataType[r.props.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = DataSetDataType.getDataType(r.props[i].getPropertyType());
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
        for (EntryType e : t.getEntries()) {
            loadEntries(route(t), t, e, byPk);
        }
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

    private static void loadEntries(DBRoute route, MainEntityType t, EntryType e, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        List<FieldProp> props = new ArrayList<>();
        props.add(e.getPrimaryKey());
        props.addAll(e.getFields());
        StringBuilder sql = new StringBuilder("SELECT ").append(e.getParentAlias());
        for (FieldProp p : props) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(e.getAlias()).append(" WHERE ").append(e.getParentAlias()).append(" IN (")
                .append(marks(parents.size())).append(") ORDER BY ").append(e.getParentAlias()).append(", ")
                .append(e.getProperty("seq").getAlias()).append(", ").append(e.getPrimaryKey().getAlias());
        try (DataSet ds = DB.queryDataSet("OrmEngine.loadEntries", route, sql.toString(), parents.keySet().toArray())) {
            for (Row row : ds) {
                Object[] raw = RowUtil.toArray(row);
                DynamicObject child = new DynamicObject(e);
                for (int i = 0; i < props.size(); i++) {
                    child.putValue(props.get(i).getName(), props.get(i).toValue(raw[i + 1]));
                }
                ((DynamicObjectCollection) parents.get(t.getPrimaryKey().toValue(raw[0])).get(e.getName())).add(child);
            }
        }
    }

    /** Inserts or updates each entity by primary key; entry rows are replaced. Returns the keys. */
    public static Object[] save(DynamicObject[] objs) {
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

    /** The entity's primary key; an empty one (null, 0 or "") is generated first. */
    private static Object ensurePk(DynamicObject o, EntityType t) {
        Object v = o.getPkValue();
        if (v == null || (v instanceof Number && ((Number) v).longValue() == 0L) || "".equals(v)) {
            v = t.getPrimaryKey().toValue(DB.genGlobalLongId());
            o.putValue(t.getPrimaryKey().getName(), v);
        }
        return v;
    }

    private static Object saveOne(DynamicObject o) {
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        ensureTables(t);
        DBRoute route = route(t);
        FieldProp pk = t.getPrimaryKey();
        Object pkVal = ensurePk(o, t);
        Object pkDb = pk.toDb(pkVal);
        boolean exists;
        try (DataSet ds = DB.queryDataSet("OrmEngine.exists", route, "SELECT 1 FROM " + t.getAlias() + " WHERE "
                + pk.getAlias() + " = ?", new Object[]{pkDb})) {
            exists = !ds.isEmpty();
        }
        if (!exists) {
            insert(route, t.getAlias(), pk.getAlias(), pkDb, t.getFields(), o, null, null);
        } else {
            List<FieldProp> changed = new ArrayList<>();
            for (FieldProp p : t.getFields()) {
                if (o.isDirty(p.getName())) {
                    changed.add(p);
                }
            }
            if (!changed.isEmpty()) {
                update(route, t.getAlias(), pk.getAlias(), pkDb, changed, o);
            }
        }
        for (EntryType e : t.getEntries()) {
            DB.update(route, "DELETE FROM " + e.getAlias() + " WHERE " + e.getParentAlias() + " = ?", new Object[]{pkDb});
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) o.get(e.getName())) {
                // Entries are numbered 1, 2, ... in their order; a sequence already set is kept.
                seq++;
                if (row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                Object rowPk = e.getPrimaryKey().toDb(ensurePk(row, e));
                insert(route, e.getAlias(), e.getPrimaryKey().getAlias(), rowPk, e.getFields(), row, e.getParentAlias(), pkDb);
            }
        }
        o.clearDirty();
        return pkVal;
    }

    private static void update(DBRoute route, String table, String keyCol, Object pkDb, List<FieldProp> props,
            DynamicObject o) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < props.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(props.get(i).getAlias()).append(" = ?");
            params.add(props.get(i).toDb(o.get(props.get(i).getName())));
        }
        sql.append(" WHERE ").append(keyCol).append(" = ?");
        params.add(pkDb);
        DB.update(route, sql.toString(), params.toArray());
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
        DB.update(route, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks(params.size()) + ")", params.toArray());
    }

    /** Deletes the entities matching the filters (with their entry rows); returns the count. */
    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType t = type(entityName);
        Result r = select(entityName, t.getPrimaryKey().getName(), filters, null, -1, null);
        Set<Object> keys = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            keys.add(t.getPrimaryKey().toDb(row[0]));
        }
        if (keys.isEmpty()) {
            return 0;
        }
        DBRoute route = route(t);
        String in = " IN (" + marks(keys.size()) + ")";
        try (TXHandle h = TX.required()) {
            try {
                for (EntryType e : t.getEntries()) {
                    DB.update(route, "DELETE FROM " + e.getAlias() + " WHERE " + e.getParentAlias() + in, keys.toArray());
                }
                return DB.update(route, "DELETE FROM " + t.getAlias() + " WHERE " + t.getPrimaryKey().getAlias() + in,
                        keys.toArray());
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
