/*
 * Starts ExampleApplication as a full Spring Boot context and checks the worker id carried in the
 * IdWorker's first id. It does this once with a ZooKeeper registry address and once with an empty
 * one.
 */
package cn.belrilia.snowflake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import example.ExampleApplication;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class AutoConfigurationTest {

    private static long workerIdOf(String registryAddress) {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .run("--dubbo.registry.address=" + registryAddress, "--spring.application.name=order")) {
            // Shifting out the 12 sequence bits and masking with 0x3FF leaves the 10-bit worker
            // id.
            return (context.getBean(IdWorker.class).nextId() >> 12) & 0x3FF;
        }
    }

    @Test
    void applicationGetsAnIdWorkerClaimedInZookeeper() throws Exception {
        try (TestingServer server = new TestingServer();
             CuratorFramework client = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100))) {
            assertEquals(1, workerIdOf("zookeeper://" + server.getConnectString()));
            client.start();
            assertNotNull(client.checkExists().forPath("/snowflake/idworker/forever/order1"));
        }
    }

    @Test
    void applicationStartsWithoutARegistryAddress() {
        // The context must still start with an empty registry address, and the worker id must
        // still come out as 1.
        assertEquals(1, workerIdOf(""));
    }
}
