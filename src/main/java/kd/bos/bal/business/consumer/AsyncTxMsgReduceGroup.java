/*
 * Reduces each group of rows to a single row, keeping the one with the latest create time. When
 * times tie, the row seen first is kept. The ids of all other rows in the group are joined with
 * commas into the idsDel column of the kept row.
 */
package kd.bos.bal.business.consumer;

import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

class AsyncTxMsgReduceGroup extends ReduceGroupFunctionWithCollector {
	private RowMeta rowMeta;
	// 索引位置
	private int idIdx, createTimeIdx, idsDelIdx;

	public AsyncTxMsgReduceGroup(RowMeta rowMeta, IdxInfo idxInfo) {
		this.rowMeta = rowMeta;
		this.idIdx = idxInfo.idIdx;
		this.createTimeIdx = idxInfo.createTimeIdx;
		this.idsDelIdx = idxInfo.idsDelIdx;
	}

	private long getTime(Row row) {
		Date time = row.getDate(createTimeIdx);
		// A null create time counts as 0, so it can never displace a dated row.
		return null == time ? 0 : time.getTime();
	}

	@Override
	public void reduce(Iterator<Row> it, Collector ct) {
		StringBuilder idsDel = new StringBuilder();
		long time = 0, resultId = 0;
		Object[] result = null;
		while (it.hasNext()) {
			Row row = it.next();
			if (null == result) {
				result = RowUtil.toArray(row);
				time = getTime(row);
				resultId = row.getLong(this.idIdx);
				continue;
			}

			long currTime = getTime(row);
			long delId;
			// The comparison is strict, so a later row with an equal time is dropped. For example,
			// rows (id 1, t=5), (id 2, t=9), (id 3, t=9) keep id 2 and give idsDel "1,3".
			if (currTime > time) {
				result = RowUtil.toArray(row);
				time = currTime;
				delId = resultId;
				resultId = row.getLong(this.idIdx);
			} else {
				delId = row.getLong(this.idIdx);
			}

			if (idsDel.length() > 0) {
				idsDel.append(',');
			}
			idsDel.append(delId);
		}
		// An empty group emits no row at all.
		if (null != result) {
			// 要删除的id
			result[this.idsDelIdx] = idsDel.toString();
			ct.collect(result);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.rowMeta;
	}
}
