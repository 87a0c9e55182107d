package com.zaldator.core.server.config;

import java.net.URI;

import org.w3c.dom.Document;

/** A parsed settings document and where it was read from. */
public class DocumentInfo {

    private final URI sourceURI;
    private final Document document;

    public DocumentInfo(URI sourceURI, Document document) {
        this.sourceURI = sourceURI;
        this.document = document;
    }

    public URI getSourceURI() {
        return sourceURI;
    }

    public Document getDocument() {
        return document;
    }
}
