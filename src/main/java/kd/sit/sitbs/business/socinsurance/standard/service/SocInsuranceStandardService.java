package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardItemValDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardResultDTO;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;

/**
 * Services of the social insurance standards: the page state (a StandardDimCollDTO) kept in the
 * app cache of the edit page, built from the configurations and from the saved results, and
 * written back as the standard's entries and its sitbs_stddimrs result records.
 */
public final class SocInsuranceStandardService {
    /** The app cache region (with the page id after it) and key of the page state. */
    public static final String CACHE_KEY = "insur_type_cache_key";
    private static final String STD_DIM_RS = "sitbs_stddimrs";
    private static final String ROUND_TYPE = "roundtype";
    private static final String ITEM_VAL = "itemval";
    /** The entity of the insurance-type attributes; their numbers key the item columns of a standard's sheet. */
    private static final String INSURANCE_PROP = "sitbs_insuranceprop";
    private static final String STD_DIM = "sitbs_sinsurstddim";

    private SocInsuranceStandardService() {
    }

    public static SocInsuranceStandardService createInstance() {
        return new SocInsuranceStandardService();
    }

    /** The page state of the edit page, a copy of what the cache holds; empty when there is none. */
    public static StandardDimCollDTO getStandardDimCollDTOFromCache(String pageId) {
        return StandardDimCollDTO.updateInstance(HRAppCache.get(CACHE_KEY + pageId).get(CACHE_KEY, StandardDimCollDTO.class));
    }

    public static void updateStandardDimCollDTOCache(String pageId, StandardDimCollDTO dto) {
        HRAppCache.get(CACHE_KEY + pageId).put(CACHE_KEY, dto);
    }

    /** Puts the insurance types in the given order (others after them) and stores the state. */
    public static void updateStandardDimCollDTO(List<Long> insurTypeIds, StandardDimCollDTO dto, String pageId) {
        Map<Long, StandardInsurDimDTO> types = dto.getStandardInsurDimDTOMap();
        LinkedHashMap<Long, StandardInsurDimDTO> ordered = new LinkedHashMap<>();
        insurTypeIds.stream().filter(types::containsKey).forEach(id -> ordered.put(id, types.get(id)));
        ordered.putAll(types);
        types.clear();
        types.putAll(ordered);
        updateStandardDimCollDTOCache(pageId, dto);
    }

    /**
     * The page state of a saved standard: one insurance type per stdentryentity row, its chosen
     * dimensions (mulstddim) and its results (mulstddimrs) with their values; the item columns
     * are those of the results, or those configured now for a type without results. A copy gets
     * new result ids, so its save leaves the original's results alone.
     */
    public StandardDimCollDTO getStandardDimCollDTOFromResult(DynamicObjectCollection stdEntryRows, boolean isCopy) {
        StandardDimCollDTO dto = new StandardDimCollDTO();
        List<Long> insurTypeIds = new ArrayList<>();
        stdEntryRows.forEach(row -> insurTypeIds.add(row.getLong("insurtype.id")));
        Map<Long, StandardResultDTO> cfgs = loadCfgInfo(insurTypeIds);
        for (DynamicObject row : stdEntryRows) {
            long insurTypeId = row.getLong("insurtype.id");
            if (insurTypeId == 0L) {
                continue;
            }
            StandardInsurDimDTO type = new StandardInsurDimDTO();
            type.setInsurTypeId(insurTypeId);
            type.setInsurTypeName(row.getString("insurtype.name"));
            type.setEnableStdDim(row.getBoolean("isstddim"));
            Map<Long, StandardDimValDTO> dims = loadStdDims(subIds(row, "mulstddim"));
            StandardResultDTO columns = type.getDyColumnStdDimInfo();
            dims.forEach((id, dim) -> columns.getStandardDimValDTOMap().put(id, dim));
            Map<Object, DynamicObject> results = BusinessDataServiceHelper.loadFromCache(STD_DIM_RS,
                    new QFilter("id", "in", subIds(row, "mulstddimrs")).toArray());
            Map<Long, StandardItemValDTO> items = loadItems(itemIds(results.values()));
            for (Long rsId : subIds(row, "mulstddimrs")) {
                DynamicObject rs = results.get(rsId);
                if (rs == null) {
                    continue;
                }
                StandardResultDTO result = toResult(rs, columns, items);
                result.setStdDimRsId(isCopy ? DB.genGlobalLongId() : rsId);
                if (columns.getStandardItemValDTOSMap().isEmpty()) {
                    result.getStandardItemValDTOSMap().forEach((id, item) -> columns.getStandardItemValDTOSMap().put(id, blank(item)));
                }
                type.getStdDimRsIdAndResultMap().put(result.getStdDimRsId(), result);
            }
            StandardResultDTO cfg = cfgs.getOrDefault(insurTypeId, new StandardResultDTO());
            type.setCfgStdDimInfo(cfg);
            if (type.getStdDimRsIdAndResultMap().isEmpty()) {
                cfg.getStandardItemValDTOSMap().forEach((id, item) -> columns.getStandardItemValDTOSMap().put(id, blank(item)));
            }
            dto.getStandardInsurDimDTOMap().put(insurTypeId, type);
        }
        return dto;
    }

