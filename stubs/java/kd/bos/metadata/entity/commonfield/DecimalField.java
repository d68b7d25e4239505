// Stand-in for the platform: the design metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalField extends Field {
    private int scale;
    private int precision;
    private String dataScope;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    @Override
    public DynamicProperty createDynamicProperty() {
        // The property made here carries no scale or precision, unlike the platform's decimal
        // property, which keeps both.
        DynamicSimpleProperty p = fill(new DynamicSimpleProperty(), "decimal");
        p.setPropertyType(BigDecimal.class);
        return p;
    }
}
