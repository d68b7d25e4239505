// Stand-in for the platform: value conversion between the kinds the metadata files name.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Converts raw values to the kind a property names and turns values into the short text a user
 * reads. A null value takes the property's own default, converted, or else a zero, empty or false
 * value by kind. A reference field gets null for a blank value or a zero id, and otherwise a
 * record from the store, or one holding only the id when none is stored. Dates parse strictly by
 * three patterns, else throw. The text form drops a midnight time, shows multi-select rows by
 * their referenced record and shows other rows by their non-empty fields.
 */
public final class Values {
    private Values() {
    }

    public static Object defaultOf(DynamicProperty p) {
        if (p.getDefaultValue() != null) {
            return convert(p, p.getDefaultValue(), null);
        }
        switch (p.getKind()) {
            case "long":
            case "id":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    public static Object convert(DynamicProperty p, Object v, DynamicObject owner) {
        if (p instanceof MulBasedataProp) {
            return ((MulBasedataProp) p).toRows(v, owner);
        }
        if (p instanceof DynamicCollectionProperty) {
            return v;
        }
        if (p instanceof DynamicComplexProperty) {
            if (v == null || v instanceof DynamicObject) {
                return v;
            }
            if (isBlank(v) || toLong(v) == 0L && !(v instanceof String && !isNumber((String) v))) {
                return null;
            }
            return Store.get().reference(((DynamicComplexProperty) p).getComplexEntityId(), v);
        }
        if (v == null) {
            return defaultOf(p);
        }
        switch (p.getKind()) {
            case "long":
            case "id":
                return toLong(v);
            case "integer":
                return (int) toLong(v);
            case "decimal":
                return toDecimal(v);
            case "date":
                return toDate(v);
            case "boolean":
                return toBoolean(v);
            case "text":
            case "combo":
                return v instanceof DynamicObject || v instanceof LocaleString ? v.toString() : v instanceof Date ? text(v) : String.valueOf(v);
            default:
                return v;
        }
    }

    public static boolean isBlank(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty();
    }

    public static boolean isNumber(String s) {
        return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    /** A short text of a value as a user would read it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) v;
            Object name = record.containsProperty("name") ? record.get("name") : null;
            return record.getPkValue() + (name == null || "".equals(name) ? "" : " " + name);
        }
        if (v instanceof DynamicObjectCollection) {
            StringBuilder b = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                b.append(b.length() > 1 ? ", " : "").append(row.containsProperty("fbasedataid")
                        ? text(row.get("fbasedataid")) : rowText(row));
            }
            return b.append("]").toString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            return com.alibaba.fastjson.JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    public static String rowText(DynamicObject row) {
        StringBuilder b = new StringBuilder("{");
        for (java.util.Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) e.getValue()).isEmpty()
                    || e.getValue() == null || "".equals(e.getValue())) {
                continue;
            }
            b.append(b.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(text(e.getValue()));
        }
        return b.append('}').toString();
    }
}
