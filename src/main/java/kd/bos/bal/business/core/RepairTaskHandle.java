/*
 * Checks and repairs the stored records of a balance table (BalanceTB) against its key columns and
 * its snapshot table. Key repair recomputes each record's key string with BalKeyHandle.calKeyStr
 * and rewrites fkeycol in the balance table, and by old value in the snapshot table, inside one
 * new transaction. Quantity checks and repairs combine balance rows (negated, or held apart from
 * sp_ columns) with active snapshot rows (fstatus A), sum them per keycol, and also per period for
 * period balances, to get snapshot-minus-balance differences. They then either report keycols with
 * non-zero differences or add the differences back through batched increment updates. Before
 * comparing, each quantity path refuses keycols whose temporary snapshot rows are flagged fsync=1,
 * and it re-reads the balance rows to throw KDBizException if they changed in the meantime.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 修复任务处理
 *
 */
class RepairTaskHandle {
	
	/**
	 * Prefix for columns holding snapshot-side values in the period-balance union, so that
	 * getDValCol can compute sp_x - x under the plain name x.
	 */
	private static final String SP_ = "sp_";

	/**
	 *检查明细数据KEYCOL是否准确
	 * @param bal
	 * @param balIds
	 */
	public static List<Object> checkBalKeyCol(BalanceTB bal,Collection<?> balIds){
		// Reads id, stored keycol and every key column for the given ids, recomputes the key from
		// the key columns and returns the ids whose stored keycol differs. Ids with no stored row
		// are simply absent from the result.
		List<Object> resultId=new ArrayList<>(balIds.size());
		List<String>keyCols=bal.getKeyCols();
		StringBuilder cols=new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols,","));
		QFilter fs=new QFilter("id","in",balIds);
		DataSet balData=null;
		try{
			balData=QueryServiceHelper.queryDataSet("checkBalKeyCol", bal.getName(), cols.toString(), fs.toArray(), null);
			for(Row row:balData) {
				String newKey=BalKeyHandle.calKeyStr(row, keyCols);
				// A null stored keycol counts as a mismatch, since equals(null) is false.
				if(!newKey.equals(row.getString("keycol"))) {
					resultId.add(row.getLong("id"));
				}
			}
		}finally {
			if(balData!=null) {
				balData.close();
			}
		}
		return resultId;
		
	}
	
	/**
	 * 检查明细数据是否准确
	 * @param bal
	 * @param balIds
	 * @return
	 */
	public static List<String> checkSpDataSumBal(BalanceTB bal,List<?> balIds){
		// Real-time balances are checked before period balances; a table that is neither gets null
		// rather than an empty list.
		if(bal.isRealBal()) {
			return checkSpDataSumRealBal(bal, balIds);
		}else if(bal.isPerBal()) {
			return checkSpDataSumPerBal(bal, balIds);
		}
		return null;
		
	}
	/**
	 * 修复KEYCOL
	 * @param bal
	 * @param balIds
	 */
	public static void repairBalKeyCol(BalanceTB bal,Collection<?> balIds) {
		// A null or empty id collection returns at once, so no query runs with an empty IN filter.
		if(balIds==null||balIds.isEmpty()) {
			return;
		}
		if(bal.isPerBal()) {
			repairPerBalKeyCol(bal, balIds);
		}else if(bal.isRealBal()) {
			repairRealBalKeyCol(bal, balIds);
		}
	}
	
	/**
	 * 修复明细数据
	 * @param bal
	 * @param balIds 明细数据
	 */
	public static void repairSpDataSumBal(BalanceTB bal, Collection<? extends Object> balIds) {
		// Ids are first turned into keycols with a direct SQL read on fid, so the repair covers
		// every record sharing those keycols, which for a period balance means every period of
		// each key.
		List<String> keycols = getKeycols(bal, balIds);
		// 更新明细记录
		repairSpDataSumBalByKey(bal, keycols);
	}
	
	/**
	 * 修复指定KEYCOL
	 * @param bal
	 * @param keycols
	 */
	public static void repairSpDataSumBalByKey(BalanceTB bal, List<String> keycols) {
		if(bal.isRealBal()) {
			repairRealBalRecord(bal, keycols);
		}else if(bal.isPerBal()) {
			repairPerBalRecord(bal, keycols);
		}
	}
	
	/**
	 * 修复回滚数据
	 * @param rule
	 * @param billId 回滚的单据ID
	 */
	public static void repair4rollBack(UpdateRule rule,Collection<?> billId) {
		// The bill ids are copied into a new HashSet, so duplicate ids collapse into one entry
		// before the re-update runs.
		BalReUpdateParam param=new BalReUpdateParam(new HashSet(billId),null,true);
		param.addReUpdateRules(rule);
		BalManager.doReUpdate(param);
	}
	
	/**
	 * 修复回滚数据
	 * @param rules
	 * @param billId 回滚的单据ID
	 */
	public static void repair4rollBack(List<UpdateRule> rules,Collection<?> billId) {
		// Same as the single-rule variant, but every rule in the list is re-run over the same bill
		// id set.
		BalReUpdateParam param=new BalReUpdateParam(new HashSet(billId),null,true);
		param.addReUpdateRules(rules);
		BalManager.doReUpdate(param);
	}
	
	/**
	 * 修复快照数据
	 * @param rule
	 * @param billIds
	 */
	public static void repairBillCreateSpData(UpdateRule rule,Set<Object> billIds) {
		// A disabled rule is rejected with KDBizException before any re-update starts.
		if(!rule.isEnable()) {
			throw new KDBizException(ResManager.loadKDString("规则不能是禁用的。", "BalCheckRepairManager_0",
					"bos-biz-balance", new Object[0]));
		}
		BalReUpdateParam param=new BalReUpdateParam();
		param.setBillIds(billIds);
		param.addReUpdateRules(rule);
		param.setEnableUpdatedFs(true);
		BalManager.doReUpdate(param);
	}
	
	/**
	 * 修复期间余额数据
	 * @param bal
	 * @param keycols
	 */
	private static void repairPerBalRecord(BalanceTB bal,List<String> keycols) {
		// Receives ids of surplus records that share a keycol and period with another record; they
		// are deleted inside the transaction below.
		Map<Long, String> duplicateData=new HashMap<>();
		// Each row of this dataset holds, per keycol and period, the balance id (0 when no balance
		// record exists for that period) and snapshot-minus-balance differences for the end period
		// and every quantity column.
		DataSet balData=buildSpDataSumPerBalData(bal, keycols, duplicateData);
		try{
			Set<String> checkCol=bal.getColsByDataType(BizDataType.ENDPER,BizDataType.INIT,
					BizDataType.IN,BizDataType.OUT,BizDataType.BAL,BizDataType.YEAR_IN,BizDataType.YEAR_OUT);
			Map<String,List<String>> updateQtySql=getUpdateQtySql(bal, checkCol);
			Map<String,List<Object[]>> sqlParams=initParamMap(updateQtySql.keySet(),keycols.size());
			String modifyTimeCol=bal.getModifyTimeCol();
			// Collects the ids that get at least one increment, sorted and without repeats; it
			// stays null when the table has no modify-time column, and then no timestamp update is
			// built.
			TreeSet<Long> ids = modifyTimeCol==null?null:new TreeSet<>();
			List<DynamicObject> balRecords = new ArrayList<>(16);
			for(Row row:balData) {
				long id=row.getLong("id");
				// An id of 0 means the period exists only in the snapshot, so a new record is
				// built with a fresh global id and the increments below are aimed at that id.
				if(id==0) {
					id=getId();
					balRecords.add(buildNewBal(bal, id, row));
				}
				for(Entry<String,List<String>> entry:updateQtySql.entrySet()) {
					// The parameter array follows the column list of that statement, which
					// getUpdateQtySql ends with id, so its last slot is overwritten with the
					// record id for the WHERE fid=? clause.
					Object[] param=BalEngineUtil.parseQtyParam(row, entry.getValue(), checkCol);
					// When parseQtyParam returns null, the row adds nothing to that statement and
					// does not mark its id for a timestamp update.
					if(param!=null) {
						param[param.length-1]=id;
						sqlParams.get(entry.getKey()).add(param);
						if(ids!=null) {
							ids.add(id);
						}
					}
				}
			}
			// One extra statement stamps the current time on every touched record; it is stored in
			// the same map so it runs in the same batch loop as the increments.
			if(ids != null && ids.size()>0) {
				StringBuilder updateMt=new StringBuilder();
				updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ").append(bal.getColFieldMap().get(modifyTimeCol));
				updateMt.append(" =? WHERE ").append("fid").append(" =? ");
				List<Object[]> mtParams=new ArrayList<>(ids.size());
				Date now = new Date();
				for(Long tempId:ids) {
					mtParams.add(new Object[]{now,tempId});
				}
				sqlParams.put(updateMt.toString(), mtParams);
			}
			DBRoute db=bal.getDbRoute();
			// Deletes, inserts and updates share one new transaction; any failure marks it for
			// rollback and rethrows, so a partial repair is never committed.
			TXHandle tx =TX.requiresNew("reSumQty");
			try {
				//清除多余重复的数据
				if(!duplicateData.isEmpty()) {
					// Duplicates are removed first, so the increments below only hit the record
					// kept for each keycol and period.
					String delSql="DELETE FROM "+bal.getTb()+" WHERE FID "+QFUtil.getIdsFilter(duplicateData.keySet());
					DB.update(db, delSql);
				}
				//数据补录
				if(!balRecords.isEmpty()) {
					// New records are saved before the increment updates run, so those updates
					// also reach them; buildNewBal leaves their quantity columns unset.
					SaveServiceHelper.save(balRecords.toArray(new DynamicObject[0]));
				}
				//更新数据
				for(Entry<String,List<Object[]>> entry : sqlParams.entrySet()) {
					executeBatch(db, entry.getKey(),entry.getValue());
				}
			} catch (Throwable t) {
				tx.markRollback();
				throw t;
			} finally {
				tx.close();
			}
		}finally{
			balData.close();
		}
		
	}
	
	//修复时点余额数据
	private static void repairRealBalRecord(BalanceTB bal,List<String> keycols) {
		// Only OCC columns are compared for real-time balances, for which the balance holds the
		// total of the active snapshot rows of its keycol.
		Set<String> qtyCols=bal.getColsByDataType(BizDataType.OCC);
		Map<String,String> colFieldMap=bal.getColFieldMap();
		DataSet balQtyData=null;
		try{
			// First read of the balance rows; it is compared against a second read further down to
			// detect concurrent changes.
			balQtyData=getBalQtyData(bal, keycols, qtyCols);
			
			//校验明细表快照信息是否处于同步状态中
			checkTempSyncSpData(bal,keycols);
			
			List<String> balCols=new ArrayList<>(qtyCols.size());
			List<String> spCols=new ArrayList<>(qtyCols.size());
			balCols.add("keycol");
			spCols.add(buildAs("fkeycol", "keycol"));
			for(String qtyCol:qtyCols) {
				// Balance quantities are negated so that summing them with snapshot rows per
				// keycol gives snapshot minus balance; e.g. stored 10 and snapshots 4 and 7 give
				// -10+4+7=1.
				balCols.add(buildAs("-"+qtyCol,qtyCol));
				spCols.add(buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)),qtyCol));
			}
			DBRoute db=bal.getDbRoute();
			SqlBuilder sql=new SqlBuilder();
			sql.append("SELECT",new Object[0]).append(String.join(",",spCols),new Object[0]).append("FROM",new Object[0]);
			sql.append(bal.getSnapshotTb(),new Object[0]).append("WHERE",new Object[0]);
			sql.appendIn("fkeycol", keycols.toArray());
			sql.append("AND",new Object[0]).append("fstatus=?",new Object[]{"A"});
			DataSet spQtyData=DB.queryDataSet("reSumQty", db, sql);
			//判断余额数据是否已发生变化
			checkBalExpire(balQtyData.copy(), getBalQtyData(bal, keycols, qtyCols));
			balQtyData=balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);
			GroupbyDataSet groupData=balQtyData.groupBy(new String[] { "keycol"});
			for(String qty:qtyCols) {
				groupData=groupData.sum(qty);
			}
			balQtyData=groupData.finish();
			// The update statements come ready-made from the table model; each adds its parameters
			// to the current column values, so a difference of 1 turns a stored 10 into 11.
			Map<String,List<String>> updateQtySql=bal.getUpdateQtySql();
			Map<String,List<Object[]>> sqlParams=initParamMap(updateQtySql.keySet(),keycols.size());
			Object[] param=null;
			String modifyTimeCol=bal.getModifyTimeCol();
			// Real-time records are stamped by keycol rather than by id, so this set holds
			// keycols.
			TreeSet<String> keys = modifyTimeCol==null?null:new TreeSet<>();
			for(Row row:balQtyData) {
				for(Entry<String,List<String>> entry:updateQtySql.entrySet()) {
					param=BalEngineUtil.parseQtyParam(row,entry.getValue(),qtyCols);
					if(param!=null) {
						sqlParams.get(entry.getKey()).add(param);
						if(keys!=null) {
							keys.add(row.getString("keycol"));
						}
					}
				}
			}
			if(keys != null && keys.size()>0) {
				StringBuilder updateMt=new StringBuilder();
				updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ").append(bal.getColFieldMap().get(modifyTimeCol));
				updateMt.append(" =? WHERE ").append("fkeycol").append(" =? ");
				List<Object[]> mtParams=new ArrayList<>(keys.size());
				Date now = new Date();
				for(String key:keys) {
					mtParams.add(new Object[]{now,key});
				}
				sqlParams.put(updateMt.toString(), mtParams);
			}
			// All increment and timestamp batches run in one new transaction that is rolled back
			// and rethrown on any failure.
			TXHandle tx =TX.requiresNew("reSumQty");
			try {
				
				for(Entry<String,List<Object[]>> entry : sqlParams.entrySet()) {
					executeBatch(db, entry.getKey(),entry.getValue());
				}
			} catch (Throwable t) {
				tx.markRollback();
				throw t;
			} finally {
				tx.close();
			}
		}finally {
			if(balQtyData!=null) {
				balQtyData.close();
			}
		}
		
	}
	
	/**
	 * Gives every SQL text its own empty parameter list, presized to the number of keycols.
	 */
	private static Map<String,List<Object[]>> initParamMap(Set<String> sqls,int paramSize){
		Map<String,List<Object[]>> sqlAndParams=new HashMap<>(sqls.size());
		for(String sql:sqls) {
			sqlAndParams.put(sql, new ArrayList<>(paramSize));
		}
		return sqlAndParams;
	}
	
	private static void executeBatch(DBRoute db,String sql,List<Object[]> param) {
		// A null list runs the statement once without parameters; an empty list is skipped, so a
		// statement no row contributed to is never run.
		if(param==null) {
			DB.execute(db, sql);
		}else if(!param.isEmpty()) {
			DB.executeBatch(db, sql, param);
		}
	}

	private static long getId() {
		return DB.genGlobalLongId();
	}
	
	/**
	 * Copies the MAIN, DIM, AUX, COVER and RDD values from one existing record with the same
	 * keycol, so those values are shared by every period of that keycol. It then sets the new id,
	 * the row's period, the keycol and, if present, the modify time.
	 */
	private static DynamicObject buildNewBal(BalanceTB bal,long id,Row row) {
		Set<String> cols=bal.getColsByDataType(BizDataType.MAIN,BizDataType.DIM,BizDataType.AUX,
				BizDataType.COVER,BizDataType.RDD);
		String keycol=row.getString("keycol");
		QFilter fs=new QFilter("keycol","=",keycol);
		DynamicObject record=BusinessDataServiceHelper.newDynamicObject(bal.getName());
		DynamicObject info=QueryServiceHelper.queryOne(bal.getName(), String.join(",",cols), fs.toArray());
		for(String col:cols) {
			record.set(col, info.get(col));
		}
		record.set("id", id);
		String periodCol=bal.getPeriodCol();
		record.set(periodCol, row.getInteger(periodCol));
		record.set("keycol", keycol);
		String modifyTimeCol = bal.getModifyTimeCol();
		if(modifyTimeCol!=null) {
			record.set(modifyTimeCol, new Date());
		}
		return record;
	}
	
	/**
	 * Groups quantity columns by the table suffix from getColTbMap, so columns stored in the same
	 * physical table end up in one UPDATE.
	 */
	private static void groupCols(BalanceTB bal,Map<String,List<String>> colsGroup,Collection<String> cols) {
		Map<String,String> colTbMap=bal.getColTbMap();
		for(String qtyCol:cols) {
			String tempTb=colTbMap.get(qtyCol);
			List<String> tempCols = colsGroup.computeIfAbsent(tempTb,k->new ArrayList<>(16));
			tempCols.add(qtyCol);
		}
	}
	
	/**
	 * Builds one UPDATE per table suffix, mapped to its column list with id appended; e.g. columns
	 * qty and qtyin on suffix "" give UPDATE tb SET fqty=fqty+? ,fqtyin=fqtyin+? WHERE fid=? with
	 * list [qty, qtyin, id].
	 */
	private static Map<String, List<String>> getUpdateQtySql(BalanceTB bal,Set<String> checkCols){
		Map<String, List<String>> colGroup=new HashMap<>(4);
		Map<String, List<String>> sqls=new HashMap<>(2);
		groupCols(bal, colGroup, checkCols);
		String suffix=null;
		List<String> cols=null;
		StringBuilder sql=null;
		Map<String,String> colFieldMap=bal.getColFieldMap();
		for(Entry<String, List<String>> entry:colGroup.entrySet()) {
			suffix=entry.getKey();
			cols=entry.getValue();
			sql=new StringBuilder(" UPDATE ");
			sql.append(bal.getTb()).append(suffix).append(" SET ");
			String ftempcol=null;
			int i=0;
			for(String col:cols) {
				ftempcol=colFieldMap.get(col);
				if(i++!=0) {
					sql.append(",");
				}
				sql.append(ftempcol).append("=").append(ftempcol).append("+? ");
			}
			sql.append(" WHERE ").append("fid").append("=").append("? ");
			// Appending id keeps the column list aligned with the placeholders, which end with
			// fid.
			cols.add("id");
			sqls.put(sql.toString(), cols);
		}
		return sqls;
	}
	
	/**
	 * Collects (new key, id) pairs for the balance table and distinct (new key, old key) pairs for
	 * the snapshot table. Unlike the real-time path, it does not check whether the new keycol is
	 * already in use.
	 */
	private static void repairPerBalKeyCol(BalanceTB bal,Collection<?> balIds) {
		int size=balIds.size();
		List<String>keyCols=bal.getKeyCols();
		StringBuilder cols=new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols,","));
		QFilter fs=new QFilter("id","in",balIds);
		DataSet balanceData=null;
		try{
			balanceData=QueryServiceHelper.queryDataSet("repairPerBalKeyCol", bal.getName(), cols.toString(), fs.toArray(), null);
			String key=null;
			String oldKey=null;
			List<Object[]> balParam=new ArrayList<>(size);
			List<Object[]> spParam=new ArrayList<>(size);
			Set<String> paramSet=new HashSet<>(size);
			for(Row row:balanceData) {
				key=BalKeyHandle.calKeyStr(row, keyCols);
				oldKey=row.getString("keycol");
				if(!key.equals(oldKey)) {
					balParam.add(new Object[] {key,row.getLong("id")});
					// Many period records share one old keycol, so each old-to-new rename is sent
					// to the snapshot table only once.
					if(paramSet.add(key+oldKey)) {
						spParam.add(new Object[] {key,oldKey});
					}
				}
			}
			batchUpdateKeyCol(bal,balParam,spParam);
		}finally {
			if(balanceData!=null) {
				balanceData.close();
			}
		}
		
	}

	/**
	 * For real-time balances, two records must not end up with the same keycol, so conflicts are
	 * collected as [id, new key, old key, conflicting id] before anything is written.
	 */
	private static void repairRealBalKeyCol(BalanceTB bal,Collection<?> balIds) {
		int size=balIds.size();
		List<String>keyCols=bal.getKeyCols();
		StringBuilder cols=new StringBuilder();
		cols.append("id");
		cols.append(',').append("keycol");
		cols.append(',').append(StringUtils.join(keyCols,","));
		List<Object[]> msgs=new ArrayList<>();
		QFilter fs=new QFilter("id","in",balIds);
		DataSet balanceData=null;
		try{
			balanceData=QueryServiceHelper.queryDataSet("repairRealBalKeyCol", bal.getName(), cols.toString(), fs.toArray(), null);
			String key=null;
			String oldKey=null;
			Map<String,Object> newKeyMap=new HashMap<>(size);
			Map<Object,String> oldKeyMap=new HashMap<>(size);
			Object id=null;
			Object exsistKeyId=null;
			for(Row row:balanceData) {
				key=BalKeyHandle.calKeyStr(row, keyCols);
				oldKey=row.getString("keycol");
				id=row.getLong("id");
				if(!key.equals(oldKey)) {
					//目标KEYCOL是否已被其他的ID占用
					exsistKeyId=newKeyMap.get(key);
					if(exsistKeyId!=null) {
						msgs.add(new Object[] {id,key,oldKey,exsistKeyId});
						continue;
					}
					newKeyMap.put(key, id);
					oldKeyMap.put(id, oldKey);
				}
			}
			if(!newKeyMap.isEmpty()) {
				batchUpdateKeyCol(bal,msgs,newKeyMap,oldKeyMap);
			}
			if(!msgs.isEmpty()) {
				String msg=ResManager.loadKDString("重复KEYCOL中出现冲突,请根据日志先处理好冲突的KEYCOL", "RepairTaskHandle_0","bos-biz-balance", new Object[0]);
				throw new RuntimeException(msg);
			}
		}finally {
			if(balanceData!=null) {
				balanceData.close();
			}
		}
	}
	
	/**
	 * Drops new keys already stored in the table, and throws with the full conflict list if either
	 * this batch or the table produced any conflict. In that case no keycol is rewritten at all.
	 */
	private static void batchUpdateKeyCol(BalanceTB bal,List<Object[]> msgs,Map<String,Object> newKeyMap,Map<Object,String> oldKeyMap) {
		//检查目标KEYCOL是否已存在
		Set<String> exsistKey=checkExsistKeyCol(bal, msgs,newKeyMap,oldKeyMap);
		int len=newKeyMap.size()-exsistKey.size();
		
		List<Object[]> params=new ArrayList<>(len);
		List<Object[]> spParams=new ArrayList<>(len);
		
		String key=null;
		Object id=null;
		for(Entry<String,Object> entry:newKeyMap.entrySet()) {
			key=entry.getKey();
			if(exsistKey.contains(key)) {
				continue;
			}
			id=entry.getValue();
			params.add(new Object[] {key,id});
			spParams.add(new Object[] {key,oldKeyMap.get(id)});
		}
		
		if(!msgs.isEmpty()) {
			String msg=buildMsg(msgs);
			throw new RuntimeException(msg);
		}
		batchUpdateKeyCol(bal,params, spParams);
	}
	
	/**
	 * 构建KEYCOL冲突信息
	 * @param msgs
	 * @return
	 */
	private static String buildMsg(List<Object[]> msgs) {
		// The message is a header followed by one line per conflict, its four values joined by
		// commas.
		StringBuilder msg=new StringBuilder();
		msg.append(ResManager.loadKDString("准备更新的ID，新计算的KEYCOL，历史的KEYCOL，冲突的ID。", "BalCheckRepairManager_3", "bos-biz-balance", new Object[0]));
		for(Object[] info:msgs) {
			msg.append("\r\n");
			msg.append(StringUtils.join(info,","));
		}
		return msg.toString();
	}
	
	/**
	 * Every stored record whose keycol equals one of the target keys is a conflict, even when that
	 * record is itself in this batch. Conflict rows stop being added once the list reaches 1000
	 * entries, but the key is still marked as taken.
	 */
	private static Set<String> checkExsistKeyCol(BalanceTB bal,List<Object[]> msgs,Map<String,Object> newKeyMap,Map<Object,String> oldKeyMap){
		Set<String> exsistKeys=new HashSet<>(newKeyMap.size());
		QFilter fs=new QFilter("keycol","in",newKeyMap.keySet());
		DataSet datas=QueryServiceHelper.queryDataSet("getExsistKeyCol", bal.getName(), "keycol,id", fs.toArray(), null);
		String key=null;
		Object id=null;
		try {
			for(Row row:datas) {
				key=row.getString("keycol");
				exsistKeys.add(key);
				id=newKeyMap.get(key);
				if(msgs.size() < 1000) {
					msgs.add(new Object[] {id,key,oldKeyMap.get(id),row.get("id")});
				}
			}
		} finally {
			if (datas != null) {
				datas.close();
			}
		}
		return exsistKeys;
	}
	
	/**
	 * Renames keycol in the balance table by fid and then in the snapshot table by old keycol,
	 * both in one new transaction; when params is empty nothing runs.
	 */
	private static void batchUpdateKeyCol(BalanceTB bal,List<Object[]> params,List<Object[]> spParams) {
		
		if(!params.isEmpty()) {
			TXHandle tx =TX.requiresNew("BAL_RECAL_KEYCOL");
			try{
				StringBuilder updateSql=new StringBuilder(" UPDATE ");
				updateSql.append(bal.getTb());
				updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ").append("fid").append(" = ? ");
				DB.executeBatch(bal.getDbRoute(), updateSql.toString(), params);
				updateSql=new StringBuilder(" UPDATE ");
				updateSql.append(bal.getSnapshotTb());
				updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ").append("fkeycol").append(" = ? ");
				DB.executeBatch(bal.getDbRoute(), updateSql.toString(), spParams);
			}catch(Throwable t) {
				tx.markRollback();
				throw t;
			}finally{
				tx.close();
			}
		}
	}
	
	/**
	 * A keycol is reported when any of its periods lacks a balance record (id 0) or shows a
	 * non-zero difference, and also when it has duplicate records. The set removes repeats across
	 * periods.
	 */
	private static List<String> checkSpDataSumPerBal(BalanceTB bal,List<?> balIds){
		Set<String> result=new HashSet<>(balIds.size());
		List<String> keycols=getKeycols(bal, balIds);
		Map<Long,String> duplicateData=new HashMap<>();
		DataSet balData=buildSpDataSumPerBalData(bal, keycols, duplicateData);
		try{
			String[] checkCol=bal.getColsByDataType(BizDataType.ENDPER,BizDataType.INIT,BizDataType.IN,
					BizDataType.OUT,BizDataType.BAL,BizDataType.YEAR_IN,BizDataType.YEAR_OUT).toArray(new String[0]);
			for(Row row:balData) {
				long id=row.getLong("id");
				if(id==0||!isAllZero(row, checkCol)) {
					result.add(row.getString("keycol"));
				}
			}
		}finally{
			balData.close();
		}
		result.addAll(duplicateData.values());
		return new ArrayList<>(result);
	}
	
	
	//生成待校验的期间余额数据集
	private static DataSet buildSpDataSumPerBalData(BalanceTB bal,List<String> keycols,Map<Long,String> duplicateData) {
		Map<String,String> colFieldMap=bal.getColFieldMap();
		String periodCol=bal.getPeriodCol();
		String endPeriodCol=bal.getEndPeriodCol();
		DBRoute db=bal.getDbRoute();
		Set<String> spQtyCols=bal.getColsByDataType(BizDataType.INIT,BizDataType.IN,BizDataType.OUT);
		Set<String> appendQtyCols=bal.getColsByDataType(BizDataType.BAL,BizDataType.YEAR_IN,BizDataType.YEAR_OUT);
		List<String> balSelectCols=new ArrayList<>(spQtyCols.size()+appendQtyCols.size()+2);
		balSelectCols.addAll(spQtyCols);
		balSelectCols.addAll(appendQtyCols);
		balSelectCols.add(periodCol);
		balSelectCols.add(endPeriodCol);
		
		List<String> spSelectCols=new ArrayList<>(spQtyCols.size()+2);
		List<String> spQtyCols4Check=new ArrayList<>(spQtyCols.size());
		for(String qtyCol:spQtyCols) {
			String asCol=buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)),qtyCol);
			spSelectCols.add(asCol);
			spQtyCols4Check.add(asCol);
		}
		spSelectCols.add(buildAs("fkeycol", "keycol"));
		spSelectCols.add(buildAs(colFieldMap.get(periodCol), periodCol));
		SqlBuilder sql=new SqlBuilder();
		sql.append("SELECT",new Object[0]).append(String.join(",",spSelectCols),new Object[0]).append("FROM",new Object[0]);
		sql.append(bal.getSnapshotTb(),new Object[0]).append("WHERE",new Object[0]);
		sql.appendIn("fkeycol", keycols.toArray());
		sql.append("AND",new Object[0]).append("fstatus=?",new Object[]{"A"});
		// Holds the first read of every balance record, duplicates included, keyed by id; it
		// serves both to rebuild the working dataset and for the change check.
		Map<Long,Object[]> rowDataCollect=new HashMap<>(100);
		DataSet tempBalData=getBalQtyData(bal, keycols, balSelectCols);
		//检查重复数据，以及收集一个明细数据的快照
		RowMeta rowMeta;
		try{
			rowMeta=tempBalData.getRowMeta();
			collectRowData(tempBalData,rowDataCollect,duplicateData,periodCol);
		}finally{
			tempBalData.close();
		}
		checkTempSyncSpData(bal, keycols);//检查余额快照数据是否处于同步状态中
		List<Object[]> balList=new ArrayList<>(rowDataCollect.size());
		for(Entry<Long,Object[]> entry:rowDataCollect.entrySet()) {
			//剔除重复数据
			if(!duplicateData.containsKey(entry.getKey())) {
				balList.add(entry.getValue());
			}
		}
		// The working dataset is rebuilt in memory from the collected rows, with the original row
		// meta, so the duplicates are excluded without another query.
		DataSet balData=Algo.create("buildSpDataSumPerBalData").createDataSet(balList, rowMeta);
		
		DataSet spData=DB.queryDataSet("reSumQty", db, sql);
		//对快照数据的空值做转化，避免在后面判断数据是否全部为0的时候出现判断错误
		spData=spData.map(new HandleNullMapFunc(spData.getRowMeta(),spQtyCols4Check));
		//判断明细数据是否已发生变化
		try {
			// This check removes matched entries from rowDataCollect, which is why balList was
			// built from it beforehand.
			checkBalExpire(rowDataCollect, getBalQtyData(bal, keycols, balSelectCols));
		} catch (KDBizException e) {
			spData.close();
			throw e;
		}
		
		
		// Rough capacity: each quantity column needs a plain and an sp_ entry, plus a few fixed
		// columns.
		int size=(spQtyCols.size()+appendQtyCols.size())*2+5;
		List<String> balCols=new ArrayList<>(size);
		List<String> spCols=new ArrayList<>(size);
		List<String> dValCols=new ArrayList<>(size);
		balCols.add("keycol");
		balCols.add(periodCol);
		
		spCols.add("keycol");
		spCols.add(periodCol);
		
		dValCols.add("keycol");
		dValCols.add(periodCol);
		
		balCols.add("id");
		// Snapshot rows carry id 0, so after summing per keycol and period the id is the balance
		// record's id, or 0 when only the snapshot has that period.
		spCols.add(asBalCol("0L","id"));
		
		dValCols.add("id"); //保留明细数据的真实ID
		balCols.add(endPeriodCol);
		// Zero placeholders on each side make both projections share the same column set, so after
		// the union and sum the plain columns carry balance values and the sp_ columns carry
		// snapshot values.
		balCols.add(asSpCol("0",endPeriodCol));
		spCols.add(asBalCol("0",endPeriodCol));
		spCols.add(asSpCol("0",endPeriodCol));
		dValCols.add(getDValCol(endPeriodCol));
		for(String qtyCol:spQtyCols) {
			balCols.add(qtyCol);
			balCols.add(asSpCol("0.0",qtyCol));
			spCols.add(asBalCol("0.0", qtyCol));
			// Only INIT, IN and OUT come from the snapshot; BAL and yearly sp_ columns start at
			// 0.0 and are filled by CalPerData.
			spCols.add(asSpCol(qtyCol,qtyCol));
			dValCols.add(getDValCol(qtyCol));
		}
		for(String qtyCol:appendQtyCols) {
			balCols.add(qtyCol);
			balCols.add(asSpCol("0.0",qtyCol));
			spCols.add(asBalCol("0.0", qtyCol));
			spCols.add(asSpCol("0.0",qtyCol));
			dValCols.add(getDValCol(qtyCol));
		}
		spData=spData.select(spCols.toArray(new String[0]));
		balData=balData.select(balCols.toArray(new String[0]));
		balData=balData.union(spData);
		String[] allCols=balData.getRowMeta().getFieldNames();
		GroupbyDataSet groupData=balData.groupBy(new String[] {"keycol",periodCol});
		for(String col:allCols) {
			if(col.equals("keycol")||col.equals(periodCol)) {
				continue;
			}
			groupData=groupData.sum(col);
		}
		balData=groupData.finish();
		//排序数据集，后面需要
		balData=balData.orderBy(new String[] {periodCol+" ASC"});
		//计算余额，按照期间排序后，便于计算期初值
		balData=balData.groupBy(new String[] {"keycol"}).reduceGroup(new CalPerData(balData.getRowMeta(),bal));
		// Each getDValCol expression yields sp_x - x named x; e.g. sp_bal 6 against stored bal 5
		// gives bal 1, while keycol, period and the real id pass through unchanged.
		balData=balData.select(dValCols.toArray(new String[0]));
		return balData;
	}
	
	/**
	 * Stores every row by id and marks as duplicate each row whose keycol plus period string was
	 * already seen. For example, with ids 7 and 9 both on key K in period 202401, whichever is
	 * read second lands in idKeycol.
	 */
	private static void collectRowData(DataSet balData,Map<Long,Object[]> rowDataCollect,Map<Long,String> idKeycol,String periodCol) {
		RowMeta rowMeta=balData.getRowMeta();
		int idIdx=rowMeta.getFieldIndex("id");
		int keyIdx=rowMeta.getFieldIndex("keycol");
		int periodIdx=rowMeta.getFieldIndex(periodCol);
		Set<String> keycolPeriodStr=new HashSet<>(100);
		for(Row row:balData) {
			Long id=row.getLong(idIdx);
			rowDataCollect.put(id, RowUtil.toArray(row));
			
			String keyCol=row.getString(keyIdx);
			String str=keyCol+row.getInteger(periodIdx);
			if(!keycolPeriodStr.add(str)) {
				idKeycol.put(id, keyCol);
			}
		}
	}
	
	//检查时点余额明细数据
	private static List<String> checkSpDataSumRealBal(BalanceTB bal,List<?> balIds) {
		// Same difference computation as the real-time repair, but it only reports keycols whose
		// summed OCC difference is non-zero; e.g. stored 10 against snapshots 4 and 7 leaves 1, so
		// that keycol is returned.
		List<String> keycols=getKeycols(bal, balIds);
		Set<String> qtyCols=bal.getColsByDataType(BizDataType.OCC);
		Map<String,String> colFieldMap=bal.getColFieldMap();
		DataSet balQtyData=null;
		try{
			balQtyData=getBalQtyData(bal, keycols, qtyCols);
			
			//校验明细表快照信息是否处于同步状态中
			checkTempSyncSpData(bal,keycols);
			
			List<String> balCols=new ArrayList<>(qtyCols.size());
			List<String> spCols=new ArrayList<>(qtyCols.size());
			balCols.add("keycol");
			spCols.add(buildAs("fkeycol", "keycol"));
			List<String> spQtyCols4Check=new ArrayList<>(qtyCols.size());
			for(String qtyCol:qtyCols) {
				balCols.add(buildAs("-"+qtyCol,qtyCol));
				String asCol=buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)),qtyCol);
				spCols.add(asCol);
				spQtyCols4Check.add(asCol);
			}
			DBRoute db=bal.getDbRoute();
			SqlBuilder sql=new SqlBuilder();
			sql.append("SELECT",new Object[0]).append(String.join(",",spCols),new Object[0]).append("FROM",new Object[0]);
			sql.append(bal.getSnapshotTb(),new Object[0]).append("WHERE",new Object[0]);
			sql.appendIn("fkeycol", keycols.toArray());
			sql.append("AND",new Object[0]).append("fstatus=?",new Object[]{"A"});
			DataSet spQtyData=DB.queryDataSet("reSumQty", db, sql);
			//对快照数据的空值做转化，避免在后面判断数据是否全部为0的时候出现判断错误
			spQtyData=spQtyData.map(new HandleNullMapFunc(spQtyData.getRowMeta(),spQtyCols4Check));
			//判断余额数据是否已发生变化
			checkBalExpire(balQtyData.copy(), getBalQtyData(bal, keycols, qtyCols));
			balQtyData=balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);
			GroupbyDataSet groupData=balQtyData.groupBy(new String[] { "keycol"});
			for(String qty:qtyCols) {
				groupData=groupData.sum(qty);
			}
			balQtyData=groupData.finish();
			String[] checkZeros=qtyCols.toArray(new String[0]);
			List<String> result=new ArrayList<>(8);
			for(Row row:balQtyData) {
				if(isAllZero(row, checkZeros)) {
					continue;
				}
				result.add(row.getString("keycol"));
			}
			return result;
		}finally {
			if(balQtyData!=null) {
				balQtyData.close();
			}
		}
	}
	
	/**
	 * 获取待检查的KEYCOL
	 * @param bal
	 * @param balIds
	 * @return
	 */
	private static List<String> getKeycols(BalanceTB bal,Collection<? extends Object> balIds){
		// Direct SQL read of fkeycol by fid; ids with no record add nothing, and ids sharing a
		// keycol add it repeatedly.
		List<String> keycols=new ArrayList<>(balIds.size());
		SqlBuilder sql=new SqlBuilder();
		sql.append("SELECT",new Object[0]).append("fkeycol",new Object[0]).append("FROM",new Object[0])
		.append(bal.getTb(),new Object[0]).append("WHERE",new Object[0])
		.appendIn("fid", balIds.toArray());
		DataSet data = DB.queryDataSet("getKeycols", bal.getDbRoute(), sql);
		try{
			for(Row row:data) {
				keycols.add(row.getString("fkeycol"));
			}
		}finally{
			data.close();
		}
		return keycols;
	}
	
	/**
	 * 检查待处理KEYCOL是否处于同步状态中
	 * @param bal
	 * @param keycols
	 */
	private static void checkTempSyncSpData(BalanceTB bal,List<String> keycols) {
		// Any temporary snapshot row with fsync 1 for these keycols means the snapshot is still
		// being written, so the first such keycol is named in a KDBizException and no sum is
		// computed.
		SqlBuilder sql=new SqlBuilder();
		sql.append("SELECT TOP 1 ",new Object[0]).append("fkeycol",new Object[0]).append("FROM",new Object[0])
		.append(bal.getTmpSnapshotTb(),new Object[0]);
		sql.append("WHERE",new Object[0]).appendIn("fkeycol", keycols.toArray());
		sql.append("AND",new Object[0]).append("fsync=?",new Object[] {"1"});
		DataSet data = DB.queryDataSet("checkAndFilter", bal.getDbRoute(), sql);
		try{
			if(data.hasNext()) {
				String key=data.next().getString(0);
				throw new KDBizException(ResManager.loadKDString("余额数据正在更新中，无法动态合计正确，请间隔几分钟后再重试，keycol={0}。", "BalCheckRepairManager_2", "bos-biz-balance", new Object[] {key}));
			}
		}finally{
			data.close();
		}
	}
	
	/**创建带别名的字段**/
	private static String buildAs(String col,String asCol){
		// Produces the select expression "col alias", e.g. buildAs("fkeycol","keycol") gives
		// "fkeycol keycol".
		return col+" "+asCol;
	}
	
	/**
	 * 判断余额数据是否准确，不准确就抛出异常
	 * @param balQtyData 当前数据
	 * @param balQtyDataNew 重新查询的数据，判断新旧数据是否是否发生了改变
	 */
	private static void checkBalExpire(DataSet balQtyData, DataSet balQtyDataNew) {
		// Turns the first read into a map from id to the full row values, which is the form the
		// map-based overload compares against.
		Map<Long,Object[]> rowData=new HashMap<>(100);
		for(Row row:balQtyData) {
			rowData.put(row.getLong("id"),RowUtil.toArray(row));
		}
		checkBalExpire(rowData, balQtyDataNew);
	}
	
	/**
	 * 判断余额数据是否准确，不准确就抛出异常
	 * @param rowData
	 * @param balQtyDataNew
	 */
	private static void checkBalExpire(Map<Long,Object[]> rowData, DataSet balQtyDataNew) {
		// Each re-read row must match, value by value, an entry of the first read, which is
		// removed once matched. It fails at the first unknown id or differing value, and any entry
		// left over means a record disappeared. The new dataset is closed before any throw.
		boolean expire=false;
		for(Row row:balQtyDataNew) {
			Long id=row.getLong("id");
			Object[] val=rowData.remove(id);
			if(val == null || !valEques(val,RowUtil.toArray(row))) {
				expire=true;
				break;
			}
		}
		balQtyDataNew.close();
		if(expire||!rowData.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("余额数据恰好正在更新中，请过几分钟后再重试。", "BalCheckRepairManager_1", "bos-biz-balance", new Object[0]));
		}
	}
	
	/**
	 * compareTo ignores scale, so 0.00 counts as zero.
	 */
	private static boolean isAllZero(Row row,String[] cols){
		for(String col:cols) {
			if(row.getBigDecimal(col).compareTo(BigDecimal.ZERO)!=0) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares position by position with null-aware equals; BigDecimal equals depends on scale, so
	 * 1.0 and 1.00 count as different.
	 */
	private static boolean valEques(Object[] val,Object[] newVal) {
		for(int i = 0; i < val.length; i++) {
			if(val[i] != null && !val[i].equals(newVal[i])
				|| newVal[i] != null && !newVal[i].equals(val[i]))
				return false;
		}
		return true;
	}
	
	// 查询明细数量数据，并对空值做转化
	private static DataSet getBalQtyData(BalanceTB bal,List<String> keycols,Collection<String> balSelectCols) {
		// id and keycol are always appended, since the change check keys on id and the sums group
		// by keycol.
		String selectCols= new StringBuilder().append(String.join(",", balSelectCols))
				.append(",").append("id")
				.append(",").append("keycol").toString();
		QFilter fs=new QFilter("keycol","in",keycols);
		DataSet data = QueryServiceHelper.queryDataSet("reSumQty", bal.getName(),selectCols, fs.toArray(), null);
		// Only quantity-type columns go through the null conversion; period and key columns keep
		// their values.
		data=data.map(new HandleNullMapFunc(data.getRowMeta(),filterQtyCols(bal,balSelectCols)));
		return data;
	}
	
	//过滤出数量字段
	private static List<String> filterQtyCols(BalanceTB bal,Collection<String> balSelectCols){
		Set<String> cols=bal.getColsByDataType(BizDataType.OCC,BizDataType.INIT,BizDataType.IN,BizDataType.OUT,
				BizDataType.BAL,BizDataType.YEAR_IN,BizDataType.YEAR_OUT);
		// Keeps the selected columns that belong to any of the seven quantity data types, in their
		// original order.
		return balSelectCols.stream().filter(col -> cols.contains(col)).collect(Collectors.toList());
	}
	
	/**
	 * E.g. asSpCol("qty") gives "sp_qty", the name looked up in the reduce row meta.
	 */
	private static String asSpCol(String col) {
		return SP_+col;
	}
	
	/**
	 * E.g. asSpCol("0.0","qty") gives "0.0 sp_qty", a constant column under the sp_ name.
	 */
	private static String asSpCol(String defVal,String col) {
		return defVal+" "+SP_+col;
	}
	
	/**
	 * E.g. asBalCol("0L","id") gives "0L id", a constant column under the plain name.
	 */
	private static String asBalCol(String defVal,String col) {
		return defVal+" "+col;
	}
	
	/**
	 * E.g. getDValCol("qty") gives "sp_qty-qty qty", the snapshot value minus the balance value.
	 */
	private static String getDValCol(String col) {
		return SP_+col+"-"+col+" "+col;
	}

	
	/**计算期间余额的期初、结存、结束期间及年度累计数据**/
	private static class CalPerData extends ReduceGroupFunctionWithCollector{

		private static final long serialVersionUID = 2735272525180497811L;
		/**
		 * Row meta of the ordered per-period dataset; the reduce returns rows in this same layout.
		 */
		private RowMeta rowMeta;

		//期初、收入、发出、结存字段下标
		private int[] idxQty;
		/**
		 * Indexes of the sp_ columns found by appending _in, _out and _bal to each INIT column
		 * name; they run parallel to idxQty.
		 */
		private int[] idxQtyIn;
		private int[] idxQtyOut;
		private int[] idxQtyBal;
		
		/**
		 * Parallel over YEAR_IN columns: the target sp_ column and the sp_ IN column it sums; -1
		 * in idxQtyYearIn marks a column without a matching INIT column.
		 */
		private int[] idxQtyYearIn;
		private int[] idxQtyIn4Year;
		
		/**
		 * Same pairing as the year-in arrays, for YEAR_OUT columns and their OUT sources.
		 */
		private int[] idxQtyYearOut;
		private int[] idxQtyOut4Year;
		
		private int idxPeriod;
		private int idxEndPeriod;
		
		public CalPerData(RowMeta rowMeta,BalanceTB bal) {
			this.rowMeta=rowMeta;
			this.buildIdx(bal);
		}

		/**
		 * Resolves every column by name in the row meta, so IN, OUT and BAL columns must be named
		 * as the INIT column plus _in, _out and _bal, prefixed with sp_.
		 */
		private void buildIdx(BalanceTB bal) {
			String periodCol=bal.getPeriodCol();
			String endPeriodCol=bal.getEndPeriodCol();
			idxPeriod=rowMeta.getFieldIndex(periodCol);
			idxEndPeriod=rowMeta.getFieldIndex(asSpCol(endPeriodCol));
			String[] qtys=bal.getColsByDataType(BizDataType.INIT).toArray(new String[0]);
			int len=qtys.length;
			idxQty=new int[len];
			idxQtyIn=new int[len];
			idxQtyOut=new int[len];
			idxQtyBal=new int[len];
			for(int i=0;i<len;i++) {
				idxQty[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]));
				idxQtyIn[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]+"_in"));
				idxQtyOut[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]+"_out"));
				idxQtyBal[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]+"_bal"));
				if(idxQtyYearIn!=null) {
					idxQtyYearIn[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]+"_yearin"));
				}
				if(idxQtyYearOut!=null) {
					idxQtyYearOut[i]=rowMeta.getFieldIndex(asSpCol(qtys[i]+"_yearout"));
				}
			}
			Set<String> yearInCols=bal.getColsByDataType(BizDataType.YEAR_IN);
			int colsSize=yearInCols.size();
			// When a table has no YEAR_IN columns the arrays stay null, and reduce then builds no
			// year-in totals.
			if(colsSize>0) {
				idxQtyYearIn=new int[colsSize];
				idxQtyIn4Year=new int[colsSize];
				int i=0;
				for(String yearInCol:yearInCols) {
					// A year column is tied to an INIT column only if its name is that column plus
					// "_yearin". Otherwise it gets -1, and sumYearData and setYearData skip it.
					int idx=findIdx(qtys,yearInCol, "_yearin");
					if(idx==-1) {
						idxQtyYearIn[i++]=-1;
						continue;
					}
					idxQtyYearIn[i]=rowMeta.getFieldIndex(asSpCol(yearInCol));
					idxQtyIn4Year[i]=idxQtyIn[idx];
					i++;
				}
			}
			Set<String> yearOutCols=bal.getColsByDataType(BizDataType.YEAR_OUT);
			colsSize=yearOutCols.size();
			if(colsSize>0) {
				idxQtyYearOut=new int[colsSize];
				idxQtyOut4Year=new int[colsSize];
				int i=0;
				for(String yearOutCol:yearOutCols) {
					int idx=findIdx(qtys,yearOutCol, "_yearout");
					if(idx==-1) {
						idxQtyYearOut[i++]=-1;
						continue;
					}
					idxQtyYearOut[i]=rowMeta.getFieldIndex(asSpCol(yearOutCol));
					idxQtyOut4Year[i]=idxQtyOut[idx];
					i++;
				}
			}
		}
		
		/**
		 * Returns the position of the INIT column whose name plus the suffix equals the year
		 * column, or -1 if there is none.
		 */
		private int findIdx(String[] qtys,String yearCol,String suffixYear) {
			int len=qtys.length;
			for(int i = 0; i < len; i++) {
				if(yearCol.equals(qtys[i]+suffixYear)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public RowMeta getResultRowMeta() {
			// The result keeps the input layout, because the reduce only overwrites values inside
			// each row.
			return rowMeta;
		}
		
		/**
		 * For each INIT column: sp_bal = sp_init + sp_in - sp_out; e.g. 0 + 5 - 2 = 3.
		 */
		private void setBalQty(Object[] data) {
			int len = idxQty.length;
			for(int i = 0; i < len; i++) {
				BigDecimal qty = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, data[idxQty[i]]);
				BigDecimal qtyIn = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, data[idxQtyIn[i]]);
				BigDecimal qtyOut = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, data[idxQtyOut[i]]);
				data[idxQtyBal[i]] = qty.add(qtyIn).subtract(qtyOut);
			}
		}
		
		/**
		 * Adds the previous period's sp_bal to this period's sp_init; e.g. a previous balance of 3
		 * and a snapshot opening of 0 give 3.
		 */
		private void setInitQty(List<Object[]> datas,int row) {
			Object[] currentRow = datas.get(row);
			Object[] preRow = datas.get(row-1);
			int len = idxQty.length;
			for(int i = 0; i < len; i++) {
				currentRow[idxQty[i]] = ((BigDecimal) DataType.convertValue(DataType.BigDecimalType, currentRow[idxQty[i]]))
						.add((BigDecimal) DataType.convertValue(DataType.BigDecimalType, preRow[idxQtyBal[i]]));
			}
		}

		@Override
		public void reduce(Iterator<Row> iterator, Collector ct) {
			// Receives all periods of one keycol in ascending order. The opening value is carried
			// before the balance is computed, so each balance builds on the one before.
			List<Object[]> datas=new ArrayList<>(60);
			Map<Integer,BigDecimal[]> yearInDatas=(idxQtyYearIn==null)?null:new HashMap<>(8);
			Map<Integer,BigDecimal[]> yearOutDatas=(idxQtyYearOut==null)?null:new HashMap<>(8);
			int i=0;
			while(iterator.hasNext()) {
				Object[] data = RowUtil.toArray(iterator.next());
				datas.add(data);
				if(i!=0) {
					setInitQty(datas,i);
				}
				setBalQty(data);
				// Year totals are summed over the whole group before any row is emitted, so every
				// row of a year gets that year's full total rather than a running one; e.g. in 5
				// in 202401 and 3 in 202402 put 8 on both rows.
				sumYearData(yearInDatas,yearOutDatas,data);
				i++;
			}
			//设置结束期间
			setEndPeriod(datas);
			for(Object[] rowData:datas) {
				setYearData(yearInDatas,yearOutDatas,rowData);
				ct.collect(rowData);
			}
		}
		
		/**
		 * Each period ends where the next stored period starts; e.g. periods 202401 and 202403
		 * give 202401 an end of 202403.
		 */
		private void setEndPeriod(List<Object[]> datas) {
			int len=datas.size();
			for(int i = 0; i < len; i++) {
				Object[] data=datas.get(i);
				if(i==len-1) {
					// The last period of a keycol has no successor, so its end period is set to
					// END_PER, past any real period.
					data[idxEndPeriod]=BalEngine.END_PER;
				}else {
					data[idxEndPeriod]=datas.get(i+1)[idxPeriod];
				}
			}
		}
		
		//得到期间所属的年度
		private Integer parseYearInfo(Object val) {
			// Drops the last two digits of the period; e.g. 202403 maps to 202400, which is used
			// as the year key.
			return ((Integer) DataType.convertValue(DataType.IntegerType, val)).intValue()/100*100;
		}
		
		//将数据设置到明细数据集中
		private void setYearData(Map<Integer,BigDecimal[]> yearInDatas,Map<Integer,BigDecimal[]> yearOutDatas,Object[] rowData) {
			Integer year=null;
			if(idxQtyYearIn!=null) {
				year=parseYearInfo(rowData[idxPeriod]);
				BigDecimal[] yearInData=yearInDatas.get(year);
				int len=idxQtyYearIn.length;
				for(int i=0; i < len; i++) {
					if(idxQtyYearIn[i]>=0) {
						rowData[idxQtyYearIn[i]]=yearInData[i];
					}
				}
			}
			if(idxQtyYearOut!=null) {
				year=(year==null)?parseYearInfo(rowData[idxPeriod]):year;
				BigDecimal[] yearOutData=yearOutDatas.get(year);
				int len=idxQtyYearOut.length;
				for(int i=0; i < len; i++) {
					if(idxQtyYearOut[i]>=0) {
						rowData[idxQtyYearOut[i]]=yearOutData[i];
					}
				}
			}
		}
		
		/**
		 * Fresh zero totals for a year not seen before in this group.
		 */
		private BigDecimal[] initYearQty(int len) {
			BigDecimal[] zeroData=new BigDecimal[len];
			for(int i = 0; i < len; i++) {
				zeroData[i]=BigDecimal.ZERO;
			}
			return zeroData;
		}
		
		/**
		 * Adds each row's sp_ IN and OUT values to the running totals of that row's year, skipping
		 * year columns marked -1.
		 */
		private void sumYearData(Map<Integer,BigDecimal[]> yearInDatas,Map<Integer,BigDecimal[]> yearOutDatas,Object[] rowData) {
			//按年度累计收入、发出数据
			Integer year=null;
			if(idxQtyYearIn!=null) {
				year=parseYearInfo(rowData[idxPeriod]);
				final int qtyYearInSize = idxQtyYearIn.length;
				BigDecimal[] yearInData=yearInDatas.computeIfAbsent(year, (key) -> (initYearQty(qtyYearInSize)));
				int len=idxQtyYearIn.length;
				for(int i = 0; i < len; i++) {
					if(idxQtyYearIn[i]>=0) {
						yearInData[i]=yearInData[i].add((BigDecimal) DataType.convertValue(DataType.BigDecimalType, rowData[idxQtyIn4Year[i]]));
					}
				}
			}
			if(idxQtyYearOut!=null) {
				year=(year==null)?parseYearInfo(rowData[idxPeriod]):year;
				final int qtyYearOutSize = idxQtyYearOut.length;
				BigDecimal[] yearOutData=yearOutDatas.computeIfAbsent(year, (key) -> (initYearQty(qtyYearOutSize)));
				int len=idxQtyYearOut.length;
				for(int i = 0; i < len; i++) {
					if(idxQtyYearOut[i]>=0) {
						yearOutData[i]=yearOutData[i].add((BigDecimal) DataType.convertValue(DataType.BigDecimalType, rowData[idxQtyOut4Year[i]]));
					}
				}
			}
		}
	}
}
