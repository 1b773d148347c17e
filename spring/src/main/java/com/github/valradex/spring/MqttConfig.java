/*
 * Binds properties under the "mqtt" prefix onto the base configuration type, adding nested
 * producer and consumer sections that both configuration classes read as a single bean.
 */
package com.github.valradex.spring;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "mqtt")
@Data
public class MqttConfig extends com.github.valradex.MqttConfig {

    @NestedConfigurationProperty
    private Producer producer = new Producer();

    @NestedConfigurationProperty
    private Consumer consumer = new Consumer();
}
