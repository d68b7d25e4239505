// Stand-in for the platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PackageDataListener;

public class EntryGrid extends Container {
    private int[] selectRows = new int[0];
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private String entryKey;
    private final SetRowDataConfig setRowDataConfig = new SetRowDataConfig();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    @Override
    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Paging of the grid's rows; the stand-in shows every row. */
    public void setSplitPage(boolean splitPage) {
    }

    /** Ends the building of a grid made at run time. */
    public void endInit() {
    }

    /** How the client adds rows when rows are dragged or data is set by row number. */
    public SetRowDataConfig getSetRowDataConfig() {
        return setRowDataConfig;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[rows.length - 1]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The rows are packed to be sent to the client: each listener sees each row, the model's own. */
    public void packRows(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                l.packageData(new PackageDataEvent(this, row, null));
            }
        }
    }

    /** The client's rules for rows set by dragging or by row number. */
    public static class SetRowDataConfig {
        private boolean addRowDisabled;

        public void setAddRowDisabled(boolean addRowDisabled) {
            this.addRowDisabled = addRowDisabled;
        }
    }
}
