// Stand-in for the platform: a grouped data set awaiting sums or a reduce function.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    DataSet finish();

    DataSet reduceGroup(ReduceGroupFunctionWithCollector func);
}
