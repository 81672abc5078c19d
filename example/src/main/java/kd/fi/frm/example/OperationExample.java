/*
 * Does the host's part for the seven operation plug-ins: saves a little data into the host
 * stand-in's store and AppCache, runs each operation that opplugins.properties binds once through
 * OperationServiceHelper.executeOperate, and prints what each left: the messages, the snapshots,
 * the cache keys and the stopped task. Before each operation the snapshots are enabled again and the
 * caches filled again, so each printout shows that operation's effect alone.
 */
package kd.fi.frm.example;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import kd.bos.cache.AppCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds the example main plus the builders and the PLAN, RULE and SNAPSHOT entity names that
 * OperationJobsTest imports statically, so both build the same rows.
 */
public class OperationExample {

    public static final String PLAN = "frm_reconciliation_scheme";
    public static final String RULE = "frm_recdatarule";
    public static final String SNAPSHOT = "frm_snapshot_result";

    public static void main(String[] args) {
        // Seeds the store. Business system app01 is numbered GL. Rules 21 and 22 use filters 11
        // and 12, and no rule uses filter 13. Plans 31 and 32 are enabled for orgs 1 and 2. Plan
        // 33 is disabled and shares org 1 with plan 31. Task 51 is running in batch B001.
        save(row("bos_devportal_bizapp", "id", "app01", "number", "GL"),
                row("frm_commonfilter", "id", 11L, "number", "CF11"),
                row("frm_commonfilter", "id", 12L, "number", "CF12"),
                row("frm_commonfilter", "id", 13L, "number", "CF13"),
                rule(21L, 11L), rule(22L, 12L),
                plan(31L, true, 1L, 21L, "customer"), plan(32L, true, 2L, 22L, "supplier"),
                plan(33L, false, 1L, 22L, "customer"),
                row("frm_task", "id", 51L, "batchno", "B001", "taskstatus", "running"));
        // The nested maps must be mutable HashMaps because AppCacheHelper.updateTaskStatus puts
        // into them through computeIfAbsent. A singletonMap there would throw
        // UnsupportedOperationException on put.
        AppCache.get("frm_task").put("B001", new HashMap<>(Collections.singletonMap("51",
                new HashMap<>(Collections.singletonMap("status", "running")))));

        // Both rows reuse the number GL that app01 already has and differ only in originsys, 1
        // against 100000. The test with the same rows expects only id 2 to be stored.
        run("save", "frm_rptapp",
                row("frm_rptapp", "id", 1L, "number", "GL", "originsys", row("frm_rptapp", "id", 1L)),
                row("frm_rptapp", "id", 2L, "number", "GL", "originsys", row("frm_rptapp", "id", 100000L)));
        // Filter 11 reaches rule 21 and so enabled plan 31. Filter 13 is used by no rule. Filter
        // 12 reaches rule 22, on which plan 32 is built here.
        run("save", "frm_commonfilter", row("frm_commonfilter", "id", 11L, "number", "CF11"));
        run("delete", "frm_commonfilter", row("frm_commonfilter", "id", 13L, "number", "CF13"));
        run("disable", "frm_commonfilter", row("frm_commonfilter", "id", 12L, "number", "CF12"));

        // The rule's amount row loses its formula tag and amount type, and nine assist rows are
        // added. The test shows that nine business filters are refused, against a limit of eight.
        DynamicObject wrongRule = rule(23L, 11L);
        wrongRule.getDynamicObjectCollection("entryentity").get(0).set("amount_tag", "");
        wrongRule.getDynamicObjectCollection("entryentity").get(0).set("amttype", null);
        for (int i = 1; i <= 9; i++) {
            wrongRule.getDynamicObjectCollection("assistentry").add(row("assistentry", "id", 2300L + i));
        }
        run("save", RULE, rule(22L, 12L), wrongRule);

        // checkPlan sees three different changes here. In plan 31 only the assist info changes,
        // which affects detail 312. In plan 32 the org moves from 2 to 3, which changes the useorg
        // header and so affects the whole plan. Plan 33 sets the header close flag with no row
        // flagged, which the test shows is refused.
        DynamicObject changedPlan = plan(31L, true, 1L, 21L, "customer and supplier");
        DynamicObject movedPlan = plan(32L, true, 3L, 22L, "supplier");
        DynamicObject closingPlan = plan(33L, false, 1L, 22L, "customer");
        closingPlan.set("closeparam", true);
        run("save", PLAN, changedPlan, movedPlan, closingPlan);
        run("disable", PLAN, plan(32L, true, 3L, 22L, "supplier"));
        // Plan 33 has the same org, book type and business system as enabled plan 31. The test
        // shows this key refuses enabling even when the account table differs.
        run("enable", PLAN, plan(33L, false, 1L, 22L, "customer"), plan(32L, false, 3L, 22L, "supplier"));
        run("delete", PLAN, plan(32L, true, 3L, 22L, "supplier"));

        // Reads the stored task 51, so the stop operation gets the stored row rather than a newly
        // built one.
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("frm_task", "id",
                new QFilter[]{new QFilter("id", "=", 51L)});
        run("stop", "frm_task", task);
        // Reloads the task after stop so the printout shows what the operation stored. The test
        // expects taskstatus stopped, endtime set, and error and error_tag holding a message with
        // the user name.
        DynamicObject stopped = BusinessDataServiceHelper.loadSingleFromCache("frm_task", "id",
                new QFilter[]{new QFilter("id", "=", 51L)});
        System.out.println("  task 51: taskstatus=" + stopped.get("taskstatus") + ", endtime=" + stopped.get("endtime")
                + ", error=" + stopped.get("error") + ", error_tag=" + stopped.get("error_tag"));
        System.out.println("  task cache of batch B001: " + AppCache.get("frm_task").get("B001"));
    }

