package com.zaldator.ui.config;

public class ImageImpl {

    public void setStyleClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setLibrary(String arg0) {
        throw new UnsupportedOperationException();
    }
}
