/*
 * One method maps a data row to its period value; the implementations here are Serializable and
 * each declares a serialVersionUID.
 */
package kd.bos.biz.balance.engine.policy;

import java.io.Serializable;

import kd.bos.algo.Row;

/**
 * 期间计算方式：由单据数据计算余额期间，期间值为YYYYMM整数(如202403)
 * <p>来源字段在数据行中的名称见 UpdateRule.getPeriodColMap()：per_date，per_year，per_month
 */
public interface ICalPeriodPolicy extends Serializable {

    int calPeriodVal(Row row);
}
