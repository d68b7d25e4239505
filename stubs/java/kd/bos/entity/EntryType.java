// Stand-in for the platform: the row type of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
