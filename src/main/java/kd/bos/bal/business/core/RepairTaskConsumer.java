/*
 * Routes a balance check or repair task to a handler chosen by the parent task's type code, and
 * records the outcome by writing "status" on the task object passed in. Each checker gets the
 * message's mode before its check or repair call. Check handlers turn the checker's result
 * collection into a status through updateTaskInfo. Repair handlers set "F" once repair returns.
 * The one direct SQL handler deletes rows with status "B" in an id window, resuming after the last
 * successful id.
 */
package kd.bos.bal.business.core;

import java.util.Collection;

import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 校验与修复消息队列服务
 */
class RepairTaskConsumer {

	// 任务入口
	public static void handleRepairTaskMsg(DynamicObject taskInfo, TaskMsg msg) {

		String opresult = taskInfo.getString("parenttask.opresult");
		// A parent with opresult "D" stops the task here: it is marked "E" with a localized
		// message, and no checker runs.
		if ("D".equals(opresult)) {
			taskInfo.set("status", "E");
			String showMsg = ResManager.loadKDString("父任务已手工终止，不能再执行操作。",
					"BalCheckTaskConsumer_0", "bos-biz-balance", new Object[0]);
			taskInfo.set("errormsg_tag", showMsg);
			return;
		}
		// 业务参数
		String taskType = taskInfo.getString("parenttask.tasktype");
		// Unknown codes fall through to default and leave status untouched; a null type makes this
		// String switch throw NullPointerException.
		switch (taskType) {
		case "A":
			checkBalKeyCol(taskInfo, msg);
			break;
		case "B":
			checkBillSpData(taskInfo, msg);
			break;
		case "D":
			checkBillIsDel(taskInfo, msg);
			break;
		case "J":
			checkRuleDisable(taskInfo, msg);
			break;
		case "C":
			checkSpDataSumBal(taskInfo, msg);
			break;
		case "E":
			clearSpData(taskInfo);
			break;
		case "F":
			repairBalKeyCol(taskInfo, msg);
			break;
		case "G":
			repairBillSpData(taskInfo, msg);
			break;
		case "I":
			repairBillIsDel(taskInfo, msg);
			break;
		case "H":
			repairSpDataSumBal(taskInfo, msg);
			break;
		default:
			break;
		}
	}

	/**
	 * 校验：规则是否有效
	 */
	private static void checkRuleDisable(DynamicObject taskInfo, TaskMsg msg) {
		RepairRuleDisable checker = new RepairRuleDisable(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * 修复：脏余额修复
	 */
	private static void repairSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
		RepairSpdataSumBal checker = new RepairSpdataSumBal(taskInfo);
		checker.setTaskMode(msg.getMode());
		// If repair throws, the next line is skipped and status keeps its earlier value.
		checker.repair();
		taskInfo.set("status", "F");
	}

	/**
	 * 修复：单据ISDEL修复
	 */
	private static void repairBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillIsDel checker = new RepairBillIsDel(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

	/**
	 * 修复：单据台账不一致
	 */
	private static void repairBillSpData(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillSpData checker = new RepairBillSpData(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

	/**
	 * 修复：脏账修复
	 */
	private static void repairBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
		RepairKeyCol checker = new RepairKeyCol(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.repair();
		taskInfo.set("status", "F");
	}

	/**
	 * 修复：脏数据清理
	 */
	private static void clearSpData(DynamicObject taskInfo) {
		long fromId = taskInfo.getLong("fromid");
		long toId = taskInfo.getLong("toid");
		long lastSuccessId = taskInfo.getLong("lastsuccessid");
		// The start moves up to the last successful id, e.g. fromid 100, lastsuccessid 250, toid
		// 400 gives the window 250 to 399.
		fromId = fromId > lastSuccessId ? fromId : lastSuccessId;
		String paramStr = String.format("fromId=%s,toId=%s", fromId, toId);
		taskInfo.set("param_tag", paramStr);
		// Once lastsuccessid has reached toid, nothing is deleted, but the task is still marked
		// "F" below.
		if (toId > fromId) {
			DBRoute db = DBRoute.of(taskInfo.getString("sparseseq.dbkey"));
			String entitytb = taskInfo.getString("sparseseq.actualtb");
			SqlBuilder sql = new SqlBuilder();
			sql.append("DELETE FROM").append(entitytb).append("WHERE");
			sql.append("fid>=?", fromId);
			sql.append("AND").append("fid<?", toId);
			sql.append("AND").append("fstatus=?", "B");
			// The delete runs in a new transaction of its own, and try-with-resources closes the
			// handle even when execute throws.
			try (TXHandle tx = TX.requiresNew("clearSpData")) {
				DB.execute(db, sql);
			}
			// Only reached after execute returns, so a rerun after a failure repeats the same
			// window instead of skipping it.
			taskInfo.set("lastsuccessid", toId);
		}
		taskInfo.set("status", "F");
	}

	/**
	 * 校验：脏余额
	 */
	private static void checkSpDataSumBal(DynamicObject taskInfo, TaskMsg msg) {
		RepairSpdataSumBal checker = new RepairSpdataSumBal(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * 校验：ISDEL
	 */
	private static void checkBillIsDel(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillIsDel checker = new RepairBillIsDel(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * 校验：单据与台账数据
	 */
	private static void checkBillSpData(DynamicObject taskInfo, TaskMsg msg) {
		RepairBillSpData checker = new RepairBillSpData(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * 校验：脏账
	 */
	private static void checkBalKeyCol(DynamicObject taskInfo, TaskMsg msg) {
		RepairKeyCol checker = new RepairKeyCol(taskInfo);
		checker.setTaskMode(msg.getMode());
		checker.check();
		updateTaskInfo(msg, taskInfo, checker.getResult());
	}

	/**
	 * A non-empty result gives "C" and an empty one gives "D", unless isRepairError keeps the
	 * current status, e.g. mode "C" with status "E" stays "E" whatever the result.
	 */
	private static void updateTaskInfo(TaskMsg msg, DynamicObject taskInfo, Collection<Object> result) {
		String status = taskInfo.getString("status");
		if (!result.isEmpty()) {
			status = isRepairError(msg, status) ? status : "C";
		} else {
			status = isRepairError(msg, status) ? status : "D";
		}
		taskInfo.set("status", status);
	}

	/**
	 * True only for mode "C" with a current status of "E", so an error already recorded survives
	 * the check outcome.
	 */
	private static boolean isRepairError(TaskMsg msg, String status) {
		return "C".equals(msg.getMode())
				&& "E".equals(status);
	}

}
