// Stand-in for the platform: the save-and-new operation, a save that remembers the key it was started with.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    private final String oriOperateKey;

    public SaveAndNew(String operateKey, String oriOperateKey, OperateOption option, IFormView view,
            ListSelectedRowCollection selected) {
        super(operateKey, option, view, selected);
        this.oriOperateKey = oriOperateKey;
    }

    public String getOriOperateKey() {
        return oriOperateKey;
    }
}
