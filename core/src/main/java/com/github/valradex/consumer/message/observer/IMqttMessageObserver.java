package com.github.valradex.consumer.message.observer;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Gets every message the consumer receives.
 */
public interface IMqttMessageObserver {

    void update(String topic, MqttMessage message);
}
