/*
 * Inherits the per_year*100+per_month calculation unchanged; only the class differs.
 */
package kd.bos.biz.balance.engine.policy;

/**
 * 按会计期间计算期间：期间的年度*100+期间号，年度和期间号经期间字段取得
 */
public class CalPeriodByPeriod extends CalPeriodByYearMonth {

    private static final long serialVersionUID = -6410284316929581203L;
}
