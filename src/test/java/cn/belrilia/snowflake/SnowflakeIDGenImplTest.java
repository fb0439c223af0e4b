/*
 * Runs SnowflakeIDGenImpl against one in-process ZooKeeper TestingServer, which is started before
 * all tests and closed after them. The first test checks that ids rise and carry the worker id of
 * a second claim. The other two swap in a stepping clock so that the sequence rollover and the
 * refusal of a backwards clock happen at a fixed point.
 */
package cn.belrilia.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.belrilia.snowflake.common.Status;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SnowflakeIDGenImplTest {

    private static TestingServer server;

    /**
     * A clock that moves one millisecond forward every 4100 reads, and can be set back.
     */
    private static class SteppingClockIDGen extends SnowflakeIDGenImpl {
        private final long start = System.currentTimeMillis();
        private long reads;
        private long back;

        SteppingClockIDGen() {
            super(server.getConnectString(), "clock");
            init();
        }

        @Override
        protected long timeGen() {
            // Reads 0 to 4099 return start and read 4100 returns start + 1. In the sequence test,
            // reads 0 to 4096 use up and wrap the 4096 sequence values, and the wait loop reads on
            // until 4100. Setting back subtracts from every result.
            return start + reads++ / 4100 - back;
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = new TestingServer();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
    }

    @Test
    void idsIncreaseAndCarryTheClaimedWorkerId() {
        // A throwaway first claim takes worker id 1 under the name idgen, so the generator
        // actually used gets 2.
        assertTrue(new SnowflakeIDGenImpl(server.getConnectString(), "idgen").init());
        SnowflakeIDGenImpl idGen = new SnowflakeIDGenImpl(server.getConnectString(), "idgen");
        assertTrue(idGen.init());
        IdWorker idWorker = new IdWorker(idGen);
        long previous = idWorker.nextId();
        for (int i = 0; i < 10; i++) {
            // Both keys draw from the same generator, so the ids must still keep rising.
            long id = idWorker.nextId(i % 2 == 0 ? "zlwq" : "other");
            assertTrue(id > previous);
            assertEquals(2, (id >> 12) & 0x3FF);
            previous = id;
        }
    }

    @Test
    void sequenceCountsWithinOneMillisecondThenWaitsForTheNext() {
        IdWorker idWorker = new IdWorker(new SteppingClockIDGen());
        // The bits from 22 upward hold the elapsed milliseconds.
        long millis = idWorker.nextId() >> 22;
        for (int i = 1; i < 4096; i++) {
            long id = idWorker.nextId();
            assertEquals(i, id & 0xFFF);
            assertEquals(millis, id >> 22);
        }
        long id = idWorker.nextId();
        assertEquals(0, id & 0xFFF);
        assertEquals(millis + 1, id >> 22);
    }

    @Test
    void clockMovedBackIsRefused() {
        SteppingClockIDGen idGen = new SteppingClockIDGen();
        IdWorker idWorker = new IdWorker(idGen);
        idWorker.nextId();
        // With back set to 5, the next read falls 5 ms before lastTimestamp, so get refuses it and
        // IdWorker.nextId must throw.
        idGen.back = 5;
        assertEquals(Status.EXCEPTION, idGen.get("zlwq").getStatus());
        assertThrows(RuntimeException.class, idWorker::nextId);
    }
}
