// Stand-in for the platform: a toolbar whose items fire itemClick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** A user clicks an item; operationKey is the operation the item runs, or null. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(event);
        }
    }
}
