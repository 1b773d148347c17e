/*
 * Runs when EnableMqttConsumer imports it and reads scanBasePackages from the importing class's
 * annotation. It registers the annotated listener classes as bean definitions, so the consumer
 * configuration can inject them as IMqttListener beans.
 */
package com.github.valradex.spring.consumer;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Registers the classes annotated with MqttListener under scanBasePackages as beans, under the
 * annotated class's own package when none is given.
 */
public class MqttListenerRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        String[] packages = (String[]) metadata.getAnnotationAttributes(EnableMqttConsumer.class.getName())
                .get("scanBasePackages");
        if (packages.length == 0) {
            // For example, an importing class com.example.App with no packages given scans
            // com.example and its subpackages.
            packages = new String[] {ClassUtils.getPackageName(metadata.getClassName())};
        }
        // Passing false turns off the default filters, so plain Component classes are not picked
        // up and only the MqttListener filter below applies.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry, false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(MqttListener.class));
        scanner.scan(packages);
    }
}
