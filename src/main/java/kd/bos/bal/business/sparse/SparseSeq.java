/*
 * Builds and reads a store table of key boundaries that splits the rows of a source table into
 * ranges for extraction in batches. getSparseSeq looks up or creates a bal_sparse_seq record and
 * its store table. It then appends boundary keys past the largest one already stored and opens an
 * ascending read of them. The caller loops hasNext and next to get [from, to] pairs and then
 * closes the object to end the read. reBuildSparseSeq instead truncates an existing store table
 * and refills it without opening that read, and next depends on that read.
 */
package kd.bos.bal.business.sparse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 * 根据参数缓存使用的ID集合，用于流水提取时使用
 * 
 *
 */
public class SparseSeq implements AutoCloseable, Iterator<long[]> {

	private long id;

	/**
	 * Rows per range. The default 10000 is replaced by the stored sparsesize when a record already
	 * exists, and the value is built into selectSQL.
	 */
	private int sparseSize = 10000;

	private String entity;

	private String entityTb;

	private String actualTb;

	private DBRoute dbRoute;

	private String storeTb;

	private String sparseCol;

	private DataSet sparseData;

	private String saveSQL;

	private String selectSQL;

	/**
	 * Lower bound of the next range. It starts at 0 and moves to each boundary returned by next.
	 */
	private long from;

	/**
	 * Set to Long.MAX_VALUE only once the stored boundaries run out, and that ends the iteration.
	 */
	private long to;

	public void setEntityName(String entityName) {
		this.entity = entityName;
		if (this.entity != null) {
			this.entity = this.entity.toLowerCase(Locale.ENGLISH);
		}
	}

	public long getId() {
		return this.id;
	}

	private SparseSeq(SparseSeqParam param) {
		this.entity = param.getEntity();
		this.entityTb = param.getEntityTb();
		this.actualTb = param.getActualtb();
		this.dbRoute = param.getDBRoute();
		this.sparseCol = param.getSparseCol();
	}

	private SparseSeq() {

	}

	/**
	 * 通过传入的参数生成缓存主键值，用于在生成流水时分包提取
	 * 
	 * @param param 缓存参数
	 * @return SparseSeq对象
	 */
	public static SparseSeq getSparseSeq(SparseSeqParam param) {

		SparseSeq seg = new SparseSeq(param);
		seg.buildSparseData();

		return seg;
	}

	/**
	 * 根据已有的缓存记录清空存储表并重新生成缓存主键值
	 * 
	 * @param sparseSeqInfo 缓存记录
	 */
	public static void reBuildSparseSeq(DynamicObject sparseSeqInfo) {
		// initParam looks up the record again by actualtb, dbkey and sparsecol, so storeTb and id
		// end up taken from that lookup and not only from sparseSeqInfo.
		try (SparseSeq sparseSeq = new SparseSeq()) {
			sparseSeq.dbRoute = DBRoute.of(sparseSeqInfo.getString("dbkey"));
			sparseSeq.actualTb = sparseSeqInfo.getString("actualtb");
			sparseSeq.sparseCol = sparseSeqInfo.getString("sparsecol");
			sparseSeq.storeTb = sparseSeqInfo.getString("storetb");
			sparseSeq.id = sparseSeqInfo.getLong("id");
			sparseSeq.initParam();

			// The name check limits the truncate to tables that exist and whose name starts with
			// T_BAL.
			if (!isStoreTb(sparseSeq.storeTb)) {
				throw new KDBizException(
						ResManager.loadKDString("存储表{0}不符合规范，请人工检查清理。", "SparseSeq_0", "bos-biz-balance", sparseSeq.storeTb));
			}
			sparseSeq.clearStoreTb();
			sparseSeq.appendSparseData();
		}

	}

	/**
	 * Names are compared upper-cased, so the t_bal names made by buildName pass, while a null name
	 * throws NullPointerException.
	 */
	private static boolean isStoreTb(String tb) {
		tb = tb.toUpperCase(Locale.ENGLISH);
		return tb.startsWith("T_BAL") && DB.exitsTable(IBalance.BAL_DB, tb);
	}

