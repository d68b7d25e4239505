// Stand-in for the platform: a dynamic type, the set of properties a DynamicObject holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /**
     * This stub finds the key by the name "id", whereas the platform returns whichever property
     * the type marks as its primary key.
     */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }
}
