/*
 * Replaces the message lookup of MessAttributeDecorator: the held object is returned as it is, or
 * evaluated when it is a ValueExpression.
 */
package com.zaldator.web;

import javax.el.ValueExpression;
import javax.faces.context.FacesContext;

/**
 * An attribute value given as an EL expression, evaluated each time it is read.
 */
public class ValueExpressionDecorator extends MessAttributeDecorator {

    private static final long serialVersionUID = 1L;

    private final Object expression;

    public ValueExpressionDecorator(Object expression) {
        // The parent is built with no message code; only expression is read.
        this.expression = expression;
    }

    @Override
    public Object getValue() {
        if (expression instanceof ValueExpression) {
            FacesContext context = FacesContext.getCurrentInstance();
            // Outside a request there is no EL context, so the value is null.
            return context == null ? null : ((ValueExpression) expression).getValue(context.getELContext());
        }
        return expression;
    }
}
