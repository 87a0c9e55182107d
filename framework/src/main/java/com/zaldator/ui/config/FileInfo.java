package com.zaldator.ui.config;

import java.io.Serializable;

/**
 * A file that was uploaded: the key it is stored under, its name and size.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String name;
    private final long size;

    public FileInfo(String key, String name, long size) {
        this.key = key;
        this.name = name;
        this.size = size;
    }

    public Object getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
