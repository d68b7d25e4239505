// Stand-in for the platform: a property holding rows (an entry, or the rows of a multi base data field).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
