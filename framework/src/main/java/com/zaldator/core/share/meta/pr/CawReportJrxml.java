package com.zaldator.core.share.meta.pr;

public class CawReportJrxml {

    public boolean isMain() {
        throw new UnsupportedOperationException();
    }

    public String getName() {
        throw new UnsupportedOperationException();
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setMain(boolean arg0) {
        throw new UnsupportedOperationException();
    }
}
