/*
 * Checks summary balance data in id batches and repairs it along the summary dimensions. checkData
 * collects the key column values reported by the check, so repair4Check works on those keys while
 * repairData works directly on balance ids.
 */
package kd.bos.bal.business.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单独检查汇总数据，按照汇总维度进行修复
 */
public class RepairSpdataSumBal extends AbstractBalRepair {

	private BalanceTB bal;

	public RepairSpdataSumBal(DynamicObject taskInfo) {
		super(taskInfo);
		this.bal = BalanceTB.getBalanceTB(seqEntityName);
	}

	@Override
	public void checkData(TreeSet<Object> balIds) {
		List<String> keycols = RepairTaskHandle.checkSpDataSumBal(bal, new ArrayList<>(balIds));
		resultId.addAll(keycols);
	}

	@Override
	protected void repair4Check(List<?> keycols) {
		// These entries are the key strings gathered by checkData, not balance ids.
		RepairTaskHandle.repairSpDataSumBalByKey(this.bal, (List<String>) keycols);
	}

	@Override
	protected void repairData(TreeSet<Object> balIds) {
		RepairTaskHandle.repairSpDataSumBal(bal, balIds);
	}

	@Override
	protected void handleFs() {
		if ("D".equals(opRange)) {
			// 校验要求的结存余额表数据
			appendFs(parseBalFs());
		} else if (point != null) {
			// 有修改时间列时按时间断点过滤，否则按id断点
			String modifyTimeCol = bal.getModifyTimeCol();
			if (modifyTimeCol != null) {
				appendFs(new QFilter(modifyTimeCol, ">=", new Date(point.getTimePoint())));
			} else {
				fromId = point.getIdPonit() > fromId ? point.getIdPonit() : fromId;
			}
		}
		if ("B".equals(taskMode)) {
			fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
		}
		// For period balances, only rows whose end-period column equals BalEngine.END_PER are
		// checked, whatever the range or break point.
		if(bal.isPerBal()){
			appendFs(new QFilter(bal.getEndPeriodCol(), "=", BalEngine.END_PER));
		}
	}

	@Override
	protected String getTaskType4Point() {
		return "C";
	}

}
