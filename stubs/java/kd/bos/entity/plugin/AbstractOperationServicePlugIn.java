// Stand-in for the platform: the base of operation plug-ins, which run on the server inside an operation.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** In the transaction, before the data entities are written. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