	private static void dropTb(String tb) {
		try (TXHandle tx = TX.requiresNew("dropTb")) {
			DB.execute(IBalance.BAL_DB, "DROP TABLE " + tb);
		}
	}

	/**
	 * Drops only tables that pass the same T_BAL name and existence check, and ignores any other
	 * name without an error.
	 */
	public static void dropStoreTb(String tb) {
		if (isStoreTb(tb)) {

			dropTb(tb);
		}
	}

	private void clearStoreTb() {
		try (TXHandle tx = TX.requiresNew("clearStoreTb")) {
			DB.execute(IBalance.BAL_DB, "TRUNCATE TABLE " + storeTb);
		}
	}

	private void buildSparseData() {
		initParam();
		appendSparseData();
		setSparseData();
	}

	private void initParam() {

		this.storeTb = applyStoreTb();
		this.saveSQL = "INSERT " + this.storeTb + "(FSEG) VALUES (?)";
		// Takes one value of sparseCol above the given key, using the TOP 1,sparseSize clause in
		// ascending order, and that value becomes the next boundary.
		this.selectSQL = "SELECT TOP 1," + this.sparseSize + " " + this.sparseCol + " FROM " + this.actualTb
				+ " WHERE " + this.sparseCol + " > ? ORDER BY " + this.sparseCol + " ASC ";

	}

