/*
 * Before the transaction, rebuilds a balance's tables for each selected row through
 * BalSpTbUpgrade.upgradeTB. Each call receives the row's number, its table name and the DB route
 * key of the entity metadata found by that number. Rows with a blank name or no metadata are
 * skipped without error, and the other rows still run.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额重建数据表.
 */
public class BalTBRebuildTb extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		e.getFieldKeys().add("number");
		// Both fields are read in rebuildTb.
		e.getFieldKeys().add("tablename");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] datas = e.getDataEntities();

		if (datas == null) {
			return;
		}

		for (DynamicObject data : datas) {
			rebuildTb(data);
		}
	}

	private void rebuildTb(DynamicObject data) {
		String bal = data.getString("number");
		String balTb = data.getString("tablename");

		// 若表名或余额名取不到，忽略处理.
		if (StringUtils.isAnyBlank(bal, balTb)) {
			return;
		}

		// The number doubles as the entity key, and the entity's route key decides which database
		// upgradeTB targets.
		MainEntityType type = MetadataServiceHelper.getDataEntityType(bal);

		// 若取不到余额实体类型，忽略处理.
		if (type == null) {
			return;
		}

		// A new upgrader is created for each row.
		BalSpTbUpgrade balUpgrade = new BalSpTbUpgrade();
		balUpgrade.upgradeTB(bal, balTb, type.getDBRouteKey());
	}
}
