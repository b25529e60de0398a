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

    private interface Work<A, T> {
        T run(A arg) throws SQLException;
    }

    /**
     * Opens a new connection to the shared H2 database (auto-commit on); the first one runs every
     * classpath resource {@code db/schema.sql}. Used by {@link TX} for transactions.
     */
    public static Connection openConnection() {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            if (!schemaDone) {
                initSchema(c);
            }
            return c;
        } catch (SQLException | IOException e) {
            throw error(URL, e);
        }
    }

    /** Runs the statements (split on ';') of every classpath resource db/schema.sql. */
    private static synchronized void initSchema(Connection c) throws SQLException, IOException {
        if (schemaDone) {
            return;
        }
        schemaDone = true;
        Enumeration<URL> urls = DB.class.getClassLoader().getResources("db/schema.sql");
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream(); Statement st = c.createStatement()) {
                for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!stmt.isBlank()) {
                        st.execute(stmt);
                    }
                }
            }
        }
    }

    /** Runs work on the thread's transaction connection, else on a fresh connection committed at the end. */
    private static <T> T run(String sql, boolean ownConnection, Work<Connection, T> work) {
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

    /** Runs the (translated) statement with its parameters as {@link #run} does. */
    private static <T> T prepared(String sql, Object[] params, Work<PreparedStatement, T> work) {
        return prepared(sql, params == null ? Collections.<Object[]>emptyList() : Collections.singletonList(params), ps -> {
            bind(ps, params);
            return work.run(ps);
        });
    }

    /** Prepares the (translated) statement, its parameters typed by the values of the rows, as {@link #run} does. */
    private static <T> T prepared(String sql, List<Object[]> rows, Work<PreparedStatement, T> work) {
        return run(sql, false, c -> {
            try (PreparedStatement ps = c.prepareStatement(Ksql.typeParams(Ksql.translate(sql), rows))) {
                return work.run(ps);
            }
        });
    }

    private static KDException error(String sql, Exception e) {
        return new KDException(new ErrorCode("bos.db.sql", e.getMessage() + " SQL: " + sql), null, e);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    /** DDL runs on a connection of its own (H2 would commit the caller's transaction), one at a time. */
    private static boolean ddl(String sql) {
        synchronized (DDL_LOCK) {
            return run(sql, true, c -> {
                String h2 = Ksql.resolveDdl(c, sql);
                if (h2 != null) {
                    try (Statement st = c.createStatement()) {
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
        return Ksql.isDdl(sql) ? ddl(sql) : prepared(sql, params, PreparedStatement::execute);
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, null);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return prepared(sql, params, PreparedStatement::executeUpdate);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return prepared(sql, params, ps -> {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return prepared(sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return toDataSet(algoKey, rs);
            }
        });
    }

    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            names[i] = md.getColumnLabel(i + 1);
            types[i] = dataType(md.getColumnType(i + 1));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs, i + 1, types[i]);
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows, RowMetaFactory.createRowMeta(names, types));
    }

    /** Texts (CLOBs too) read as String, dates as Timestamp, other values converted to the column's type. */
    private static Object value(ResultSet rs, int i, DataType type) throws SQLException {
        if (type == DataType.StringType) {
            return rs.getString(i);
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            return rs.getTimestamp(i);
        }
        return DataType.convertValue(type, rs.getObject(i));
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

    public static boolean exitsTable(DBRoute route, String table) {
        return run("exitsTable " + table, false, c -> Ksql.tableExists(c, table));
    }

    /**
     * Always false in this stub, whatever the table; the platform checks its sharding setup and
     * gives true for a table it shards.
     */
    public static boolean isSharded(String table) {
        return false;
    }

    public static Object __setupExtContextForUsingXdbTableManager(DBRoute route, boolean flag, Callable<String[]> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new KDException(new ErrorCode("bos.db.xdb", e.getMessage()), null, e);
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
