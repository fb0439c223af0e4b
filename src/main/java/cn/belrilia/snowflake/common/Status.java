/*
 * Outcome of an id request, which IdWorker checks against SUCCESS.
 */
package cn.belrilia.snowflake.common;

public enum Status {
    SUCCESS,EXCEPTION
}
