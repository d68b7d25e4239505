package kd.sit.sitbs.opplugin.sinsurstandard;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * Save and submit of a social insurance standard from its edit page: the page names its page id
 * in the option "insur_type_cache_key", and the insurance types and results it keeps in the app
 * cache under that id are written into the standard (stdentryentity) and its sitbs_stddimrs
 * records. An import hands the checked results of each standard, by number, in the option
 * "hrImportData" instead. A save without either option keeps the standard's entries.
 */
public class SInsuranceStandardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String importData = getOption().getVariableValue("hrImportData", null);
        if (importData != null) {
            @SuppressWarnings("unchecked")
            Map<String, StandardDimCollDTO> stdMap = (Map<String, StandardDimCollDTO>) SerializationUtils.deSerializeFromBase64(importData);
            for (DynamicObject standard : e.getDataEntities()) {
                StandardDimCollDTO dto = stdMap.get(standard.getString("number"));
                if (dto != null) {
                    SocInsuranceStandardService.createInstance().saveStandardResult(standard, dto);
                }
            }
        }
        String pageId = getOption().getVariableValue(SocInsuranceStandardService.CACHE_KEY, null);
        if (pageId == null) {
            return;
        }
        StandardDimCollDTO dto = SocInsuranceStandardService.getStandardDimCollDTOFromCache(pageId);
        for (DynamicObject standard : e.getDataEntities()) {
            SocInsuranceStandardService.createInstance().saveStandardResult(standard, dto);
        }
    }
}
