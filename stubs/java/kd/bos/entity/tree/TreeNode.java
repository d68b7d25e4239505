// Stand-in for the platform: a node of a tree control (id, text, child nodes).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private final String id;
    private final String text;
    private final List<TreeNode> children = new ArrayList<>();
    private String parentid;

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentId, String id, String text) {
        this(id, text);
        this.parentid = parentId;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getParentid() {
        return parentid;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
