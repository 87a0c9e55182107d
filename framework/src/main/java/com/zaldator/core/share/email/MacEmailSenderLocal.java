package com.zaldator.core.share.email;

import com.zaldator.core.share.message.CheckResult;

/** The local view of the program's MacEmailSender bean, looked up by JNDILocator. */
public interface MacEmailSenderLocal {

    CheckResult sendEmail(MacEmail email, EmailServerCfg serverCfg);

    CheckResult sendEmail(MacEmail email);
}
