/*
 * A serializable bean describing one stored file by id, name, path, content type and size, holding
 * values only.
 */
package com.zaldator.core.share.dto.ge;

import java.io.Serializable;

/** A stored file: its id, name, where it lies and its type and size. */
public class FileInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an id that was never set reads as 0.
     */
    private long id;
    /**
     * The text fields start as empty strings rather than null, and each setter stores whatever it
     * is given.
     */
    private String fileName = "";
    private String path = "";
    private String contentType = "";
    private long size;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
