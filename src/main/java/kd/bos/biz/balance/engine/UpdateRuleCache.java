/*
 * Holds one RuleCache per account set key from CacheKeyUtil.getAcctId. Every lookup first calls
 * getCache, which compares the stored bal_balanceupdaterule version with the cached one. On a
 * mismatch it reads all rule rows and parses each of them. The lookups then filter the parsed
 * rules by balance number, bill entity and an optional filter. Within one RuleCache, getRule
 * reparses a rule on demand when the version of its balance table moves, and remembers ids whose
 * parse failed.
 */
package kd.bos.biz.balance.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额更新规则缓存
 * <p>规则来自 bal_balanceupdaterule 的记录(ruledata_tag 为规则元素的JSON)，按账套缓存，
 * 以 BalanceRuleCacheUtils 中 bal_balanceupdaterule 的版本号失效(修改规则的一方调用 updateBalVersion)；
 * 余额表版本变化时，用到该余额表的规则重新解析。禁用的规则也会返回，由调用方按需过滤。
 */
public class UpdateRuleCache {

    private static final String RULE_ENTITY = "bal_balanceupdaterule";

    /** k账套id */
    private static final Map<String, RuleCache> CACHE = new ConcurrentHashMap<>(4);

    private UpdateRuleCache() {
    }

    /**
     * 规则不存在或解析失败时返回null
     */
    public static UpdateRule getUpdateRuleFromCache(String ruleId) {
        if (StringUtils.isBlank(ruleId)) {
            return null;
        }
        // A blank id returns before getCache, so it never triggers a version check or reload.
        return getCache().getRule(ruleId);
    }

    public static List<UpdateRule> getUpdateRuleByBal(String balNumber) {
        return getUpdateRuleByBal(balNumber, null);
    }

    /**
     * @param filter 为null时返回余额表的全部规则
     */
    public static List<UpdateRule> getUpdateRuleByBal(String balNumber, IRuleFilter filter) {
        return getUpdateRule(balNumber, null, filter);
    }

    /**
     * @param filter 为null时返回单据的全部规则
     * @return 新的可修改列表
     */
    public static List<UpdateRule> getUpdateRuleByBill(String billEntity, IRuleFilter filter) {
        return getUpdateRule(null, billEntity, filter);
    }

    public static List<UpdateRule> getUpdateRule(String balNumber, String billEntity) {
        return getUpdateRule(balNumber, billEntity, null);
    }

    /**
     * balNumber、billEntity为null时不按其过滤
     */
    private static List<UpdateRule> getUpdateRule(String balNumber, String billEntity, IRuleFilter filter) {
        RuleCache cache = getCache();
        List<UpdateRule> rules = new ArrayList<>(4);
        // Ids are visited in the order load read them, so the list follows query order; ids whose
        // parse failed are skipped here without a new error log.
        for (String ruleId : cache.ruleDatas.keySet()) {
            UpdateRule rule = cache.getRule(ruleId);
            // The filter is only asked about rules that already match the balance number and bill
            // entity.
            if (rule == null
                    || (balNumber != null && !balNumber.equals(rule.getBalanceNo()))
                    || (billEntity != null && !billEntity.equals(rule.getEntityNumber()))
                    || (filter != null && !filter.filter(rule))) {
                continue;
            }
            rules.add(rule);
        }
        return rules;
    }

    /**
     * 本地缓存的版本与规则版本不一致(或还没有缓存)时重新加载
     */
    private static RuleCache getCache() {
        String cacheKey = CacheKeyUtil.getAcctId();
        Long version = BalanceRuleCacheUtils.getBalTBVersion(RULE_ENTITY);
        // With no stored version yet, updateBalVersion creates one; a null version would make the
        // equals check below throw.
        if (version == null) {
            version = BalanceRuleCacheUtils.updateBalVersion(RULE_ENTITY);
        }
        RuleCache cache = CACHE.get(cacheKey);
        // Two threads that both see a stale entry may each load, and the later put replaces the
        // earlier one.
        if (cache == null || !version.equals(cache.version)) {
            cache = load(version);
            CACHE.put(cacheKey, cache);
        }
        return cache;
    }

