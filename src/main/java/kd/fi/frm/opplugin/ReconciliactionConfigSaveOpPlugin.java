/*
 * Validates reconciliation rule records on save and disables snapshots of plan details affected by
 * rule changes. A validator limits the business filter entry to 8 rows and requires each amount
 * entry row to have an amount formula and an amount type. Before the transaction, the config check
 * service returns affected plan detail ids, which are kept Base64-encoded in an option variable.
 * endOperationTransaction decodes them and disables those snapshots with reason RULE_MODIFY.
 */
package kd.fi.frm.opplugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.snapshot.DisableReasonEnum;
import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotService;

/**
 * 对账规则保存操作插件
 */
public class ReconciliactionConfigSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * This option variable key is shared by the pre-transaction and end-of-transaction hooks to
     * pass the affected plan detail ids.
     */
    private static final String INVALIDATE_PLAN_DETAIL_ID = "invalidateplandetailid";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extDataEntity : this.dataEntities) {
                    // index counts from 1 for each entity, so a message names a row of that
                    // entity's own amount entry.
                    int index = 1;
                    DynamicObject dataEntity = extDataEntity.getDataEntity();
                    DynamicObjectCollection assistEntry = dataEntity.getDynamicObjectCollection("assistentry");
                    // Exactly 8 business filter rows are accepted and 9 is rejected; a missing
                    // collection skips this check.
                    if (assistEntry != null && assistEntry.size() > 8) {
                        String errMsg = ResManager.loadKDString("“业务过滤”最多支持8个，请重新选择。",
                                "ReconciliactionConfigSaveOpPlugin_2",
                                "fi-frm-opplugin");
                        this.addMessage(extDataEntity, errMsg, ErrorLevel.Error);
                    }
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                    for (DynamicObject dynamicObject : entryEntity) {
                        String amount = dynamicObject.getString("amount_tag");
                        // A row counts as missing its formula when amount_tag is null or empty,
                        // and the row number goes into the message through %1$d.
                        if (StringUtils.isEmpty(amount)) {
                            String alertStr = String.format(ResManager.loadKDString("金额取值公式不正确（行号：%1$d），请重新填写。", "ReconciliactionConfigSaveOpPlugin_0", "fi-frm-opplugin"), index);
                            this.addMessage(extDataEntity, alertStr, ErrorLevel.Error);
                        }

                        // A missing amount type is reported separately from the formula, so a
                        // single row can produce two errors.
                        if (dynamicObject.get("amttype") == null) {
                            String amtTypeAlertStr = String.format(ResManager.loadKDString("“取数类型”不存在（分录行：%1$d），请检查。", "ReconciliactionConfigSaveOpPlugin_1", "fi-frm-opplugin"), index);
                            this.addMessage(extDataEntity, amtTypeAlertStr, ErrorLevel.Error);
                        }
                        index++;
                    }
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // No operation key is checked here, so the affected plan details are computed for every
        // operation this plugin is bound to.
        IReconConfigCheckService reconConfigCheckService = (IReconConfigCheckService) FrmServiceFactory.getService(IReconConfigCheckService.class);
        Set<Long> planDetailIds = reconConfigCheckService.checkRule(e.getDataEntities());
        // An empty set is stored as an empty string so that endOperationTransaction can skip
        // decoding.
        String planDetailStr = CollectionUtils.isEmpty(planDetailIds) ? "" : SerializationUtils.serializeToBase64(planDetailIds);
        this.getOption().setVariableValue(INVALIDATE_PLAN_DETAIL_ID, planDetailStr);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The value is read back from the same option that beforeExecuteOperationTransaction
        // wrote, so an empty value means nothing needs disabling.
        String planDetailVal = this.getOption().getVariableValue(INVALIDATE_PLAN_DETAIL_ID);
        if (!StringUtils.isEmpty(planDetailVal)) {
            Set<Long> planDetailIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(planDetailVal);
            if (!CollectionUtils.isEmpty(planDetailIds)) {
                ISnapshotService snapshotService = (ISnapshotService) FrmServiceFactory.getService(ISnapshotService.class);
                snapshotService.disableSnapshotByPlanDetailIds(planDetailIds, DisableReasonEnum.RULE_MODIFY);
            }
        }

    }
}
