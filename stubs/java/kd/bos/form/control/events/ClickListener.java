// Stand-in for the platform: hears button clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject event);
}
