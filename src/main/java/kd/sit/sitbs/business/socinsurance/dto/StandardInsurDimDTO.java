package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One insurance type (a sitbs_welfaretype record) of a standard: what its configuration allows,
 * the columns the standard shows (the chosen dimensions, at most five, and the items) and its
 * result rows.
 */
public class StandardInsurDimDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long insurTypeId;
    private String insurTypeName;
    /** Whether the type's results are told apart by standard dimensions. */
    private Boolean enableStdDim = Boolean.FALSE;
    /** The dimensions and items of the type's standard configuration. */
    private StandardResultDTO cfgStdDimInfo = new StandardResultDTO();
    /** The columns of the type's grid. */
    private StandardResultDTO dyColumnStdDimInfo = new StandardResultDTO();
    /** Result id (sitbs_stddimrs, the grid row id) to result, in row order. */
    private LinkedHashMap<Long, StandardResultDTO> stdDimRsIdAndResultMap = new LinkedHashMap<>();

    public Long getInsurTypeId() {
        return insurTypeId;
    }

    public void setInsurTypeId(Long insurTypeId) {
        this.insurTypeId = insurTypeId;
    }

    public String getInsurTypeName() {
        return insurTypeName;
    }

    public void setInsurTypeName(String insurTypeName) {
        this.insurTypeName = insurTypeName;
    }

    public Boolean getEnableStdDim() {
        return enableStdDim;
    }

    public void setEnableStdDim(Boolean enableStdDim) {
        this.enableStdDim = enableStdDim;
    }

    public StandardResultDTO getCfgStdDimInfo() {
        return cfgStdDimInfo;
    }

    public void setCfgStdDimInfo(StandardResultDTO cfgStdDimInfo) {
        this.cfgStdDimInfo = cfgStdDimInfo;
    }

    public StandardResultDTO getDyColumnStdDimInfo() {
        return dyColumnStdDimInfo;
    }

    public void setDyColumnStdDimInfo(StandardResultDTO dyColumnStdDimInfo) {
        this.dyColumnStdDimInfo = dyColumnStdDimInfo;
    }

    public LinkedHashMap<Long, StandardResultDTO> getStdDimRsIdAndResultMap() {
        return stdDimRsIdAndResultMap;
    }

    public ServiceInstance createServiceInstance() {
        return new ServiceInstance();
    }

    /** Questions about this type's dimensions. */
    public final class ServiceInstance {
        private ServiceInstance() {
        }

        /** The dimensions the configuration allows. */
        public Set<Long> getStdDimIdsOfCfg() {
            return new LinkedHashSet<>(cfgStdDimInfo.getStandardDimValDTOMap().keySet());
        }

        /** The dimensions shown as columns, in column order. */
        public Set<Long> getStdDimIdsOfColumn() {
            return new LinkedHashSet<>(dyColumnStdDimInfo.getStandardDimValDTOMap().keySet());
        }
    }
}
