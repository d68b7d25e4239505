/*
 * Reads the header row of an uploaded Excel template and turns each non-blank column title into a
 * row of the "entryentity" grid. upload fetches the file from the attachment file service and
 * keeps only the cells of the row numbered headerlinenumber. setEntry may first drop titles that
 * match the fixed tax-data fields, then entryImportData creates one grid row per title. matchField
 * links each row to a tax item or a template field, using JSON lists kept in the page cache, with
 * tax items tried first.
 */
package kd.sit.sitbs.formplugin.web.taxtemplate;

import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.sitbp.common.enums.TaxTemplateImportTaxDataEnum;
import kd.sit.sitbs.business.model.TaxItemEntity;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入模板上传表头插件
 */
public final class UploadHeaderEdit extends AbstractTaxImportExportTemplateEdit implements UploadListener {
    private static Log logger = LogFactory.getLog(UploadHeaderEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button gets both a click listener and an upload listener, so upload runs after a
        // file is sent; a form without this control simply registers no upload handling.
        addClickListeners("btnuploadexcel");
        Button button = this.getControl("btnuploadexcel");
        if (null != button) {
           button.addUploadListener(this);
        }
    }

    @Override
    public void upload(UploadEvent uploadEvent) {
        UploadListener.super.upload(uploadEvent);
        Object[] urls = uploadEvent.getUrls();
        // Only the first URL is used, so extra files in one upload are ignored; no URL or a blank
        // first URL stops before any file is opened.
        if (urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0",
                    "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        String url = (String) urls[0];
        if (StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0",
                    "sit-sitbs-formplugin", new Object[0]));
            return;
        }
        // Keyed by column index; grid rows are later created in this HashMap's iteration order,
        // which HashMap does not tie to column order.
        Map<Integer, String> titles = new HashMap<>();
        // Only the row whose number equals this value is collected; a value that matches no row
        // leaves titles empty.
        int headerlinenumber = this.getModel().getDataEntity().getInt("headerlinenumber");
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream inputStream = service.getInputStream(url)) {
            //读取导入文件，取表头行中的非空标题
            ExcelReader excelReader = new ExcelReader();
            excelReader.read(inputStream, new SheetHandler() {
                public void handleRow(SheetHandler.ParsedRow row) {
                    int rowNum = row.getRowNum();
                    Map<Integer, String> rowTitle = row.getData();
                    if (rowNum == headerlinenumber) {
                        rowTitle.forEach((index, titleName) -> {
                            // Blank cells are skipped, so indexes can have gaps: titles in columns
                            // 0 and 2 with column 1 empty give keys {0, 2}.
                            if (StringUtils.isNotBlank(titleName)) {
                                titles.put(index, titleName);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            logger.error(e);
            // Any read or parse failure is logged and rethrown as KDBizException carrying the
            // exception message, so no grid rows are created.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        // An empty header row cancels the upload: no rows, and the wizard stays on this step.
        if (titles.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "UploadHeaderEdit_0",
                    "sit-sitbs-formplugin", new Object[0]));
            uploadEvent.setCancel(true);
            return;
        }
        // 自动录入导入或导出字段
        setEntry(titles);
    }

    private void setEntry(Map<Integer, String> titles){
        // Only scene values "3" and "4" trigger the merge, which marks must-input items and then
        // removes matching titles so they get no grid row of their own.
        String scene = getModel().getDataEntity().getString("scene");
        if(StringUtils.equals("3", scene)||StringUtils.equals("4", scene)){
            mergeMustInputData(titles);
        }
        entryImportData(titles);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if("sitbs_entryimport".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if(returnData == null){
                return;
            }

        }

    }

    /**
     * Compares every TaxTemplateImportTaxDataEnum value's localized system field name against
     * every title, so the work is enum count times title count. Matching entries are removed from
     * the caller's map through the iterator, which avoids a ConcurrentModificationException while
     * looping.
     */
    private void mergeMustInputData(Map<Integer,String> titles){
        TaxTemplateHelper.setMustInputItem(getModel(), getView());
        for(TaxTemplateImportTaxDataEnum value : TaxTemplateImportTaxDataEnum.values()){
            String aliasName = value.getSystemFieldName().loadKDString();
            Set<Map.Entry<Integer, String>> entrySet = titles.entrySet();
            Iterator<Map.Entry<Integer, String>> iterator = entrySet.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                String title = entry.getValue();
                if (StringUtils.isBlank(title)) {
                    continue;
                }
                // replaceAll strips every asterisk, not only the outer ones: "*A*B" becomes "AB".
                // Only the local copy changes; the map value keeps its asterisks for
                // entryImportData.
                if (title.startsWith("*") || title.endsWith("*")) {
                    title = title.replaceAll("\\*", "");
                }
                if(aliasName.equals(title)){
                    iterator.remove();
                }
            }
        }

    }
    /**
     * 录入导入或导出字段
     * @param titles 表头
     */
    private void entryImportData(Map<Integer, String> titles){
        // Null or empty input skips row creation but still advances the page.
        if(null == titles || titles.size() == 0){
            toNextPage();
            return;
        }
        IDataModel model = this.getModel();
        String templateType = getModel().getDataEntity().getString("templatetype");
        for(Map.Entry<Integer, String> entry : titles.entrySet()){
            String title = entry.getValue();
            // The row is created before matching, so every title gets a row even when no field
            // matches it.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // An asterisk at either end marks a required column. Only templatetype "2" turns this
            // into ticked isexport and ismustinput; the stripped text, e.g. "*Amount" giving
            // "Amount", is used for every type.
            if (title.startsWith("*") || title.endsWith("*")) {
                title = title.replaceAll("\\*", "");
                // 导出模板中带*的表头为必填字段，勾选导出及必填
                if(StringUtils.equals("2", templateType)){
                    model.setValue("isexport", Boolean.TRUE, rowIndex);
                    model.setValue("ismustinput", Boolean.TRUE, rowIndex);
                }
            }
            // Type "1" writes the title to importfield and every other value writes it to
            // exportfield; matching uses the stripped title in both cases.
            if(StringUtils.equals("1", templateType)){
                model.setValue("importfield", title, rowIndex);
                matchField(title, rowIndex);
            }else{
                model.setValue("exportfield", title, rowIndex);
                matchField(title, rowIndex);
            }
        }
        toNextPage();
    }

    /**
     * 标题匹配字段
     * 优先级：个税表字段>模板字段
     * @param title 标题
     * @param rowIndex 当前行
     */
    private void matchField(String title, int rowIndex){
        // A new cache wrapper is built and both JSON lists are parsed again for each title.
        HRPageCache pageCache = new HRPageCache(getView());
        // 模板字段
        String taxfileCache = pageCache.get("itc_taxfilequery_cache", String.class);
        boolean isTaxItemMatch = false;
        // 个税表字段
        String taxitemCache = pageCache.get("sitbs_taxitem_cache", String.class);
        // A blank tax-item cache goes straight to template-field matching.
        if(StringUtils.isNotBlank(taxitemCache)){
            List<TaxItemEntity> taxitems = JSONArray.parseArray(taxitemCache, TaxItemEntity.class);
            isTaxItemMatch = doMatchTaxItem(title, taxitems, rowIndex);
        }
        // A tax-item match wins, and template fields are only tried when no tax item's name equals
        // the title.
        if(isTaxItemMatch){
            return;
        }
        if(StringUtils.isNotBlank(taxfileCache)){
            List<QuerySelectField> selectFields = JSONArray.parseArray(taxfileCache, QuerySelectField.class);
            doMatchTaxFile(title, selectFields, rowIndex);
        }
    }

    /**
     * 标题匹配个税表字段
     * @param title 标题
     * @param taxitems 个税表字段
     * @param rowIndex 当前行
     * @return true:匹配成功；False:匹配失败
     */
    private boolean doMatchTaxItem(String title, List<TaxItemEntity> taxitems, int rowIndex){

        // Names are compared exactly and case-sensitively; the first match wins, so duplicate
        // names resolve to the earliest item in the cached list.
        for(TaxItemEntity taxitem : taxitems){
            String name = taxitem.getName();
            if(StringUtils.equals(title, name)){
                setItemToEntry(taxitem, rowIndex);
                return true;
            }
        }
       return false;
    }
    private void setItemToEntry( TaxItemEntity taxitem, int rowIndex){
        IDataModel model = this.getModel();
        model.setValue("taxdisplayname", taxitem.getName(), rowIndex);
        model.setValue("taxitem", taxitem.getId(), rowIndex);
        // Refreshes the taxitemnumber cell of this row so the value tied to the newly set taxitem
        // shows without a full reload.
        this.getView().updateView("taxitemnumber", rowIndex,0);
    }
    /**
     * 标题匹配模板字段
     * @param title 标题
     * @param selectFields 模板字段
     * @param rowIndex 当前行
     * @return 是否匹配成功
     */
    private boolean doMatchTaxFile(String title, List<QuerySelectField> selectFields, int rowIndex){
        // Matches on display name with exact equality; the first match wins.
        for (QuerySelectField qField : selectFields) {
            String displayName = qField.getDisplayName();
            if(StringUtils.equals(title, displayName)){
                setFileToEntry(qField, rowIndex);
                return true;
            }
        }
        return false;
    }

    private void setFileToEntry(QuerySelectField qField, int rowIndex){
        IDataModel model = this.getModel();
        model.setValue("taxdisplayname", qField.getDisplayName(), rowIndex);
        // The field alias goes into fieldkey, and taxitem is left unset on this path, unlike the
        // tax-item path.
        model.setValue("fieldkey", qField.getAlias(), rowIndex);
    }
}
