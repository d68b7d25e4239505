// Stand-in for the platform: the change marks of one data object.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Set<String> bizChanged = new LinkedHashSet<>();
    private boolean fromDatabase;

    public void setBizChanged(String property, boolean changed) {
        if (changed) {
            bizChanged.add(property);
        } else {
            bizChanged.remove(property);
        }
    }

    public Set<String> getBizChangedProperties() {
        return bizChanged;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
