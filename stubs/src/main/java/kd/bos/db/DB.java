// Stand-in for the platform: runs the module's KSQL on one in-memory H2 database shared by every route.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final String URL = "jdbc:h2:mem:bal;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final long EPOCH = 1577836800000L; // 2020-01-01T00:00Z
    private static final Object DDL_LOCK = new Object();
    private static volatile boolean schemaDone;
    private static long lastMillis;
    private static long seq;

    private interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /**
     * Opens a new connection to the shared H2 database (auto-commit on); the first one runs every
     * classpath resource {@code db/schema.sql}. Used by {@link TX} for transactions.
     */
    public static Connection openConnection() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!schemaDone) {
                try {
                    initSchema(c);
                } catch (RuntimeException e) {
                    c.close();
                    throw e;
                }
            }
            return c;
        } catch (SQLException e) {
            throw error(URL, e);
        }
    }

    private static synchronized void initSchema(Connection c) {
        if (schemaDone) {
            return;
        }
        schemaDone = true;
        String current = null;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (loader != null ? loader : DB.class.getClassLoader()).getResources("db/schema.sql");
            while (urls.hasMoreElements()) {
                String text;
                try (InputStream in = urls.nextElement().openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                StringBuilder noComments = new StringBuilder();
                for (String line : text.split("\r?\n")) {
                    if (!line.trim().startsWith("--")) {
                        noComments.append(line).append('\n');
                    }
                }
                for (String stmt : noComments.toString().split(";")) {
                    current = stmt.trim();
                    if (current.isEmpty()) {
                        continue;
                    }
                    List<String> sqls = Ksql.isDdl(current) ? Ksql.resolveDdl(c, current)
                            : Collections.singletonList(Ksql.translate(current));
                    try (Statement st = c.createStatement()) {
                        for (String sql : sqls) {
                            st.execute(sql);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw error(current, e);
        } catch (IOException e) {
            throw new KDException(new ErrorCode("bos.db.schema", "{0}"),
                    new Object[] {"cannot read db/schema.sql: " + e.getMessage()}, e);
        }
    }

    /** Runs work on the thread's transaction connection, else on a fresh connection committed at the end. */
    private static <T> T run(String sql, boolean ownConnection, Work<T> work) {
        Connection tx = ownConnection ? null : TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = openConnection()) {
                c.setAutoCommit(false);
                try {
                    T result = work.run(c);
                    c.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    c.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw error(sql, e);
        }
    }

    private static KDException error(String sql, SQLException e) {
        return new KDException(new ErrorCode("bos.db.sql", "{0}"), new Object[] {e.getMessage() + " SQL: " + sql}, e);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                ps.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /** DDL runs on a connection of its own (H2 would commit the caller's transaction), one at a time. */
    private static boolean ddl(String sql) {
        synchronized (DDL_LOCK) {
            return run(sql, true, c -> {
                try (Statement st = c.createStatement()) {
                    for (String h2 : Ksql.resolveDdl(c, sql)) {
                        st.execute(h2);
                    }
                }
                return false;
            });
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        if (Ksql.isDdl(sql)) {
            return ddl(sql);
        }
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Ksql.translate(sql))) {
                bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        if (Ksql.isDdl(sql)) {
            ddl(sql);
            return 0;
        }
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Ksql.translate(sql))) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Ksql.translate(sql))) {
                for (Object[] row : params) {
                    bind(ps, row);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Ksql.translate(sql))) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return toDataSet(algoKey, rs);
                }
            }
        });
    }

    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        int[] sqlTypes = new int[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
            sqlTypes[i] = md.getColumnType(i + 1);
            types[i] = dataType(sqlTypes[i]);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs, i + 1, sqlTypes[i]);
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows, RowMetaFactory.createRowMeta(names, types));
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.DoubleType;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.AnyType;
        }
    }

    private static Object value(ResultSet rs, int i, int sqlType) throws SQLException {
        Object v;
        switch (sqlType) {
            case Types.BIGINT:
                v = rs.getLong(i);
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                v = rs.getInt(i);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return rs.getBigDecimal(i);
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                v = rs.getDouble(i);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return rs.getString(i);
            case Types.BOOLEAN:
            case Types.BIT:
                v = rs.getBoolean(i);
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return rs.getTimestamp(i);
            default:
                return rs.getObject(i);
        }
        return rs.wasNull() ? null : v;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return run("exitsTable " + table, false, c -> Ksql.tableExists(c, table));
    }

    public static boolean isSharded(String table) {
        return false;
    }

    public static Object __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<String[]> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(new ErrorCode("bos.db.xdb", "{0}"), new Object[] {e.getMessage()}, e);
        }
    }

    /** Unique, increasing ids: milliseconds since 2020-01-01 shifted left by 22 bits, plus a sequence. */
    public static synchronized long genGlobalLongId() {
        long now = System.currentTimeMillis() - EPOCH;
        if (now > lastMillis) {
            lastMillis = now;
            seq = 0;
        } else if (++seq >= (1L << 22)) {
            lastMillis++;
            seq = 0;
        }
        return (lastMillis << 22) | seq;
    }

    public static synchronized long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
