// Stand-in for the platform: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setColumnFilter(boolean filter);

    void setColumnOrderAndFilter(boolean orderAndFilter);

    void setVisible(int visible);

    boolean isColumnFilter();

    boolean isColumnOrderAndFilter();

    int getVisible();

    void setFixed(boolean fixed);
}
