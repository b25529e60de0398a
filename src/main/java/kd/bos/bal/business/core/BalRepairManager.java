/*
 * Static entry points for balance check-and-repair work, each forwarding its arguments unchanged.
 * Building and publishing task messages go to RepairTaskBuilder, recomputing sums for given keys
 * goes to RepairTaskHandle, and consuming a task message goes to RepairTaskConsumer.
 */
package kd.bos.bal.business.core;

import java.util.List;

import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;

public class BalRepairManager {

    /**
     * 构造核对&修复消息
     *
     * @param checkRepair 核对任务关联核对单
     */
    public static void buildCheckRepairTask(DynamicObject checkRepair) {
        RepairTaskBuilder.buildTask(checkRepair);
    }

    /**
     * 发送核对&修复消息
     *
     * @param msgs 消息集合
     */
    public static void publishTasks(List<TaskMsg> msgs) {
        RepairTaskBuilder.publishTasks(msgs);
    }

    /**
     * 根据明细查询条件 重新计算
     */
    public static void repairSpDataSumBalByKey(BalanceTB bal, List<String> keycols) {
        RepairTaskHandle.repairSpDataSumBalByKey(bal, keycols);
    }

    /**
     * 核对&修复的消息消费者
     *
     * @param taskInfo 核对任务信息
     * @param msg      消息对象
     */
    public static void handleRepairTaskMsg(final DynamicObject taskInfo, TaskMsg msg) {
        RepairTaskConsumer.handleRepairTaskMsg(taskInfo, msg);
    }
}
