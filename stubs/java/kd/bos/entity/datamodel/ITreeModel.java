// Stand-in for the platform: the tree of a tree list page (its root, the node clicked, the filters of its nodes).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    Object getCurrentNodeId();

    TreeNode getRoot();

    List<QFilter> getTreeFilter();
}
