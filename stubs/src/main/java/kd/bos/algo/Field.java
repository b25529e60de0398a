// Stand-in for the platform: one column of a RowMeta (name and data type).
package kd.bos.algo;

public class Field {

    private final String name;
    private DataType dataType;

    Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
