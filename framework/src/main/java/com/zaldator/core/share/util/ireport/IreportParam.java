package com.zaldator.core.share.util.ireport;

import java.util.Set;

public interface IreportParam {

    long getBeId();

    default JRFileType getFileType() {
        throw new UnsupportedOperationException();
    }

    default String getReportCode() {
        throw new UnsupportedOperationException();
    }

    default void setProgressKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    default void addIdSet(String arg0, Set<Long> arg1) {
        throw new UnsupportedOperationException();
    }

    default void setFileType(Object arg0) {
        throw new UnsupportedOperationException();
    }

    default void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    default void setReportCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    default void setLangCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    default String getLangCode() {
        throw new UnsupportedOperationException();
    }
}
