/*
 * Holds the tunable balance-engine parameters for each account and balance, read from the
 * bal_config entity and kept in an in-memory cache for one minute. loadBalConfig builds a key from
 * the account id and balance name. It reloads when the entry is missing or expired, and it falls
 * back to built-in defaults on any failure. A load picks either the balance's own row or the
 * shared row with id 1, then copies each @Conf-annotated field from that row by its tag.
 * getDevConf and showParams read the same annotated fields by reflection to report defaults and
 * current values.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 动账参数配置
 *
 */
public class BalConfig implements Serializable {

    /**
     * Used for the column metadata lookup, for the query, and for display names in showParams.
     */
    public static final String ENTITY_NAME = "bal_config";

    /**
     * Marks a field as a stored parameter. tag is both the bal_config column read in setVal and
     * the key in reported maps. For int fields, fromVal..toVal is the inclusive range a stored
     * value must fall in to replace the default; boolean fields never consult the range.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD})
    private @interface Conf {

        String tag();

        int fromVal() default -1;

        int toVal() default -1;
    }

    /**
     * One minute in milliseconds; a cached config older than this is reloaded.
     */
    private static final int EXPIRE_LIMIT = 60 * 1000;
    /**
     * Shared across threads and keyed by account id directly followed by the balance name; this
     * class only puts entries and never removes them.
     */
    private static final Map<String, BalConfig> CFG_CACHE = new ConcurrentHashMap<>(32);
    private static final long serialVersionUID = -7491982632701545897L;

    /**
     * The field initialisers are the defaults. A field keeps its default when no row is found,
     * when its stored int is out of range, or when reading the column fails.
     */
    @Conf(tag = "nt_delay_ms", fromVal = 0, toVal = 5 * 1000)
    private int notifyDelayMs = 1000;
    @Conf(tag = "nt_tx_bs", fromVal = 1, toVal = 1000)
    private int notifyTxBatch = 50;
    @Conf(tag = "nt_bill_bs", fromVal = 0, toVal = 1000)
    private int notifyBillBatch = 100;
    @Conf(tag = "nt_allasync_min", fromVal = 5, toVal = 30)
    private int notifyAllAsyncMin = 10;
    @Conf(tag = "nt_partasync_min", fromVal = 5, toVal = 30)
    private int notifyPartAsyncMin = 10;
    @Conf(tag = "eg_addsp_bs", fromVal = 100, toVal = 20000)
    private int engineAddSpBatch = 10000;
    @Conf(tag = "eg_addbal_bs", fromVal = 100, toVal = 20000)
    private int engineAddBalBatch = 1000;
    @Conf(tag = "eg_dist_entryid")
    private boolean engineDistinctEntryId = false;
    @Conf(tag = "eg_ignore_cover")
    private boolean ignoreCover4Zero = false;
    @Conf(tag = "eg_check_spcount")
    private boolean checkSpCount = true;
    @Conf(tag = "cl_invalid_min", fromVal = 15, toVal = 10 * 60)
    private int clearInvalidMin = 60;
    @Conf(tag = "cl_safe_min", fromVal = 1, toVal = 15)
    private int clearSafeMin = 5;
    @Conf(tag = "cl_checktx_bs", fromVal = 100, toVal = 10000)
    private int clearCheckTxBatch = 1000;
    @Conf(tag = "cl_pubtx_bs", fromVal = 100, toVal = 1000)
    private int clearPubTxBatch = 200;
    @Conf(tag = "mv_updateper_bs", fromVal = 20, toVal = 20000)
    private int moveUpdatePerBatch = 10000;
    @Conf(tag = "mv_updatereal_bs", fromVal = 20, toVal = 20000)
    private int moveUpdateRealBatch = 10000;
    @Conf(tag = "mv_tpdata_bs", fromVal = 100, toVal = 20000)
    private int moveTpDataBatch = 10000;
    @Conf(tag = "mv_maxquery_bs", fromVal = 100000, toVal = 5000000)
    private int moveMaxQueryBatch = 2000000;
    @Conf(tag = "cr_data_bs", fromVal = 10, toVal = 1000)
    private int repairDataBatch = 200;
    @Conf(tag = "mv_merge_sql")
    private boolean mergeSql = true;
    @Conf(tag = "mv_keycol_bs", fromVal = 1, toVal = 10000)
    private int moveKeycolBatch = 200;
    @Conf(tag = "nt_async_op")
    private boolean notityAsyncInfo4Op = true;
    @Conf(tag = "nt_updating_op")
    private boolean notityUpdating4Op = true;
    @Conf(tag = "nt_reupdate_limit", fromVal = 0, toVal = 10)
    private int reUpdateMsgSemaphore = 6;
    @Conf(tag = "nt_tx_limit", fromVal = 0, toVal = 10)
    private int txMsgSemaphore = 6;
    @Conf(tag = "nt_threadmode")
    private boolean singleThreadMode = false;
    /**
     * Millisecond time of the last load, compared by isExpire.
     */
    private long createTime;

