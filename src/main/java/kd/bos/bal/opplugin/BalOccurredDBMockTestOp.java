/*
 * Runs a mock test against the balance service of one application. The app id of the first
 * selected record is sent by RPC as the mockTest call, and the returned text becomes the
 * operation's result message.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.trace.util.TraceIdUtil;

public class BalOccurredDBMockTestOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> cols = e.getFieldKeys();
        cols.add("app");
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null && datas.length > 0) {
            String msg = null;
            try {
                String appId = datas[0].getString("app");
                // The app id serves both as the RPC target and as the only argument, and the
                // result is cast to String.
                msg = (String) BalServiceHelper.invokeBalServiceByRpc(appId, "mockTest", appId);
            } catch (Exception ex) {
                // Any exception is logged and replaced by a localized message that carries the
                // current trace id for finding the log entry.
                String traceId = TraceIdUtil.getCurrentTraceIdString();
                msg = ResManager.loadKDString("服务调用有异常，查看TraceId = {0}。", "BalOccurredDBMockTestOp_0", "bos-biz-balance", traceId);

                BalLogUtil.error("BalOccurredDBMockTestOp error ", ex);
            }

            // A null RPC result leaves the operation message unset.
            if (msg != null) {
                this.getOperationResult().setMessage(msg);
            }
        }
    }
}
