/*
 * At the end of the transaction, passes each selected row whole to SparseSeq.reBuildSparseSeq, one
 * call per row.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SparseSeqRebuildOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        // These four fields are loaded so that the row handed to reBuildSparseSeq carries them.
        fieldKeys.add("dbkey");
        fieldKeys.add("actualtb");
        fieldKeys.add("sparsecol");
        fieldKeys.add("storetb");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        DynamicObject[] datas = e.getDataEntities();
        // An exception from one row ends the loop, so later rows are not rebuilt.
        for (DynamicObject data : datas) {
            SparseSeq.reBuildSparseSeq(data);
        }
    }
}
