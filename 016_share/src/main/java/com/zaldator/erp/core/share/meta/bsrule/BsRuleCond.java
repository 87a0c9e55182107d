package com.zaldator.erp.core.share.meta.bsrule;

public class BsRuleCond {

    public void setTableName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setParamType(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getParamValue1() {
        throw new UnsupportedOperationException();
    }

    public String getParamType() {
        throw new UnsupportedOperationException();
    }

    public void setMess(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setColumnName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getEjbClass() {
        throw new UnsupportedOperationException();
    }

    public String getFormula() {
        throw new UnsupportedOperationException();
    }

    public void setOperator(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    public String getEjbMethod() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public String getType() {
        throw new UnsupportedOperationException();
    }

    public void setFormula(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getOperator() {
        throw new UnsupportedOperationException();
    }

    public Object getStatus() {
        throw new UnsupportedOperationException();
    }

    public void setStatus(int arg0) {
        throw new UnsupportedOperationException();
    }

    public String getColumnName() {
        throw new UnsupportedOperationException();
    }

    public void setParamValue2(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEjbClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setParamValue1(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setEjbMethod(String arg0) {
        throw new UnsupportedOperationException();
    }
}
