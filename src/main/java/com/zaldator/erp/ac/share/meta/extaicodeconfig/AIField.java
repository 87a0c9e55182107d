package com.zaldator.erp.ac.share.meta.extaicodeconfig;

import java.io.Serializable;

/**
 * An available link type of extAICodeConfig.xml (an availLink): the type key, its message code,
 * a description and the table that holds the linked records.
 */
public class AIField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String mess;
    private String desc;
    private String table;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }
}
