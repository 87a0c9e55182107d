package com.zaldator;

/**
 * The user on whose behalf the current thread works: set at the start of a request or job,
 * cleared at its end; a thread that a request starts (the screens' background work) works for
 * the request's user.
 */
public class CawContext {

    private static final ThreadLocal<UserDto> USER = new InheritableThreadLocal<>();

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
