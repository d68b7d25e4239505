// Stand-in for the platform: builds show parameters for lists and lookups.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A lookup list of the entity's records. */
    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(billFormId);
        p.setMultiSelect(multiSelect);
        p.setLookUp(true);
        return p;
    }
}
