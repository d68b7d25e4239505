package kd.sit.sitbp.business.datachanged;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps the business-changed marks of a record: fields without the mark don't count as unsaved
 * changes when the page closes.
 */
public final class BizChangedHelper {
    private BizChangedHelper() {
    }

    public static void operateBizChangedSet(DynamicObject obj, List<String> propNames, OperateEnum op) {
        for (String name : propNames) {
            if (obj.containsProperty(name)) {
                obj.getDataEntityState().setBizChanged(name, op == OperateEnum.ADD);
            }
        }
    }

    public enum OperateEnum {
        ADD, DELETE
    }
}
