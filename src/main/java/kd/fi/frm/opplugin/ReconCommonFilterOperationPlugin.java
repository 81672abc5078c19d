/*
 * Keeps reconciliation snapshots and caches consistent when common filters change. On save,
 * beforeExecuteOperationTransaction asks the config check service which plan detail ids the
 * changed filters affect. It stores them as a Base64 string in an operation option variable.
 * endOperationTransaction reads that variable back and disables those details' snapshots, so the
 * two hooks must run in that order and share only the variable. After delete, disable or save,
 * afterExecuteOperationTransaction follows filter to data rule to enabled scheme and evicts the
 * cached plan models and rule caches.
 */
package kd.fi.frm.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.snapshot.DisableReasonEnum;
import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotService;

/**
 * 对账公共过滤的保存操作插件
 */
public class ReconCommonFilterOperationPlugin extends AbstractOperationServicePlugIn {

    /**
     * This is the option variable key that carries affected plan detail ids from the
     * pre-transaction hook to the end-of-transaction hook.
     */
    private static final String INVALIDATE_PLAN_DETAIL_ID = "invalidateplandetailid";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The check runs only for save, because only a saved filter can change what enabled plan
        // details depend on.
        if ("save".equals(e.getOperationKey())) {
            IReconConfigCheckService reconConfigCheckService = (IReconConfigCheckService) FrmServiceFactory.getService(IReconConfigCheckService.class);
            Set<Long> planDetailIds = reconConfigCheckService.checkCommonFilter(e.getDataEntities());
            // An empty result is stored as an empty string rather than a serialized empty set, so
            // the end hook can skip deserializing.
            String planDetailIdStr = CollectionUtils.isEmpty(planDetailIds) ? "" : SerializationUtils.serializeToBase64(planDetailIds);
            this.getOption().setVariableValue(INVALIDATE_PLAN_DETAIL_ID, planDetailIdStr);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("save".equals(e.getOperationKey())) {
            String planDetailVal = this.getOption().getVariableValue(INVALIDATE_PLAN_DETAIL_ID);
            if (!StringUtils.isEmpty(planDetailVal)) {
                // The set is rebuilt from the Base64 string that the pre-transaction hook wrote.
                // The emptiness check below still guards against an empty deserialized set.
                Set<Long> planDetailIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(planDetailVal);
                if (!CollectionUtils.isEmpty(planDetailIds)) {
                    ISnapshotService snapshotService = (ISnapshotService) FrmServiceFactory.getService(ISnapshotService.class);
                    snapshotService.disableSnapshotByPlanDetailIds(planDetailIds, DisableReasonEnum.COMMON_FILTER_MODIFY);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final String operationKey = e.getOperationKey();

        // Cache eviction covers delete, disable and save, since each can change what cached plans
        // and rules reflect.
        if ("delete".equals(operationKey) || "disable".equals(operationKey) || "save".equals(operationKey)) {

            DynamicObject[] dataEntities = e.getDataEntities();
            // Primary keys of the affected common filters become the IN list for finding data
            // rules whose entry rows reference them.
            List<Object> commonFilterIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            final DynamicObjectCollection dataRules = QueryServiceHelper.query("frm_recdatarule", "id",
                    new QFilter[]{new QFilter("entryentity.commonfilter", "in", commonFilterIds)});

            // If no data rule uses these filters, no plan or rule cache can be stale, so the
            // method stops early.
            if (dataRules.isEmpty()) {
                return;
            }

            final Set<Long> ruleIds = dataRules.stream().map(rule -> rule.getLong("id")).collect(Collectors.toSet());

            // Only enabled reconciliation schemes built on the affected rules are looked up, so
            // disabled schemes' cached models are left as they are.
            final DynamicObjectCollection reconPlans = QueryServiceHelper
                    .query("frm_reconciliation_scheme", "id",
                            new QFilter[]{new QFilter("reconciliactionconfig", "in", ruleIds),
                                    new QFilter("enable", "=", true)});

            // Plan models are evicted by scheme id as a string, which is the key form
            // ReconModelCacheHelper takes here.
            for (final DynamicObject schema : reconPlans) {
                ReconModelCacheHelper.removePlanModel(String.valueOf(schema.getLong("id")));
            }

            // Rule caches are cleared for every affected rule, even those with no enabled scheme.
            for (final Long ruleId : ruleIds) {
                ReconModelCacheHelper.removeRuleCache(String.valueOf(ruleId));
            }
        }
    }
}
