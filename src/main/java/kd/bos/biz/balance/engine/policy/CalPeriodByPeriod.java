package kd.bos.biz.balance.engine.policy;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按会计期间计算期间：期间的年度*100+期间号
 */
public class CalPeriodByPeriod implements ICalPeriodPolicy {

    private static final long serialVersionUID = -6410284316929581203L;

    @Override
    public int calPeriodVal(Row row) {
        Integer year = row.getInteger("per_year");
        Integer periodNo = row.getInteger("per_month");
        // 期间号可能超过12(调整期)，但不能超过两位
        if (year == null || periodNo == null || periodNo < 1 || periodNo > 99) {
            throw new KDBizException(ResManager.loadKDString("期间的年度={0}、期间号={1}无效，无法计算期间。",
                    "CalPeriodByPeriod_0", "bos-biz-balance", year, periodNo));
        }
        return year * 100 + periodNo;
    }
}
