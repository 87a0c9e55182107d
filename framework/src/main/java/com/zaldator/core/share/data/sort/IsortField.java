package com.zaldator.core.share.data.sort;

public interface IsortField {
}
