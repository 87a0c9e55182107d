package com.zaldator.core.share.dto;

import java.util.Map;

public class FrameRight {

    public boolean isDelete_apv() {
        throw new UnsupportedOperationException();
    }

    public boolean isVisit() {
        throw new UnsupportedOperationException();
    }

    public boolean isPreview() {
        throw new UnsupportedOperationException();
    }

    public boolean isDelete() {
        throw new UnsupportedOperationException();
    }

    public boolean withRight(String arg0) {
        throw new UnsupportedOperationException();
    }

    public boolean isPrint() {
        throw new UnsupportedOperationException();
    }

    public boolean isSave() {
        throw new UnsupportedOperationException();
    }

    public boolean isOpen_other() {
        throw new UnsupportedOperationException();
    }

    public boolean isSave_other() {
        throw new UnsupportedOperationException();
    }

    public boolean isDelete_other() {
        throw new UnsupportedOperationException();
    }

    public Map<String,Map<String,FieldRight>> getFieldRights() {
        throw new UnsupportedOperationException();
    }

    public boolean isSave_new() {
        throw new UnsupportedOperationException();
    }

    public boolean isSaveAs_other() {
        throw new UnsupportedOperationException();
    }

    public boolean isSaveAs() {
        throw new UnsupportedOperationException();
    }
}
