/*
 * Splits one sparse id sequence into id ranges and saves one child repair-task record per range
 * under a parent check/repair record; it runs as a Callable on a pool thread. call() walks the
 * SparseSeq, stamps each record with the parent number plus a counter, and saves the records in
 * batches of 1000, each batch in its own new transaction. It returns null on success and the
 * current trace id on failure. It closes the sequence whether the call succeeds or fails.
 */
package kd.bos.bal.business.core;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

public class RepairTask implements Callable<String> {

	/**
	 * The counter is per constructing thread, not per parent, so every RepairTask built on one
	 * thread draws from the same AtomicInteger and numbering is never reset.
	 */
	private final static ThreadLocal<AtomicInteger> TASK_COUNT = new ThreadLocal<>();

	private final AtomicInteger taskCount;
	private String ruleId;
	private String billName;
	private DynamicObject parentTask;
	private SparseSeqParam sparseSeqParam;

	/**
	 * Example: parent taskno "T1" with the counter at 7 gives "T1_000007"; values above 999999
	 * just print more digits.
	 */
	private String buildTaskNo(NumberFormat mat) {
		return parentTask.getString("taskno") + "_" + mat.format(taskCount.getAndIncrement());
	}

	/**
	 * RepairTaskBuilder constructs instances on its own thread and runs them elsewhere, so several
	 * running tasks can share one counter; getAndIncrement keeps their numbers distinct.
	 */
	RepairTask(DynamicObject parentTask, SparseSeqParam sparseSeqParam, String ruleId, String billName) {
		AtomicInteger taskCount = TASK_COUNT.get();
		if (taskCount == null) {
			taskCount = new AtomicInteger(1);
			TASK_COUNT.set(taskCount);
		}
		this.taskCount = taskCount;
		this.parentTask = parentTask;
		this.sparseSeqParam = sparseSeqParam;
		this.ruleId = ruleId;
		this.billName = billName;
	}

	/**
	 * The resulting app id is stored as msgappid; publishTask skips children whose msgappid is
	 * blank and uses it as the message's app id.
	 */
	private String buildMsgAppId() {
		// 如果有更新规则则使用更新规则，否则使用账簿
		String entity = StringUtils.isNotBlank(this.ruleId) ? UpdateRuleCache.getUpdateRuleFromCache(ruleId)
				.getEntityNumber() : parentTask.getString("bal.id");
		return MetadataServiceHelper.getDataEntityType(entity).getAppId();
	}

	@Override
	public String call() throws Exception {
		SparseSeq sparseSeq = null;
		String traceId = "";
		try {
			NumberFormat mat = new DecimalFormat("000000");
			traceId = TraceIdUtil.getCurrentTraceIdString();
			long userId = RequestContext.getOrCreate().getCurrUserId();
			Date now = new Date();
			sparseSeq = SparseSeq.getSparseSeq(this.sparseSeqParam);
			// 主任务创建任务不会太多，基本单对象的记录数，这里的批次大小直接写死1000
			List<DynamicObject> tasks = new ArrayList<>(1000);
			DynamicObject task = null;
			long[] idRange = null;
			long sparseSeqId = sparseSeq.getId();
			String msgAppId = buildMsgAppId();
			while (sparseSeq.hasNext()) {
				// idRange[0] and idRange[1] become fromid and toid of one child task.
				idRange = sparseSeq.next();
				task = BusinessDataServiceHelper.newDynamicObject("bal_check_repair_task");
				task.set("taskno", buildTaskNo(mat));
				task.set("msgappid", msgAppId);
				task.set("managertraceid", traceId);
				task.set("parenttask", parentTask.getPkValue());
				task.set("sparseseq", sparseSeqId);
				task.set("fromid", idRange[0]);
				task.set("toid", idRange[1]);
				task.set("rule", ruleId);
				task.set("bill", billName);
				// "A" is the initial state; updateSubTaskStatus later moves only "A" children to
				// "B".
				task.set("status", "A");
				task.set("creater", userId);
				task.set("createdate", now);

				tasks.add(task);
				if (tasks.size() >= 1000) {
					saveTasks(tasks);
					tasks.clear();
				}
			}
			// Flushes the remainder, e.g. 2500 ranges save as 1000, 1000, then 500.
			if (!tasks.isEmpty()) {
				saveTasks(tasks);
			}
		} catch (Throwable e) {
			BalLogUtil.error("CheckTask.error:", e);
			return traceId; // 当前任务处理失败
		} finally {
			if (sparseSeq != null) {
				sparseSeq.close();
			}
		}
		return null; // 当前任务处理成功
	}

	private void saveTasks(List<DynamicObject> tasks) {
		// 独立提交事务，创建过程很快，然后作出这样的设计是为了避免整体事务过大导致回滚代价高
		// 如果整体过程失败了，就使用重新发起的思路来处理
		try (TXHandle tx = TX.requiresNew("saveTasks")) {
			SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
		}
	}

}
