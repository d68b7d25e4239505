package kd.sit.sitbs.formplugin.web.taxtemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbs.business.model.TaxItemEntity;

/**
 * Base plug-in of the tax import/export template form, a wizard of two steps: the upload of the
 * template's header row (panel "uploadpanel"), then the mapping of its columns to tax items and
 * tax-file fields (panel "mappingpanel"). When the form opens it keeps in the page cache, as JSON
 * lists, what uploaded titles are matched against: the enabled tax items (sitbs_taxitem_cache) and
 * the fields of the tax-file query entity (itc_taxfilequery_cache).
 */
public abstract class AbstractTaxImportExportTemplateEdit extends HRDataBaseEdit {
    private static final String TAX_ITEM_CACHE = "sitbs_taxitem_cache";
    private static final String TAX_FILE_QUERY_CACHE = "itc_taxfilequery_cache";
    private static final String TAX_FILE_QUERY = "itc_taxfilequery";
    private static final String STEP_CACHE = "wizardstep";
    private static final String[] STEP_PANELS = {"uploadpanel", "mappingpanel"};

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IPageCache pageCache = getPageCache();
        if (pageCache.get(TAX_ITEM_CACHE) == null) {
            pageCache.put(TAX_ITEM_CACHE, JSON.toJSONString(queryTaxItems()));
            pageCache.put(TAX_FILE_QUERY_CACHE, JSON.toJSONString(queryTaxFileFields()));
        }
        showStep(currentStep());
    }

    /**
     * Moves the wizard to its next step; on the last step it stays there.
     */
    protected void toNextPage() {
        showStep(Math.min(currentStep() + 1, STEP_PANELS.length - 1));
    }

    private int currentStep() {
        String step = getPageCache().get(STEP_CACHE);
        return step == null ? 0 : Integer.parseInt(step);
    }

    private void showStep(int step) {
        getPageCache().put(STEP_CACHE, String.valueOf(step));
        for (int i = 0; i < STEP_PANELS.length; i++) {
            getView().setVisible(i == step, STEP_PANELS[i]);
        }
    }

    private static List<TaxItemEntity> queryTaxItems() {
        DynamicObject[] items = new HRBaseServiceHelper("sitbs_taxitem").query("id,name",
                new QFilter[]{new QFilter("enable", "=", "1")}, "id");
        List<TaxItemEntity> result = new ArrayList<>(items.length);
        for (DynamicObject item : items) {
            TaxItemEntity entity = new TaxItemEntity();
            entity.setId(item.getLong("id"));
            entity.setName(item.getString("name"));
            result.add(entity);
        }
        return result;
    }

    private static List<QuerySelectField> queryTaxFileFields() {
        List<QuerySelectField> result = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(TAX_FILE_QUERY).getProperties()) {
            if ("id".equals(property.getName())) {
                continue;
            }
            QuerySelectField field = new QuerySelectField();
            field.setAlias(property.getName());
            field.setDisplayName(property.getDisplayName().getLocaleValue());
            result.add(field);
        }
        return result;
    }
}
