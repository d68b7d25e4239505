// Stand-in for the platform: values for several new entry rows at once.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public void set(String field, Object value, int row) {
        cells.computeIfAbsent(row, k -> new LinkedHashMap<>()).put(field, value);
    }

    /** The rows to create, as field to value, in order. */
    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> out = new ArrayList<>();
        int count = Math.max(rows.size(), cells.keySet().stream().mapToInt(i -> i + 1).max().orElse(0));
        for (int i = 0; i < count; i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            if (i < rows.size()) {
                for (int f = 0; f < fields.size() && f < rows.get(i).length; f++) {
                    row.put(fields.get(f), rows.get(i)[f]);
                }
            }
            row.putAll(cells.getOrDefault(i, new LinkedHashMap<>()));
            out.add(row);
        }
        return out;
    }
}
