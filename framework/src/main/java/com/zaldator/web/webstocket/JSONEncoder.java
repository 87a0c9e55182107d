package com.zaldator.web.webstocket;

import com.alibaba.fastjson.JSON;

import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

/**
 * Web socket encoder that sends an object as its JSON text.
 */
public class JSONEncoder implements Encoder.Text<Object> {

    @Override
    public String encode(Object object) throws EncodeException {
        return JSON.toJSONString(object);
    }

    @Override
    public void init(EndpointConfig config) {
    }

    @Override
    public void destroy() {
    }
}
