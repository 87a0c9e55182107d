package com.zaldator.core.share.handler;

public class UNKNOWN {
}
