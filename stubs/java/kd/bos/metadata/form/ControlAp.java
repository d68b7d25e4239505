// Stand-in for the platform: the design metadata of a control, which gives the client metadata and the runtime control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public abstract class ControlAp {
    private String key;
    private LocaleString name;
    private String width;
    private String lock;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    /** The statuses (comma-separated) in which the control is locked. */
    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The client metadata of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("id", key);
        metadata.put("caption", name == null ? null : name.toString());
        metadata.put("width", width);
        metadata.put("lock", lock);
        return metadata;
    }

    /** The control the server side works with. */
    public abstract Control buildRuntimeControl();
}
