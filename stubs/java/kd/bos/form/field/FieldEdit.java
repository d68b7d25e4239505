// Stand-in for the platform: the editor of a field; its must-input state is kept by the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((kd.bos.mvc.form.FormView) getView()).setMustInput(getKey(), mustInput);
    }

    public boolean isMustInput() {
        return ((kd.bos.mvc.form.FormView) getView()).isMustInput(getKey());
    }

    public String getFieldKey() {
        return getKey();
    }

    public void setEnable(String dummy, boolean enable, int row) {
        if (row < 0) {
            getView().setEnable(enable, getKey());
        } else {
            getView().setEnable(enable, row, getKey());
        }
    }
}
