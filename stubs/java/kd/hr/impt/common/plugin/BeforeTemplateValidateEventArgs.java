// Stand-in for the platform's HR layer: an uploaded sheet's columns are about to be checked against the entity.
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeTemplateValidateEventArgs {
    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    /** Per entity the column keys the check passes over. */
    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
