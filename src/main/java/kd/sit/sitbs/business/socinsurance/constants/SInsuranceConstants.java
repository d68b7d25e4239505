package kd.sit.sitbs.business.socinsurance.constants;

/**
 * Ids of preset social insurance data.
 */
public final class SInsuranceConstants {
    /** bd_country: China. */
    public static final Long COUNTRY_ID_CHINA = 1000001L;
    /** sitbs_sinsurstddim: the preset dimension "household registration type". */
    public static final Long DIM_REGISTER_TYPE_ID = 1010L;
    /** sitbs_sinsurstddim: the preset dimension "person category". */
    public static final Long DIM_CATEGORY_ID = 1020L;
    /** sitbs_sidimfield.sidimfieldcfgid of the dimension-field configuration rows. */
    public static final Long SI_DIM_FIELD_CFG_DETAIL_ID = 1030L;

    private SInsuranceConstants() {
    }
}
