package com.zaldator;

/**
 * The user on whose behalf the current thread works: set at the start of a request or job,
 * cleared at its end.
 */
public class CawContext {

    private static final ThreadLocal<UserDto> USER = new ThreadLocal<>();

    /** The current thread's user, or null when none is set. */
    public static UserDto getUser() {
        return USER.get();
    }

    public static void setUser(UserDto user) {
        USER.set(user);
    }

    public static void clearUser() {
        USER.remove();
    }
}
