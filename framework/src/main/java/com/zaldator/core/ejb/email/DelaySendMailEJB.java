package com.zaldator.core.ejb.email;

import com.zaldator.core.share.email.DelaySendMailLocal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * The mails of a group (a mass mail, by its group key) that are still to be sent. Stopping a group
 * (popUnsentCount) drops the mails of the group that are not sent yet: for STOP_HOLD_MINUTES
 * after it, MacEmailSenderEJB sends no mail of the group.
 */
@Stateless(name = "DelaySendMailEJB")
@Local(DelaySendMailLocal.class)
public class DelaySendMailEJB implements DelaySendMailLocal {

    static final long STOP_HOLD_MINUTES = 10;

    /** When each stopped group was stopped. */
    private static final Map<String, Long> STOPPED = new ConcurrentHashMap<>();

    /** Stops the group: its mails not sent yet are dropped. */
    @Override
    public void popUnsentCount(String groupKey) {
        if (groupKey != null && !groupKey.isEmpty()) {
            STOPPED.put(groupKey, System.currentTimeMillis());
        }
    }

    /** Whether a mail of the group may still be sent (the group was not stopped in the last STOP_HOLD_MINUTES). */
    static boolean isSendable(String groupKey) {
        if (groupKey == null || groupKey.isEmpty()) {
            return true;
        }
        Long stopped = STOPPED.get(groupKey);
        if (stopped == null) {
            return true;
        }
        if (System.currentTimeMillis() - stopped > TimeUnit.MINUTES.toMillis(STOP_HOLD_MINUTES)) {
            STOPPED.remove(groupKey, stopped);
            return true;
        }
        return false;
    }
}
