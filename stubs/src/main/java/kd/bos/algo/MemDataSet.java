// Stand-in for the platform: the in-memory data set behind every DataSet (all operations run on a list of rows).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    private static MemRowMeta metaOf(List<Field> fields) {
        return new MemRowMeta(fields.toArray(new Field[0]));
    }

    private static Field copyField(Field f) {
        return new Field(f.getName(), f.getDataType());
    }

    private static int width(RowMeta meta) {
        return meta.getFieldNames().length;
    }

    /** A grouping/matching key: numbers compare by value. */
    private static Object keyOf(Object v) {
        return v instanceof Number ? DataType.toDecimal(v).stripTrailingZeros() : v;
    }

    private static List<Object> keyOf(Object[] row, int[] idx) {
        List<Object> key = new ArrayList<>(idx.length);
        for (int i : idx) {
            key.add(keyOf(i < row.length ? row[i] : null));
        }
        return key;
    }

    private int[] indexes(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        return idx;
    }

    /** Nulls first, numbers by value, other values of one class by their natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return DataType.toDecimal(a).compareTo(DataType.toDecimal(b));
        }
        return ((Comparable) a).compareTo(b);
    }

    // ---- iteration ----

    @Override
    public Iterator<Row> iterator() {
        // Each call starts a fresh pass over the same rows, and no operation in this class uses up
        // the data set. A platform DataSet is read once, and copy() is needed before it can be
        // read or transformed again.
        return rowIterator(rows);
    }

    private Iterator<Row> rowIterator(List<Object[]> list) {
        return list.stream().<Row>map(r -> new MemRow(meta, r)).iterator();
    }

    /**
     * The cursor here only counts rows already handed out; close() moves it to the end and frees
     * nothing. Iterating this data set again through iterator() still yields every row.
     */
    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    // ---- row-wise operations ----

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(((MemDataSet) other).rows);
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (func.test(new MemRow(meta, r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet map(MapFunction func) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(func.map(new MemRow(meta, r)));
        }
        return new MemDataSet(func.getResultRowMeta(), out);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[width(meta)];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (seen.add(keyOf(r, all))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    /** Items "COL", "COL ASC" or "COL DESC"; nulls first on ASC. The sort is stable. */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> compareValues(a[idx], b[idx]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < width(meta); i++) {
            fields.add(copyField(meta.getField(i)));
        }
        Expr[] es = new Expr[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            es[i] = Expr.parse(exprs[i], meta);
            fields.add(new Field(names[i], es[i].type()));
        }
        return project(width(meta), es, fields);
    }

    @Override
    public DataSet addNullField(String name) {
        return addFields(new String[] {"null"}, new String[] {name});
    }

    @Override
    public DataSet select(String[] items) {
        List<Field> fields = new ArrayList<>();
        Expr[] es = new Expr[items.length];
        for (int i = 0; i < items.length; i++) {
            es[i] = Expr.parse(items[i], meta);
            fields.add(new Field(es[i].name(items[i]), es[i].type()));
        }
        return project(0, es, fields);
    }

    /** Each row's first {@code keep} values followed by the values of the expressions. */
    private DataSet project(int keep, Expr[] es, List<Field> fields) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] n = Arrays.copyOf(r, keep + es.length);
            for (int i = 0; i < es.length; i++) {
                n[keep + i] = es[i].eval(r);
            }
            out.add(n);
        }
        return new MemDataSet(metaOf(fields), out);
    }

    // ---- group by ----

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouped(indexes(fields));
    }

    private final class Grouped implements GroupbyDataSet {
        private final int[] keyIdx;
        private final List<Integer> sumIdx = new ArrayList<>();
        private final List<String> sumNames = new ArrayList<>();

        Grouped(int[] keyIdx) {
            this.keyIdx = keyIdx;
        }

        /** Groups in order of first appearance, rows of a group in incoming order. */
        private Map<List<Object>, List<Object[]>> groups() {
            Map<List<Object>, List<Object[]>> g = new LinkedHashMap<>();
            for (Object[] r : rows) {
                g.computeIfAbsent(keyOf(r, keyIdx), k -> new ArrayList<>()).add(r);
            }
            return g;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            sumIdx.add(meta.getFieldIndex(field));
            sumNames.add(field);
            return this;
        }

        /** Columns: the group keys, then each sum (nulls skipped; all null gives null). */
        @Override
        public DataSet finish() {
            List<Field> fields = new ArrayList<>();
            for (int k : keyIdx) {
                fields.add(copyField(meta.getField(k)));
            }
            boolean[] integral = new boolean[sumIdx.size()];
            for (int i = 0; i < sumIdx.size(); i++) {
                integral[i] = DataType.isIntegral(meta.getField(sumIdx.get(i)).getDataType());
                fields.add(new Field(sumNames.get(i), integral[i] ? DataType.LongType : DataType.BigDecimalType));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : groups().values()) {
                Object[] first = group.get(0);
                Object[] n = new Object[keyIdx.length + sumIdx.size()];
                for (int k = 0; k < keyIdx.length; k++) {
                    n[k] = first[keyIdx[k]];
                }
                for (int i = 0; i < sumIdx.size(); i++) {
                    int idx = sumIdx.get(i);
                    BigDecimal total = null;
                    for (Object[] r : group) {
                        BigDecimal v = DataType.toDecimal(r[idx]);
                        if (v != null) {
                            total = total == null ? v : total.add(v);
                        }
                    }
                    n[keyIdx.length + i] = total == null ? null
                        : DataType.convertValue(integral[i] ? DataType.LongType : DataType.BigDecimalType, total);
                }
                out.add(n);
            }
            return new MemDataSet(metaOf(fields), out);
        }

        @Override
        public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
            List<Object[]> out = new ArrayList<>();
            Collector collector = out::add;
            for (List<Object[]> group : groups().values()) {
                func.reduce(rowIterator(group), collector);
            }
            return new MemDataSet(func.getResultRowMeta(), out);
        }
    }

    // ---- full outer join ----

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return new Join((MemDataSet) other);
    }

    private final class Join implements JoinDataSet {
        private final MemDataSet right;
        private final List<String> leftKeys = new ArrayList<>();
        private final List<String> rightKeys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(MemDataSet right) {
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKeys.add(leftField);
            rightKeys.add(rightField);
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        /** Left rows in order (each with its matches, or with nulls), then unmatched right rows. A null key never matches. */
        @Override
        public DataSet finish() {
            int[] lk = indexes(leftKeys.toArray(new String[0]));
            int[] rk = right.indexes(rightKeys.toArray(new String[0]));
            int[] lf = indexes(leftFields);
            int[] rf = right.indexes(rightFields);
            List<Field> fields = new ArrayList<>();
            for (int i : lf) {
                fields.add(copyField(meta.getField(i)));
            }
            for (int i : rf) {
                fields.add(copyField(right.meta.getField(i)));
            }
            Map<List<Object>, List<Integer>> rightIndex = new LinkedHashMap<>();
            for (int i = 0; i < right.rows.size(); i++) {
                List<Object> key = keyOf(right.rows.get(i), rk);
                if (!key.contains(null)) {
                    rightIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
                }
            }
            boolean[] matched = new boolean[right.rows.size()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows) {
                List<Object> key = keyOf(l, lk);
                List<Integer> hits = key.contains(null) ? null : rightIndex.get(key);
                if (hits == null) {
                    out.add(joined(l, lf, null, rf));
                } else {
                    for (int h : hits) {
                        matched[h] = true;
                        out.add(joined(l, lf, right.rows.get(h), rf));
                    }
                }
            }
            for (int i = 0; i < matched.length; i++) {
                if (!matched[i]) {
                    out.add(joined(null, lf, right.rows.get(i), rf));
                }
            }
            return new MemDataSet(metaOf(fields), out);
        }

        private Object[] joined(Object[] l, int[] lf, Object[] r, int[] rf) {
            Object[] n = new Object[lf.length + rf.length];
            for (int i = 0; i < lf.length; i++) {
                n[i] = l == null ? null : l[lf[i]];
            }
            for (int i = 0; i < rf.length; i++) {
                n[lf.length + i] = r == null ? null : r[rf[i]];
            }
            return n;
        }
    }
}
