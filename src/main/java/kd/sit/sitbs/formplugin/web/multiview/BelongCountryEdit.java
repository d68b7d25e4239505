/*
 * Limits the country picker on a belong-country form. Countries already used by an enabled,
 * audited sitbs_belongcountry record of the same business type are not offered. Only the country
 * field gets this listener, and the key check in beforeF7Select repeats that condition.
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
 * <p>
 * Title: BelongCountryEdit.java
 * </p>
 *
 */
public final class BelongCountryEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

  private static final String KEY_COUNTRY = "country";// 国家／地区

  /**
   * 事件注册
   *
   * @param event
   */
  @Override
  public void registerListener(final EventObject event) {
    super.registerListener(event);
    final BasedataEdit country = this.getControl(KEY_COUNTRY);
    country.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeF7Select(final BeforeF7SelectEvent evt) {
    final BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
    final String key = basedataEdit.getKey();
    if (KEY_COUNTRY.equals(key)) {
      final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_belongcountry");
      // The three filters in the array are combined with AND. Only records with enable "1", status
      // "C" and the form's current business type count as used.
      final QFilter enableFilter = new QFilter("enable", "=", "1");
      final QFilter auditFilter = new QFilter("status", "=", "C");
      // The business type is read from the model when the picker opens. Changing it first changes
      // which countries are hidden.
      final QFilter businessTypeFilter = new QFilter("businesstype", "=", this.getModel().getValue("businesstype"));
      final DynamicObject[] belongCountries = helper.query("country", new QFilter[] {enableFilter, auditFilter, businessTypeFilter});
      final ArrayList<Long> ids = new ArrayList<>(belongCountries.length);
      for (final DynamicObject belongCountry : belongCountries) {
        // This reads the id of the referenced country base data, not the id of the belong-country
        // record.
        ids.add(belongCountry.getLong("country.id"));
      }
      // The filter applies to the picker's country list, so a country used by any matching record
      // is hidden.
      final QFilter countryFilter = new QFilter("id", "not in", ids);
      final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
      listShowParameter.getListFilterParameter().setFilter(countryFilter);
    }
  }

}
