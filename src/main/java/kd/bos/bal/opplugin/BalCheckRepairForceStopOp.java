/*
 * Marks each task in the operation as manually stopped by setting opresult to "D" and saving it.
 * BalCheckRepairTaskOp reads this value through a task's parent and refuses to run tasks under a
 * stopped parent.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 核对修复任务手工终止，
 * <br/>将操作结果标记为手工终止并保存
 *
 */
public class BalCheckRepairForceStopOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("opresult");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // The value is set on every entity without checking its current opresult, so an
            // already finished task is overwritten too.
            data.set("opresult", "D");
        }

        SaveServiceHelper.save(datas);
    }
}
