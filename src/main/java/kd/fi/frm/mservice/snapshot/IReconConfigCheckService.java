/*
 * Works out which reconciliation plans and plan details a change to common filters, rules or plans
 * affects. A plan detail is one row of a plan's amount, assist or base data entry, by its id.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

public interface IReconConfigCheckService {

    Set<Long> checkCommonFilter(DynamicObject[] commonFilters);

    Set<Long> checkRule(DynamicObject[] rules);

    /**
     * item1 holds the plans whose header changed, item2 the details removed or changed in the others.
     */
    Tuple<Set<Long>, Set<Long>> checkPlan(DynamicObject[] plans);
}
