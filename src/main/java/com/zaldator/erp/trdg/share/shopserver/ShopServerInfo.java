/*
 * Every field is a String reached through a plain getter and setter with no checks or defaults, so
 * each stays null until set and a caller can overwrite the tokens without touching the other six
 * fields.
 */
package com.zaldator.erp.trdg.share.shopserver;

import java.io.Serializable;

/**
 * Where and as whom the head-office shop server is called: its address and port, the OAuth client
 * and user of the sync setting, and the tokens that the token call returns. Cached per sync user.
 */
public class ShopServerInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable after changes that keep the fields
     * compatible.
     */
    private static final long serialVersionUID = -2716548113380642611L;

    private String serverIp;
    /**
     * The port is kept as text, so nothing here parses it or checks its range.
     */
    private String serverPort;
    private String clientId;
    private String clientKey;
    private String userAcc;
    private String userPwd;
    /**
     * The underscore names carry into getAccess_token and getRefresh_token, so they shape the bean
     * property names tools see.
     */
    private String access_token;
    private String refresh_token;

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getUserAcc() {
        return userAcc;
    }

    public void setUserAcc(String userAcc) {
        this.userAcc = userAcc;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
