// Stand-in for the platform: the design metadata of an entry grid and its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    /** The client metadata: the grid's id and its "columns". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> metadata = super.createControl();
        metadata.put("columns", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return metadata;
    }

    /** A container whose items are the runtime controls of the columns. */
    @Override
    public Control buildRuntimeControl() {
        Container grid = new Container();
        grid.setKey(getKey());
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }
}
