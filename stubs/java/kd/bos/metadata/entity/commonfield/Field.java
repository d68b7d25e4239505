// Stand-in for the platform: the design metadata of a field, which gives the runtime property.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Features;

public abstract class Field {
    private String key;
    private LocaleString name;
    private boolean mustInput;
    private Features features;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    /** The property a data model gets for this field. */
    public abstract DynamicProperty createDynamicProperty();

    protected <P extends DynamicProperty> P fill(P p, String kind) {
        p.setName(key);
        p.setKind(kind);
        p.setAlias("f" + key);
        p.setDisplayName(name);
        p.setMustInput(mustInput);
        return p;
    }
}
