package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

public enum TaxRepGenSettingError implements ICawMsg {
    DUP_SECTION_ORDER;
}
