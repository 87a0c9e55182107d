/*
 * Carries the company details a report header prints, as plain properties with a getter and setter
 * each.
 */
package com.zaldator.ir;

import java.io.Serializable;

/** The company a report is printed for, as its header shows it. */
public class CawJrCompany implements Serializable {

    private static final long serialVersionUID = 1L;

    private long coId;
    /**
     * The text fields start as "" rather than null, so a new CawJrCompany, such as the one the
     * print service puts into macvar, gives empty text until set; coId starts at 0.
     */
    private String coName = "";
    private String coDesc = "";
    private String address = "";
    private String tel = "";
    private String email = "";

    public long getCoId() {
        return coId;
    }

    public void setCoId(long coId) {
        this.coId = coId;
    }

    public String getCoName() {
        return coName;
    }

    public void setCoName(String coName) {
        this.coName = coName;
    }

    public String getCoDesc() {
        return coDesc;
    }

    public void setCoDesc(String coDesc) {
        this.coDesc = coDesc;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
