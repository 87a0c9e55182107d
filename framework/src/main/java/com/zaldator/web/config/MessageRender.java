package com.zaldator.web.config;

import com.zaldator.web.WebMessage;

import javax.faces.context.FacesContext;

public interface MessageRender {

    String getDetailUrl(FacesContext arg0, WebMessage arg1);

    String renderMessage(FacesContext arg0, WebMessage arg1);

    String renderMessageDetail(FacesContext arg0, WebMessage arg1);
}
