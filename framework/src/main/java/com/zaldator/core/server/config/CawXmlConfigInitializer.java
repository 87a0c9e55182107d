package com.zaldator.core.server.config;

import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.annotation.SysAlertRenderer;
import com.zaldator.web.sysalert.render.AbstractAlertRender;

import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

/**
 * Loads the program's XML settings when the web application starts, before its listeners run:
 * each class annotated @CawXmlProcessor processes the documents found at its path. The renderers of the
 * system alerts (@SysAlertRenderer) are kept for the user's alert list.
 */
@HandlesTypes({CawXmlProcessor.class, SysAlertRenderer.class})
public class CawXmlConfigInitializer implements ServletContainerInitializer {

    @Override
    public void onStartup(Set<Class<?>> classes, ServletContext sc) {
        if (classes != null) {
            ConfigUtil.addProcessorClasses(classes);
            AbstractAlertRender.addRenderers(classes);
        }
        ConfigUtil.runProcessors(sc);
    }
}
