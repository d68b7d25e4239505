// Stand-in for the platform's HR layer: unmodifiable sets in the given order.
package kd.hr.hbp.common.util.guava;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <T> Set<T> of(T... items) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(items)));
    }
}
