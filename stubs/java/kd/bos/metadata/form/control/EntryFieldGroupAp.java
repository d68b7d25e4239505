// Stand-in for the platform: the design metadata of a column group of an entry grid (a header over columns).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> metadata = super.createControl();
        metadata.put("type", "group");
        metadata.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return metadata;
    }

    @Override
    public Control buildRuntimeControl() {
        Container group = new Container();
        group.setKey(getKey());
        items.forEach(item -> group.getItems().add(item.buildRuntimeControl()));
        return group;
    }
}
