// Stand-in for the platform: a form page. It drives the plug-ins in the platform's order and records what a user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Operations;
import host.Screen;
import host.Values;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private IFormView parentView;
    private boolean closed;
    private Object returnData;
    /** What the user sees: visible, enabled and must-input states by key (enabled cells as key#row). */
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    /** Notifications as "kind: text", kind one of tip, error, success, message. */
    public final List<String> notifications = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Forms shown inside this one, by the container that holds them. */
    public final Map<String, FormView> containers = new LinkedHashMap<>();
    private final List<String> customControls = new ArrayList<>();
    private Map<String, Object> newValues = Map.of();
    /** The open confirm box: message, detail, options, listener, custom value. */
    public Object[] confirm;
    /** The open lookup: field key, row, its show parameter. */
    public Object[] lookup;
    /** The rows each open lookup or list picker offers. */
    private final Map<FormShowParameter, List<DynamicObject>> offers = new java.util.HashMap<>();

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.meta = Meta.form(formKey());
    }

    /** The id of the metadata file this page is built from. */
    protected String formKey() {
        return parameter.getFormId();
    }

    /** Opens a form or list the way the platform does, firing its events. */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, Map.of());
    }

    /** Opens a page whose new record starts with the given field values (a tree list's focused node). */
    public static FormView open(FormShowParameter parameter, Map<String, Object> newValues) {
        FormView view = parameter instanceof ListShowParameter && kd.bos.mvc.list.TreeListView.isTreeList((ListShowParameter) parameter)
                ? new kd.bos.mvc.list.TreeListView((ListShowParameter) parameter)
                : parameter instanceof ListShowParameter ? new kd.bos.mvc.list.ListView((ListShowParameter) parameter) : new FormView(parameter);
        view.newValues = newValues;
        view.start();
        return view;
    }

    protected String pluginsKey() {
        return "plugins";
    }

    protected void createPlugins() {
        for (Object name : meta.getJSONArray(pluginsKey()) == null ? new ArrayList<>() : meta.getJSONArray(pluginsKey())) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
    }

    protected void start() {
        SessionManager.getCurrent().put(this);
        if (parentView == null && parameter.getParentPageId() != null) {
            parentView = SessionManager.getCurrent().getView(parameter.getParentPageId());
        }
        newModel(Meta.entity(getEntityId()));
        createPlugins();
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        customize();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        boolean copy = Boolean.TRUE.equals(parameter.getCustomParam("iscopy"));
        if (pk != null && Values.toLong(pk) != 0L && copy && model.load(pk)) {
            parameter.setStatus(OperationStatus.ADDNEW);
            forgetIds(model.getDataEntity());
            model.setDataChanged(true);
            fire(p -> p.afterCopyData(new EventObject(this)));
        } else if (pk != null && Values.toLong(pk) != 0L && model.load(pk)) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            createNewRecord();
        }
        Screen.say("opened " + getFormId() + " (" + (pk == null ? "new" : copy ? "copy of " + pk : pk) + ")");
        bindData();
    }

    private void newModel(MainEntityType type) {
        model = new FormDataModel(type);
        model.setChangeListener(args -> fire(p -> p.propertyChanged(args)));
        model.setRowListener(this::rowEvent);
    }

    /** Controls built at run time: their client metadata, the entity type of the model, the server controls. */
    private void customize() {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(metas));
        for (Map<String, Object> item : metas.getItems()) {
            Screen.say("grid " + item.get("id") + " columns: " + columnsText(item.get("columns")));
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(model.getDataEntityType());
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            newModel(typeArgs.getNewEntityType());
        }
        for (String key : customControls) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null) {
                createControlIndex(List.of(args.getControl()));
            }
        }
    }

    /** A copied record becomes a new one: it and its rows lose their ids. */
    private static void forgetIds(DynamicObject record) {
        record.set("id", 0L);
        record.getDataEntityState().setFromDatabase(false);
        for (IDataEntityProperty p : record.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(p.getName())) {
                    forgetIds(row);
                }
            }
        }
    }

    private static String columnsText(Object columns) {
        List<String> out = new ArrayList<>();
        for (Object c : columns instanceof List ? (List<?>) columns : List.of()) {
            Map<?, ?> col = (Map<?, ?>) c;
            String kind = "BasedataField".equals(col.get("type")) ? " [F7 " + col.get("baseEntityId") + "]"
                    : "ComboField".equals(col.get("type")) ? " [combo]" : "";
            out.add(col.get("caption") + ("group".equals(col.get("type")) ? " / " + columnsText(col.get("items")) : kind));
        }
        return String.join(" | ", out);
    }

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(List.of(keys));
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    /** Another record is shown in this page (navigation): it is loaded and bound again. */
    public void loadRecord(Object pk) {
        ((BillShowParameter) parameter).setPkId(pk);
        model.load(pk);
        fire(p -> p.afterLoadData(new EventObject(this)));
        Screen.say("shows record " + pk);
        bindData();
    }

    /** A user clicks a node of the form's tree view. */
    public void nodeClick(String nodeId) {
        JSONObject all = meta.getJSONObject("controls");
        String tree = all == null ? null : all.keySet().stream()
                .filter(k -> "TreeView".equals(controlMeta(k).getString("type"))).findFirst().orElse(null);
        if (tree == null) {
            throw new IllegalArgumentException("No tree view on " + getFormId());
        }
        ((TreeView) getControl(tree)).click(nodeId);
    }

    private void createNewRecord() {
        model.createNewData();
        model.beginInit();
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getDefaultValue() != null) {
                model.setValue(p.getName(), ((BasedataProp) p).getDefaultValue());
            }
        }
        newValues.forEach(model::setValue);
        model.endInit();
        model.setDataChanged(false);
        fire(p -> p.afterCreateNewData(new EventObject(this)));
    }

    /** The operation new on an edit page: a new record on the same page, whose page cache stays. */
    public void newRecord() {
        parameter.setStatus(OperationStatus.ADDNEW);
        createNewRecord();
        Screen.say("new record on " + getFormId());
        bindData();
    }

    protected void bindData() {
        fire(p -> p.beforeBindData(new EventObject(this)));
        new ArrayList<>(controls.keySet()).forEach(this::bindGrid);
        fire(p -> p.afterBindData(new EventObject(this)));
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).packRows(model.getEntryEntity(c.getKey()));
            }
        }
    }

    /** An entry grid binds its rows: its data-bind listeners hear it. */
    private void bindGrid(String key) {
        Control c = controls.get(key);
        if (c instanceof EntryGrid) {
            for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getDataBindListeners())) {
                l.entryGridBindData(new EntryGridBindDataEvent(c));
            }
        }
    }

    /** Row events of the model, for plug-ins that hear them (added, deleted, moved rows). */
    protected void rowEvent(Object[] event) {
        String entry = (String) event[1];
        int[] rows = (int[]) event[2];
        if ("add".equals(event[0]) && controls.get(entry) instanceof EntryGrid) {
            List<DynamicObject> added = new ArrayList<>();
            for (int row : rows) {
                added.add(model.getEntryRowEntity(entry, row));
            }
            ((EntryGrid) controls.get(entry)).packRows(added);
        } else if ("delete".equals(event[0])) {
            fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entry)));
        } else if ("move".equals(event[0])) {
            AfterMoveEntryEventArgs e = new AfterMoveEntryEventArgs(entry);
            fire((Integer) event[3] < 0 ? p -> p.afterMoveEntryUp(e) : p -> p.afterMoveEntryDown(e));
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Meta.entityOf(formKey());
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (controls.containsKey(key)) {
            return (T) controls.get(key);
        }
        Control c = createControl(key);
        if (c != null) {
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The metadata entry of a control: a type name, or an object with "type" and maybe "op" or "ops". */
    public JSONObject controlMeta(String key) {
        JSONObject all = meta.getJSONObject("controls");
        Object spec = all == null ? null : all.get(key);
        if (spec instanceof String) {
            JSONObject entry = new JSONObject();
            entry.put("type", spec);
            return entry;
        }
        return (JSONObject) spec;
    }

    protected Control createControl(String key) {
        JSONObject spec = controlMeta(key);
        String type = spec == null ? null : spec.getString("type");
        if (type == null) {
            IDataEntityProperty p = model.getDataEntityType().findProperty(key);
            if (p == null) {
                return null;
            }
            type = p instanceof MulBasedataProp ? "MulBasedataEdit" : p instanceof BasedataProp ? "BasedataEdit"
                    : p instanceof EntryProp ? "EntryGrid" : "text".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind())
                    ? "TextEdit" : "FieldEdit";
        }
        for (String pkg : new String[]{"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
                "kd.bos.filter.", "kd.bos.list.", "kd.bos.form.control.grid."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unknown control type " + type);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public Object getService(Class<?> type) {
        return type == IClientViewProxy.class ? new ClientViewProxy(this) : null;
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            mark(visible, key, key, show, "shown: ", "hidden: ");
        }
    }

    /** Records a state and tells the user when it changed. */
    private static void mark(Map<String, Boolean> states, String key, String label, Boolean on, String onText, String offText) {
        if (!on.equals(states.put(key, on))) {
            Screen.say((on ? onText : offText) + label);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            mark(enabled, key, key, enable, "enabled: ", "locked: ");
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            mark(enabled, key + "#" + row, key + " row " + row, enable, "enabled: ", "locked: ");
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public void setMustInput(String key, boolean must) {
        mark(mustInput, key, key, must, "required: ", "optional: ");
    }

    public boolean isMustInput(String key) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        return mustInput.getOrDefault(key, p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isMustInput());
    }

    @Override
    public void updateView() {
        bindData();
    }

    @Override
    public void updateView(String key) {
        enabled.keySet().removeIf(k -> k.contains("#") && key.equals(model.entryOf(k.substring(0, k.indexOf('#')))));
        bindGrid(key);
        if (getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).packRows(model.getEntryEntity(key));
        }
    }

    /**
     * Refreshes nothing in this stub, while the platform sends the one grid row's current values
     * to the client.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int index) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Screen.say("control " + key + " metadata: " + Values.text(metadata));
    }

    private void notify(String kind, String message) {
        notifications.add(kind + ": " + message);
        Screen.say(kind + ": " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showMessage(String message) {
        notify("message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        showConfirm(message, null, options, types, listener, btnNames, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        confirm = new Object[]{message, detail, options, listener, customValue};
        notifications.add("confirm: " + message);
        Screen.say("confirm: " + message + (detail == null ? "" : "\n  " + detail.replace("\n", "\n  ")) + " [" + options + "]");
    }

    /** The user answers the open confirm box (OK counts as Yes). */
    public void answer(boolean yes) {
        Object[] box = confirm;
        confirm = null;
        if (box == null) {
            throw new IllegalStateException("No confirm box is open");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) box[3];
        if (listener == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(),
                yes ? MessageBoxResult.Yes : box[2] == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel
                        : MessageBoxResult.No, (String) box[4]);
        dispatch(listener.getPlugin(), listener.getPluginName(), p -> p.confirmCallBack(e));
    }

    private void dispatch(Object plugin, String className, Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (plugin == null && className == null || p == plugin || plugin == null && p.getClass().getName().equals(className)) {
                event.accept(p);
            }
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        p.setParentPageId(getPageId());
        if (p.getOpenStyle().getShowType() == ShowType.InContainer) {
            embed(p);
            return;
        }
        shownForms.add(p);
        StringBuilder b = new StringBuilder("shows form " + p.getFormId());
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            b.append(" (").append(((BillShowParameter) p).getPkId()).append(')');
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            b.append(" of ").append(lp.getBillFormId()).append(lp.isMultiSelect() ? " (multi)" : "");
            for (QFilter f : lp.getListFilterParameter().all()) {
                b.append("\n  filter: ").append(f);
            }
            if (lp.getSelectedRows() != null && lp.getSelectedRows().length > 0) {
                b.append("\n  selected: ").append(Values.text(lp.getSelectedRows()));
            }
            List<DynamicObject> rows = host.Store.get().query(lp.getBillFormId(), lp.getListFilterParameter().all().toArray(new QFilter[0]));
            offers.put(p, rows);
            b.append(rowsText("\n  offers ", rows, ""));
        }
        if (!p.getCustomParams().isEmpty()) {
            b.append("\n  params: ").append(Values.text(p.getCustomParams()));
        }
        Screen.say(b.toString());
    }

    /** Opens the form inside the container the show parameter targets (in place of the one there), and shows its rows. */
    private void embed(FormShowParameter p) {
        String target = p.getOpenStyle().getTargetKey();
        if (containers.get(target) != null) {
            containers.get(target).close();
        }
        Screen.say("shows form " + p.getFormId() + " in " + target);
        FormView child = new FormView(p);
        child.setParentView(this);
        containers.put(target, child);
        child.start();
        for (IDataEntityProperty prop : child.model.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = child.model.getEntryEntity(prop.getName());
                StringBuilder b = new StringBuilder(prop.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    b.append("\n  ").append(i).append(' ').append(Values.rowText(rows.get(i)));
                }
                Screen.say(b.toString());
            }
        }
    }

    /** The last shown form that has not closed yet, or null. */
    public FormShowParameter openChild() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    /** The open child form closes, handing back data: its callback fires on this page. */
    public void childClosed(FormShowParameter child, Object data) {
        shownForms.remove(child);
        CloseCallBack cb = child.getCloseCallBack();
        if (cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
            dispatch(cb.getPlugin(), cb.getClassName(), p -> p.closedCallBack(e));
        }
    }

    /** Opens the lookup of a base data field (row -1 for a header field); returns the rows it offers, or null when cancelled. */
    public List<DynamicObject> f7(String key, int row) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        String entity = prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId()
                : ((BasedataProp) prop).getBaseEntityId();
        if (row >= 0) {
            model.setEntryCurrentRowIndex(model.entryOf(key), row);
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        lp.setBillFormId(entity);
        lp.setMultiSelect(prop instanceof MulBasedataProp);
        lp.setLookUp(true);
        BasedataEdit edit = getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, lp);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Screen.say("lookup " + key + " cancelled");
            return null;
        }
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().all());
        filters.addAll(e.getCustomQFilters());
        lookup = new Object[]{key, row, lp};
        List<DynamicObject> rows = host.Store.get().query(entity, filters.toArray(new QFilter[0]));
        offers.put(lp, rows);
        Screen.say("lookup " + key + rowsText(" offers ", rows, lp.getSelectedRows() != null && lp.getSelectedRows().length > 0
                ? ", preselected " + Values.text(lp.getSelectedRows()) : ""));
        return rows;
    }

    /** The rows a lookup or list offers, as the user sees them. */
    private static String rowsText(String head, List<DynamicObject> rows, String after) {
        StringBuilder b = new StringBuilder(head + rows.size() + " rows" + after);
        for (DynamicObject r : rows) {
            b.append("\n  ").append(Values.text(r)).append(r.containsProperty("number") ? " (" + r.get("number") + ")" : "");
        }
        return b.toString();
    }

    /** The user picks rows in the open lookup or list picker. */
    public void pick(Object... ids) {
        FormShowParameter open = lookup != null ? (FormShowParameter) lookup[2] : openChild();
        List<Object> offered = new ArrayList<>();
        offers.getOrDefault(open, List.of()).forEach(r -> offered.add(Values.toLong(r.getPkValue())));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            if (offers.containsKey(open) && !offered.contains(Values.toLong(id))) {
                Screen.say("refused: row " + id + " is not offered");
                return;
            }
            rows.add(new ListSelectedRow(Values.toLong(id)));
        }
        offers.remove(open);
        if (lookup != null) {
            Object[] l = lookup;
            lookup = null;
            ListShowParameter lp = (ListShowParameter) l[2];
            if (lp.getCloseCallBack() != null) {
                lp.setPageId(UUID.randomUUID().toString());
                childClosed(lp, rows);
            } else {
                Object value = lp.isMultiSelect() ? java.util.Arrays.asList(rows.getPrimaryKeyValues())
                        : ids.length == 0 ? null : rows.get(0).getPrimaryKeyValue();
                model.setValue((String) l[0], value, (Integer) l[1]);
            }
            return;
        }
        if (open == null) {
            throw new IllegalStateException("No lookup or picker is open");
        }
        childClosed(open, rows);
    }

    /** A user clicks a button; a button bound to an operation then runs it. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("No control " + key);
        }
        c.click();
        JSONObject spec = controlMeta(key);
        if (spec != null && spec.getString("op") != null) {
            invokeOperation(spec.getString("op"));
        }
    }

    /** A user clicks a toolbar item; an item bound to an operation then runs it. */
    public void itemClick(String toolbar, String item) {
        Toolbar bar = getControl(toolbar);
        JSONObject spec = controlMeta(toolbar);
        String op = spec == null || spec.getJSONObject("ops") == null ? null : spec.getJSONObject("ops").getString(item);
        bar.itemClick(item, op);
        if (op != null) {
            invokeOperation(op);
        }
    }

    /** A user uploads files (by their addresses) through the form's upload control; its upload listeners hear it. */
    public void upload(Object... urls) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof Button && !((Button) c).getUploadListeners().isEmpty()) {
                Screen.say("upload to " + c.getKey() + ": " + (urls.length == 0 ? "no file" : java.util.Arrays.toString(urls)));
                UploadEvent e = new UploadEvent(c, urls);
                for (UploadListener l : new ArrayList<>(((Button) c).getUploadListeners())) {
                    l.upload(e);
                }
                if (e.isCancel()) {
                    Screen.say("upload cancelled");
                }
                return;
            }
        }
        throw new IllegalStateException("No upload control on this form");
    }

    /** The rows an operation works on: none on an edit page (it works on the model). */
    public ListSelectedRowCollection selectedForOperation() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = "saveandnew".equals(operateKey) ? new kd.bos.entity.operate.SaveAndNew(operateKey, operateKey, option, this,
                selectedForOperation()) : new FormOperate(operateKey, option, this, selectedForOperation());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (!before.isCancel()) {
                p.beforeDoOperation(before);
            }
        }
        if (before.isCancel()) {
            Screen.say("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = Operations.execute(this, op);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /**
     * Shows nothing in this stub, while the platform puts a loading mask over the page on the
     * client until hideLoading is called.
     */
    @Override
    public void showLoading(LocaleString text, int delay) {
    }

    /**
     * Shows nothing in this stub, while the platform puts a loading mask over the page on the
     * client.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    /**
     * Does nothing here, since the stub shows no loading mask to remove.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /**
     * Does nothing in this stub, while the platform sends the other view's pending client actions,
     * such as its updateView calls, along with this page's response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            Screen.say("close cancelled");
            return;
        }
        List<String> unsaved = new ArrayList<>();
        model.getDataEntity().getDataEntityState().getBizChangedProperties().forEach(p -> unsaved.add(p.getName()));
        if (model.isDataChanged() && !unsaved.isEmpty()) {
            Screen.say("unsaved changes: " + String.join(", ", unsaved));
        }
        fire(p -> p.pageRelease(new EventObject(this)));
        closed = true;
        SessionManager.getCurrent().remove(getPageId());
        Screen.say("closed " + getFormId());
        new ArrayList<>(containers.values()).forEach(FormView::close);
        if (parentView instanceof FormView) {
            ((FormView) parentView).containers.values().remove(this);
        }
        if (parentView instanceof FormView && ((FormView) parentView).shownForms.contains(parameter)) {
            ((FormView) parentView).childClosed(parameter, returnData);
        }
    }
}