    /**
     * Brings the insurance types' configuration into the state, in place, adding the types that
     * are not there yet (after the others). A type that is new, or all types when
     * isCreateNewData, starts afresh: the configured items as columns, no dimension, no row.
     * Otherwise the columns become the chosen dimensions the configuration still allows and the
     * configured items, and the rows keep their values for those columns.
     */
    public static StandardDimCollDTO updateInsurTypeInfoCache(Collection<Long> insurTypeIds, StandardDimCollDTO dto, boolean isCreateNewData) {
        Map<Long, StandardResultDTO> cfgs = loadCfgInfo(insurTypeIds);
        Map<Long, String> names = loadInsurTypeNames(insurTypeIds);
        for (Long insurTypeId : insurTypeIds) {
            if (insurTypeId == null) {
                continue;
            }
            StandardResultDTO cfg = cfgs.getOrDefault(insurTypeId, new StandardResultDTO());
            StandardInsurDimDTO type = dto.getStandardInsurDimDTOMap().get(insurTypeId);
            StandardResultDTO columns = new StandardResultDTO();
            if (type == null || isCreateNewData) {
                type = new StandardInsurDimDTO();
                type.setInsurTypeId(insurTypeId);
                dto.getStandardInsurDimDTOMap().put(insurTypeId, type);
            } else {
                type.getDyColumnStdDimInfo().getStandardDimValDTOMap().keySet().stream()
                        .filter(cfg.getStandardDimValDTOMap()::containsKey)
                        .forEach(id -> columns.getStandardDimValDTOMap().put(id, blank(cfg.getStandardDimValDTOMap().get(id))));
            }
            cfg.getStandardItemValDTOSMap().forEach((id, item) -> columns.getStandardItemValDTOSMap().put(id, blank(item)));
            type.setInsurTypeName(names.get(insurTypeId));
            type.setCfgStdDimInfo(cfg);
            setColumns(type, columns);
        }
        return dto;
    }

    /** Brings only the configured dimensions and items of the types into the state, adding missing types. */
    public static void updateCfgInfoOfStandardDimCollDTO(Collection<Long> insurTypeIds, StandardDimCollDTO dto) {
        Map<Long, StandardResultDTO> cfgs = loadCfgInfo(insurTypeIds);
        Map<Long, String> names = loadInsurTypeNames(insurTypeIds);
        for (Long insurTypeId : insurTypeIds) {
            if (insurTypeId == null) {
                continue;
            }
            StandardInsurDimDTO type = dto.getStandardInsurDimDTOMap().computeIfAbsent(insurTypeId, id -> new StandardInsurDimDTO());
            type.setInsurTypeId(insurTypeId);
            type.setInsurTypeName(names.get(insurTypeId));
            type.setCfgStdDimInfo(cfgs.getOrDefault(insurTypeId, new StandardResultDTO()));
        }
    }

