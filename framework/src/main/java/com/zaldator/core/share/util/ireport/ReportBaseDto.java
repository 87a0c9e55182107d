package com.zaldator.core.share.util.ireport;

import java.io.Serializable;

public class ReportBaseDto implements Serializable, IreportParam {

    public long getBeId() {
        throw new UnsupportedOperationException();
    }

    public enum PrtPhotoType {
        cutPhoto, no;

        public int getType() {
            throw new UnsupportedOperationException();
        }
    }
}
