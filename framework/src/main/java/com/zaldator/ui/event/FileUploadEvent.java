package com.zaldator.ui.event;

import com.zaldator.ui.config.FileInfo;

public class FileUploadEvent {

    public FileInfo[] getFiles() {
        throw new UnsupportedOperationException();
    }
}
