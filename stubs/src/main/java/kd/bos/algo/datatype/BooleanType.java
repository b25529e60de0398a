// Stand-in for the platform: the BooleanType family of data-set column types.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    public BooleanType(Class<?> javaClass) {
        super(javaClass);
    }
}
