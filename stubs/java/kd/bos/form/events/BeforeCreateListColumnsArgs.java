// Stand-in for the platform: the columns of a list before they are built, open to change.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String key) {
        for (IListColumn c : listColumns) {
            if (key.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
