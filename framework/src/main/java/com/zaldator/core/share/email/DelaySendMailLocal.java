package com.zaldator.core.share.email;

/** The local view of the program's DelaySendMail bean, looked up by JNDILocator. */
public interface DelaySendMailLocal {

    void popUnsentCount(String groupKey);
}
