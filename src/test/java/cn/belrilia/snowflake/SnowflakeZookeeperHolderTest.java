/*
 * Checks how SnowflakeZookeeperHolder claims worker ids in a TestingServer. For each service name
 * the numbers start at 1 and rise with each new holder, and each claim leaves a persistent node
 * whose path ends with the name followed by the number.
 */
package cn.belrilia.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

class SnowflakeZookeeperHolderTest {

    @Test
    void claimsTheFirstFreeWorkIdAsANode() throws Exception {
        try (TestingServer server = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            client.start();
            assertEquals(1, new SnowflakeZookeeperHolder("order", server.getConnectString()).getWorkId());
            assertNotNull(client.checkExists().forPath("/snowflake/idworker/forever/order1"));
            // A second holder for the same name gets the next number, while an empty name starts
            // its own count at 1 with a node directly under forever.
            assertEquals(2, new SnowflakeZookeeperHolder("order", server.getConnectString()).getWorkId());
            assertEquals(1, new SnowflakeZookeeperHolder("", server.getConnectString()).getWorkId());
            assertNotNull(client.checkExists().forPath("/snowflake/idworker/forever1"));
        }
    }

    @Test
    void holdersStartingTogetherClaimDifferentWorkIds() throws Exception {
        try (TestingServer server = new TestingServer()) {
            // Eight holders created at once in a parallel stream must end up with eight distinct
            // ids, which a set counts.
            assertEquals(8, IntStream.range(0, 8).parallel()
                    .mapToObj(i -> new SnowflakeZookeeperHolder("pay", server.getConnectString()).getWorkId())
                    .collect(Collectors.toSet()).size());
        }
    }
}
