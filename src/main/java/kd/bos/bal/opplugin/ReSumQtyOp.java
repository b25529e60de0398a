/*
 * At the end of the transaction, regroups the selected rows by balance and re-sums snapshot data
 * for each group. Keycols are collected per "bal" value in a map, and
 * BalRepairManager.repairSpDataSumBalByKey then runs once per balance. Rows may span several
 * balances, and no batch limit applies.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 按余额及KEYCOL重新汇总快照表数据.
 */
public class ReSumQtyOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		e.getFieldKeys().add("bal");
		e.getFieldKeys().add("keycol");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		Map<String, Set<String>> keycols = new HashMap<>();
		String bal = null;
		Set<String> keys = null;

		// 汇总每个余额，要重新汇总的主键KEYCOL
		for (DynamicObject data : datas) {
			// "bal" is read as a string and later used as the balance name for
			// BalanceTB.getBalanceTB.
			bal = data.getString("bal");
			// Rows (A,k1), (B,k2), (A,k1) build {A=[k1], B=[k2]}, giving two repair calls.
			keys = keycols.get(bal);
			if (keys == null) {
				keys = new HashSet<>(100);
				keycols.put(bal, keys);
			}

			keys.add(data.getString("keycol"));
		}

		reSum(keycols);
	}

	private void reSum(Map<String, Set<String>> keycols) {
		// HashMap iteration order is unspecified, so the order in which balances are repaired is
		// not fixed.
		for (Map.Entry<String, Set<String>> entry : keycols.entrySet()) {
			BalRepairManager.repairSpDataSumBalByKey(BalanceTB.getBalanceTB(entry.getKey()),
					new ArrayList<>(entry.getValue()));
		}
	}
}
