package kd.bos.biz.balance.model;

import kd.bos.db.DBRoute;

/**
 * 余额服务的公共常量
 */
public interface IBalance {

    /** 余额服务自身的数据库：更新中单据表 T_BAL_UPDATING、稀疏序列存储表等 */
    DBRoute BAL_DB = DBRoute.of("bal");
}
