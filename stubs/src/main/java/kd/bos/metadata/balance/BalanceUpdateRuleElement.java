// Stand-in for the platform: a balance update rule (fastjson bean, parsed from bal_balanceupdaterule.ruledata_tag).
package kd.bos.metadata.balance;

import java.util.List;

import kd.bos.metadata.balance.policy.BalanceDataFilterPolicy;
import kd.bos.metadata.balance.policy.BalanceFieldMapPolicy;
import kd.bos.metadata.balance.policy.BalanceLogicConf;
import kd.bos.metadata.balance.policy.BalanceSortCol;

public class BalanceUpdateRuleElement {

    private String id;
    private String number;
    private String sourceEntityNumber;
    private String balanceTableNumber;
    private String sysStatus;
    private String custStatus;
    private String updateType;
    private String update;
    private String rollback;
    private String periodQtyType;
    private String readableType;
    private String periodFilterType;
    private String bizDateField;
    private String periodField;
    private String yearField;
    private String monthField;
    private BalanceDataFilterPolicy dfPolicy = new BalanceDataFilterPolicy();
    private BalanceFieldMapPolicy fieldMapPolicy;
    private List<BalanceLogicConf> logicConfs;
    private List<BalanceSortCol> sortEntryRows;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getBalanceTableNumber() {
        return balanceTableNumber;
    }

    public void setBalanceTableNumber(String balanceTableNumber) {
        this.balanceTableNumber = balanceTableNumber;
    }

    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getRollback() {
        return rollback;
    }

    public void setRollback(String rollback) {
        this.rollback = rollback;
    }

    public String getPeriodQtyType() {
        return periodQtyType;
    }

    public void setPeriodQtyType(String periodQtyType) {
        this.periodQtyType = periodQtyType;
    }

    public String getReadableType() {
        return readableType;
    }

    public void setReadableType(String readableType) {
        this.readableType = readableType;
    }

    public String getPeriodFilterType() {
        return periodFilterType;
    }

    public void setPeriodFilterType(String periodFilterType) {
        this.periodFilterType = periodFilterType;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getYearField() {
        return yearField;
    }

    public void setYearField(String yearField) {
        this.yearField = yearField;
    }

    public String getMonthField() {
        return monthField;
    }

    public void setMonthField(String monthField) {
        this.monthField = monthField;
    }

    public BalanceDataFilterPolicy getDfPolicy() {
        return dfPolicy;
    }

    public void setDfPolicy(BalanceDataFilterPolicy dfPolicy) {
        this.dfPolicy = dfPolicy;
    }

    public BalanceFieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    public void setFieldMapPolicy(BalanceFieldMapPolicy fieldMapPolicy) {
        this.fieldMapPolicy = fieldMapPolicy;
    }

    public List<BalanceLogicConf> getLogicConfs() {
        return logicConfs;
    }

    public void setLogicConfs(List<BalanceLogicConf> logicConfs) {
        this.logicConfs = logicConfs;
    }

    public List<BalanceSortCol> getSortEntryRows() {
        return sortEntryRows;
    }

    public void setSortEntryRows(List<BalanceSortCol> sortEntryRows) {
        this.sortEntryRows = sortEntryRows;
    }
}
