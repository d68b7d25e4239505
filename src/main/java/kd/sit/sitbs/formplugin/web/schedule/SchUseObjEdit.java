/*
 * Edit plugin for use-object configuration. It copies the chosen useobj's number into entity,
 * warns when the chosen task definition's class is not a SITBizAbstractTask, and stops preset
 * records opened for editing from being saved.
 */
package kd.sit.sitbs.formplugin.web.schedule;

import java.util.Locale;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sit.sitbp.business.schedule.SITBizAbstractTask;

/**
 * 适用对象配置编辑插件
 *
 */
public final class SchUseObjEdit extends AbstractBasePlugIn {

    private static final String USE_OBJ = "useobj";
    private static final String ENTITY = "entity";
    private static final String TASKDEFINE = "taskdefine";

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String name = evt.getProperty().getName();
        if(USE_OBJ.equals(name)){
            DynamicObject useObj = this.getModel().getDataEntity().getDynamicObject(USE_OBJ);
            // Clearing useobj sets entity to an empty string, so the two fields stay in step.
            if(useObj != null){
                this.getModel().setValue(ENTITY,useObj.getString("number"));
            } else{
                this.getModel().setValue(ENTITY,"");
            }
        } else if(TASKDEFINE.equals(name)){
            String className = this.getModel().getDataEntity().getString("taskdefine.classname");
            // The object is built only to test its type; on failure a message is shown, and
            // taskdefine is not reset.
            Object taskInstance = TypesContainer.createInstance(className);
            // A null instance also fails instanceof and gets the message.
            if(!(taskInstance instanceof SITBizAbstractTask)){
                this.getView().showMessage(String.format(Locale.ROOT, ResManager.loadKDString("类名%s没有实现接口kd.sit.sitbp.business.schedule.SITBizAbstractTask。", "SchUseObjEdit_0", "sit-sitbs-formplugin", new Object[0]), className));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only save is blocked, and only when issyspreset is true and the form was opened in EDIT
        // status; other statuses and other operations pass.
        if("save".equals(operateKey) && this.getModel().getDataEntity().getBoolean("issyspreset")
                && OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())){
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("系统预置数据不可修改。", "SchUseObjEdit_1", "sit-sitbs-formplugin", new Object[0]));
        }
    }
}
