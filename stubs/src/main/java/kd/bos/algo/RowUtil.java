// Stand-in for the platform: copies a row's values into an array.
package kd.bos.algo;

public class RowUtil {

    public static Object[] toArray(Row row) {
        return ((MemRow) row).values().clone();
    }
}
