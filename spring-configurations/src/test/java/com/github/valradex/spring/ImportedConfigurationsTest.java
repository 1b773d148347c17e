/*
 * Checks that the producer and consumer configuration classes work when listed directly, without
 * the Enable annotations. A message sent by the producer bean must reach a listener bean, which
 * requires a broker at the local URL.
 */
package com.github.valradex.spring;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.valradex.consumer.message.listener.IMqttListener;
import com.github.valradex.producer.MqttProducer;
import com.github.valradex.spring.consumer.MqttConsumerConfiguration;
import com.github.valradex.spring.consumer.MqttListener;
import com.github.valradex.spring.provider.MqttProducerConfiguration;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ImportedConfigurationsTest {

    /**
     * Registered as a user configuration rather than by scanning. The consumer configuration still
     * collects it as an IMqttListener bean and reads the topic from its annotation.
     */
    @MqttListener(topic = "test/imported")
    static class Listener implements IMqttListener {

        /**
         * The queue lets the test thread wait, because delivery happens on an executor thread.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String topic, MqttMessage message) {
            received.add(topic + " " + message);
        }
    }

    @Test
    void producerMessageReachesListener() {
        // The two client ids differ because an MQTT broker drops an existing connection when
        // another client connects with the same id.
        new ApplicationContextRunner()
                .withUserConfiguration(MqttProducerConfiguration.class, MqttConsumerConfiguration.class,
                        Listener.class)
                .withPropertyValues("mqtt.url=tcp://127.0.0.1:1883", "mqtt.producer.client-id=imported-producer",
                        "mqtt.consumer.client-id=imported-consumer", "mqtt.consumer.topics=test/imported")
                .run(context -> {
                    context.getBean(MqttProducer.class).send("test/imported", "hello");
                    // poll returns null after five seconds without a message, which then fails the
                    // equality check.
                    assertThat(context.getBean(Listener.class).received.poll(5, TimeUnit.SECONDS))
                            .isEqualTo("test/imported hello");
                });
    }
}
