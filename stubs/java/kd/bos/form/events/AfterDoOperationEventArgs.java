// Stand-in for the platform: after an operation ran, with its result.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(FormOperate source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's id; an operation here is known by its key alone. */
    public String getObjectId() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
