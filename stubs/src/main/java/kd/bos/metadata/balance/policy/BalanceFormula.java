// Stand-in for the platform: a formula of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

import java.io.Serializable;

public class BalanceFormula implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
