/*
 * Statuses of a reconciliation task. getValue() is what the task's taskstatus field and its cache
 * record hold.
 */
package kd.fi.frm.common.task;

public enum TaskStatusEnum {
    STOPPED("stopped");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
