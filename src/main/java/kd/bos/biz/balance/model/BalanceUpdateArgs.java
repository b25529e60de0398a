/*
 * A plain mutable bean: each field has a getter and setter, and nothing is derived. Until set,
 * rule and ctx are null, updateTime is 0 and both flags are false.
 */
package kd.bos.biz.balance.model;

/**
 * 余额插件参数：同一条规则的一次更新中，beforeUpdate、beforeJoinUpdate、afterUpdate 使用同一个实例
 */
public class BalanceUpdateArgs {

    /** 更新上下文 */
    private UpdateCtx ctx;
    /** 更新规则 */
    private UpdateRule rule;
    /** 本次更新的事务id(快照的updatetime) */
    private long updateTime;
    /**
     * 由 BalEngine 按"快照数据条数 > 0"设置：true 表示本次写入了快照数据
     */
    private boolean generatedSpData;
    /** 是否产生了减少数量的快照数据 */
    private boolean generatedDecreaseQty;

    public UpdateCtx getCtx() {
        return ctx;
    }

    public void setCtx(UpdateCtx ctx) {
        this.ctx = ctx;
    }

    public UpdateRule getRule() {
        return rule;
    }

    public void setRule(UpdateRule rule) {
        this.rule = rule;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Reads false for any hook that runs before the engine records the snapshot row count.
     */
    public boolean isGeneratedSpData() {
        return generatedSpData;
    }

    public void setGeneratedSpData(boolean generatedSpData) {
        this.generatedSpData = generatedSpData;
    }

    /**
     * Like generatedSpData, false unless something calls the setter.
     */
    public boolean isGeneratedDecreaseQty() {
        return generatedDecreaseQty;
    }

    public void setGeneratedDecreaseQty(boolean generatedDecreaseQty) {
        this.generatedDecreaseQty = generatedDecreaseQty;
    }
}
