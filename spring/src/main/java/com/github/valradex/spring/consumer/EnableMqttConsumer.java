/*
 * Annotation for a configuration class that imports the listener registrar and the consumer
 * configuration, so adding it creates the connected consumer bean.
 */
package com.github.valradex.spring.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({MqttListenerRegistrar.class, MqttConsumerConfiguration.class})
public @interface EnableMqttConsumer {

    String[] scanBasePackages() default {};
}
