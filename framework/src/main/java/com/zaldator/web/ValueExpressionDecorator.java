package com.zaldator.web;

public class ValueExpressionDecorator extends MessAttributeDecorator {

    public ValueExpressionDecorator(Object arg0) {
        throw new UnsupportedOperationException();
    }
}
