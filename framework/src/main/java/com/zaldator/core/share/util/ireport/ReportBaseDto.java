/*
 * Keeps the options every print carries as plain fields and implements IreportParam with them. The
 * print service reads the entity, report code, language and file type from it, and takes the order
 * of the records to print from the "main" entry of idListMap, which addIdSet fills.
 */
package com.zaldator.core.share.util.ireport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The print options every report has; a report's own options extend it and travel as JSON to
 * the print service.
 */
public class ReportBaseDto implements Serializable, IreportParam {

    private static final long serialVersionUID = 1L;

    private long beId;
    private String reportCode;
    private String langCode = "en";
    private JRFileType fileType = JRFileType.pdf;
    private String progressKey;
    private Map<String, Object> idListMap = new LinkedHashMap<>();

    public long getBeId() {
        return beId;
    }

    public void setBeId(long beId) {
        this.beId = beId;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public JRFileType getFileType() {
        return fileType;
    }

    public void setFileType(Object fileType) {
        // A null or JRFileType value is kept as is; anything else goes by its text, so "xlsx"
        // gives JRFileType.xlsx and an unknown name makes valueOf throw IllegalArgumentException.
        this.fileType = fileType == null || fileType instanceof JRFileType ? (JRFileType) fileType : JRFileType.valueOf(fileType.toString());
    }

    public String getProgressKey() {
        return progressKey;
    }

    public void setProgressKey(String progressKey) {
        this.progressKey = progressKey;
    }

    /** The ids to print by key, each a list in printing order. */
    public Map<String, Object> getIdListMap() {
        return idListMap;
    }

    public void setIdListMap(Map<String, Object> idListMap) {
        this.idListMap = idListMap;
    }

    public void addIdSet(String key, Set<Long> ids) {
        // Copies the set into a list in its iteration order, so later changes to the caller's set
        // do not show here; null becomes an empty list and a repeated key replaces the old list.
        idListMap.put(key, ids == null ? new ArrayList<Long>() : new ArrayList<>(ids));
    }

    /** Whether photos print, and cut to their frame. */
    public enum PrtPhotoType {
        cutPhoto(1), no(0);

        private final int type;

        PrtPhotoType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
