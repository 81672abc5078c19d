/*
 * Hands out the snapshot service for the period snapshot jobs.
 */
package kd.fi.frm.mservice.snapshot;

import kd.fi.frm.mservice.FrmServiceFactory;

public class BizPeriodSnapshotHelper {

    public static ISnapshotService getSnapshotService() {
        return (ISnapshotService) FrmServiceFactory.getService(ISnapshotService.class);
    }
}
