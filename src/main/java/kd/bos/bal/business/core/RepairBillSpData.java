/*
 * Recomputes each bill's carried-over balance rows under its update rule and compares them with
 * the stored old rows. It collects the bills whose entries, keys or quantities differ so they can
 * be regenerated. For every batch of bill ids, checkData registers the bills in the updating table
 * inside a new transaction marked for rollback, computes fresh data and full-joins it with the old
 * data on bill id and entry id. The rule must exist and be enabled. handleFs sets the window from
 * bill filters, a time or id break point, and the last success id.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 检查单据需要结存的数据是不是有变化，如果有变化询问是不是把单据加入重算数据
 */
class RepairBillSpData extends AbstractBalRepair {
	/**
	 * Quantity columns of the balance table, filled on first use by getBalQtyCols.
	 */
	private Set<String> balQtyCol;
	private BalanceTB balanceTB;
	private UpdateRule rule;
	/** 临时更新过程表的appid */
	private String appId;
	/**
	 * DB route key of the sequence entity, written with appId into every updating row.
	 */
	private String occDb;

	public RepairBillSpData(DynamicObject taskInfo) {
		super(taskInfo);
		String ruleId = taskInfo.getString("rule.id");
		rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
		if (rule == null) {
			throw new KDBizException(ResManager.loadKDString("规则解析错误：rule is null。",
					"CheckRepairBillCreateSpData_0", "bos-biz-balance"));
		}
		balanceTB = rule.getBalanceTB();
		resultId = new HashSet<>(batch);
		MainEntityType metadataType = MetadataServiceHelper.getDataEntityType(seqEntityName);
		appId = metadataType.getAppId();
		occDb = metadataType.getDBRouteKey();
	}

	@Override
	protected String buildParamMsg() {
		String msg = super.buildParamMsg();
		// Adds the rule's filter and its updated-field filter to the base parameter text.
		msg += String.format(", ruleFs = [%s], updatedFs = [%s]", rule.getFilter(),
				BalEngineUtil.getRuleUpdatedFs(rule));
		return msg;
	}

	@Override
	protected void checkUpdateRule() {
		if (!rule.isEnable()) {
			throw new KDBizException(ResManager.loadKDString("规则不能是禁用的。", "RepairBillSpData_0", "bos-biz-balance"));
		}
	}

	@Override
	protected void checkData(TreeSet<Object> billIds) {
		// 将要校验的单据插入到更新过程表，并在同一个事务中查询业务库，事务结束时回滚
		try (TXHandle tx = TX.requiresNew("applyCheck").setRollback(true)) {
			// Registration runs before getData so that both run in the same transaction. A
			// unique-key clash here aborts the whole batch check.
			applyCheck(billIds);
			DataSet data = null;
			try {
				// 通过完整的过滤条件生新计算结果
				data = BalEngineUtil.getData(rule, billIds, null, true);
				// 查询老结存账
				DataSet oldSpData = BalEngineUtil.queryOldSpData(rule, billIds, null);

				// 新老结果全关联
				JoinDataSet joinData = data.fullJoin(oldSpData).on("billid", balanceTB.toOldSpCol("billid")).on(
						"entryid", balanceTB.toOldSpCol("entryid"));
				// Keeps every column from both sides, so an entry missing on one side has nulls
				// there; getBillId and collectBillId depend on those nulls.
				data = joinData.select(data.getRowMeta().getFieldNames(), oldSpData.getRowMeta().getFieldNames())
						.finish();

				// 按配置对分录id去重
				if (cfg.isEngineDistinctEntryId()) {
					data = BalEngineUtil.distinctEntryId(data, "entryid", balanceTB.toOldSpCol("entryid"));
				}
				// 校验数据，老结存账和新结存账对不上的情况加入校验差异
				Long billId = null;
				for (Row row : data) {
					// 优先获取新数据的单据Id，为空时取老数据的单据Id
					billId = getBillId(row);
					// 同一单据已发现差异时，跳过其余分录
					if (resultId.contains(billId)) {
						// resultId is per bill, so once a bill is marked its remaining entries
						// need no comparison.
						continue;
					}
					collectBillId(row, billId);
				}
			} finally {
				if (data != null) {
					// 释放数据
					data.close();
				}
			}
		}
	}

