package com.zaldator.core.share.email;

import com.zaldator.core.share.message.CheckResult;

public class MacEmailSenderLocal {

    public CheckResult sendEmail(MacEmail arg0, EmailServerCfg arg1) {
        throw new UnsupportedOperationException();
    }

    public CheckResult sendEmail(MacEmail arg0) {
        throw new UnsupportedOperationException();
    }
}
