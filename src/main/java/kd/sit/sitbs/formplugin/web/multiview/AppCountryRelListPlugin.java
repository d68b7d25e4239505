/*
 * Keeps AppCountryCacheService in step with an app-country relation list. The toolbar "clearcache"
 * button clears the cache for the list's entity. After a disable operation, the plugin refreshes
 * the cache entries for the apps of the selected rows and reloads the list. getBillFormId controls
 * both paths: it returns the list's entity id only when that id is one of the relation entity
 * names in AppAndCountryRefEnum, and null otherwise.
 */
package kd.sit.sitbs.formplugin.web.multiview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.sitbs.business.multiview.AppAndCountryRefEnum;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;

/*
 * <p>
 * Title: AppCountryRelListPlugin
 * </p>
 *
 */
public final class AppCountryRelListPlugin extends HRDataBaseList {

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
    // When the list's entity is not among the enum's relation entities, getBillFormId returns null
    // and null is passed here.
    AppCountryCacheService.getInstance().clearCache(this.getBillFormId());
  }

  @Override
  public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {

    super.afterDoOperation(afterDoOperationEventArgs);
    final String operateKey = afterDoOperationEventArgs.getOperateKey();

    // This is assigned inside the condition, so the enum lookup runs only for disable operations,
    // and the block is skipped for entities outside the enum.
    String billFormId;
    // 停用 后操作缓存单个数据
    if ("disable".equals(operateKey) && ((billFormId = this.getBillFormId()) != null)) {

      final Object[] primaryKeyValues = ((FormOperate) afterDoOperationEventArgs.getSource())
          .getListSelectedData().getPrimaryKeyValues();
      final HRBaseServiceHelper helper = new HRBaseServiceHelper(billFormId);
      // The values collected from app.number are app numbers. One value is collected per selected
      // row, so repeats are possible.
      final DynamicObject[] relations = helper.query("id,app.number", new QFilter[] {new QFilter("id", "in", primaryKeyValues)});
      final List<String> appNumbers = new ArrayList<>(relations.length);
      for (final DynamicObject relation : relations) {
        final String appNumber = relation.getString("app.number");
        appNumbers.add(appNumber);
      }
      // 更新缓存
      AppCountryCacheService.getInstance().updateAppCountryMap(appNumbers, billFormId);
      // Reloads the list after the cache update, whether or not the operation reported success.
      this.getView().invokeOperation("refresh");
    }
  }

  private String getBillFormId() {
    final String billFormId = ((ListView) this.getView()).getBillFormId();
    // The set of allowed entity names is rebuilt from the enum on every call.
    final Set<String> billFormScopeList = Arrays.stream(AppAndCountryRefEnum.values())
        .map(AppAndCountryRefEnum::getAppCountryRelEntityName).collect(Collectors.toSet());
    return billFormScopeList.contains(billFormId) ? billFormId : null;
  }

}
