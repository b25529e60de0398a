/*
 * At the end of the transaction, calls SparseSeq.dropStoreTb with the storetb value of each
 * selected row.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SparseSeqDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        // storetb is the only field the operation reads.
        fieldKeys.add("storetb");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] datas = e.getDataEntities();
        // One call is made per row, so an exception from one call stops the loop and the remaining
        // rows are not processed.
        for (DynamicObject data : datas) {
            SparseSeq.dropStoreTb(data.getString("storetb"));
        }
    }
}
