// Stand-in for the platform: a formula of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

public class BalanceFormula {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
