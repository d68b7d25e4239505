// Stand-in for the platform: a multi base data field; its rows hold fbasedataid and fbasedataid_id.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Turns ids, records, or rows into this field's rows. */
    public DynamicObjectCollection toRows(Object value, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), owner);
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value instanceof String && !((String) value).isEmpty()) {
            items.addAll(Arrays.asList(((String) value).split(",")));
        } else if (value != null && !(value instanceof String)) {
            items.add(value);
        }
        for (Object item : items) {
            DynamicObject ref;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                ref = ((DynamicObject) item).getDynamicObject("fbasedataid");
            } else if (item instanceof DynamicObject) {
                ref = (DynamicObject) item;
            } else {
                ref = Store.get().reference(baseEntityId, item);
            }
            if (ref == null) {
                continue;
            }
            DynamicObject row = new DynamicObject(getItemType());
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", ref.getPkValue());
            rows.add(row);
        }
        return rows;
    }
}
