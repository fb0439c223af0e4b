/*
 * Builds 64-bit ids from three parts: the milliseconds elapsed since twepoch, a worker id taken
 * from SnowflakeZookeeperHolder, and a sequence that counts ids within one millisecond. init must
 * run before get, because get shifts in whatever workerId holds. get is synchronized because it
 * reads and updates sequence and lastTimestamp.
 */
package cn.belrilia.snowflake;

import cn.belrilia.snowflake.common.Result;
import cn.belrilia.snowflake.common.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snowflake ids: milliseconds since twepoch, then a 10-bit worker id claimed in ZooKeeper, then a
 * 12-bit sequence within the millisecond.
 */
public class SnowflakeIDGenImpl implements IDGen {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowflakeIDGenImpl.class);

    /* 起始时间 2020-01-01T00:00:00Z */
    private final long twepoch = 1577836800000L;
    private final long workerIdBits = 10L;
    /**
     * Gives 1023, the largest worker id that fits in 10 bits.
     */
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);
    private final long sequenceBits = 12L;
    private final long workerIdShift = sequenceBits;
    private final long timestampLeftShift = sequenceBits + workerIdBits;
    /**
     * Gives 4095, so masking with it wraps the sequence back to 0 after 4095.
     */
    private final long sequenceMask = -1L ^ (-1L << sequenceBits);

    private final SnowflakeZookeeperHolder holder;
    private long workerId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    public SnowflakeIDGenImpl(String zkAddress, String serviceName) {
        this.holder = new SnowflakeZookeeperHolder(serviceName, zkAddress);
    }

    @Override
    public boolean init() {
        workerId = holder.getWorkId();
        return workerId >= 0 && workerId <= maxWorkerId;
    }

    /**
     * The workmodel key is not used: a snowflake id needs none.
     */
    @Override
    public synchronized Result get(String workmodel) {
        long timestamp = timeGen();
        // An earlier time could repeat ids already handed out, so no id is made and the caller
        // gets status EXCEPTION.
        if (timestamp < lastTimestamp) {
            LOGGER.error("Clock moved backwards by {} ms", lastTimestamp - timestamp);
            return new Result(0L, Status.EXCEPTION);
        }
        if (timestamp == lastTimestamp) {
            // From 4095 this gives 4096 & 4095 = 0, which means the millisecond is used up and the
            // loop below spins until the clock passes it.
            sequence = (sequence + 1) & sequenceMask;
            if (sequence == 0) {
                /* 序列用尽，等待下一毫秒 */
                while (timestamp <= lastTimestamp) {
                    timestamp = timeGen();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // With 1000 ms elapsed, workerId 2 and sequence 3, the id is (1000 << 22) | (2 << 12) | 3.
        long id = ((timestamp - twepoch) << timestampLeftShift) | (workerId << workerIdShift) | sequence;
        return new Result(id, Status.SUCCESS);
    }

    /**
     * Protected so that a subclass can supply its own clock.
     */
    protected long timeGen() {
        return System.currentTimeMillis();
    }
}
