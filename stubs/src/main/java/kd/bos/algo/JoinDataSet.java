// Stand-in for the platform: a pending full outer join of two data sets.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
