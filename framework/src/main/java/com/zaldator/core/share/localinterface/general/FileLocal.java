package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.dto.ge.FileInfoDto;

import java.io.File;

import javax.ws.rs.core.Response;

public class FileLocal {

    public String getFilePath(long arg0) {
        throw new UnsupportedOperationException();
    }

    public FileInfoDto getFileInfoDto(long arg0) {
        throw new UnsupportedOperationException();
    }

    public Response uploadFile(File arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public Response getFile(Long arg0) {
        throw new UnsupportedOperationException();
    }
}
