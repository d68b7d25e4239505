package kd.sit.sitbp.business.dynamic.grid;

import java.util.Collections;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.Features;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.EntryAp;

/**
 * Joins the columns of a grid built at run time to the form: its layout, the entry's properties
 * and the grid control.
 */
public final class EntryParamContainerBaseHelper {
    private EntryParamContainerBaseHelper() {
    }

    public static EntryAp createEntryAp(String entryKey) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        return entryAp;
    }

    /** Appends the columns' layout elements to the grid, in order. */
    public static void createControlAp(EntryAp entryAp, List<EntryParamContainer> containers) {
        containers.forEach(container -> entryAp.getItems().add(container.getControlAp()));
    }

    /** Makes the grid the view's control of the entry. */
    public static void updateEntryGrid(IFormView view, EntryGrid grid, String entryKey) {
        if (grid != null) {
            grid.setEntryKey(entryKey);
            view.createControlIndex(Collections.singletonList(grid));
        }
    }

    /** Registers the columns' properties on the entry's type. */
    public static void registProp(List<EntryParamContainer> containers, EntityType entityType) {
        for (EntryParamContainer container : containers) {
            for (Field field : container.getFields()) {
                if (entityType.getProperty(field.getKey()) == null) {
                    entityType.registerProperty(field.createDynamicProperty());
                }
            }
        }
    }

    /** Features with every flag set to the value. */
    public static Features createInitFeature(boolean value) {
        Features features = new Features();
        features.setCopyable(value);
        features.setExportable(value);
        return features;
    }
}
