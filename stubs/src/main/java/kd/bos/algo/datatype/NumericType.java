// Stand-in for the platform: the NumericType family of data-set column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NumericType extends DataType {

    public NumericType(Class<?> javaClass) {
        super(javaClass);
    }
}
