package kd.bos.bal.mservice;

import kd.bos.bal.business.consumer.BalCheckTaskConsumer;
import kd.bos.bal.business.consumer.BalReCalConsumer;
import kd.bos.bal.business.consumer.BalTxNotifyConsumer;
import kd.bos.bal.business.consumer.BalTxUpdateConsumer;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

/**
 * 应用的余额服务（bal.service.type 不是 mq 时由 BalServiceHelper 调用）：与各队列的消费者做相同的处理，
 * 成功返回 "1"，失败记录日志并返回 "0"。
 */
public class BalServiceImpl {

    /**
     * Same as queue bal.tx_notify.
     */
    public String mockNotifyMsg(String notifyMsg) {
        return call("mockNotifyMsg", notifyMsg, () -> new BalTxNotifyConsumer().onMessage(notifyMsg, "", false, null));
    }

    /**
     * Same as queue bal.tx_update.
     */
    public String mockTxMsg(String balName, String txMsg) {
        return call("mockTxMsg", "bal=" + balName + ", msg=" + txMsg,
                () -> new BalTxUpdateConsumer().onMessage(txMsg, "", false, null));
    }

    /**
     * Same as queue bal.recal.
     */
    public String mockReUpdateMsg(String balName, String reUpdateMsg) {
        return call("mockReUpdateMsg", "bal=" + balName + ", msg=" + reUpdateMsg,
                () -> new BalReCalConsumer().onMessage(reUpdateMsg, "", false, null));
    }

    /**
     * Same as queue bal.check; the consumer keeps the task's result and errors on the task.
     */
    public String mockCheckTaskMsg(TaskMsg msg) {
        return call("mockCheckTaskMsg", String.valueOf(msg), new BalCheckTaskConsumer(msg));
    }

    /**
     * Reachability test: the reply names the app and the answering node.
     */
    public String mockTest(String appId) {
        return ResManager.loadKDString("余额服务调用成功，应用：{0}，节点：{1}。", "BalServiceImpl_0", "bos-biz-balance",
                appId, Instance.getInstanceId());
    }

    private String call(String method, String param, Runnable consumer) {
        try {
            consumer.run();
            return "1";
        } catch (Throwable e) {
            BalLogUtil.saveError("BalServiceImpl", param, method, e);
            return "0";
        }
    }
}
