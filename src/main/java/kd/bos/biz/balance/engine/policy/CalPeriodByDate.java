package kd.bos.biz.balance.engine.policy;

import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按业务日期计算期间：日期所在的年月
 */
public class CalPeriodByDate implements ICalPeriodPolicy {

    private static final long serialVersionUID = -3170906548473123650L;

    @Override
    public int calPeriodVal(Row row) {
        Date date = row.getDate("per_date");
        if (date == null) {
            throw new KDBizException(ResManager.loadKDString("业务日期为空，无法计算期间。", "CalPeriodByDate_0",
                    "bos-biz-balance"));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }
}
