/*
 * Limits the app picker on an app-country relation form. Apps already recorded in the relation
 * entity are left out, and only apps from the SWC business cloud are offered. The country field is
 * registered with the same listener, but beforeF7Select acts only on the app key. Because
 * getEntityName is protected, a subclass can apply this filter to another relation entity.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <p>Title: AppCountryRelEdit.java</p>
 *
 */
public class AppCountryRelEdit extends HRDataBaseEdit implements BeforeF7SelectListener{

    protected static final String KEY_COUNTRY = "country";// 国家／地区

    protected static final String KEY_APP = "app";// 应用

    // 事件注册
    @Override
    public void registerListener(final EventObject event) {
        super.registerListener(event);
        final BasedataEdit country = this.getControl(KEY_COUNTRY);
        country.addBeforeF7SelectListener(this);
        final BasedataEdit app = this.getControl(KEY_APP);
        app.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        final String key = basedataEdit.getKey();
        if (KEY_APP.equals(key)) {
            final HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getEntityName());
            // A null filter reads every row of the entity. An app saved on any record, including
            // this record's own saved value, is therefore excluded.
            final DynamicObject[] relations = helper.query("app.id", null);
            final ArrayList<String> appIds = new ArrayList<>(relations.length);
            for (final DynamicObject relation : relations) {
                appIds.add(relation.getString("app.id"));
            }

            // Apps used elsewhere are excluded, and the two conditions are combined with AND, so
            // an app must both be unused and belong to the SWC cloud.
            final QFilter appFilter = new QFilter("id", "not in", appIds);
            appFilter.and(new QFilter("bizcloud.number", "=", "SWC"));
            final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().setFilter(appFilter);
        }
    }

    /**
     * This supplies the entity whose existing app references are excluded. Subclasses override it
     * to change the entity.
     */
    protected String getEntityName() {
        return "sitbs_appcountryrel";
    }

}
