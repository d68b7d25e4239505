// Stand-in for the platform: writes records to the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.get().save(objs[i]);
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
