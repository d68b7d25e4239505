// Stand-in for the platform: the type of an entity or entry, built from a metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** Every entity of this type: itself and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                all.putAll(((EntityType) ((kd.bos.entity.property.EntryProp) p).getItemType()).getAllEntities());
            }
        }
        return all;
    }

    /** Finds a field of the header or of any entry. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
