// Stand-in for the platform: the ordered properties of a type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Finds a property by name into the holder; false when there is none. */
    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<IDataEntityProperty> found) {
        found.setValue(get(name));
        return found.getValue() != null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
