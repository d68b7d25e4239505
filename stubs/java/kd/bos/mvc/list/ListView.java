// Stand-in for the platform: a list page. It drives the list plug-ins (filter, columns, filter panel, packing) and shows the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Screen;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The list page runs in-process here. start registers the page with the session and builds the
 * data model. It then fires the plug-in events in this order: initialize, registerListener,
 * setFilter, beforeCreateListColumns, the filter panel's init, and finally the query with its
 * packing. Unlike the platform, rows come from the host store rather than a database. The columns
 * and filter panel fields come from the page's JSON metadata. Results are printed to the host
 * screen instead of being sent to a client.
 */
public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<FilterColumn> commonFilters = new ArrayList<>();
    private final List<FilterColumn> schemeFilters = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    /** The rows shown, with the shown text of each column. */
    public final List<List<String>> shownRows = new ArrayList<>();
    public final List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    /** The edit page the operation new opened, until the host makes it the page commands go to. */
    public FormView openedBill;

    public ListView(ListShowParameter parameter) {
        super(parameter);
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(parameter.getFormId());
        }
    }

    @Override
    protected String formKey() {
        String bill = ((ListShowParameter) parameter).getBillFormId();
        return bill == null ? parameter.getFormId() : bill;
    }

    @Override
    protected String pluginsKey() {
        return "listPlugins";
    }

    @Override
    public String getBillFormId() {
        return formKey();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<FilterColumn> getCommonFilters() {
        return commonFilters;
    }

    public List<FilterColumn> getSchemeFilters() {
        return schemeFilters;
    }

    @Override
    protected void start() {
        SessionManager.getCurrent().put(this);
        model = new FormDataModel(Meta.entity(getEntityId()));
        createPlugins();
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        List<QFilter> filters = setFilter();
        for (Object key : array("listColumns")) {
            columns.add(new ListColumn(key.toString()));
        }
        if (meta.getBooleanValue("operationColumn")) {
            columns.add(new ListOperationColumn());
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        listFire(p -> p.beforeCreateListColumns(columnArgs));
        filterColumns("commonFilters", commonFilters, true);
        filterColumns("schemeFilters", schemeFilters, false);
        FilterContainerInitEvent panel = new FilterContainerInitEvent(this, commonFilters, schemeFilters);
        FilterContainer container = getControl("filtercontainerap");
        if (container != null) {
            for (FilterContainerInitListener l : new ArrayList<>(container.getFilterContainerInitListeners())) {
                l.filterContainerInit(panel);
            }
        }
        FilterContainerInitArgs panelArgs = new FilterContainerInitArgs(this, panel);
        listFire(p -> p.filterContainerInit(panelArgs));
        Screen.say("opened list " + getBillFormId() + panelText("common", commonFilters) + panelText("scheme", schemeFilters));
        query(filters);
        bindData();
    }

    private static String panelText(String name, List<FilterColumn> columns) {
        if (columns.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("; " + name + " filters");
        for (FilterColumn c : columns) {
            b.append(' ').append(c.getFieldName()).append(c.getDefaultValue() == null ? "" : "=" + Values.text(c.getDefaultValue()));
        }
        return b.toString();
    }

    private JSONArray array(String key) {
        JSONArray a = meta.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private void filterColumns(String key, List<FilterColumn> into, boolean common) {
        for (Object spec : array(key)) {
            String field = spec instanceof JSONObject ? ((JSONObject) spec).getString("field") : spec.toString();
            Object def = spec instanceof JSONObject ? ((JSONObject) spec).get("default") : null;
            into.add(common ? new CommonFilterColumn(field, def) : new FilterColumn(field, def));
        }
    }

    private void listFire(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private List<QFilter> setFilter() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().all());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        listFire(p -> p.setFilter(e));
        return filters;
    }

    /** The filters of the last query, with the filter panel's default values. */
    public List<QFilter> getLastFilters() {
        return lastFilters;
    }

    protected void query(List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        for (FilterColumn c : commonFilters) {
            if (c.getDefaultValue() != null && !"".equals(c.getDefaultValue())) {
                String field = c.getFieldName();
                String path = field.endsWith(".name") && model.getDataEntityType().getProperty(field.substring(0, field.length() - 5)) instanceof BasedataProp
                        ? field.substring(0, field.length() - 5) : field;
                Object v = c.getDefaultValue();
                all.add(v instanceof Object[] || v instanceof java.util.Collection ? new QFilter(path, "in", v) : new QFilter(path, "=", v));
            }
        }
        lastFilters = all;
        rows.clear();
        rows.addAll(Store.get().query(getBillFormId(), all.toArray(new QFilter[0])));
        DynamicObjectCollection page = new DynamicObjectCollection(model.getDataEntityType(), null, rows);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, page);
        listFire(p -> p.beforePackageData(before));
        shownRows.clear();
        StringBuilder b = new StringBuilder(getBillFormId() + ": " + rows.size() + " rows; columns ");
        for (IListColumn c : columns) {
            b.append(c.getListFieldKey()).append(c instanceof ListColumn && ((ListColumn) c).isFixed() ? "(fixed)" : "")
                    .append(c.isColumnFilter() ? "" : "(no filter)")
                    .append(c.isColumnOrderAndFilter() ? "" : "(no order)").append(' ');
        }
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (IListColumn c : columns) {
                if (c instanceof ListOperationColumn) {
                    continue;
                }
                String head = c.getListFieldKey().split("\\.")[0];
                Object v = row.containsProperty(head) ? QFilter.resolve(row, c.getListFieldKey()).get(0) : null;
                PackageDataEvent e = new PackageDataEvent(new ColumnDesc(c.getListFieldKey()), row, Values.text(v));
                listFire(p -> p.packageData(e));
                cells.add(Values.text(e.getFormatValue()));
            }
            shownRows.add(cells);
            b.append("\n  ").append(row.getPkValue()).append(" | ").append(String.join(" | ", cells));
        }
        Screen.say(b.toString());
    }

    /** Every list page has its list control, filter panel and toolbar. */
    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        if (controlMeta(key) == null) {
            switch (key) {
                case "billlistap":
                    return new kd.bos.list.BillList();
                case "filtercontainerap":
                    return new FilterContainer();
                case "toolbarap":
                    return new kd.bos.form.control.Toolbar();
                default:
                    break;
            }
        }
        return super.createControl(key);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The user selects rows by id. */
    public void select(Object... ids) {
        selected.clear();
        for (Object id : ids) {
            selected.add(new ListSelectedRow(Values.toLong(id)));
        }
    }

    @Override
    public ListSelectedRowCollection selectedForOperation() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public void refresh() {
        query(setFilter());
    }

    /** The operation new: the entity's edit page opens with this list as its parent. */
    public void newBill() {
        kd.bos.base.BaseShowParameter p = new kd.bos.base.BaseShowParameter();
        p.setFormId(getBillFormId());
        p.setParentPageId(getPageId());
        p.setAppId(parameter.getAppId());
        p.setCheckRightAppId(parameter.getCheckRightAppId());
        openedBill = FormView.open(p, newValues());
    }

    /** The values a record made from this list starts with: none on a plain list. */
    protected java.util.Map<String, Object> newValues() {
        return java.util.Map.of();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    /** A lookup opened from the filter panel on a field such as org.name. */
    @Override
    public List<DynamicObject> f7(String fieldName, int row) {
        String field = fieldName.endsWith(".name") ? fieldName.substring(0, fieldName.length() - 5) : fieldName;
        IDataEntityProperty p = model.getDataEntityType().findProperty(field);
        String entity = ((BasedataProp) p).getBaseEntityId();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, entity);
        listFire(pl -> pl.filterContainerBeforeF7Select(e));
        List<DynamicObject> found = Store.get().query(entity, e.getQfilters().toArray(new QFilter[0]));
        StringBuilder b = new StringBuilder("lookup " + fieldName + " offers " + found.size() + " rows");
        for (QFilter f : e.getQfilters()) {
            b.append("\n  filter: ").append(f);
        }
        if (!e.getCustomParams().isEmpty()) {
            b.append("\n  params: ").append(Values.text(e.getCustomParams()));
        }
        for (DynamicObject r : found) {
            b.append("\n  ").append(Values.text(r));
        }
        Screen.say(b.toString());
        return found;
    }
}
