package com.zaldator.core.share.entity;

import java.io.Serializable;

/**
 * A module record kept in the cache as text (entityStr), with the module it belongs to.
 */
public class EntityCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String module;

    private String entityStr;

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getEntityStr() {
        return entityStr;
    }

    public void setEntityStr(String entityStr) {
        this.entityStr = entityStr;
    }
}
