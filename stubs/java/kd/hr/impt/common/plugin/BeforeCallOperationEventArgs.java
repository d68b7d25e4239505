// Stand-in for the platform's HR layer: the bills that passed are about to be saved; options go to the operation per entity.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {
    private final String extParams;
    private final List<ImportBillData> importBillDatas;
    private final Map<String, OperateOption> operateOptions = new HashMap<>();

    public BeforeCallOperationEventArgs(String extParams, List<ImportBillData> importBillDatas) {
        this.extParams = extParams;
        this.importBillDatas = importBillDatas;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }
}
