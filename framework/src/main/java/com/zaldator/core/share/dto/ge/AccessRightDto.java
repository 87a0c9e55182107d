/*
 * A serializable bean carrying one record's useAccess flag and four id lists: users and roles let
 * in, and users and roles kept out. It only stores these values and decides nothing.
 */
package com.zaldator.core.share.dto.ge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Who may see a record: whether its access lists are used, and the users and roles let in (white) and kept out (black). */
public class AccessRightDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean useAccess;
    /**
     * Each list starts empty, not null. The setters keep the list they are given rather than a
     * copy, so outside changes show through, and null can replace a list.
     */
    private List<Long> userWhiteList = new ArrayList<>();
    private List<Long> userBlackList = new ArrayList<>();
    private List<Long> roleWhiteList = new ArrayList<>();
    private List<Long> roleBlackList = new ArrayList<>();

    public boolean isUseAccess() {
        return useAccess;
    }

    public void setUseAccess(boolean useAccess) {
        this.useAccess = useAccess;
    }

    public List<Long> getUserWhiteList() {
        return userWhiteList;
    }

    public void setUserWhiteList(List<Long> userWhiteList) {
        this.userWhiteList = userWhiteList;
    }

    public List<Long> getUserBlackList() {
        return userBlackList;
    }

    public void setUserBlackList(List<Long> userBlackList) {
        this.userBlackList = userBlackList;
    }

    public List<Long> getRoleWhiteList() {
        return roleWhiteList;
    }

    public void setRoleWhiteList(List<Long> roleWhiteList) {
        this.roleWhiteList = roleWhiteList;
    }

    public List<Long> getRoleBlackList() {
        return roleBlackList;
    }

    public void setRoleBlackList(List<Long> roleBlackList) {
        this.roleBlackList = roleBlackList;
    }

}
