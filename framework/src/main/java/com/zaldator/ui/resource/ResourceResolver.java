package com.zaldator.ui.resource;

import javax.faces.application.Resource;

public interface ResourceResolver {

    Resource resolveResource(String arg0, String arg1, String arg2);
}
