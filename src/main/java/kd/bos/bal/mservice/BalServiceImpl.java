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

    private static final String SUCCESS = "1";

    private static final String FAIL = "0";

    /**
     * Same as queue bal.tx_notify.
     */
    public String mockNotifyMsg(String notifyMsg) {
        try {
            new BalTxNotifyConsumer().onMessage(notifyMsg, "", false, null);
            return SUCCESS;
        } catch (Throwable e) {
            BalLogUtil.saveError("BalServiceImpl", notifyMsg, "mockNotifyMsg", e);
            return FAIL;
        }
    }

    /**
     * Same as queue bal.tx_update.
     */
    public String mockTxMsg(String balName, String txMsg) {
        try {
            new BalTxUpdateConsumer().onMessage(txMsg, "", false, null);
            return SUCCESS;
        } catch (Throwable e) {
            BalLogUtil.saveError("BalServiceImpl", "bal=" + balName + ", msg=" + txMsg, "mockTxMsg", e);
            return FAIL;
        }
    }

    /**
     * Same as queue bal.recal.
     */
    public String mockReUpdateMsg(String balName, String reUpdateMsg) {
        try {
            new BalReCalConsumer().onMessage(reUpdateMsg, "", false, null);
            return SUCCESS;
        } catch (Throwable e) {
            BalLogUtil.saveError("BalServiceImpl", "bal=" + balName + ", msg=" + reUpdateMsg, "mockReUpdateMsg", e);
            return FAIL;
        }
    }

    /**
     * Same as queue bal.check; the consumer keeps the task's result and errors on the task.
     */
    public String mockCheckTaskMsg(TaskMsg msg) {
        try {
            new BalCheckTaskConsumer(msg).run();
            return SUCCESS;
        } catch (Throwable e) {
            BalLogUtil.saveError("BalServiceImpl", String.valueOf(msg), "mockCheckTaskMsg", e);
            return FAIL;
        }
    }

    /**
     * Reachability test: the reply names the app and the answering node.
     */
    public String mockTest(String appId) {
        return ResManager.loadKDString("余额服务调用成功，应用：{0}，节点：{1}。", "BalServiceImpl_0", "bos-biz-balance",
                appId, Instance.getInstanceId());
    }
}
