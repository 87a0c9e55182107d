/*
 * Mail server settings that have getters but no setters, so values are set only through the
 * constructors. The no-argument constructor keeps the defaults.
 */
package com.zaldator.core.share.email;

import java.io.Serializable;

/** The mail account that mails are sent from: its address, login, server and port. */
public class EmailServerCfg implements Serializable {

    private static final long serialVersionUID = 1L;

    private String emailAddr = "";
    private String userName = "";
    private String host = "";
    /**
     * Port 25 is also the fallback GlobalSetting passes when its table has no emailPort column.
     */
    private int port = 25;
    private String password = "";

    public EmailServerCfg() {
    }

    /**
     * Every argument is stored as given, so a null string stays null here instead of becoming
     * empty.
     */
    public EmailServerCfg(String emailAddr, String userName, String host, int port, String password) {
        this.emailAddr = emailAddr;
        this.userName = userName;
        this.host = host;
        this.port = port;
        this.password = password;
    }

    public String getEmailAddr() {
        return emailAddr;
    }

    public String getUserName() {
        return userName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }
}
