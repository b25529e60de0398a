/*
 * Deletes balance records by keycol, refusing when snapshot data exists for them. A validator
 * first flags each row whose keycol has a status "A" snapshot row or any temporary snapshot row.
 * endOperationTransaction then deletes the keys' rows from the balance's own table, but only for
 * per-balance tables. It also runs deletes against the temporary and formal snapshot tables, and a
 * KDBizException is thrown as soon as either delete removes a row. A formal snapshot row with a
 * status other than "A" passes the validator but still makes that delete count positive and
 * throws.
 */
package kd.bos.bal.opplugin;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 余额表数据删除，删除独立余额表对应KEYCOL的数据，及删除快照表对应KEYCOL的数据. 快照表不要求一次删除所有相关KEYCOL，但快照表数据部分存在时，需要提示事务失败.
 */
public class BalRecordTplDelOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// keycol is the only field read, both by the validator and by endOperationTransaction.
		e.getFieldKeys().add("keycol");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		// 验证所有要删除的KEYCOL，是否有快照表数据，若任一KEYCOL存在快照表数据，则阻止删除，并提示所有存在快照数据的KEYCOL
		e.addValidator(new BalDelValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		DynamicObject[] datas = e.getDataEntities();
		// The first row's entity type name is taken as the balance for the whole batch.
		String balName = datas[0].getDataEntityType().getName();
		BalanceTB bal = BalanceTB.getBalanceTB(balName);
		// TreeSet drops duplicates and sorts, so keys B, A, B give the IN list [A, B].
		Set<String> keys = new TreeSet<>();

		for (DynamicObject data : datas) {
			keys.add(data.getString("keycol"));
		}

		Object[] inKeys = keys.toArray();
		DBRoute dbRoute = bal.getDbRoute();

		// Non-per-balance tables have no rows deleted from the balance table; only the two
		// snapshot deletes run.
		if (bal.isPerBal()) {
			// 删除独立余额数据
			SqlBuilder delPerBalRecord = new SqlBuilder();
			delPerBalRecord.append("DELETE FROM");
			delPerBalRecord.append(bal.getTb());
			delPerBalRecord.append("WHERE");
			delPerBalRecord.appendIn("fkeycol", inKeys);

			DB.execute(dbRoute, delPerBalRecord);
		}

		// 先删除临时快照数据. 若删除行数大于0，则抛出异常提示.
		tryDelSpData(dbRoute, bal.getTmpSnapshotTb(), inKeys);

		// 再删除正式快照数据. 若删除行数大于0，则抛出异常提示.
		tryDelSpData(dbRoute, bal.getSnapshotTb(), inKeys);
	}

	/**
	 * DB.update returns the affected row count, so the delete itself serves as the check: zero
	 * rows means no snapshot data existed for these keys.
	 */
	private void tryDelSpData(DBRoute dbRoute, String spTb, Object[] inKeys) {
		SqlBuilder delSp = new SqlBuilder();
		delSp.append("DELETE FROM");
		delSp.append(spTb);
		delSp.append("WHERE");
		delSp.appendIn("fkeycol", inKeys);
		int row = DB.update(dbRoute, delSp);
		if (row > 0) {
			throwMsg();
		}
	}

	/**
	 * Thrown from within endOperationTransaction, so the operation ends with this message instead
	 * of completing.
	 */
	private void throwMsg() {
		throw new KDBizException(
				ResManager.loadKDString("事务中发现存在已更新状态快照数据，不能删除。", "BalRecordTplDelOp_0", "bos-biz-balance", new Object[0]));
	}

	/**
	 * Runs before the transaction and marks rows individually, so every blocked keycol is reported
	 * at once rather than failing on the first.
	 */
	private static class BalDelValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] eDatas = getDataEntities();
			if (eDatas == null) {
				return;
			}
			String balName = eDatas[0].getDataEntity().getDataEntityType().getName();
			// Starts with the requested keycols and is later cleared and refilled with only those
			// found in a snapshot table.
			Set<String> keys = new HashSet<>(100);

			for (ExtendedDataEntity eData : eDatas) {
				keys.add(eData.getDataEntity().getString("keycol"));
			}

			BalanceTB bal = BalanceTB.getBalanceTB(balName);
			// 取更新状态的快照数据
			SqlBuilder selectSp = new SqlBuilder();
			selectSp.append("SELECT DISTINCT").append("fkeycol");
			selectSp.append("FROM").append(bal.getSnapshotTb());
			// "A" is bound as a parameter, so only formal snapshot rows in that status count here,
			// while every temporary snapshot row counts.
			selectSp.append("WHERE").append("fstatus=?", "A");
			selectSp.append("AND");
			selectSp.appendIn("fkeycol", keys.toArray());

			// 取所有临时快照记录
			SqlBuilder selectTempSp = new SqlBuilder();
			selectTempSp.append("SELECT DISTINCT").append("fkeycol");
			selectTempSp.append("FROM").append(bal.getTmpSnapshotTb());
			selectTempSp.append("WHERE");
			selectTempSp.appendIn("fkeycol", keys.toArray());
			DBRoute dbRoute = bal.getDbRoute();
			DataSet spData = null;

			try {
				spData = DB.queryDataSet("BalDelValidator_spData", dbRoute, selectSp);
				// The union merges the keycols from both tables; any duplicates collapse when they
				// are added to the set.
				spData = spData
						.union(DB.queryDataSet("BalDelValidator_tempSpData", dbRoute, selectTempSp));
				// Clearing before the loop leaves keys holding only blocked keycols, for example
				// {k2} when k1 and k2 were requested and only k2 has snapshot data.
				keys.clear();

				for (Row row : spData) {
					keys.add(row.getString("fkeycol"));
				}

			} finally {
				// The finally block closes the dataset even when a query or the row loop fails.
				if (spData != null) {
					spData.close();
				}
			}

			String key = null;

			for (ExtendedDataEntity eData : eDatas) {
				key = eData.getDataEntity().getString("keycol");

				// Each row is checked on its own, so two rows sharing a blocked keycol both get an
				// error.
				if (keys.contains(key)) {
					addErrorMessage(eData,
							ResManager.loadKDString("KEYCOL={0}，存在已更新状态快照数据，不能删除。", "BalRecordTplDelOp_1", "bos-biz-balance",
									new Object[] { key }));
				}
			}
		}
	}

}
