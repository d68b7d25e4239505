// Stand-in for the platform: the client side of a form page; cell locks show as locked cells of the view.
package kd.bos.mvc.form;

import kd.bos.form.EntryState;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    /** The focused row is the model's current row of the entry (-1 for none); the selected rows are the grid's. */
    @Override
    public EntryState getEntryState(String entryKey) {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(entryKey),
                ((EntryGrid) view.getControl(entryKey)).getSelectRows());
    }

    /** Grid method "setCellLock" with (field, int[] rows, Boolean lock). */
    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        if (!"setCellLock".equals(methodName)) {
            throw new IllegalArgumentException("Unknown client method " + methodName + " of " + key);
        }
        for (int row : (int[]) args[1]) {
            view.setEnable(!(Boolean) args[2], row, (String) args[0]);
        }
    }
}
