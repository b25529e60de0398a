/*
 * Checks whether each balance record's stored key still matches its key columns, and rebuilds the
 * keys that differ. checkData adds the mismatched ids for each id batch to resultId. Both repair
 * paths pass ids to the key rebuild for the balance table of the sequence entity.
 */
package kd.bos.bal.business.core;

import java.util.List;
import java.util.TreeSet;

import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对账&纠错 检查 修复 结存数据的KEY值
 */
public class RepairKeyCol extends AbstractBalRepair{
	
	private BalanceTB bal;
	
	
	public RepairKeyCol(DynamicObject taskInfo) {
		super(taskInfo);
		this.bal = BalanceTB.getBalanceTB(this.seqEntityName);
	}

	/**
	 * This collects the ids of balance records whose stored key differs from their key columns.
	 */
	@Override
	public void checkData(TreeSet<Object> balIds) {
		List<Object> keys=RepairTaskHandle.checkBalKeyCol(bal, balIds);
		resultId.addAll(keys);
	}

	@Override
	protected void repair4Check(List<?> balIds) {
		RepairTaskHandle.repairBalKeyCol(this.bal, balIds);
	}

	@Override
	public void repairData(TreeSet<Object> balIds) {
		RepairTaskHandle.repairBalKeyCol(this.bal, balIds);
	}

	@Override
	protected void handleFs() {
		// Range D filters by balance conditions instead of a break point. Mode B can then still
		// lift fromId to the last success id.
		if ("D".equals(opRange)) {
			// 校验要求的结存余额表数据
			appendFs(parseBalFs());
		} else if (point != null) {
			// 有断点时，取断点和fromid的最大值
			fromId = point.getIdPonit() > fromId ? point.getIdPonit() : fromId;
		}
		if ("B".equals(taskMode)) {
			fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
		}
	}

	@Override
	protected String getTaskType4Point() {
		return "A";
	}

}
