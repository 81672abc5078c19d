/*
 * Stands in for the host platform's ErrorLevel, with the one level the plug-ins use.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
