// Stand-in for the platform's HR layer: the records an export queried, one per bill, open to change.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryDataEventArgs {
    private final List<DynamicObject> dataList;

    public AfterQueryDataEventArgs(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }
}
