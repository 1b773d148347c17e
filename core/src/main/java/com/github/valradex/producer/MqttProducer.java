package com.github.valradex.producer;

import com.github.valradex.MqttConfig;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.jboss.netty.util.HashedWheelTimer;

public class MqttProducer {

    private final MqttClient client;
    private final HashedWheelTimer secondTimer;
    private final HashedWheelTimer minuteTimer;

    public MqttProducer(MqttConfig mqttConfig, HashedWheelTimer secondTimer, HashedWheelTimer minuteTimer)
            throws MqttException {
        this.client = new MqttClient(mqttConfig.getUrl(), mqttConfig.getProducer().getClientId(),
                new MemoryPersistence());
        this.secondTimer = secondTimer;
        this.minuteTimer = minuteTimer;
    }

    public void setCallBack(ProducerPushCallback callBack) {
        client.setCallback(callBack);
    }

    public void connect() throws MqttException {
        client.connect();
    }

    public void send(String topic, String message) throws MqttException {
        client.publish(topic, new MqttMessage(message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sends once the delay is over: a delay under a minute goes on the seconds wheel, a longer one
     * on the minutes wheel.
     */
    public void send(String topic, String message, long delay, TimeUnit unit) {
        HashedWheelTimer timer = unit.toMinutes(delay) < 1 ? secondTimer : minuteTimer;
        timer.newTimeout(timeout -> send(topic, message), delay, unit);
    }

    /**
     * Spring calls it when the context closes, also after a failed startup, so that no timer or
     * client thread keeps the JVM alive.
     */
    public void close() throws MqttException {
        secondTimer.stop();
        minuteTimer.stop();
        client.disconnect();
        client.close();
    }
}
