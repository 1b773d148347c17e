/*
 * Runs the consumer setup against a local broker. One test checks that each listener gets only its
 * own topic while the observer gets both topics. The other checks that missing topics or a QoS
 * count mismatch fails startup without leaving producer client threads behind. RECEIVED is static
 * and shared by every listener and observer class, so a message that arrives late in one run stays
 * visible to later polls.
 */
package com.github.valradex.spring.consumer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.github.valradex.consumer.message.listener.IMqttListener;
import com.github.valradex.consumer.message.observer.IMqttMessageObserver;
import com.github.valradex.spring.provider.MqttProducerConfiguration;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;

class MqttConsumerConfigurationTest {

    static final String URL = "tcp://127.0.0.1:1883";
    /**
     * Static because Spring creates the listener instances, so the test cannot hold a reference to
     * a per-instance queue.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @MqttListener(topic = "test/consumer/a")
    static class TopicListener implements IMqttListener {

        @Override
        public void onMessage(String topic, MqttMessage message) {
            RECEIVED.add("topic listener " + topic + " " + message);
        }
    }

    /**
     * Written in the single-value form; the expected output below relies on that value being read
     * as this listener's topic.
     */
    @MqttListener("test/consumer/b")
    static class ValueListener implements IMqttListener {

        @Override
        public void onMessage(String topic, MqttMessage message) {
            RECEIVED.add("value listener " + topic + " " + message);
        }
    }

    /**
     * Has no MqttListener annotation, so scanning skips it; the Import on Config makes it a bean
     * that reaches the router.
     */
    static class Observer implements IMqttMessageObserver {

        @Override
        public void update(String topic, MqttMessage message) {
            RECEIVED.add("observer " + topic + " " + message);
        }
    }

    /**
     * Scanning this package registers the two annotated nested listeners.
     */
    @EnableMqttConsumer(scanBasePackages = "com.github.valradex.spring.consumer")
    @Import(Observer.class)
    static class Config {
    }

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Config.class)
            .withPropertyValues("mqtt.url=" + URL, "mqtt.consumer.client-id=consumer-test");

    @Test
    void listenersGetTheirTopicAndObserverGetsAll() {
        // Both topics must be subscribed, or the broker would not deliver the second message.
        runner.withPropertyValues("mqtt.consumer.topics=test/consumer/a,test/consumer/b").run(context -> {
            MqttClient publisher = new MqttClient(URL, "consumer-test-publisher", new MemoryPersistence());
            publisher.connect();
            publisher.publish("test/consumer/a", new MqttMessage("1".getBytes()));
            publisher.publish("test/consumer/b", new MqttMessage("2".getBytes()));
            publisher.disconnect();

            Set<String> received = new HashSet<>();
            // Four messages are expected: one for each listener plus the observer's copy of each.
            // A set is used because executor threads finish in any order, and a timed-out poll
            // adds null, which fails the assertion.
            for (int i = 0; i < 4; i++) {
                received.add(RECEIVED.poll(5, TimeUnit.SECONDS));
            }
            assertThat(received).containsExactlyInAnyOrder("topic listener test/consumer/a 1",
                    "value listener test/consumer/b 2", "observer test/consumer/a 1", "observer test/consumer/b 2");
            // A half-second quiet period shows that no listener also got the other topic's
            // message.
            assertThat(RECEIVED.poll(500, TimeUnit.MILLISECONDS)).isNull();
        });
    }

    @Test
    void startupFailsOnMissingTopicsOrQosMismatch() {
        // The producer connects before the consumer fails; its client must not outlive the context.
        new ApplicationContextRunner().withUserConfiguration(MqttProducerConfiguration.class, Config.class)
                .withPropertyValues("mqtt.url=" + URL, "mqtt.producer.client-id=startup-producer")
                .run(context -> assertThat(context).getFailure().rootCause()
                        .hasMessage("empty config \"mqtt.consumer.topics\""));
        // Paho's threads end just after disconnect returns; an unclosed client keeps them for good.
        await().untilAsserted(() -> assertThat(Thread.getAllStackTraces().keySet())
                .noneMatch(t -> t.getName().endsWith("startup-producer")));
        // Two topics with one QoS value fail the length check, because the QoS array is non-empty
        // but its length is 1, not 2.
        runner.withPropertyValues("mqtt.consumer.topics=a,b", "mqtt.consumer.qos=1")
                .run(context -> assertThat(context).getFailure().rootCause()
                        .hasMessage("\"mqtt.consumer.qos\" \"mqtt.consumer.topics\" mismatch "));
    }
}
