/*
 * Annotation that imports the producer configuration, so placing it on a configuration class
 * creates a connected MqttProducer unless one is already defined.
 */
package com.github.valradex.spring.provider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(MqttProducerConfiguration.class)
public @interface EnableMqttProducer {

}
