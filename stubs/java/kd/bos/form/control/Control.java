// Stand-in for the platform: a control of a form, bound to its view by key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntryKey() {
        return null;
    }

    public void setVisible(String dummy, boolean visible) {
        view.setVisible(visible, key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** A user clicks the control. */
    public void click() {
        EventObject event = new EventObject(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(event);
        }
    }
}
