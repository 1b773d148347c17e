package com.github.valradex.consumer;

import com.github.valradex.MqttConfig;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttConsumer {

    private final MqttConfig.Consumer config;
    private final MqttClient client;

    public MqttConsumer(MqttConfig mqttConfig) throws MqttException {
        this.config = mqttConfig.getConsumer();
        this.client = new MqttClient(mqttConfig.getUrl(), config.getClientId(), new MemoryPersistence());
    }

    public void setCallBack(ConsumerPushCallback callBack) {
        client.setCallback(callBack);
    }

    /**
     * Connects, then subscribes to the configured topics, with Paho's default QoS when none is set.
     */
    public void connect() throws MqttException {
        client.connect();
        if (ArrayUtils.isEmpty(config.getQos())) {
            client.subscribe(config.getTopics());
        } else {
            client.subscribe(config.getTopics(), config.getQos());
        }
    }

    /**
     * Spring calls it when the context closes, also after a failed startup.
     */
    public void close() throws MqttException {
        client.disconnect();
        client.close();
    }
}
