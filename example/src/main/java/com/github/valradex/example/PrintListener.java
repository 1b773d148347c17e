/*
 * Prints each message on its one topic to standard output. The annotation and the sender share
 * TOPIC, so they cannot drift apart.
 */
package com.github.valradex.example;

import com.github.valradex.consumer.message.listener.IMqttListener;
import com.github.valradex.spring.consumer.MqttListener;

import org.eclipse.paho.client.mqttv3.MqttMessage;

@MqttListener(PrintListener.TOPIC)
public class PrintListener implements IMqttListener {

    static final String TOPIC = "example/messages";

    @Override
    public void onMessage(String topic, MqttMessage message) {
        // MqttMessage's toString yields the payload as text, as the tests' expected strings show.
        System.out.println(topic + ": " + message);
    }
}
