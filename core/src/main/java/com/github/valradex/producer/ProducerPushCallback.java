/*
 * Paho callback for the producer's client that only logs a lost connection. Arrived messages and
 * delivery completions are ignored.
 */
package com.github.valradex.producer;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@Slf4j
public class ProducerPushCallback implements MqttCallback {

    @Override
    public void connectionLost(Throwable cause) {
        // The cause is the last argument and has no placeholder, so SLF4J logs it with its stack
        // trace.
        log.warn("mqtt producer connection lost", cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // The producer subscribes to nothing.
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
