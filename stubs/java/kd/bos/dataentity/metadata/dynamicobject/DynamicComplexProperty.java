// Stand-in for the platform: a property holding a reference to another entity's record.
package kd.bos.dataentity.metadata.dynamicobject;

import host.Meta;

public class DynamicComplexProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private String complexEntityId;

    public String getComplexEntityId() {
        return complexEntityId;
    }

    public void setComplexEntityId(String complexEntityId) {
        this.complexEntityId = complexEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Meta.entity(complexEntityId);
    }

    public DynamicObjectType getComplexType() {
        return getDynamicComplexPropertyType();
    }
}
