/*
 * Serves as the base for checking and repairing one sub task. The constructor reads the task row,
 * takes the batch size from the balance config, and loads the newest point saved by other tasks
 * with the same pointkey. check and repair then either walk the ids in batches through handleData
 * or, in mode C, walk the stored differences through repairDiffData. Subclasses supply the filters
 * in handleFs and the work per batch; setTaskMode should be called before either. Progress,
 * parameters, differences and points are only set on taskInfo, and this class never saves it.
 */
package kd.bos.bal.business.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 对账&纠错 校验与修复的基类
 * <p>一个子任务处理一个id区间[fromId, toId)：按批次(batch)读取区间内的数据id，逐批校验(checkData)或修复(repairData)，
 * 每批完成后推进lastSuccessId；校验差异记录在任务的resultdata_tag，模式C(修复差异)按差异逐批修复(repair4Check)。
 * <p>任务模式(TaskMsg.getMode())：null 首次执行，A 重新执行，B 从lastsuccessid继续，C 修复差异。
 * <p>断点(RepairPoint)只用于增量操作(oprange=A)：修复完成后记录在任务的pointinfo_tag，
 * 之后同一pointkey的任务从最近一次记录的断点开始。
 */
abstract class AbstractBalRepair {

	/** 任务模式：修复差异 */
	private static final String MODE_REPAIR_DIFF = "C";

	private static final String TASK_ENTITY = "bal_check_repair_task";
	/** 校验差异数据 */
	private static final String RESULT_TAG = "resultdata_tag";
	/** 断点信息 */
	private static final String POINT_TAG = "pointinfo_tag";

	/** 子任务(bal_check_repair_task) */
	protected DynamicObject taskInfo;
	/** 起始id(含) */
	protected long fromId;
	/** 结束id(不含)，Long.MAX_VALUE 表示不封顶 */
	protected long toId;
	/** 下次继续执行的起始id */
	protected long lastSuccessId;
	/** 上次修复的断点，没有断点时为null */
	protected RepairPoint point;
	/** 任务模式 */
	protected String taskMode;
	/** 操作范围：A增量，B全量，C按单据条件，D按余额条件 */
	protected String opRange;
	/** 每批处理的数据量 */
	protected int batch;
	/** 稀疏序列对应的实体 */
	protected String seqEntityName;
	/** 余额参数 */
	protected BalConfig cfg;
	/** 校验差异(数据id或keycol) */
	protected Collection<Object> resultId;

	/** 附加的数据过滤条件 */
	private final List<QFilter> fsList = new ArrayList<>(2);
	/** 本次执行的开始时间，作为新断点的时间 */
	private final long startTime;

