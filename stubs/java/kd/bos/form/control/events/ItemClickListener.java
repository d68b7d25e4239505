// Stand-in for the platform: hears toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent event);
}
