// Stand-in for the platform's HR layer: immutable sets that keep the given order.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class ImmutableSetUtil {
    private ImmutableSetUtil() {
    }

    @SafeVarargs
    public static <E> Set<E> of(E... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
