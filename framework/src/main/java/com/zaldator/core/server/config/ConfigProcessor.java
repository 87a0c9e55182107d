package com.zaldator.core.server.config;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * Loads one kind of the program's XML settings: process gets every document found in the class
 * path at the path that the class's @CawXmlProcessor names.
 */
public interface ConfigProcessor {

    void process(ServletContext sc, List<DocumentInfo> docs);
}
