// Stand-in for the platform: the type of a base data entity (number, name, status, enable).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BasedataEntityType(String name) {
        super(name);
    }
}
