// Stand-in for the platform: entry rows were moved up or down (rows renumbered already); the source is the entry key.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterMoveEntryEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object entryKey) {
        super(entryKey);
    }
}