	/**
	 * Inserts one updating row per bill, each with a fresh global id, a null create time, and 0
	 * for the tx id and creator. Returns the generated ids in the iteration order of billIds.
	 */
	private long[] applyCheck(TreeSet<Object> billIds) {
		List<Object[]> billParams = new ArrayList<>(billIds.size());
		String ruleId = rule.getId();
		String billName = rule.getEntityNumber();
		long[] ids = DB.genGlobalLongIds(billIds.size());
		int i = 0;
		String instanceid = Instance.getInstanceId();
		for (Object billId : billIds) {
			billParams.add(new Object[] {
					ids[i++], billId, occDb, appId, rule.getBalanceNo(), ruleId, billName, null, 0, 0, instanceid
			});
		}
		try {
			DB.executeBatch(IBalance.BAL_DB,
					"INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID) VALUES (?,?,?,?,?,?,?,?,?,?,?) ",
					billParams);
			return ids;
		} catch (Throwable e) {
			// A unique-key violation becomes a business message asking the user to retry later;
			// any other error is rethrown unchanged.
			if (BalLogUtil.isUniqueError(e)) {
				throw new KDBizException(ResManager.loadKDString(
						"操作数据中还有余额更新业务未异步处理完毕，请几分钟后再重试，详情可查看更新中单据列表。",
						"CheckRepairBillCreateSpData_1", "bos-biz-balance"));
			}
			throw e;
		}
	}

	private Long getBillId(Row row) {
		// On a row where only old data matched, the new billid is null, so the id comes from the
		// old-side column.
		Long billId = row.getLong("billid");
		if (billId == null) {
			billId = row.getLong(balanceTB.toOldSpCol("billid"));
		}
		return billId;
	}

	private void collectBillId(Row row, Long billId) {
		// 存在一侧为空的情况
		boolean hasNewData = row.getLong("entryid") != null;
		boolean hasOldData = row.getLong(balanceTB.toOldSpCol("entryid")) != null;
		// When exactly one side is present, such as a new entry with no old row, the bill is
		// marked without comparing values.
		if ((hasNewData && !hasOldData) || (!hasNewData && hasOldData)) {
			resultId.add(billId);
			// 因为Row对象会回收，因此一定不要直接缓存row对象
		} else if (isKeyColChanged(row) || isQtyChanged(row)) {
			resultId.add(billId);
		}
	}

	private boolean isQtyChanged(Row row) {
		for (String qtyCol : getBalQtyCols()) {
			// A pair counts as unchanged only when new and old sum to zero. For example, new 5
			// with old -5 matches, while new 5 with old -4 gives 1 and marks the bill.
			if (row.getBigDecimal(qtyCol).add(row.getBigDecimal(balanceTB.toOldSpCol(qtyCol)))
					.compareTo(BigDecimal.ZERO) != 0) {
				return true;
			}
		}
		return false;
	}

	private Set<String> getBalQtyCols() {
		return balQtyCol == null
				? balQtyCol = BalEngineUtil.getBalQtyCols(balanceTB)
				: balQtyCol;
	}

	private boolean isKeyColChanged(Row row) {
		// Rebuilds the key string from the row's update key columns and compares it with the
		// stored old keycol through isTheSameKey.
		Key key = BalEngineUtil.calKey(row, rule.getUpdateKeyCol());
		String oldKey = row.getString(balanceTB.toOldSpCol("keycol"));
		return !BalEngineUtil.isTheSameKey(balanceTB, key.getkeyStr(), oldKey, row);
	}

	@Override
	public void repairData(TreeSet<Object> billIds) {
		RepairTaskHandle.repairBillCreateSpData(rule, billIds);
	}

	@Override
	protected void handleFs() {
		if ("C".equals(opRange)) {
			// 解析单据的条件
			appendFs(parseBillFs());
		} else if (point != null) {
			MainEntityType type = MetadataServiceHelper.getDataEntityType(seqEntityName);
			IModifyTimeProperty pro = type.getModifyTimeProperty();
			if (pro != null) {
				// With a modify-time property, the break point keeps only bills modified at or
				// after its time. Otherwise the id break point raises fromId.
				appendFs(new QFilter(pro.getName(), ">=", new Date(point.getTimePoint())));
			} else {
				fromId = point.getIdPonit() > fromId ? point.getIdPonit() : fromId;
			}
		}
		// Mode B applies after either branch, so the last success id can still move fromId past
		// the break point.
		if ("B".equals(taskMode)) {
			fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
		}
	}

	@Override
	protected void repair4Check(List<?> dataIds) {
		// Copying into a HashSet collapses duplicate ids before the rebuild.
		RepairTaskHandle.repairBillCreateSpData(rule, new HashSet<>((List<Object>) dataIds));
	}

	@Override
	protected String getTaskType4Point() {
		return "B";
	}

}
