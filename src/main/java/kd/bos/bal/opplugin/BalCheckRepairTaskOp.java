/*
 * Re-runs, continues or repairs existing check-and-repair tasks, according to the operation key
 * retry, goon or repair. TaskOpValidator first applies the shared checks: the seven-day age and a
 * parent task that has not been manually stopped. It then applies the per-key rules on difference
 * data and on the parent task type. At the end of the transaction, each task is stamped with the
 * current trace id and run status 1 and saved in a new transaction. Tasks with a message app id
 * are then published through BalRepairManager, and those whose message failed to publish get run
 * status 3 through a direct SQL update.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 1、手工重新执行
 * <p>2、继续修复
 * <p>3、修复差异
 * <br/>保存任务状态后发布任务消息
 */
public class BalCheckRepairTaskOp extends AbstractOperationServicePlugIn {
    /**
     * These keys are matched both in the validator and in endOperationTransaction. Any other key
     * still gets the common checks but does nothing at the end of the transaction.
     */
    public static final String OP_RETRY = "retry";
    public static final String OP_GOON = "goon";
    public static final String OP_REPAIR = "repair";

    /**
     * Loads the fields the validator reads (createdate, resultdata_tag and the parenttask
     * reference) and the ones written before saving (managertraceid and runstatus).
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parenttask");
        fieldKeys.add("msgappid");
        fieldKeys.add("managertraceid");
        fieldKeys.add("status");
        fieldKeys.add("runstatus");
        fieldKeys.add("resultdata_tag");
        fieldKeys.add("createdate");
    }

    /**
     * Every entity is changed before the save, so the trace id and run status 1 are stored with
     * it. A message is built only when msgappid is not blank. For example, three tasks with one
     * blank msgappid give two messages, while all three get run status 1.
     */
    private List<TaskMsg> buildTaskMsgs(DynamicObject[] datas, String type) {
        String managertraceid = TraceIdUtil.getCurrentTraceIdString();
        List<TaskMsg> msgs = new ArrayList<>(datas.length);
        for (DynamicObject info : datas) {
            info.set("managertraceid", managertraceid);
            info.set("runstatus", "1");
            //发消息
            String msgAppId = info.getString("msgappid");
            if (StringUtils.isNotBlank(msgAppId)) {
                msgs.add(new TaskMsg(msgAppId, info.getLong("id"), type));
            }
        }
        return msgs;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaskOpValidator());
    }


    private static class TaskOpValidator extends AbstractValidator {
        @Override
        public void validate() {
            // Unlike the publish validator, these checks never return early, so one record can
            // collect several errors, such as both the seven-day error and the stopped-parent
            // error.
            String key = this.getOperateKey();
            commonCheck();
            whenClearSpData(key);
            switch (key) {
                case OP_RETRY:
                    reTryValidator();
                    break;
                case OP_GOON:
                    goOnValidator();
                    break;
                case OP_REPAIR:
                    repairValidator();
                    break;
            }
        }

        private void commonCheck() {
            // Same seven-day window as publishing.
            long limit = new Date().getTime() - 7 * 24 * 60L * 60L * 1000L;
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                Date createTime = dataExt.getDataEntity().getDate("createdate");
                if (createTime == null || createTime.getTime() < limit) {
                    addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。", "BalCheckRepairTaskOp_0", "bos-biz-balance"));
                }

                // "D" is the value BalCheckRepairForceStopOp writes to opresult, read here through
                // the parent task reference.
                String opResult = dataExt.getDataEntity().getString("parenttask.opresult");
                if ("D".equals(opResult)) {
                    addErrorMessage(dataExt, ResManager.loadKDString("父任务已手工终止，不能再执行操作。", "BalCheckRepairTaskOp_4", "bos-biz-balance"));
                }
            }
        }

        private void repairValidator() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                String diffDatas = dataExt.getDataEntity().getString("resultdata_tag");
                // Repair needs difference data in resultdata_tag, and goOnValidator applies the
                // opposite rule. For any one task, therefore, at most one of repair and goon can
                // pass.
                if (StringUtils.isBlank(diffDatas)) {
                    addErrorMessage(dataExt, ResManager.loadKDString("没有差异数据，不能执行修复差异。", "BalCheckRepairTaskOp_1", "bos-biz-balance"));
                }
            }
        }

        private void goOnValidator() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            for (ExtendedDataEntity dataExt : dataExts) {
                String diffDatas = dataExt.getDataEntity().getString("resultdata_tag");
                if (StringUtils.isNotBlank(diffDatas)) {
                    addErrorMessage(dataExt, ResManager.loadKDString("存在差异数据，需先执行修复差异。", "BalCheckRepairTaskOp_2", "bos-biz-balance"));
                }
            }
        }

        /**
         * Retry adds no rule beyond the common checks and the parent-type check.
         */
        private void reTryValidator() {
        }

        private void whenClearSpData(String key) {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            if (BalUtil.isMatch(key, OP_GOON, OP_REPAIR)) {
                for (ExtendedDataEntity dataExt : dataExts) {
                    // Tasks whose parent has type E can only be retried. Goon and repair on them
                    // are refused with a message pointing to the retry button.
                    if ("E".equals(dataExt.getDataEntity().getString("parenttask.tasktype"))) {
                        addErrorMessage(dataExt, ResManager.loadKDString("任务类型为“清除已回滚的快照”，请使用重新执行按钮。", "BalCheckRepairTaskOp_3", "bos-biz-balance"));
                    }
                }
            }
        }
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        String key = e.getOperationKey();
        switch (key) {
            case OP_RETRY:
                reTry(datas);
                break;
            case OP_GOON:
                goOn(datas);
                break;
            case OP_REPAIR:
                repair(datas);
                break;
        }
    }

    /**
     * Follows the same sequence as goOn and reTry and differs only in the message type: C here, B
     * for goon and A for retry.
     */
    private void repair(DynamicObject[] datas) {
        List<TaskMsg> msgs = buildTaskMsgs(datas, "C");

        // The record is saved before publishing and in a transaction of its own, so the stamped
        // trace id and run status are stored separately from the operation's transaction.
        saveByNewTx(datas);

        BalRepairManager.publishTasks(msgs);
        // Reads isPubSuccess from the messages just passed to publishTasks, so it has to follow
        // that call.
        markTaskBusy(msgs);

    }

    /**
     * Updates the table directly, using the metadata table alias and the runstatus column alias,
     * instead of loading and saving entities. Tasks without a message keep run status 1. Nothing
     * runs when every message reports success or when no messages were built.
     */
    private void markTaskBusy(List<TaskMsg> msgs) {
        List<Long> ids = msgs.stream().filter(t -> !t.isPubSuccess()).map(TaskMsg::getTaskId).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            //发布失败的任务更新运行状态
            MainEntityType task = MetadataServiceHelper.getDataEntityType("bal_check_repair_task");
            String tb = task.getAlias();
            String runStatusCol = task.findProperty("runstatus").getAlias();
            String sql = "UPDATE " + tb + " SET " + runStatusCol + "='3' WHERE FID " + QFUtil.getIdsFilter(ids);
            // The update runs in a separate transaction. On any failure it is marked for rollback
            // and the error is rethrown, so the operation fails.
            try (TXHandle tx = TX.requiresNew("markTaskBusy")) {
                try {
                    DB.execute(DBRoute.of(task.getDBRouteKey()), sql);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private void goOn(DynamicObject[] datas) {
        List<TaskMsg> msgs = buildTaskMsgs(datas, "B");

        saveByNewTx(datas);

        BalRepairManager.publishTasks(msgs);
        markTaskBusy(msgs);

    }

    private void reTry(DynamicObject[] datas) {
        List<TaskMsg> msgs = buildTaskMsgs(datas, "A");

        saveByNewTx(datas);

        BalRepairManager.publishTasks(msgs);
        markTaskBusy(msgs);

    }

    private void saveByNewTx(DynamicObject[] datas) {
        try (TXHandle tx = TX.requiresNew("BalCheckRepairTaskOp.savestatus")) {
            SaveServiceHelper.save(datas);//先更新任务状态
        }
    }
}
