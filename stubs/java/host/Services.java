// Stand-in for the platform: the services this program holds, by app and name (settings file services.properties), and calls to them.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Finds the class for an app and service by merging every services.properties on the class path.
 * It then calls the first public method, in getMethods order, whose name, parameter count and
 * parameter types accept the arguments, on a new no-argument instance unless the method is static.
 * A runtime exception from that method passes through, and other failures become KDBizException.
 */
public final class Services {
    private static final String SETTINGS = "services.properties";

    private Services() {
    }

    /** The class registered as "appId.serviceName" in every services.properties on the class path, or null. */
    public static String registered(String appId, String serviceName) {
        Properties all = new Properties();
        try {
            for (URL url : Collections.list(Services.class.getClassLoader().getResources(SETTINGS))) {
                try (InputStream in = url.openStream()) {
                    all.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + SETTINGS, e);
        }
        return all.getProperty(appId + "." + serviceName);
    }

    /** Calls the public method of that name whose parameters take the arguments; static, or on a new instance. */
    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        String className = registered(appId, serviceName);
        if (className == null) {
            throw new KDBizException("微服务服务实现未找到: " + appId + "." + serviceName);
        }
        Object[] values = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && takes(m.getParameterTypes(), values)) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getConstructor().newInstance();
                    return m.invoke(target, values);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new KDBizException(cause, new ErrorCode("", cause.toString()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
        throw new KDBizException("No method " + methodName + " taking these arguments on " + appId + "." + serviceName);
    }

    private static boolean takes(Class<?>[] types, Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = MethodType.methodType(types[i]).wrap().returnType();
            if (values[i] == null ? types[i].isPrimitive() : !t.isInstance(values[i])) {
                return false;
            }
        }
        return true;
    }
}
