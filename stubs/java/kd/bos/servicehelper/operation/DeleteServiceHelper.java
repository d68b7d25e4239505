// Stand-in for the platform: deletes records from the store.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.get().query(entity, filters)) {
            count += Store.get().delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
