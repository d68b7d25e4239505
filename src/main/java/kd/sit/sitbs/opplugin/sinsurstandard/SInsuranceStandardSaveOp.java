package kd.sit.sitbs.opplugin.sinsurstandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * Save and submit of a social insurance standard from its edit page: the page names its page id
 * in the option "insur_type_cache_key", and the insurance types and results it keeps in the app
 * cache under that id are written into the standard (stdentryentity) and its sitbs_stddimrs
 * records. A save without that option (not from the edit page) keeps the standard's entries.
 */
public class SInsuranceStandardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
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
