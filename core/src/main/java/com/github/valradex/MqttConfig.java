package com.github.valradex;

import lombok.Data;

/**
 * Settings shared by producer and consumer; a subclass supplies the two sections.
 */
@Data
public abstract class MqttConfig {

    /**
     * Broker URI, e.g. tcp://127.0.0.1:1883.
     */
    private String url;

    public abstract Producer getProducer();

    public abstract Consumer getConsumer();

    @Data
    public static class Producer {

        private String clientId;
    }

    @Data
    public static class Consumer {

        private String clientId;

        private String[] topics;

        // Optional; one entry per topic when given.
        private int[] qos;
    }
}
