package com.zaldator.erp.core.share.entity;

import java.io.Serializable;

/**
 * One column offered as a formula variable: it is sent to the formula dialog as JSON and read
 * back from it, so it keeps a no-argument constructor and plain setters.
 */
public class TreeOutputColumn implements TreeOutputInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String desc;
    private String messCode;
    private String pattern;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMessCode() {
        return messCode;
    }

    public void setMessCode(String messCode) {
        this.messCode = messCode;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
