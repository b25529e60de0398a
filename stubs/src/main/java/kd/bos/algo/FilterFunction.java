// Stand-in for the platform: row predicate for DataSet.filter.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
