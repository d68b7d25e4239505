// Stand-in for the platform: a field of the common filter panel, which may hold several default values.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }

    public void setDefaultValues(Object... values) {
        setDefaultValue(values == null || values.length == 0 ? null : values.length == 1 ? values[0] : values);
    }
}
