package com.zaldator.core.server.cache;

public class CawCacheEntryFactory {
}
