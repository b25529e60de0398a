package kd.bos.bal.test;

import java.util.List;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.IDataTransform;
import kd.bos.biz.balance.model.UpdateRule;

/**
 * Balance plug-in of the test balance bal_test_plugbal: throws in afterUpdate while {@link #fail} is set,
 * and keeps what afterUpdate was told about sp rows.
 */
public class FailingBalancePlugin implements IBalanceUpdatePlugin {

    static volatile boolean fail;

    static volatile boolean generatedSpData;

    @Override
    public void beforeUpdate(BalanceUpdateArgs args) {
    }

    @Override
    public void beforeRollback(BalanceUpdateArgs args) {
    }

    @Override
    public void beforeJoinUpdate(BalanceUpdateArgs args) {
    }

    @Override
    public void afterUpdate(BalanceUpdateArgs args) {
        generatedSpData = args.isGeneratedSpData();
        if (fail) {
            throw new IllegalStateException("plug-in failed after update");
        }
    }

    @Override
    public void addTransform(List<IDataTransform> collector, UpdateRule rule) {
    }
}
