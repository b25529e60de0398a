/*
 * Describes one balance table's runtime layout, loaded from its entity metadata and cached per
 * account and table number, with a version check that replaces a stale instance. getBalanceTB
 * compares the locally recorded version with the shared cache version and rebuilds through init
 * when they differ; init fills the column groupings, physical field names, extension-table
 * suffixes, period columns and plugin list in a fixed order. The remaining methods turn that
 * layout into parameterized UPDATE and INSERT statements, each returned as a map from SQL text to
 * the ordered logical names whose values bind its placeholders. They also create the per-route
 * auxiliary tables on first request, remembering which routes are done for the life of the
 * instance.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataType;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.balance.BalanceEntity;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.RuntimeBalanceInfoMeta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

@SdkPublic
public class BalanceTB implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Instances keyed by account id plus table number, so the same table number in two accounts is
	 * built and cached separately.
	 */
	private final static Map<String, BalanceTB> CACHE_TB = new ConcurrentHashMap<>();
	/**
	 * Version each cached instance was built for, under the same key as CACHE_TB; compared with
	 * the shared cache version on every lookup.
	 */
	private final static Map<String, Long> CAHCE_TB_VERSION = new ConcurrentHashMap<>();

	/**
	 * Stays -1 until getBalanceTB assigns the version before init; it is half of equals and
	 * hashCode, so two builds of one table from different versions are not equal.
	 */
	private Long version = -1L;
	/**
	 * 余额表编码
	 */
	private String name;

	/**
	 * 填报表数据库路由
	 */
	private DBRoute dbRoute;
	/**
	 * 填报表名
	 */
	private String tb;
	/**
	 * 余额快照表名
	 */
	private String snapshotTb;

	/**
	 * 维度列，已排序
	 */
	private List<String> keyCols;
	/**
	 * 键：逻辑列，值：实际列
	 */
	private Map<String, String> colFieldMap;

	/**
	 * 填报表占用写锁的字段
	 */
	private String mainOccCol;
	/**
	 * period或realtime
	 */
	private String type;
	/**
	 * 期间列，周期余额表才有
	 */
	private String periodCol;
	/**
	 * 结束期间列
	 */
	private String endPeriodCol;

	/**
	 * 修改时间列
	 */
	private String modifyTimeCol;
	/**
	 * 所有列按数据类型分类
	 */
	private Map<BizDataType, Set<String>> colType;
	/**
	 * true，周期余额表
	 * false，实时余额表
	 */
	private boolean isPerBal;
	/**
	 * key：逻辑列名
	 * value：扩展tb后缀集合，包括主表为""、分组表为_公式里的分组
	 */
	private Map<String, String> colTbMap;

	/**
	 * 是否开启
	 */
	private boolean enable;

	/**
	 * 存快照还是临时快照
	 */
	private String snapshotPolicy;

	/**
	 * 插件类
	 */
	private List<String> plugins;

	/**
	 * 维度数据类型，仅实时余额表
	 */
	private Map<String, DataType> keyColType;

	/**
	 * 覆盖字段类型
	 */
	private Map<String, DataType> coverColType;

	/**
	 * 是否只有主表
	 */
	private boolean onlyMainTb;
	/**
	 * 
	 * A是同步更新余额
	 * B是部分设置异步更新
	 * C是全部设置异步更新
	 */
	private String updateType = "A";
	
	/**
	 * Once init has run this is exactly one of "A", "B" or "C", because getBalanceInfo replaces
	 * any other policy with "A"; so exactly one of the three checks below returns true.
	 */
	public String getUpdateType() {
		return updateType;
	}

	public boolean isAsyncUpdate() {
		return "C".equals(updateType);
	}

	public boolean isPartAsyncUpdate() {
		return "B".equals(updateType);
	}

	public boolean isSyncUpdate() {
		return "A".equals(updateType);
	}

	/**
	 * Merges the columns of every given type into a fresh set, so callers may add to the result
	 * without touching colType. Null varargs or a type with no columns adds nothing, and the
	 * result is never null. colType must already be loaded, which init does before its first call
	 * here.
	 */
	public Set<String> getColsByDataType(BizDataType... types) {
		Set<String> cols = new HashSet<>(8);
		if (types != null) {
			for (BizDataType type : types) {
				Set<String> tempCols = colType.get(type);
				if (tempCols != null && !tempCols.isEmpty()) {
					cols.addAll(tempCols);
				}
			}
		}
		return cols;
	}

	public String getPeriodCol() {
		return periodCol;
	}

	public String getEndPeriodCol() {
		return endPeriodCol;
	}

	public Map<String, DataType> getKeyColType() {
		return keyColType;
	}

	public Map<String, DataType> getCoverColType() {
		return coverColType;
	}

	public Long getVersion() {
		return version;
	}

	/**
	 * Returns null when this JVM has not yet recorded a version for the table in the current
	 * account.
	 */
	public static Long getLocalVersion(String balanceTb) {
		String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
		return CAHCE_TB_VERSION.get(cacheKey);
	}

	/**
	 * Resolves a table in three cases. If the shared version is missing, the local instance is
	 * dropped and updateBalVersion supplies a fresh version that is recorded. If the shared
	 * version differs from the local one (local 5, shared 6, or local null), the instance is
	 * dropped and the shared version adopted. Otherwise the cached instance is kept. Any instance
	 * missing after that is built with the resolved version.
	 */
	public static BalanceTB getBalanceTB(String balanceTb) {
		String cacheKey = CacheKeyUtil.getAcctId() + balanceTb;
		Long localVersion = getLocalVersion(balanceTb);
		Long cacheVersion = BalanceRuleCacheUtils.getBalTBVersion(balanceTb);
		if (cacheVersion == null) {
			CACHE_TB.remove(cacheKey);
			localVersion = BalanceRuleCacheUtils.updateBalVersion(balanceTb);
			CAHCE_TB_VERSION.put(cacheKey, localVersion);
		} else {
			if (!cacheVersion.equals(localVersion)) {
				CACHE_TB.remove(cacheKey);
				localVersion = cacheVersion;
				CAHCE_TB_VERSION.put(cacheKey, localVersion);
			}
		}

		BalanceTB tb = CACHE_TB.get(cacheKey);
		if (tb == null) {
			// version is set before init, and the instance is put into the cache only after init
			// returns, so an exception from init leaves nothing cached.
			tb = new BalanceTB();
			tb.version = localVersion;
			tb.init(balanceTb);
			CACHE_TB.put(cacheKey, tb);
		}
		return tb;
	}

	private BalanceTB() {
	}

	/**
	 * Besides returning the balance info, this sets type, isPerBal and updateType as side effects,
	 * which init relies on before it reads any column group.
	 */
	private RuntimeBalanceInfoMeta getBalanceInfo(String balanceTb) {
		String id = new MetadataReader().loadIdByNumber(balanceTb, MetaCategory.Entity);
		EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
		BalanceEntity entity = (BalanceEntity) meta.getRootEntity();
		RuntimeBalanceInfoMeta balMeta = entity.buildBalanceInfoMeta(meta);
		this.type = entity.getBalanceType();

		// A null type fails both equals checks as well, so it is rejected with the same exception.
		if (!"period".equals(type) && !"realtime".equals(type)) {
			throw new KDBizException(
					ResManager.loadKDString("不支持的余额类型type={0}。", "BalanceTB_0", "bos-biz-balance", type));
		}
		this.isPerBal = "period".equals(type);
		this.updateType = entity.getUpdatePolicy();
		// Any policy other than the three known codes, null included, falls back to synchronous
		// update.
		if(!("A".equals(updateType) || "B".equals(updateType) || "C".equals(updateType))) {
			updateType =  "A";
		}
		return balMeta;
	}

	public String getType() {
		return type;
	}

	/**
	 * The order of steps matters: colType must be loaded before any getColsByDataType call,
	 * colFieldMap and colTbMap before setInsertCols and isOnlyMainTb, periodCol before
	 * setInsertCols, and modifyTimeCol before isOnlyMainTb. Moving a step earlier would make it
	 * read null fields.
	 */
	private void init(String balanceTb) {
		BalLogUtil.info("BalanceTB init start:" + balanceTb);
		RuntimeBalanceInfoMeta info = getBalanceInfo(balanceTb);
		// Reports the table as missing when the metadata yields no balance info.
		if (info == null) {
			throw new KDBizException(
					ResManager.loadKDString("余额表{0}不存在。", "BalanceTB_1", "bos-biz-balance", balanceTb));
		}
		this.name = balanceTb;

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(name);
		this.dbRoute = DBRoute.of(entityType.getDBRouteKey());
		this.tb = info.getTableName();
		this.snapshotTb = info.getSnapshotTable();
		this.snapshotPolicy = info.getSnapshotPolicy();
		// The table counts as enabled only when both the system status and the custom status are
		// "0".
		this.enable = "0".equals(info.getSysStatus()) && "0".equals(info.getCustStatus());

		this.colType = loadBizData(info.getFieldsXML());

		// 维度列（包括主维度）按名称排序
		List<String> localDimCols = new ArrayList<>(16);
		// Sorting gives the key columns the same order on every build, whatever order the metadata
		// set returns.
		localDimCols.addAll(getColsByDataType(BizDataType.DIM, BizDataType.MAIN));
		Collections.sort(localDimCols);
		this.keyCols = Collections.unmodifiableList(localDimCols);

		Map<String, IDataEntityProperty> cols = entityType.getAllFields();
		Map<String, String> colMap = new HashMap<>(cols.size());
		Map<String, String> colTbMap = new HashMap<>(cols.size());
		// Each field's logical name maps to its alias, which is the physical column, and to a
		// table suffix: "" for the main table or "_" plus its table group. For group "a" the
		// column lives in the table named tb + "_a".
		for (IDataEntityProperty col : cols.values()) {
			colMap.put(col.getName(), col.getAlias());
			String group = col.getTableGroup();
			colTbMap.put(col.getName(), group == null ? "" : ("_" + group));
		}
		this.colFieldMap = Collections.unmodifiableMap(colMap);
		this.colTbMap = Collections.unmodifiableMap(colTbMap);

		parsePlugins(info.getPluginClass());

		this.mainOccCol = info.getMainOccCol();
		if (isPerBal) {
			Set<String> col = getColsByDataType(BizDataType.PER);
			if (col.isEmpty()) {
				throw new KDBizException(
						ResManager.loadKDString("余额表{0}不存在期间字段，请检查元数据。", "BalanceTB_2", "bos-biz-balance", balanceTb));
			}
			// If several columns carry the period type, the one taken is the first in the set's
			// iteration order.
			this.periodCol = (String) col.toArray()[0];
			col = getColsByDataType(BizDataType.ENDPER);
			if (col.isEmpty()) {
				throw new KDBizException(ResManager.loadKDString("余额表{0}不存在结束期间字段，请检查元数据。", "BalanceTB_3", "bos-biz-balance",
						balanceTb));
			}
			this.endPeriodCol = (String) col.toArray()[0];
		} else {
			// Only realtime tables get key column types; for period tables keyColType stays null.
			this.keyColType = Collections.unmodifiableMap(buildColDataType(cols, keyCols));
		}
		// Throws if any cover column has no field in the entity type.
		this.coverColType = Collections.unmodifiableMap(buildColDataType(cols, getCoverCols()));

		Set<String> mtCols = getColsByDataType(BizDataType.MT);
		if (!mtCols.isEmpty()) {
			// The first modify-time column in set order is used; the field stays null when there
			// is none, which later disables every modify-time SET clause.
			this.modifyTimeCol = mtCols.toArray(new String[0])[0];
		}
		// Needs colFieldMap, the cover columns and, for period tables, periodCol, all set above.
		setInsertCols();
		this.onlyMainTb = isOnlyMainTb();
		
		initOccTb();

		BalLogUtil.info("BalanceTB init end");
	}

	/**
	 * 是否只有主表
	 */
	private boolean isOnlyMainTb() {
		// True only when every occupation, cover and modify-time column maps to the "" suffix. A
		// column missing from colTbMap yields null, which is not "", so it also counts as outside
		// the main table.
		Set<String> cols = getColsByDataType(BizDataType.OCC, BizDataType.COVER);
		// 修改时间字段也一并检查
		if (modifyTimeCol != null) {
			cols.add(modifyTimeCol);
		}
		for (String col : cols) {
			if (!"".equals(colTbMap.get(col))) {
				return false;
			}
		}
		return true;
	}

	public String getModifyTimeCol() {
		return modifyTimeCol;
	}

	/**
	 * Creates the lock table on the balance table's own route, unlike the other auxiliary tables,
	 * which take the route as an argument.
	 */
	private void checkAndCreateUpdateLockTb(String updateLockTb) {
		if (!DB.exitsTable(dbRoute, updateLockTb)) {
			String[] sqls = BalTbUtil.getCreateUpdateLockTbSQL(updateLockTb);
			BalTbUtil.executeDDL(dbRoute, sqls);
		}
	}

	/**
	 * One monitor per kind of auxiliary table, so creating one kind on a route does not wait for
	 * another kind.
	 */
	private final Object txTbLock = new Object();
	private final Object asyncInfoTbLock = new Object();
	private final Object tempAsyncInfoTbLock = new Object();

	/**
	 * Lazily set by getUpdateLockTb to the upper-cased "_kl" name.
	 */
	private String updateLockTb;

	/**
	 * Works with getOrCreateTxTb as a double check: that method tests the route set without the
	 * lock, and this method tests it again under the lock before asking the database, so
	 * concurrent callers for one route run the DDL at most once per instance.
	 */
	private void checkAndCreateTxTb(DBRoute occDb, String txTb) {
		BalLogUtil.info("checkAndCreateTxTb start : dbKey = " + occDb + "txTb = " + txTb);

		// The upper-cased name is used only for the existence check and the DDL; getOrCreateTxTb
		// returns the name in its original case.
		txTb = txTb.toUpperCase(Locale.ENGLISH);
		String dbKey = occDb.getRouteKey();
		synchronized (txTbLock) {
			if (!txTbCache.contains(dbKey)) {
				if (!DB.exitsTable(occDb, txTb)) {
					String[] sqls = BalTbUtil.getCreateTxTbSQL(txTb);
					BalTbUtil.executeDDL(occDb, sqls);
					// The route is recorded only after the DDL returns, so if executeDDL throws,
					// the next call tries again.
					txTbCache.add(dbKey);
					BalLogUtil.info("checkAndCreateTxTb success : dbKey = " + occDb + "txTb = " + txTb);
				} else {
					txTbCache.add(dbKey);
					BalLogUtil.info("checkAndCreateTxTb already exsist : dbKey = " + occDb + "txTb = " + txTb);

				}
			}
		}
	}

	/**
	 * Same double-checked create as checkAndCreateTxTb, for the "_as" table, with its own route
	 * set and monitor.
	 */
	private void checkAndCreateAsyncInfoTb(DBRoute occDb, String asyncInfoTb) {
		BalLogUtil.info("checkAndCreateAsyncInfoTb start : dbKey = " + occDb + "asyncInfoTb = " + asyncInfoTb);

		asyncInfoTb = asyncInfoTb.toUpperCase(Locale.ENGLISH);
		String dbKey = occDb.getRouteKey();
		synchronized (asyncInfoTbLock) {
			if (!asyncInfoTbCache.contains(dbKey)) {
				if (!DB.exitsTable(occDb, asyncInfoTb)) {
					String[] sqls = BalTbUtil.getCreateAsyncInfoTbSQL(asyncInfoTb);
					BalTbUtil.executeDDL(occDb, sqls);
					asyncInfoTbCache.add(dbKey);
					BalLogUtil.info(
							"checkAndCreateAsyncInfoTb success : dbKey = " + occDb + "asyncInfoTb = " + asyncInfoTb);

				} else {
					asyncInfoTbCache.add(dbKey);
					BalLogUtil.info("checkAndCreateAsyncInfoTb already exsist : dbKey = " + occDb + "asyncInfoTb = "
							+ asyncInfoTb);

				}
			}
		}
	}

	/**
	 * Same double-checked create as checkAndCreateTxTb, for the "_aq" table, with its own route
	 * set and monitor.
	 */
	private void checkAndCreateTempAsyncInfoTb(DBRoute occDb, String tempAasyncInfoTb) {
		BalLogUtil.info(
				"checkAndCreateTempAsyncInfoTb start : dbKey = " + occDb + "tempAasyncInfoTb = " + tempAasyncInfoTb);

		tempAasyncInfoTb = tempAasyncInfoTb.toUpperCase(Locale.ENGLISH);
		String dbKey = occDb.getRouteKey();
		synchronized (tempAsyncInfoTbLock) {
			if (!tempAsyncInfoTbCache.contains(dbKey)) {
				if (!DB.exitsTable(occDb, tempAasyncInfoTb)) {
					String[] sqls = BalTbUtil.getCreateTempAsyncInfoTbSQL(tempAasyncInfoTb);
					BalTbUtil.executeDDL(occDb, sqls);
					tempAsyncInfoTbCache.add(dbKey);
					BalLogUtil.info("checkAndCreateTempAsyncInfoTb success : dbKey = " + occDb + "tempAasyncInfoTb = "
							+ tempAasyncInfoTb);

				} else {
					tempAsyncInfoTbCache.add(dbKey);
					BalLogUtil.info("checkAndCreateTempAsyncInfoTb already exsist : dbKey = " + occDb
							+ "tempAasyncInfoTb = " + tempAasyncInfoTb);

				}
			}
		}
	}

	/**
	 * Maps each requested column to its dataset type. For a complex property, the referenced
	 * type's primary key property decides the type. Any column absent from the entity fields
	 * throws, naming the table and the column.
	 */
	private Map<String, DataType> buildColDataType(Map<String, IDataEntityProperty> colPros, Collection<String> cols) {
		Map<String, DataType> colDataTypes = new HashMap<>(32);
		for (String col : cols) {

			IDataEntityProperty o = colPros.get(col);
			if (o == null) {
				throw new KDBizException(ResManager.loadKDString("余额表{0}不存在字段{1}，请检查元数据。", "BalanceTB_4", "bos-biz-balance",
						name, col));
			}
			if (o instanceof IComplexProperty) {
				o = ((IComplexProperty) o).getComplexType().getPrimaryKey();
			}
			colDataTypes.put(col, DataSetDataType.getDataType(o.getPropertyType()));
		}
		return colDataTypes;
	}

	/**
	 * Built on first call: for tb "t_bal" the name is "T_BAL_KL", created on dbRoute if the table
	 * does not exist, then remembered for later calls.
	 */
	public String getUpdateLockTb() {
		if (this.updateLockTb == null) {
			String tb = getTb() + "_kl";
			tb = tb.toUpperCase(Locale.ENGLISH);
			checkAndCreateUpdateLockTb(tb);
			updateLockTb = tb;
		}

		return updateLockTb;
	}

	/**
	 * 初始化填报表关联的占用单据缓存
	 */
	private void initOccTb() {
		// Selects the occupation registrations recorded for this table's number.
		QFilter fs = new QFilter("bal", "=", name);   
		DynamicObjectCollection occInfos = QueryServiceHelper.query("bal_occurred_dbs", "app,type", fs.toArray());
		for (DynamicObject occInfo : occInfos) {
			// The key is app and type concatenated, and the value is the same string; for app "x"
			// and type "y" both are "xy".
			String cacheKey = occInfo.getString("app")+occInfo.getString("type");
			// A row whose concatenated key is empty is not cached.
			if(cacheKey.length()>0) {
				occAppCache.put(cacheKey, cacheKey);
			}
			
		}
	}

	/**
	 * These three sets hold route keys for which the matching auxiliary table is known to exist;
	 * they are filled under their monitors and read without them.
	 */
	private final Set<String> txTbCache = new HashSet<>(2);
	private final Set<String> asyncInfoTbCache = new HashSet<>(2);
	private final Set<String> tempAsyncInfoTbCache = new HashSet<>(2);
	/**
	 * The statement maps below stay null until first requested, and are then reused for the life
	 * of the instance.
	 */
	private Map<String, List<String>> updateSql;
	private Map<String, List<String>> updateSql4Rollback;
	private Map<String, List<String>> updateQtySql;
	private Map<String, List<String>> updateCoverSql;

	private Map<String, List<String>> updateModifyTimeSql;

	/**
	 * Returns tb + "_tx" in its original case; once a route is recorded, later calls for it skip
	 * the database check.
	 */
	public String getOrCreateTxTb(DBRoute occDb) {
		String dbKey = occDb.getRouteKey();
		String tb = getTb() + "_tx";
		if (txTbCache.contains(dbKey)) {
			return tb;
		}
		checkAndCreateTxTb(occDb, tb);
		return tb;
	}

	/**
	 * Same as getOrCreateTxTb for the "_as" table.
	 */
	public String getOrCreateAsyncInfoTb(DBRoute occDb) {
		String dbKey = occDb.getRouteKey();
		String tb = getTb() + "_as";
		if (asyncInfoTbCache.contains(dbKey)) {
			return tb;
		}
		checkAndCreateAsyncInfoTb(occDb, tb);
		return tb;
	}

	/**
	 * Same as getOrCreateTxTb for the "_aq" table.
	 */
	public String getOrCreateTempAsyncInfoTb(DBRoute occDb) {
		String dbKey = occDb.getRouteKey();
		String tb = getTb() + "_aq";
		if (tempAsyncInfoTbCache.contains(dbKey)) {
			return tb;
		}
		checkAndCreateTempAsyncInfoTb(occDb, tb);
		return tb;
	}

	/**
	 * 快照策略
	 */
	public String getSnapshotPolicy() {
		return snapshotPolicy;
	}

	public String getMainOccCol() {
		return mainOccCol;
	}

	private Map<BizDataType, Set<String>> loadBizData(String fieldsXML) {
		// Despite the parameter name, the text is parsed as a JSON object mapping each logical
		// column name to a type code.
		Map<String, String> dataMap = SerializationUtils.fromJsonString(fieldsXML, Map.class);
		Map<BizDataType, Set<String>> result = new HashMap<>(8);

		// Inverts column-to-type into type-to-columns, so two columns with the same code end up in
		// one set.
		for (Map.Entry<String, String> data : dataMap.entrySet()) {
			BizDataType bizType = BizDataType.getType(data.getValue());
			Set<String> cols = result.get(bizType);
			if (cols == null) {
				cols = new HashSet<>();
				result.put(bizType, cols);
			}
			cols.add(data.getKey());
		}
		return result;
	}

	private void parsePlugins(String plugins) {
		// A blank value gives an empty immutable list; anything else is parsed as a JSON array of
		// class names.
		if (!StringUtils.isBlank(plugins)) {
			List<String> tempPlugins = SerializationUtils.fromJsonStringToList(plugins, String.class);
			this.plugins = Collections.unmodifiableList(tempPlugins);
		} else {
			this.plugins = Collections.emptyList();
		}
	}

	public List<String> getPlugins() {
		return plugins;
	}

	public Map<String, String> getColFieldMap() {
		return colFieldMap;
	}

	public String getName() {
		return name;
	}

	public String getTb() {
		return tb;
	}

	public String getSnapshotTb() {
		return snapshotTb;
	}

	/**
	 * Target table of getInsertSql.
	 */
	public String getTmpSnapshotTb() {
		return tb + "_tp";
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public List<String> getKeyCols() {
		return keyCols;
	}

	public Set<String> getOccCols() {
		return getColsByDataType(BizDataType.OCC);
	}

	public Set<String> getCoverCols() {
		return getColsByDataType(BizDataType.COVER);
	}

	/**
	 * Used for the snapshot field of each quantity column: physical name plus "_sp".
	 */
	public static String parse2SnapName(String flag) {
		return flag + "_sp";
	}

	/**
	 * Built from name and version only, in step with equals, so versions of the same table hash
	 * differently.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BalanceTB other = (BalanceTB) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}

	public boolean isEnable() {
		return enable;
	}

	public Map<String, String> getColTbMap() {
		return colTbMap;
	}

	/**
	 * Period tables bind their INIT columns as quantities and realtime tables their OCC columns;
	 * no cover column and no modify-time clause is included.
	 */
	public Map<String, List<String>> getUpdateQtySql() {
		if (updateQtySql == null) {
			Set<String> qtyCols = isPerBal ? getColsByDataType(BizDataType.INIT) : getColsByDataType(BizDataType.OCC);
			updateQtySql = parseUpdateSql(qtyCols, Collections.emptySet(), false);
		}
		return updateQtySql;
	}

	/**
	 * For a period table the statement touches the given period and every later one, binding
	 * modify time, keycol, then period. With no modify-time column the cached result is an empty
	 * map.
	 */
	public Map<String, List<String>> getUpdateModifyTimeSql() {
		if (updateModifyTimeSql == null) {
			Map<String, List<String>> tempSqls;
			if (modifyTimeCol == null) {
				tempSqls = Collections.emptyMap();
			} else {
				tempSqls = new HashMap<>(1);

				List<String> cols = new ArrayList<>(3);
				StringBuilder sql = new StringBuilder(" UPDATE ");
				sql.append(getTb()).append(" SET ").append(colFieldMap.get(modifyTimeCol));
				sql.append("= ? ").append(" WHERE ").append("fkeycol").append("=? ");
				cols.add(modifyTimeCol);
				cols.add("keycol");
				if (isPerBal) {
					sql.append(" AND ").append(colFieldMap.get(periodCol)).append(">=? ");
					cols.add(periodCol);
				}
				tempSqls.put(sql.toString(), Collections.unmodifiableList(cols));
			}
			updateModifyTimeSql = Collections.unmodifiableMap(tempSqls);
		}

		return updateModifyTimeSql;
	}

	/**
	 * Returns null whenever any occupation, cover or modify-time column lives outside the main
	 * table, so callers must handle null. The rollback variant leaves out cover columns and is
	 * cached separately from the normal one.
	 */
	public Map<String, List<String>> getUpdateSql(boolean isRollback) {
		if (!onlyMainTb) {
			return null;
		}
		Map<String, List<String>> tempSql = isRollback ? updateSql4Rollback : updateSql;
		if (tempSql == null) {
			Set<String> qtyCols = isPerBal ? getColsByDataType(BizDataType.INIT) : getColsByDataType(BizDataType.OCC);
			// 回滚时不更新覆盖字段
			tempSql = parseUpdateSql(qtyCols, isRollback ? Collections.emptySet() : getCoverCols(), true);
			if (isRollback) {
				updateSql4Rollback = tempSql;
			} else {
				updateSql = tempSql;
			}
		}
		return tempSql;
	}

	/**
	 * Buckets the quantity and cover columns by table suffix and builds the statements of each
	 * bucket with the builder that matches the table kind. For a period table that has quantity
	 * columns, each bucket also gets a year-accumulation statement. Statements are keyed by their
	 * SQL text, so identical text is stored once.
	 */
	private Map<String, List<String>> parseUpdateSql(Set<String> qtyCols, Set<String> coverCols,
			boolean addModifyTimeCol) {
		Map<String, List<String>> colGroup = new HashMap<>(4);
		groupCols(colGroup, qtyCols);
		groupCols(colGroup, coverCols);
		Map<String, List<String>> sqls = new HashMap<>(4);

		for (Map.Entry<String, List<String>> entry : colGroup.entrySet()) {
			String tb = entry.getKey();
			List<String> tbCols = entry.getValue();
			if (isPerBal) {
				// A null suffix, from a column absent in colTbMap, counts as blank and is routed
				// to the main table.
				if (StringUtils.isBlank(tb)) {
					addPeriodMainTbSql(sqls, tbCols, qtyCols, addModifyTimeCol);
				} else {
					addPeriodExtTbSql(sqls, tb, tbCols, qtyCols);
				}
				// The year statement receives every column of the bucket, but only quantity
				// columns that have matching year columns contribute to it.
				if (!qtyCols.isEmpty()) {
					// 同时更新年度累计数量
					addYearPeriodSql(sqls, tb, colGroup.get(tb), qtyCols);
				}
			} else {
				if (StringUtils.isBlank(tb)) {
					addRealMainTbSql(sqls, tbCols, qtyCols, addModifyTimeCol);
				} else {
					addRealExtTbSql(sqls, tb, tbCols, qtyCols);
				}
			}

		}
		return Collections.unmodifiableMap(sqls);
	}

	/**
	 * An empty set returns an empty map; otherwise only the given cover columns are written, with
	 * no quantity delta and no modify-time clause.
	 */
	public Map<String, List<String>> getUpdateCoverSqls(Set<String> coverCols) {
		if (coverCols.isEmpty()) {
			return Collections.emptyMap();
		}
		Set<String> qtyCols = Collections.emptySet();
		return parseUpdateSql(qtyCols, coverCols, false);
	}

	/**
	 * Cached for the full set of cover columns; a call with a custom set above is never cached.
	 */
	public Map<String, List<String>> getUpdateCoverSqls() {
		return updateCoverSql == null ? (updateCoverSql = getUpdateCoverSqls(getCoverCols())) : updateCoverSql;
	}

	/**
	 * The extension row is found through the main table's fid for the key. For an occupation
	 * column "qty" and a cover column "c" the SET is qty += ?, c = CASE ? WHEN '1' THEN ? ELSE c
	 * END, and the parameters are [qty, c_flag, c, keycol].
	 */
	private void addRealExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
			Set<String> occCols) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		sql.append(tb).append(tbExt).append(" SET ");
		concatSet(allCols, occCols, sql);

		sql.append(" WHERE ").append("fid").append("= (SELECT ");
		sql.append("fid").append(" FROM ").append(tb);
		sql.append(" WHERE ").append("fkeycol").append("=?)");
		List<String> cols = new ArrayList<>(allCols.size());
		for (String allCol : allCols) {
			if (!occCols.contains(allCol)) {
				cols.add(parseCoverFlag(allCol));
			}
			cols.add(allCol);
		}
		cols.add("keycol");
		cols = Collections.unmodifiableList(cols);

		sqls.put(sql.toString(), cols);
	}

	/**
	 * Same binding order as the extension version, with the row matched on fkeycol directly; the
	 * optional modify-time value binds after all SET columns and before keycol.
	 */
	private void addRealMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> occCols,
			boolean addModifyTimeCol) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		sql.append(tb).append(" SET ");
		concatSet(allCols, occCols, sql);

		List<String> cols = new ArrayList<>(allCols.size());
		for (String allCol : allCols) {
			if (!occCols.contains(allCol)) {
				cols.add(parseCoverFlag(allCol));
			}
			cols.add(allCol);
		}
		if (addModifyTimeCol && modifyTimeCol != null) {
			sql.append(',').append(colFieldMap.get(modifyTimeCol)).append(" = ? ");
			cols.add(modifyTimeCol);
		}
		sql.append(" WHERE ").append("fkeycol").append("=?");
		cols.add("keycol");
		cols = Collections.unmodifiableList(cols);
		sqls.put(sql.toString(), cols);
	}

	/**
	 * For each column, membership in occCols decides between a delta (+?) and a flagged overwrite;
	 * callers must list parameters in the same column order.
	 */
	private void concatSet(List<String> allCols, Set<String> occCols, StringBuilder sql) {
		int i = 0;
		for (String col : allCols) {
			String fcol = colFieldMap.get(col);
			if (i > 0) {
				sql.append(',');
			}
			if (occCols.contains(col)) {
				sql.append(fcol).append('=').append(fcol).append("+?");
			} else {
				appendSetCoverCol(sql, fcol);
			}
			i++;
		}
	}

	/**
	 * Appends to existing buckets, so calling it twice for quantity and cover columns yields one
	 * bucket per table holding both.
	 */
	private void groupCols(Map<String, List<String>> colsGroup, Collection<String> cols) {
		Map<String, String> colTbMap = getColTbMap();
		for (String qtyCol : cols) {
			String tempTb = colTbMap.get(qtyCol);
			List<String> tempCols = colsGroup.get(tempTb);
			if (tempCols == null) {
				tempCols = new ArrayList<>(16);
				colsGroup.put(tempTb, tempCols);
			}
			tempCols.add(qtyCol);
		}
	}

	/**
	 * Adds the deltas to the year-to-date columns of every row for the key whose period is at or
	 * after the year start, before the year end, and whose end period lies after the year start.
	 * Nothing is added when no quantity column has year columns.
	 */
	private void addYearPeriodSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
			Set<String> qtyCols) {

		int size = allCols.size() * 2;
		List<String> setParts = new ArrayList<>(size);
		List<String> params = new ArrayList<>(size + 3);

		parseSetPartAndParams(allCols, setParts, params, qtyCols);

		// 没有年度累计字段时不生成
		if (!params.isEmpty()) {
			String fperiodCol = colFieldMap.get(periodCol);
			String fendPeriodCol = colFieldMap.get(endPeriodCol);
			StringBuilder sql = new StringBuilder(" UPDATE ");
			sql.append(tb).append(tbExt).append(" SET ");
			sql.append(String.join(",", setParts));
			if (StringUtils.isBlank(tbExt)) {
				sql.append(" WHERE ").append("fkeycol").append("=? AND ");
				sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<? AND ").append(fendPeriodCol)
						.append(">? ");
			} else {
				// 扩展表通过主表的fid过滤
				sql.append(" WHERE ").append("fid");
				sql.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
				sql.append(" WHERE ").append("fkeycol").append(" = ? AND ");
				sql.append(fperiodCol).append(">=? AND ").append(fperiodCol).append("<? AND ").append(fendPeriodCol)
						.append(">? ) ");
			}
			// per_year_start and per_year_end are parameter names, not table columns;
			// per_year_start binds twice, once for each bound that uses it.
			params.add("keycol");
			params.add("per_year_start");
			params.add("per_year_end");
			params.add("per_year_start");

			sqls.put(sql.toString(), params);
		}

	}

	/**
	 * For each quantity column "qty", looks for columns named "qty_yearin" and "qty_yearout" among
	 * the YEAR_IN and YEAR_OUT columns, and binds "qty_in" or "qty_out" as the delta for each one
	 * found.
	 */
	private void parseSetPartAndParams(List<String> allCols, List<String> setParts, List<String> params,
			Set<String> qtyCols) {
		Set<String> tbYearQtyCols = getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
		for (String col : allCols) {
			if (qtyCols.contains(col)) {
				String yearCol = col + "_yearin";
				if (tbYearQtyCols.contains(yearCol)) {
					String fyearCol = colFieldMap.get(yearCol);
					setParts.add(fyearCol + "=" + fyearCol + " + ? ");
					params.add(col + "_in");
				}
				yearCol = col + "_yearout";
				if (tbYearQtyCols.contains(yearCol)) {
					String fyearCol = colFieldMap.get(yearCol);
					setParts.add(fyearCol + "=" + fyearCol + " + ? ");
					params.add(col + "_out");
				}
			}
		}
	}

	/**
	 * Builds two UPDATEs for an extension table, reaching through the main table's fid: sql1 the
	 * row of exactly the given period, sql2 the rows of later periods. For each quantity column,
	 * sql1 binds col, col_in, col_out and col_bal, and sql2 binds col_bal twice. Statements are
	 * keyed by their SQL text.
	 */
	private void addPeriodExtTbSql(Map<String, List<String>> sqls, String tbExt, List<String> allCols,
			Set<String> qtyCols) {
		StringBuilder sql1 = new StringBuilder(" UPDATE ");
		sql1.append(tb).append(tbExt).append(" SET ");

		StringBuilder sql2 = new StringBuilder(" UPDATE ");
		sql2.append(tb).append(tbExt).append(" SET ");

		List<String> paramCols1 = new ArrayList<>(allCols.size() * 4);
		List<String> paramCols2 = new ArrayList<>(allCols.size() * 2);

		Map<String, String> colFieldMap = getColFieldMap();
		String fperiodCol = colFieldMap.get(periodCol);
		String fendPeriodCol = colFieldMap.get(endPeriodCol);
		int i = 0;
		for (String setCol : allCols) {
			// Each quantity column's clause ends without a trailing comma, so the separator is
			// added before every column except the first.
			if (i++ > 0) {
				sql1.append(',');
				sql2.append(',');
			}
			if (qtyCols.contains(setCol)) {
				String inQtyCol = setCol + "_in";
				String outQtyCol = setCol + "_out";
				String balQtyCol = setCol + "_bal";
				String fqtyCol = colFieldMap.get(setCol);
				String finQtyCol = colFieldMap.get(inQtyCol);
				String foutQtyCol = colFieldMap.get(outQtyCol);
				String fbalQtyCol = colFieldMap.get(balQtyCol);
				sql1.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
				sql1.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ?,");
				sql1.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ?,");
				sql1.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				paramCols1.add(setCol);
				paramCols1.add(inQtyCol);
				paramCols1.add(outQtyCol);
				paramCols1.add(balQtyCol);

				// In later periods the quantity column moves by the same balance delta as the
				// balance column, so each later period's opening value follows the changed
				// balance.
				sql2.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ?,");
				sql2.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				paramCols2.add(balQtyCol);
				paramCols2.add(balQtyCol);
			} else {

				appendSetCoverCol(sql1, colFieldMap.get(setCol));
				appendSetCoverCol(sql2, colFieldMap.get(setCol));
				// 覆盖的参数要多一个，如：fflag = case ? when '1' then ? else fflag end
				paramCols1.add(parseCoverFlag(setCol));
				paramCols2.add(parseCoverFlag(setCol));

				paramCols1.add(setCol);
				paramCols2.add(setCol);
			}

		}
		sql1.append(" WHERE ").append("fid");
		sql1.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
		// Matches only the row of exactly the given period whose end period lies after it.
		sql1.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol).append(" = ? AND ")
				.append(fendPeriodCol).append(">? ) ");

		paramCols1.add("keycol");
		paramCols1.add(periodCol);
		paramCols1.add(periodCol);

		sql2.append(" WHERE ").append("fid");
		sql2.append(" IN (SELECT ").append("fid").append(" FROM ").append(tb);
		// Matches every strictly later period whose end period lies after the given one.
		sql2.append(" WHERE ").append("fkeycol").append(" = ? AND ").append(fperiodCol).append(" > ? AND ")
				.append(fendPeriodCol).append(">? ) ");
		paramCols2.add("keycol");
		paramCols2.add(periodCol);
		paramCols2.add(periodCol);

		paramCols1 = Collections.unmodifiableList(paramCols1);
		paramCols2 = Collections.unmodifiableList(paramCols2);

		sqls.put(sql1.toString(), paramCols1);
		sqls.put(sql2.toString(), paramCols2);
	}

	/**
	 * One statement covers the given period and every later one. With deltas qty 0, in 10, out 4,
	 * bal 6 at period P: row P gets opening +0, in +10, out +4, bal +6; a later row gets opening
	 * +0 + (10 - 4) = +6, in and out unchanged, bal +6. The CASE on period decides which row is
	 * the current one.
	 */
	private void addPeriodMainTbSql(Map<String, List<String>> sqls, List<String> allCols, Set<String> qtyCols,
			boolean addModifyTimeCol) {
		StringBuilder sql = new StringBuilder(" UPDATE ");
		List<String> cols = new ArrayList<>(allCols.size() * 9 + 2);
		sql.append(tb).append(" SET ");
		Map<String, String> colFieldMap = getColFieldMap();
		String fperiodCol = colFieldMap.get(periodCol);
		String fendPeriodCol = colFieldMap.get(endPeriodCol);

		int i = 0;
		for (String setCol : allCols) {
			if (i++ > 0) {
				sql.append(",");
			}
			if (qtyCols.contains(setCol)) {
				String inQtyCol = setCol + "_in";
				String outQtyCol = setCol + "_out";
				String balQtyCol = setCol + "_bal";
				String fqtyCol = colFieldMap.get(setCol);
				String finQtyCol = colFieldMap.get(inQtyCol);
				String foutQtyCol = colFieldMap.get(outQtyCol);
				String fbalQtyCol = colFieldMap.get(balQtyCol);
				sql.append(fqtyCol).append(" = ").append(fqtyCol).append(" + ? + ").append("(? - ?) * CASE WHEN ")
						.append(fperiodCol).append("= ? THEN 0 ELSE 1 END,");
				sql.append(finQtyCol).append(" = ").append(finQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
						.append("= ? THEN 1 ELSE 0 END,");
				sql.append(foutQtyCol).append(" = ").append(foutQtyCol).append(" + ? * CASE WHEN ").append(fperiodCol)
						.append("= ? THEN 1 ELSE 0 END,");
				sql.append(fbalQtyCol).append(" = ").append(fbalQtyCol).append(" + ? ");
				// Nine parameters per quantity column, in the order its four SET clauses read
				// them.
				cols.add(setCol);
				cols.add(inQtyCol);
				cols.add(outQtyCol);
				cols.add(periodCol);
				cols.add(inQtyCol);
				cols.add(periodCol);
				cols.add(outQtyCol);
				cols.add(periodCol);
				cols.add(balQtyCol);
			} else {
				appendSetCoverCol(sql, colFieldMap.get(setCol));
				// 覆盖的参数要多一个，如：fflag = case ? when '1' then ? else fflag end
				cols.add(parseCoverFlag(setCol));
				cols.add(setCol);
			}

		}
		if (addModifyTimeCol && modifyTimeCol != null) {
			sql.append(',').append(colFieldMap.get(modifyTimeCol)).append(" = ? ");
			cols.add(modifyTimeCol);
		}
		// Binds keycol, then the period twice: once as the lower bound and once against the end
		// period.
		sql.append(" WHERE ").append("fkeycol").append("=? AND ").append(fperiodCol).append(">=? AND ")
				.append(fendPeriodCol).append("> ? ");
		cols.add("keycol");
		cols.add(periodCol);
		cols.add(periodCol);
		cols = Collections.unmodifiableList(cols);
		sqls.put(sql.toString(), cols);
	}

	/**
	 * The first placeholder is the flag: '1' overwrites with the second placeholder, and anything
	 * else keeps the stored value, so every cover column binds its flag before its value.
	 */
	private void appendSetCoverCol(StringBuilder sql, String col) {
		sql.append(col).append(" = CASE ? WHEN '1' THEN ? ELSE ").append(col).append(" END ");
	}

	public Map<BizDataType, Set<String>> getColType() {
		return colType;
	}

	/**
	 * Used as the name of the flag value that decides whether a cover column is overwritten.
	 */
	public static String parseCoverFlag(String col) {
		return col + "_flag";
	}

	/**
	 * Memo of "old_" names; a concurrent map, and a race only computes the same string twice.
	 */
	private final Map<String, String> oldColCache = new ConcurrentHashMap<>(32);

	/**
	 * For "qty" this returns "old_qty", the same instance on later calls once cached.
	 */
	public String toOldSpCol(String col) {
		String oldCol = oldColCache.get(col);
		if (oldCol == null) {
			oldCol = "old_" + col;
			oldColCache.put(col, oldCol);
		}
		return oldCol;
	}

	public boolean isPerBal() {
		return isPerBal;
	}

	public boolean isRealBal() {
		return !isPerBal;
	}

	/**
	 * Parallel lists built by setInsertCols: the same index holds a logical name and its physical
	 * column.
	 */
	private List<String> insertCols;
	private List<String> insertFields;

	/**
	 * One placeholder per field, bound in getInsertCols order, followed by fcreatetime set by
	 * NOW(). With 18 fields the VALUES list is 18 placeholders and NOW(). The lists must already
	 * be set, which init does.
	 */
	public String getInsertSql() {
		List<String> insertFields = getInsertFields();
		StringBuilder sql = new StringBuilder(" INSERT INTO ");
		sql.append(getTmpSnapshotTb());
		sql.append(" (").append(StringUtils.join(insertFields, ',')).append(',').append("fcreatetime")
				.append(") VALUES (");
		for (int i = 0; i < insertFields.size(); i++) {
			if (i != 0) {
				sql.append(',');
			}
			sql.append('?');
		}
		sql.append(",NOW())");
		return sql.toString();
	}

	public List<String> getInsertFields() {
		return insertFields;
	}

	public List<String> getInsertCols() {
		return insertCols;
	}

	/**
	 * Sixteen fixed header columns come first, with logical "updaterule" mapped to
	 * "fupdateruleid". Then come quantity columns under their "_sp" snapshot names, cover columns
	 * under their physical names, and for period tables the period column last.
	 */
	private void setInsertCols() {
		List<String> cols = new ArrayList<>(40);
		cols.add("id");
		cols.add("billno");
		cols.add("entryseq");
		cols.add("keycol");
		cols.add("billname");
		cols.add("updatetime");
		cols.add("updatetype");
		cols.add("updaterule");
		cols.add("status");
		cols.add("billid");
		cols.add("entryid");
		cols.add("isnew");
		cols.add("readtype");
		cols.add("movetype");
		cols.add("coverflag");
		cols.add("sync");

		List<String> Fields = new ArrayList<>(40);
		Fields.add("fid");
		Fields.add("fbillno");
		Fields.add("fentryseq");
		Fields.add("fkeycol");
		Fields.add("fbillname");
		Fields.add("fupdatetime");
		Fields.add("fupdatetype");
		Fields.add("fupdateruleid");
		Fields.add("fstatus");
		Fields.add("fbillid");
		Fields.add("fentryid");
		Fields.add("fisnew");
		Fields.add("freadtype");
		Fields.add("fmovetype");
		Fields.add("fcoverflag");
		Fields.add("fsync");
		Map<String, String> colFieldMap = getColFieldMap();
		Set<String> qtyCols = getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
		// The set order is arbitrary, but both lists are appended in the same loop, so they stay
		// aligned.
		for (String qtyCol : qtyCols) {
			cols.add(qtyCol);
			Fields.add(parse2SnapName(colFieldMap.get(qtyCol)));
		}
		for (String cover : getCoverCols()) {
			cols.add(cover);
			Fields.add(colFieldMap.get(cover));
		}
		if (isPerBal) {
			cols.add(periodCol);
			Fields.add(colFieldMap.get(periodCol));
		}

		this.insertCols = Collections.unmodifiableList(cols);
		this.insertFields = Collections.unmodifiableList(Fields);
	}
	
	/**
	 * 关联填报表的占用单据缓存,key是app+type
	 */
	private final ConcurrentHashMap<String, String> occAppCache = new ConcurrentHashMap<>(4);

	/**
	 * Returns the live map filled once by initOccTb during init, not a copy.
	 */
	public ConcurrentHashMap<String, String> getOccAppCache() {
		return occAppCache;
	}
}
