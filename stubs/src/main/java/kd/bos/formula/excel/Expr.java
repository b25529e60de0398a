// Stand-in for the platform: a parsed formula node (number, string, boolean, variable, unary/binary operator, function call).
package kd.bos.formula.excel;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

public class Expr implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Node kinds. */
    public enum Kind { NUMBER, STRING, BOOLEAN, VARIABLE, UNARY, BINARY, CALL }

    private final Kind kind;
    /** The literal (BigDecimal, String, Boolean), the variable or function name, or the operator. */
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
