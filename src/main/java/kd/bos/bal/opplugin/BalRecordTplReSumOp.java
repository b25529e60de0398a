/*
 * Before the transaction, gathers the distinct keycols of one balance's selected rows and passes
 * them to BalRepairManager.repairSpDataSumBalByKey in a single call. Batches larger than 100 rows
 * are cancelled with a message and nothing is repaired.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 余额数据修复.
 */
public class BalRecordTplReSumOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("keycol");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();

		if (datas == null) {
			return;
		}

		// The limit counts rows, not distinct keys, so 100 rows pass and 101 rows cancel even when
		// they share keys.
		if (datas.length > 100) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("最大批量不能超过100。", "BalRecordTplReSumOp_0", "bos-biz-balance", new Object[0]));
			return;
		}

		// The first row's entity type name serves as the balance for the whole batch.
		String balName = datas[0].getDataEntityType().getName();
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		// Duplicates are removed and keys sorted, so 100 rows with 60 distinct keys yield a list
		// of 60.
		Set<String> keys = new TreeSet<>();

		for (DynamicObject data : datas) {
			keys.add(data.getString("keycol"));
		}

		BalRepairManager.repairSpDataSumBalByKey(bal, new ArrayList<>(keys));
	}
}
