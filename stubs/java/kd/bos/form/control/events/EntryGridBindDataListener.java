// Stand-in for the platform: hears an entry grid binding its data.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent event);
}
