// Stand-in for the platform: builds show parameters for common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A list of the entity to pick rows from, in a dialog. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
