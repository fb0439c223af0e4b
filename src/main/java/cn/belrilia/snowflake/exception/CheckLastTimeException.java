/*
 * Unchecked exception that only passes a message on to RuntimeException.
 */
package cn.belrilia.snowflake.exception;

public class CheckLastTimeException extends RuntimeException{
    public CheckLastTimeException(String msg) {
        super(msg);
    }
}
