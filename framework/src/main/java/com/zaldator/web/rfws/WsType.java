package com.zaldator.web.rfws;

/**
 * The HTTP method of a call of the REST root.
 */
public enum WsType {
    post, get, put, delete;
}
