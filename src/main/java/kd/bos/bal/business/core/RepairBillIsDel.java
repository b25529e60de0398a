/*
 * Finds bills that still have active balance update records but no longer exist as business
 * documents, and rolls their balance effect back. checkData narrows the id window through handleFs
 * and reads the distinct bill ids in status A from the update table named by the task. It then
 * removes every id that the bill entity still returns, so resultId ends up holding only the
 * missing bills. repair runs that check, passes the remaining ids to the rollback in batches of at
 * most batch, records the window end and saves the break point.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查余额数据中存在、但业务单据已删除的情况
 */
class RepairBillIsDel extends AbstractBalRepair {
	/** 校验余额更新表 id */
	private String balName;
	/** 业务单据更新规则缓存 */
	private List<UpdateRule> rules;
	/** 校验余额更新规则 */
	private String ruleId;
	/** 业务单据名称 */
	private String billName;

	/**
	 * When rule.id is blank, rules stays null and getBillRules later loads every rule for balName
	 * and billName. An id that resolves to no cached rule throws at once.
	 */
	public RepairBillIsDel(DynamicObject taskInfo) {
		super(taskInfo);
		balName = taskInfo.getString("parenttask.bal.id");
		billName = taskInfo.getString("bill.id");
		ruleId = taskInfo.getString("rule.id");
		if (StringUtils.isNotBlank(ruleId)) {
			UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
			if (rule == null) {
				throw new KDBizException(ResManager.loadKDString("规则解析错误：rule is null。",
						"CheckRepairBillIsDelOrRollback_0", "bos-biz-balance"));
			}
			rules = new ArrayList<>(1);
			rules.add(rule);
		}
		// batch is only the initial capacity, so the set grows past it when the window holds more
		// bills.
		resultId = new HashSet<>(batch);
	}

	@Override
	protected void checkData() {
		// 更新起始位置
		handleFs();
		// 记录本次校验的参数信息
		taskInfo.set("param_tag", buildParamMsg());
		// An empty or inverted window skips both queries and stores no success id. For example, a
		// break point that lifts fromId to 500 with toId 500 ends here.
		if (fromId >= toId) {
			return;
		}
		String actualtb = taskInfo.getString("sparseseq.actualtb");
		String dbKey = taskInfo.getString("sparseseq.dbkey");

		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT DISTINCT", new Object[0]).append("fbillid", new Object[0]).append("FROM",
				new Object[0]).append(actualtb, new Object[0]);
		// The range is half-open on bill id: with fromId 100 and toId 200, bill 200 falls to the
		// next window.
		sql.append("WHERE", new Object[0]).append("fbillid>=?", new Object[] {fromId});
		sql.append("AND", new Object[0]).append("fbillid<?", new Object[] {toId});
		sql.append("AND", new Object[0]).append("fbillname=?", new Object[] {billName});
		if (StringUtils.isNotBlank(ruleId)) {
			sql.append("AND", new Object[0]).append("fupdateruleid=?", new Object[] {ruleId});
		}
		sql.append("AND", new Object[0]).append("fstatus=?", new Object[] {"A"});

		try (DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
			for (Row row : balData) {
				resultId.add(row.getLong("fbillid"));
			}
		}
		// Every collected id goes into one in-filter, and the ids the bill entity returns are the
		// bills that still exist.
		QFilter fs = new QFilter("id", "in", resultId);
		// 仍存在的业务单据从结果中剔除，剩下的即为已删除的单据
		try (DataSet billData = QueryServiceHelper.queryDataSet("CheckBillIsDel.check", billName, "id",
				fs.toArray(), null)) {
			for (Row row : billData) {
				resultId.remove(row.getLong("id"));
			}
		}
		// Long.MAX_VALUE marks an open-ended window, so no success id is stored for it.
		if (toId < Long.MAX_VALUE) {
			super.setLastSuccessId(toId);
		}
	}

	/**
	 * Loads the rules lazily, once per instance, and keeps the single configured rule when the
	 * constructor set one.
	 */
	private List<UpdateRule> getBillRules() {
		if (rules == null) {
			rules = UpdateRuleCache.getUpdateRule(balName, billName);
		}
		return rules;
	}

	@Override
	protected void repair4Check(List<?> dataIds) {
		List<UpdateRule> rules = getBillRules();
		RepairTaskHandle.repair4rollBack(rules, dataIds);
	}

	@Override
	public void repairData(TreeSet<Object> ids) {
		List<UpdateRule> rules = getBillRules();
		RepairTaskHandle.repair4rollBack(rules, ids);
	}

	@Override
	public void repair() {
		// With batch 1000 and 2500 collected ids, the rollback runs three times with 1000, 1000
		// and 500 ids, each sorted by the TreeSet.
		checkData();
		// 单据数量过多的话，checkData之后表名数据可能很多，需要分批回滚
		if (!resultId.isEmpty()) {
			TreeSet<Object> ids = new TreeSet<>();
			for (Object billId : resultId) {
				ids.add(billId);
				if (ids.size() >= batch) {
					repairData(ids);
					ids.clear();
				}
			}
			if (!ids.isEmpty()) {
				repairData(ids);
			}
			resultId.clear();
		}
		// The fromId < toId guard keeps an empty window, where checkData returned early, from
		// moving the success id.
		if (fromId < toId && toId < Long.MAX_VALUE) {
			super.setLastSuccessId(toId);
		}
		super.savePointInfo();
	}

	@Override
	protected void handleFs() {
		// 有断点时，取断点和fromid的最大值
		if (point != null) {
			fromId = point.getIdPonit() > fromId ? point.getIdPonit() : fromId;
		}
		// In mode B the last success id can push the start further. For example, fromId 100, break
		// point 300 and lastSuccessId 450 give 450.
		if ("B".equals(taskMode)) {
			fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
		}
	}

	@Override
	protected void checkData(TreeSet<Object> dataIds) {
		// NOOP
	}

	@Override
	protected String getTaskType4Point() {
		// Break point type key for this repair; each repair class shown returns a different
		// letter.
		return "D";
	}
}
