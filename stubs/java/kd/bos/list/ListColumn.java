// Stand-in for the platform: a list column of a field.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean columnFilter = true;
    private boolean columnOrderAndFilter = true;
    private int visible = 1;
    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setColumnFilter(boolean filter) {
        this.columnFilter = filter;
    }

    @Override
    public void setColumnOrderAndFilter(boolean orderAndFilter) {
        this.columnOrderAndFilter = orderAndFilter;
    }

    @Override
    public boolean isColumnFilter() {
        return columnFilter;
    }

    @Override
    public boolean isColumnOrderAndFilter() {
        return columnOrderAndFilter;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }
}
