// Stand-in for the platform's HR layer: data access to one entity over the in-memory store.
package kd.hr.hbp.business.servicehelper;

import host.Meta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** Points this helper at another entity. */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters, orderBy);
    }

    /**
     * `selectFields` is ignored here as in the load overloads, so the whole record is returned,
     * not just the listed properties.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get().load(entityName, pk);
    }

    /** The first record that passes the filter, or null. */
    public DynamicObject loadDynamicObject(QFilter filter) {
        java.util.List<DynamicObject> rows = Store.get().query(entityName, filter);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    /** The records of the primary keys that exist, in the keys' order. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().load(entityName, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Query.flat(entityName, selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Query.flat(entityName, selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.get().query(entityName, filters).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Meta.entity(entityName));
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : query("id", filters)) {
            Store.get().delete(entityName, row.getPkValue());
        }
    }
}
