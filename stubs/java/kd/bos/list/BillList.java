// Stand-in for the platform: the list control of a list page.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
