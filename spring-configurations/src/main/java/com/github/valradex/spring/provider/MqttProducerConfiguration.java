/*
 * Creates the MQTT producer bean from the bound MqttConfig, unless another MqttProducer bean is
 * already defined, and imports WheelTimerLogAspect. The producer gets two hashed wheel timers and
 * a push callback, and it is connected before the bean is returned.
 */
package com.github.valradex.spring.provider;

import com.github.valradex.producer.MqttProducer;
import com.github.valradex.producer.ProducerPushCallback;
import com.github.valradex.producer.WheelTimerLogAspect;
import com.github.valradex.spring.MqttConfig;

import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.jboss.netty.util.HashedWheelTimer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(value = {WheelTimerLogAspect.class})
@EnableConfigurationProperties(value = {MqttConfig.class})
public class MqttProducerConfiguration {

  @Bean
  @ConditionalOnClass(MqttProducer.class)
  @ConditionalOnMissingBean(MqttProducer.class)
  public MqttProducer getProducer(final MqttConfig mqttConfig) throws MqttException {
    // The first timer ticks every second with 60 slots, so one turn of its wheel spans a minute.
    // The second ticks every minute with 60 slots, so one turn spans an hour.
    final MqttProducer producer = new MqttProducer(
        mqttConfig,
        new HashedWheelTimer(1, TimeUnit.SECONDS, 60),
        new HashedWheelTimer(1, TimeUnit.MINUTES, 60));
    // The callback is attached before connect, in the same order as the consumer setup.
    producer.setCallBack(new ProducerPushCallback());
    producer.connect();
    return producer;
  }
}
