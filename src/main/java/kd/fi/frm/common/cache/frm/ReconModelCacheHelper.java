/*
 * Evicts the cached reconciliation plan models (AppCache region frm_planmodel, by plan id) and rule
 * caches (region frm_rulecache, by rule id), so they are built again from the changed data.
 */
package kd.fi.frm.common.cache.frm;

import kd.bos.cache.AppCache;

public class ReconModelCacheHelper {

    public static void removePlanModel(String planId) {
        AppCache.get("frm_planmodel").remove(planId);
    }

    public static void removeRuleCache(String ruleId) {
        AppCache.get("frm_rulecache").remove(ruleId);
    }
}
