// Stand-in for the platform: a tree list page. The tree holds the records of the entity a field refers to; a node click limits the list to that node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.Screen;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView {
    /** The id of the root node, which stands for all records. */
    public static final String ROOT_ID = "0";
    private final Tree tree = new Tree();

    public TreeListView(ListShowParameter parameter) {
        super(parameter);
    }

    /** Whether the entity's list is a tree list: its metadata file has "tree": {"field", "form", "lookupForm"}. */
    public static boolean isTreeList(ListShowParameter parameter) {
        String bill = parameter.getBillFormId() == null ? parameter.getFormId() : parameter.getBillFormId();
        return host.Meta.exists(bill) && host.Meta.form(bill).getJSONObject("tree") != null;
    }

    private JSONObject spec() {
        return meta.getJSONObject("tree");
    }

    /** The page's own form: the tree list template, or its lookup variant when opened as an F7. */
    @Override
    public String getEntityId() {
        return spec().getString(((ListShowParameter) parameter).isLookUp() ? "lookupForm" : "form");
    }

    public ITreeModel getTreeModel() {
        return tree;
    }

    @Override
    protected void start() {
        super.start();
        buildTree();
    }

    /** Reads the nodes: the records of the tree field's entity that pass the tree filters. */
    public void buildTree() {
        String field = spec().getString("field");
        String entity = ((BasedataProp) host.Meta.entity(getBillFormId()).getProperty(field)).getBaseEntityId();
        tree.root = new TreeNode(ROOT_ID, host.Meta.entity(entity).getDisplayName().toString());
        StringBuilder b = new StringBuilder("tree " + ROOT_ID + " " + tree.root.getText());
        for (DynamicObject row : Store.get().query(entity, tree.filters.toArray(new QFilter[0]))) {
            tree.root.getChildren().add(new TreeNode(String.valueOf(row.getPkValue()), row.getString("name")));
            b.append("\n  ").append(Values.text(row));
        }
        for (QFilter f : tree.filters) {
            b.append("\n  filter: ").append(f);
        }
        Screen.say(b.toString());
    }

    /** The user clicks a node: the list shows the records under it (all of them under the root). */
    @Override
    public void nodeClick(String id) {
        tree.current = id;
        Screen.say("node " + id);
        refresh();
    }

    /** A record made from the tree list starts under the focused node (under none at the root). */
    @Override
    protected java.util.Map<String, Object> newValues() {
        return ROOT_ID.equals(tree.current) ? java.util.Map.of() : java.util.Map.of(spec().getString("field"), Long.parseLong(tree.current));
    }

    @Override
    protected void query(List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (!ROOT_ID.equals(tree.current)) {
            all.add(new QFilter(spec().getString("field"), "=", tree.current));
        }
        super.query(all);
    }

    private static final class Tree implements ITreeModel {
        private final List<QFilter> filters = new ArrayList<>();
        private TreeNode root = new TreeNode(ROOT_ID, "");
        private String current = ROOT_ID;

        @Override
        public Object getCurrentNodeId() {
            return current;
        }

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public List<QFilter> getTreeFilter() {
            return filters;
        }
    }
}
