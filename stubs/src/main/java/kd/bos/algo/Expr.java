// Stand-in for the platform: the small expression evaluator of addFields/select (literals, fields, minus, to_date).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.function.Function;

/**
 * An item as the module writes it: a field, {@code 'text'}, {@code null}, a number ({@code 0}, {@code 0.0},
 * {@code 0L}), {@code -x}, {@code x-y} or {@code to_date('text','pattern')}, optionally followed by an alias.
 */
final class Expr {

    private final Node root;
    private final String alias;

    private Expr(Node root, String alias) {
        this.root = root;
        this.alias = alias;
    }

    Object eval(Object[] row) {
        return root.value.apply(row);
    }

    DataType type() {
        return root.type;
    }

    /** The column name: the alias, else a bare field's name, else the text itself. */
    String name(String text) {
        if (alias != null) {
            return alias;
        }
        return root.field != null ? root.field : text.trim();
    }

    /** Parses an item; a null text is the null literal. */
    static Expr parse(String text, RowMeta meta) {
        Parser p = new Parser(text == null ? "null" : text, meta);
        Node n = p.expr();
        String alias = p.atEnd() ? null : p.name();
        if (!p.atEnd()) {
            throw p.error();
        }
        return new Expr(n, alias);
    }

    /** A parsed node: its type, its value for a row and, for a bare field, the field's name. */
    private static final class Node {
        final DataType type;
        final Function<Object[], Object> value;
        final String field;

        Node(DataType type, Function<Object[], Object> value, String field) {
            this.type = type;
            this.value = value;
            this.field = field;
        }
    }

    private static final class Parser {
        private final String s;
        private final RowMeta meta;
        private int pos;

        Parser(String s, RowMeta meta) {
            this.s = s;
            this.meta = meta;
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            skipSpace();
            return pos >= s.length();
        }

        private boolean accept(char c) {
            if (!atEnd() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Only literals, bare fields, to_date, and unary and binary minus are parsed. Any other
         * operator or function name ends in IllegalArgumentException here, whereas the platform's
         * addFields and select expressions accept a wider SQL-like set.
         */
        Node expr() {
            Node n = unary();
            while (accept('-')) {
                Node l = n;
                Node r = unary();
                DataType t = DataType.isIntegral(l.type) && DataType.isIntegral(r.type) ? DataType.LongType
                        : DataType.BigDecimalType;
                n = new Node(t, row -> {
                    BigDecimal x = DataType.toDecimal(l.value.apply(row));
                    BigDecimal y = DataType.toDecimal(r.value.apply(row));
                    return x == null || y == null ? null : DataType.convertValue(t, x.subtract(y));
                }, null);
            }
            return n;
        }

        private Node unary() {
            if (!accept('-')) {
                return primary();
            }
            Node arg = unary();
            DataType t = arg.type instanceof kd.bos.algo.datatype.NumericType ? arg.type : DataType.BigDecimalType;
            return new Node(t, row -> {
                BigDecimal d = DataType.toDecimal(arg.value.apply(row));
                return d == null ? null : DataType.convertValue(t, d.negate());
            }, null);
        }

        private Node primary() {
            if (atEnd()) {
                throw error();
            }
            char c = s.charAt(pos);
            if (c == '\'') {
                int end = s.indexOf('\'', pos + 1);
                if (end < 0) {
                    throw error();
                }
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return literal(text);
            }
            if (Character.isDigit(c) || c == '.') {
                return literal(number());
            }
            String name = name();
            if (accept('(')) {
                Node text = expr();
                if (!"to_date".equalsIgnoreCase(name) || !accept(',')) {
                    throw error();
                }
                Node pattern = expr();
                if (!accept(')')) {
                    throw error();
                }
                return new Node(DataType.TimestampType, row -> toDate(text.value.apply(row), pattern.value.apply(row)), null);
            }
            if ("null".equalsIgnoreCase(name)) {
                return literal(null);
            }
            int idx = meta.getFieldIndex(name);
            return new Node(meta.getField(idx).getDataType(), row -> idx < row.length ? row[idx] : null, name);
        }

        private static Node literal(Object v) {
            DataType t = v instanceof String ? DataType.StringType : v instanceof Integer ? DataType.IntegerType
                    : v instanceof Long ? DataType.LongType : v instanceof BigDecimal ? DataType.BigDecimalType
                    : DataType.AnyType;
            return new Node(t, row -> v, null);
        }

        /** Digits with an optional '.'; an 'L' suffix makes a Long. */
        private Object number() {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            String t = s.substring(start, pos);
            if (pos < s.length() && Character.toUpperCase(s.charAt(pos)) == 'L') {
                pos++;
                return Long.valueOf(t);
            }
            if (t.indexOf('.') >= 0) {
                return new BigDecimal(t);
            }
            BigInteger d = new BigInteger(t);
            return d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
        }

        /** A field name or alias: letters, digits, '_' and '.'. */
        String name() {
            skipSpace();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw error();
            }
            return s.substring(start, pos);
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Bad expression: " + s);
        }

        private static Object toDate(Object text, Object pattern) {
            if (text == null || pattern == null) {
                return null;
            }
            try {
                return new Timestamp(new SimpleDateFormat(pattern.toString()).parse(text.toString()).getTime());
            } catch (ParseException e) {
                throw new IllegalArgumentException("to_date cannot parse " + text + " as " + pattern, e);
            }
        }
    }
}
