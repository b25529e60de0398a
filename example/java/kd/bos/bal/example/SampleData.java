/*
 * Creates the sample application's data. installRule reads rules/<ruleId>.json from the classpath
 * and saves it as a bal_balanceupdaterule record. It then bumps the rule version and creates the
 * snapshot table for the rule's balance table. saveBill builds and saves a bal_sample_bill with
 * one entry per material and quantity pair. readResource backs installRule and throws
 * IllegalArgumentException when the resource is missing.
 */
package kd.bos.bal.example;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bal.mservice.BalSpTbUpgrade;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 示例业务应用的数据：更新规则、余额表的快照表、单据。
 */
public class SampleData {

    /**
     * 按规则文件 rules/&lt;ruleId&gt;.json 保存一条余额更新规则，并建好其余额表的快照表。
     */
    public static void installRule(String ruleId) {
        // The JSON must provide number, sourceEntityNumber and balanceTableNumber; the whole text
        // is also stored as ruledata_tag.
        String json = readResource("rules/" + ruleId + ".json");
        JSONObject rule = JSON.parseObject(json);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_balanceupdaterule");
        record.set("id", ruleId);
        record.set("number", rule.getString("number"));
        record.set("sourceentitynumber", rule.getString("sourceEntityNumber"));
        record.set("balancetablenumber", rule.getString("balanceTableNumber"));
        record.set("ruledata_tag", json);
        SaveServiceHelper.save(new DynamicObject[]{record});
        // Runs after the save, so the version change already covers the stored rule.
        BalanceRuleCacheUtils.updateBalVersion("bal_balanceupdaterule");
        String bal = rule.getString("balanceTableNumber");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(bal);
        // Uses the balance entity's table alias and DB route key, so the snapshot table sits next
        // to the balance table.
        new BalSpTbUpgrade().upgradeTB(bal, type.getAlias(), type.getDBRouteKey());
    }

    /**
     * 保存一张示例单据，每两个参数一行分录：物料、数量。
     */
    public static long saveBill(String billNo, Date bizDate, Object... materialQtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bal_sample_bill");
        bill.set("billno", billNo);
        // New bills start in status A; the audit plugin changes it to C.
        bill.set("billstatus", "A");
        bill.set("bizdate", bizDate);
        bill.set("modifytime", new Date());
        DynamicObjectCollection entries = (DynamicObjectCollection) bill.get("billentry");
        EntityType entryType = ((EntityType) bill.getDataEntityType()).getEntry("billentry");
        // With an odd number of arguments, reading materialQtys[i + 1] throws
        // ArrayIndexOutOfBoundsException; ("M1", 10, "M2", 5) yields two entries.
        for (int i = 0; i < materialQtys.length; i += 2) {
            DynamicObject entry = new DynamicObject(entryType);
            entries.add(entry);
            entry.set("material", materialQtys[i]);
            // Going through String.valueOf keeps the value exact: Integer 10 becomes 10, and
            // Double 0.1 becomes 0.1 rather than its binary expansion.
            entry.set("qty", new BigDecimal(String.valueOf(materialQtys[i + 1])));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The key is assigned by the save; the cast requires a long key.
        return (Long) bill.getPkValue();
    }

    private static String readResource(String path) {
        try (InputStream in = SampleData.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing resource; the path is used as the
            // exception message.
            if (in == null) {
                throw new IllegalArgumentException(path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Read failures are rethrown unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
