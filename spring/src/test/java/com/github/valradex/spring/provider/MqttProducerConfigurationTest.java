/*
 * Checks through a local broker that the producer bean sends both at once and after a delay, with
 * a plain Paho client as the subscriber. AopAutoConfiguration enables auto-proxying, so aspect
 * beans in the context can wrap the producer.
 */
package com.github.valradex.spring.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.valradex.producer.MqttProducer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class MqttProducerConfigurationTest {

    static final String URL = "tcp://127.0.0.1:1883";

    @EnableMqttProducer
    static class Config {
    }

    @Test
    void sendsNowAndAfterDelay() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Subscribed before the context starts, so no message is published before the subscription
        // exists.
        MqttClient subscriber = new MqttClient(URL, "producer-test-subscriber", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe("test/producer", (topic, message) -> received.add(message.toString()));

        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class))
                .withUserConfiguration(Config.class)
                .withPropertyValues("mqtt.url=" + URL, "mqtt.producer.client-id=producer-test")
                .run(context -> {
                    MqttProducer producer = context.getBean(MqttProducer.class);
                    long start = System.nanoTime();
                    // One second converts to zero minutes, so this send goes on the seconds wheel.
                    // It is queued before the immediate send but is expected to arrive after it.
                    producer.send("test/producer", "later", 1, TimeUnit.SECONDS);
                    producer.send("test/producer", "now");
                    // The immediate message must arrive first, within one second.
                    assertThat(received.poll(1, TimeUnit.SECONDS)).isEqualTo("now");
                    assertThat(received.poll(5, TimeUnit.SECONDS)).isEqualTo("later");
                    // The delay was honoured if at least one second passed between scheduling and
                    // receipt.
                    assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(TimeUnit.SECONDS.toNanos(1));
                });
        // Runs only after run returns, when the context and its producer are already closed.
        subscriber.disconnect();
    }
}
