package com.github.valradex.consumer.message.listener;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Gets the messages of the topics that its MqttListener annotation names.
 */
public interface IMqttListener {

    void onMessage(String topic, MqttMessage message);
}
