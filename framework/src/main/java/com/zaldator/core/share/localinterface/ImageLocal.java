package com.zaldator.core.share.localinterface;

import com.zaldator.core.share.dto.ge.ImageDto;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.io.IOException;

public class ImageLocal {

    public String uploadImage(String arg0, InputStream arg1) throws IOException, SQLException {
        throw new UnsupportedOperationException();
    }

    public ImageDto getImageFile(String arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }

    public File getImage(String arg0, boolean arg1) {
        throw new UnsupportedOperationException();
    }
}
