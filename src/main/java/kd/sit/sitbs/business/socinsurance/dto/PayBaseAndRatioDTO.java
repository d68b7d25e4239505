package kd.sit.sitbs.business.socinsurance.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/**
 * The pay bases of one result row of a standard, by insurance-type attribute, checked against each
 * other: an upper limit may not be below its lower limit.
 */
public class PayBaseAndRatioDTO {
    private final Map<Long, BigDecimal> values = new HashMap<>();

    /** Records the value of an item by the id of its insurance-type attribute. */
    public void initProperty(Long insurPropId, BigDecimal value) {
        values.put(insurPropId, value);
    }

    /** The messages of the limits that do not hold; a pair is checked only when both values are there. */
    public List<String> checkAllProp() {
        List<String> errs = new ArrayList<>();
        check(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE, InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE,
                SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_EMPLOYEE_MUST_GREATER_THAN_DOWN, errs);
        check(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY, InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY,
                SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_PAY_BASE_TOP_OF_COMPANY_MUST_GREATER_THAN_DOWN, errs);
        return errs;
    }

    private void check(InsurTypeAttrEnum top, InsurTypeAttrEnum bottom, SocInsuranceErrInfoEnum err, List<String> errs) {
        BigDecimal topVal = values.get(top.getId());
        BigDecimal bottomVal = values.get(bottom.getId());
        if (topVal != null && bottomVal != null && topVal.compareTo(bottomVal) < 0) {
            errs.add(err.getErrInfo());
        }
    }
}
