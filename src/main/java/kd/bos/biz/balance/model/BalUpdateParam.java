/*
 * Serializable bean carrying the parameters of a balance update: the business op and its alias,
 * the target entity, the bill and entry id sets, and how to wait for the result. The
 * three-argument constructor sets only op, entityNumber and billIds. opAlias, entryIds and
 * waitType stay null until their setters are called.
 */
package kd.bos.biz.balance.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.bal.business.core.WaitType;
import kd.sdk.annotation.SdkPublic;

/**
 * 
 * 业务对账
 * <p>对账更新参数
 * 
 */
@SdkPublic
public class BalUpdateParam implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances compatible as long as this value stays
     * unchanged.
     */
    private static final long serialVersionUID = -8571681942361216543L;
    private String op;                      // 更新的业务类型
    private String opAlias;                 // 业务类型别名
    private String entityNumber;            // 更新的实体对象
    private Set<Object> billIds;            // 更新的单据id
    private Set<Object> entryIds;           // 更新的分录id
    private WaitType waitType;              // 更新结果等待类型
    
    public void setWaitType(WaitType waitType) {
		this.waitType = waitType;
	}
    public WaitType getWaitType() {
		return waitType;
	}
    
    public BalUpdateParam() {

    }

    /**
     * The set is stored by reference, so later changes the caller makes to it are visible through
     * getBillIds.
     */
    public BalUpdateParam(String op, String entityNumber, Set<Object> billIds) {
        this.op = op;
        this.entityNumber = entityNumber;
        this.billIds = billIds;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpAlias() {
        return opAlias;
    }
    
    public void setOpAlias(String opAlias) {
        this.opAlias = opAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public Set<Object> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Object> entryIds) {
        this.entryIds = entryIds;
    }

}