	/**
	 * Taken before any query, so a point built from it never postdates the data this run read.
	 */
	protected AbstractBalRepair(DynamicObject taskInfo) {
		this.startTime = System.currentTimeMillis();
		this.taskInfo = taskInfo;
		this.fromId = taskInfo.getLong("fromid");
		this.toId = taskInfo.getLong("toid");
		this.lastSuccessId = taskInfo.getLong("lastsuccessid");
		this.opRange = taskInfo.getString("parenttask.oprange");
		this.seqEntityName = taskInfo.getString("sparseseq.entity");
		this.cfg = BalConfig.loadBalConfig(taskInfo.getString("parenttask.bal.id"));
		this.batch = cfg.getRepairDataBatch();
		this.resultId = new LinkedHashSet<>();
		// loadPoint calls the subclass's getTaskType4Point from this constructor, so that method
		// must not rely on subclass fields.
		this.point = loadPoint();
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	public Collection<Object> getResult() {
		return resultId;
	}

	/**
	 * 校验：记录差异到resultdata_tag；模式C修复已记录的差异，修复失败时任务状态为E，未修复的差异保留
	 */
	public void check() {
		BalLogUtil.info("{}.check start: taskMode = {}", getClass().getSimpleName(), taskMode);
		checkUpdateRule();
		if (MODE_REPAIR_DIFF.equals(taskMode)) {
			// 修复前任务处于有差异状态，失败时再标记为错误
			taskInfo.set("status", "C");
			try {
				repairDiffData();
			} catch (Throwable e) {
				BalLogUtil.error(getClass().getSimpleName() + ".repairDiffData error", e);
				taskInfo.set("status", "E");
				taskInfo.set("errormsg_tag", BalLogUtil.parseMsg(e, 1600));
			}
		} else {
			// 重新校验时旧的差异作废
			taskInfo.set(RESULT_TAG, null);
			checkData();
			// Writes the collected differences once more, so the tag matches resultId even when no
			// batch ran.
			saveResult();
		}
		BalLogUtil.info("{}.check end: result = {}", getClass().getSimpleName(), resultId.size());
	}

	/**
	 * 修复：模式C修复已记录的差异，否则逐批修复区间内的数据并记录断点
	 */
	public void repair() {
		BalLogUtil.info("{}.repair start: taskMode = {}", getClass().getSimpleName(), taskMode);
		checkUpdateRule();
		if (MODE_REPAIR_DIFF.equals(taskMode)) {
			repairDiffData();
		} else {
			handleData(true);
			// Reached only when every batch succeeded; a failure in handleData means no new point
			// is recorded.
			savePointInfo();
		}
		BalLogUtil.info("{}.repair end", getClass().getSimpleName());
	}

	/**
	 * 逐批校验区间内的数据
	 */
	protected void checkData() {
		handleData(false);
	}

	/**
	 * 执行前校验更新规则，无规则的任务不需要校验
	 */
	protected void checkUpdateRule() {
		// 有规则的任务在子类中校验规则状态
	}

	/**
	 * 本次执行的参数信息，记录到param_tag
	 */
	protected String buildParamMsg() {
		return String.format(
				"taskMode = [%s], opRange = [%s], fromId = [%s], toId = [%s], lastSuccessId = [%s], batch = [%s], point = [%s], fs = %s",
				taskMode, opRange, fromId, toId, lastSuccessId, batch, point, fsList);
	}

	/**
	 * 追加数据过滤条件，null忽略
	 */
	protected void appendFs(QFilter fs) {
		if (fs != null) {
			fsList.add(fs);
		}
	}

	/**
	 * 父任务的余额条件(按余额条件操作)
	 */
	protected QFilter parseBalFs() {
		return parseFs(taskInfo.getString("parenttask.balfsinfo_tag"));
	}

	/**
	 * 父任务的单据条件(按单据条件操作)
	 */
	protected QFilter parseBillFs() {
		return parseFs(taskInfo.getString("parenttask.billfsinfo_tag"));
	}

	protected void setLastSuccessId(long lastSuccessId) {
		this.lastSuccessId = lastSuccessId;
		taskInfo.set("lastsuccessid", lastSuccessId);
	}

	/**
	 * 记录断点：本次处理到的id和本次开始时间，只有增量操作(有pointkey)才记录
	 */
	protected void savePointInfo() {
		String pointKey = getPointKey();
		if (pointKey == null) {
			return;
		}
		// With fromId 1000 and lastSuccessId 0, the point id is 1000; with lastSuccessId 5001, it
		// is 5001.
		RepairPoint newPoint = new RepairPoint(lastSuccessId > fromId ? lastSuccessId : fromId, startTime);
		taskInfo.set(POINT_TAG, serializePoint(newPoint));
		BalLogUtil.info("AbstractBalRepair.savePointInfo: pointKey = {}, point = {}", pointKey, newPoint);
	}

	/**
	 * 数据条件，如：增量断点，按单据/余额条件，期间余额的结束期间
	 */
	protected abstract void handleFs();

	/**
	 * 断点类型，与任务pointkey的前缀一致
	 */
	protected abstract String getTaskType4Point();

	/**
	 * 校验一批数据，差异加入resultId
	 */
	protected abstract void checkData(TreeSet<Object> ids);

	/**
	 * 修复一批数据
	 */
	protected abstract void repairData(TreeSet<Object> ids);

	/**
	 * 修复一批校验差异
	 */
	protected abstract void repair4Check(List<?> ids);

	/**
	 * 读取区间内的数据id，按批次校验或修复，每批完成后推进lastSuccessId(校验时同时记录差异)
	 */
	private void handleData(boolean repair) {
		handleFs();
		taskInfo.set("param_tag", buildParamMsg());
		// For an empty or inverted range nothing is queried, and lastSuccessId stays as it was.
		if (fromId >= toId) {
			return;
		}
		TreeSet<Object> ids = new TreeSet<>();
		// queryIds returns ascending ids, and a batch is flushed when full: batch 500 and 1200 ids
		// give batches of 500, 500 and 200.
		for (Object id : queryIds()) {
			ids.add(id);
			if (ids.size() >= batch) {
				handleBatch(ids, repair);
				ids = new TreeSet<>();
			}
		}
		if (!ids.isEmpty()) {
			handleBatch(ids, repair);
		}
		// Long.MAX_VALUE 表示不封顶，不作为lastSuccessId
		if (toId < Long.MAX_VALUE) {
			// The whole range is done, so with toId 10000 lastSuccessId becomes 10000 even if the
			// last id was 9876.
			setLastSuccessId(toId);
		}
	}

	private void handleBatch(TreeSet<Object> ids, boolean repair) {
		if (repair) {
			repairData(ids);
		} else {
			checkData(ids);
			// Saved after each batch, so the differences found so far are already on taskInfo if a
			// later batch fails.
			saveResult();
		}
		// The last id plus one is the exclusive resume point; the check keeps lastSuccessId from
		// moving backwards.
		long next = ((Number) ids.last()).longValue() + 1;
		if (next > lastSuccessId) {
			setLastSuccessId(next);
		}
	}

	private TreeSet<Object> queryIds() {
		List<QFilter> filters = new ArrayList<>(fsList.size() + 2);
		// fromId is inclusive and toId exclusive; the filters from fsList are added to the same
		// query.
		filters.add(new QFilter("id", ">=", fromId));
		filters.add(new QFilter("id", "<", toId));
		filters.addAll(fsList);
		TreeSet<Object> ids = new TreeSet<>();
		// The full id list of the range is read before any batch is handled.
		try (DataSet data = QueryServiceHelper.queryDataSet("AbstractBalRepair.queryIds", seqEntityName, "id",
				filters.toArray(new QFilter[0]), null)) {
			for (Row row : data) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * 逐批修复resultdata_tag中的差异，结束或失败时剩余未修复的差异写回resultdata_tag
	 */
	private void repairDiffData() {
		List<Object> diffs = parseResultData();
		taskInfo.set("param_tag", buildParamMsg() + ", diffs = [" + diffs.size() + "]");
		int done = 0;
		try {
			// 1200 differences with batch 500 call repair4Check on [0,500), [500,1000) and
			// [1000,1200).
			while (done < diffs.size()) {
				int end = Math.min(done + batch, diffs.size());
				// The sublist is copied, so the subclass gets its own list rather than a view of
				// diffs.
				repair4Check(new ArrayList<>(diffs.subList(done, end)));
				done = end;
			}
		} finally {
			// done counts only completed batches. If the second of three batches fails,
			// differences 500 to 1199 stay in the tag; on success the tag becomes null.
			resultId = new LinkedHashSet<>(diffs.subList(done, diffs.size()));
			saveResult();
		}
	}

	/**
	 * 差异数据：数字统一为Long(数据id)，其余为字符串(keycol)
	 */
	private List<Object> parseResultData() {
		String data = taskInfo.getString(RESULT_TAG);
		if (StringUtils.isBlank(data)) {
			return new ArrayList<>(0);
		}
		// Integer and Long values both become Long, so the same id compares equal whatever size
		// fastjson parsed it as; null entries are dropped.
		List<Object> values = JSON.parseArray(data);
		List<Object> diffs = new ArrayList<>(values.size());
		for (Object value : values) {
			if (value instanceof Number) {
				diffs.add(((Number) value).longValue());
			} else if (value != null) {
				diffs.add(value.toString());
			}
		}
		return diffs;
	}

	private void saveResult() {
		// An empty result is stored as null, not "[]", which parseResultData reads back as no
		// differences.
		taskInfo.set(RESULT_TAG, resultId.isEmpty() ? null : JSON.toJSONString(resultId));
	}

	private QFilter parseFs(String fsInfo) {
		if (StringUtils.isBlank(fsInfo)) {
			return null;
		}
		CRCondition condition = SerializationUtils.fromJsonString(fsInfo, CRCondition.class);
		if (condition == null || condition.getFilterCondition() == null) {
			return null;
		}
		// The condition is resolved against the seqEntityName entity, which the constructor sets
		// from the task.
		FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(seqEntityName),
				condition.getFilterCondition());
		filterBuilder.buildFilter();
		return filterBuilder.getQFilter();
	}

	/**
	 * 任务的断点key，只认与本类断点类型一致的key
	 */
	private String getPointKey() {
		String pointKey = taskInfo.getString("pointkey");
		// For point type X, only keys starting with "X_" count; any other key means no point is
		// loaded or saved.
		if (StringUtils.isBlank(pointKey) || !pointKey.startsWith(getTaskType4Point() + "_")) {
			return null;
		}
		return pointKey;
	}

	/**
	 * 同一pointkey的其他任务中最近记录的断点(任务id递增，取id最大的)
	 */
	private RepairPoint loadPoint() {
		String pointKey = getPointKey();
		if (pointKey == null) {
			return null;
		}
		QFilter fs = new QFilter("pointkey", "=", pointKey);
		// The current task's own row is excluded, so a rerun starts from points recorded by other
		// tasks.
		fs.and("id", "!=", taskInfo.getPkValue());
		DynamicObjectCollection rows = QueryServiceHelper.query(TASK_ENTITY, "id," + POINT_TAG, fs.toArray());
		long lastTaskId = Long.MIN_VALUE;
		String pointInfo = null;
		for (DynamicObject row : rows) {
			String info = row.getString(POINT_TAG);
			// Blank points are skipped and the highest task id wins: tasks 7 and 9 both with
			// points give task 9's.
			if (StringUtils.isNotBlank(info) && row.getLong("id") > lastTaskId) {
				lastTaskId = row.getLong("id");
				pointInfo = info;
			}
		}
		RepairPoint lastPoint = pointInfo == null ? null : deserializePoint(pointInfo);
		BalLogUtil.info("AbstractBalRepair.loadPoint: pointKey = {}, point = {}", pointKey, lastPoint);
		return lastPoint;
	}

	private static String serializePoint(RepairPoint point) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(point);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Java serialization followed by Base64, so the bytes fit into a text field.
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * 无法读取的断点(如版本变化)视为没有断点
	 */
	private static RepairPoint deserializePoint(String pointInfo) {
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(pointInfo)))) {
			return (RepairPoint) in.readObject();
		} catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
			BalLogUtil.error("AbstractBalRepair.deserializePoint error", e);
			return null;
		}
	}
}
