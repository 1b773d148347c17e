/*
 * Marks a listener class with the topics it receives. topic and value are aliases, @Inherited
 * passes the marking to subclasses, and an empty topic list means the class is skipped.
 */
package com.github.valradex.spring.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface MqttListener {

    @AliasFor("value")
    String[] topic() default {};

    @AliasFor("topic")
    String[] value() default {};
}
