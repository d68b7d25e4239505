// Stand-in for the platform: a container of other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /** The controls inside, in order. */
    public List<Control> getItems() {
        return items;
    }
}
