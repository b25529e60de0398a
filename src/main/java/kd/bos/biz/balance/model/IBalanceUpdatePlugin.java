package kd.bos.biz.balance.model;

import java.util.List;

/**
 * 余额表插件：类名配置在余额表上，通过无参构造函数创建
 * <p>同一次更新的各个环节使用同一个 BalanceUpdateArgs
 */
public interface IBalanceUpdatePlugin {

    /**
     * 正向更新前
     */
    void beforeUpdate(BalanceUpdateArgs args);

    /**
     * 逆向更新(回滚)前
     */
    void beforeRollback(BalanceUpdateArgs args);

    /**
     * 快照数据已生成，更新余额前
     */
    void beforeJoinUpdate(BalanceUpdateArgs args);

    /**
     * 更新余额后
     */
    void afterUpdate(BalanceUpdateArgs args);

    /**
     * 添加单据数据的转换
     *
     * @param collector 转换的收集器
     * @param rule 当前更新规则
     */
    void addTransform(List<IDataTransform> collector, UpdateRule rule);
}