    /**
     * Reports each parameter's built-in default keyed by tag, by reading a freshly constructed
     * instance without touching the database.
     */
    public static Map<String, Object> getDevConf() {
        BalConfig balConf = new BalConfig();
        Field[] cols = BalConfig.class.getDeclaredFields();
        Map<String, Object> vals = new HashMap<>(cols.length);
        Conf annotation;
        for (Field col : cols) {
            annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                vals.put(annotation.tag(), getDevConf(col, balConf));
            }
        }
        return vals;
    }

    /**
     * Logs the error and yields null, so the tag still appears in the map.
     */
    private static Object getDevConf(Field col, BalConfig balConf) {
        try {
            return col.get(balConf);
        } catch (Throwable e) {
            BalLogUtil.error("", e);
        }
        return null;
    }

    public int getMoveKeycolBatch() {
        return moveKeycolBatch;
    }

    /**
     * With createTime=0 and now=60 000 the entry is still valid; at 60 001 it is expired.
     */
    private boolean isExpire() {
        return System.currentTimeMillis() - createTime > EXPIRE_LIMIT;
    }

    public boolean isNotityAsyncInfo4Op() {
        return notityAsyncInfo4Op;
    }

    public boolean isNotityUpdating4Op() {
        return notityUpdating4Op;
    }

    /**
     * Serves the cached instance while it is fresh; otherwise it loads, stamps and re-caches a new
     * one. Any exception yields a cached default instance plus a logged error.
     */
    public static BalConfig loadBalConfig(String balName) {
        BalConfig cfg = null;
        try {
            String cacheKey = CacheKeyUtil.getAcctId() + balName;
            cfg = CFG_CACHE.get(cacheKey);
            if (cfg == null || cfg.isExpire()) {
                // Stamping the stale entry before the slow load means other threads that read it
                // in the meantime see it as fresh and keep using it, instead of each starting its
                // own load.
                if (cfg != null) {
                    cfg.createTime = System.currentTimeMillis();
                }
                cfg = load(balName);
                // load leaves createTime at 0, so the stamp must be set here before caching.
                cfg.createTime = System.currentTimeMillis();
                CFG_CACHE.put(cacheKey, cfg);
            }
        } catch (Throwable e) {
            try {
                // This fallback keeps createTime 0, so isExpire is true on the next call and the
                // database is tried again instead of serving defaults for a minute.
                cfg = new BalConfig();
                CFG_CACHE.put(CacheKeyUtil.getAcctId() + balName, cfg);
                BalLogUtil.saveError("BalConfig", balName, "loadBalConfig", e);
            } catch (Throwable t) {
                BalLogUtil.error("BalConfig.loadBalConfig error", t);
            }
        }
        return cfg;
    }

    /**
     * The select list is the entity's field keys that have a non-blank alias, plus id, which is
     * always needed to tell the shared row apart.
     */
    private static Set<String> getAllTags() {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(ENTITY_NAME);
        Map<String, IDataEntityProperty> allFields = type.getAllFields();
        Set<String> cols = new HashSet<>(allFields.size() + 1);
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            if (StringUtils.isNotBlank(entry.getValue().getAlias())) {
                cols.add(entry.getKey());
            }
        }
        cols.add("id");
        return cols;
    }

    /**
     * Reads at most two rows: the shared row with id 1 and, when balName is non-blank, the row
     * whose bal equals it. If the balance's own row exists, it is returned whole; values are never
     * combined field by field with the shared row.
     */
    private static DynamicObject getMergedConf(String balName) {
        QFilter fs = new QFilter("id", "=", 1);
        if (StringUtils.isNotBlank(balName)) {
            fs.or("bal", "=", balName);
        }
        Set<String> cols = getAllTags();
        DynamicObject privateConf = null;
        DynamicObject publicConf = null;
        // Runs the read with notSupported propagation, outside any caller transaction.
        try (TXHandle tx = TX.notSupported("getMergedConf")) {
            DynamicObjectCollection confs = QueryServiceHelper.query(ENTITY_NAME,
                    String.join(",", cols), fs.toArray(), null, 2);
            for (DynamicObject conf : confs) {
                // The id test comes first, so the shared row is never taken as the balance's own
                // row.
                if (conf.getLong("id") == 1) {
                    publicConf = conf;
                    continue;
                }
                if (conf.getString("bal").equals(balName)) {
                    privateConf = conf;
                }
            }
        }
        return privateConf == null ? publicConf : privateConf;
    }

    private BalConfig() {
    }

    /**
     * With neither row present, the result carries only defaults.
     */
    private static BalConfig load(String balName) {
        BalConfig cfg = new BalConfig();
        DynamicObject conf = getMergedConf(balName);
        if (conf == null) {
            return cfg;
        }
        cfg.setVal(conf);
        return cfg;
    }

    /**
     * An int replaces the default only inside [fromVal, toVal]. For example, nt_delay_ms = 8000
     * exceeds 5000, so notifyDelayMs stays 1000. Booleans are copied unchecked. A failure is
     * logged under its tag and swallowed, so one bad column does not stop the rest.
     */
    private void setVal(DynamicObject info, Field col, Conf annotation) {
        try {
            if (col.getType() == int.class) {
                int val = info.getInt(annotation.tag());
                if (val >= annotation.fromVal() && val <= annotation.toVal()) {
                    col.setInt(this, val);
                }
            } else if (col.getType() == boolean.class) {
                col.setBoolean(this, info.getBoolean(annotation.tag()));
            }
        } catch (Throwable e) {
            try {
                BalLogUtil.saveError("BalConfig", annotation.tag(), "setVal", e);
            } catch (Throwable ignored) {
            }
        }
    }

    private void setVal(DynamicObject info) {
        Field[] cols = BalConfig.class.getDeclaredFields();
        Conf annotation;
        for (Field col : cols) {
            annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                setVal(info, col, annotation);
            }
        }
    }

    public int getEngineAddSpBatch() {
        return engineAddSpBatch;
    }

    public int getEngineAddBalBatch() {
        return engineAddBalBatch;
    }

    public int getNotifyDelayMs() {
        return notifyDelayMs;
    }

    public int getNotifyPartAsyncMin() {
        return notifyPartAsyncMin;
    }

    public int getNotifyAllAsyncMin() {
        return notifyAllAsyncMin;
    }

    public int getNotifyBillBatch() {
        return notifyBillBatch;
    }

    public int getNotifyTxBatch() {
        return notifyTxBatch;
    }

    public int getClearInvalidMin() {
        return clearInvalidMin;
    }

    public int getClearSafeMin() {
        return clearSafeMin;
    }

    public int getClearCheckTxBatch() {
        return clearCheckTxBatch;
    }

    public int getClearPubTxBatch() {
        return clearPubTxBatch;
    }

    public int getMoveUpdatePerBatch() {
        return moveUpdatePerBatch;
    }

    public int getMoveUpdateRealBatch() {
        return moveUpdateRealBatch;
    }

    public int getMoveTpDataBatch() {
        return moveTpDataBatch;
    }

    public int getRepairDataBatch() {
        return repairDataBatch;
    }

    public boolean isEngineDistinctEntryId() {
        return engineDistinctEntryId;
    }

    public int getMoveMaxQueryBatch() {
        return moveMaxQueryBatch;
    }

    public boolean isCheckSpCount() {
        return checkSpCount;
    }

    public boolean isMergeSql() {
        return mergeSql;
    }

    /**
     * Builds a diagnostic snapshot: node id, MQ mode, each parameter keyed as "display name(tag)",
     * and the load time formatted as yyyy-MM-dd HH:mm:ss.
     */
    public JSONObject showParams() {
        JSONObject allParams = new JSONObject(3);
        MainEntityType type = MetadataServiceHelper.getDataEntityType(BalConfig.ENTITY_NAME);
        Field[] cols = BalConfig.class.getDeclaredFields();
        JSONObject params = new JSONObject(cols.length);
        Conf annotation;
        for (Field col : cols) {
            annotation = col.getAnnotation(Conf.class);
            if (annotation != null) {
                params.put(buildKey(type, annotation), buildVal(col));
            }
        }
        allParams.put("nodeId", Instance.getInstanceId());
        allParams.put("useMQ", isServiceByMQ());
        allParams.put("params", params);
        allParams.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(createTime)));
        return allParams;
    }

    /**
     * Puts the literal "error" in place of an unreadable value, so the rest of the report still
     * builds.
     */
    private Object buildVal(Field col) {
        try {
            return col.get(this);
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Falls back to the bare tag when the property or its display name cannot be resolved.
     */
    private String buildKey(MainEntityType type, Conf annotation) {
        String name = annotation.tag();
        try {
            return type.findProperty(name).getDisplayName().getLocaleValue() + "(" + name + ")";
        } catch (Exception e) {
            return name;
        }
    }

    public boolean isIgnoreCover4Zero() {
        return ignoreCover4Zero;
    }

    public int getTxMsgSemaphore() {
        return txMsgSemaphore;
    }

    public int getReUpdateMsgSemaphore() {
        return reUpdateMsgSemaphore;
    }

    public boolean isSingleThreadMode() {
        return singleThreadMode;
    }

    /**
     * 明细服务发送mq消息 true, 同节点内调用 false
     */
    public static boolean isServiceByMQ() {
        // 默认使用mq
        return "mq".equalsIgnoreCase(System.getProperty("bal.service.type", "mq"));
    }

    public boolean isUseCache4Keycol() {
        return false;
    }
}
