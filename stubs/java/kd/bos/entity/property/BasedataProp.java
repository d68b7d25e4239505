// Stand-in for the platform: a base data field, a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;

    public String getBaseEntityId() {
        return getComplexEntityId();
    }
}
