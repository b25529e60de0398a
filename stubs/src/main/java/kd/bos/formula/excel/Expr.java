// Stand-in for the platform: a parsed formula node (number or text literal, variable, negation, + - * /).
package kd.bos.formula.excel;

import java.util.List;
import java.util.Set;

public class Expr {

    /** Node kinds. */
    public enum Kind { VALUE, VARIABLE, NEGATE, BINARY }

    private final Kind kind;
    /** The literal (BigDecimal or String), the variable name, or the operator. */
    private final Object value;
    private final List<Expr> args;

    public Expr(Kind kind, Object value, List<Expr> args) {
        this.kind = kind;
        this.value = value;
        this.args = args;
    }

    public Kind getKind() {
        return kind;
    }

    public Object getValue() {
        return value;
    }

    public List<Expr> getArgs() {
        return args;
    }

    /** Adds the names of the variables this node uses, in order of appearance. */
    public void collectVariables(Set<String> names) {
        if (kind == Kind.VARIABLE) {
            names.add((String) value);
        }
        if (args != null) {
            for (Expr arg : args) {
                arg.collectVariables(names);
            }
        }
    }
}
