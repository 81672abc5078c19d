/*
 * Why a reconciliation snapshot was disabled. Its name goes into the snapshot's disablereason field.
 */
package kd.fi.frm.mservice.snapshot;

public enum DisableReasonEnum {
    COMMON_FILTER_MODIFY,
    PLAN_MODIFY,
    RULE_MODIFY
}
