package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Test plug-in that records the events it hears. */
public class RecordingPlugin extends AbstractFormPlugin {
    static final List<String> EVENTS = new ArrayList<>();

    @Override
    public void initialize() {
        EVENTS.add("initialize");
    }

    @Override
    public void registerListener(EventObject e) {
        EVENTS.add("registerListener");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        EVENTS.add("afterCreateNewData");
    }

    @Override
    public void beforeBindData(EventObject e) {
        EVENTS.add("beforeBindData");
    }

    @Override
    public void afterBindData(EventObject e) {
        EVENTS.add("afterBindData");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        EVENTS.add("propertyChanged " + e.getProperty().getName());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        EVENTS.add("beforeClosed");
    }

    @Override
    public void pageRelease(EventObject e) {
        EVENTS.add("pageRelease");
    }
}
