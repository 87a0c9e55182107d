package com.zaldator.core.share.email;

import com.zaldator.core.share.message.CheckResult;

/** The local view of the program's MacEmailSender bean, looked up by JNDILocator. */
public interface MacEmailSenderLocal {

    CheckResult sendEmail(MacEmail arg0, EmailServerCfg arg1);

    CheckResult sendEmail(MacEmail arg0);
}
