/*
 * A single method takes the source DataSet and returns the DataSet that replaces it.
 */
package kd.bos.biz.balance.model;

import kd.bos.algo.DataSet;

/**
 * 单据数据转换：余额插件提供，按添加顺序依次执行，每个转换处理上一个的结果
 */
public interface IDataTransform {

    DataSet doTransform(DataSet src);
}
