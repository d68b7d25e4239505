// Stand-in for the platform: a tab control; code can show a page, a user's choice of page is heard by its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import host.Screen;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String current;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Shows a page; a page shown by code is not a user's choice, so the listeners do not hear it. */
    public void activeTab(String pageKey) {
        if (!pageKey.equals(current)) {
            current = pageKey;
            Screen.say("tab " + getKey() + " shows " + pageKey);
        }
    }

    public String getCurrentTab() {
        return current;
    }

    /** A user chooses a page. */
    public void select(String pageKey) {
        activeTab(pageKey);
        TabSelectEvent e = new TabSelectEvent(this, pageKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
