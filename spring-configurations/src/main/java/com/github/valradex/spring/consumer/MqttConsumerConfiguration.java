/*
 * Builds the MQTT consumer bean and the thread pool that runs its message handling, both from the
 * bound MqttConfig properties. The constructor receives whatever listener and observer beans
 * exist. getConsumer checks the topic and qos settings and wraps the observers in a router. It
 * groups annotated listeners by topic through parseListener and addTopicsToMap, hands these and
 * the executor to one push callback, and then connects the consumer.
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
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;

@Configuration
@EnableConfigurationProperties(value = { MqttConfig.class })
public class MqttConsumerConfiguration {

  // getConsumer treats a null list and an empty list the same way, so a missing kind of bean just
  // leaves that dispatch path unset.
  private final List<IMqttListener> listenerList;
  private final List<IMqttMessageObserver> observerList;
  // Only parseListener fills this map, and getConsumer calls it only when listeners exist. Until
  // then the map stays null, which MapUtils.isNotEmpty accepts.
  private Map<String/*topic*/, Set<IMqttListener>/*listener*/> mqttListenerMap;

  @Bean
  @ConditionalOnClass(MqttConsumer.class)
  @ConditionalOnMissingBean(MqttConsumer.class)
  public MqttConsumer getConsumer(
      final MqttConfig mqttConfig,
      final @Qualifier("mqttTaskExecutor") Executor taskExecutor) throws MqttException {
    final String[] topics = mqttConfig.getConsumer().getTopics();
    Assert.notEmpty(topics, "empty config \"mqtt.consumer.topics\"");
    final int[] qos = mqttConfig.getConsumer().getQos();
    // qos is optional, but when it is given there must be one level per topic. For example, three
    // topics need exactly three qos values, in the same order.
    if (ArrayUtils.isNotEmpty(qos)) {
      Assert.isTrue(qos.length == topics.length,
          "\"mqtt.consumer.qos\" \"mqtt.consumer.topics\" mismatch ");
    }
    final MqttConsumer consumer = new MqttConsumer(mqttConfig);

    // One callback carries both dispatch paths: observers through the router, and per-topic
    // listeners through the map. Either path may be left unset.
    final ConsumerPushCallback pushCallback = new ConsumerPushCallback();
    if (CollectionUtils.isNotEmpty(this.observerList)) {
      final MqttMessageRouter router = new MqttMessageRouter();
      router.registerObserver(this.observerList);
      pushCallback.setMessageRouter(router);
    }
    if (CollectionUtils.isNotEmpty(this.listenerList)) {
      parseListener(this.listenerList);
      if (MapUtils.isNotEmpty(this.mqttListenerMap)) {
        pushCallback.setMessageListeners(mqttListenerMap);
      }
    }
    // The executor is set and the callback is attached before connect is called, so the consumer
    // is fully wired when it connects.
    pushCallback.setTaskExecutor(taskExecutor);
    consumer.setCallBack(pushCallback);
    consumer.connect();
    return consumer;
  }

  @Bean
  @Qualifier("mqttTaskExecutor")
  public Executor getTaskExecutor() {
    // With 4 processors this gives 8 core threads, at most 16 threads and a queue of 80 tasks.
    // Threads above the core count end after 60 seconds idle. Once the queue and the pool are
    // full, CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
    final int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
    return new ThreadPoolExecutor(
        corePoolSize,
        corePoolSize * 2,
        60,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(corePoolSize * 10),
        Executors.defaultThreadFactory(),
        new ThreadPoolExecutor.CallerRunsPolicy());
  }

  private void parseListener(final List<IMqttListener> listenerList) {
    // The map is rebuilt from scratch on each call, sized to the listener count. findAnnotation
    // also searches superclasses, interfaces and meta-annotations. A listener with no annotation
    // or with an empty topic array is skipped.
    this.mqttListenerMap = new HashMap<>(listenerList.size());
    for (final IMqttListener callBack : listenerList) {
      final MqttListener annotation =
          AnnotationUtils.findAnnotation(callBack.getClass(), MqttListener.class);
      final String[] topics = null == annotation ? null : annotation.topic();
      if (null == topics || topics.length < 1) {
        continue;
      }
      addTopicsToMap(topics, callBack);
    }
  }

  private void addTopicsToMap(final String[] topics, final IMqttListener callBack) {
    // Example: listener A with topics {"a","b"}, then listener B with {"a"}, gives a→{A,B} and
    // b→{A}. The HashSet keeps A only once even if a topic repeats.
    for (final String topic : topics) {
      Set<IMqttListener> topicCallBacks = null;
      if (this.mqttListenerMap.containsKey(topic)) {
        topicCallBacks = this.mqttListenerMap.get(topic);
      } else {
        topicCallBacks = new HashSet<>();
      }
      topicCallBacks.add(callBack);
      this.mqttListenerMap.put(topic, topicCallBacks);
    }
  }

  // required = false lets this configuration start even when no listener or observer beans are
  // defined.
  @Autowired(required = false)
  public MqttConsumerConfiguration(
      final List<IMqttListener> listenerList,
      final List<IMqttMessageObserver> observerList) {
    this.listenerList = listenerList;
    this.observerList = observerList;
  }
}
