// Stand-in for the platform: the common part of an operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;
    private final IFormView view;
    private final ListSelectedRowCollection listSelectedData;

    protected AbstractOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection selected) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
        this.listSelectedData = selected == null ? new ListSelectedRowCollection() : selected;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
