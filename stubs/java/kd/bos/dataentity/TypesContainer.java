// Stand-in for the platform: creates objects of classes named at run time.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    /** An instance of the named class by its no-argument constructor, or null when there is none to be had. */
    public static Object createInstance(String className) {
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null;
        }
    }
}
