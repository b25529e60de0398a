/*
 * Finds bills that still hold active update records under a disabled update rule and rolls them
 * back through that rule. The rule must exist and must be disabled. checkData verifies this,
 * narrows the window by the last success id in mode B, then collects the distinct bill ids in
 * status A for the rule within [fromId, toId). repair checks the rule, collects the ids and rolls
 * them back in batches of at most batch before storing toId as the last success id.
 */
package kd.bos.bal.business.core;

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

/**
 * 更新规则禁用导致的未及时删除的数据
 */
class RepairRuleDisable extends AbstractBalRepair {

	/** 业务单据更新规则 */
	private UpdateRule rule;

	public RepairRuleDisable(DynamicObject taskInfo) {
		super(taskInfo);
		String ruleId = taskInfo.getString("rule.id");
		rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
		if (rule == null) {
			throw new KDBizException(ResManager.loadKDString("规则解析错误：rule is null。",
					"CheckRepairBillIsDelOrRollback_0", "bos-biz-balance"));
		}
		resultId = new HashSet<>(batch);
	}
	
	@Override
	protected void checkUpdateRule() {
		// An enabled rule throws, so this repair only runs on rules that are switched off.
		if (rule.isEnable()){
			throw new KDBizException(ResManager.loadKDString("规则不能是启用的。", "RepairRuleDisable_0", "bos-biz-balance"));
		}
	}

	@Override
	protected void checkData() {
		checkUpdateRule();
		// 更新起始位置
		handleFs();
		// 记录本次校验的参数信息
		taskInfo.set("param_tag", buildParamMsg());
		// An empty window, such as a last success id at or past toId, returns with no query and no
		// success id.
		if (fromId >= toId) {
			return;
		}
		String actualtb = taskInfo.getString("sparseseq.actualtb");
		String dbKey = taskInfo.getString("sparseseq.dbkey");

		SqlBuilder sql = new SqlBuilder();
		sql.append("SELECT DISTINCT", new Object[0]).append("fbillid", new Object[0]).append("FROM",
				new Object[0]).append(actualtb, new Object[0]);
		sql.append("WHERE", new Object[0]).append("fbillid>=?", new Object[] {fromId});
		sql.append("AND", new Object[0]).append("fbillid<?", new Object[] {toId});
		// No bill entity query follows, so every collected id is rolled back whether or not its
		// bill still exists.
		sql.append("AND", new Object[0]).append("fupdateruleid=?", new Object[] {rule.getId()});
		sql.append("AND", new Object[0]).append("fstatus=?", new Object[] {"A"});

		try (DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
			for (Row row : balData) {
				resultId.add(row.getLong("fbillid"));
			}
		}
		
		if (toId < Long.MAX_VALUE) {
			super.setLastSuccessId(toId);
		}
	}

	@Override
	protected void repair4Check(List<?> dataIds) {
		RepairTaskHandle.repair4rollBack(rule, dataIds);
	}

	@Override
	public void repairData(TreeSet<Object> ids) {
		RepairTaskHandle.repair4rollBack(rule, ids);
	}

	@Override
	public void repair() {
		// The rule check runs here and again inside checkData, so an enabled rule stops the run
		// before any query.
		checkUpdateRule();
		checkData();
		// 单据数量过多的话，checkData之后表名数据可能很多，需要分批回滚
		if (!resultId.isEmpty()) {
			TreeSet<Object> ids = new TreeSet<>();
			for (Object billId : resultId) {
				ids.add(billId);
				// With batch 500 and 1200 ids, the rollback runs with 500, 500 and 200 ids.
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
		if (fromId < toId && toId < Long.MAX_VALUE) {
			super.setLastSuccessId(toId);
		}
	}

	@Override
	protected void handleFs() {
		// Only mode B moves the start here; break points are not read.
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
		return "E";
	}
}
