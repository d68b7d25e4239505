// Stand-in for the platform: the in-memory database, one per process: entity to rows by id, seeded from data files.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps one store per process, which reset rebuilds from presets.json, with each entity's records
 * in insertion order keyed by long id. Reads return copies whose references are looked up again in
 * the store down to three levels, and deeper references become records holding only the id. Saving
 * gives an id to the record and its entry rows where the id is zero, sets boid to the id when
 * zero, and numbers seq from 1 in each collection that is not multi-select. It then stores a copy
 * whose references hold only ids. Loading JSON fills fields by name, turns arrays into entry rows,
 * and saves each record.
 */
public final class Store {
    private static final int DEPTH = 3;
    private static Store instance;
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new LinkedHashMap<>();

    static {
        reset();
    }

    private Store() {
    }

    public static Store get() {
        return instance;
    }

    /** Starts a store that holds only the app's preset records (a new process, for tests). */
    public static void reset() {
        instance = new Store();
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("presets.json")) {
            instance.loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** A record to put in a reference field: the stored record, or one that holds only the id. */
    public DynamicObject reference(String entity, Object id) {
        long pk = Values.toLong(id);
        DynamicObject stored = table(entity).get(pk);
        if (stored != null) {
            return copy(stored, DEPTH);
        }
        DynamicObject stub = new DynamicObject(Meta.entity(entity));
        stub.set("id", pk);
        return stub;
    }

    public boolean exists(String entity, Object pk) {
        return table(entity).containsKey(Values.toLong(pk));
    }

    public DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(Values.toLong(pk));
        return stored == null ? null : copy(stored, DEPTH);
    }

    public List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject row = copy(stored, DEPTH);
            if (QFilter.testAll(row, filters)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Stores the record (ids are given to it and its rows where they have none) and returns its id. */
    public Object save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDynamicObjectType().getName()).put(Values.toLong(obj.getPkValue()), copy(obj, 0));
        obj.getDataEntityState().setFromDatabase(true);
        return obj.getPkValue();
    }

    public boolean delete(String entity, Object pk) {
        return table(entity).remove(Values.toLong(pk)) != null;
    }

    private void assignIds(DynamicObject obj) {
        if (obj.containsProperty("id") && Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", DB.genGlobalLongId());
        }
        if (obj.containsProperty("boid") && obj.getLong("boid") == 0L) {
            obj.set("boid", obj.getPkValue());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (row.containsProperty("seq") && !(p instanceof MulBasedataProp)) {
                        row.set("seq", seq++);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of a record; references are read again from the store down to the given depth, else kept as ids. */
    public DynamicObject copy(DynamicObject src, int depth) {
        DynamicObject out = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.values().get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) out.get(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, depth));
                }
            } else if (p instanceof DynamicComplexProperty) {
                if (v instanceof DynamicObject) {
                    String entity = ((DynamicComplexProperty) p).getComplexEntityId();
                    Object pk = ((DynamicObject) v).getPkValue();
                    DynamicObject stored = table(entity).get(Values.toLong(pk));
                    if (depth > 0 && stored != null) {
                        out.values().put(p.getName(), copy(stored, depth - 1));
                    } else {
                        DynamicObject stub = new DynamicObject(((DynamicObject) v).getDynamicObjectType());
                        stub.values().put("id", pk);
                        out.values().put(p.getName(), stub);
                    }
                }
            } else {
                out.values().put(p.getName(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        out.getDataEntityState().setFromDatabase(src.getDataEntityState().isFromDatabase());
        return out;
    }

    /** Adds the records of a data file: {"entity": [{"id": 1, "field": value, "ref": id, "entry": [{...}]}]}. */
    public void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = new DynamicObject(Meta.entity(entity));
                fill(obj, rows.getJSONObject(i));
                obj.getDataEntityState().setFromDatabase(true);
                save(obj);
            }
        }
    }

    private void fill(DynamicObject obj, JSONObject values) {
        for (String key : values.keySet()) {
            Object v = values.get(key);
            IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object rowValues : (Collection<?>) v) {
                    fill(rows.addNew(), (JSONObject) rowValues);
                }
            } else {
                obj.set(key, v);
            }
        }
    }
}
