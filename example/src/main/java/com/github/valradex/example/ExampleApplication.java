/*
 * Starts a Spring Boot application with both MQTT annotations, so the producer bean can be
 * injected into the runner below.
 */
package com.github.valradex.example;

import com.github.valradex.producer.MqttProducer;
import com.github.valradex.spring.consumer.EnableMqttConsumer;
import com.github.valradex.spring.provider.EnableMqttProducer;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Sends each argument to the topic that PrintListener listens on, then keeps printing what arrives.
 */
@SpringBootApplication
@EnableMqttProducer
@EnableMqttConsumer
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner sendArguments(MqttProducer producer) {
        // Spring Boot calls runners only after the context has started, which is after the
        // consumer bean has connected and subscribed.
        return args -> {
            for (String arg : args) {
                // Each send is immediate. An MqttException thrown here propagates out of the
                // runner and fails application startup.
                producer.send(PrintListener.TOPIC, arg);
            }
        };
    }
}
