/*
 * A serializable bean holding an image's code, file name and path, all strings that start empty
 * rather than null.
 */
package com.zaldator.core.share.dto.ge;

import java.io.Serializable;

/** A stored image: its code, file name and where it lies. */
public class ImageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code = "";
    private String fileName = "";
    private String path = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

}