	private String applyStoreTb() {
		DynamicObject sparseInfo;

		String dbkey = this.dbRoute.getRouteKey();
		// 先查询有无记录
		QFilter fs = new QFilter("actualtb", "=", this.actualTb).and("dbkey", "=", dbkey).and("sparsecol",
				"=", this.sparseCol);
		// There is one record for each combination of actualtb, dbkey and sparsecol, and later
		// calls reuse its store table.
		sparseInfo = QueryServiceHelper.queryOne("bal_sparse_seq", "id,storetb,sparsesize", fs.toArray());
		if (sparseInfo == null) {
			sparseInfo = BusinessDataServiceHelper.newDynamicObject("bal_sparse_seq");
			sparseInfo.set("modifier", RequestContext.getOrCreate().getCurrUserId());
			sparseInfo.set("modifydate", new Date());
			sparseInfo.set("actualtb", this.actualTb);
			sparseInfo.set("entitytb", this.entityTb);
			sparseInfo.set("entity", this.entity);
			sparseInfo.set("sparsecol", this.sparseCol);
			sparseInfo.set("sparsesize", this.sparseSize);
			sparseInfo.set("dbkey", dbkey);
			String storeTb = createStroeTb(dbkey);
			sparseInfo.set("storetb", storeTb);

			try (TXHandle tx = TX.requiresNew("applyStoreTb")) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { sparseInfo });
				} catch (Throwable ex) {
					// If the save fails, the table created just above is dropped, so no store
					// table is left without a record, and the error is passed on.
					tx.markRollback();
					dropTb(storeTb);
					throw ex;
				}
			}

		} else {

			// If an existing record's table is gone, a new empty table with the same name is made,
			// and appendSparseData then fills it starting from 0.
			String tb = sparseInfo.getString("storetb").toUpperCase(Locale.ENGLISH);
			if (!DB.exitsTable(IBalance.BAL_DB, tb)) {
				createTb(tb);
			}
			this.sparseSize = sparseInfo.getInt("sparsesize");
		}
		this.id = sparseInfo.getLong("id");

		return sparseInfo.getString("storetb");
	}

	private String buildName() {
		return "t_bal" + DB.genGlobalLongId();
	}

	private String createStroeTb(String dbkey) {
		String tb = buildName().toUpperCase(Locale.ENGLISH);
		createTb(tb);
		return tb;
	}

	// 创建缓存表
	private void createTb(String tb) {

		try (TXHandle tx = TX.requiresNew("createTb")) {
			if (DB.exitsTable(IBalance.BAL_DB, tb)) {
				new KDBizException(
						ResManager.loadKDString("存储表{0}已存在。", "SparseSeq_1", "bos-biz-balance", tb));
			} else {

				// Creates a table with a single BIGINT column FSEG and passes it to P_ALTERPK with
				// FSEG, so each boundary is stored in the key column.
				String[] tbSQLs = new String[] {
						"IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + tb
								+ "') CREATE TABLE " + tb + " ( FSEG BIGINT NOT NULL DEFAULT '0' ) ",
						"EXEC P_ALTERPK 'PK_" + tb + "', '" + tb + "', 'FSEG', '1' " };

				for (String tbSQL : tbSQLs) {
					executeSql(IBalance.BAL_DB, tbSQL);
				}
			}
			// 再次检查
			if (!DB.exitsTable(IBalance.BAL_DB, tb)) {
				throw new KDBizException(
						ResManager.loadKDString("存储表{0}创建失败。", "SparseSeq_2", "bos-biz-balance", tb));
			}
		}
	}

	private static void executeSql(DBRoute db, String sql) {
		DB.execute(db, sql);
	}

	/**
	 * Returns the largest stored boundary, or 0 when the table is empty, so appending carries on
	 * past what is stored and never inserts a key already present.
	 */
	private Long getLastId() {
		try (DataSet data = DB.queryDataSet("getLastId", IBalance.BAL_DB,
				"SELECT TOP 1 FSEG FROM " + this.storeTb + " ORDER BY FSEG DESC")) {
			if (data.hasNext()) {
				return data.next().getLong("FSEG");
			}
		}
		return 0L;

	}

	/**
	 * Walks the source keys one boundary at a time until the query returns no row. Inserts are
	 * flushed once the list passes 1000 entries, so each full batch holds 1001 rows and is saved
	 * in its own new transaction, and the remainder is saved at the end.
	 */
	private void appendSparseData() {
		int batchSave = 1000;
		Long lastId = getLastId();
		List<Object[]> idSegs = new ArrayList<>(batchSave);
		while (lastId != null) {
			lastId = buildSparseData(lastId);
			if (lastId != null) {
				idSegs.add(new Object[] { lastId });
			}

			if (idSegs.size() > batchSave) {
				saveSparseData(idSegs);
				idSegs.clear();
			}

		}
		if (idSegs.size() > 0) {
			saveSparseData(idSegs);
		}
	}

	private void saveSparseData(List<Object[]> sparseData) {
		try (TXHandle tx = TX.requiresNew("saveSparseData")) {
			DB.executeBatch(IBalance.BAL_DB, this.saveSQL, sparseData);
		}

	}

	/**
	 * Returns null when no key is above lastId, and that stops the loop in appendSparseData.
	 */
	private Long buildSparseData(Long lastId) {

		try (DataSet data = DB.queryDataSet("buildSparseData", this.dbRoute, this.selectSQL,
				new Object[] { lastId })) {
			if (data.hasNext()) {
				return data.next().getLong(this.sparseCol);
			}
			return null;
		}
	}

	private void setSparseData() {

		this.sparseData = DB.queryDataSet("setSparseData", IBalance.BAL_DB,
				"SELECT FSEG FROM " + this.storeTb + " ORDER BY FSEG ASC ");
	}

	/**
	 * Closes only the boundary read, so the store table and its record remain for later runs or
	 * for dropStoreTb.
	 */
	@Override
	public void close() {
		if (this.sparseData != null) {
			this.sparseData.close();
		}

	}

	@Override
	public boolean hasNext() {

		return this.to != Long.MAX_VALUE;
	}

	/**
	 * Each stored boundary b yields [from, b] and then becomes from. After the last one, a final
	 * [from, Long.MAX_VALUE] is returned and hasNext turns false. With boundaries 100 and 200 this
	 * gives [0,100], [100,200], [200,MAX]. An empty store table gives the single pair [0,MAX].
	 */
	@Override
	public long[] next() {

		long[] fromTo = null;
		if (this.sparseData.hasNext()) {
			Row row = this.sparseData.next();
			long tempTo = row.getLong("FSEG");
			fromTo = new long[] { this.from, tempTo };
			this.from = tempTo;
		} else {
			this.to = Long.MAX_VALUE;
			fromTo = new long[] { this.from, this.to };
		}
		return fromTo;
	}

}
