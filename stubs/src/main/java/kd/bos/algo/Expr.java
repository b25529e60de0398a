// Stand-in for the platform: the small expression evaluator of addFields/select (literals, fields, + - * /, to_date).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Expr {

    private final Node root;
    private final String alias;

    private Expr(Node root, String alias) {
        this.root = root;
        this.alias = alias;
    }

    Object eval(Object[] row) {
        return root.eval(row);
    }

    DataType type() {
        return root.type;
    }

    /** The column name: the alias, else a bare field's name, else the text itself. */
    String name(String text) {
        if (alias != null) {
            return alias;
        }
        return root instanceof FieldNode ? ((FieldNode) root).name : text.trim();
    }

    /** Parses an addFields expression (no alias); a null text is the null literal. */
    static Expr parse(String text, RowMeta meta) {
        Expr e = parseItem(text == null ? "null" : text, meta);
        if (e.alias != null) {
            throw new IllegalArgumentException("Unexpected alias in expression: " + text);
        }
        return e;
    }

    /** Parses a select item: {@code <expr>}, {@code <expr> <alias>} or {@code <expr> AS <alias>}. */
    static Expr parseItem(String text, RowMeta meta) {
        Parser p = new Parser(tokenize(text), meta, text);
        Node n = p.expr();
        String alias = null;
        if (p.pos < p.toks.size()) {
            Tok t = p.toks.get(p.pos++);
            if (t.kind == 'i' && "as".equalsIgnoreCase(t.text) && p.pos < p.toks.size()) {
                t = p.toks.get(p.pos++);
            }
            if (t.kind != 'i') {
                throw new IllegalArgumentException("Bad expression: " + text);
            }
            alias = t.text;
        }
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("Bad expression: " + text);
        }
        return new Expr(n, alias);
    }

    // ---- tokens ----

    private static final class Tok {
        final char kind; // 'n' number, 's' string, 'i' identifier, else the operator char
        final String text;

        Tok(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        throw new IllegalArgumentException("Unclosed string in: " + s);
                    }
                    char d = s.charAt(i++);
                    if (d == '\'') {
                        if (i < n && s.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                out.add(new Tok('s', b.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int st = i;
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                if (i + 1 < n && (s.charAt(i) == 'E' || s.charAt(i) == 'e')) {
                    int j = i + 1;
                    if (s.charAt(j) == '+' || s.charAt(j) == '-') {
                        j++;
                    }
                    if (j < n && Character.isDigit(s.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(s.charAt(i))) {
                            i++;
                        }
                    }
                }
                if (i < n && (s.charAt(i) == 'L' || s.charAt(i) == 'l')) {
                    i++;
                }
                out.add(new Tok('n', s.substring(st, i)));
            } else if (Character.isLetter(c) || c == '_') {
                int st = i;
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                out.add(new Tok('i', s.substring(st, i)));
            } else if ("+-*/(),".indexOf(c) >= 0) {
                out.add(new Tok(c, String.valueOf(c)));
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' in: " + s);
            }
        }
        return out;
    }

    // ---- parser ----

    private static final class Parser {
        final List<Tok> toks;
        final RowMeta meta;
        final String text;
        int pos;

        Parser(List<Tok> toks, RowMeta meta, String text) {
            this.toks = toks;
            this.meta = meta;
            this.text = text;
        }

        boolean at(char kind) {
            return pos < toks.size() && toks.get(pos).kind == kind;
        }

        Tok take(char kind) {
            if (!at(kind)) {
                throw new IllegalArgumentException("Bad expression: " + text);
            }
            return toks.get(pos++);
        }

        Node expr() {
            Node n = term();
            while (at('+') || at('-')) {
                char op = toks.get(pos++).kind;
                n = new BinNode(op, n, term());
            }
            return n;
        }

        Node term() {
            Node n = unary();
            while (at('*') || at('/')) {
                char op = toks.get(pos++).kind;
                n = new BinNode(op, n, unary());
            }
            return n;
        }

        Node unary() {
            if (at('-')) {
                pos++;
                return new NegNode(unary());
            }
            if (at('+')) {
                pos++;
                return unary();
            }
            return primary();
        }

        Node primary() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("Bad expression: " + text);
            }
            Tok t = toks.get(pos++);
            switch (t.kind) {
                case 'n':
                    return new LitNode(number(t.text));
                case 's':
                    return new LitNode(t.text);
                case '(': {
                    Node n = expr();
                    take(')');
                    return n;
                }
                case 'i':
                    if (at('(')) {
                        pos++;
                        List<Node> args = new ArrayList<>();
                        if (!at(')')) {
                            args.add(expr());
                            while (at(',')) {
                                pos++;
                                args.add(expr());
                            }
                        }
                        take(')');
                        if (!"to_date".equalsIgnoreCase(t.text) || args.size() != 2) {
                            throw new IllegalArgumentException("Unsupported function " + t.text + " in: " + text);
                        }
                        return new ToDateNode(args.get(0), args.get(1));
                    }
                    String low = t.text.toLowerCase(Locale.ROOT);
                    if ("null".equals(low)) {
                        return new LitNode(null);
                    } else if ("true".equals(low) || "false".equals(low)) {
                        return new LitNode(Boolean.valueOf(low));
                    }
                    return new FieldNode(t.text, meta.getFieldIndex(t.text), meta);
                default:
                    throw new IllegalArgumentException("Bad expression: " + text);
            }
        }

        private Object number(String s) {
            if (s.endsWith("L") || s.endsWith("l")) {
                return Long.valueOf(s.substring(0, s.length() - 1));
            }
            if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                return new BigDecimal(s);
            }
            java.math.BigInteger d = new java.math.BigInteger(s);
            if (d.bitLength() < 32) {
                return d.intValue();
            }
            return d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
        }
    }

    // ---- nodes ----

    private abstract static class Node {
        DataType type = DataType.AnyType;

        abstract Object eval(Object[] row);
    }

    private static final class LitNode extends Node {
        final Object value;

        LitNode(Object value) {
            this.value = value;
            this.type = DataType.typeOf(value);
        }

        @Override
        Object eval(Object[] row) {
            return value;
        }
    }

    private static final class FieldNode extends Node {
        final String name;
        final int idx;

        FieldNode(String name, int idx, RowMeta meta) {
            this.name = name;
            this.idx = idx;
            this.type = meta.getField(idx).getDataType();
        }

        @Override
        Object eval(Object[] row) {
            return idx < row.length ? row[idx] : null;
        }
    }

    private static final class NegNode extends Node {
        final Node arg;

        NegNode(Node arg) {
            this.arg = arg;
            this.type = arg.type instanceof kd.bos.algo.datatype.NumericType ? arg.type : DataType.BigDecimalType;
        }

        @Override
        Object eval(Object[] row) {
            BigDecimal d = DataType.toDecimal(arg.eval(row));
            return d == null ? null : DataType.convertValue(type, d.negate());
        }
    }

    private static final class BinNode extends Node {
        final char op;
        final Node l;
        final Node r;

        BinNode(char op, Node l, Node r) {
            this.op = op;
            this.l = l;
            this.r = r;
            if (op == '+' && (l.type == DataType.StringType || r.type == DataType.StringType)) {
                this.type = DataType.StringType;
            } else if (op != '/' && DataType.isIntegral(l.type) && DataType.isIntegral(r.type)) {
                this.type = DataType.LongType;
            } else {
                this.type = DataType.BigDecimalType;
            }
        }

        @Override
        Object eval(Object[] row) {
            Object a = l.eval(row);
            Object b = r.eval(row);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (type == DataType.StringType || a instanceof String || b instanceof String)) {
                return DataType.convertValue(DataType.StringType, a) + (String) DataType.convertValue(DataType.StringType, b);
            }
            BigDecimal x = DataType.toDecimal(a);
            BigDecimal y = DataType.toDecimal(b);
            BigDecimal v;
            switch (op) {
                case '+':
                    v = x.add(y);
                    break;
                case '-':
                    v = x.subtract(y);
                    break;
                case '*':
                    v = x.multiply(y);
                    break;
                default:
                    v = x.divide(y, MathContext.DECIMAL128);
            }
            return DataType.convertValue(type, v);
        }
    }

    private static final class ToDateNode extends Node {
        final Node text;
        final Node pattern;

        ToDateNode(Node text, Node pattern) {
            this.text = text;
            this.pattern = pattern;
            this.type = DataType.TimestampType;
        }

        @Override
        Object eval(Object[] row) {
            Object t = text.eval(row);
            Object p = pattern.eval(row);
            if (t == null || p == null) {
                return null;
            }
            try {
                return new Timestamp(new SimpleDateFormat(p.toString()).parse(t.toString()).getTime());
            } catch (ParseException e) {
                throw new IllegalArgumentException("to_date cannot parse " + t + " as " + p, e);
            }
        }
    }
}
