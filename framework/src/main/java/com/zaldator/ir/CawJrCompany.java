package com.zaldator.ir;

public class CawJrCompany {

    public void setEmail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCoId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public String getCoDesc() {
        throw new UnsupportedOperationException();
    }

    public void setCoName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setAddress(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setTel(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCoDesc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTel() {
        throw new UnsupportedOperationException();
    }

    public long getCoId() {
        throw new UnsupportedOperationException();
    }

    public String getEmail() {
        throw new UnsupportedOperationException();
    }
}
