/*
 * Answers the config checks from the stored data. Common filters lead to the rules whose entry rows
 * use them, and rules to the details of the enabled schemes built on them. A plan is compared with
 * its stored version: a changed header field affects the whole plan; otherwise each stored detail
 * row that is gone, or whose assist info changed, is affected.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReconConfigCheckServiceImpl implements IReconConfigCheckService {

    private static final String PLAN_ENTITY = "frm_reconciliation_scheme";
    /**
     * Only assistentry carries bizassistinfo. Amount and base data rows therefore compare null
     * with null in checkPlan, and only their removal counts as a change.
     */
    private static final String[] PLAN_DETAIL_ENTRIES = {"modularentryentity", "assistentry", "basedataentry"};
    private static final String[] PLAN_HEADER_FIELDS = {"useorg", "booktype", "bizapp", "accounttable", "reconciliactionconfig"};
    private static final String PLAN_DETAIL_FIELDS = "modularentryentity.id,assistentry.id,assistentry.bizassistinfo,basedataentry.id";

    @Override
    public Set<Long> checkCommonFilter(DynamicObject[] commonFilters) {
        // Finds the rules whose entry rows refer to any of the given filters. Their ids then lead
        // to plan details the same way checkRule's do.
        List<Object> ruleIds = QueryServiceHelper.query("frm_recdatarule", "id",
                        new QFilter[]{new QFilter("entryentity.commonfilter", "in", pkValues(commonFilters))})
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return planDetailIdsOfRules(ruleIds);
    }

    @Override
    public Set<Long> checkRule(DynamicObject[] rules) {
        // The rules' own primary keys are the rule ids searched for.
        return planDetailIdsOfRules(pkValues(rules));
    }

    @Override
    public Tuple<Set<Long>, Set<Long>> checkPlan(DynamicObject[] plans) {
        Set<Long> planIds = new HashSet<>();
        Set<Long> planDetailIds = new HashSet<>();
        for (DynamicObject plan : plans) {
            // A plan with no stored version, such as a new one, is skipped, so it affects no
            // detail.
            DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(PLAN_ENTITY,
                    "id," + String.join(",", PLAN_HEADER_FIELDS) + "," + PLAN_DETAIL_FIELDS,
                    new QFilter[]{new QFilter("id", "=", plan.getPkValue())});
            if (stored == null) {
                continue;
            }
            // Compares the reference ids as strings. For plan 31 with org moved from 1 to 9,
            // useorg.id gives "9" against "1", so the whole plan is taken and its rows are not
            // checked.
            if (Arrays.stream(PLAN_HEADER_FIELDS)
                    .anyMatch(field -> !Objects.equals(plan.getString(field + ".id"), stored.getString(field + ".id")))) {
                planIds.add(plan.getLong("id"));
                continue;
            }
            for (String entry : PLAN_DETAIL_ENTRIES) {
                // Rows are keyed by id. A duplicate row id in one submitted entry makes toMap
                // throw IllegalStateException. Rows present only in the submitted plan are never
                // visited, so added rows affect nothing.
                Map<Long, DynamicObject> rows = plan.getDynamicObjectCollection(entry).stream()
                        .collect(Collectors.toMap(row -> row.getLong("id"), Function.identity()));
                for (DynamicObject storedRow : stored.getDynamicObjectCollection(entry)) {
                    DynamicObject row = rows.get(storedRow.getLong("id"));
                    // Example: plan 32 saved without its amount row. Stored row 321 has no match
                    // and is added, while assist row 322 keeps "supplier" and is not.
                    if (row == null || !Objects.equals(row.getString("bizassistinfo"), storedRow.getString("bizassistinfo"))) {
                        planDetailIds.add(storedRow.getLong("id"));
                    }
                }
            }
        }
        return new Tuple<>(planIds, planDetailIds);
    }

    private Set<Long> planDetailIdsOfRules(List<Object> ruleIds) {
        Set<Long> planDetailIds = new HashSet<>();
        // The enable filter leaves out disabled plans, so a rule change never reaches their
        // details.
        DynamicObject[] plans = BusinessDataServiceHelper.load(PLAN_ENTITY, "id," + PLAN_DETAIL_FIELDS,
                new QFilter[]{new QFilter("reconciliactionconfig", "in", ruleIds), new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject plan : plans) {
            for (String entry : PLAN_DETAIL_ENTRIES) {
                plan.getDynamicObjectCollection(entry).forEach(row -> planDetailIds.add(row.getLong("id")));
            }
        }
        return planDetailIds;
    }

    private static List<Object> pkValues(DynamicObject[] dataEntities) {
        return Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
