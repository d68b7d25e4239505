// Stand-in for the platform: a property holding a plain value.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;
}
