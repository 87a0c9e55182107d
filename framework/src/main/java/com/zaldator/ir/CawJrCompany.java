package com.zaldator.ir;

import java.util.List;

public class CawJrCompany {

    public void setEmail(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCoId(long arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getCoDesc() {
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

    public List getTel() {
        throw new UnsupportedOperationException();
    }

    public long getCoId() {
        throw new UnsupportedOperationException();
    }

    public List getEmail() {
        throw new UnsupportedOperationException();
    }
}
