/*
 * Runs each job of the seven plug-ins as the host runs it, through executeOperate and the bindings
 * of opplugins.properties, on data saved into the store; then the branches that the jobs rest on.
 * The data come from the example main's builders: plan N has amount row N1 and assist row N2.
 */
package kd.fi.frm.opplugin;

import static kd.fi.frm.example.OperationExample.PLAN;
import static kd.fi.frm.example.OperationExample.RULE;
import static kd.fi.frm.example.OperationExample.SNAPSHOT;
import static kd.fi.frm.example.OperationExample.fillCaches;
import static kd.fi.frm.example.OperationExample.plan;
import static kd.fi.frm.example.OperationExample.row;
import static kd.fi.frm.example.OperationExample.rows;
import static kd.fi.frm.example.OperationExample.rule;
import static kd.fi.frm.example.OperationExample.save;
import static kd.fi.frm.example.OperationExample.snapshot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.AppCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The tests run the operations through executeOperate and check the store and caches that the
 * operations leave.
 */
class OperationJobsTest {

    private static final String FILTER = "frm_commonfilter";

    /**
     * Each test starts from the same state. Rule 21 uses filter 11 and rule 22 uses filter 12.
     * Plan 31 is enabled and plan 32 is disabled, both on rule 21. The four snapshots are enabled,
     * and the caches hold plans 31 and 32 and rules 21 and 22. Unlike the example main, plan 32
     * here is disabled.
     */
    @BeforeEach
    void saveRulesPlansAndSnapshots() {
        DataStore.clear();
        Stream.of("frm_planmodel", "frm_rulecache", "frm_task").forEach(region -> AppCache.get(region).clear());
        // Common filter 11 is used by rule 21, which enabled plan 31 and disabled plan 32 are built on.
        save(rule(21L, 11L), rule(22L, 12L), plan(31L, true, 1L, 21L, "customer"),
                plan(32L, false, 2L, 21L, "supplier"), snapshot(311L), snapshot(312L), snapshot(321L), snapshot(322L));
        fillCaches();
    }

