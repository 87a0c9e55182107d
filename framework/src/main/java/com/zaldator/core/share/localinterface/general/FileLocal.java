package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.dto.ge.FileInfoDto;

import java.io.File;

import javax.ws.rs.core.Response;

/** The local view of the program's File bean, looked up by JNDILocator. */
public interface FileLocal {

    String getFilePath(long fileId);

    FileInfoDto getFileInfoDto(long fileId);

    Response uploadFile(File file, String fileName);

    Response getFile(Long fileId);
}
