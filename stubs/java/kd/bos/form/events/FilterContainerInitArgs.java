// Stand-in for the platform: a list's filter panel is being set up.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent event) {
        super(source);
        this.filterContainerInitEvent = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
