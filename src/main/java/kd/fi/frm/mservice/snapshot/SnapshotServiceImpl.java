/*
 * Loads the enabled snapshots whose plan, or plan detail, is in the given set, sets enable off and
 * the disable reason, and saves them.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SnapshotServiceImpl implements ISnapshotService {

    @Override
    public void disableSnapshotByPlanIds(Set<Long> planIds, DisableReasonEnum reason) {
        // Matches the snapshot's plan reference against the plan ids.
        disableSnapshot(new QFilter("plan", "in", planIds), reason);
    }

    @Override
    public void disableSnapshotByPlanDetailIds(Set<Long> planDetailIds, DisableReasonEnum reason) {
        disableSnapshot(new QFilter("plandetailid", "in", planDetailIds), reason);
    }

    private void disableSnapshot(QFilter filter, DisableReasonEnum reason) {
        // Only enabled snapshots are loaded, so a snapshot that is already disabled keeps the
        // reason it was first given.
        DynamicObject[] snapshots = BusinessDataServiceHelper.load("frm_snapshot_result", "id,enable,disablereason",
                new QFilter[]{filter, new QFilter("enable", "=", Boolean.TRUE)});
        for (DynamicObject snapshot : snapshots) {
            snapshot.set("enable", Boolean.FALSE);
            snapshot.set("disablereason", reason.name());
        }
        // If no snapshot matched, an empty array is saved.
        SaveServiceHelper.save(snapshots);
    }
}
