/*
 * Mutable state for one balance update run. Operation, bill entity and bill ids are fixed by the
 * constructor; options and status flags are set afterwards. txInfo, allAsyncBals and partAsyncBals
 * are created once and handed out as live collections for callers to fill, keeping insertion
 * order. getBillType and getXdbFlag look their values up on first call and reuse them, and
 * getXdbFlag goes through getBillType for the alias it checks.
 */
package kd.bos.biz.balance.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.business.core.WaitType;
import kd.bos.bal.common.TxInfo;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 一次余额更新(或重算、回滚)的上下文：单据、操作、各规则的事务信息及执行状态
 * <p>由 BalTxListener 在业务事务结束后读取，也传给余额插件
 */
public class UpdateCtx {

    private final String op;                // 更新的业务类型
    private final String entityNumber;      // 单据实体
    private final Set<Object> billIds;      // 单据id
    /**
     * Null until setEntryIds is called.
     */
    private Set<Object> entryIds;           // 分录id
    private String opAlias;                 // 业务类型别名
    private WaitType waitType;              // 等待其他更新完成的方式
    /** 1 强制同步，2 强制异步，其他按余额表的设置 */
    private int forceType;
    /** 是否使用对账设置中的单据过滤条件 */
    private boolean enableUpdatedFs;
    /** k事务id，v事务信息 */
    private final Map<Long, TxInfo> txInfo = new LinkedHashMap<>(4);
    /** 全异步更新的余额表 */
    private final Set<String> allAsyncBals = new LinkedHashSet<>(4);
    /** 由引擎更新(同步或部分异步)的余额表 */
    private final Set<String> partAsyncBals = new LinkedHashSet<>(4);
    /** 更新全部完成且成功 */
    private boolean overAndSuccess;
    /** 已开始回滚业务数据 */
    private boolean bizRollback;
    /** 回滚已完成 */
    private boolean rollBackOver;
    private MainEntityType billType;
    private Integer xdbFlag;

    public UpdateCtx(String op, String entityNumber, Set<Object> billIds) {
        this.op = op;
        this.entityNumber = entityNumber;
        // billIds is kept as passed, so this context and the caller share one set.
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Object> entryIds) {
        this.entryIds = entryIds;
    }

    /**
     * 单据实体的元数据
     */
    public MainEntityType getBillType() {
        // entityNumber is final, so the type cached on first call stays valid for this context.
        if (billType == null) {
            billType = MetadataServiceHelper.getDataEntityType(entityNumber);
        }
        return billType;
    }

    /**
     * 单据表是否分库分表：1 是，0 否
     */
    public int getXdbFlag() {
        if (xdbFlag == null) {
            // An Integer so null can mean not yet computed; a sharded bill alias gives 1, anything
            // else 0.
            xdbFlag = DB.isSharded(getBillType().getAlias()) ? 1 : 0;
        }
        return xdbFlag;
    }

    public Map<Long, TxInfo> getTxInfo() {
        // The live map is returned; entries added through it belong to this context.
        return txInfo;
    }

    public int getForceType() {
        return forceType;
    }

    public void setForceType(int forceType) {
        this.forceType = forceType;
    }

    public boolean isEnableUpdatedFs() {
        return enableUpdatedFs;
    }

    public void setEnableUpdatedFs(boolean enableUpdatedFs) {
        this.enableUpdatedFs = enableUpdatedFs;
    }

    public Set<String> getAllAsyncBals() {
        // Live set, not a copy; the same holds for getPartAsyncBals.
        return allAsyncBals;
    }

    public Set<String> getPartAsyncBals() {
        return partAsyncBals;
    }

    public String getOpAlias() {
        return opAlias;
    }

    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    public WaitType getWaitType() {
        return waitType;
    }

    public void setWaitType(WaitType waitType) {
        this.waitType = waitType;
    }

    public void setOverAndSuccess(boolean overAndSuccess) {
        this.overAndSuccess = overAndSuccess;
    }

    public void setBizRollback(boolean bizRollback) {
        this.bizRollback = bizRollback;
    }

    public boolean isRollBackOver() {
        return rollBackOver;
    }

    public void setRollBackOver(boolean rollBackOver) {
        this.rollBackOver = rollBackOver;
    }
}
