package com.zaldator.core.share.util.ireport;

import java.util.Set;

/**
 * What a print job is given: the business entity, the format (report code) and file type to
 * print, the language, the ids of the records to print and the key its progress is shown under.
 */
public interface IreportParam {

    long getBeId();

    void setBeId(long beId);

    JRFileType getFileType();

    /** Takes a JRFileType or its name. */
    void setFileType(Object fileType);

    String getReportCode();

    void setReportCode(String reportCode);

    String getLangCode();

    void setLangCode(String langCode);

    void setProgressKey(String progressKey);

    /** Sets the ids printed under a key; "main" holds those of the main records. */
    void addIdSet(String key, Set<Long> ids);
}
