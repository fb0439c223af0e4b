/*
 * Unchecked exception that only forwards its message to RuntimeException.
 */
package cn.belrilia.snowflake.exception;

public class ClockGoBackException extends RuntimeException{
    public ClockGoBackException(String message) {
        super(message);
    }
}
