// Stand-in for the platform: hears a user choosing a tab page.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
