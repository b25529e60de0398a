// Stand-in for the platform: base class of operation plug-ins; OperationServiceHelper calls the hooks in the platform's order.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;

    /** Hook: fields to load. The default asks for nothing extra. */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // default hook: no extra fields
    }

    /** Hook: validators to run. The default adds none. */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // default hook: no validators
    }

    /** Hook: before the transaction; may cancel. */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // default hook: nothing to do
    }

    /** Hook: first step inside the transaction. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // default hook: nothing to do
    }

    /** Hook: last step inside the transaction, after the operation's own action. */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // default hook: nothing to do
    }

    /** Hook: after the transaction committed. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // default hook: nothing to do
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    /** Set by the operation runner before any hook runs. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
