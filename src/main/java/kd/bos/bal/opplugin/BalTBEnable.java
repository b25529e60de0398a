/*
 * After the operation's transaction, calls BalanceRuleCacheUtils.updateBalVersion once per
 * selected row, passing the row's number.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;

/**
 * 按后台设置的版本，更新缓存版本号及缓存对应余额数据.
 */
public class BalTBEnable extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// number must be loaded here because afterExecuteOperationTransaction reads it.
		e.getFieldKeys().add("number");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();

		if (datas == null) {
			return;
		}

		// Rows are not deduplicated, so two rows with the same number trigger two updates.
		for (DynamicObject data : datas) {
			BalanceRuleCacheUtils.updateBalVersion(data.getString("number"));
		}
	}
}
