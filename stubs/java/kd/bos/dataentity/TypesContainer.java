// Stand-in for the platform: classes found by name, and new instances of them.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    /** The class of that name; a name no class has lets ClassNotFoundException through. */
    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        return Class.forName(className);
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

    /** A new instance, made by the class's public no-argument constructor. */
    public static <T> T createInstance(Class<T> type) throws ReflectiveOperationException {
        return type.getConstructor().newInstance();
    }
}
