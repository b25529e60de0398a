/*
 * Collects timing and outcome for one balance update, rollback or recalculation run and writes
 * them as one JSON text. Callers use startLog to capture the context and create an entry for each
 * rule. They then wrap each rule in startRule and setSuccess or setFail, call setFail(ctx, e) for
 * a run-level error, and finally call save. Only the run-level error decides whether the text goes
 * to the error store or the info log, so a rule marked fail on its own still ends in the info log.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * 余额更新执行日志：记录一次更新、回滚或重算中每条规则的执行情况
 * <p>失败的执行由 save() 通过 BalLogUtil.saveError 落库，成功的只写 info 日志；save() 不抛出异常，不会掩盖原错误。
 */
class BalanceLog {

    private static final String TYPE_UPDATE = "update";

    private static final String TYPE_ASYNC_TASK = "asynctask";

    private String type = TYPE_UPDATE;

    private String op;

    private String entityNumber;

    private int billCount;

    /**
     * Set at construction as a fallback, so useTime still has a starting point when startLog is
     * never called, for example when only setFail(ctx, e) and save run.
     */
    private long startTime = System.currentTimeMillis();

    private Throwable error;

    /**
     * Keyed by rule id with insertion order kept, so rules appear in the JSON in the order they
     * were first registered; a rule seen twice reuses its entry.
     */
    private final Map<String, RuleLog> ruleLogs = new LinkedHashMap<>(4);

    void startLog(Collection<UpdateRule> rules, UpdateCtx ctx) {
        this.startTime = System.currentTimeMillis();
        this.fillCtx(ctx);
        for (UpdateRule rule : rules) {
            this.getRuleLog(rule);
        }
    }

    private void fillCtx(UpdateCtx ctx) {
        this.op = ctx.getOp();
        this.entityNumber = ctx.getEntityNumber();
        this.billCount = ctx.getBillIds() == null ? 0 : ctx.getBillIds().size();
    }

    private RuleLog getRuleLog(UpdateRule rule) {
        return this.ruleLogs.computeIfAbsent(rule.getId(), id -> new RuleLog(rule));
    }

    void startRule(UpdateRule rule) {
        this.getRuleLog(rule).startTime = System.currentTimeMillis();
    }

    void setSuccess(UpdateRule rule, long pluginUseTime, int spDataCount) {
        this.getRuleLog(rule).end("success", pluginUseTime, spDataCount, null);
    }

    void setFail(UpdateRule rule, long pluginUseTime, int spDataCount, Throwable e) {
        this.getRuleLog(rule).end("fail", pluginUseTime, spDataCount, e);
    }

    void setFail(UpdateCtx ctx, Throwable e) {
        // A null op is taken to mean startLog has not filled the context, so the context is read
        // here and the saved error still names the entity and the bill count.
        if (this.op == null) {
            this.fillCtx(ctx);
        }
        this.error = e;
    }

    /**
     * 重算任务的日志
     */
    void setTypeAsyncTask() {
        this.type = TYPE_ASYNC_TASK;
    }

    void save() {
        try {
            String text = this.toJSON().toJSONString();
            if (this.error == null) {
                BalLogUtil.info("BalanceLog: {}", text);
            } else {
                BalLogUtil.saveError("BalanceLog", text, this.type, this.error);
            }
        } catch (Throwable t) {
            BalLogUtil.error("BalanceLog.save error", t);
        }
    }

    private JSONObject toJSON() {
        JSONObject log = new JSONObject(8);
        log.put("type", this.type);
        log.put("op", this.op);
        log.put("entity", this.entityNumber);
        log.put("billCount", this.billCount);
        // Measured when the text is built, so useTime covers everything from the start until save.
        log.put("useTime", System.currentTimeMillis() - this.startTime);
        log.put("success", this.error == null);
        JSONObject rules = new JSONObject(this.ruleLogs.size());
        for (Map.Entry<String, RuleLog> entry : this.ruleLogs.entrySet()) {
            rules.put(entry.getKey(), entry.getValue().toJSON());
        }
        log.put("rules", rules);
        return log;
    }

    /**
     * 单条规则的执行情况
     */
    private static class RuleLog {
        private final String ruleNo;
        private final String bal;
        private long startTime;
        /**
         * Stays -1 when the rule ended without startRule, because end computes useTime only once
         * startTime has been set.
         */
        private long useTime = -1;
        private long pluginUseTime;
        private int spDataCount;
        private String status = "start";
        private String errorMsg;

        RuleLog(UpdateRule rule) {
            this.ruleNo = rule.getRuleNo();
            this.bal = rule.getBalanceNo();
        }

        void end(String status, long pluginUseTime, int spDataCount, Throwable e) {
            this.status = status;
            this.pluginUseTime = pluginUseTime;
            this.spDataCount = spDataCount;
            if (this.startTime > 0) {
                this.useTime = System.currentTimeMillis() - this.startTime;
            }
            if (e != null) {
                // String.valueOf turns a null message into the text "null", so the error key
                // appears whenever an exception was passed.
                this.errorMsg = String.valueOf(e.getMessage());
            }
        }

        JSONObject toJSON() {
            JSONObject log = new JSONObject(8);
            log.put("ruleNo", this.ruleNo);
            log.put("bal", this.bal);
            log.put("status", this.status);
            log.put("useTime", this.useTime);
            log.put("pluginUseTime", this.pluginUseTime);
            log.put("spDataCount", this.spDataCount);
            if (this.errorMsg != null) {
                log.put("error", this.errorMsg);
            }
            return log;
        }
    }
}
