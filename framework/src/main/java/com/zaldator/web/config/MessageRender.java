package com.zaldator.web.config;

import com.zaldator.web.WebMessage;

import java.io.Serializable;

import javax.faces.context.FacesContext;

/**
 * Renders a kind of message: its text, its detail and the address of a page with more detail.
 */
public interface MessageRender extends Serializable {

    String renderMessage(FacesContext context, WebMessage message);

    String renderMessageDetail(FacesContext context, WebMessage message);

    String getDetailUrl(FacesContext context, WebMessage message);
}
