/*
 * Disables the enabled reconciliation snapshots (frm_snapshot_result) of whole plans or of single
 * plan details, recording why.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.Set;

public interface ISnapshotService {

    void disableSnapshotByPlanIds(Set<Long> planIds, DisableReasonEnum reason);

    void disableSnapshotByPlanDetailIds(Set<Long> planDetailIds, DisableReasonEnum reason);
}