    private static RuleCache load(Long version) {
        BalLogUtil.info("UpdateRuleCache.load start: version = {}", version);
        Map<String, String> ruleDatas = new LinkedHashMap<>(16);
        // 在调用方事务之外读取
        try (TXHandle tx = TX.notSupported("UpdateRuleCache.load");
                DataSet data = QueryServiceHelper.queryDataSet("UpdateRuleCache.load", RULE_ENTITY,
                        "id,ruledata_tag", null, null)) {
            for (Row row : data) {
                String ruleId = row.getString("id");
                String ruleData = row.getString("ruledata_tag");
                // A row with blank rule data gets no entry, so getRule answers null for it as for
                // an unknown id.
                if (StringUtils.isBlank(ruleData)) {
                    BalLogUtil.info("UpdateRuleCache.load skip rule without ruledata: {}", ruleId);
                    continue;
                }
                ruleDatas.put(ruleId, ruleData);
            }
        }
        RuleCache cache = new RuleCache(version, ruleDatas);
        // Parsing every rule during load logs failures once, and the rules.size() in the log
        // counts only the rules that parsed.
        for (String ruleId : ruleDatas.keySet()) {
            cache.getRule(ruleId);
        }
        BalLogUtil.info("UpdateRuleCache.load end: rules = {}", cache.rules.size());
        return cache;
    }

    /**
     * 一个版本的规则：规则数据(JSON)及解析后的规则
     */
    private static class RuleCache {
        private final Long version;
        /** k规则id，v规则元素JSON */
        private final Map<String, String> ruleDatas;
        private final Map<String, UpdateRule> rules;
        /** 解析失败的规则，规则版本变化前不再解析 */
        private final Set<String> failed = ConcurrentHashMap.newKeySet();

        RuleCache(Long version, Map<String, String> ruleDatas) {
            this.version = version;
            this.ruleDatas = ruleDatas;
            this.rules = new ConcurrentHashMap<>(ruleDatas.size() * 2 + 1);
        }

        /**
         * 没有解析过，或规则引用的余额表版本已变化时，重新解析规则；解析失败返回null
         */
        UpdateRule getRule(String ruleId) {
            UpdateRule rule = rules.get(ruleId);
            // A cached rule is reused only while its balance table version matches; otherwise it
            // is parsed again from the same JSON.
            if (rule != null && !isBalChanged(rule)) {
                return rule;
            }
            String ruleData = ruleDatas.get(ruleId);
            // Failed ids return null without another parse attempt until a changed rule version
            // brings a fresh RuleCache with an empty failed set.
            if (ruleData == null || failed.contains(ruleId)) {
                return null;
            }
            try {
                BalanceUpdateRuleElement element = JSON.parseObject(ruleData, BalanceUpdateRuleElement.class);
                // 规则id以记录主键为准
                element.setId(ruleId);
                rule = UpdateRule.getUpdateRule(element);
                rules.put(ruleId, rule);
                return rule;
            } catch (Throwable e) {
                // Dropping the old parse makes later calls fall through to the failed check and
                // return null instead of a rule built for an older balance table version.
                rules.remove(ruleId);
                failed.add(ruleId);
                BalLogUtil.saveError("UpdateRuleCache", ruleId, "getUpdateRule", e);
                return null;
            }
        }

        private static boolean isBalChanged(UpdateRule rule) {
            // A missing stored balance version counts as unchanged, so the cached rule is kept.
            Long balVersion = BalanceRuleCacheUtils.getBalTBVersion(rule.getBalanceNo());
            return balVersion != null && !balVersion.equals(rule.getBalanceTB().getVersion());
        }
    }
}
