// Stand-in for the platform: the base of tree list plug-ins, with the tree of the page.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.mvc.list.TreeListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeModel getTreeModel() {
        return ((TreeListView) getView()).getTreeModel();
    }

    /** Builds the tree again from its node entity and tree filters. */
    public void initializeTree(EventObject e) {
        ((TreeListView) getView()).buildTree();
    }
}
