// Stand-in for the platform: a logic column mapping of an update rule (fastjson bean).
package kd.bos.metadata.balance.policy;

public class BalanceLogicConf {

    private String logicCol;
    private String logicSrc;

    public String getLogicCol() {
        return logicCol;
    }

    public void setLogicCol(String logicCol) {
        this.logicCol = logicCol;
    }

    public String getLogicSrc() {
        return logicSrc;
    }

    public void setLogicSrc(String logicSrc) {
        this.logicSrc = logicSrc;
    }
}
