/*
 * Before the operation's transaction, repairs occurred-data tables for each selected row and then
 * reprocesses their data. Each row names a database key, a balance and a type. For type "1" the
 * async-info table is fetched or created on that route, and for type "2" the transaction table is.
 * After every row is handled, the distinct database keys go to one BalTxTbUpgrade.reUpdate call.
 */
package kd.bos.bal.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bal.mservice.BalTxTbUpgrade;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 交易数据库表问题修复
 */
public class BalOccurredDBRepairTb extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		List<String> cols = e.getFieldKeys();
		// These three fields are loaded here because beforeExecuteOperationTransaction reads "db",
		// "bal.id" and "type" from each row.
		cols.add("db");
		cols.add("bal");
		cols.add("type");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();
		if (datas == null) {
			return;
		}
		// The set removes duplicate database keys, so three rows on two databases hand reUpdate
		// two keys.
		Set<String> dbs = new HashSet<>(4);
		String dbKey;

		for (DynamicObject data : datas) {
			dbKey = data.getString("db");
			dbs.add(dbKey);
			rebuildTb(data.getString("bal.id"), dbKey, data.getString("type"));
		}

		// 开启对应的处理事件，重新处理交易数据表的数据.
		reUpdateData(dbs);
	}

	/**
	 * 重新处理异常数据.
	 * 
	 * @param bals
	 */
	private void reUpdateData(Set<String> bals) {
		// The set passed in holds database keys, not balance names.
		BalTxTbUpgrade balTxTbUpgrade = new BalTxTbUpgrade();
		balTxTbUpgrade.reUpdate(bals);
	}

	/**
	 * 重建数据表.
	 * 
	 * @param balName
	 * @param dbKey
	 * @param type
	 */
	private void rebuildTb(String balName, String dbKey, String type) {
		DBRoute occDb = DBRoute.of(dbKey);
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		// Any other type, including null, creates nothing for the row, but its database key still
		// reaches reUpdate.
		if ("1".equals(type)) {
			bal.getOrCreateAsyncInfoTb(occDb);
		} else if ("2".equals(type)) {
			bal.getOrCreateTxTb(occDb);
		}

	}

}
