// Stand-in for the platform: a query condition, evaluated in memory; and/or change the filter in place.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Conditions here are checked in memory against records already loaded, while the platform's
 * QFilter is turned into a database query instead.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilter> getNests(boolean deep) {
        List<QFilter> nested = new ArrayList<>();
        for (Object[] nest : nests) {
            nested.add((QFilter) nest[1]);
            if (deep) {
                nested.addAll(((QFilter) nest[1]).getNests(true));
            }
        }
        return nested;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            q.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return q;
    }

    /** Compares a value with this filter's value (for ordering rows). */
    public int compareTo(Object v) {
        return compare(v, value);
    }

    /** Whether a record passes this filter and its nested ones, read left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property) && value != null) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> found = resolve(row, property);
        boolean negative = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") || cp.equals("is not null");
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            boolean ok = testValue(v);
            if (negative && !ok) {
                return false;
            }
            if (!negative && ok) {
                return true;
            }
        }
        return negative;
    }

    private boolean testValue(Object v) {
        switch (cp) {
            case "=":
            case "==":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "like":
            case "ftlike":
                return v != null && like(v);
            case "not like":
                return v == null || !like(v);
            case "is null":
                return norm(v) == null || "".equals(norm(v));
            case "is not null":
                return !(norm(v) == null || "".equals(norm(v)));
            default:
                throw new IllegalArgumentException("Unsupported compare: " + cp);
        }
    }

    private boolean like(Object v) {
        String pattern = String.valueOf(value);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(String.valueOf(norm(v))).matches();
    }

    private boolean inValues(Object v) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            values = Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        } else {
            values = Collections.singletonList(value);
        }
        for (Object candidate : values) {
            if (same(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null && (b == null || "".equals(b)) || b == null && "".equals(a);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v instanceof String && Values.isNumber((String) v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (b == null) {
            return 1;
        }
        if (numeric(a) && numeric(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The values a dotted path reaches from a record; rows of entries and multi base data fields each give one. */
    public static List<Object> resolve(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                out.addAll(resolve(row, path));
            }
            return out;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        DynamicObject record = (DynamicObject) obj;
        if (record.containsProperty(path)) {
            out.add(record.get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(record.get(path));
            return out;
        }
        String head = path.substring(0, dot);
        if (!record.containsProperty(head) && !(head.endsWith("_id"))) {
            throw new IllegalArgumentException("No property " + head + " on " + record.getDynamicObjectType().getName());
        }
        Object next = record.get(head);
        if (next == null) {
            out.add(null);
            return out;
        }
        return resolve(next, path.substring(dot + 1));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(property + " " + cp + (value == null ? "" : " " + Values.text(value)));
        for (Object[] nest : nests) {
            b.append(' ').append(nest[0].toString().toUpperCase()).append(" (").append(nest[1]).append(')');
        }
        return b.toString();
    }
}
