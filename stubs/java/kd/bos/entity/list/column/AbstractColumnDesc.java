// Stand-in for the platform: the description of a list column while its cells are packed.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
