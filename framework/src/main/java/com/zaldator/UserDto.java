/*
 * Holds one signed-in user's id, login code, name, language and administrator flag as a
 * serializable bean, the type that CawContext keeps for each thread. The fields start at 0, empty
 * strings and false, so a fresh instance returns no nulls until a setter is given one.
 */
package com.zaldator;

import java.io.Serializable;

/**
 * The signed-in user as the program sees it: id, login code, name, language and whether an
 * administrator.
 */
public class UserDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so setUid(null) can still make it null despite the 0 default.
     */
    private Long uid = 0L;

    private String usercode = "";

    private String username = "";

    private String lang = "";

    private boolean admin;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getUsercode() {
        return usercode;
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
