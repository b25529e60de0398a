// Stand-in for the platform: runtime settings of a balance table.
package kd.bos.metadata.balance;

public class RuntimeBalanceInfoMeta {

    private String tableName;
    private String snapshotTable;
    private String snapshotPolicy;
    private String mainOccCol;
    private String sysStatus;
    private String custStatus;
    private String fieldsXML;
    private String pluginClass;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSnapshotTable() {
        return snapshotTable;
    }

    public void setSnapshotTable(String snapshotTable) {
        this.snapshotTable = snapshotTable;
    }

    public String getSnapshotPolicy() {
        return snapshotPolicy;
    }

    public void setSnapshotPolicy(String snapshotPolicy) {
        this.snapshotPolicy = snapshotPolicy;
    }

    public String getMainOccCol() {
        return mainOccCol;
    }

    public void setMainOccCol(String mainOccCol) {
        this.mainOccCol = mainOccCol;
    }

    public String getSysStatus() {
        return sysStatus;
    }

    public void setSysStatus(String sysStatus) {
        this.sysStatus = sysStatus;
    }

    public String getCustStatus() {
        return custStatus;
    }

    public void setCustStatus(String custStatus) {
        this.custStatus = custStatus;
    }

    /** JSON object: property name -> BizDataType constant name. */
    public String getFieldsXML() {
        return fieldsXML;
    }

    public void setFieldsXML(String fieldsXML) {
        this.fieldsXML = fieldsXML;
    }

    /** JSON array of plug-in class names, or "". */
    public String getPluginClass() {
        return pluginClass;
    }

    public void setPluginClass(String pluginClass) {
        this.pluginClass = pluginClass;
    }
}
