/*
 * Fans each message out to its observers on the caller's thread, in registration order. An
 * exception from one observer stops the loop, so the later observers miss that message.
 */
package com.github.valradex.consumer.message.observer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageRouter {

    private final List<IMqttMessageObserver> observers = new ArrayList<>();

    public void registerObserver(List<IMqttMessageObserver> observerList) {
        // Appends, so registering the same list twice delivers each message twice to every
        // observer.
        observers.addAll(observerList);
    }

    public void route(String topic, MqttMessage message) {
        for (IMqttMessageObserver observer : observers) {
            observer.update(topic, message);
        }
    }
}
