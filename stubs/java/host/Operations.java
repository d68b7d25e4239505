// Stand-in for the platform: runs an operation on the store (status changes, save, delete, refresh).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(FormView view, FormOperate op) {
        String key = op.getOperateKey();
        OperationResult result = new OperationResult();
        boolean list = view instanceof ListView;
        List<DynamicObject> targets = new ArrayList<>();
        if (list) {
            for (ListSelectedRow row : op.getListSelectedData()) {
                DynamicObject obj = Store.get().load(view.getEntityId(), row.getPrimaryKeyValue());
                if (obj != null) {
                    targets.add(obj);
                }
            }
        } else {
            targets.add(view.getModel().getDataEntity(true));
        }
        switch (key) {
            case "save":
            case "submit":
                runPlugins(view, op, targets);
                // save and submit store the record as the other status operations do
            case "audit":
            case "unaudit":
            case "disable":
            case "enable":
                for (DynamicObject obj : targets) {
                    apply(obj, key);
                    result.getSuccessPkIds().add(Store.get().save(obj));
                }
                if (!list) {
                    view.getModel().setDataChanged(false);
                    if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                        view.getFormShowParameter().setStatus(OperationStatus.EDIT);
                    }
                }
                break;
            case "delete":
                for (DynamicObject obj : targets) {
                    Store.get().delete(view.getEntityId(), obj.getPkValue());
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                break;
            case "first":
            case "previous":
            case "next":
            case "last":
                navigate(view, key);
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
                break;
        }
        Screen.say("operation " + key + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getSuccessPkIds().isEmpty() ? "" : " " + result.getSuccessPkIds()));
        return result;
    }

    /** Runs the operation plug-ins the entity's metadata lists for this operation ("opPlugins": {key: [class]}). */
    private static void runPlugins(FormView view, FormOperate op, List<DynamicObject> targets) {
        JSONObject plugins = Meta.form(view.getEntityId()).getJSONObject("opPlugins");
        JSONArray names = plugins == null ? null : plugins.getJSONArray(op.getOperateKey());
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(op.getOption());
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(op.getOperateKey(),
                        targets.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create operation plug-in " + name, e);
            }
        }
    }

    /** Shows the first, previous, next or last stored record (by id) in the same page. */
    private static void navigate(FormView view, String key) {
        List<Long> ids = new ArrayList<>();
        Store.get().query(view.getEntityId()).forEach(o -> ids.add(Values.toLong(o.getPkValue())));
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

    private static void apply(DynamicObject obj, String key) {
        boolean hasStatus = obj.containsProperty("status");
        switch (key) {
            case "save":
                if (hasStatus && (obj.getString("status") == null || obj.getString("status").isEmpty())) {
                    obj.set("status", "A");
                }
                break;
            case "submit":
                if (hasStatus) {
                    obj.set("status", "B");
                }
                break;
            case "audit":
                if (hasStatus) {
                    obj.set("status", "C");
                }
                break;
            case "unaudit":
                if (hasStatus) {
                    obj.set("status", "A");
                }
                break;
            case "disable":
                if (obj.containsProperty("enable")) {
                    obj.set("enable", "0");
                }
                break;
            case "enable":
                if (obj.containsProperty("enable")) {
                    obj.set("enable", "1");
                }
                break;
            default:
                break;
        }
    }
}
