package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

public enum IafGenRecError implements ICawMsg {
    LOCK_REC;
}
