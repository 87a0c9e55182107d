package com.zaldator.core.share.util;

import java.util.Collection;

public class SysAlertUtil {

    public static void sendAlert(Object arg0, Collection<Long> arg1) {
        throw new UnsupportedOperationException();
    }
}
