package com.zaldator.core.server.config;

public interface ConfigProcessor {
}
