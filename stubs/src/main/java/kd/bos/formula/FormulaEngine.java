// Stand-in for the platform: parses and evaluates Excel-style formulas (numbers, strings, TRUE/FALSE, variables, + - * / &, parentheses, NOW(), TODAY()).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.Expr.Kind;

public class FormulaEngine {

    private FormulaEngine() {
    }

    /** Parses a formula; a leading '=' is allowed. Throws KDBizException on a syntax error. */
    public static Expr parseFormula(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new KDBizException("Empty formula");
        }
        return new Parser(formula).parseAll();
    }

    /** The variable names the formula uses, each once, in order of appearance. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).collectVariables(names);
        return names.toArray(new String[0]);
    }

    /** Evaluates a formula that uses no variables. */
    public static Object execExcelFormula(Expr expr) {
        return execExcelFormula(expr, Collections.emptyMap());
    }

    /**
     * Evaluates a formula with the given variable values. Numbers come back as Long when whole, else BigDecimal;
     * strings as String, TRUE/FALSE as Boolean, NOW()/TODAY() as Date.
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        Object value = eval(expr, variables);
        if (value instanceof BigDecimal) {
            BigDecimal num = ((BigDecimal) value).stripTrailingZeros();
            if (num.scale() <= 0 && num.precision() - num.scale() <= 18) {
                return num.longValueExact();
            }
            return num;
        }
        return value;
    }

    private static Object eval(Expr expr, Map<String, Object> vars) {
        switch (expr.getKind()) {
            case NUMBER:
            case STRING:
            case BOOLEAN:
                return expr.getValue();
            case VARIABLE:
                if (!vars.containsKey(expr.getValue())) {
                    throw new KDBizException("Variable " + expr.getValue() + " has no value");
                }
                return vars.get(expr.getValue());
            case UNARY:
                return toNumber(eval(expr.getArgs().get(0), vars)).negate();
            case BINARY:
                return binary((String) expr.getValue(), eval(expr.getArgs().get(0), vars), eval(expr.getArgs().get(1), vars));
            case CALL:
                return call((String) expr.getValue(), expr.getArgs());
            default:
                throw new KDBizException("Unknown formula node " + expr.getKind());
        }
    }

    private static Object binary(String op, Object left, Object right) {
        if ("&".equals(op)) {
            return text(left) + text(right);
        }
        BigDecimal a = toNumber(left);
        BigDecimal b = toNumber(right);
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            case "/":
                if (b.signum() == 0) {
                    throw new KDBizException("#DIV/0!");
                }
                return a.divide(b, 10, RoundingMode.HALF_UP);
            default:
                throw new KDBizException("Unknown operator " + op);
        }
    }

    private static Object call(String name, List<Expr> args) {
        String fn = name.toUpperCase();
        if (!args.isEmpty()) {
            throw new KDBizException("Function " + name + " takes no arguments");
        }
        if ("NOW".equals(fn)) {
            return new Date();
        }
        if ("TODAY".equals(fn)) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }
        throw new KDBizException("Unknown function " + name);
    }

    /** Blank counts as 0, as in a spreadsheet; a non-numeric text is an error. */
    private static BigDecimal toNumber(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new KDBizException("#VALUE! not a number: " + s);
        }
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "TRUE" : "FALSE";
        }
        return v.toString();
    }

    /**
     * Recursive descent: concat := sum ('&' sum)*; sum := term (('+'|'-') term)*; term := unary (('*'|'/') unary)*;
     * unary := ('-'|'+') unary | primary; primary := number | string | name | name '(' args ')' | '(' concat ')'.
     */
    private static final class Parser {
        private final String src;
        private int pos;

        Parser(String src) {
            this.src = src.trim();
            if (this.src.startsWith("=")) {
                pos = 1;
            }
        }

        Expr parseAll() {
            Expr e = concat();
            skipSpace();
            if (pos < src.length()) {
                throw error("unexpected '" + src.charAt(pos) + "'");
            }
            return e;
        }

        private Expr concat() {
            Expr left = sum();
            while (accept('&')) {
                left = bin("&", left, sum());
            }
            return left;
        }

        private Expr sum() {
            Expr left = term();
            while (true) {
                if (accept('+')) {
                    left = bin("+", left, term());
                } else if (accept('-')) {
                    left = bin("-", left, term());
                } else {
                    return left;
                }
            }
        }

        private Expr term() {
            Expr left = unary();
            while (true) {
                if (accept('*')) {
                    left = bin("*", left, unary());
                } else if (accept('/')) {
                    left = bin("/", left, unary());
                } else {
                    return left;
                }
            }
        }

        private Expr unary() {
            if (accept('-')) {
                return new Expr(Kind.UNARY, "-", Collections.singletonList(unary()));
            }
            if (accept('+')) {
                return unary();
            }
            return primary();
        }

        private Expr primary() {
            skipSpace();
            if (pos >= src.length()) {
                throw error("unexpected end");
            }
            char c = src.charAt(pos);
            if (accept('(')) {
                Expr e = concat();
                expect(')');
                return e;
            }
            if (c == '"' || c == '\'') {
                return new Expr(Kind.STRING, string(c), null);
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) {
                    pos++;
                }
                try {
                    return new Expr(Kind.NUMBER, new BigDecimal(src.substring(start, pos)), null);
                } catch (NumberFormatException e) {
                    throw error("bad number " + src.substring(start, pos));
                }
            }
            if (Character.isLetter(c) || c == '_') {
                int start = pos;
                while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'
                        || src.charAt(pos) == '.')) {
                    pos++;
                }
                String name = src.substring(start, pos);
                if (accept('(')) {
                    List<Expr> args = new ArrayList<>();
                    if (!accept(')')) {
                        do {
                            args.add(concat());
                        } while (accept(','));
                        expect(')');
                    }
                    return new Expr(Kind.CALL, name, args);
                }
                if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
                    return new Expr(Kind.BOOLEAN, Boolean.valueOf(name.toLowerCase()), null);
                }
                return new Expr(Kind.VARIABLE, name, null);
            }
            throw error("unexpected '" + c + "'");
        }

        /** A quoted string; the quote doubled inside stands for itself. */
        private String string(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < src.length()) {
                char c = src.charAt(pos++);
                if (c == quote) {
                    if (pos < src.length() && src.charAt(pos) == quote) {
                        sb.append(quote);
                        pos++;
                    } else {
                        return sb.toString();
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error("unterminated string");
        }

        private Expr bin(String op, Expr left, Expr right) {
            List<Expr> args = new ArrayList<>(2);
            args.add(left);
            args.add(right);
            return new Expr(Kind.BINARY, op, args);
        }

        private boolean accept(char c) {
            skipSpace();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private void skipSpace() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
        }

        private KDBizException error(String what) {
            return new KDBizException("Formula syntax error at " + pos + " in \"" + src + "\": " + what);
        }
    }
}