    /**
     * Makes the given dimensions (in that order) the dimension columns of each type, keeping the
     * items. The rows keep their values of kept dimensions; without any dimension a type keeps
     * one row at most.
     */
    public static void updateDataByStdDimIds(Map<Long, Collection<Long>> insurTypeIdRefStdDimIds, StandardDimCollDTO dto) {
        insurTypeIdRefStdDimIds.forEach((insurTypeId, stdDimIds) -> {
            StandardInsurDimDTO type = dto.getStandardInsurDimDTOMap().get(insurTypeId);
            if (type == null) {
                return;
            }
            StandardResultDTO old = type.getDyColumnStdDimInfo();
            StandardResultDTO columns = new StandardResultDTO();
            for (Long stdDimId : stdDimIds) {
                StandardDimValDTO dim = type.getCfgStdDimInfo().getStandardDimValDTOMap().getOrDefault(stdDimId, old.getStandardDimValDTOMap().get(stdDimId));
                if (dim != null) {
                    columns.getStandardDimValDTOMap().put(stdDimId, blank(dim));
                }
            }
            columns.setStandardItemValDTOSMap(old.getStandardItemValDTOSMap());
            setColumns(type, columns);
            if (stdDimIds.isEmpty() && type.getStdDimRsIdAndResultMap().size() > 1) {
                Long first = type.getStdDimRsIdAndResultMap().keySet().iterator().next();
                type.getStdDimRsIdAndResultMap().keySet().removeIf(id -> !id.equals(first));
            }
        });
    }

    /**
     * The sources of the dynamic columns of a standard's sheet: the standard dimensions, then the
     * insurance-type attributes of the items, of the enabled and audited standard configurations for an
     * import template, of every configuration otherwise.
     */
    public List<DynamicObject> getColumnDataSrc(boolean enableAndAudit) {
        return getColumnDataSrc(enableAndAudit, null);
    }

    /** As getColumnDataSrc(boolean), with the dimensions given by id (in that order) when stdDimIds is not null. */
    public List<DynamicObject> getColumnDataSrc(boolean enableAndAudit, Set<Long> stdDimIds) {
        QFilter cfgFilter = enableAndAudit ? usable() : null;
        Set<Long> dimIds = new LinkedHashSet<>();
        Set<Long> propIds = new LinkedHashSet<>();
        for (DynamicObject cfg : HRBaseServiceHelper.create("sitbs_sinsurstdcfg").query("dentryentity,rentryentity", new QFilter[]{cfgFilter})) {
            cfg.getDynamicObjectCollection("dentryentity").forEach(row -> dimIds.add(row.getLong("sinsurstddim.id")));
            cfg.getDynamicObjectCollection("rentryentity").forEach(row -> propIds.add(row.getLong("insuritem.insurancetypeattr.id")));
        }
        List<DynamicObject> srcs = loadInOrder(STD_DIM, stdDimIds == null ? dimIds : stdDimIds);
        srcs.addAll(loadInOrder(INSURANCE_PROP, propIds));
        return srcs;
    }

