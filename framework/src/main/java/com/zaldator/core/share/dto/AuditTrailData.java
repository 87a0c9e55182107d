package com.zaldator.core.share.dto;

public class AuditTrailData {

    public void setDesc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperation(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMenuCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperationInfo(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setOperationDesc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setExeTime(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setBeId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModuleName(String arg0) {
        throw new UnsupportedOperationException();
    }
}
