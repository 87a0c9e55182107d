package com.zaldator.core.share.localinterface.general;

import com.zaldator.core.share.dto.ge.FileInfoDto;

import java.io.File;

import javax.ws.rs.core.Response;

/** The local view of the program's File bean, looked up by JNDILocator. */
public interface FileLocal {

    String getFilePath(long arg0);

    FileInfoDto getFileInfoDto(long arg0);

    Response uploadFile(File arg0, String arg1);

    Response getFile(Long arg0);
}
