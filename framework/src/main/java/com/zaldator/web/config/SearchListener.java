package com.zaldator.web.config;

public interface SearchListener {
}
