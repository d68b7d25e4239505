// Stand-in for the platform: the data model of a form over one record; field changes fire propertyChanged unless in init.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<Object[]> rowListener = e -> { };

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Who hears changed fields (the view's plug-ins). */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Who hears row events: {kind, entryKey, int[] rows} with kind add, delete or move (then also the offset). */
    public void setRowListener(Consumer<Object[]> rowListener) {
        this.rowListener = rowListener;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub and the held record is always returned
     * with its entries, whereas the platform only makes sure all entry rows are loaded when true
     * is given.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    /**
     * This stub only starts an empty record with id 0. The platform's createNewData also fills
     * default values and raises the create-new-data events to the plug-ins.
     */
    @Override
    public void createNewData() {
        data = new DynamicObject(type);
        data.set("id", 0L);
        currentRows.clear();
        dataChanged = false;
    }

    /** Loads a stored record into the model. */
    public boolean load(Object pk) {
        DynamicObject stored = Store.get().load(type.getName(), pk);
        if (stored != null) {
            setDataEntity(stored);
            dataChanged = false;
        }
        return stored != null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = owner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        if (owner == null) {
            return;
        }
        String entry = entryOf(key);
        int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        Object old = owner.get(key);
        if (old instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) old;
            old = new DynamicObjectCollection(rows.getDynamicObjectType(), rows.getParent(), rows);
        }
        owner.set(key, value);
        Object now = owner.get(key);
        if (same(old, now)) {
            return;
        }
        // a value set while the model is in init is loaded, not changed by the user; it is still marked
        dataChanged |= initDepth == 0;
        owner.getDataEntityState().setBizChanged(key, true);
        if (initDepth == 0) {
            IDataEntityProperty p = type.findProperty(key);
            changeListener.accept(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(index, owner, old, now)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return false;
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean isInit() {
        return initDepth > 0;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        renumber(entryKey);
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, created[count - 1]);
            dataChanged = true;
            rowListener.accept(new Object[]{"add", entryKey, created});
        }
        return created;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        List<Map<String, Object>> values = setter.rows();
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[values.size()];
        beginInit();
        try {
            for (int i = 0; i < values.size(); i++) {
                DynamicObject row = rows.addNew();
                values.get(i).forEach(row::set);
                created[i] = rows.size() - 1;
            }
        } finally {
            endInit();
        }
        renumber(entryKey);
        if (created.length > 0) {
            dataChanged = true;
            rowListener.accept(new Object[]{"add", entryKey, created});
        }
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(entryKey);
        setEntryCurrentRowIndex(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
        dataChanged = true;
        rowListener.accept(new Object[]{"delete", entryKey, sorted});
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, -1);
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexes) {
        move(entryKey, rowIndexes, 1);
    }

    /** Moves the rows as a block by the given offset, as far as the grid allows. */
    public void move(String entryKey, int[] rowIndexes, int offset) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        if (sorted.length == 0) {
            return;
        }
        int shift = Math.max(-sorted[0], Math.min(offset, rows.size() - 1 - sorted[sorted.length - 1]));
        List<DynamicObject> block = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            block.add(0, rows.remove(sorted[i]));
        }
        int at = sorted[0] + shift;
        rows.addAll(at, block);
        renumber(entryKey);
        int[] moved = new int[block.size()];
        for (int i = 0; i < moved.length; i++) {
            moved[i] = at + i;
        }
        dataChanged = true;
        rowListener.accept(new Object[]{"move", entryKey, moved, offset});
    }

    private void renumber(String entryKey) {
        int seq = 1;
        for (DynamicObject row : getEntryEntity(entryKey)) {
            if (row.containsProperty("seq")) {
                row.set("seq", seq++);
            }
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void updateCache() {
        // the record is held in memory; nothing to write back
    }
}
