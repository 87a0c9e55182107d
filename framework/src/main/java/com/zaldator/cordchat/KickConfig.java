/*
 * Serializable holder for one removal rule: a raw team list that starts empty and two untyped
 * conditions that start null. Unlike the invitation rule it has no role, and it only stores
 * values.
 */
package com.zaldator.cordchat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Who is removed from Cordchat teams: the records the conditions keep leave the teams.
 */
public class KickConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List team = new ArrayList<>();
    private Object cond;
    private Object footerCond;

    public List getTeam() {
        return team;
    }

    public void setTeam(List team) {
        this.team = team;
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
