/*
 * Rejects enabling a reconciliation plan when another enabled plan already has the same
 * organization, book type and business system. The match is checked both against the database and
 * within the current batch. onPreparePropertys loads the fields the validator reads. The validator
 * queries enabled schemes with matching org, book type and business system. It also
 * keeps a map of plans already accepted in this batch, keyed by org, book type and app, and
 * reports whichever match it finds first.
 */
package kd.fi.frm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 对账上送 数据 唯一性校验 【会计主体 会计体系 业务类型】 不能 重复
 */
public class ReconciliationPlanEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // These fields are added so that the validator's reads of useorg, booktype and bizapp,
        // with their ids and names, are loaded on the entities; accounttable is loaded with them.
        e.getFieldKeys().add("useorg");
        e.getFieldKeys().add("booktype");
        e.getFieldKeys().add("bizapp");
        e.getFieldKeys().add("accounttable");
    }

    /**
     * 启用校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // The map goes from "org,booktype,app" to the name of the first plan accepted in
                // this batch with that key, so later entities can be checked against earlier ones.
                Map<String, String> existPlan = new HashMap<>(dataEntities.length);
                for (ExtendedDataEntity extDataEntity : dataEntities) {
                    List<QFilter> filters = new ArrayList<>();
                    DynamicObject dataEntity = extDataEntity.getDataEntity();
                    Long useOrgId = dataEntity.getLong("useorg.id");
                    QFilter orgIdFilter = new QFilter("useorg", "=", useOrgId);
                    Long bookTypeId = dataEntity.getLong("booktype.id");
                    QFilter bookTypeIdFilter = new QFilter("booktype", "=", bookTypeId);
                    String appId = dataEntity.getString("bizapp.id");
                    QFilter appIdFilter = new QFilter("bizapp", "=", appId);
                    // Only enabled schemes count as conflicts, so a disabled plan with the same
                    // key does not block enabling.
                    QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
                    filters.add(orgIdFilter);
                    filters.add(bookTypeIdFilter);
                    filters.add(appIdFilter);
                    filters.add(enableFilter);
                    //单据内部校验
                    String existKey = useOrgId + "," + bookTypeId + "," + appId;
                    // This is looked up before the database query but used only when the database
                    // has no match, so database conflicts take precedence.
                    String planName = existPlan.get(existKey);
                    //数据库校验
                    DynamicObject dyScheme =
                            BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme", "id,name",
                                    filters.toArray(new QFilter[0]));
                    // The found scheme's name fills %4$s, and the org, book type and app names
                    // fill %1$s to %3$s.
                    if (dyScheme != null) {
                        String alertStr = String.format(
                                ResManager.loadKDString(
                                        "已存在对账方案“%4$s”（组织：%1$s；账簿类型：%2$s；业务系统：%3$s）。", "ReconciliationPlanEnableOp_1",
                                        "fi-frm-opplugin"),
                                dataEntity.get("useorg.name"), dataEntity.get("booktype.name"),
                                dataEntity.get("bizapp.name"), dyScheme.getString("name"));
                        this.addMessage(extDataEntity, alertStr, ErrorLevel.Error);
                    } else {
                        // A batch duplicate reports the name of the earlier plan that claimed the
                        // key, not the current one.
                        if (planName != null) {
                            String alertStr = String.format(
                                    ResManager.loadKDString(
                                            "已存在对账方案“%4$s”（组织：%1$s；账簿类型：%2$s；业务系统：%3$s）。", "ReconciliationPlanEnableOp_1",
                                            "fi-frm-opplugin"),
                                    dataEntity.get("useorg.name"), dataEntity.get("booktype.name"),
                                    dataEntity.get("bizapp.name"), planName);
                            this.addMessage(extDataEntity, alertStr, ErrorLevel.Error);
                        } else {
                            // Only entities with no conflict are recorded, so the first clean
                            // entity claims the key for the rest of the batch.
                            existPlan.put(existKey, dataEntity.getString("name"));
                        }
                    }
                }
            }
        });
    }

}
