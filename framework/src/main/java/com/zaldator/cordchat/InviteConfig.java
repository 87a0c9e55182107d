/*
 * Serializable holder for one invitation rule: a raw team list, a role name and two untyped
 * condition objects. Nothing here checks or uses them. team starts as an empty list, and role and
 * both conditions start as null.
 */
package com.zaldator.cordchat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Who is invited into Cordchat teams: the records the conditions keep join the teams in the role.
 */
public class InviteConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A raw List, so elements of any type are accepted, and setTeam may even set null.
     */
    private List team = new ArrayList<>();
    private String role;
    private Object cond;
    private Object footerCond;

    public List getTeam() {
        return team;
    }

    public void setTeam(List team) {
        this.team = team;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Object getCond() {
        return cond;
    }

    public void setCond(Object cond) {
        this.cond = cond;
    }

    public Object getFooterCond() {
        return footerCond;
    }

    public void setFooterCond(Object footerCond) {
        this.footerCond = footerCond;
    }
}
