// Stand-in for the platform: the design metadata of a combo field.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.ComboProp;

public class ComboField extends Field {
    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        ComboProp p = fill(new ComboProp(), "combo");
        items.forEach(item -> p.getItems().put(item.getValue(), String.valueOf(item.getCaption())));
        p.setPropertyType(String.class);
        return p;
    }
}
