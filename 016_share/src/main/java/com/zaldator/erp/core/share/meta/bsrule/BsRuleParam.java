package com.zaldator.erp.core.share.meta.bsrule;

public class BsRuleParam {

    public String getEjbMethod() {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getMess() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }

    public Object getValue() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setValue(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEjbClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEjbClass() {
        throw new UnsupportedOperationException();
    }

    public void setEjbMethod(String arg0) {
        throw new UnsupportedOperationException();
    }
}
