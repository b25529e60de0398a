// Stand-in for the platform: parses and evaluates Excel-style formulas (numbers, "texts", variables, + - * /, parentheses).
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.Expr.Kind;

public class FormulaEngine {

    /** Parses a formula; a leading '=' is allowed. Throws KDBizException on a syntax error. */
    public static Expr parseFormula(String formula) {
        Parser p = new Parser(formula.trim());
        Expr e = p.sum();
        if (p.more()) {
            throw p.error();
        }
        return e;
    }

    /** The variable names the formula uses, each once, in order of appearance. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        parseFormula(formula).collectVariables(names);
        return names.toArray(new String[0]);
    }

    /** Evaluates a formula without variable values: a number comes back as Long when whole, else as BigDecimal. */
    public static Object execExcelFormula(Expr expr) {
        Object value = eval(expr);
        if (value instanceof BigDecimal) {
            BigDecimal num = ((BigDecimal) value).stripTrailingZeros();
            return num.scale() <= 0 && num.precision() - num.scale() <= 18 ? (Object) num.longValueExact() : num;
        }
        return value;
    }

    private static Object eval(Expr expr) {
        switch (expr.getKind()) {
            case VALUE:
                return expr.getValue();
            case NEGATE:
                return toNumber(eval(expr.getArgs().get(0))).negate();
            case BINARY:
                BigDecimal a = toNumber(eval(expr.getArgs().get(0)));
                BigDecimal b = toNumber(eval(expr.getArgs().get(1)));
                switch ((String) expr.getValue()) {
                    case "+":
                        return a.add(b);
                    case "-":
                        return a.subtract(b);
                    case "*":
                        return a.multiply(b);
                    default:
                        if (b.signum() == 0) {
                            throw new KDBizException("#DIV/0!");
                        }
                        return a.divide(b, 10, RoundingMode.HALF_UP);
                }
            default:
                throw new KDBizException("Variable " + expr.getValue() + " has no value");
        }
    }

    private static BigDecimal toNumber(Object v) {
        try {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("#VALUE! not a number: " + v);
        }
    }

    /**
     * Recursive descent: sum := term (('+'|'-') term)*; term := unary (('*'|'/') unary)*;
     * unary := '-' unary | primary; primary := number | "text" | name | '(' sum ')'.
     */
    private static final class Parser {
        private final String src;
        private int pos;

        Parser(String src) {
            this.src = src;
            pos = src.startsWith("=") ? 1 : 0;
        }

        Expr sum() {
            Expr left = term();
            while (more() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) {
                String op = String.valueOf(src.charAt(pos++));
                left = new Expr(Kind.BINARY, op, Arrays.asList(left, term()));
            }
            return left;
        }

        private Expr term() {
            Expr left = unary();
            while (more() && (src.charAt(pos) == '*' || src.charAt(pos) == '/')) {
                String op = String.valueOf(src.charAt(pos++));
                left = new Expr(Kind.BINARY, op, Arrays.asList(left, unary()));
            }
            return left;
        }

        private Expr unary() {
            if (accept('-')) {
                return new Expr(Kind.NEGATE, "-", Collections.singletonList(unary()));
            }
            if (!more()) {
                throw error();
            }
            char c = src.charAt(pos);
            if (accept('(')) {
                Expr e = sum();
                if (!accept(')')) {
                    throw error();
                }
                return e;
            }
            if (c == '"') {
                int end = src.indexOf('"', pos + 1);
                if (end < 0) {
                    throw error();
                }
                String text = src.substring(pos + 1, end);
                pos = end + 1;
                return new Expr(Kind.VALUE, text, null);
            }
            int start = pos;
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'
                    || src.charAt(pos) == '.')) {
                pos++;
            }
            String token = src.substring(start, pos);
            if (token.isEmpty()) {
                throw error();
            }
            if (!Character.isDigit(c) && c != '.') {
                return new Expr(Kind.VARIABLE, token, null);
            }
            try {
                return new Expr(Kind.VALUE, new BigDecimal(token), null);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        /** Skips blanks; true when text is left. */
        boolean more() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
                pos++;
            }
            return pos < src.length();
        }

        private boolean accept(char c) {
            if (more() && src.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        KDBizException error() {
            return new KDBizException("Formula syntax error at " + pos + " in \"" + src + "\"");
        }
    }
}
