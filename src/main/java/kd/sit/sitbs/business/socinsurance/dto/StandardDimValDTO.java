package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One standard dimension (a sitbs_sinsurstddim record): as a column of the standard's grid and,
 * inside a result row, with that row's value. A base data dimension holds the id of the chosen
 * record, an enum dimension the chosen combo value.
 */
public class StandardDimValDTO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /** fieldtype of a dimension whose values are the options of a combo field. */
    public static final String FIELD_TYPE_ENUM = "enum";

    private long stdDimId;
    private String stdDimName;
    private String stdDimSrcFieldEntity;
    private String stdDimFieldType;
    private String stdDimSrcField;
    private Integer width;
    private boolean needViewBaseDataDetail;
    private boolean needFuzzQuery = true;
    private int displayStyle;
    private Long baseDataId;
    private String comboVal;

    public long getStdDimId() {
        return stdDimId;
    }

    public void setStdDimId(long stdDimId) {
        this.stdDimId = stdDimId;
    }

    public String getStdDimName() {
        return stdDimName;
    }

    public void setStdDimName(String stdDimName) {
        this.stdDimName = stdDimName;
    }

    /** For a base data dimension the entity of its records; for an enum one the entity that holds the combo field. */
    public String getStdDimSrcFieldEntity() {
        return stdDimSrcFieldEntity;
    }

    public void setStdDimSrcFieldEntity(String stdDimSrcFieldEntity) {
        this.stdDimSrcFieldEntity = stdDimSrcFieldEntity;
    }

    public String getStdDimFieldType() {
        return stdDimFieldType;
    }

    public void setStdDimFieldType(String stdDimFieldType) {
        this.stdDimFieldType = stdDimFieldType;
    }

    /** The field (its own name, without the path to it) whose options an enum dimension offers. */
    public String getStdDimSrcField() {
        return stdDimSrcField;
    }

    public void setStdDimSrcField(String stdDimSrcField) {
        this.stdDimSrcField = stdDimSrcField;
    }

    public Integer getWidth() {
        return width;
    }

    public boolean getNeedViewBaseDataDetail() {
        return needViewBaseDataDetail;
    }

    public boolean getNeedFuzzQuery() {
        return needFuzzQuery;
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public Long getBaseDataId() {
        return baseDataId;
    }

    public String getComboVal() {
        return comboVal;
    }

    public boolean isBasedata() {
        return !FIELD_TYPE_ENUM.equals(stdDimFieldType);
    }

    /** The key of the dimension's grid column: "dim" and the dimension id, holding neither "it" nor "rt". */
    public String getFieldKey() {
        return "dim" + stdDimId;
    }

    /** Takes a value as the grid gives it: a base data record or its id, or a combo value. */
    public void updateVal(Object val) {
        if (isBasedata()) {
            Object id = val instanceof DynamicObject ? ((DynamicObject) val).getPkValue() : val;
            baseDataId = id == null ? null : Long.valueOf(String.valueOf(id));
        } else {
            comboVal = val == null || "".equals(val) ? null : String.valueOf(val);
        }
    }

    public void initVal() {
        baseDataId = null;
        comboVal = null;
    }

    @Override
    public StandardDimValDTO clone() {
        try {
            return (StandardDimValDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
