/*
 * Wraps the JSF resource handler so that createResource asks each loaded resolver in turn and
 * falls back to the wrapped handler, while createViewResource retries a missing screen page with
 * the shared page. The resolver list is filled once in the constructor and only read afterwards.
 */
package com.zaldator.ui.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.faces.application.Resource;
import javax.faces.application.ResourceHandler;
import javax.faces.application.ResourceHandlerWrapper;
import javax.faces.application.ViewResource;
import javax.faces.context.FacesContext;

/**
 * The program's resource handler (faces-config.xml): a resource is asked of the parts'
 * ResourceResolvers first (listed in META-INF/services/com.zaldator.ui.resource.ResourceResolver),
 * and a screen that has no page of its own, /view/&lt;bean&gt;.xhtml, is shown by the one screen
 * page, /WEB-INF/screen.xhtml.
 */
public class CawResourceHandler extends ResourceHandlerWrapper {

    public static final String SCREEN_FOLDER = "/view/";
    public static final String SCREEN_PAGE = "/WEB-INF/screen.xhtml";

    private final List<ResourceResolver> resolvers = new ArrayList<>();

    public CawResourceHandler(ResourceHandler wrapped) {
        super(wrapped);
        // Resolvers are kept in the order the loader yields them, and that order decides which
        // resolver wins when two can serve one name.
        ServiceLoader.load(ResourceResolver.class, CawResourceHandler.class.getClassLoader()).forEach(resolvers::add);
    }

    @Override
    public Resource createResource(String resourceName, String libraryName, String contentType) {
        // The first non-null answer wins, so a resolver returns null to pass a name on.
        for (ResourceResolver resolver : resolvers) {
            Resource resource = resolver.resolveResource(resourceName, libraryName, contentType);
            if (resource != null) {
                return resource;
            }
        }
        // Only when no resolver answers does the wrapped handler resolve the resource.
        return super.createResource(resourceName, libraryName, contentType);
    }

    @Override
    public Resource createResource(String resourceName, String libraryName) {
        // Routes the two-argument form through the three-argument one, so resolvers are asked here
        // too.
        return createResource(resourceName, libraryName, null);
    }

    @Override
    public ViewResource createViewResource(FacesContext context, String resourceName) {
        ViewResource resource = super.createViewResource(context, resourceName);
        // The fallback applies only when the wrapped handler finds nothing: a missing
        // /view/orderBean.xhtml gives the screen page, an existing one is served itself, and a
        // missing /other/x.xhtml stays null.
        if (resource == null && resourceName.startsWith(SCREEN_FOLDER) && resourceName.endsWith(".xhtml")) {
            resource = super.createViewResource(context, SCREEN_PAGE);
        }
        return resource;
    }
}
