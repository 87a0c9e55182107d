package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.ge.ImageDto;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.io.IOException;

/** The local view of the program's Image bean, looked up by JNDILocator. */
public interface ImageLocal {

    String uploadImage(String fileName, InputStream input) throws IOException, SQLException;

    ImageDto getImageFile(String imgCode, boolean thumbnail);

    File getImage(String imgCode, boolean thumbnail);
}
