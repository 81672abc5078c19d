/*
 * Evicts cached plan models whenever reconciliation schemes are deleted, disabled or saved. On
 * delete it also disables the schemes' snapshots with reason PLAN_MODIFY. Before validation it
 * sets an option variable naming frm_task and frm_snapshot_result, so the platform's reference
 * checks ignore those entities.
 */
package kd.fi.frm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;
import kd.fi.frm.mservice.snapshot.DisableReasonEnum;
import kd.fi.frm.mservice.snapshot.ISnapshotService;

/**
 * 对账方案 删除时 禁用快照
 */
public class ReconSchemaOperationPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The value is a comma-separated list of entity numbers under the ignorerefentityids
        // option, so references from frm_task and frm_snapshot_result do not block the operation.
        this.getOption().setVariableValue("ignorerefentityids", "frm_task,frm_snapshot_result");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey) || "disable".equals(operationKey) || "save".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // The set is pre-sized to the batch length because each entity contributes exactly one
            // plan id.
            final Set<Long> planIds = new HashSet<>(dataEntities.length);
            for (final DynamicObject schema : dataEntities) {
                final long planId = schema.getLong("id");
                ReconModelCacheHelper.removePlanModel(String.valueOf(planId));
                planIds.add(planId);
            }
            // Only delete disables snapshots; disable and save here only clear the cached plan
            // models.
            if ("delete".equals(operationKey)) {
                ISnapshotService snapshotService = BizPeriodSnapshotHelper.getSnapshotService();
                snapshotService.disableSnapshotByPlanIds(planIds, DisableReasonEnum.PLAN_MODIFY);
            }
        }
    }
}
