package cn.belrilia.snowflake.common;

/**
 * An id with the Status that tells whether it may be used.
 */
public class Result {
    private final long id;
    private final Status status;

    public Result(long id, Status status) {
        this.id = id;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public Status getStatus() {
        return status;
    }
}
