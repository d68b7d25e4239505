// Stand-in for the platform's HR layer: the sheet rows about to be written, each column index to a cell {"key", "val"}.
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

public class BeforeWriteDataEventArgs {
    private final List<Map<Integer, Map<String, Object>>> tplDataRows;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows) {
        this.tplDataRows = tplDataRows;
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }
}
