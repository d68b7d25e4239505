// Stand-in for the SDK: the precision and rounding of an insurance item.
package kd.sdk.sit.hcsi.common;

public class InsuredStandard {
    private final int scale;
    private final Integer dataRound;

    public InsuredStandard(int scale, Integer dataRound) {
        this.scale = scale;
        this.dataRound = dataRound;
    }

    /** Decimal places of the item's values. */
    public int getScale() {
        return scale;
    }

    /** The rounding, as a BigDecimal rounding constant (4 = half up). */
    public Integer getDataRound() {
        return dataRound;
    }
}
