// Stand-in for the platform: the start. Reads data files and a script of user actions, drives the plug-ins, prints what a user would see.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class FormHost {
    private final Deque<FormView> views = new ArrayDeque<>();
    private Path base = Paths.get(".");
    /** The page an "in" command sends its command to. */
    private FormView target;

    public static void main(String[] args) throws IOException {
        FormHost host = new FormHost();
        String script = null;
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i])) {
                Store.get().loadFile(Paths.get(args[++i]));
            } else {
                script = args[i];
            }
        }
        if (script == null) {
            System.err.println("usage: FormHost [--data FILE] SCRIPT");
            System.exit(2);
        }
        host.base = Paths.get(script).toAbsolutePath().getParent();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            for (String out : host.run(line)) {
                System.out.println("  " + out.replace("\n", "\n  "));
            }
        }
    }

    /** Starts as a new process would: a store with only the preset records, and empty app caches. */
    public static void reset() {
        Store.reset();
        kd.hr.hbp.common.cache.HRAppCache.clearAll();
    }

    /** The page commands go to: the last one opened that is still open. */
    public FormView current() {
        while (!views.isEmpty() && views.peek().isClosed()) {
            views.pop();
        }
        return views.peek();
    }

    /** Runs one script line and returns what the user sees change. */
    public List<String> run(String line) {
        Screen.take();
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line.trim());
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String cmd = words.remove(0);
        try {
            execute(cmd, words, line.trim().substring(cmd.length()).trim());
        } catch (RuntimeException e) {
            Screen.say("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } catch (IOException e) {
            Screen.say("error: " + e.getMessage());
        }
        FormView at = current();
        if (at instanceof ListView && ((ListView) at).openedBill != null) {
            views.push(((ListView) at).openedBill);
            ((ListView) at).openedBill = null;
        }
        return Screen.take();
    }

    private void execute(String cmd, List<String> w, String rest) throws IOException {
        FormView v = target != null ? target : current();
        switch (cmd) {
            case "in":
                FormView inner = v.containers.get(w.get(0));
                if (inner == null) {
                    throw new IllegalStateException("No form is shown in " + w.get(0));
                }
                List<String> sub = new ArrayList<>(w.subList(1, w.size()));
                String subCmd = sub.remove(0);
                target = inner;
                try {
                    execute(subCmd, sub, rest.substring(w.get(0).length()).trim().substring(subCmd.length()).trim());
                } finally {
                    target = null;
                }
                break;
            case "data":
                Store.get().loadFile(base.resolve(w.get(0)));
                break;
            case "open":
                views.push(FormView.open(showParameter(new BaseShowParameter(), w, true)));
                break;
            case "list":
                ListShowParameter lp = (ListShowParameter) showParameter(new ListShowParameter(), w, false);
                lp.setBillFormId(lp.getFormId());
                if (!lp.isLookUp()) {
                    lp.setFormId("bos_list");
                }
                views.push(FormView.open(lp));
                break;
            case "set":
                v.getModel().setValue(w.get(0), value(v, w.get(0), w.get(1)), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "newrow":
                v.getModel().createNewEntryRow(w.get(0));
                break;
            case "delrow":
                v.getModel().deleteEntryRows(w.get(0), ints(w.subList(1, w.size())));
                break;
            case "selectrows":
                if (v instanceof ListView) {
                    ((ListView) v).select(w.toArray());
                } else {
                    ((EntryGrid) v.getControl(w.get(0))).selectRows(ints(w.subList(1, w.size())));
                }
                break;
            case "click":
                v.click(w.get(0));
                break;
            case "node":
                v.nodeClick(w.get(0));
                break;
            case "item":
                v.itemClick(w.get(0), w.get(1));
                break;
            case "tab":
                ((kd.bos.form.container.Tab) v.getControl(w.get(0))).select(w.get(1));
                break;
            case "op":
                v.invokeOperation(w.get(0));
                break;
            case "f7":
                v.f7(w.get(0), w.size() > 1 ? Integer.parseInt(w.get(1)) : -1);
                break;
            case "pick":
                v.pick(w.toArray());
                break;
            case "answer":
                v.answer(w.get(0).startsWith("y") || "ok".equalsIgnoreCase(w.get(0)));
                break;
            case "return":
                FormShowParameter child = v.openChild();
                if (child == null) {
                    throw new IllegalStateException("No child form is open");
                }
                v.childClosed(child, rest.isEmpty() ? null : JSON.parse(rest));
                break;
            case "upload":
                if (w.isEmpty()) {
                    v.upload();
                } else {
                    v.upload(kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(base.resolve(w.get(0))));
                }
                break;
            case "sheet":
                sheet(base.resolve(w.get(0)), w.subList(1, w.size()));
                break;
            case "export":
                new HrImpExp((ListView) v).export(base.resolve(w.get(0)));
                break;
            case "template":
                new HrImpExp((ListView) v).template(base.resolve(w.get(0)));
                break;
            case "import":
                new HrImpExp((ListView) v).importFile(base.resolve(w.get(0)));
                break;
            case "show":
                if (w.isEmpty()) {
                    show(v);
                } else {
                    for (String field : w) {
                        Screen.say(field + " = " + Values.text(v.getModel().getValue(field)));
                    }
                }
                break;
            case "close":
                v.close();
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + cmd);
        }
    }

    private FormShowParameter showParameter(FormShowParameter p, List<String> w, boolean edit) {
        p.setFormId(w.get(0));
        for (String word : w.subList(1, w.size())) {
            int eq = word.indexOf('=');
            if (eq < 0 && edit) {
                ((BaseShowParameter) p).setPkId(Long.parseLong(word));
                p.setStatus(OperationStatus.EDIT);
                continue;
            }
            String key = word.substring(0, eq);
            String val = word.substring(eq + 1);
            switch (key) {
                case "status":
                    p.setStatus(OperationStatus.valueOf(val));
                    break;
                case "appId":
                    p.setAppId(val);
                    break;
                case "checkRightAppId":
                    p.setCheckRightAppId(val);
                    break;
                case "copy":
                    p.setCustomParam("iscopy", Boolean.valueOf(val));
                    break;
                case "parent":
                    views.stream().filter(v -> v.getFormId().equals(val) && !v.isClosed()).findFirst()
                            .ifPresent(v -> p.setParentPageId(v.getPageId()));
                    break;
                case "lookUp":
                    ((ListShowParameter) p).setLookUp(Boolean.parseBoolean(val));
                    break;
                default:
                    p.setCustomParam(key, val);
            }
        }
        return p;
    }

    /** Writes a workbook of one sheet: a word a row ("-" an empty row), its cells comma-separated. */
    private static void sheet(Path file, List<String> rows) throws IOException {
        List<List<String>> cells = new ArrayList<>();
        for (String row : rows) {
            cells.add("-".equals(row) ? new ArrayList<>() : Arrays.asList(row.split(",", -1)));
        }
        HrImpExp.writeSheet(file, null, cells);
        Screen.say("wrote " + file.getFileName() + ": " + rows.size() + " rows");
    }

    private static int[] ints(List<String> words) {
        return words.stream().mapToInt(Integer::parseInt).toArray();
    }

    private static Object value(FormView v, String field, String text) {
        if ("null".equals(text)) {
            return null;
        }
        IDataEntityProperty p = v.getModel().getProperty(field);
        if (p instanceof MulBasedataProp) {
            List<Long> ids = new ArrayList<>();
            for (String id : text.split(",")) {
                ids.add(Long.parseLong(id));
            }
            return ids;
        }
        if (p instanceof BasedataProp) {
            return Long.parseLong(text);
        }
        return text;
    }

    private static void show(FormView v) {
        DynamicObject data = v.getModel().getDataEntity();
        StringBuilder b = new StringBuilder(v.getFormId() + " " + v.getFormShowParameter().getStatus());
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            Object value = data.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                b.append("\n").append(p.getName()).append(": ").append(rows.size()).append(" rows");
                for (int i = 0; i < rows.size(); i++) {
                    b.append("\n  ").append(i).append(' ').append(Values.rowText(rows.get(i)));
                }
            } else if (value != null && !"".equals(value) && !(value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
                b.append("\n").append(p.getName()).append(" = ").append(Values.text(value));
            }
        }
        appendStates(b, "hidden", v.visible, false);
        appendStates(b, "locked", v.enabled, false);
        appendStates(b, "required", v.mustInput, true);
        Screen.say(b.toString());
    }

    private static void appendStates(StringBuilder b, String name, Map<String, Boolean> states, boolean when) {
        List<String> keys = new ArrayList<>();
        states.forEach((k, s) -> {
            if (s == when) {
                keys.add(k);
            }
        });
        if (!keys.isEmpty()) {
            b.append("\n").append(name).append(": ").append(String.join(", ", keys));
        }
    }
}
