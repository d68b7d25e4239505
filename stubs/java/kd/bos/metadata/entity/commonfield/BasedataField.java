// Stand-in for the platform: the design metadata of a base data field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class BasedataField extends Field {
    private String baseEntityId;
    private String displayProp;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        BasedataProp p = fill(new BasedataProp(), "basedata");
        p.setComplexEntityId(baseEntityId);
        p.setPropertyType(DynamicObject.class);
        return p;
    }
}
