// Stand-in for the platform: an operation run from a form or list (key, options, selected rows).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option, IFormView view, ListSelectedRowCollection selected) {
        super(operateKey, option, view, selected);
    }
}
