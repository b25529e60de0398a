/*
 * Acts as the operation plugin for sample bills and keeps the balance in step with audit and
 * unaudit. Inside the operation transaction, beginOperationTransaction first sets billstatus, and
 * endOperationTransaction then passes the bill keys with the operation key to BalManager.doUpdate.
 */
package kd.bos.bal.example;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bal.business.core.BalManager;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * 示例单据的审核/反审核插件：像业务应用一样，在操作事务内调用余额更新。
 */
public class SampleBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Any key other than audit, such as unaudit, sets the status back to A.
        String status = "audit".equals(e.getOperationKey()) ? "C" : "A";
        for (DynamicObject bill : e.getDataEntities()) {
            bill.set("billstatus", status);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // A set, so a bill listed twice is passed only once.
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject bill : e.getDataEntities()) {
            billIds.add(bill.getPkValue());
        }
        BalManager.doUpdate(new BalUpdateParam(e.getOperationKey(), "bal_sample_bill", billIds));
    }
}
