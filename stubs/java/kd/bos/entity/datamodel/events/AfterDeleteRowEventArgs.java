// Stand-in for the platform: entry rows were deleted (rows renumbered already); the source is the entry key.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(Object entryKey) {
        super(entryKey);
    }
}
