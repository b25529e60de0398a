// Stand-in for the platform: the columns of a data set (names matched case-insensitively).
package kd.bos.algo;

public interface RowMeta {

    Field getField(int index);

    int getFieldIndex(String field);

    int getFieldIndex(String field, boolean failIfMissing);

    String[] getFieldNames();
}
