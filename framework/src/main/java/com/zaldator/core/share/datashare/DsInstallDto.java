package com.zaldator.core.share.datashare;

import java.io.Serializable;

/** A shared record to install: its id where it comes from, its code, and its id once installed. */
public class DsInstallDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code = "";
    private Long entityId;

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

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

}
