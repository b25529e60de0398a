// Stand-in for the platform: the business role of a balance-table column.
package kd.bos.entity.balance;

public enum BizDataType {
    OCC, IN, OUT, INIT, BAL, YEAR_IN, YEAR_OUT, COVER, AUX, DIM, MAIN, PER, ENDPER, MT, RDD;

    /** Maps a constant name ("OCC", "MAIN", ...) to the constant. */
    public static BizDataType getType(String code) {
        return valueOf(code);
    }
}
