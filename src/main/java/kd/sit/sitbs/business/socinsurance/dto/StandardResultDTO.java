package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * A set of dimensions and insurance items: the columns of an insurance type's grid (a template,
 * or what the configuration allows), or one result row (a sitbs_stddimrs record) with its values.
 */
public class StandardResultDTO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private Long stdDimRsId;
    /** Dimension id to dimension, in column order. */
    private LinkedHashMap<Long, StandardDimValDTO> standardDimValDTOMap = new LinkedHashMap<>();
    /** Insurance item id to item, in column order. */
    private LinkedHashMap<Long, StandardItemValDTO> standardItemValDTOSMap = new LinkedHashMap<>();

    public Long getStdDimRsId() {
        return stdDimRsId;
    }

    public void setStdDimRsId(Long stdDimRsId) {
        this.stdDimRsId = stdDimRsId;
    }

    public LinkedHashMap<Long, StandardDimValDTO> getStandardDimValDTOMap() {
        return standardDimValDTOMap;
    }

    public void setStandardDimValDTOMap(LinkedHashMap<Long, StandardDimValDTO> standardDimValDTOMap) {
        this.standardDimValDTOMap = standardDimValDTOMap;
    }

    public LinkedHashMap<Long, StandardItemValDTO> getStandardItemValDTOSMap() {
        return standardItemValDTOSMap;
    }

    public void setStandardItemValDTOSMap(LinkedHashMap<Long, StandardItemValDTO> standardItemValDTOSMap) {
        this.standardItemValDTOSMap = standardItemValDTOSMap;
    }

    /** Blanks every dimension and item value. */
    public void initVal() {
        standardDimValDTOMap.values().forEach(StandardDimValDTO::initVal);
        standardItemValDTOSMap.values().forEach(StandardItemValDTO::initVal);
    }

    public boolean columnEmpty() {
        return standardDimValDTOMap.isEmpty() && standardItemValDTOSMap.isEmpty();
    }

    /** A deep copy: it shares no dimension or item with this one. */
    @Override
    public StandardResultDTO clone() {
        StandardResultDTO copy = new StandardResultDTO();
        copy.stdDimRsId = stdDimRsId;
        standardDimValDTOMap.forEach((id, dim) -> copy.standardDimValDTOMap.put(id, dim.clone()));
        standardItemValDTOSMap.forEach((id, item) -> copy.standardItemValDTOSMap.put(id, item.clone()));
        return copy;
    }
}
