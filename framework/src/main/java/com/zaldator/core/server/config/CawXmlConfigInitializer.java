package com.zaldator.core.server.config;

import com.zaldator.core.share.annotation.CawXmlProcessor;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

/**
 * Collects, when the web application starts, the settings processors (classes annotated
 * @CawXmlProcessor) for ConfigUtil.runProcessors.
 */
@HandlesTypes(CawXmlProcessor.class)
public class CawXmlConfigInitializer implements ServletContainerInitializer {

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext sc) {
        if (classes != null) {
            ConfigUtil.addProcessorClasses(classes);
        }
    }
}
