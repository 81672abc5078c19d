/*
 * Stands in for the host platform's AppCache: one process-wide map for each region name.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static Map<String, Object> get(String region) {
        return REGIONS.computeIfAbsent(region, key -> new ConcurrentHashMap<>());
    }
}
