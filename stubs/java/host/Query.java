// Stand-in for the platform: ORM queries over the in-memory store (select fields, entry rows, order).
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Turns a select string into an alias-to-path map, where "*" or an empty select takes every
 * non-entry property, and then builds flat result rows from it. Records come from the store, and a
 * record is split into one context per row of an entry named in the select. Each context is
 * filtered, and every alias takes the first value its path resolves to, with a referenced record
 * reduced to its id. Sorting compares field by field, with nulls first unless desc.
 */
public final class Query {
    private Query() {
    }

    /** "id, name, country.id as cid" to alias -> path. */
    public static Map<String, String> fields(String entity, String selectFields) {
        Map<String, String> out = new LinkedHashMap<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            Meta.entity(entity).getProperties().forEach(p -> {
                if (!(p instanceof EntryProp)) {
                    out.put(p.getName(), p.getName());
                }
            });
            return out;
        }
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                out.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), parts[0].trim());
            }
        }
        return out;
    }

    /** Flat rows keyed by the select names; a field of an entry gives one row per entry row. */
    public static DynamicObjectCollection flat(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = Meta.entity(entity);
        Map<String, String> fields = fields(entity, selectFields);
        String entry = null;
        for (String path : fields.values()) {
            String head = path.split("\\.")[0];
            if (type.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String alias : fields.keySet()) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(alias);
            p.setKind("object");
            rowType.registerProperty(p);
        }
        List<DynamicObject> contexts = new ArrayList<>();
        for (DynamicObject obj : Store.get().query(entity)) {
            if (entry == null) {
                contexts.add(obj);
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            for (DynamicObject row : new ArrayList<>(rows)) {
                DynamicObject one = Store.get().copy(obj, 0);
                one.getDynamicObjectCollection(entry).clear();
                one.getDynamicObjectCollection(entry).add(row);
                contexts.add(one);
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject ctx : contexts) {
            if (!QFilter.testAll(ctx, filters)) {
                continue;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> f : fields.entrySet()) {
                Object v = QFilter.resolve(ctx, f.getValue()).get(0);
                row.values().put(f.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            out.add(row);
        }
        sort(out, orderBy);
        return out;
    }

    public static <T extends DynamicObject> void sort(List<T> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<T> c = (a, b) -> compare(QFilter.resolve(a, words[0]).get(0), QFilter.resolve(b, words[0]).get(0));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return new QFilter("x", "=", b).compareTo(a);
    }
}
