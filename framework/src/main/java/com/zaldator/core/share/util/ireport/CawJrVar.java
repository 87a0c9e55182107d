package com.zaldator.core.share.util.ireport;

import com.zaldator.UserDto;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ir.CawJrWaterMark;

import java.io.ByteArrayInputStream;

public class CawJrVar {

    public CawJrVar(UserDto arg0, CawJrCompany arg1, Object arg2, Object arg3) {
        throw new UnsupportedOperationException();
    }

    public CawJrVar() {
    }

    public UserDto getUser() {
        throw new UnsupportedOperationException();
    }

    public CawJrWaterMark getWaterMark() {
        throw new UnsupportedOperationException();
    }

    public void setImageEJB(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getImageEJB() {
        throw new UnsupportedOperationException();
    }

    public ByteArrayInputStream getImage(String arg0, int arg1) {
        throw new UnsupportedOperationException();
    }

    public String getMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getMess(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public void setLangCode(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setCompany(CawJrCompany arg0) {
        throw new UnsupportedOperationException();
    }

    public CawJrCompany getCompany() {
        throw new UnsupportedOperationException();
    }

    public String getLangCode() {
        throw new UnsupportedOperationException();
    }
}
