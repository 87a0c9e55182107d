package com.zaldator.web;

public class MessAttributeDecorator {

    public MessAttributeDecorator(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public MessAttributeDecorator() {
    }
}
