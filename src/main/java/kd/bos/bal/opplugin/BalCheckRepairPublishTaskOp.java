/*
 * Publishes one check-and-repair task. Before the transaction, invalid historical tasks are
 * cleared through BalAutoRepair. PublishTaskValidator then refuses the task if it is part of a
 * batch, is older than seven days, has a number starting with auto, has a range that does not fit
 * its type, lacks a bill entity for the bill-condition range, or already has child tasks. On
 * success the validator empties the condition fields the range does not use and stamps the trace
 * id. After the transaction, BalRepairManager saves the record and publishes it.
 */
package kd.bos.bal.opplugin;

import java.util.Date;

import kd.bos.bal.business.core.BalRepairManager;
import kd.bos.bal.task.BalAutoRepair;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

public class BalCheckRepairPublishTaskOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //执行前清空历史无效的任务
        BalAutoRepair.clearInvalidTasks();
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] data = e.getDataEntities();
        // Only the first entity is used. The validator throws for more than one, so at most one
        // entity can reach this point.
        if (data.length > 0) {
            BalRepairManager.buildCheckRepairTask(data[0]);//执行保存，并发布任务
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PublishTaskValidator());
    }


    /**
     * The rules run in a fixed order and return at the first failure, so a record gets at most one
     * error message. The condition fields are cleared and the trace id is written only when every
     * rule passes.
     */
    private static class PublishTaskValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataExts = this.getDataEntities();
            // A batch aborts the whole operation with an exception instead of adding an error to
            // each record.
            if (dataExts.length > 1) {
                throw new KDBizException(ResManager.loadKDString("不允许批量操作。", "BalCheckRepairPublishTaskOp_0", "bos-biz-balance"));
            }

            ExtendedDataEntity dataExt = dataExts[0];
            // A task created before now minus seven days, or one with no createdate, cannot be
            // published again.
            long limit = new Date().getTime() - 7 * 24 * 60L * 60L * 1000L;
            Date createTime = dataExt.getDataEntity().getDate("createdate");
            // The limit is now minus 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. A task created
            // eight days ago falls below it and is refused, while one created six days ago passes.
            if (createTime == null || createTime.getTime() < limit) {
                addErrorMessage(dataExt, ResManager.loadKDString("7天前的任务，不能再次执行，可创建新任务。", "BalCheckRepairPublishTaskOp_1", "bos-biz-balance"));
                return;
            }

            DynamicObject data = dataExt.getDataEntity();
            String taskType = data.getString("tasktype");
            String opRange = data.getString("oprange");

            // A null range ends validation without an error. The number, range and duplicate
            // checks are skipped, and the condition fields and trace id are left as they are.
            if (opRange == null) {
                return;
            }

            //任务编号不能以auto开头
            String taskNo = data.getString("taskno");
            // Only the first four characters are compared, ignoring case. "AutoRepair1" gives
            // "Auto" and is refused, and "AUTO" is refused as well. A number of three characters
            // or fewer is never refused here.
            if (StringUtils.isNotBlank(taskNo) && taskNo.length() >= 4) {
                taskNo = taskNo.substring(0, 4);
                if (taskNo.equalsIgnoreCase("auto")) {
                    addErrorMessage(dataExt, ResManager.loadKDString("任务编号不能以auto开头，无论大小写。", "BalCheckRepairPublishTaskOp_2", "bos-biz-balance"));
                    return;
                }
            }

            // Task types come in pairs that share the same allowed ranges. Any type other than the
            // ten listed throws instead of adding a record error.
            switch (taskType) {
                case "A":
                case "F": {
                    if (!isMatch(opRange, "A", "B", "D")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。", "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                }
                break;
                case "B":
                case "G": {
                    if (!isMatch(opRange, "A", "B", "C")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按单据条件操作”。", "BalCheckRepairPublishTaskOp_4", "bos-biz-balance"));
                        return;
                    }
                }
                break;
                case "C":
                case "H": {
                    if (!isMatch(opRange, "A", "B", "D")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”、“按余额条件操作”。", "BalCheckRepairPublishTaskOp_3", "bos-biz-balance"));
                        return;
                    }
                }
                break;
                case "D":
                case "I": {
                    if (!isMatch(opRange, "A", "B")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“增量操作”、“全量操作”。", "BalCheckRepairPublishTaskOp_5", "bos-biz-balance"));
                        return;
                    }
                }
                break;
                case "J":
                case "E": {
                    if (!isMatch(opRange, "B")) {
                        addErrorMessage(dataExt, ResManager.loadKDString("操作范围只能选择“全量操作”。", "BalCheckRepairPublishTaskOp_6", "bos-biz-balance"));
                        return;
                    }
                }
                break;
                default: {
                    throw new KDBizException("tasktype: " + taskType + " not support");
                }
            }

            // For range C, the bill-condition range according to the comment below, bill.id must
            // also be filled in.
            if ("C".equals(opRange)) {
                if (StringUtils.isBlank(data.getString("bill.id"))) {
                    addErrorMessage(dataExt, ResManager.loadKDString("“按单据条件操作”时单据实体不能为空。", "BalCheckRepairPublishTaskOp_7", "bos-biz-balance"));
                    return;
                }
            }

            // The record is refused if any bal_check_repair_task row already names it as its
            // parenttask.
            if (hasTasks(dataExt)) {
                addErrorMessage(dataExt, ResManager.loadKDString("已存在任务，不能重复部分任务，点击查看任务查看。", "BalCheckRepairPublishTaskOp_8", "bos-biz-balance"));
                return;
            }

            // For ranges A and B both pairs of condition fields are emptied. For D only the bill
            // pair is emptied, and for C only the balance pair.
            if (!opRange.equals("D")) {  //按余额条件操作时，不需要清空余额账号
                data.set("balfsinfo_tag", null);
                data.set("balfsinfo", null);
            }
            if (!opRange.equals("C")) { //按单据条件操作时，不需要清空单据账号
                data.set("billfsinfo_tag", null);
                data.set("billfsinfo", null);
            }

            //记录traceid
            data.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        }

        /**
         * An unsaved record, with a null or 0L primary key, cannot be anyone's parent task, so the
         * query is skipped.
         */
        private boolean hasTasks(ExtendedDataEntity data) {
            Object id = data.getDataEntity().getPkValue();
            if (id == null || id.equals(0L))
                return false;

            return QueryServiceHelper.exists("bal_check_repair_task", new QFilter("parenttask", "=", id).toArray());
        }

        /**
         * Uses an exact, case-sensitive comparison. str must not be null, which the opRange null
         * check in validate guarantees.
         */
        private boolean isMatch(String str, String... items) {
            for (String item : items) {
                if (str.equals(item)) {
                    return true;
                }
            }
            return false;
        }
    }
}