    private static List<DynamicObject> loadInOrder(String entity, Set<Long> ids) {
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : HRBaseServiceHelper.create(entity).loadDynamicObjectArray(ids.toArray(new Long[0]))) {
            byId.put(row.getLong("id"), row);
        }
        List<DynamicObject> out = new ArrayList<>();
        ids.stream().map(byId::get).filter(Objects::nonNull).forEach(out::add);
        return out;
    }

    /**
     * Adds a column per source to a sheet's header: a dimension keyed by its number and its dimension
     * field's number joined with "_", an insurance-type attribute by its number; titled by the source's name.
     */
    public void createExcelDynamicColumn(List<DynamicObject> columnDataSrcs, List<String> fields, Map<String, Map<String, Object>> properties) {
        for (DynamicObject src : columnDataSrcs) {
            String key = STD_DIM.equals(src.getDynamicObjectType().getName())
                    ? src.getString("number") + "_" + src.getString("sidimfield.number") : src.getString("number");
            if (!fields.contains(key)) {
                fields.add(key);
            }
            Map<String, Object> property = new HashMap<>();
            property.put("name", src.getString("name"));
            properties.put(key, property);
        }
    }

    /** The standard dimensions, only the enabled and audited ones when asked. */
    public List<DynamicObject> getStdDimDys(boolean enableAndAudit) {
        QFilter filter = enableAndAudit ? usable() : null;
        return new ArrayList<>(Arrays.asList(HRBaseServiceHelper.create(STD_DIM).query("id,number,name,sidimfield", new QFilter[]{filter})));
    }

    /** The options of a combo field of an entity (or of one of its entries): value to name. */
    public static Map<String, String> getDropDownValAndName(String entityId, String fieldKey) {
        Map<String, String> out = new LinkedHashMap<>();
        IDataEntityProperty p = entityId == null || fieldKey == null ? null
                : EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldKey);
        if (p instanceof ComboProp) {
            out.putAll(((ComboProp) p).getItems());
        }
        return out;
    }

    /** The options of a combo field of an entity (or of one of its entries): name to value. */
    public static Map<String, String> getDropDownNameAndVal(String entityId, String fieldKey) {
        Map<String, String> out = new LinkedHashMap<>();
        getDropDownValAndName(entityId, fieldKey).forEach((val, name) -> out.put(name, val));
        return out;
    }

    /** The fields whose texts, joined with "&&", stand for a base data record in a standard's sheet: its name. */
    public static List<String> getSelectFields(String entityId) {
        return Collections.singletonList(EntityMetadataCache.getDataEntityType(entityId).getProperty("name") == null ? "number" : "name");
    }

    /**
     * Lookup filter of the standard's edit page: enabled and audited rows, and for insurance
     * types and insurance areas those of the standard's country.
     */
    public QFilter getCommonQFilter(IFormView view, String entityNumber) {
        QFilter filter = usable();
        long countryId = view.getModel().getDataEntity().getLong("country.id");
        if (countryId != 0L && EntityMetadataCache.getDataEntityType(entityNumber).getProperty("country") != null) {
            filter.and("country", "=", countryId);
        }
        return filter;
    }

    /**
     * Lookup filter of base data that every organization shares (an entity without a creating
     * organization): enabled and audited rows. Null for base data of organizations.
     */
    public QFilter getBaseDataFilter(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type.getProperty("createorg") != null ? null : usable(type);
    }

    /** Lookup filter of base data of organizations: enabled and audited rows the organization may use. */
    public QFilter getBaseDataQFilterWithOrg(String entityNumber, Long orgId) {
        QFilter filter = usable(EntityMetadataCache.getDataEntityType(entityNumber));
        if (orgId == null) {
            return filter;
        }
        QFilter orgFilter = SITPermissionServiceHelper.getBaseDataFilter(entityNumber, orgId);
        return filter == null ? orgFilter : filter.and(orgFilter);
    }

    /** The options of a combo field of the entity; none when the entity has no such combo. */
    public static List<ComboItem> getComboItems(String entityNumber, String fieldKey) {
        List<ComboItem> items = new ArrayList<>();
        IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldKey);
        if (prop instanceof ComboProp) {
            ((ComboProp) prop).getItems().forEach((value, name) -> items.add(new ComboItem(new LocaleString(name), value)));
        }
        return items;
    }

    /**
     * Writes the page state into the standard: one stdentryentity row per insurance type, with
     * its dimension switch, chosen dimensions and results. The results are saved as sitbs_stddimrs
     * records under their own ids; results the stored standard held and no longer holds are deleted.
     */
    public void saveStandardResult(DynamicObject standard, StandardDimCollDTO dto) {
        DynamicObjectCollection entries = standard.getDynamicObjectCollection("stdentryentity");
        Set<Long> dropped = new HashSet<>();
        DynamicObject stored = standard.getLong("id") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(standard.getPkValue(), standard.getDynamicObjectType().getName());
        if (stored != null) {
            stored.getDynamicObjectCollection("stdentryentity").forEach(row -> dropped.addAll(subIds(row, "mulstddimrs")));
        }
        List<DynamicObject> results = new ArrayList<>();
        Map<Long, List<Long>> resultIds = new LinkedHashMap<>();
        for (StandardInsurDimDTO type : dto.getStandardInsurDimDTOMap().values()) {
            List<Long> ids = new ArrayList<>();
            for (StandardResultDTO result : type.getStdDimRsIdAndResultMap().values()) {
                results.add(toStdDimRs(result));
                ids.add(result.getStdDimRsId());
            }
            dropped.removeAll(ids);
            resultIds.put(type.getInsurTypeId(), ids);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        if (!dropped.isEmpty()) {
            DeleteServiceHelper.delete(STD_DIM_RS, new QFilter("id", "in", dropped).toArray());
        }
        entries.clear();
        for (StandardInsurDimDTO type : dto.getStandardInsurDimDTOMap().values()) {
            DynamicObject row = entries.addNew();
            row.set("insurtype_id", type.getInsurTypeId());
            row.set("isstddim", Boolean.TRUE.equals(type.getEnableStdDim()));
            setSubIds(row, "mulstddim", STD_DIM, type.getDyColumnStdDimInfo().getStandardDimValDTOMap().keySet());
            setSubIds(row, "mulstddimrs", STD_DIM_RS, resultIds.get(type.getInsurTypeId()));
        }
    }

    private static DynamicObject toStdDimRs(StandardResultDTO result) {
        DynamicObject rs = BusinessDataServiceHelper.newDynamicObject(STD_DIM_RS);
        rs.set("id", result.getStdDimRsId());
        DynamicObjectCollection dims = rs.getDynamicObjectCollection("dimentryentity");
        for (StandardDimValDTO dim : result.getStandardDimValDTOMap().values()) {
            DynamicObject row = dims.addNew();
            row.set("sinsurstddim_id", dim.getStdDimId());
            row.set("basedata", dim.getBaseDataId());
            row.set("enum", dim.getComboVal());
        }
        DynamicObjectCollection items = rs.getDynamicObjectCollection("itementryentity");
        for (StandardItemValDTO item : result.getStandardItemValDTOSMap().values()) {
            DynamicObject row = items.addNew();
            row.set("insuritem_id", item.getInsurItemId());
            row.set("itemvaltype", item.checkIsItemVal() ? ITEM_VAL : ROUND_TYPE);
            row.set(ITEM_VAL, item.getItemVal());
            row.set(ROUND_TYPE, item.getRoundType());
        }
        return rs;
    }

    private static StandardResultDTO toResult(DynamicObject rs, StandardResultDTO columns, Map<Long, StandardItemValDTO> items) {
        StandardResultDTO result = new StandardResultDTO();
        Map<Long, DynamicObject> dimRows = new HashMap<>();
        rs.getDynamicObjectCollection("dimentryentity").forEach(row -> dimRows.put(row.getLong("sinsurstddim.id"), row));
        columns.getStandardDimValDTOMap().forEach((id, column) -> {
            StandardDimValDTO dim = blank(column);
            DynamicObject row = dimRows.get(id);
            if (row != null) {
                dim.updateVal(dim.isBasedata() ? (row.getLong("basedata") == 0L ? null : row.getLong("basedata")) : row.getString("enum"));
            }
            result.getStandardDimValDTOMap().put(id, dim);
        });
        for (DynamicObject row : rs.getDynamicObjectCollection("itementryentity")) {
            StandardItemValDTO known = items.get(row.getLong("insuritem.id"));
            if (known != null) {
                StandardItemValDTO item = blank(known);
                item.setIsItemVal(!ROUND_TYPE.equals(row.getString("itemvaltype")));
                item.updateVal(item.checkIsItemVal() ? row.getBigDecimal(ITEM_VAL) : row.getString(ROUND_TYPE));
                result.getStandardItemValDTOSMap().put(item.getInsurItemId(), item);
            }
        }
        return result;
    }

    /** Sets the type's columns and reshapes its rows to them, keeping the values of columns kept. */
    private static void setColumns(StandardInsurDimDTO type, StandardResultDTO columns) {
        for (StandardResultDTO row : type.getStdDimRsIdAndResultMap().values()) {
            LinkedHashMap<Long, StandardDimValDTO> dims = new LinkedHashMap<>();
            columns.getStandardDimValDTOMap().forEach((id, column) -> {
                StandardDimValDTO dim = blank(column);
                StandardDimValDTO old = row.getStandardDimValDTOMap().get(id);
                if (old != null) {
                    dim.updateVal(old.isBasedata() ? old.getBaseDataId() : old.getComboVal());
                }
                dims.put(id, dim);
            });
            LinkedHashMap<Long, StandardItemValDTO> items = new LinkedHashMap<>();
            columns.getStandardItemValDTOSMap().forEach((id, column) -> {
                StandardItemValDTO item = blank(column);
                StandardItemValDTO old = row.getStandardItemValDTOSMap().get(id);
                if (old != null && old.checkIsItemVal() == item.checkIsItemVal()) {
                    item.updateVal(old.obtainVal());
                }
                items.put(id, item);
            });
            row.setStandardDimValDTOMap(dims);
            row.setStandardItemValDTOSMap(items);
        }
        type.setDyColumnStdDimInfo(columns);
    }

    /** The configured dimensions and items of each insurance type with an enabled and audited configuration. */
    private static Map<Long, StandardResultDTO> loadCfgInfo(Collection<Long> insurTypeIds) {
        Map<Long, StandardResultDTO> out = new HashMap<>();
        for (DynamicObject cfg : SocInsuranceStandardHelper.queryStdCfg(insurTypeIds)) {
            long insurTypeId = cfg.getLong("insurtype.id");
            if (out.containsKey(insurTypeId)) {
                continue;
            }
            StandardResultDTO info = new StandardResultDTO();
            List<Long> dimIds = new ArrayList<>();
            cfg.getDynamicObjectCollection("dentryentity").forEach(row -> dimIds.add(row.getLong("sinsurstddim.id")));
            info.getStandardDimValDTOMap().putAll(loadStdDims(dimIds));
            List<Long> itemIds = new ArrayList<>();
            Set<Long> roundTypeItemIds = new HashSet<>();
            for (DynamicObject row : cfg.getDynamicObjectCollection("rentryentity")) {
                itemIds.add(row.getLong("insuritem.id"));
                if ("1".equals(row.getString("isuseroundtype"))) {
                    roundTypeItemIds.add(row.getLong("insuritem.id"));
                }
            }
            Map<Long, StandardItemValDTO> items = loadItems(itemIds);
            for (Long itemId : itemIds) {
                StandardItemValDTO item = items.get(itemId);
                if (item != null) {
                    item.setIsItemVal(!roundTypeItemIds.contains(itemId));
                    info.getStandardItemValDTOSMap().put(itemId, item);
                }
            }
            out.put(insurTypeId, info);
        }
        return out;
    }

    /** The standard dimensions (sitbs_sinsurstddim) of the ids, in their order. */
    private static Map<Long, StandardDimValDTO> loadStdDims(List<Long> stdDimIds) {
        Map<Object, DynamicObject> rows = BusinessDataServiceHelper.loadFromCache(STD_DIM, new QFilter("id", "in", stdDimIds).toArray());
        Map<Long, StandardDimValDTO> out = new LinkedHashMap<>();
        for (Long id : stdDimIds) {
            DynamicObject row = rows.get(id);
            if (row != null) {
                StandardDimValDTO dim = new StandardDimValDTO();
                dim.setStdDimId(id);
                dim.setStdDimName(row.getString("name"));
                dim.setStdDimFieldType(row.getString("fieldtype"));
                dim.setStdDimSrcFieldEntity(row.getString("srcfieldentity"));
                String path = row.getString("sidimfield.number");
                String[] segments = path == null ? new String[]{""} : path.replaceAll("\\.id$", "").split("\\.");
                dim.setStdDimSrcField(segments[segments.length - 1]);
                out.put(id, dim);
            }
        }
        return out;
    }

    /** The insurance items (sitbs_insuranceitem) of the ids as value items, with their attribute. */
    private static Map<Long, StandardItemValDTO> loadItems(Collection<Long> itemIds) {
        Map<Long, StandardItemValDTO> out = new HashMap<>();
        Map<Long, InsuredStandard> roundings = SInsuranceCommonService.getInsuranceItemInfo();
        BusinessDataServiceHelper.loadFromCache("sitbs_insuranceitem", new QFilter("id", "in", itemIds).toArray()).forEach((id, row) -> {
            StandardItemValDTO item = new StandardItemValDTO();
            item.setInsurItemId(row.getLong("id"));
            item.setInsurPropId(row.getLong("insurancetypeattr.id"));
            item.setInsurPropName(row.getString("insurancetypeattr.name"));
            item.setInsurPropNumber(row.getString("insurancetypeattr.number"));
            if (roundings.containsKey(item.getInsurItemId())) {
                item.setDataRound(roundings.get(item.getInsurItemId()).getDataRound());
            }
            item.setScale(row.getInt("dataprecision.scale"));
            out.put(item.getInsurItemId(), item);
        });
        return out;
    }

    private static Map<Long, String> loadInsurTypeNames(Collection<Long> insurTypeIds) {
        Map<Long, String> out = new HashMap<>();
        BusinessDataServiceHelper.loadFromCache("sitbs_welfaretype", new QFilter("id", "in", insurTypeIds).toArray())
                .forEach((id, row) -> out.put(row.getLong("id"), row.getString("name")));
        return out;
    }

    private static List<Long> itemIds(Collection<DynamicObject> results) {
        List<Long> ids = new ArrayList<>();
        results.forEach(rs -> rs.getDynamicObjectCollection("itementryentity").forEach(row -> ids.add(row.getLong("insuritem.id"))));
        return ids;
    }

    private static List<Long> subIds(DynamicObject row, String key) {
        List<Long> ids = new ArrayList<>();
        row.getDynamicObjectCollection(key).forEach(sub -> ids.add(sub.getLong("fbasedataid_id")));
        return ids;
    }

    private static void setSubIds(DynamicObject row, String key, String entity, Collection<Long> ids) {
        DynamicObjectCollection subs = row.getDynamicObjectCollection(key);
        Map<Object, DynamicObject> refs = BusinessDataServiceHelper.loadFromCache(entity, new QFilter("id", "in", ids).toArray());
        for (Long id : ids) {
            DynamicObject sub = subs.addNew();
            sub.set("fbasedataid", refs.get(id));
            sub.set("fbasedataid_id", id);
        }
    }

    private static QFilter usable(MainEntityType type) {
        if (type.getProperty("enable") == null || type.getProperty("status") == null) {
            return null;
        }
        return usable();
    }

    /** Usable base data: enabled and audited. */
    private static QFilter usable() {
        return new QFilter("enable", "=", "1").and("status", "=", "C");
    }

    private static StandardDimValDTO blank(StandardDimValDTO dim) {
        StandardDimValDTO copy = dim.clone();
        copy.initVal();
        return copy;
    }

    private static StandardItemValDTO blank(StandardItemValDTO item) {
        StandardItemValDTO copy = item.clone();
        copy.initVal();
        return copy;
    }
}
