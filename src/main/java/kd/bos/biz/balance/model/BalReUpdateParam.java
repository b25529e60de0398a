/*
 * Carries what a re-calculation or rollback needs: bill ids, an operation name, the rollback flag,
 * two switches and the rules to re-run. Rules sit in a LinkedHashSet, so adding one equal to an
 * existing rule keeps a single entry in first-added order.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 业务对账
 * <p>重算(或回滚)参数：按指定的更新规则，用单据当前的数据重新计算余额
 * 
 */
@SdkPublic
public class BalReUpdateParam implements Serializable {
    private static final long serialVersionUID = 3317806244523166021L;
    private Set<Object> billIds;            // 重算的单据id
    /**
     * 操作为空时，按 rollBack 使用 #re_rollback# 或 #re_cal#
     */
    private String op;                      // 重算的业务类型
    private boolean rollBack;               // 是否回滚
    private boolean enableUpdatedFs;        // 是否使用对账设置中的单据过滤条件
    private boolean saveLog = true;         // 是否记录更新日志
    private final Set<UpdateRule> reUpdateRules = new LinkedHashSet<>(4);   // 重算的更新规则

    /**
     * With this constructor billIds stays null until setBillIds, and rollBack stays false because
     * only the other constructor sets it.
     */
    public BalReUpdateParam() {

    }

    /**
     * Stores billIds as it is, without a copy; entryIds is not used, a re-update covers whole bills.
     */
    public BalReUpdateParam(Set<Object> billIds, Set<Object> entryIds, boolean rollBack) {
        this.billIds = billIds;
        this.rollBack = rollBack;
    }

    public void addReUpdateRules(UpdateRule rule) {
        reUpdateRules.add(rule);
    }

    /**
     * Takes every rule from the collection; rules equal to ones already held are dropped.
     */
    public void addReUpdateRules(Collection<UpdateRule> rules) {
        reUpdateRules.addAll(rules);
    }

    public Set<UpdateRule> getReUpdateRules() {
        // Returns the live set, so callers can add rules through it as well as through
        // addReUpdateRules.
        return reUpdateRules;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public boolean isRollBack() {
        return rollBack;
    }

    public boolean isEnableUpdatedFs() {
        return enableUpdatedFs;
    }

    public void setEnableUpdatedFs(boolean enableUpdatedFs) {
        this.enableUpdatedFs = enableUpdatedFs;
    }

    public boolean isSaveLog() {
        return saveLog;
    }
}
