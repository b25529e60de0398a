// Stand-in for the platform: the StringType family of data-set column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    public StringType(Class<?> javaClass) {
        super(javaClass);
    }
}
