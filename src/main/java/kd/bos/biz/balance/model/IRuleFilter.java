package kd.bos.biz.balance.model;

/**
 * 更新规则过滤
 */
public interface IRuleFilter {

    /**
     * @return true 保留该规则
     */
    boolean filter(UpdateRule rule);
}
