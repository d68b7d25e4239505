// Stand-in for the platform: a lookup opened from a list's filter panel.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }
}