    /**
     * Each run gets a new option, so no variable carries over between runs.
     */
    private static List<String> run(String operationKey, String entityNumber, DynamicObject... entities) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, entities, new OperateOption());
    }

    /**
     * Each snapshot's plan detail id, with "on" or the reason it was disabled.
     */
    private static String snapshots() {
        // The TreeMap orders entries by plan detail id. The merge function keeps the first
        // snapshot if two share a detail id.
        return Arrays.stream(BusinessDataServiceHelper.load(SNAPSHOT, "id", new QFilter[0]))
                .collect(Collectors.toMap(s -> s.getLong("plandetailid"),
                        s -> s.getBoolean("enable") ? "on" : s.getString("disablereason"), (a, b) -> a, TreeMap::new))
                .toString();
    }

    /**
     * Gives plan model keys, then rule cache keys, each sorted, such as "[31, 32] [21, 22]".
     */
    private static String cacheKeys() {
        return AppCache.get("frm_planmodel").keySet().stream().sorted().collect(Collectors.toList()) + " "
                + AppCache.get("frm_rulecache").keySet().stream().sorted().collect(Collectors.toList());
    }

    /**
     * Ids come out as strings in query order.
     */
    private static String storedIds(String entityName, QFilter... filters) {
        return QueryServiceHelper.query(entityName, "id", filters).stream().map(row -> row.getString("id"))
                .collect(Collectors.toList()).toString();
    }

    @Test
    void businessSystemWithAKnownNumberIsRefusedUnlessItComesFromOriginSystem100000() {
        save(row("bos_devportal_bizapp", "id", "app01", "number", "GL"));
        // Row 1 reuses the stored number GL from origin 1 and is refused. Row 2 is GL from origin
        // 100000 and row 3 is a new number AR, so both are stored and there is a single message.
        List<String> messages = run("save", "frm_rptapp",
                row("frm_rptapp", "id", 1L, "number", "GL", "originsys", row("frm_rptapp", "id", 1L)),
                row("frm_rptapp", "id", 2L, "number", "GL", "originsys", row("frm_rptapp", "id", 100000L)),
                row("frm_rptapp", "id", 3L, "number", "AR", "originsys", row("frm_rptapp", "id", 1L)));
        assertEquals(Collections.singletonList("存在重复的业务系统编码“GL”，请修改编码。"), messages);
        assertEquals("[2, 3]", storedIds("frm_rptapp"));
    }

    @Test
    void savingACommonFilterDisablesTheSnapshotsOfTheEnabledPlanDetailsItReaches() {
        // Filter 11 leads to rule 21 and then only to enabled plan 31, whose details are 311 and
        // 312. Disabled plan 32 keeps 321 and 322 on.
        run("save", FILTER, row(FILTER, "id", 11L));
        assertEquals("{311=COMMON_FILTER_MODIFY, 312=COMMON_FILTER_MODIFY, 321=on, 322=on}", snapshots());
    }

    @Test
    void savingDeletingOrDisablingACommonFilterEvictsTheCachesOfItsRulesAndTheirEnabledPlans() {
        for (String operationKey : new String[]{"save", "delete", "disable"}) {
            // Refilling before each round lets every operation key be checked from full caches.
            // Plan model 32 survives because plan 32 is disabled.
            fillCaches();
            run(operationKey, FILTER, row(FILTER, "id", 11L));
            assertEquals("[32] [22]", cacheKeys(), operationKey);
        }
        // Filter 12 is used by rule 22 alone, which no enabled plan is built on.
        run("save", FILTER, row(FILTER, "id", 12L));
        assertEquals("[32] []", cacheKeys());
    }

    @Test
    void aCommonFilterThatNoRuleUsesChangesNothing() {
        // No rule uses filter 13, so nothing is disabled or evicted.
        run("save", FILTER, row(FILTER, "id", 13L));
        assertEquals("{311=on, 312=on, 321=on, 322=on}", snapshots());
        assertEquals("[31, 32] [21, 22]", cacheKeys());
    }

    @Test
    void disablingASchemeEvictsItsModelAndDeletingOneAlsoDisablesItsSnapshots() {
        // Disabling plan 32 evicts only its model and leaves snapshots alone. Deleting plan 31
        // then disables its details, evicts its model, sets the option variable and removes it
        // from the store.
        run("disable", PLAN, plan(32L, false, 2L, 21L, "supplier"));
        assertEquals("{311=on, 312=on, 321=on, 322=on}", snapshots());
        assertEquals("[31] [21, 22]", cacheKeys());
        OperateOption option = new OperateOption();
        OperationServiceHelper.executeOperate("delete", PLAN, new DynamicObject[]{plan(31L, true, 1L, 21L, "customer")}, option);
        assertEquals("{311=PLAN_MODIFY, 312=PLAN_MODIFY, 321=on, 322=on}", snapshots());
        assertEquals("[] [21, 22]", cacheKeys());
        assertEquals("frm_task,frm_snapshot_result", option.getVariableValue("ignorerefentityids"));
        assertEquals("[32]", storedIds(PLAN));
    }

    @Test
    void savingSchemesDisablesOnlyTheSnapshotsOfRemovedRowsAndNoneOfAnUnchangedPlan() {
        // Plan 31 is unchanged and gives nothing. Plan 32 loses amount row 321, so that detail's
        // snapshot is disabled even though plan 32 is disabled, because checkPlan does not look at
        // enable. Both plan models are evicted by the save.
        DynamicObject withoutAmountRow = plan(32L, false, 2L, 21L, "supplier");
        withoutAmountRow.getDynamicObjectCollection("modularentryentity").clear();
        run("save", PLAN, plan(31L, true, 1L, 21L, "customer"), withoutAmountRow);
        assertEquals("{311=on, 312=on, 321=PLAN_MODIFY, 322=on}", snapshots());
        assertEquals("[] [21, 22]", cacheKeys());
    }

    @Test
    void savingSchemesDisablesTheSnapshotsOfChangedHeadersAndChangedAssistRows() {
        // Plan 31's org changes from 1 to 9, a header change that takes 311 and 312. Plan 32's
        // assist info changes from supplier to customer, which takes only 322.
        run("save", PLAN, plan(31L, true, 9L, 21L, "customer"), plan(32L, false, 2L, 21L, "customer"));
        assertEquals("{311=PLAN_MODIFY, 312=PLAN_MODIFY, 321=on, 322=PLAN_MODIFY}", snapshots());
    }

    @Test
    void aRuleWithNineBusinessFiltersIsRefusedAndAValidRuleIsStored() {
        // Nine assist rows exceed the limit, so rule 23 is refused while rule 24 is stored next to
        // the seeded 21 and 22.
        DynamicObject tooManyFilters = rule(23L, 11L);
        for (long row = 1; row <= 9; row++) {
            tooManyFilters.getDynamicObjectCollection("assistentry").add(row("assistentry", "id", row));
        }
        List<String> messages = run("save", RULE, tooManyFilters, rule(24L, 11L));
        assertEquals(Collections.singletonList("“业务过滤”最多支持8个，请重新选择。"), messages);
        assertEquals("[21, 22, 24]", storedIds(RULE));
    }

    @Test
    void eightBusinessFiltersPassAndEachRuleReportsItsOwnRowsLackingFormulaAndAmountType() {
        // Eight assist rows pass. Rules 24 and 25 each have row 1 with neither formula nor amount
        // type and a complete row 2. Each rule gives its own pair of messages for row 1, in rule
        // order, and neither rule is stored.
        DynamicObject eightFilters = rule(23L, 11L);
        for (long row = 1; row <= 8; row++) {
            eightFilters.getDynamicObjectCollection("assistentry").add(row("assistentry", "id", row));
        }
        DynamicObject[] incomplete = {rule(24L, 11L), rule(25L, 11L)};
        for (DynamicObject rule : incomplete) {
            rule.set("entryentity", rows(row("entryentity", "id", 1L), row("entryentity", "id", 2L, "amount_tag", "amount",
                    "amttype", row("frm_amttype", "id", 1L))));
        }
        List<String> messages = run("save", RULE, eightFilters, incomplete[0], incomplete[1]);
        String formula = "金额取值公式不正确（行号：1），请重新填写。";
        String amountType = "“取数类型”不存在（分录行：1），请检查。";
        assertEquals(Arrays.asList(formula, amountType, formula, amountType), messages);
        assertEquals("[21, 22, 23]", storedIds(RULE));
    }

    @Test
    void savingARuleDisablesTheSnapshotsOfTheEnabledSchemesOnIt() {
        run("save", RULE, rule(21L, 11L));
        assertEquals("{311=RULE_MODIFY, 312=RULE_MODIFY, 321=on, 322=on}", snapshots());
    }

    @Test
    void enablingIsRefusedForAKeyThatAnEnabledPlanInTheStoreOrEarlierInTheBatchHas() {
        // Plan 33 (org 1) conflicts with stored enabled plan 31 even though its account table and
        // rule differ. Plan 34 (org 5) is enabled, and plan 35 (org 5) then conflicts with it
        // within the batch. Plan 36 (org 2) is enabled because plan 32 is disabled.
        DynamicObject otherAccountTable = plan(33L, false, 1L, 22L, "customer");
        otherAccountTable.set("accounttable", row("bd_accounttable", "id", 2L));
        List<String> messages = run("enable", PLAN, otherAccountTable,
                plan(34L, false, 5L, 22L, "customer"), plan(35L, false, 5L, 22L, "customer"),
                plan(36L, false, 2L, 22L, "customer"));
        String conflict = "已存在对账方案“%s”（组织：%s；账簿类型：Main book；业务系统：GL）。";
        assertEquals(Arrays.asList(String.format(conflict, "Plan 31", "Org 1"), String.format(conflict, "Plan 34", "Org 5")),
                messages);
        assertEquals("[31, 34, 36]", storedIds(PLAN, new QFilter("enable", "=", true)));
    }

    @Test
    void aHeaderCloseFlagNeedsARowWithItsOwnFlagUnlessAllEntriesAreEmpty() {
        // Plan 41 sets the header flag with no row flagged and is refused. Plan 42 flags its
        // assist row and passes. Plan 43 has no rows in any entry and also passes.
        DynamicObject noRowFlag = plan(41L, false, 1L, 22L, "customer");
        DynamicObject assistRowFlag = plan(42L, false, 1L, 22L, "customer");
        assistRowFlag.getDynamicObjectCollection("assistentry").get(0).set("closeparam2", true);
        DynamicObject noRows = row(PLAN, "id", 43L);
        for (DynamicObject plan : new DynamicObject[]{noRowFlag, assistRowFlag, noRows}) {
            plan.set("closeparam", true);
        }
        List<String> messages = run("save", PLAN, noRowFlag, assistRowFlag, noRows);
        assertEquals(Collections.singletonList("对账方案打开“期末对平才允许结账”参数时，请保证至少一条分录打开该参数。"), messages);
        assertEquals("[31, 32, 42, 43]", storedIds(PLAN));
    }

    @Test
    void stoppingATaskStoresItStoppedAndPutsTheStatusInItsCacheRecord() {
        save(row("frm_task", "id", 51L, "batchno", "B001", "taskstatus", "running"));
        run("stop", "frm_task", row("frm_task", "id", 51L, "batchno", "B001", "taskstatus", "running"));
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache("frm_task", "id",
                new QFilter[]{new QFilter("id", "=", 51L)});
        String message = "停止对账任务，发起人：" + System.getProperty("user.name") + "。";
        assertEquals(Arrays.asList("stopped", message, message),
                Arrays.asList(task.get("taskstatus"), task.get("error"), task.get("error_tag")));
        assertNotNull(task.get("endtime"));
        assertEquals("{51={status=stopped}}", String.valueOf(AppCache.get("frm_task").get("B001")));
    }
}
