/*
 * Small helpers for building SQL select items and matching strings, plus handleCompatible, which
 * fills in or corrects the value type of a rule's field-map items in place according to their
 * source field, expression and target column.
 */
package kd.bos.bal.common;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.policy.BalanceFieldMapItem;
import kd.bos.metadata.balance.policy.BalanceFormula;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额通用工具
 */
public class BalUtil {

    /**
     * Field mapping, see UpdateRule.parseTargetSrcColMap.
     */
    private static final String VAL_TYPE_FIELD = "0";
    /**
     * Default value.
     */
    private static final String VAL_TYPE_DEF = "4";
    /**
     * Expression.
     */
    private static final String VAL_TYPE_EXPR = "6";

    private BalUtil() {
    }

    /**
     * Select-list item: the expression followed by its alias, e.g. "0-fqty_sp old_qty".
     */
    public static String buildColExpr(String expr, String alias) {
        return expr + " " + alias;
    }

    /**
     * True when s equals one of the items.
     */
    public static boolean isMatch(String s, String... items) {
        // Uses equals through List.contains, so a null s matches only a null item.
        return Arrays.asList(items).contains(s);
    }

    /**
     * 兼容处理：旧版规则的字段映射没有取值类型。有来源字段、目标为维度或发生/覆盖字段的映射按字段映射处理，
     * 只有表达式的按表达式处理；维度字段配成字段映射却没有来源字段的，按默认值处理。
     */
    public static void handleCompatible(BalanceUpdateRuleElement rule, List<String> keyCols,
            Set<String> occAndCoverCols) {
        // Changes the rule's items in place; an item whose target field is blank is left alone.
        for (BalanceFieldMapItem item : rule.getFieldMapPolicy().getBalanceFieldMapItems()) {
            String target = item.getTargetField();
            if (StringUtils.isBlank(target)) {
                continue;
            }
            boolean isKeyCol = keyCols.contains(target);
            boolean isOccOrCover = occAndCoverCols.contains(target);
            String valType = item.getValType();
            if (StringUtils.isBlank(valType)) {
                // For example, an item with a source field mapped to a key column gets "0"; one
                // without a source field but with an expression gets "6"; one with neither keeps
                // its blank type.
                if (StringUtils.isNotBlank(item.getSourceField()) && (isKeyCol || isOccOrCover)) {
                    item.setValType(VAL_TYPE_FIELD);
                } else if (hasExpr(item)) {
                    item.setValType(VAL_TYPE_EXPR);
                }
            } else if (VAL_TYPE_FIELD.equals(valType) && isKeyCol && StringUtils.isBlank(item.getSourceField())) {
                item.setValType(VAL_TYPE_DEF);
            }
        }
    }

    private static boolean hasExpr(BalanceFieldMapItem item) {
        BalanceFormula expr = item.getExpr();
        // A formula whose expression text is blank counts as no expression.
        return expr != null && StringUtils.isNotBlank(expr.getExpression());
    }
}
