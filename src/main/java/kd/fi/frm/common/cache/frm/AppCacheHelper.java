/*
 * Keeps the running state of reconciliation tasks in AppCache region frm_task: under each batch
 * number, a map from task id to the task's record, a map from field to value.
 */
package kd.fi.frm.common.cache.frm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.AppCache;
import kd.fi.frm.common.task.TaskStatusEnum;

public class AppCacheHelper {

    /**
     * Puts each argument that is not null into the task's record under its parameter name; the
     * status goes in as its value. A null argument leaves that field as it was.
     */
    @SuppressWarnings("unchecked")
    public static void updateTaskStatus(String batchNo, String taskId, Date startTime, Integer progress,
                                        TaskStatusEnum status, String message, Date endTime) {
        Map<String, Map<String, Object>> tasks = (Map<String, Map<String, Object>>) AppCache.get("frm_task")
                .computeIfAbsent(batchNo, key -> new HashMap<String, Map<String, Object>>());
        Map<String, Object> task = tasks.computeIfAbsent(taskId, key -> new HashMap<>());
        if (startTime != null) {
            task.put("startTime", startTime);
        }
        if (progress != null) {
            task.put("progress", progress);
        }
        if (status != null) {
            task.put("status", status.getValue());
        }
        if (message != null) {
            task.put("message", message);
        }
        if (endTime != null) {
            task.put("endTime", endTime);
        }
    }
}
