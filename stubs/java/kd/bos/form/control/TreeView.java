// Stand-in for the platform: a tree view; its nodes, the focused node the client reports, and node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import host.Screen;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.focusNodeId = null;
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
        Screen.say("tree " + getKey() + ": " + nodes.stream().map(n -> n.getId() + " " + n.getText()).collect(Collectors.joining(" | ")));
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        Screen.say("focus " + getKey() + ": " + node.getId() + " " + node.getText());
    }

    public void checkNode(TreeNode node) {
    }

    public void setMulti(boolean multi) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void setDroppable(boolean droppable) {
    }

    /** Fires the click of a node to the listeners, as the server does for a click. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(event);
        }
    }

    /** A user clicks a node: the client focuses it, then the click reaches the listeners. */
    public void click(String nodeId) {
        TreeNode node = nodes.stream().filter(n -> n.getId().equals(nodeId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No node " + nodeId + " in " + getKey()));
        treeState.focusNodeId = node.getId();
        treeNodeClick(node.getParentid(), nodeId);
    }

    /** The state of the tree as the client last reported it. */
    public static class TreeState {
        private String key;
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
