// Stand-in for the platform: reads the metadata files (metadata/<id>.json) into forms and entity types.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Reads JSON files under metadata/ on the class path and builds entity types from them, caching
 * forms and entity types for the life of the class. A form whose file names another entity under
 * "entity" resolves to that entity's type. Each property takes its kind, alias (default "f" plus
 * its name), display name, default value and required flag from its spec. Basedata templates get
 * fixed number, name, status and enable fields.
 */
public final class Meta {
    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> ENTITIES = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String id) {
        return id != null && Meta.class.getClassLoader().getResource("metadata/" + id + ".json") != null;
    }

    /** The metadata file of a form or entity. */
    public static JSONObject form(String id) {
        return FORMS.computeIfAbsent(id, key -> {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata file for " + key);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity a form edits: its own, or the one its file names under "entity". */
    public static String entityOf(String formId) {
        String entity = form(formId).getString("entity");
        return entity == null ? formId : entity;
    }

    public static MainEntityType entity(String id) {
        MainEntityType known = ENTITIES.get(id);
        if (known != null) {
            return known;
        }
        if (!entityOf(id).equals(id)) {
            return entity(entityOf(id));
        }
        JSONObject f = form(id);
        boolean basedata = "basedata".equals(f.getString("template"));
        MainEntityType t = basedata ? new BasedataEntityType(id) : new MainEntityType(id);
        ENTITIES.put(id, t);
        t.setDisplayName(new LocaleString(f.getString("name")));
        t.setAppId(f.getString("app"));
        t.registerProperty(simple("id", "long"));
        if (basedata) {
            t.registerProperty(prop("number", JSON.parse("{kind:'text',name:'编码'}")));
            t.registerProperty(prop("name", JSON.parse("{kind:'text',name:'名称'}")));
            t.registerProperty(prop("status", JSON.parse("{kind:'combo',name:'数据状态',items:{A:'暂存',B:'已提交',C:'已审核'},default:'A'}")));
            t.registerProperty(prop("enable", JSON.parse("{kind:'combo',name:'使用状态',items:{'1':'可用','0':'禁用'},default:'1'}")));
        }
        addFields(t, f.getJSONObject("fields"));
        JSONObject entries = f.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntryType et = new EntryType(key);
                et.registerProperty(simple("id", "long"));
                et.registerProperty(simple("seq", "integer"));
                addFields(et, entries.getJSONObject(key));
                EntryProp ep = new EntryProp();
                ep.setName(key);
                ep.setKind("entry");
                ep.setItemType(et);
                t.registerProperty(ep);
            }
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                t.registerProperty(prop(e.getKey(), e.getValue()));
            }
        }
    }

    private static DynamicProperty simple(String name, String kind) {
        return prop(name, kind);
    }

    private static DynamicProperty prop(String name, Object spec) {
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String[] kind = (spec instanceof String ? (String) spec : s.getString("kind")).split(" ", 2);
        DynamicProperty p;
        switch (kind[0]) {
            case "basedata":
                BasedataProp b = new BasedataProp();
                b.setComplexEntityId(kind[1]);
                b.setPropertyType(kd.bos.dataentity.entity.DynamicObject.class);
                p = b;
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(kind[1]);
                EntryType rows = new EntryType(name);
                rows.registerProperty(simple("id", "long"));
                rows.registerProperty(prop("fbasedataid", "basedata " + kind[1]));
                rows.registerProperty(simple("fbasedataid_id", "long"));
                m.setItemType(rows);
                p = m;
                break;
            case "combo":
            case "mulcombo":
                ComboProp c = new ComboProp();
                JSONObject items = s.getJSONObject("items");
                if (items != null) {
                    items.forEach((k, v) -> c.getItems().put(k, String.valueOf(v)));
                } else if (kind.length > 1) {
                    for (String item : kind[1].split(",")) {
                        String[] kv = item.split(":", 2);
                        c.getItems().put(kv[0], kv.length > 1 ? kv[1] : kv[0]);
                    }
                }
                c.setPropertyType(String.class);
                p = c;
                break;
            default:
                p = new DynamicSimpleProperty();
                p.setPropertyType(javaType(kind[0]));
        }
        p.setName(name);
        p.setKind(kind[0]);
        p.setAlias(s.getString("alias") == null ? "f" + name : s.getString("alias"));
        p.setDisplayName(new LocaleString(s.getString("name") == null ? name : s.getString("name")));
        p.setDefaultValue(s.get("default"));
        p.setMustInput(s.getBooleanValue("mustInput"));
        return p;
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "long":
                return Long.class;
            case "integer":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "date":
                return java.util.Date.class;
            case "boolean":
                return Boolean.class;
            default:
                return String.class;
        }
    }
}
