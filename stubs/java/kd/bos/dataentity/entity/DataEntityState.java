// Stand-in for the platform: the change marks of one data object.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;
    private IDataEntityType type;
    private boolean removedItems;

    public DataEntityState() {
    }

    /** The state of an object of that type, whose properties the marks name. */
    public DataEntityState(IDataEntityType type) {
        this.type = type;
    }

    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            bizChanged.add(property);
        } else {
            bizChanged.remove(property);
        }
    }

    /** Marks or unmarks the property at that place of the type. */
    public void setBizChanged(int ordinal, boolean changed) {
        setBizChanged(type.getProperties().get(ordinal).getName(), changed);
    }

    /** The marked properties, as a list taken now. */
    public List<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> out = new ArrayList<>();
        for (String name : bizChanged) {
            IDataEntityProperty p = type == null ? null : type.getProperties().get(name);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    /** Whether rows removed from this object's entries count as a change. */
    public void setRemovedItems(boolean removedItems) {
        this.removedItems = removedItems;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
