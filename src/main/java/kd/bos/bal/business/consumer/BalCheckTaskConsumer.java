/*
 * Handles a task message by loading the bal_check_repair_task record by its id and building a key
 * from the task's type and sequence fields. Under a distributed lock on that key, it passes the
 * task to BalRepairManager.handleRepairTaskMsg. A busy lock or any thrown error sets status E with
 * a message. Afterwards the message is acked when an acker exists, and a loaded task is saved with
 * runstatus 2. run() feeds the stored message through onMessage with no acker, so it can execute
 * on a thread.
 */
package kd.bos.bal.business.consumer;

import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 余额对账任务执行队列
 */
public class BalCheckTaskConsumer implements MessageConsumer, Runnable {

	private Object taskMsg;

	private String getTaskKey(DynamicObject taskInfo) {
		String taskType = taskInfo.getString("parenttask.tasktype");
		String seqInfo = taskInfo.getString("sparseseq.id") + "_" + taskInfo.getLong("fromid");
		String billId = taskInfo.getString("bill.id");
		String ruleId = taskInfo.getString("rule.id");
		// Task types share key prefixes in pairs, so paired types contend for the same lock. For
		// example, type "G" with sparseseq 7, fromid 3 and rule 9 gives "B_7_3_9". An unknown type
		// throws, and onMessage turns that into status E.
		switch (taskType) {
		case "A":
		case "F":
			return "A_" + seqInfo;
		case "B":
		case "G":
			return "B_" + seqInfo + "_" + ruleId;
		case "D":
		case "I":
			return "D_" + seqInfo + "_" + billId;
		case "C":
		case "H":
			return "C_" + seqInfo;
		case "J":
			return "E_" + seqInfo + "_" + ruleId;
		case "E":
			return "F_" + seqInfo;
		default:
			throw new KDBizException("taskType: " + taskType + " not support");
		}
	}

	@Override
	public void onMessage(Object param, String messageId, boolean resend, MessageAcker acker) {
		DynamicObject taskInfo = null;
		try {
			if (param instanceof TaskMsg) {
				TaskMsg msg = (TaskMsg) param;
				taskInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(msg.getTaskId()), "bal_check_repair_task");
				if (taskInfo == null) {
					BalLogUtil.info("TaskMsg not exsist:" + param);
					return;
				}
				String ponitKey = getTaskKey(taskInfo);
				String lockKey = "bal_" + ponitKey;
				try (DLock lock = DLock.create(lockKey)) {
					// tryLock does not wait, so a task whose key is held elsewhere fails at once
					// instead of queuing.
					if (lock.tryLock()) {
						taskInfo.set("tasktraceid", TraceIdUtil.getCurrentTraceIdString());
						// Clearing the old error and parameter tags before the run keeps stale
						// values from surviving into the new result.
						taskInfo.set("errormsg_tag", null);
						taskInfo.set("param_tag", null);
						setPointKey(taskInfo, ponitKey);
						BalRepairManager.handleRepairTaskMsg(taskInfo, msg);
					} else {
						String errorMsg = ResManager.loadKDString(
								"DLock={0}获取失败，任务已被他人发起在执行中，请刷新结果或几分钟后重试。",
								"BalCheckTaskConsumer_1", "bos-biz-balance", lockKey);
						taskInfo.set("errormsg_tag", errorMsg);
						taskInfo.set("status", "E");
						BalLogUtil.info("BalCheckTaskConsumer getlock faild : " + lockKey);
					}
				}
			}
		} catch (Throwable e) {
			BalLogUtil.error("BalCheckTaskConsumer.onMessage error", e);
			if (taskInfo != null) {
				taskInfo.set("status", "E");// 任务状态改成 错误
				taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
			}
		} finally {
			if (acker != null) {
				acker.ack(messageId);
			}
			if (taskInfo != null) {
				// The save runs in a new transaction so that it commits on its own, separate from
				// any enclosing transaction.
				try (TXHandle tx = TX.requiresNew()) {
					taskInfo.set("runstatus", "2");
					SaveServiceHelper.save(new DynamicObject[] { taskInfo });
				}
			}
		}
	}

	/**
	 * 处理pointkey
	 */
	private void setPointKey(DynamicObject taskInfo, String key) {
		String opRange = taskInfo.getString("parenttask.oprange");
		// The pointkey is stored only when the parent task's oprange is "A".
		if ("A".equals(opRange)) {
			taskInfo.set("pointkey", key);
		}
	}

	public BalCheckTaskConsumer() {
	}

	public BalCheckTaskConsumer(Object taskMsg) {
		this.taskMsg = taskMsg;
	}

	@Override
	public void run() {
		BalLogUtil.info("BalCheckTaskConsumer.mockMsg start");
		// The message id is empty and the acker null, so the finally block skips the ack.
		this.onMessage(taskMsg, "", true, null);
	}
}
