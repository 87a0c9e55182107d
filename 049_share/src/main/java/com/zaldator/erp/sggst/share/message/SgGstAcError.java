package com.zaldator.erp.sggst.share.message;

import com.zaldator.core.share.message.ICawMsg;

public enum SgGstAcError implements ICawMsg {
    DUP_GST_OUTPUT_TAX;
}
