package com.zaldator.bean.dto;

public class UpdateColumnHandlerDto {

    public Object getParam(String arg0) {
        throw new UnsupportedOperationException();
    }
}
