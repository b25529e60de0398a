/*
 * Builds and dispatches the child repair tasks of one parent check/repair record. buildTask
 * chooses from tasktype which table to split: the balance entity, a bill entity per rule, or the
 * balance snapshot table. Sharded tables are expanded into physical shards, and one RepairTask per
 * table runs on a pool while the caller waits for all of them. Any failure deletes every child and
 * marks the parent "C". On success the children are read back and published through MQ or a
 * service call, moved from "A" to "B", and those whose publish failed get runstatus "3".
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.XDBConfig;

import org.apache.commons.lang3.StringUtils;

class RepairTaskBuilder {

	/**
	 * Both transports record per-message success through setPubSuccess, which markTaskBusy reads
	 * afterwards.
	 */
	public static void publishTasks(List<TaskMsg> msgs) {
		if (msgs == null || msgs.isEmpty()) {
			return;
		}
		boolean useMQ = BalConfig.isServiceByMQ();
		if (useMQ) {
			publishTaskByMQ(msgs);
		} else {
			publishTaskByService(msgs);
		}
	}

	/**
	 * Messages are partitioned by app id. If publish throws partway, earlier messages stay marked
	 * successful, later ones are not marked, and the exception propagates after the publisher
	 * closes.
	 */
	private static void publishTaskByMQ(List<TaskMsg> msgs) {
		MessagePublisher pub = null;
		try {
			pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.check", PartitionStrategy.APP_ID);
			for (TaskMsg msg : msgs) {
				pub.publish(msg, msg.getAppId());
				msg.setPubSuccess(true);
			}
		} finally {
			if (pub != null) {
				pub.close();
			}
		}
	}

	/**
	 * Only a result of "1" counts as success. Failures get exactly one more attempt after the
	 * pause, and that second result is final.
	 */
	private static void publishTaskByService(List<TaskMsg> msgs) {
		// 失败的消息本地重试一次
		List<TaskMsg> reTryMsgs = new ArrayList<>(8);
		for (TaskMsg msg : msgs) {
			Object result = BalServiceHelper.invokeBalService(msg.getAppId(), "mockCheckTaskMsg", msg);
			if ("1".equals(result)) {
				msg.setPubSuccess(true);
			} else {
				reTryMsgs.add(msg);
			}
		}
		if (!reTryMsgs.isEmpty()) {
			// 等待3s再重试
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
			for (TaskMsg msg : reTryMsgs) {
				Object result = BalServiceHelper.invokeBalService(msg.getAppId(), "mockCheckTaskMsg", msg);
				msg.setPubSuccess("1".equals(result));
			}
		}
	}

	/**
	 * publishTask runs only after addTask succeeds. If delTask itself throws, its exception
	 * replaces the original one.
	 */
	public static void buildTask(DynamicObject checkRepair) {
		try {
			addTask(checkRepair);
		} catch (Throwable e) {
			delTask(checkRepair);
			throw e;
		}
		publishTask(checkRepair);
	}

	private static void addTask(DynamicObject parentTask) {
		String taskType = parentTask.getString("tasktype");
		switch (taskType) {
		case "A":
			// 检查数据重复
			addCheckBalKeyCol(parentTask);
			break;
		case "B":
			// 检查核算单据生成数据异常
			addCheckBillCreateSpData(parentTask);
			break;
		case "D":
			// 检查数据已删除或回滚
			addCheckBillIsDel(parentTask);
			break;
		case "J":
			// 检查规则已禁用
			addCheckRuleDisable(parentTask);
			break;
		case "C":
			// 检查数据金额合计
			addCheckSpDataSumBal(parentTask);
			break;
		case "E":
			// 清理单据核算数据
			addClearSpData(parentTask);
			break;
		case "F":
			// 修复数据重复
			addRepairBalKeyCol(parentTask);
			break;
		case "G":
			// 重新单据生成核算数据
			addRepairBillCreateSpData(parentTask);
			break;
		case "I":
			// 重新单据删除或回滚
			addRepairBillIsDelOrRollback(parentTask);
			break;
		case "H":
			// 修复数据金额合计
			addRepairSpDataSumBal(parentTask);
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes every child of the parent regardless of status and saves the parent with opresult
	 * "C" in one new transaction, so a failure rolls back both together.
	 */
	private static void delTask(DynamicObject checkRepair) {
		MainEntityType task = MetadataServiceHelper.getDataEntityType("bal_check_repair_task");
		String tb = task.getAlias();
		String parentTaskCol = task.findProperty("parenttask").getAlias();
		String sql = "DELETE FROM " + tb + " WHERE " + parentTaskCol + "=" + checkRepair.getLong("id");
		checkRepair.set("opresult", "C");
		try (TXHandle tx = TX.requiresNew("updateSubTaskStatus");) {
			try {
				DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				SaveServiceHelper.save(new DynamicObject[] { checkRepair });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * Children are read back from the table rather than taken from RepairTask results. Publishing
	 * happens before the status update, and markTaskBusy runs last so it sees the "B" status.
	 */
	private static void publishTask(DynamicObject checkRepair) {
		List<TaskMsg> msgs = new ArrayList<>(16);
		long parentTaskId = checkRepair.getLong("id");
		QFilter fs = new QFilter("parenttask", "=", parentTaskId);
		try (DataSet data = QueryServiceHelper.queryDataSet("batchPublishTask", "bal_check_repair_task",
				"id,msgappid", fs.toArray(), null)) {
			for (Row row : data) {
				String msgAppId = row.getString("msgappid");
				// A child with a blank msgappid is never published, but updateSubTaskStatus still
				// moves it to "B".
				if (StringUtils.isNotBlank(msgAppId)) {
					msgs.add(new TaskMsg(msgAppId, row.getLong("id"), null));
				}
			}
		}
		publishTasks(msgs);
		// 再更新任务状态
		updateSubTaskStatus(checkRepair);
		markTaskBusy(msgs);
	}

	private static void markTaskBusy(List<TaskMsg> msgs) {
		// Only tasks whose publish failed are marked, and only while their status is still the "B"
		// that updateSubTaskStatus has just set.
		List<Long> ids = msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId)
				.collect(Collectors.toList());
		if (!ids.isEmpty()) {
			MainEntityType task = MetadataServiceHelper.getDataEntityType("bal_check_repair_task");
			String tb = task.getAlias();
			String statusCol = task.findProperty("status").getAlias();
			String runStatusCol = task.findProperty("runstatus").getAlias();
			String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID " + QFUtil.getIdsFilter(ids)
					+ " AND " + statusCol + "='B' ";
			try (TXHandle tx = TX.requiresNew("markTaskBusy");) {
				try {
					DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}
		}
	}

	/**
	 * The status filter 'A' leaves children that have already moved on untouched. The parent's
	 * opresult "B" is saved in the same new transaction as the child update.
	 */
	private static void updateSubTaskStatus(DynamicObject checkRepair) {
		MainEntityType task = MetadataServiceHelper.getDataEntityType("bal_check_repair_task");
		String tb = task.getAlias();
		String statusCol = task.findProperty("status").getAlias();
		String runStatusCol = task.findProperty("runstatus").getAlias();
		String parentTaskCol = task.findProperty("parenttask").getAlias();
		String sql = "UPDATE " + tb + " SET " + statusCol + "='B'," + runStatusCol + "='1' WHERE "
				+ parentTaskCol + "=" + checkRepair.getLong("id") + " AND " + statusCol + "='A' ";
		checkRepair.set("opresult", "B");
		try (TXHandle tx = TX.requiresNew("updateSubTaskStatus");) {
			try {
				DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
				SaveServiceHelper.save(new DynamicObject[] { checkRepair });
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static void addRepairSpDataSumBal(DynamicObject parentTask) {
		addCheckSpDataSumBal(parentTask);
	}

	private static void addRepairBillIsDelOrRollback(DynamicObject parentTask) {
		addCheckBillIsDel(parentTask);
	}

	private static void addRepairBillCreateSpData(DynamicObject parentTask) {
		addCheckBillCreateSpData(parentTask);
	}

	private static void addRepairBalKeyCol(DynamicObject parentTask) {
		addCheckBalKeyCol(parentTask);
	}

	private static void addCheckBalKeyCol(DynamicObject parentTask) {
		// 这里按照账簿生成任务
		buildTasksByBal(parentTask);
	}

	/**
	 * Rules come from parseRuleFromParentTask, and each enabled rule splits its own bill entity.
	 */
	private static void addCheckBillCreateSpData(DynamicObject parentTask) {
		// 解析规则，按照实体生成任务
		List<UpdateRule> rules = parseRuleFromParentTask(parentTask);
		for (UpdateRule rule : rules) {
			// 仅当启用的时候才检查单据存在性，有些单据不会再被核算了，所以这里只检查还在核算的单据
			if (rule.isEnable()) {
				buildTasksByBill(parentTask, rule);
			}
		}
	}

	/**
	 * Every branch scans the balance snapshot table by fbillid. With a rule id, the parent's bill
	 * is passed as-is. With only a bill, no rule is attached. Otherwise the balance's rules are
	 * collected into a Set, so a bill shared by several rules yields one split.
	 */
	private static void addCheckBillIsDel(DynamicObject parentTask) {
		// 解析规则，在按照规则和单据分组
		String balName = parentTask.getString("bal.id");
		String billName = parentTask.getString("bill.id");
		String ruleId = parentTask.getString("updaterule.id");
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		if (StringUtils.isNotBlank(ruleId)) {
			buildTaskBySpTb(parentTask, bal, ruleId, billName, "fbillid");
		} else {
			if (StringUtils.isNotBlank(billName)) {
				buildTaskBySpTb(parentTask, bal, null, billName, "fbillid");
			} else {
				List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
				Set<String> billNames = rules.stream().map(UpdateRule::getEntityNumber).collect(Collectors.toSet());
				for (String bill : billNames) {
					buildTaskBySpTb(parentTask, bal, null, bill, "fbillid");
				}
			}
		}
	}

	private static void addCheckSpDataSumBal(DynamicObject parentTask) {
		// 按照账簿实体生成任务
		buildTasksByBal(parentTask);
	}

	/**
	 * Clearing scans the snapshot table by fid with no rule or bill attached.
	 */
	private static void addClearSpData(DynamicObject parentTask) {
		String balName = parentTask.getString("bal.id");
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		buildTaskBySpTb(parentTask, bal, null, null, "fid");
	}

	/**
	 * Each disabled rule scans the snapshot table of its own balance, tagged with that rule and
	 * its bill.
	 */
	private static void addCheckRuleDisable(DynamicObject parentTask) {
		List<UpdateRule> rules = parseRuleFromParentTask(parentTask);
		for (UpdateRule rule : rules) {
			// 仅当规则未启用的时候才检查数据
			if (!rule.isEnable()) {
				buildTaskBySpTb(parentTask, rule.getBalanceTB(), rule.getId(), rule.getEntityNumber(), "fbillid");
			}
		}
	}

	/**
	 * Each physical table of the entity becomes one SparseSeqParam. Without a rule, the children
	 * carry null rule and bill.
	 */
	private static void buildTaskByEntity(String entityName, DynamicObject parentTask, UpdateRule rule) {
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entityName);
		String[] tbs = getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
		List<SparseSeqParam> params = new ArrayList<>(tbs.length);
		for (String table : tbs) {
			params.add(new SparseSeqParam(entityName, table));
		}
		String ruleId = null;
		String billName = null;
		if (rule != null) {
			ruleId = rule.getId();
			billName = rule.getEntityNumber();
		}
		buildTaskBySeqParam(parentTask, params, ruleId, billName);
	}

	/**
	 * All tasks are submitted before any is awaited, so they run concurrently. Each non-null
	 * result is a failing trace id, and all of them go into one message. Every exception,
	 * including that message's own, is rethrown wrapped in a RuntimeException. An empty params
	 * list does nothing.
	 */
	private static void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params, String ruleId,
			String billName) {
		try {
			List<Future<String>> results = new ArrayList<>(params.size());
			for (SparseSeqParam param : params) {
				results.add(BalPoolUtil.submitByOtherExecutor(new RepairTask(parentTask, param, ruleId, billName)));
			}
			List<String> msgs = new ArrayList<>(params.size());
			for (Future<String> result : results) {
				String msg = result.get();
				if (msg != null) {
					msgs.add(msg);
				}
			}
			if (msgs.size() > 0) {
				String errorMsg = ResManager.loadKDString("任务分解异常，查看TraceId：{0}。", "RepairTaskBuilder_0",
						"bos-biz-balance", msgs);
				throw new RuntimeException(errorMsg);
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An unsharded table returns a one-element array holding the logical name. A sharded one asks
	 * the XDB table manager, inside the route's context, for its physical tables.
	 */
	private static String[] getXdbs(final String tb, final DBRoute route) {
		try {
			if (DB.isSharded(tb)) {
				// __setupExtContextForUsingXdbTableManager 两个都是内部方法
				return (String[]) DB.__setupExtContextForUsingXdbTableManager(route, true, new Callable<String[]>() {
					@Override
					public String[] call() throws Exception {
						return XDBConfig.getTableManager().getShardingTable(tb);
					}
				});
			} else {
				return new String[] { tb };
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	private static void buildTasksByBill(DynamicObject parentTask, UpdateRule rule) {
		buildTaskByEntity(rule.getEntityNumber(), parentTask, rule);
	}

	private static void buildTasksByBal(DynamicObject parentTask) {
		String balName = parentTask.getString("bal.id");
		buildTaskByEntity(balName, parentTask, null);
	}

	/**
	 * Splits the balance's snapshot table, taking id ranges over the column named by sparseCol,
	 * such as fbillid or fid.
	 */
	private static void buildTaskBySpTb(DynamicObject parentTask, BalanceTB bal, String ruleId, String billName,
			String sparseCol) {
		DBRoute dbRoute = bal.getDbRoute();
		String entityTb = bal.getSnapshotTb();
		String[] tbs = getXdbs(entityTb, dbRoute);
		List<SparseSeqParam> params = new ArrayList<>(tbs.length);
		for (String table : tbs) {
			params.add(new SparseSeqParam(dbRoute, entityTb, table, sparseCol));
		}
		buildTaskBySeqParam(parentTask, params, ruleId, billName);
	}

	/**
	 * Precedence is rule id, then bill, then all rules of the balance. A rule id always yields a
	 * list of exactly one rule.
	 */
	private static List<UpdateRule> parseRuleFromParentTask(DynamicObject parentTask) {
		String balName = parentTask.getString("bal.id");
		String billName = parentTask.getString("bill.id");
		String ruleId = parentTask.getString("updaterule.id");

		if (StringUtils.isNotBlank(ruleId)) {
			List<UpdateRule> rules = new ArrayList<>(1);
			rules.add(UpdateRuleCache.getUpdateRuleFromCache(ruleId));
			return rules;
		}
		if (StringUtils.isNotBlank(billName)) {
			return UpdateRuleCache.getUpdateRule(balName, billName);
		}
		return UpdateRuleCache.getUpdateRuleByBal(balName);
	}

}
