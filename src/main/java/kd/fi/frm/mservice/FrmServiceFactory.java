/*
 * Creates the module's service for an interface: each interface has one implementation here.
 */
package kd.fi.frm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.frm.mservice.snapshot.IReconConfigCheckService;
import kd.fi.frm.mservice.snapshot.ISnapshotService;
import kd.fi.frm.mservice.snapshot.ReconConfigCheckServiceImpl;
import kd.fi.frm.mservice.snapshot.SnapshotServiceImpl;

public class FrmServiceFactory {

    /**
     * The map holds suppliers, so each getService call builds a new instance.
     */
    private static final Map<Class<?>, Supplier<Object>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ISnapshotService.class, SnapshotServiceImpl::new);
        SERVICES.put(IReconConfigCheckService.class, ReconConfigCheckServiceImpl::new);
    }

    /**
     * For a class not registered here, get returns null and the call throws NullPointerException.
     */
    public static Object getService(Class<?> serviceClass) {
        return SERVICES.get(serviceClass).get();
    }
}
