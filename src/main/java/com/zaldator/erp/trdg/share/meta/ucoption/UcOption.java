package com.zaldator.erp.trdg.share.meta.ucoption;

import java.io.Serializable;

/**
 * One ucItem of tradeUcOption.xml: a unit cost option, its message key, and the EJB class and
 * method that give the unit cost. UcOptionProcessor keeps them in one ordered list.
 */
public class UcOption implements Serializable {

    private static final long serialVersionUID = 7266381630905129455L;

    private String name;
    private String mess;
    private String ejbClass;
    private String ejbMethod;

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
}
