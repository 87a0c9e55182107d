package com.zaldator.erp.trdg.share.meta.origin;

public class LatestTran {

    public void setPriceClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setPriceMethod(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getDescClass() {
        throw new UnsupportedOperationException();
    }

    public String getPriceMethod() {
        throw new UnsupportedOperationException();
    }

    public void setSelected(boolean arg0) {
        throw new UnsupportedOperationException();
    }

    public void setDescMethod(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getPriority() {
        throw new UnsupportedOperationException();
    }

    public String getPriceClass() {
        throw new UnsupportedOperationException();
    }

    public void setDescClass(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getModule() {
        throw new UnsupportedOperationException();
    }

    public boolean isSelected() {
        throw new UnsupportedOperationException();
    }

    public String getDescMethod() {
        throw new UnsupportedOperationException();
    }

    public void setPriority(Integer arg0) {
        throw new UnsupportedOperationException();
    }

    public void setModule(String arg0) {
        throw new UnsupportedOperationException();
    }
}
