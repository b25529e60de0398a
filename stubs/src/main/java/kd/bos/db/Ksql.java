// Stand-in for the platform: translates the KSQL the module writes into SQL that H2 accepts.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Ksql {

    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern TOP = Pattern.compile("^\\s*SELECT\\s+(DISTINCT\\s+)?TOP\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s+(.*)$", F);
    private static final Pattern INSERT = Pattern.compile("^\\s*INSERT\\s+(?!INTO\\b)(.*)$", F);
    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+(KSQL_USERTABLES|KSQL_INDEXES)\\s+WHERE\\s+"
                    + "(?:KSQL_TABNAME|KSQL_INDNAME)\\s*=\\s*'([^']*)'\\s*\\)\\s*(.*)$", F);
    private static final Pattern ALTER_PK = Pattern.compile(
            "^\\s*EXEC\\s+P_ALTERPK\\s+'([^']*)'\\s*,\\s*'([^']*)'\\s*,\\s*'([^']*)'\\s*(?:,\\s*'[^']*'\\s*)?$", F);
    private static final Pattern DDL = Pattern.compile("^\\s*(CREATE|ALTER|DROP|TRUNCATE|IF|EXEC)\\b.*", F);

    /** Statements that H2 would commit implicitly; they run on a connection of their own. */
    static boolean isDdl(String sql) {
        return DDL.matcher(sql).matches();
    }

    /** Rewrites TOP and INSERT without INTO; other text is handed to H2 unchanged. */
    static String translate(String sql) {
        Matcher m = TOP.matcher(sql);
        if (m.matches()) {
            String distinct = m.group(1) == null ? "" : "DISTINCT ";
            String rest = m.group(4).trim();
            String limit = m.group(3) == null ? " FETCH FIRST " + m.group(2) + " ROWS ONLY"
                    : " OFFSET " + m.group(3) + " ROWS FETCH NEXT " + m.group(2) + " ROWS ONLY";
            return "SELECT " + distinct + rest + limit;
        }
        m = INSERT.matcher(sql);
        if (m.matches()) {
            return "INSERT INTO " + m.group(1);
        }
        return sql;
    }

    /**
     * H2 types a parameter by its context when it prepares the statement (INTEGER in {@code ? * CASE
     * ... THEN 1 ELSE 0 END}) and would round a fraction bound to it. A parameter that holds a decimal
     * or floating value in any of the rows is therefore cast to that value's own type.
     */
    static String typeParams(String sql, List<Object[]> rows) {
        StringBuilder out = new StringBuilder(sql.length());
        boolean quoted = false;
        int index = 0;
        for (char ch : sql.toCharArray()) {
            quoted ^= ch == '\'';
            String type = ch == '?' && !quoted ? sqlType(rows, index++) : null;
            out.append(type == null ? String.valueOf(ch) : "CAST(? AS " + type + ")");
        }
        return out.toString();
    }

    /**
     * The type of the index-th parameter: the floating type of a Double or Float; NUMERIC wide enough for
     * every number in that place when one of them is a BigDecimal; else null.
     */
    private static String sqlType(List<Object[]> rows, int index) {
        int intDigits = 1;
        int scale = 0;
        boolean decimal = false;
        for (Object[] row : rows) {
            Object v = index < row.length ? row[index] : null;
            if (v instanceof Double || v instanceof Float) {
                return v instanceof Double ? "DOUBLE PRECISION" : "REAL";
            }
            if (v instanceof Number) {
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                decimal |= v instanceof BigDecimal;
                intDigits = Math.max(intDigits, d.precision() - d.scale());
                scale = Math.max(scale, d.scale());
            }
        }
        return decimal ? "NUMERIC(" + (intDigits + scale) + ", " + scale + ")" : null;
    }

    /**
     * Resolves the existence guard and P_ALTERPK of a DDL statement against the catalog: returns the H2
     * statement to run, or null when there is nothing to do.
     */
    static String resolveDdl(Connection c, String sql) throws SQLException {
        Matcher m = IF_NOT_EXISTS.matcher(sql);
        if (m.matches()) {
            boolean table = "KSQL_USERTABLES".equalsIgnoreCase(m.group(1));
            if (table ? tableExists(c, m.group(2)) : indexExists(c, m.group(2))) {
                return null;
            }
            sql = m.group(3);
        }
        m = ALTER_PK.matcher(sql);
        if (!m.matches()) {
            return sql;
        }
        String tb = m.group(2).trim();
        return hasPrimaryKey(c, tb) ? null
                : "ALTER TABLE " + tb + " ADD CONSTRAINT " + m.group(1).trim() + " PRIMARY KEY (" + m.group(3) + ")";
    }

    static boolean tableExists(Connection c, String table) throws SQLException {
        return exists(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?", table);
    }

    private static boolean indexExists(Connection c, String index) throws SQLException {
        return exists(c, "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_SCHEMA = SCHEMA() AND INDEX_NAME = ?", index);
    }

    private static boolean hasPrimaryKey(Connection c, String table) throws SQLException {
        return exists(c, "SELECT 1 FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = SCHEMA() AND "
                + "TABLE_NAME = ? AND CONSTRAINT_TYPE = 'PRIMARY KEY'", table);
    }

    private static boolean exists(Connection c, String sql, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, name.trim().toUpperCase(Locale.ENGLISH));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }
}
