// Stand-in for the platform: a combo field with its items (value to name).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ComboProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> items = new LinkedHashMap<>();

    public Map<String, String> getItems() {
        return items;
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}
