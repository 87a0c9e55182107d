package com.zaldator.erp.trdg.share.meta.refcode;

import java.io.Serializable;

/**
 * One module element of refcode.xml: the EJB class and method that load the last reference codes
 * of that module, cached under the module name by RefCodeProcessor.
 */
public class RefCode implements Serializable {

    private static final long serialVersionUID = -5530618871931725474L;

    private String name;
    private String ejbClass;
    private String ejbMethod;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
