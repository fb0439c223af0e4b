/*
 * Spring Boot auto-configuration that builds the id generator from the registry address and the
 * application name. It runs init before exposing the generator and an IdWorker wrapping it as
 * beans.
 */
package cn.belrilia.snowflake.config;

import cn.belrilia.snowflake.IdWorker;
import cn.belrilia.snowflake.SnowflakeIDGenImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

@AutoConfiguration
public class SnowflakeConfig {

    @Value("${dubbo.registry.address}")
    private String registryAddress;

    @Value("${spring.application.name}")
    private String serviceName;

    @Bean
    public SnowflakeIDGenImpl getSnowflakeIDGenImpl() {
        // A null or empty address becomes an empty string, so the replace below never runs on
        // null.
        if (StringUtils.isEmpty(registryAddress)){
            registryAddress = "";
        }
        registryAddress = registryAddress.replace("zookeeper://", "");
        SnowflakeIDGenImpl idgen = new SnowflakeIDGenImpl(registryAddress, serviceName);
        idgen.init();
        return idgen;
    }

    @Bean
    public IdWorker getIdWorker(SnowflakeIDGenImpl idgen) {
        return new IdWorker(idgen);
    }
}
