/*
 * After data binding, renders each listed key that exists on the record's type according to the
 * value's kind. The lines are then joined into the card label.
 */
package kd.sit.sitbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The summary card of a base data record: shows the fields the subclass lists, in its order, as
 * "name: value" lines in the label "summarycard".
 */
public abstract class BaseDataSummaryEdit extends AbstractFormPlugin {
    private static final String CARD = "summarycard";

    /**
     * Property keys of the record. A key its type lacks is skipped, so the card can show fewer
     * lines than listed.
     */
    protected abstract List<String> getSummaryFieldCodeList();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject data = getModel().getDataEntity();
        List<String> lines = new ArrayList<>();
        for (String key : getSummaryFieldCodeList()) {
            IDataEntityProperty p = data.getDynamicObjectType().getProperty(key);
            if (p == null) {
                continue;
            }
            Object v = data.get(key);
            String text;
            if (p instanceof ComboProp) {
                // Shows the combo item text for the stored value, looked up by the value as a
                // string. Falls back to the value itself when no item matches.
                text = ((ComboProp) p).getItems().getOrDefault(String.valueOf(v), String.valueOf(v));
            } else if (v instanceof DynamicObject) {
                // Referenced base data shows its name property.
                text = ((DynamicObject) v).getString("name");
            } else if (v instanceof java.util.Date) {
                // Dates show year, month and day only; any time of day is dropped.
                text = new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v);
            } else {
                // A null value leaves the text after the colon empty.
                text = v == null ? "" : String.valueOf(v);
            }
            lines.add(p.getDisplayName() + ": " + text);
        }
        Label card = getControl(CARD);
        // With no matching keys the label is set to an empty text.
        card.setText(String.join("\n", lines));
    }
}
