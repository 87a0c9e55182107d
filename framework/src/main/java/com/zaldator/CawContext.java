package com.zaldator;

public class CawContext {

    public static UserDto getUser() {
        throw new UnsupportedOperationException();
    }

    public static void setUser(UserDto arg0) {
        throw new UnsupportedOperationException();
    }

    public static void clearUser() {
        throw new UnsupportedOperationException();
    }
}
