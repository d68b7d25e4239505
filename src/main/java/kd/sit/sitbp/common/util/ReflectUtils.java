package kd.sit.sitbp.common.util;

/**
 * Reflection helpers.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /** The value of the named field of the object, declared in its class or a superclass; null when there is none. */
    public static Object getFieldValue(String fieldName, Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
