/*
 * Keeps BelongCountryCacheService in step with the sitbs_belongcountry list. The toolbar
 * "clearcache" button clears the whole cache. After a successful disable, the plugin reads the
 * country of each selected row, updates the cache for those countries, and reloads the list.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.multiview.BelongCountryCacheService;

/**
 * <p>
 * Title: BelongCountryListPlugin
 * </p>
 *
 */
public final class BelongCountryListPlugin extends HRDataBaseList {

  /**
   * This static helper is shared by every instance of the plugin and always targets
   * sitbs_belongcountry.
   */
  private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_belongcountry");

  @Override
  public void registerListener(final EventObject event) {
    super.registerListener(event);
    // Without this registration, itemClick would not receive toolbar clicks.
    this.addItemClickListeners("toolbar");
  }

  @Override
  public void itemClick(final ItemClickEvent evt) {
    // 开始调用自定义事件
    super.itemClick(evt);
    final String itemKey = evt.getItemKey();// 获取点击事件的标志
    switch (itemKey) {
      case "clearcache": {
        this.clearCache();// 清除缓存
        break;
      }
      default:
        break;
    }
  }

  /**
   * 清除缓存
   */
  private void clearCache() {
    BelongCountryCacheService.getInstance().clearCache();
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    final String operateKey = afterDoOperationEventArgs.getOperateKey();
    // 停用 后操作缓存单个数据
    if ("disable".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
      final Object[] primaryKeyValues = ((FormOperate) afterDoOperationEventArgs.getSource()).getListSelectedData().getPrimaryKeyValues();
      // Only the country field of the selected records is read.
      final DynamicObject[] belongCountries = helper.query("country", new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
      final List<String> countryIds = new ArrayList<>(16);
      for (final DynamicObject belongCountry : belongCountries) {
        // The id of the referenced country is collected as a string, one per row, so two rows with
        // the same country add it twice.
        final String countryId = belongCountry.getString("country.id");
        countryIds.add(countryId);
      }
      // 更新缓存
      BelongCountryCacheService.getInstance().updateBelongCountryMap(countryIds);
      // Reloads the list so it reflects the disabled rows after the cache is updated.
      this.getView().invokeOperation("refresh");
    }
  }

}
