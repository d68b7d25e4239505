// Stand-in for the platform's HR layer: the sheet's columns passed the check; an error message stops the import.
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

public class AfterTemplateValidateEventArgs {
    private final Map<String, Collection<String>> entityFields;
    private String errorMsg;

    public AfterTemplateValidateEventArgs(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    /** Per entity the column keys of the sheet, in sheet order. */
    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
