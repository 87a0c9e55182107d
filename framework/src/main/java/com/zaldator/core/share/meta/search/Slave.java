package com.zaldator.core.share.meta.search;

import java.io.Serializable;

/** A bean (by its JNDI name) that takes part in a search before and after it runs. */
public class Slave implements Serializable {

    private static final long serialVersionUID = 1L;

    private String slaveEjb;

    public String getSlaveEjb() {
        return slaveEjb;
    }

    public void setSlaveEjb(String slaveEjb) {
        this.slaveEjb = slaveEjb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Slave && java.util.Objects.equals(slaveEjb, ((Slave) o).slaveEjb);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(slaveEjb);
    }

}
