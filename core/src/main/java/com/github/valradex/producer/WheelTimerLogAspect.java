package com.github.valradex.producer;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Logs each message that the producer puts on a wheel timer.
 */
@Aspect
@Slf4j
public class WheelTimerLogAspect {

    @Before("execution(* com.github.valradex.producer.MqttProducer.send(..)) && args(topic, message, delay, unit)")
    public void logDelayedSend(String topic, String message, long delay, TimeUnit unit) {
        log.info("wheel timer: topic {} in {} {}", topic, delay, unit);
    }
}
