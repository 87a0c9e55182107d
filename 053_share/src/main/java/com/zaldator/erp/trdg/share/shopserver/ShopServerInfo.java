package com.zaldator.erp.trdg.share.shopserver;

public class ShopServerInfo {

    public String getAccess_token() {
        throw new UnsupportedOperationException();
    }

    public String getClientKey() {
        throw new UnsupportedOperationException();
    }

    public void setServerIp(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getUserPwd() {
        throw new UnsupportedOperationException();
    }

    public Object getServerIp() {
        throw new UnsupportedOperationException();
    }

    public String getClientId() {
        throw new UnsupportedOperationException();
    }

    public String getRefresh_token() {
        throw new UnsupportedOperationException();
    }

    public void setAccess_token(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setClientKey(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setRefresh_token(String arg0) {
        throw new UnsupportedOperationException();
    }

    public Object getServerPort() {
        throw new UnsupportedOperationException();
    }

    public void setUserAcc(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setUserPwd(String arg0) {
        throw new UnsupportedOperationException();
    }

    public String getUserAcc() {
        throw new UnsupportedOperationException();
    }

    public void setServerPort(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void setClientId(String arg0) {
        throw new UnsupportedOperationException();
    }
}
