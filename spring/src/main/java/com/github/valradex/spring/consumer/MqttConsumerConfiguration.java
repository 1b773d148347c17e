/*
 * Builds and connects the MQTT consumer bean and the thread pool it dispatches on. The constructor
 * receives every listener and observer bean. getConsumer checks the topic and QoS settings and
 * wraps the observers in a router. It then groups annotated listeners by topic through
 * parseListener and addTopicsToMap into mqttListenerMap, and hands the router, the map and the
 * pool to one push callback. The callback is attached before connect is called, so it is in place
 * when the connection opens.
 */
package com.github.valradex.spring.consumer;

import com.github.valradex.consumer.ConsumerPushCallback;
import com.github.valradex.consumer.MqttConsumer;
import com.github.valradex.consumer.message.listener.IMqttListener;
import com.github.valradex.consumer.message.observer.IMqttMessageObserver;
import com.github.valradex.consumer.message.observer.MqttMessageRouter;
import com.github.valradex.spring.MqttConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;

@Configuration
@EnableConfigurationProperties(MqttConfig.class)
public class MqttConsumerConfiguration {

    private final List<IMqttListener> listenerList;
    private final List<IMqttMessageObserver> observerList;

    /**
     * Maps each topic to its listener set. parseListener rebuilds it from scratch on every
     * getConsumer call, and it reaches the callback only when non-empty.
     */
    private Map<String, Set<IMqttListener>> mqttListenerMap;

    /**
     * Skipped when the application defines its own MqttConsumer. The executor parameter is matched
     * through the qualifier declared on getTaskExecutor.
     */
    @Bean
    @ConditionalOnMissingBean(MqttConsumer.class)
    public MqttConsumer getConsumer(MqttConfig mqttConfig, @Qualifier("mqttTaskExecutor") Executor taskExecutor)
            throws MqttException {
        String[] topics = mqttConfig.getConsumer().getTopics();
        Assert.notEmpty(topics, "empty config \"mqtt.consumer.topics\"");
        int[] qos = mqttConfig.getConsumer().getQos();
        // QoS is optional, but when given it must hold one value per topic, so two topics need
        // exactly two QoS entries.
        if (ArrayUtils.isNotEmpty(qos)) {
            Assert.isTrue(qos.length == topics.length, "\"mqtt.consumer.qos\" \"mqtt.consumer.topics\" mismatch ");
        }

        MqttConsumer consumer = new MqttConsumer(mqttConfig);

        ConsumerPushCallback pushCallback = new ConsumerPushCallback();

        // CollectionUtils treats null like empty, which covers the constructor getting no observer
        // or listener list.
        if (CollectionUtils.isNotEmpty(observerList)) {
            MqttMessageRouter router = new MqttMessageRouter();
            router.registerObserver(observerList);
            pushCallback.setMessageRouter(router);
        }

        if (CollectionUtils.isNotEmpty(listenerList)) {
            parseListener(listenerList);
            // The map can still be empty when no listener carries @MqttListener with at least one
            // topic.
            if (MapUtils.isNotEmpty(mqttListenerMap)) {
                pushCallback.setMessageListeners(mqttListenerMap);
            }
        }

        pushCallback.setTaskExecutor(taskExecutor);
        consumer.setCallBack(pushCallback);

        consumer.connect();
        return consumer;
    }

    @Bean
    @Qualifier("mqttTaskExecutor")
    public Executor getTaskExecutor() {
        // With 4 processors this gives 8 core threads, 16 at most and a queue of 80 tasks. Threads
        // beyond 8 start only once the queue is full.
        int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
        // When all 16 threads are busy and 80 tasks wait, CallerRunsPolicy runs the next task on
        // the submitting thread, which slows intake instead of discarding the task.
        return new ThreadPoolExecutor(
                corePoolSize,
                corePoolSize * 2,
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(corePoolSize * 10),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private void parseListener(List<IMqttListener> listenerList) {
        mqttListenerMap = new HashMap<>(listenerList.size());
        for (IMqttListener callBack : listenerList) {
            // findAnnotation also searches superclasses and interfaces and returns the annotation
            // with its aliases resolved, so @MqttListener("a") yields a topic() of {"a"}.
            MqttListener annotation = AnnotationUtils.findAnnotation(callBack.getClass(), MqttListener.class);
            String[] topics = null == annotation ? null : annotation.topic();
            // Listeners without the annotation or without topics are not registered for any topic.
            if (null == topics || topics.length < 1) {
                continue;
            }
            addTopicsToMap(topics, callBack);
        }
    }

    /**
     * Groups listeners by topic. For example, A on {"t1","t2"} and B on {"t1"} give t1 -> {A, B}
     * and t2 -> {A}. A listener named twice for one topic is stored once, because the set ignores
     * duplicates.
     */
    private void addTopicsToMap(String[] topics, IMqttListener callBack) {
        for (String topic : topics) {
            Set<IMqttListener> topicCallBacks = null;
            if (mqttListenerMap.containsKey(topic)) {
                topicCallBacks = mqttListenerMap.get(topic);
            } else {
                topicCallBacks = new HashSet<>();
            }
            topicCallBacks.add(callBack);
            // The put matters for a newly created set; for an existing set it stores the same set
            // again.
            mqttListenerMap.put(topic, topicCallBacks);
        }
    }

    /**
     * Each list holds every bean of its type. required = false lets the configuration load when
     * there are none, and getConsumer accepts either list being null or empty.
     */
    @Autowired(required = false)
    public MqttConsumerConfiguration(final List<IMqttListener> listenerList,
                                     final List<IMqttMessageObserver> observerList) {
        this.listenerList = listenerList;
        this.observerList = observerList;
    }
}
