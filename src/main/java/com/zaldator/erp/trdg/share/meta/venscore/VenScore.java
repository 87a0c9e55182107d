/*
 * Serializable bean for one score entry: a name used as its key in ModuleScore, a mess text, an
 * ejbClass/ejbMethod pair and a rendered value. All are strings with plain accessors.
 */
package com.zaldator.erp.trdg.share.meta.venscore;

import java.io.Serializable;

public class VenScore implements Serializable {
    private static final long serialVersionUID = -5679628980060482784L;
    /**
     * Set name before passing the score to ModuleScore.addScore, which keys its map by getName().
     */
    String name;
    String mess;
    String ejbClass;
    String ejbMethod;
    /**
     * Kept as a String, so interpreting it is left to whoever reads it.
     */
    String rendered;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getEjbClass() {
        return ejbClass;
    }

    public void setEjbClass(String ejbClass) {
        this.ejbClass = ejbClass;
    }

    public String getEjbMethod() {
        return ejbMethod;
    }

    public void setEjbMethod(String ejbMethod) {
        this.ejbMethod = ejbMethod;
    }

    public String getRendered() {
        return rendered;
    }

    public void setRendered(String rendered) {
        this.rendered = rendered;
    }
}
