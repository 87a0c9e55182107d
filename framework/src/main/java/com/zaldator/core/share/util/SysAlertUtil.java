package com.zaldator.core.share.util;

import java.util.Collection;

public class SysAlertUtil {

    public static void sendAlert(Object alert, Collection<Long> userIds) {
        throw new UnsupportedOperationException();
    }
}
