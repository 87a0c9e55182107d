package com.zaldator.core.server.config;

import com.zaldator.core.share.annotation.CawXmlProcessor;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

/**
 * Loads the program's XML settings when the web application starts, before its listeners run:
 * each class annotated @CawXmlProcessor processes the documents found at its path.
 */
@HandlesTypes(CawXmlProcessor.class)
public class CawXmlConfigInitializer implements ServletContainerInitializer {

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext sc) {
        if (classes != null) {
            ConfigUtil.addProcessorClasses(classes);
        }
        ConfigUtil.runProcessors(sc);
    }
}
