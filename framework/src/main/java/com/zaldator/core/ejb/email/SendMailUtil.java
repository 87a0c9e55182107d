package com.zaldator.core.ejb.email;

import com.zaldator.core.share.email.EmailServerCfg;

public class SendMailUtil {

    public static EmailServerCfg getMailCfg(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
