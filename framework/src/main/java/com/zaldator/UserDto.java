package com.zaldator;

public class UserDto {

    public void setLang(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Long getUid() {
        throw new UnsupportedOperationException();
    }

    public boolean isAdmin() {
        throw new UnsupportedOperationException();
    }

    public String getUsername() {
        throw new UnsupportedOperationException();
    }

    public String getUsercode() {
        throw new UnsupportedOperationException();
    }

    public String getLang() {
        throw new UnsupportedOperationException();
    }

    public void setAdmin(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
