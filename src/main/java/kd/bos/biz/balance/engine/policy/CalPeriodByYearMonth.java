package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按年、月字段计算期间：年*100+月
 */
public class CalPeriodByYearMonth implements ICalPeriodPolicy {

    private static final long serialVersionUID = 4528371707432157902L;

    @Override
    public int calPeriodVal(Row row) {
        Integer year = row.getInteger("per_year");
        Integer month = row.getInteger("per_month");
        if (year == null || month == null || month < 1 || month > 12) {
            throw new KDBizException(ResManager.loadKDString("年={0}、月={1}不是有效的年月，无法计算期间。",
                    "CalPeriodByYearMonth_0", "bos-biz-balance", year, month));
        }
        return year * 100 + month;
    }
}
