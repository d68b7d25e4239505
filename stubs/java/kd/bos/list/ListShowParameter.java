// Stand-in for the platform: the show parameter of a list or lookup (the entity shown, filters, selection).
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private boolean showTitle = true;
    private Object[] selectedRows;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
