/*
 * Claims a worker id by creating an ephemeral ZooKeeper node through Curator. getWorkId connects,
 * then walks ids upward from 1 and takes the first one whose path does not exist yet. Any
 * connection or ZooKeeper failure falls back to id 1. The service name, when set, becomes part of
 * the path, so each service gets its own range of ids.
 */
package cn.belrilia.snowflake;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.retry.RetryUntilElapsed;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnowflakeZookeeperHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnowflakeZookeeperHolder.class);
    private static final String PREFIX_ZK_PATH = "/snowflake/idworker";
    private static final String PATH_FOREVER = PREFIX_ZK_PATH + "/forever";

    private String serviceName;
    private String connectionString;

    /* 重试机制时间 */
    private static final int CONNECTION_TIMEOUT_MS = 10000;
    private static final int SESSION_TIMEOUT_MS = 6000;

    /* 最大重试数 */
    private static final int MAX_RETRIES = 3;

    /* 关键字段
     * snowFlake wordId */
    private final long workerIdBits = 10L;
    /**
     * Gives the low 10 bits all set: -1 shifted left by 10 has zeros there, and XOR with -1 leaves
     * 1023.
     */
    private final long maxWorkerId = -1L ^ (-1L << workerIdBits);

    public SnowflakeZookeeperHolder(String serviceName, String connectionString) {
        this.serviceName = serviceName;
        this.connectionString = connectionString;
    }

    public int getWorkId() {

        CuratorFramework curator = null;
        try {
            // Building and starting the client are guarded together, so any failure here yields
            // worker id 1 instead of an exception.
            curator = createWithOptions(connectionString, new RetryUntilElapsed(1000, MAX_RETRIES),
                    CONNECTION_TIMEOUT_MS, SESSION_TIMEOUT_MS);
            curator.start();
        } catch (Exception e) {
            LOGGER.error("Start node ERROR", e);
            return 1;
        }

        /* 遍历workId，取第一个未被占用的Id */
        try {
            // Tries ids 1 through 1022 because the bound 1023 is exclusive, so id 0 is never
            // returned.
            for (int i = 1; i < maxWorkerId; i++) {
                // With service name orders and i = 3, the path is
                // /snowflake/idworker/forever/orders3; without a name, it is
                // /snowflake/idworker/forever3.
                String zkPath = PATH_FOREVER + getServiceName() + i;
                Stat stat = curator.checkExists().forPath(zkPath);
                if (stat == null) {
                    try {
                        // An ephemeral node lives only as long as this client's session, so the id
                        // is released when the session ends.
                        curator.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(zkPath);
                    } catch (KeeperException.NodeExistsException e) {
                        // Another instance created it after the check: try the next id.
                        continue;
                    }
                    LOGGER.info("当前启动环境获取workId: {}", i);
                    return i;
                }
            }
        } catch (Exception e) {
            LOGGER.error("Start node ERROR", e);
        }

        // Reached when every id in the range is taken or a ZooKeeper call failed during the scan.
        return 1;
    }

    private CuratorFramework createWithOptions(String connectionString, RetryPolicy retryPolicy,
                                               int connectionTimeoutMs, int sessionTimeoutMs) {
        return CuratorFrameworkFactory.builder().connectString(connectionString).retryPolicy(retryPolicy)
                .connectionTimeoutMs(connectionTimeoutMs).sessionTimeoutMs(sessionTimeoutMs).build();
    }

    /**
     * A null or empty name gives an empty segment; otherwise a leading slash is added.
     */
    public String getServiceName() {
        if (null != this.serviceName && !this.serviceName.isEmpty()) {
            return "/" + this.serviceName;
        }
        return "";
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
