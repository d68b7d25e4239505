// Stand-in for the platform: loads whole records from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /**
     * In this stub `selectFields` is ignored by every overload and whole records come back,
     * whereas the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Store.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entity, filters);
        host.Query.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.get().load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get().load(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.get().query(entity, filters)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entity(entity));
    }
}
