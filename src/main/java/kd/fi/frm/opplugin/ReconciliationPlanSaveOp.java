/*
 * Validates and post-processes reconciliation plan saves. When the header closeparam is on and any
 * of the amount, assist or base data entries has rows, at least one row across those entries must
 * have its own close flag on. Before the transaction, the config check service returns a tuple of
 * affected plan ids and plan detail ids. Each part is stored Base64-encoded under its own option
 * variable. endOperationTransaction decodes both independently and disables snapshots for each
 * with reason PLAN_MODIFY.
 */
package kd.fi.frm.opplugin;

import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.snapshot.DisableReasonEnum;
import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotService;

/**
 * 对账上送 保存 操作插件
 */
public class ReconciliationPlanSaveOp extends AbstractOperationServicePlugIn {

    /**
     * INVALIDATE_PLAN_DETAIL_ID and INVALIDATE_PLAN_ID are two separate option keys, so plan-level
     * and detail-level invalidations can each be present or empty on their own.
     */
    public static final String INVALIDATE_PLAN_DETAIL_ID = "invalidateplandetailid";
    public static final String INVALIDATE_PLAN_ID = "invalidateplanid";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The assist entry's bizassistinfo is loaded so that it is available on the entities
        // during validation and the check service call.
        e.getFieldKeys().add("assistentry.bizassistinfo");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity extDataEntity : this.dataEntities) {
                    DynamicObject plan = extDataEntity.getDataEntity();
                    // 上送金额分录
                    DynamicObjectCollection amountEntry = plan.getDynamicObjectCollection("modularentryentity");
                    // 上送辅助分录
                    DynamicObjectCollection assistEntry = plan.getDynamicObjectCollection("assistentry");
                    // 上送基础数据分录
                    DynamicObjectCollection baseDataEntry = plan.getDynamicObjectCollection("basedataentry");
                    // When all three entries are empty, the header flag is not checked, so a plan
                    // with no rows can have closeparam on.
                    if (amountEntry.size() != 0 || assistEntry.size() != 0 || baseDataEntry.size() != 0) {
                        boolean closeParam = (Boolean) plan.get("closeparam");
                        if (closeParam) {
                            boolean amountCloseParam = checkEntryCloseParam(amountEntry, "closeparam1");
                            boolean assistCloseParam = checkEntryCloseParam(assistEntry, "closeparam2");
                            boolean baseDataCloseParam = checkEntryCloseParam(baseDataEntry, "closeparam3");
                            // Each entry is checked against its own column (closeparam1,
                            // closeparam2, closeparam3). For example, with the header on, two
                            // amount rows off and one assist row on, validation passes.
                            boolean validate = amountCloseParam || assistCloseParam || baseDataCloseParam;
                            if (!validate) {
                                this.addErrorMessage(extDataEntity,
                                        ResManager.loadKDString("对账方案打开“期末对平才允许结账”参数时，请保证至少一条分录打开该参数。", "ReconciliationPlanSaveOp_0",
                                                "fi-frm-opplugin"));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true as soon as one row has the flag set and false for an empty collection.
     * closeParam holds the last row read, so it ends true only through the break.
     */
    private boolean checkEntryCloseParam(DynamicObjectCollection entry, String closeParamFieldName) {
        boolean closeParam = false;
        for (DynamicObject row : entry) {
            closeParam = row.getBoolean(closeParamFieldName);
            if (closeParam) {
                break;
            }
        }
        return closeParam;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        IReconConfigCheckService reconConfigCheckService = (IReconConfigCheckService) FrmServiceFactory.getService(IReconConfigCheckService.class);
        // item1 carries the affected plan ids and item2 the affected plan detail ids, and each is
        // stored separately below.
        Tuple<Set<Long>, Set<Long>> planIdAndPlanDetailIds = reconConfigCheckService.checkPlan(e.getDataEntities());

        Set<Long> planIds = planIdAndPlanDetailIds.item1;
        // An empty set becomes an empty string so the end hook skips decoding for that key.
        String planIdStr = CollectionUtils.isEmpty(planIds) ? "" : SerializationUtils.serializeToBase64(planIds);
        this.getOption().setVariableValue(INVALIDATE_PLAN_ID, planIdStr);

        Set<Long> planDetailIds = planIdAndPlanDetailIds.item2;
        String planDetailIdStr =
                CollectionUtils.isEmpty(planDetailIds) ? "" : SerializationUtils.serializeToBase64(planDetailIds);
        this.getOption().setVariableValue(INVALIDATE_PLAN_DETAIL_ID, planDetailIdStr);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // One snapshot service instance serves both the plan-level and the detail-level disables.
        ISnapshotService snapshotService = (ISnapshotService) FrmServiceFactory.getService(ISnapshotService.class);
        String planIdVal = this.getOption().getVariableValue(INVALIDATE_PLAN_ID);
        if (!StringUtils.isEmpty(planIdVal)) {
            Set<Long> planIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(planIdVal);
            if (!CollectionUtils.isEmpty(planIds)) {
                // Plan-level disabling runs first, and detail-level disabling runs afterwards,
                // even if plan ids were present.
                snapshotService.disableSnapshotByPlanIds(planIds, DisableReasonEnum.PLAN_MODIFY);
            }
        }

        String planDetailIdVal = this.getOption().getVariableValue(INVALIDATE_PLAN_DETAIL_ID);
        if (!StringUtils.isEmpty(planDetailIdVal)) {
            Set<Long> planDetailIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(planDetailIdVal);
            if (!CollectionUtils.isEmpty(planDetailIds)) {
                // Detail snapshots are disabled with the same PLAN_MODIFY reason as whole plans,
                // since both come from a plan save.
                snapshotService.disableSnapshotByPlanDetailIds(planDetailIds, DisableReasonEnum.PLAN_MODIFY);
            }
        }
    }

}
