package kd.sit.sitbp.business.helper.qfilter;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Changes the filters of a list query.
 */
public final class UpdateQFilterHelper {
    private UpdateQFilterHelper() {
    }

    /**
     * Restricts the field to the value: any earlier condition on that field (or its id) is replaced.
     */
    public static void updateQFilter(List<QFilter> filters, String fieldName, Long value) {
        filters.removeIf(f -> f != null && (fieldName.equals(f.getProperty()) || (fieldName + ".id").equals(f.getProperty())));
        filters.add(new QFilter(fieldName, "=", value));
    }
}
