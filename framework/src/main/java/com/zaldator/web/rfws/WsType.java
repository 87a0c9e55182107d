package com.zaldator.web.rfws;

public enum WsType {
    post, get, put;
}
