package com.zaldator.core.share.email;

public class EmailBookDto {

    public String getEmail() {
        throw new UnsupportedOperationException();
    }
}
