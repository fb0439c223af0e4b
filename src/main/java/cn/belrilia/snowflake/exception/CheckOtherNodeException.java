/*
 * Unchecked exception that adds nothing beyond a message given to RuntimeException.
 */
package cn.belrilia.snowflake.exception;

public class CheckOtherNodeException extends RuntimeException{
    public CheckOtherNodeException(String message) {
        super(message);
    }
}
