// Stand-in for the platform: a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Container {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() {
        return initListeners;
    }
}
