/*
 * Receives the Paho client events for the consumer. Arrived messages are dispatched on another
 * thread, a lost connection is only logged, and delivery completions are ignored. The executor
 * must be set before any message arrives, because messageArrived uses it without a null check. The
 * router and the listener map are optional.
 */
package com.github.valradex.consumer;

import com.github.valradex.consumer.message.listener.IMqttListener;
import com.github.valradex.consumer.message.observer.MqttMessageRouter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Hands each arrived message, on the task executor, to the router and to the listeners of its
 * topic, each only when set.
 */
@Slf4j
@Setter
public class ConsumerPushCallback implements MqttCallback {

    private MqttMessageRouter messageRouter;
    private Map<String, Set<IMqttListener>> messageListeners;
    private Executor taskExecutor;

    @Override
    public void connectionLost(Throwable cause) {
        log.warn("mqtt consumer connection lost", cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Work leaves the Paho callback thread here, so a slow listener does not hold up the
        // client. With a CallerRunsPolicy executor that is saturated, the task still runs on the
        // calling thread.
        taskExecutor.execute(() -> {
            if (messageRouter != null) {
                messageRouter.route(topic, message);
            }
            if (messageListeners != null) {
                // A topic with no listeners falls back to an empty set. The lookup uses the exact
                // topic string the message arrived on.
                for (IMqttListener listener : messageListeners.getOrDefault(topic, Set.of())) {
                    listener.onMessage(topic, message);
                }
            }
        });
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
