package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

public enum GstReturnSettingError implements ICawMsg {
    CHECK_EMPTY_FORMULA;
}
