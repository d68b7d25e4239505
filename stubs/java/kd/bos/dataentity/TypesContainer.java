// Stand-in for the platform: classes found by name, and new instances of them.
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    /** The class of that name; a name no class has lets ClassNotFoundException through. */
    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /** A new instance, made by the class's public no-argument constructor. */
    public static <T> T createInstance(Class<T> type) throws ReflectiveOperationException {
        return type.getConstructor().newInstance();
    }
}
