/*
 * Supplies a resource by name, library and content type, or null to pass.
 */
package com.zaldator.ui.resource;

import javax.faces.application.Resource;

public interface ResourceResolver {

    Resource resolveResource(String name, String library, String contentType);
}
