package kd.sit.sitbp.business.dynamic.grid;

import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/**
 * One column (or column group) of a grid built at run time: its layout element and the fields
 * whose properties the data model gets.
 */
public class EntryParamContainer {
    private final ControlAp controlAp;
    private final List<Field> fields;

    public EntryParamContainer(ControlAp controlAp, List<Field> fields) {
        this.controlAp = controlAp;
        this.fields = fields;
    }

    public ControlAp getControlAp() {
        return controlAp;
    }

    public List<Field> getFields() {
        return fields;
    }
}
