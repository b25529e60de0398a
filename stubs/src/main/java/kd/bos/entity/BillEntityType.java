// Stand-in for the platform: a bill entity type (a main entity with a bill-number property).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.IBillEntityType;
import kd.bos.entity.property.FieldProp;

public class BillEntityType extends MainEntityType implements IBillEntityType {

    private final String billNo;

    public BillEntityType(String name, String table, FieldProp primaryKey, String dbRouteKey, String appId,
            JSONObject operations, String billNo) {
        super(name, table, primaryKey, dbRouteKey, appId, operations);
        this.billNo = billNo;
    }

    @Override
    public String getBillNo() {
        return billNo;
    }
}
