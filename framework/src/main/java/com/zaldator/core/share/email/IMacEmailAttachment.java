/*
 * A serializable bean naming an attachment by file name, file path and content type.
 * MacEmail.MacEmailAttachment extends it without adding fields.
 */
package com.zaldator.core.share.email;

import java.io.Serializable;

/** A file attached to a mail. */
public class IMacEmailAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileName = "";
    private String filePath = "";
    private String contentType = "";

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
