// Stand-in for the platform's HR layer: one node of the header tree of an HR export or import template.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final String entityName;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final List<ExportHeaderWriterFormat> next;
    private int startColNumber;

    public ExportHeaderWriterFormat(String entityName, List<ExportHeaderWriterFormat> next) {
        this.entityName = entityName;
        this.next = next;
    }

    /** The entity (or entry) whose columns this node holds; the spelling is the platform's. */
    public String getEnityName() {
        return entityName;
    }

    /** The column keys, in column order. */
    public List<String> getFields() {
        return fields;
    }

    /** Per column key its properties; "name" is the column title. */
    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }
}
