// Stand-in for the platform: one field mapping of an update rule (fastjson bean; valType 0 field, 4 default value, 6 expression).
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {

    private String targetField;
    private String sourceField;
    private String valType;
    private BalanceFormula expr;
    private BalanceFormula occAvbQtyFormula;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public BalanceFormula getExpr() {
        return expr;
    }

    public void setExpr(BalanceFormula expr) {
        this.expr = expr;
    }

    public BalanceFormula getOccAvbQtyFormula() {
        return occAvbQtyFormula;
    }

    public void setOccAvbQtyFormula(BalanceFormula occAvbQtyFormula) {
        this.occAvbQtyFormula = occAvbQtyFormula;
    }
}
