package com.zaldator.core.share.progress;

/** Whether a long process may go on or was asked to stop. */
public enum ProcessStatus {
    RUNNING, INTERRUPTED;
}
