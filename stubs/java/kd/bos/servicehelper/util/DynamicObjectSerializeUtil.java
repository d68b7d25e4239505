// Stand-in for the platform: data objects written as JSON text, property by property of their type.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    /** The objects, read as records of the given type, as a JSON array. */
    public static String serialize(Object[] objs, DynamicObjectType type) {
        JSONArray out = new JSONArray();
        for (Object obj : objs) {
            out.add(record((DynamicObject) obj, type));
        }
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat);
    }

    private static JSONObject record(DynamicObject data, DynamicObjectType type) {
        JSONObject out = new JSONObject(true);
        for (IDataEntityProperty p : type.getProperties()) {
            out.put(p.getName(), value(data.values().get(p.getName())));
        }
        return out;
    }

    private static Object value(Object v) {
        if (v instanceof DynamicObject) {
            return record((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType());
        }
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(record(row, row.getDynamicObjectType()));
            }
            return rows;
        }
        return v instanceof LocaleString ? v.toString() : v;
    }
}
