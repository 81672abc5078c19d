/*
 * Blocks saving a business system record when its number already exists in bos_devportal_bizapp. A
 * validator registered for the operation checks each entity and adds an error message when a
 * duplicate is found. Entities whose origin system key is 100000 skip the lookup.
 */
package kd.fi.frm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务系统保存的时候进行 重复校验
 */
public class FrmRptAppSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity extDataEntity : dataEntities) {
                    // The origin system is read as a referenced object so that its primary key can
                    // be compared below.
                    Object originSysPkObj = ((DynamicObject) extDataEntity.getValue("originsys")).getPkValue();
                    // The key goes through String.valueOf before parsing, so any numeric key type
                    // works; a non-numeric key would throw NumberFormatException.
                    long originSys = Long.parseLong(String.valueOf(originSysPkObj));
                    if (100000L != originSys) {
                        String number = String.valueOf(extDataEntity.getValue("number"));
                        // queryOne returns a single matching row or null, and only the id column
                        // is fetched because only existence matters.
                        DynamicObject bizApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", number)});
                        if (bizApp != null && bizApp.get("id") != null) {
                            // %1$s is filled with the duplicated number, so the user sees which
                            // code to change.
                            String alertStr = String.format(ResManager.loadKDString("存在重复的业务系统编码“%1$s”，请修改编码。", "FrmRptAppSaveOpPlugin_0", "fi-frm-opplugin"), number);
                            addMessage(extDataEntity, alertStr, ErrorLevel.Error);
                        }
                    }
                }

            }
        });
    }
}
