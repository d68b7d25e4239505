package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One insurance item (a sitbs_insuranceitem record) of a standard: as a column of the grid and,
 * inside a result row, with that row's value. A value item holds a decimal; an item that is a
 * round type holds a round-type combo value, shared by every row of the insurance type.
 */
public class StandardItemValDTO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private Long insurItemId;
    private Long insurPropId;
    private String insurPropName;
    private String insurPropNumber;
    private int scale;
    /** The rounding of the item's values, a BigDecimal rounding constant (half up unless the item says). */
    private int dataRound = BigDecimal.ROUND_HALF_UP;
    private String dataScope;
    private boolean isItemVal = true;
    private BigDecimal itemVal;
    private String roundType;
    private Boolean itemValEmpty = Boolean.TRUE;

    public Long getInsurItemId() {
        return insurItemId;
    }

    public void setInsurItemId(Long insurItemId) {
        this.insurItemId = insurItemId;
    }

    /** The insurance-type attribute of the item (compared with InsurTypeAttrEnum). */
    public Long getInsurPropId() {
        return insurPropId;
    }

    public void setInsurPropId(Long insurPropId) {
        this.insurPropId = insurPropId;
    }

    public String getInsurPropName() {
        return insurPropName;
    }

    public void setInsurPropName(String insurPropName) {
        this.insurPropName = insurPropName;
    }

    /** The number of the item's insurance-type attribute: the key of its column in a standard's sheet. */
    public String getInsurPropNumber() {
        return insurPropNumber;
    }

    public void setInsurPropNumber(String insurPropNumber) {
        this.insurPropNumber = insurPropNumber;
    }

    public int getDataRound() {
        return dataRound;
    }

    public void setDataRound(int dataRound) {
        this.dataRound = dataRound;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getDataScope() {
        return dataScope;
    }

    /** True for a value item, false for an item whose value is a round type. */
    public boolean checkIsItemVal() {
        return isItemVal;
    }

    public void setIsItemVal(boolean isItemVal) {
        this.isItemVal = isItemVal;
    }

    public BigDecimal getItemVal() {
        return itemVal;
    }

    public void setItemVal(BigDecimal itemVal) {
        this.itemVal = itemVal;
        itemValEmpty = itemVal == null;
    }

    public String getRoundType() {
        return roundType;
    }

    public void setRoundType(String roundType) {
        this.roundType = roundType;
        itemValEmpty = roundType == null;
    }

    public Boolean getItemValEmpty() {
        return itemValEmpty;
    }

    /** The key of the item's grid column: "it" and the item id for a value, "rt" and the item id for a round type. */
    public String obtainFieldKey() {
        return (isItemVal ? "it" : "rt") + insurItemId;
    }

    public Object obtainVal() {
        return isItemVal ? itemVal : roundType;
    }

    /** Takes a value as the grid gives it: a decimal (or text of one) for a value item, a combo value for a round type. */
    public void updateVal(Object val) {
        if (isItemVal) {
            itemVal = val == null || "".equals(val) ? null : val instanceof BigDecimal ? (BigDecimal) val : new BigDecimal(String.valueOf(val));
            itemValEmpty = itemVal == null;
        } else {
            roundType = val == null || "".equals(val) ? null : String.valueOf(val);
            itemValEmpty = roundType == null;
        }
    }

    public void initVal() {
        updateVal(null);
    }

    @Override
    public StandardItemValDTO clone() {
        try {
            return (StandardItemValDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
