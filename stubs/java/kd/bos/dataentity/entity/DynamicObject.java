// Stand-in for the platform: a data object holding its type and values; dotted keys follow references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state;
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.state = new DataEntityState(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this));
            } else if (p instanceof DynamicProperty && !(p instanceof DynamicComplexProperty)) {
                values.put(p.getName(), Values.defaultOf((DynamicProperty) p));
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /**
     * This stub takes the key from a property literally named "id", so a type whose key has
     * another name gives null here, while the platform reads the value of the type's declared
     * primary key property.
     */
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : values.get("id");
    }

    public Object get(String key) {
        if (type.getProperty(key) != null) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
                Object ref = values.get(key.substring(0, key.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            throw new IllegalArgumentException("No property " + key + " on " + type.getName());
        }
        Object head = get(key.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(key.substring(dot + 1));
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String key, Object value) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            int dot = key.indexOf('.');
            if (dot > 0 && get(key.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(key.substring(0, dot))).set(key.substring(dot + 1), value);
                return;
            }
            if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) != null) {
                set(key.substring(0, key.length() - 3), value);
                return;
            }
            throw new IllegalArgumentException("No property " + key + " on " + type.getName());
        }
        Object converted = Values.convert((DynamicProperty) p, value, this);
        if (converted instanceof DynamicObjectCollection && values.get(key) instanceof DynamicObjectCollection
                && converted != values.get(key)) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(key);
            rows.clear();
            rows.addAll((DynamicObjectCollection) converted);
            return;
        }
        values.put(key, converted);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String key) {
        return Values.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) Values.toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return Values.toBoolean(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        return Values.toDecimal(get(key));
    }

    public Date getDate(String key) {
        return Values.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof LocaleString ? (LocaleString) v : new LocaleString(String.valueOf(v));
    }

    /** The raw values by property name, as held. */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return "DynamicObject(" + type.getName() + ":" + getPkValue() + ")";
    }
}
