// Stand-in for the platform: the design metadata of a column of an entry grid, bound to a field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    private Field field;

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> metadata = super.createControl();
        metadata.put("type", field.getClass().getSimpleName());
        metadata.put("mustInput", field.isMustInput());
        if (field instanceof BasedataField) {
            metadata.put("baseEntityId", ((BasedataField) field).getBaseEntityId());
        }
        if (field instanceof ComboField) {
            metadata.put("items", ((ComboField) field).getItems().size());
        }
        return metadata;
    }

    @Override
    public Control buildRuntimeControl() {
        Control control = field instanceof BasedataField ? new BasedataEdit() : new FieldEdit();
        control.setKey(field.getKey());
        return control;
    }
}
