package com.zaldator.core.share.meta.module;

import java.io.Serializable;

/** A checker class that runs on a module's records (its @EntityCheck methods). */
public class MdChecker implements Serializable {

    private static final long serialVersionUID = 1L;

    private String checkClass;

    public String getCheckClass() {
        return checkClass;
    }

    public void setCheckClass(String checkClass) {
        this.checkClass = checkClass;
    }
}
