package com.zaldator.core.server.config;

import com.zaldator.core.share.dto.ge.ImageDto;

import org.w3c.dom.Document;

public class DocumentInfo {

    public ImageDto getSourceURI() {
        throw new UnsupportedOperationException();
    }

    public Document getDocument() {
        throw new UnsupportedOperationException();
    }
}
