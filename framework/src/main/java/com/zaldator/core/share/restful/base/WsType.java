package com.zaldator.core.share.restful.base;

public enum WsType {
    post, get, delete, put;
}
