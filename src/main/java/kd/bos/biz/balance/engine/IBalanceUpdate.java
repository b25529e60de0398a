/*
 * Contract for one update rule: doUpdate and doReCal do the balance work, and getRule exposes the
 * rule behind it.
 */
package kd.bos.biz.balance.engine;

import kd.bos.biz.balance.model.UpdateRule;

/**
 * 按一条更新规则更新余额
 */
public interface IBalanceUpdate {

    /**
     * 按规则更新(或回滚)单据对应的余额
     */
    void doUpdate();

    /**
     * 按单据当前数据重算余额
     */
    void doReCal();

    UpdateRule getRule();
}
