/*
 * Creates the producer bean. It builds an MqttProducer from the bound settings and two hashed
 * wheel timers, attaches a push callback and connects before returning. The timer logging aspect
 * is imported alongside it.
 */
package com.github.valradex.spring.provider;

import com.github.valradex.producer.MqttProducer;
import com.github.valradex.producer.ProducerPushCallback;
import com.github.valradex.producer.WheelTimerLogAspect;
import com.github.valradex.spring.MqttConfig;

import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.jboss.netty.util.HashedWheelTimer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(WheelTimerLogAspect.class)
@EnableConfigurationProperties(MqttConfig.class)
public class MqttProducerConfiguration {

    /**
     * Skipped when the application defines its own MqttProducer bean.
     */
    @Bean
    @ConditionalOnMissingBean(MqttProducer.class)
    public MqttProducer getProducer(MqttConfig mqttConfig) throws MqttException {
        // Netty's timer takes a tick length and a tick count per wheel. The first wheel turns once
        // a minute in one-second ticks, and the second once an hour in one-minute ticks.
        MqttProducer producer = new MqttProducer(mqttConfig,
                new HashedWheelTimer(1, TimeUnit.SECONDS, 60),
                new HashedWheelTimer(1, TimeUnit.MINUTES, 60));
        producer.setCallBack(new ProducerPushCallback());
        producer.connect();

        return producer;
    }
}
