// Stand-in for the platform: named options handed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    /** Reads a variable into the holder; false when it is not set. */
    public boolean tryGetVariableValue(String key, RefObject<String> value) {
        value.setValue(variables.get(key));
        return variables.containsKey(key);
    }

    public void removeVariable(String key) {
        variables.remove(key);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
