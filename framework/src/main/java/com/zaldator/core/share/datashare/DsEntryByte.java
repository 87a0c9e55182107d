/*
 * Holds one binary part of a shared record, made up of a key, a file extension and the raw bytes.
 */
package com.zaldator.core.share.datashare;

import java.io.Serializable;

/** A file that goes with a shared record: its key, extension and content. */
public class DsEntryByte implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * key and value start as null, while extension starts empty.
     */
    private String key;
    private String extension = "";
    private byte[] value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Returns the stored array itself, so writes through it change this object.
     */
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
