package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * The state of a standard's edit page: its insurance types in tree order, each with its columns
 * and result rows. The page keeps it in an app cache and the save reads it from there.
 */
public class StandardDimCollDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Insurance type id to type, in tree order. */
    private LinkedHashMap<Long, StandardInsurDimDTO> standardInsurDimDTOMap = new LinkedHashMap<>();

    public LinkedHashMap<Long, StandardInsurDimDTO> getStandardInsurDimDTOMap() {
        return standardInsurDimDTOMap;
    }

    /** The given instance with its map in place, or a new empty one for null. */
    public static StandardDimCollDTO updateInstance(StandardDimCollDTO dto) {
        if (dto == null) {
            return new StandardDimCollDTO();
        }
        if (dto.standardInsurDimDTOMap == null) {
            dto.standardInsurDimDTOMap = new LinkedHashMap<>();
        }
        return dto;
    }

    public ServiceInstance createServiceInstance() {
        return new ServiceInstance();
    }

    @Override
    public String toString() {
        return "StandardDimCollDTO" + standardInsurDimDTOMap.keySet();
    }

    /** Reads and changes of the types' columns and rows. */
    public final class ServiceInstance {
        private ServiceInstance() {
        }

        public void clear() {
            standardInsurDimDTOMap.clear();
        }

        /** The columns of the type, or null when the type is not here. */
        public StandardResultDTO getDyColumnStdDimInfo(Long insurTypeId) {
            StandardInsurDimDTO type = standardInsurDimDTOMap.get(insurTypeId);
            return type == null ? null : type.getDyColumnStdDimInfo();
        }

        /** The columns to build the type's grid from, or null when the type is not here. */
        public StandardResultDTO getStandardDyColumnBy(Long insurTypeId) {
            return getDyColumnStdDimInfo(insurTypeId);
        }

        /** Writes a cell: the dimension or item of that column key in that result row of the type. */
        public void updateStdDimRsVal(Long insurTypeId, Long stdDimRsId, String fieldKey, Object value) {
            StandardInsurDimDTO type = standardInsurDimDTOMap.get(insurTypeId);
            StandardResultDTO row = type == null ? null : type.getStdDimRsIdAndResultMap().get(stdDimRsId);
            if (row == null) {
                return;
            }
            row.getStandardDimValDTOMap().values().stream().filter(dim -> dim.getFieldKey().equals(fieldKey))
                    .forEach(dim -> dim.updateVal(value));
            row.getStandardItemValDTOSMap().values().stream().filter(item -> item.obtainFieldKey().equals(fieldKey))
                    .forEach(item -> item.updateVal(value));
        }

        /** Removes that result row of the type. */
        public void removeStandardItemValDTOBy(Long insurTypeId, long stdDimRsId) {
            StandardInsurDimDTO type = standardInsurDimDTOMap.get(insurTypeId);
            if (type != null) {
                type.getStdDimRsIdAndResultMap().remove(stdDimRsId);
            }
        }
    }
}
