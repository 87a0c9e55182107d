/*
 * A serializable bean of one module's access options with getters and setters only. It applies no
 * rule of its own, so the code that reads it decides how the flags and the super user ids combine.
 */
package com.zaldator.core.share.dto.ge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** How a module controls access to its records: which access lists it uses, who always sees everything (superUsers), whether users fill the lists themselves and whether rules fill them (cached under CACHE_KEY by module). */
public class AccessControl implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty string, not null, and setModuleName can still set null.
     */
    private String moduleName = "";
    private boolean useAccess;
    private boolean showAccess;
    private boolean useWhiteListUser;
    private boolean useBlackListUser;
    private boolean useWhiteListRole;
    private boolean useBlackListRole;
    /**
     * allowInput and useRightRule are boxed Boolean values, unlike the other flags, so their
     * setters accept null. Their isX getters return the boxed value, and unboxing a null one
     * throws NullPointerException.
     */
    private Boolean allowInput = Boolean.TRUE;
    private Boolean useRightRule = Boolean.FALSE;
    /**
     * Starts as an empty list of user ids. setSuperUsers stores the list it is given rather than a
     * copy, so later changes to that list show here, and null can be set.
     */
    private List<Long> superUsers = new ArrayList<>();

    /**
     * Public, static and not final, so an assignment anywhere changes the key for every instance.
     */
    public static String CACHE_KEY = "erp_accessControl";

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean isUseAccess() {
        return useAccess;
    }

    public void setUseAccess(boolean useAccess) {
        this.useAccess = useAccess;
    }

    public boolean isShowAccess() {
        return showAccess;
    }

    public void setShowAccess(boolean showAccess) {
        this.showAccess = showAccess;
    }

    public boolean isUseWhiteListUser() {
        return useWhiteListUser;
    }

    public void setUseWhiteListUser(boolean useWhiteListUser) {
        this.useWhiteListUser = useWhiteListUser;
    }

    public boolean isUseBlackListUser() {
        return useBlackListUser;
    }

    public void setUseBlackListUser(boolean useBlackListUser) {
        this.useBlackListUser = useBlackListUser;
    }

    public boolean isUseWhiteListRole() {
        return useWhiteListRole;
    }

    public void setUseWhiteListRole(boolean useWhiteListRole) {
        this.useWhiteListRole = useWhiteListRole;
    }

    public boolean isUseBlackListRole() {
        return useBlackListRole;
    }

    public void setUseBlackListRole(boolean useBlackListRole) {
        this.useBlackListRole = useBlackListRole;
    }

    public Boolean isAllowInput() {
        return allowInput;
    }

    public void setAllowInput(Boolean allowInput) {
        this.allowInput = allowInput;
    }

    public Boolean isUseRightRule() {
        return useRightRule;
    }

    public void setUseRightRule(Boolean useRightRule) {
        this.useRightRule = useRightRule;
    }

    public List<Long> getSuperUsers() {
        return superUsers;
    }

    public void setSuperUsers(List<Long> superUsers) {
        this.superUsers = superUsers;
    }

}