    /**
     * Saving the four snapshots again with enable true, and refilling both caches, resets the
     * state that the previous operation changed.
     */
    private static void run(String operationKey, String entityNumber, DynamicObject... entities) {
        save(snapshot(311L), snapshot(312L), snapshot(321L), snapshot(322L));
        fillCaches();

        // The option is kept so it can be read after the operation. The test shows that deleting
        // plans sets ignorerefentityids to frm_task,frm_snapshot_result.
        OperateOption option = new OperateOption();
        List<String> messages = OperationServiceHelper.executeOperate(operationKey, entityNumber, entities, option);
        System.out.println(entityNumber + "." + operationKey + ": messages " + messages);
        // An empty filter array makes load list every stored snapshot.
        for (DynamicObject snapshot : BusinessDataServiceHelper.load(SNAPSHOT, "id", new QFilter[0])) {
            System.out.println("  snapshot of plan " + snapshot.getLong("plan.id") + " detail "
                    + snapshot.getLong("plandetailid") + ": enable=" + snapshot.getBoolean("enable")
                    + ", reason=" + snapshot.getString("disablereason"));
        }
        // TreeSet sorts the cache keys so the printout has a fixed order.
        System.out.println("  plan models left " + new TreeSet<>(AppCache.get("frm_planmodel").keySet())
                + ", rule caches left " + new TreeSet<>(AppCache.get("frm_rulecache").keySet())
                + ", option ignorerefentityids=" + option.getVariableValue("ignorerefentityids"));
    }

    /**
     * Caches the models of plans 31 and 32 and the caches of rules 21 and 22.
     */
    public static void fillCaches() {
        // The keys are strings because ReconModelCacheHelper evicts by String id.
        Stream.of("31", "32").forEach(planId -> AppCache.get("frm_planmodel").put(planId, "model of plan " + planId));
        Stream.of("21", "22").forEach(ruleId -> AppCache.get("frm_rulecache").put(ruleId, "cache of rule " + ruleId));
    }

    public static void save(DynamicObject... dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * fieldValues alternates key and value. For example, row("x", "id", 1L, "number", "GL") sets
     * id=1 and number=GL. An odd count throws ArrayIndexOutOfBoundsException at the last key, and
     * a key that is not a String throws ClassCastException.
     */
    public static DynamicObject row(String entityName, Object... fieldValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * With no arguments this gives an empty entry, which plan() uses for basedataentry.
     */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Collections.addAll(collection, rows);
        return collection;
    }

    /**
     * A rule with one amount row that uses the common filter.
     */
    public static DynamicObject rule(long id, long commonFilterId) {
        // The amount row id is id * 10 + 1, so rule 21 has row 211. The common filter is a
        // reference holding only its id, which is what checkCommonFilter queries through
        // entryentity.commonfilter.
        return row(RULE, "id", id, "number", "R" + id,
                "entryentity", rows(row("entryentity", "id", id * 10 + 1, "amount_tag", "amount",
                        "amttype", row("frm_amttype", "id", 1L, "name", "Amount"),
                        "commonfilter", row("frm_commonfilter", "id", commonFilterId))));
    }

    /**
     * A plan of org orgId on the rule, with an amount row (id * 10 + 1) and an assist row
     * (id * 10 + 2); book type, business system and account table are the same for all plans.
     */
    public static DynamicObject plan(long id, boolean enable, long orgId, long ruleId, String bizAssistInfo) {
        // The useorg, booktype, bizapp, accounttable and reconciliactionconfig references are the
        // header fields that checkPlan compares by id. For example, plan(31, ...) has amount row
        // 311 and assist row 312.
        return row(PLAN, "id", id, "name", "Plan " + id, "enable", enable, "closeparam", false,
                "useorg", row("bos_org", "id", orgId, "name", "Org " + orgId),
                "booktype", row("bd_accountbookstype", "id", 1L, "name", "Main book"),
                "bizapp", row("bos_devportal_bizapp", "id", "app01", "name", "GL"),
                "accounttable", row("bd_accounttable", "id", 1L, "name", "Chart"),
                "reconciliactionconfig", row(RULE, "id", ruleId),
                "modularentryentity", rows(row("modularentryentity", "id", id * 10 + 1, "closeparam1", false)),
                "assistentry", rows(row("assistentry", "id", id * 10 + 2, "closeparam2", false,
                        "bizassistinfo", bizAssistInfo)),
                "basedataentry", rows());
    }

    /**
     * An enabled snapshot of the plan detail; its plan is the detail id over 10.
     */
    public static DynamicObject snapshot(long planDetailId) {
        // For planDetailId 311 the snapshot id is 1311, and integer division gives plan 31. Saving
        // it again therefore reuses the same id.
        return row(SNAPSHOT, "id", planDetailId + 1000, "plan", row(PLAN, "id", planDetailId / 10),
                "plandetailid", planDetailId, "enable", true);
    }
}
