package com.zaldator.core.share.progress;

public enum ProcessStatus {
    INTERRUPTED;
}
