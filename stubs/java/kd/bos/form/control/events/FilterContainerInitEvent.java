// Stand-in for the platform: the columns of a filter panel, open to change.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> common, List<FilterColumn> scheme) {
        super(source);
        this.commonFilterColumns = common;
        this.schemeFilterColumns = scheme;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
