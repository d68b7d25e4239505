// Stand-in for the platform: runs an operation on the store (status changes, save, delete, refresh).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Runs a form or list operation against Store: a list acts on its selected records, loaded by key,
 * and a page acts on its own data entity. Save, submit and saveandnew on a page are refused while
 * a required field is empty. Unlike the platform, no validators run and there is no transaction,
 * so nothing is rolled back on failure. Status operations only set the status or enable field and
 * then save every target, with no check of the record's current status.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(FormView view, FormOperate op) {
        String key = op.getOperateKey();
        OperationResult result = new OperationResult();
        boolean list = view instanceof ListView;
        List<DynamicObject> targets = new ArrayList<>();
        String entity = list ? Meta.entityOf(((ListView) view).getBillFormId()) : view.getEntityId();
        if (list) {
            for (ListSelectedRow row : op.getListSelectedData()) {
                DynamicObject obj = Store.get().load(entity, row.getPrimaryKeyValue());
                if (obj != null) {
                    targets.add(obj);
                }
            }
        } else {
            targets.add(view.getModel().getDataEntity(true));
        }
        boolean refused = !list && ("save".equals(key) || "submit".equals(key) || "saveandnew".equals(key))
                && !requiredFilled(view, view.getModel().getDataEntity(true));
        result.setSuccess(!refused);
        switch (refused ? "refused" : key) {
            case "refused":
                break;
            case "saveandnew":
                store(entity, "save", op.getOption(), targets.toArray(new DynamicObject[0]), result);
                view.newRecord();
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "disable":
            case "enable":
                store(entity, key, op.getOption(), targets.toArray(new DynamicObject[0]), result);
                if (!list) {
                    view.getModel().setDataChanged(false);
                    if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                    }
                }
                break;
            case "delete":
                for (DynamicObject obj : targets) {
                    Store.get().delete(entity, obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                break;
            case "first":
            case "previous":
            case "next":
            case "last":
                navigate(view, key);
                break;
            case "new":
                if (list) {
                    ((ListView) view).newBill();
                } else {
                    view.newRecord();
                }
                break;
            case "refresh":
                if (list) {
                    ((ListView) view).refresh();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                if (!list) {
                    entryOperation(view, key);
                }
                break;
        }
        Screen.say("operation " + key + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getSuccessPkIds().isEmpty() ? "" : " " + result.getSuccessPkIds())
                + (op.getOption().getVariables().isEmpty() ? "" : " with " + op.getOption().getVariables()));
        return result;
    }

    /** A save or submit on a page is refused while a required field (by the metadata or setMustInput) is empty. */
    private static boolean requiredFilled(FormView view, DynamicObject obj) {
        List<String> empty = new ArrayList<>();
        boolean rowsFilled = true;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof kd.bos.entity.property.EntryProp) {
                for (Object row : (List<?>) v) {
                    rowsFilled &= requiredFilled(view, (DynamicObject) row);
                }
            } else if (view.isMustInput(p.getName()) && (v == null || "".equals(v) || v instanceof List && ((List<?>) v).isEmpty())) {
                empty.add(p.getDisplayName() + " (" + p.getName() + ")");
            }
        }
        if (!empty.isEmpty()) {
            view.showErrorNotification("required, but empty: " + String.join(", ", empty));
        }
        return rowsFilled && empty.isEmpty();
    }

    /** Runs the operation plug-ins the entity's metadata lists for this operation ("opPlugins": {key: [class]}). */
    private static void runPlugins(String entity, String key, kd.bos.dataentity.OperateOption option, DynamicObject[] targets) {
        JSONObject plugins = Meta.form(entity).getJSONObject("opPlugins");
        JSONArray names = plugins == null ? null : plugins.getJSONArray(key);
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                // Only beginOperationTransaction is raised here. The platform also raises the
                // other operation plug-in events around the transaction, such as onAddValidators,
                // beforeExecuteOperationTransaction, endOperationTransaction and
                // afterExecuteOperationTransaction; plug-in code that relies on them is never
                // called in this stub.
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(key, targets));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name, e);
            }
        }
    }

    /** Shows the first, previous, next or last stored record (by id) in the same page. */
    private static void navigate(FormView view, String key) {
        List<Long> ids = new ArrayList<>();
        Store.get().query(view.getEntityId()).forEach(record -> ids.add(Values.toLong(record.getPkValue())));
        Collections.sort(ids);
        if (ids.isEmpty()) {
            return;
        }
        int at = ids.indexOf(Values.toLong(view.getModel().getDataEntity().getPkValue()));
        int to = "first".equals(key) ? 0 : "last".equals(key) ? ids.size() - 1
                : Math.max(0, Math.min(ids.size() - 1, at + ("next".equals(key) ? 1 : -1)));
        if (at != to) {
            view.loadRecord(ids.get(to));
        }
    }

    /** An operation run without a page (an import, a service call) on the given records, with its options. */
    public static OperationResult execute(String entity, String key, DynamicObject[] objs, kd.bos.dataentity.OperateOption option) {
        OperationResult result = new OperationResult();
        store(entity, key, option, objs, result);
        Screen.say("operation " + key + " on " + entity + ": " + (result.isSuccess() ? "success" : "failed") + " " + result.getSuccessPkIds());
        return result;
    }

    /** Save and submit run the entity's operation plug-ins first; then each record gets the operation's status and is stored. */
    private static void store(String entity, String key, kd.bos.dataentity.OperateOption option, DynamicObject[] objs,
            OperationResult result) {
        // Plug-ins run only for save and submit here, even if the metadata lists them for audit,
        // unaudit, disable or enable. The platform runs a plug-in for whichever operation it is
        // registered on.
        if ("save".equals(key) || "submit".equals(key)) {
            runPlugins(entity, key, option, objs);
        }
        for (DynamicObject obj : objs) {
            apply(obj, key);
            result.getSuccessPkIds().add(Store.get().save(obj));
        }
    }

    /** An entry operation the form's file names under "entryOps" (key: "deleteentry|moveentryup|moveentrydown ENTRY"), on the grid's selected rows. */
    private static void entryOperation(FormView view, String key) {
        JSONObject ops = Meta.form(view.getFormId()).getJSONObject("entryOps");
        String[] spec = ops == null || ops.getString(key) == null ? null : ops.getString(key).split(" ");
        if (spec == null) {
            return;
        }
        int[] rows = ((kd.bos.form.control.EntryGrid) view.getControl(spec[1])).getSelectRows();
        switch (spec[0]) {
            case "deleteentry":
                view.getModel().deleteEntryRows(spec[1], rows);
                break;
            case "moveentryup":
                view.getModel().moveEntryRowsUp(spec[1], rows);
                break;
            default:
                view.getModel().moveEntryRowsDown(spec[1], rows);
        }
    }

    /** The field and value each status operation sets: {field, value}. */
    private static final Map<String, String[]> STATUS = Map.of("submit", new String[]{"status", "B"},
            "audit", new String[]{"status", "C"}, "unaudit", new String[]{"status", "A"},
            "disable", new String[]{"enable", "0"}, "enable", new String[]{"enable", "1"});

    private static void apply(DynamicObject obj, String key) {
        String[] change = "save".equals(key) && obj.containsProperty("status")
                && (obj.getString("status") == null || obj.getString("status").isEmpty())
                ? new String[]{"status", "A"} : STATUS.get(key);
        if (change != null && obj.containsProperty(change[0])) {
            obj.set(change[0], change[1]);
        }
    }
}
