package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.ge.ImageDto;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.io.IOException;

/** The local view of the program's Image bean, looked up by JNDILocator. */
public interface ImageLocal {

    String uploadImage(String arg0, InputStream arg1) throws IOException, SQLException;

    ImageDto getImageFile(String arg0, boolean arg1);

    File getImage(String arg0, boolean arg1);
}
